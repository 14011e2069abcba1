/*
 * Shows either the event's sponsor list or one sponsor, chosen by the sponsorID extra, where 0
 * means the list. Both modes draw first from the database and on each resume ask SponsorService
 * over the EventBus for fresh data. Answers are saved with their categories and the screen is
 * redrawn from them. The handlers check the mode and ids, so answers meant for the other mode or
 * for another event are dropped.
 */
package com.dalmeria.inevent;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalmeria.inevent.content.Category;
import com.dalmeria.inevent.content.ContentHelper;
import com.dalmeria.inevent.content.DatabaseHelper;
import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.JsonResponse;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.content.Sponsor;
import com.dalmeria.inevent.helper.EventBusHelper;
import com.dalmeria.inevent.helper.SnackbarHelper;
import com.dalmeria.inevent.helper.ToolbarActivity;
import com.dalmeria.inevent.service.SponsorService;
import com.google.gson.Gson;
import com.google.gson.JsonElement;

import java.sql.SQLException;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * The current event's sponsors by category (sponsor.find, kept in the database, which is what
 * shows when the server can't be reached). A tap opens this screen again with the extra
 * "sponsorID": that sponsor's details, read from the database and refreshed by sponsor.get.
 */
public class SponsorsActivity extends ToolbarActivity {

    private GlobalContents globalContents;
    private DatabaseHelper db;
    private Event event;
    private String tokenID;
    /**
     * 0 for the list; any other value is the sponsor whose details are shown.
     */
    private int sponsorID;
    /**
     * The sponsor on screen in detail mode; stays null when its id was never saved, and then
     * onResume asks for nothing.
     */
    private Sponsor sponsor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sponsorID = getIntent().getIntExtra("sponsorID", 0);
        setContentView(R.layout.activity_toolbar_frame);
        // Both modes share the toolbar frame; only the content placed in its container differs.
        getLayoutInflater().inflate(sponsorID == 0 ? R.layout.content_sponsors : R.layout.content_sponsor,
                (ViewGroup) findViewById(R.id.container));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        globalContents = GlobalContents.getGlobalContents(this);
        db = ContentHelper.getDbHelper(this);
        event = globalContents.getCurrentEvent();
        Person user = globalContents.getAuthenticatedUser();
        // With no signed-in user the token is null; the requests are still sent.
        tokenID = user != null ? user.getTokenID() : null;

        try {
            if (sponsorID == 0) {
                setTitle(GlobalContents.getCompanyTool(this).getTabText("sponsor", getString(R.string.buttonSeeSponsors)));
                showList();
            } else {
                // queryForId gives null for an id not saved, and showSponsor then leaves the
                // fields unfilled: sponsorID 7 with no saved row shows an empty detail screen.
                showSponsor(db.getSponsorDao().queryForId(sponsorID));
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        EventBusHelper.register(EventBus.getDefault(), this);
        if (sponsorID == 0) {
            EventBus.getDefault().post(new SponsorService.LoadSponsorListEvent(tokenID, event));
        } else if (sponsor != null) {
            // sponsor.get is built from the saved sponsor, so a sponsor never saved is not
            // refreshed.
            EventBus.getDefault().post(new SponsorService.LoadSponsorEvent(tokenID, sponsor));
        }
    }

    @Override
    protected void onPause() {
        // Unregistered before super.onPause, so no answer is delivered while paused.
        EventBusHelper.unregister(EventBus.getDefault(), this);
        super.onPause();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            GlobalContents.slideTransitionFinish(this);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The server's list replaces the event's saved sponsors.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSponsorList(SponsorService.SponsorListEvent ev) {
        // Detail screens ignore lists, and a list for an event other than the current one is
        // dropped.
        if (sponsorID != 0 || ev.event.getEventID() != event.getEventID()) {
            return;
        }
        if (ev.response.body() == null) {
            // The saved list stays on screen as it was.
            SnackbarHelper.make(coordinatorLayout, R.string.toastNetworkError);
            return;
        }
        try {
            // All the event's saved sponsors are removed before the new ones are saved, so
            // sponsors the server no longer returns disappear; if a save throws midway, the list
            // is not redrawn.
            db.getSponsorDao().delete(db.getSponsorDao().queryForEq("eventID", event.getEventID()));
            for (JsonResponse item : ev.response.body()) {
                Sponsor sponsor = new Sponsor(item.self);
                JsonElement category = item.self.get("category");
                // Only a category given as a JSON object is read; any other form leaves the
                // category as Sponsor's constructor set it.
                if (category != null && category.isJsonObject()) {
                    sponsor.setCategory(new Gson().fromJson(category, Category.class));
                }
                save(sponsor);
            }
            showList();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSponsor(SponsorService.SponsorEvent ev) {
        Sponsor body = ev.response.body();
        // The id must match this screen's sponsor; the answer is saved before it is shown, so the
        // next visit reads it from the database.
        if (sponsorID != 0 && body != null && body.getSponsorID() == sponsorID) {
            try {
                save(body);
            } catch (SQLException e) {
                e.printStackTrace();
            }
            showSponsor(body);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSponsorError(SponsorService.SponsorErrorEvent ev) {
        // Shown in both modes; whatever is on screen stays.
        SnackbarHelper.make(coordinatorLayout, R.string.toastNetworkError);
    }

    private void save(Sponsor sponsor) throws SQLException {
        if (sponsor.getCategory() != null) {
            // The category is written first, so the sponsor's row refers to a saved category;
            // createOrUpdate keeps one row per category.
            db.getCategoryDao().createOrUpdate(sponsor.getCategory());
        }
        sponsor.saveToBD(this);
    }

    /**
     * A saved sponsor holds only its category's id: read the rest.
     */
    private Sponsor withCategory(Sponsor sponsor) throws SQLException {
        if (sponsor != null && sponsor.getCategory() != null) {
            // refresh fills the category's other fields from its saved row, found by id.
            db.getCategoryDao().refresh(sponsor.getCategory());
        }
        return sponsor;
    }

    private static String categoryName(Sponsor sponsor) {
        // A sponsor without a category gets "", which showList treats as needing no header.
        return sponsor.getCategory() != null ? sponsor.getCategory().getName() : "";
    }

    /**
     * The saved sponsors of the event, those without a category first, then by category
     * position and name, each category under its name.
     */
    private void showList() throws SQLException {
        List<Sponsor> sponsors = db.getSponsorDao().queryForEq("eventID", event.getEventID());
        for (Sponsor sponsor : sponsors) {
            withCategory(sponsor);
        }
        Collections.sort(sponsors, new Comparator<Sponsor>() {
            @Override
            public int compare(Sponsor a, Sponsor b) {
                // No category counts as Integer.MIN_VALUE, so those sponsors sort before every
                // category unless one has that same position.
                int byCategory = Integer.compare(a.getCategory() != null ? a.getCategory().getPos() : Integer.MIN_VALUE,
                        b.getCategory() != null ? b.getCategory().getPos() : Integer.MIN_VALUE);
                // Equal positions fall back to company name, ignoring case: pos 1 "beta" and pos 1
                // "Alpha" give Alpha first. String.valueOf turns a null name into "null", so the
                // compare does not throw.
                return byCategory != 0 ? byCategory : String.valueOf(a.getCompanyName()).compareToIgnoreCase(String.valueOf(b.getCompanyName()));
            }
        });

        LinearLayout list = (LinearLayout) findViewById(R.id.layoutSponsors);
        LayoutInflater inflater = getLayoutInflater();
        // Cleared first, since showList runs again after each server list.
        list.removeAllViews();
        // Starts as "", so the leading sponsors with no category get no header.
        String header = "";
        for (final Sponsor sponsor : sponsors) {
            // A header is added each time the category name changes between neighbours: Gold,
            // Gold, Silver give the headers Gold and Silver only.
            if (!categoryName(sponsor).equals(header)) {
                header = categoryName(sponsor);
                TextView title = (TextView) inflater.inflate(R.layout.adapter_sponsor_category, list, false);
                title.setText(header);
                list.addView(title);
            }
            View row = inflater.inflate(R.layout.adapter_sponsor, list, false);
            ((TextView) row.findViewById(R.id.textName)).setText(sponsor.getCompanyName());
            globalContents.getImageLoader(sponsor.getLogo(), (ImageView) row.findViewById(R.id.imageLogo));
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(SponsorsActivity.this, SponsorsActivity.class);
                    // The tapped sponsor opens in a new instance of this screen, in detail mode.
                    intent.putExtra("sponsorID", sponsor.getSponsorID());
                    startActivity(intent);
                    GlobalContents.slideTransitionBegin(SponsorsActivity.this);
                }
            });
            list.addView(row);
        }
        findViewById(R.id.textEmpty).setVisibility(sponsors.isEmpty() ? View.VISIBLE : View.GONE);
    }

    private void showSponsor(Sponsor sponsor) {
        if (sponsor == null) {
            // A null lookup leaves the screen and the sponsor field as they were, so it never
            // blanks a sponsor already shown.
            return;
        }
        // Kept so onResume can ask for this sponsor again.
        this.sponsor = sponsor;
        try {
            withCategory(sponsor);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        setTitle(sponsor.getCompanyName());
        globalContents.getImageLoader(sponsor.getLogo(), (ImageView) findViewById(R.id.imageLogo));
        setText(R.id.textName, sponsor.getCompanyName());
        setText(R.id.textCategory, categoryName(sponsor));
        setText(R.id.textBio, sponsor.getBio());
        setText(R.id.textWebsite, sponsor.getWebsite());
        setText(R.id.textTelephone, sponsor.getTelephone());
        setText(R.id.textEmail, sponsor.getEmail());
    }

    private void setText(int id, String text) {
        TextView view = (TextView) findViewById(id);
        view.setText(text);
        // Null or empty values hide their view, so missing details take no space.
        view.setVisibility(text == null || text.isEmpty() ? View.GONE : View.VISIBLE);
    }
}
