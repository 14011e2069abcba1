/*
 * Hosts ProfileFragment in the toolbar frame and routes activity results to the Facebook and
 * LinkedIn linking flows.
 */
package com.dalmeria.inevent;

import android.content.Intent;
import android.os.Bundle;

import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.fragment.ProfileFragment;
import com.dalmeria.inevent.helper.Constants;
import com.dalmeria.inevent.helper.ToolbarActivity;

/**
 * The signed-in user's profile: a ProfileFragment in R.id.container.
 */
public class ProfileActivity extends ToolbarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_toolbar_frame);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // After recreation the fragment manager has already restored the fragment, so a new one is
        // added only when the container is empty; otherwise a second copy would be stacked on it.
        currentFragment = getSupportFragmentManager().findFragmentById(R.id.container);
        if (currentFragment == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.container, currentFragment = new ProfileFragment()).commit();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The Facebook link the fragment started ends here
        if (mSimpleFacebook != null) {
            mSimpleFacebook.onActivityResult(requestCode, resultCode, data);
        }
        // LinkedIn link (started on this activity): show the profile again
        if (requestCode == Constants.FOR_LINKEDIN_LINKAGE) {
            // replace rather than add, so the old fragment is dropped instead of being kept under
            // the new one.
            getSupportFragmentManager().beginTransaction().replace(R.id.container, currentFragment = new ProfileFragment()).commit();
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        // Called after finish() so the closing uses the slide animation.
        GlobalContents.slideTransitionFinish(this);
        return true;
    }
}
