package com.dalmeria.inevent;

import android.content.Intent;
import android.os.Bundle;

import com.dalmeria.inevent.fragment.SignInFragment;
import com.dalmeria.inevent.helper.ToolbarActivity;

/**
 * Hosts SignInFragment. Every sign-in ends by starting MainActivity; when a caller started this
 * screen for a result (request 6: EventActivity, the More tab) it gets 106 instead and stays.
 */
public class SignInActivity extends ToolbarActivity {

    /**
     * Set by SignInFragment while Facebook's sign-in runs: its results go to mSimpleFacebook.
     */
    public boolean facebookLogin = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_toolbar_frame);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.container, new SignInFragment()).commit();
        }
    }

    @Override
    public void startActivity(Intent intent) {
        if (getCallingActivity() != null && intent.getComponent() != null
                && MainActivity.class.getName().equals(intent.getComponent().getClassName())) {
            setResult(106);
            return;
        }
        super.startActivity(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (facebookLogin && mSimpleFacebook != null) {
            mSimpleFacebook.onActivityResult(requestCode, resultCode, data);
        }
        // 7: SignInWithLinkedInActivity signed the user in; it ends as the other sign-ins do
        if (requestCode == 7 && resultCode == RESULT_OK) {
            Intent intent = new Intent(this, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            finish();
        }
    }
}
