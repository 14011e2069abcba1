package com.dalmeria.inevent;

import android.os.Bundle;
import android.view.MenuItem;

import com.dalmeria.inevent.fragment.EventInformationFragment;
import com.dalmeria.inevent.helper.ToolbarActivity;

/**
 * The open event's information on its own screen (opened from the More tab when the first tab is
 * the feed).
 */
public class EventInformationActivity extends ToolbarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_toolbar_frame);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.container, new EventInformationFragment()).commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
