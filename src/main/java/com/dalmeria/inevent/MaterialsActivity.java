/*
 * Lists material names and opens a tapped one's address. PhotoActivity.setUp gets the shared names
 * and urls lists, the material.find action, the lectureID extra (0 when absent) and the name key,
 * and returns the list view that gets the click handler. The handler relies on names and urls
 * matching by index.
 */
package com.dalmeria.inevent;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;

import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.helper.ToolbarActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * The current event's materials (material.find), or with the extra lectureID only that
 * activity's; a tap opens the material's address.
 */
public class MaterialsActivity extends ToolbarActivity {

    /**
     * Final and handed to setUp; the adapter shows names directly.
     */
    private final List<String> names = new ArrayList<>();
    private final List<String> urls = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PhotoActivity.setUp(this, GlobalContents.getCompanyTool(this).getTabText("material", getString(R.string.buttonSeeDirectory)),
                new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names), "material.find",
                getIntent().getIntExtra("lectureID", 0), names, "name", urls)
                .setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(urls.get(position)));
                        // Started only when some app can handle the VIEW intent, so an address
                        // that no app takes does nothing instead of throwing.
                        if (intent.resolveActivity(getPackageManager()) != null) startActivity(intent);
                    }
                });
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Up simply closes the screen.
        finish();
        return true;
    }
}
