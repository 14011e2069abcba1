package com.dalmeria.inevent;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import com.dalmeria.inevent.content.GlobalContents;

/**
 * One picture (extra "photoUrl") on the whole screen; a tap closes it. With "display" the picture
 * is shown to someone else (a QR code, a face): light background and the screen kept on.
 */
public class FullScreenSinglePhotoActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        boolean display = getIntent().getBooleanExtra("display", false);
        ImageView photo = new ImageView(this);
        photo.setId(R.id.photo);
        photo.setScaleType(ImageView.ScaleType.FIT_CENTER);
        photo.setBackgroundColor(display ? Color.WHITE : Color.BLACK);
        if (display) getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        photo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        setContentView(photo);
        GlobalContents.getGlobalContents(this).getImageLoader(getIntent().getStringExtra("photoUrl"), photo);
    }
}
