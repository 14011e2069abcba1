package com.dalmeria.inevent;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.MenuItem;
import android.view.View;

import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Lecture;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.content.SortableModel;
import com.dalmeria.inevent.fragment.QRCodeSelectorTypeFragment;
import com.dalmeria.inevent.fragment.ScheduleFragment;
import com.dalmeria.inevent.helper.NetworkHelper;
import com.dalmeria.inevent.helper.SnackbarHelper;
import com.dalmeria.inevent.helper.ToolbarActivity;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Staff picks a QR-code mode (QRCodeSelectorTypeFragment). The activity modes first show the
 * schedule; the picked activity opens the scanner with its id, and a GENERIC scan's code comes
 * back here, its person enrolled in that activity.
 */
public class QRCodeSelectorActivity extends ToolbarActivity implements ScheduleFragment.OnScheduleItemSelected {

    public static final int SCAN_REQ_CODE = 13;

    private ScannerActivity.TYPE type;
    private Lecture lecture;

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
            lecture = (Lecture) model;
            Intent intent = new Intent(this, ScannerActivity.class);
            intent.putExtra("type", type);
            intent.putExtra("lectureID", lecture.getActivityID());
            startActivityForResult(intent, SCAN_REQ_CODE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a GENERIC scan answers with data: the code read, whose person is enrolled.
        if (requestCode == SCAN_REQ_CODE && resultCode == 112 && data != null) {
            enroll(data.getStringExtra("code"));
        }
    }

    /** LectureActivity's activity.join, naming the person of the code (staff may). */
    private void enroll(final String code) {
        Person user = GlobalContents.getGlobalContents(this).getAuthenticatedUser();
        LectureActivity.Calls calls = NetworkHelper.getRetrofit().create(LectureActivity.Calls.class);
        calls.join(user.getTokenID(), lecture.getActivityID(), code).enqueue(new Callback<Lecture>() {
            @Override
            public void onResponse(Call<Lecture> call, Response<Lecture> response) {
                if (response.body() == null) {
                    SnackbarHelper.error(coordinatorLayout, R.string.scheduleSaveError);
                    return;
                }
                SnackbarHelper.success(coordinatorLayout, getString(R.string.qrcode_enrolled, code, lecture.getName()),
                        Snackbar.LENGTH_LONG);
            }

            @Override
            public void onFailure(Call<Lecture> call, Throwable t) {
                SnackbarHelper.error(coordinatorLayout, R.string.snackbar_text_network_error);
            }
        });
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
