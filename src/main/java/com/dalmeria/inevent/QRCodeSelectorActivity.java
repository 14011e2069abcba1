package com.dalmeria.inevent;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.MenuItem;
import android.view.View;

import com.dalmeria.inevent.content.Lecture;
import com.dalmeria.inevent.content.SortableModel;
import com.dalmeria.inevent.fragment.QRCodeSelectorTypeFragment;
import com.dalmeria.inevent.fragment.ScheduleFragment;
import com.dalmeria.inevent.helper.SnackbarHelper;
import com.dalmeria.inevent.helper.ToolbarActivity;

/**
 * Staff picks a QR-code mode (QRCodeSelectorTypeFragment). The activity modes first show the
 * schedule; the picked activity opens the scanner with its id, and a GENERIC scan's code comes
 * back here.
 */
public class QRCodeSelectorActivity extends ToolbarActivity implements ScheduleFragment.OnScheduleItemSelected {

    public static final int SCAN_REQ_CODE = 13;

    private ScannerActivity.TYPE type;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qr_code_selector);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.qrcode_selector_title);
        tablayout.setVisibility(View.GONE);

        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.container, new QRCodeSelectorTypeFragment()).commit();
        } else {
            type = (ScannerActivity.TYPE) savedInstanceState.getSerializable("type");
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("type", type);
    }

    /**
     * Shows fragment over the mode list (kept, hidden, so Back returns to it) and remembers the
     * mode for the scan that follows.
     */
    public void setFragmentAndType(Fragment fragment, ScannerActivity.TYPE type) {
        this.type = type;
        if (fragment instanceof ScheduleFragment) {
            // any of the event's activities, not only those the staff member joined
            ((ScheduleFragment) fragment).mode = ScheduleFragment.Mode.GeneralCalendar;
        }
        FragmentManager manager = getSupportFragmentManager();
        manager.beginTransaction()
                .hide(manager.findFragmentById(R.id.container))
                .add(R.id.container, fragment)
                .addToBackStack(null)
                .commit();
    }

    @Override
    public void onItemSelected(SortableModel model) {
        if (model instanceof Lecture) {
            Intent intent = new Intent(this, ScannerActivity.class);
            intent.putExtra("type", type);
            intent.putExtra("lectureID", ((Lecture) model).getActivityID());
            startActivityForResult(intent, SCAN_REQ_CODE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a GENERIC scan answers with data: the code read.
        if (requestCode == SCAN_REQ_CODE && resultCode == 112 && data != null) {
            SnackbarHelper.success(coordinatorLayout, String.format(getString(R.string.qrcode_code_read), data.getStringExtra("code")), Snackbar.LENGTH_LONG);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // The schedule's day tabs leave with it.
        tablayout.setVisibility(View.GONE);
        setToolbarShadowVisibility(View.VISIBLE);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
