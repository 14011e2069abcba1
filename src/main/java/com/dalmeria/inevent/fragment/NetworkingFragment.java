/*
 * Builds the People tab. A TabLayout switches between a ListView of people and matching chats
 * (searchAdapter) and a RecyclerView of conversations (chatAdapter), and updateViews picks which
 * one, or the empty state, is visible. People are requested over the EventBus in pages of LIMIT:
 * at offset 0 on resume when the list is empty or 400 ms after typing stops, and at the loaded
 * count when the list is scrolled to its end. Each request gets a new number in peopleRequest, and
 * onPeopleList drops replies carrying any other number. The chat list is requested on each resume
 * under the fixed CHAT_SOURCE and also feeds the search adapter.
 */
package com.dalmeria.inevent.fragment;

import android.content.Intent;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dalmeria.inevent.ChatActivity;
import com.dalmeria.inevent.EventActivity;
import com.dalmeria.inevent.R;
import com.dalmeria.inevent.adapter.BaseRecyclerAdapter;
import com.dalmeria.inevent.adapter.NetworkingChatAdapter;
import com.dalmeria.inevent.adapter.NetworkingSearchAdapter;
import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.JsonResponse;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.content.PersonChat;
import com.dalmeria.inevent.helper.EventBusHelper;
import com.dalmeria.inevent.helper.SnackbarHelper;
import com.dalmeria.inevent.helper.Tracking;
import com.dalmeria.inevent.listener.InEventFragment;
import com.dalmeria.inevent.service.PersonService;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * The People tab: a "People" page (search box over the event's approved people and my matching
 * conversations, loaded page by page from the server) and a "Conversations" page.
 */
public class NetworkingFragment extends Fragment implements InEventFragment {

    /**
     * Page size; a reply with exactly this many people is read as a sign that more may follow.
     */
    private static final int LIMIT = 50;
    /**
     * Fixed source tag for chat list requests; onChatList accepts only replies carrying it.
     */
    private static final int CHAT_SOURCE = 8;

    private EventActivity mainActivity;
    private Person user;
    private Event event;

    private View rootView;
    private View layoutNoContent;
    private TextView textTitle;
    private TextView textMessage;
    private EditText editSearch;
    private ListView listView;
    private RecyclerView recyclerView;
    private TabLayout tabs;

    private NetworkingSearchAdapter searchAdapter;
    private NetworkingChatAdapter chatAdapter;

    private final Handler handler = new Handler();
    private String query = "";
    // source of the last people request: replies to older ones are dropped
    private int peopleRequest = 1000;
    /**
     * Offset of the latest request; it tells onPeopleList whether to replace the list (0) or
     * append a page.
     */
    private int peopleOffset;
    /**
     * True from loadPeople until the matching reply or an error; it blocks further scroll loads
     * and keeps the People empty state hidden.
     */
    private boolean loadingPeople;
    /**
     * False until the first reply, so scrolling alone cannot start a load before it.
     */
    private boolean hasMorePeople;

    /**
     * The debounced search; it always restarts at offset 0 with whatever query holds when it runs.
     */
    private final Runnable search = new Runnable() {
        @Override
        public void run() {
            loadPeople(0);
        }
    };

    @Override
    public EventActivity.Type getType() {
        return EventActivity.Type.NETWORKING;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The cast means this fragment works only inside an EventActivity.
        mainActivity = (EventActivity) getActivity();
        GlobalContents globalContents = GlobalContents.getGlobalContents(mainActivity);
        user = globalContents.getAuthenticatedUser();
        event = globalContents.getCurrentEvent();
        mainActivity.getSupportActionBar().setTitle(GlobalContents.getCompanyTool(mainActivity)
                .getTabText("networking", getString(R.string.section_networking_search_people)));

        rootView = inflater.inflate(R.layout.fragment_networking, container, false);
        layoutNoContent = rootView.findViewById(R.id.layoutNoContent);
        textTitle = (TextView) rootView.findViewById(R.id.textTitle);
        textMessage = (TextView) rootView.findViewById(R.id.textMessage);
        editSearch = (EditText) rootView.findViewById(R.id.editSearch);
        listView = (ListView) rootView.findViewById(R.id.listView);
        recyclerView = (RecyclerView) rootView.findViewById(R.id.recyclerView);
        tabs = (TabLayout) rootView.findViewById(R.id.networkingTabs);

        // Tab 0 is People and tab 1 is Conversations; updateViews relies on that order.
        tabs.addTab(tabs.newTab().setText(R.string.section_networking_search_people));
        tabs.addTab(tabs.newTab().setText(R.string.section_networking_search_chat));
        tabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                updateViews();
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });

        searchAdapter = new NetworkingSearchAdapter(mainActivity);
        // Every data change in searchAdapter re-runs updateViews, so the empty state follows the
        // list.
        searchAdapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                updateViews();
            }
        });
        listView.setAdapter(searchAdapter);
        listView.setOnItemClickListener(searchAdapter);
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int first, int visible, int total) {
                // Fires once the last row is visible, e.g. first 40 + visible 10 >= total 50. The
                // next offset is the number of people loaded, taken from the adapter rather than
                // from the row total.
                if (hasMorePeople && !loadingPeople && first + visible >= total) {
                    loadPeople(searchAdapter.countPeopleList());
                }
            }
        });

        chatAdapter = new NetworkingChatAdapter(mainActivity);
        chatAdapter.setOnClickListener(new BaseRecyclerAdapter.OnClickListener<NetworkingChatAdapter.ViewHolder>() {
            @Override
            public void onItemClick(View view, NetworkingChatAdapter.ViewHolder viewHolder) {
                // The person is stored as the current one before ChatActivity starts; then a
                // message action is tracked with that person's id.
                Person person = viewHolder.data.getPerson();
                GlobalContents.getGlobalContents(mainActivity).setCurrentPerson(person);
                Intent intent = new Intent(mainActivity, ChatActivity.class);
                intent.putExtra("personID", person.getPersonID());
                startActivity(intent);
                GlobalContents.slideTransitionBegin(mainActivity);
                mainActivity.tracking.track(new Tracking.Data(event.getEventID(), "action/person/message",
                        person.getPersonID(), new Date().getTime()));
            }
        });
        recyclerView.setLayoutManager(new LinearLayoutManager(mainActivity));
        recyclerView.setAdapter(chatAdapter);

        editSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // narrows what is loaded at once; the server's answer follows
                query = s.toString().trim();
                // The adapter filters what it already holds straight away.
                searchAdapter.setSearchFilter(query, true);
                // Removing the pending run before posting again means only the last change within
                // 400 ms sends a request; typing "ana" quickly sends one request for "ana".
                handler.removeCallbacks(search);
                handler.postDelayed(search, 400);
            }
        });
        // Shows the People page's state before any data has arrived.
        updateViews();
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registering before the posts below ensures their replies are delivered here.
        EventBusHelper.register(EventBus.getDefault(), this);
        mainActivity.bottomTabAdapter.setSelected(getType());
        mainActivity.uncollapseToolbar();
        mainActivity.tracking.track(new Tracking.Data(event.getEventID(), "screen/networking", 0, new Date().getTime()));

        // Chats reload on every resume. People load only when none are held, which keeps loaded
        // pages when returning to the tab.
        EventBus.getDefault().post(new PersonService.LoadChatListEvent(user, event, CHAT_SOURCE));
        if (searchAdapter.countPeopleList() == 0) {
            loadPeople(0);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        EventBusHelper.unregister(EventBus.getDefault(), this);
        // A pending search is cancelled. loadingPeople is cleared because a reply arriving while
        // unregistered is never delivered; otherwise scroll loads would stay blocked.
        handler.removeCallbacks(search);
        loadingPeople = false;
    }

    private void loadPeople(int offset) {
        // The pre-increment gives each request a new source: the first request is 1001, and a late
        // reply tagged 1001 is dropped once 1002 has been sent.
        loadingPeople = true;
        peopleOffset = offset;
        // An empty query is sent as null.
        EventBus.getDefault().post(new PersonService.LoadPeopleListEvent(user, event,
                query.isEmpty() ? null : query, LIMIT, offset, ++peopleRequest));
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPeopleList(PersonService.PeopleListEvent ev) {
        // Replies to any request other than the latest are ignored, so an older search cannot
        // overwrite a newer one.
        if (ev.source != peopleRequest) {
            return;
        }
        loadingPeople = false;
        List<Person> body = ev.response.body();
        // On a null body the loaded list and hasMorePeople stay as they were, and a snackbar
        // shows.
        if (body == null) {
            SnackbarHelper.make(rootView, R.string.networking_network_error);
            updateViews();
            return;
        }
        // E.g. 50 received gives true; 37 gives false, and scrolling stops asking.
        hasMorePeople = body.size() == LIMIT;
        // a copy: the reply's list is also being saved on another thread
        if (peopleOffset == 0) {
            searchAdapter.setPeopleList(new ArrayList<>(body));
        } else {
            searchAdapter.addPeopleList(new ArrayList<>(body));
        }
        // The filter is reapplied with false now that the server's answer is in.
        searchAdapter.setSearchFilter(query, false);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onChatList(PersonService.ChatListEvent ev) {
        // Replies with another source or a null body are ignored, and the current chats are kept.
        if (ev.source != CHAT_SOURCE || ev.response.body() == null) {
            return;
        }
        List<PersonChat> chats = new ArrayList<>();
        // Each item is wrapped in a PersonChat built from its self field.
        for (JsonResponse item : ev.response.body()) {
            chats.add(new PersonChat(item.self));
        }
        chatAdapter.setDataList(chats);
        // The search adapter gets its own list, separate from the one given to chatAdapter.
        searchAdapter.setChatList(new ArrayList<>(chats));
        // The flag passed is loadingPeople, the same one the text watcher passes as true while a
        // people request is pending.
        searchAdapter.setSearchFilter(query, loadingPeople);
        updateViews();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPersonError(PersonService.PersonErrorEvent ev) {
        // Only an error that arrives while a people load is pending is reported; any other
        // PersonErrorEvent is ignored.
        if (loadingPeople) {
            loadingPeople = false;
            SnackbarHelper.make(rootView, R.string.networking_network_error);
            updateViews();
        }
    }

    /**
     * Shows the selected page, or the empty state when it has nothing to show.
     */
    private void updateViews() {
        // A position of -1, meaning no tab is selected, counts as People.
        boolean people = tabs.getSelectedTabPosition() <= 0;
        // The People page is empty only when no load is pending and both adapter sections have no
        // rows, so a running search does not show the empty message. Conversations is empty when
        // chatAdapter has no items.
        boolean empty = people
                ? !loadingPeople && searchAdapter.numberOfRows(0) + searchAdapter.numberOfRows(1) == 0
                : chatAdapter.getItemCount() == 0;
        editSearch.setVisibility(people ? View.VISIBLE : View.GONE);
        listView.setVisibility(people && !empty ? View.VISIBLE : View.GONE);
        recyclerView.setVisibility(!people && !empty ? View.VISIBLE : View.GONE);
        layoutNoContent.setVisibility(empty ? View.VISIBLE : View.GONE);
        textTitle.setText(people ? R.string.networking_empty_people_title : R.string.networking_empty_chats_title);
        textMessage.setText(people ? R.string.networking_empty_people_message : R.string.networking_empty_chats_message);
    }
}
