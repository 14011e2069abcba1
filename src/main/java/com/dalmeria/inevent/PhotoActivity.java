/*
 * Shows the current event's photos in a three-column grid and opens FullScreenSinglePhotoActivity
 * with a tapped photo's URL. The static setUp builds the toolbar-and-grid layout for any
 * ToolbarActivity and sends a GET with the given action and event id through DefAPI. Its callback
 * appends each item's url, and optionally a name, to lists the caller owns, then notifies the
 * caller's adapter, which reads those same lists.
 */
package com.dalmeria.inevent;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.helper.SnackbarHelper;
import com.dalmeria.inevent.helper.ToolbarActivity;
import com.dalmeria.inevent.network.DefAPI;
import com.dalmeria.inevent.network.Delegate;
import com.dalmeria.inevent.network.HttpClientHelper;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The current event's photos (event.photo.find); a tap shows one full screen.
 */
public class PhotoActivity extends ToolbarActivity {

    /**
     * Shared by the adapter, setUp's callback and the click listener: setUp appends to it, the
     * adapter draws it and the click reads it by position.
     */
    private final List<String> urls = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 120 dp in pixels, used as each cell's height: at density 2.0 that is 240 px.
        final int size = (int) (120 * getResources().getDisplayMetrics().density);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, 0, urls) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // A recycled cell arrives as convertView; it is configured only when it is new.
                ImageView image = (ImageView) convertView;
                if (image == null) {
                    image = new ImageView(getContext());
                    image.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, size));
                    image.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    image.setBackgroundResource(R.color.photoPlaceholder);
                }
                // Cleared first so that a recycled cell does not show the photo of the row it held
                // before.
                image.setImageDrawable(null);
                GlobalContents.getGlobalContents(getContext()).getImageLoader(getItem(position), image);
                return image;
            }
        };
        GridView grid = setUp(this, GlobalContents.getCompanyTool(this).getTabText("photo", getString(R.string.buttonSeePhotos)),
                adapter, "event.photo.find", 0, urls, null, urls);
        grid.setNumColumns(3);
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                startActivity(new Intent(PhotoActivity.this, FullScreenSinglePhotoActivity.class).putExtra("photoUrl", urls.get(position)));
            }
        });
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    /**
     * Shows a grid with the adapter, filled from the action's list for the current event (and
     * activityID unless 0): each item's nameKey (when not null) into names, its url into urls.
     */
    static GridView setUp(final ToolbarActivity activity, String title, final ArrayAdapter<String> adapter, String action,
                          int activityID, final List<String> names, final String nameKey, final List<String> urls) {
        activity.setContentView(R.layout.activity_toolbar_frame);
        activity.getLayoutInflater().inflate(R.layout.content_grid, (ViewGroup) activity.findViewById(R.id.container));
        activity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        activity.getSupportActionBar().setTitle(title);
        GridView grid = (GridView) activity.findViewById(R.id.grid);
        grid.setAdapter(adapter);

        HttpClientHelper httpClientHelper = new HttpClientHelper("api.example");
        httpClientHelper.addParamForGet("action", action);
        httpClientHelper.addParamForGet("eventID", String.valueOf(GlobalContents.getGlobalContents(activity).getCurrentEvent().getEventID()));
        // An activityID of 0 means the whole event, so the parameter is left out.
        if (activityID != 0) httpClientHelper.addParamForGet("activityID", String.valueOf(activityID));
        DefAPI api = new DefAPI(new Delegate() {
            @Override
            public void requestResults(boolean hasInternet, HttpResponse response, JSONObject result, String url) {
                // data stays null without internet, on any status other than 200, or when the
                // answer has no data array; then only the error snackbar shows and the lists stay
                // as they were.
                JSONArray data = hasInternet && response.getStatusLine().getStatusCode() == 200 ? result.optJSONArray("data") : null;
                if (data == null) {
                    SnackbarHelper.error(activity.coordinatorLayout, R.string.toastNetworkError);
                    return;
                }
                // Items are appended, not replaced, so the lists must start empty for the grid to
                // show only this answer.
                for (int i = 0; i < data.length(); i++) {
                    if (nameKey != null) names.add(data.optJSONObject(i).optString(nameKey));
                    urls.add(data.optJSONObject(i).optString("url"));
                }
                adapter.notifyDataSetChanged();
                // The empty text shows only after a successful answer that left urls empty.
                activity.findViewById(R.id.textEmpty).setVisibility(urls.isEmpty() ? View.VISIBLE : View.GONE);
            }
        });
        api.newRequest(httpClientHelper, 0, api.getDelegateReceiver());
        return grid;
    }
}
