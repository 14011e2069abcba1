package com.dalmeria.inevent.fragment;

import android.support.v4.app.Fragment;

/**
 * The event's navigation drawer; its host gets the chosen row.
 */
public class EventActivityDrawerFragment extends Fragment {

    public interface NavigationDrawerCallbacks {
        void onNavigationDrawerItemSelected(int position);
    }
}
