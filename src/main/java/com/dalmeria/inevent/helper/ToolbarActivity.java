/*
 * Base activity that, once a layout is set, binds optional toolbar, tab, coordinator and shadow
 * views from it, installs the toolbar as action bar and sets the status bar color. While resumed
 * it also watches the system clipboard: a new text clip is replaced by the same text plus a suffix
 * naming the app. The listener is added in onResume and removed in onPause and onStop, and it
 * holds only a weak reference to the application context.
 */
package com.dalmeria.inevent.helper;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.dalmeria.inevent.R;
import com.dalmeria.inevent.content.GlobalContents;
import com.sromku.simple.fb.SimpleFacebook;

import java.lang.ref.WeakReference;

public class ToolbarActivity extends AppCompatActivity {

    public Toolbar toolbar;
    public DrawerLayout mDrawerLayout;
    public FrameLayout mNavigationDrawerLayout;
    public TabLayout tablayout;
    public Fragment currentFragment;
    public UnavailableContent unavailableContentHandler;
    public FloatingActionButton fab;
    public Tracking tracking;
    public CoordinatorLayout coordinatorLayout;
    protected TextView textEmptyText;
    protected View layoutNoNetwork, layoutEmpty;
    public boolean toSendMessage = false;
    private View toolbarShadow;
    public SimpleFacebook mSimpleFacebook = null;
    /**
     * Kept so onPause and onStop remove the same instance that onResume added.
     */
    private ClipboardManager.OnPrimaryClipChangedListener clipChangedListener;
    private ClipboardManager clipboardManager = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        clipboardManager = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        // Built on the application context, not this activity, so the listener never references
        // the activity.
        clipChangedListener = new AppClipChangedListener(getApplication(), clipboardManager);
        clipboardManager.removePrimaryClipChangedListener(clipChangedListener);
        clipboardManager.addPrimaryClipChangedListener(clipChangedListener);
    }

    @Override
    protected void onStop() {
        super.onStop();
        clipboardManager = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        clipboardManager.removePrimaryClipChangedListener(clipChangedListener);
    }

    @Override
    protected void onPause() {
        super.onPause();
        clipboardManager = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        clipboardManager.removePrimaryClipChangedListener(clipChangedListener);
    }

    public void setEmptyText(String text) {
        if(textEmptyText != null)
            textEmptyText.setText(text);
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        coordinatorLayout = (CoordinatorLayout) findViewById(R.id.coordinatorLayout);
        toolbarShadow = findViewById(R.id.toolbarShadow);
        tablayout = (TabLayout) findViewById(R.id.tablayout);
        if(toolbar != null){
            toolbar.setTitleTextColor(getResources().getColor(R.color.actionBarTextColor));
            setSupportActionBar(toolbar);
        }
        tracking = Tracking.getInstance(this);
        GlobalContents.setStatusBarColor(this);
    }

    public void setToolbarShadowVisibility(int visibility) {
        if(toolbarShadow != null)
            toolbarShadow.setVisibility(visibility);
    }

    /**
     * Static, so it holds no reference to the enclosing activity.
     */
    private static class AppClipChangedListener implements ClipboardManager.OnPrimaryClipChangedListener {
        // Set while our own clip change is in flight, so it is not handled again
        private Boolean lock = false;
        private WeakReference<Context> context;
        private ClipboardManager clipboardManager;
        private Handler handler = new Handler();

        public AppClipChangedListener(Context context, ClipboardManager clipboardManager) {
            this.context = new WeakReference<>(context);
            this.clipboardManager = clipboardManager;
        }

        @Override
        public void onPrimaryClipChanged() {
            // Acts only while unlocked, with a live context and a clip holding at least one item.
            if(!lock && clipboardManager != null && context.get() != null && clipboardManager.getPrimaryClip() != null && clipboardManager.getPrimaryClip().getItemCount() > 0){
                // Locked before setPrimaryClip, because replacing the clip fires this callback
                // again and the suffix would otherwise be appended repeatedly.
                lock = true;
                ClipData.Item currentClip = clipboardManager.getPrimaryClip().getItemAt(0);
                CharSequence text = currentClip.getText();
                if(text != null) {
                    // For example, copying Hall B gives Hall B - via, then the app_name string,
                    // then the fixed powered-by suffix; a clip without text is left as is, but the
                    // lock still engages.
                    ClipData newClip = ClipData.newPlainText("simple text", text + " - via " + context.get().getString(R.string.app_name) + " - powered by InEvent");
                    clipboardManager.setPrimaryClip(newClip);
                }
                // Clears the lock after 1000 ms on the thread that created the listener, covering
                // the change event fired by the replacement clip.
                handler.postDelayed(new AppClipChangedListenerRunnable(this), 1000);
            }
        }

        /**
         * Static nested runnable whose only job is to clear the listener's lock.
         */
        private static class AppClipChangedListenerRunnable implements Runnable {

            private AppClipChangedListener listener;

            public AppClipChangedListenerRunnable(AppClipChangedListener listener) {
                this.listener = listener;
            }

            @Override
            public void run() {
                listener.lock = false;
            }
        }
    }

}
