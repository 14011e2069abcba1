/*
 * Shows check-in statistics for the current event as a refreshable list of label and count rows.
 * On each resume the activity registers on the default EventBus, reads the authenticated user and
 * current event from GlobalContents, installs a fresh adapter and, after a short delay, posts a
 * stats request carrying the user's token ID and the event ID. Replies reach the @Subscribe
 * methods on the main thread, either as a loaded event whose JSON becomes rows or as an error
 * event, and both stop the refresh spinner. Registration is undone in onPause.
 */
package com.dalmeria.inevent;

import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;

import com.dinuscxj.refresh.RecyclerRefreshLayout;
import com.dalmeria.inevent.adapter.EventStatisticsAdapter;
import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.helper.EventBusHelper;
import com.dalmeria.inevent.helper.SnackbarHelper;
import com.dalmeria.inevent.helper.ToolbarActivity;
import com.dalmeria.inevent.service.CheckInOutService;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class EventStatisticsActivity extends ToolbarActivity implements
        RecyclerRefreshLayout.OnRefreshListener {

    private RecyclerView recyclerView;
    private RecyclerRefreshLayout pullToRefreshLayout;
    private EventStatisticsAdapter adapter;
    /**
     * Both set in onResume and read by onRefresh to build the request, so a refresh needs a prior
     * resume.
     */
    private Person user;
    private Event event;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_event_statistics);

        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        pullToRefreshLayout = (RecyclerRefreshLayout) findViewById(R.id.pullToRefreshLayout);

        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        pullToRefreshLayout.setOnRefreshListener(this);

        // Actionbar
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.EventStatistics);
    }

    /**
     * A new empty adapter replaces the previous one on every resume, so rows shown before a pause
     * are cleared until the next reply arrives. The first refresh runs 150 ms later through a
     * Handler rather than inline.
     */
    @Override
    protected void onResume() {
        super.onResume();
        EventBusHelper.register(EventBus.getDefault(), this);

        GlobalContents globalContents = GlobalContents.getGlobalContents(this);

        this.user = globalContents.getAuthenticatedUser();
        this.event = globalContents.getCurrentEvent();

        this.adapter = new EventStatisticsAdapter();
        this.recyclerView.setAdapter(this.adapter);

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                EventStatisticsActivity.this.onRefresh();
            }
        }, 150);
    }

    @Override
    protected void onPause() {
        super.onPause();
        EventBusHelper.unregister(EventBus.getDefault(), this);
    }

    @Override
    public void onRefresh() {
        // The spinner is turned off again by onRefreshed or onRefreshedError.
        pullToRefreshLayout.setRefreshing(true);
        EventBus.getDefault().post(
                new CheckInOutService.StatsEvent(user.getTokenID(), event.getEventID()));
    }

    /**
     * The parameter shadows the event field, so inside this method event means the reply, not the
     * current event. Rows are built in a fixed order: QR prints, presence at the event, then one
     * per entry of presentAtActivities, so two activities give four rows. A null response keeps
     * the old rows and shows a network error snackbar.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRefreshed(CheckInOutService.LoadedStatsEvent event) {
        pullToRefreshLayout.setRefreshing(false);
        List<EventStatisticsAdapter.Data> dataList = new ArrayList<>();
        if (event.jsonResponse != null) {

            // Load users statistics
            JsonObject json = event.jsonResponse.self;
            dataList.add(new EventStatisticsAdapter.Data(
                    this.getString(R.string.statistics_qr_code_printed),
                    json.get("prints").getAsInt()
            ));
            dataList.add(new EventStatisticsAdapter.Data(
                    this.getString(R.string.statistics_present_at_event),
                    json.get("presentAtEvent").getAsInt()
            ));

            // Load activities statistic
            JsonArray jsonActivities = json.get("presentAtActivities").getAsJsonArray();
            // Each array element must be an object with a string name and an integer count.
            for (int i = 0; i < jsonActivities.size(); ++i) {
                JsonObject jsonActivity = jsonActivities.get(i).getAsJsonObject();
                dataList.add(new EventStatisticsAdapter.Data(
                        jsonActivity.get("name").getAsString(),
                        jsonActivity.get("count").getAsInt()
                ));
            }

            // Put data at list
            adapter.setDataList(dataList);
        } else {
            SnackbarHelper.make(recyclerView, R.string.snackbar_text_network_error);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRefreshedError(CheckInOutService.LoadedStatsErrorEvent event) {
        pullToRefreshLayout.setRefreshing(false);
        SnackbarHelper.make(recyclerView, R.string.snackbar_text_network_error);
    }

    /**
     * The up arrow behaves like the back button; other items go to the superclass, whose answer is
     * returned.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean success = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
            default:
                success = super.onOptionsItemSelected(item);
                break;
        }
        return success;
    }
}
