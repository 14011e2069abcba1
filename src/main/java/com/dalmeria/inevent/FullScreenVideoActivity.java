/*
 * Builds a full-screen player in code: a black frame centres a VideoView with media controls and
 * starts the given uri. If the player reports an error, the same uri goes to an ACTION_VIEW intent
 * and this screen closes.
 */
package com.dalmeria.inevent;

import android.content.Intent;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.MediaController;
import android.widget.VideoView;

/**
 * Plays the video of extra "uri" on the whole screen; an address the player can't play (a video
 * page) opens in the browser instead.
 */
public class FullScreenVideoActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Uri uri = Uri.parse(getIntent().getStringExtra("uri"));
        FrameLayout frame = new FrameLayout(this);
        frame.setBackgroundColor(Color.BLACK);
        VideoView video = new VideoView(this);
        video.setId(R.id.videoView);
        frame.addView(video, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        setContentView(frame);

        MediaController controller = new MediaController(this);
        controller.setAnchorView(video);
        video.setMediaController(controller);
        video.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer player, int what, int extra) {
                // Returning true marks the error handled, so the player shows no error dialog of
                // its own.
                startActivity(new Intent(Intent.ACTION_VIEW, uri));
                finish();
                return true;
            }
        });
        video.setVideoURI(uri);
        video.start();
    }
}
