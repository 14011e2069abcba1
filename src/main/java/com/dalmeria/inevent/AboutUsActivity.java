/*
 * Fills the about screen inside the shared toolbar frame: the installed version name goes into the
 * version line and the company's agreement into the terms line. Up closes the screen.
 */
package com.dalmeria.inevent;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.helper.ToolbarActivity;

/**
 * About the app and the company: version, a short text and the company's terms.
 */
public class AboutUsActivity extends ToolbarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_toolbar_frame);
        // The about content is placed inside the frame's container. The version and terms views
        // can only be found after this inflate.
        getLayoutInflater().inflate(R.layout.content_about_us, (ViewGroup) findViewById(R.id.container));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.moreAboutUs);
        try {
            String version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            ((TextView) findViewById(R.id.aboutVersion)).setText(getString(R.string.aboutVersion, version));
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // An empty agreement leaves the terms view blank rather than showing the aboutTerms text
        // wrapped around nothing.
        String agreement = GlobalContents.getCompanyTool(this).getAgreement(this);
        ((TextView) findViewById(R.id.aboutTerms)).setText(agreement.isEmpty() ? "" : getString(R.string.aboutTerms, agreement));
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }
}
