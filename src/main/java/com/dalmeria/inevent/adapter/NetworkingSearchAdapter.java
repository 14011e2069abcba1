/*
 * Sectioned list adapter for a networking search, with a conversation section (0) and a people
 * section (1), each under its own header. Callers fill the unfiltered "Full" lists through
 * setChatList, setPeopleList and addPeopleList. Rows are drawn from the visible lists instead.
 * setSearchFilter runs ItemFilter over the full lists, and publishResults swaps in the matching
 * visible lists. One row layout serves both sections, with its chat and people sub-layouts toggled
 * per section. Clicking a conversation opens ChatActivity and marks and saves the last message.
 * Clicking a person opens PersonActivity, or ProfileActivity for the user's own entry.
 */
package com.dalmeria.inevent.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalmeria.inevent.ChatActivity;
import com.dalmeria.inevent.EventActivity;
import com.dalmeria.inevent.PersonActivity;
import com.dalmeria.inevent.ProfileActivity;
import com.dalmeria.inevent.R;
import com.dalmeria.inevent.content.Chat;
import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.content.PersonChat;
import com.dalmeria.inevent.content.Tag;
import com.dalmeria.inevent.helper.InitialsDrawer;
import com.dalmeria.inevent.helper.Tracking;
import com.dalmeria.view.SectionAdapter;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;

public class NetworkingSearchAdapter extends SectionAdapter implements Filterable {

    /**
     * Unfiltered sources. Every filter pass starts from these, never from the visible lists.
     */
    protected List<PersonChat> chatListFull = new ArrayList<PersonChat>();
    protected List<Person> peopleListFull = new ArrayList<Person>();

    /**
     * Rows are read from these. After a set call they are the same objects as the full lists.
     * After filtering they are new lists built by ItemFilter.
     */
    protected List<PersonChat> chatList = new ArrayList<PersonChat>();
    protected List<Person> peopleList = new ArrayList<Person>();


    /**
     * Searches go through setSearchFilter, which drives this instance.
     */
    private ItemFilter mFilter = new ItemFilter();

    private Activity activity;

    /**
     * Assigned 0 and 1 in the constructor to match numberOfSections returning 2. Every section
     * value other than SECTION_CHAT is treated as people.
     */
    private final int SECTION_CHAT;
    private final int SECTION_PEOPLE;

    private GlobalContents globalContents;

    private Person user;
    private Event event;

    public NetworkingSearchAdapter(Activity adapterActivity) {
        super();

        SECTION_CHAT = 0;
        SECTION_PEOPLE = 1;

        activity = adapterActivity;
        globalContents = GlobalContents.getGlobalContents(adapterActivity);
        // User and event are captured once, so later changes in GlobalContents are not seen here.
        user = globalContents.getAuthenticatedUser();
        event = globalContents.getCurrentEvent();
    }

    /**
     * The given list is stored by reference in both fields, not copied. A null argument keeps the
     * current lists but still notifies the view.
     */
    public void setChatList(List<PersonChat> chatList) {
        if(chatList != null) {
            this.chatListFull = chatList;
            this.chatList = chatList;
        }
        notifyDataSetChanged();
    }

    public void setPeopleList(List<Person> peopleList){
        if(peopleList != null) {
            this.peopleListFull = peopleList;
            this.peopleList = peopleList;
        }
        notifyDataSetChanged();
    }

    public void addPeopleList(List<Person> peopleList){
        if(peopleList != null) {
            // After a filter, the visible list is the filtered one, and new people are appended to
            // it without matching. For example, full [A,B], visible [A], adding [C] gives full
            // [A,B,C] and visible [A,C] until the next filter.
            this.peopleListFull.addAll(peopleList);
            // both fields may point to the same list after setPeopleList
            if (this.peopleList != this.peopleListFull) {
                this.peopleList.addAll(peopleList);
            }
        }
        notifyDataSetChanged();
    }

    public int countPeopleList() {
        // Counts only the visible people, that is, those left after the latest filter.
        return this.peopleList.size();
    }

    public void setSearchFilter(String search, boolean fromCache)
    {
        // Set before filtering starts. With false, every person passes regardless of the text,
        // while conversations are still matched. Filter.filter works asynchronously, so the lists
        // change later in publishResults.
        mFilter.fromCache = fromCache;
        mFilter.filter(search);
    }

    @Override
    public Filter getFilter() {
        return null;
    }

    @Override
    public int numberOfSections() {
        return 2;
    }

    @Override
    public int numberOfRows(int section) {
        if (section == SECTION_CHAT) {
            return chatList.size();
        } else {
            return peopleList.size();
        }
    }

    @Override
    public boolean hasSectionHeaderView(int section) {
        return true;
    }

    @SuppressLint("InflateParams")
    @Override
    public View getSectionHeaderView(int section, View convertView, ViewGroup parent) {
        // A new header is inflated on every call and convertView is ignored. The null parent means
        // no layout parameters come from the list.
        View v = activity.getLayoutInflater().inflate(R.layout.section_networking_search,
                null);
        TextView textView = (TextView) v.findViewById(R.id.sectionTitle);

        if (section == SECTION_CHAT) {
            textView.setText(R.string.section_networking_search_chat);
        } else {
            textView.setText(R.string.section_networking_search_people);
        }

        return v;
    }

    @SuppressLint("InflateParams") @SuppressWarnings("deprecation")
    @Override
    public View getRowView(int section, int row, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        if (convertView == null) {
            LayoutInflater inflater = activity.getLayoutInflater();
            convertView = inflater.inflate(R.layout.adapter_networking_search, null);
            viewHolder = new ViewHolder();

            viewHolder.personPicture = (ImageView) convertView.findViewById(R.id.personPicture);
            viewHolder.personName = (TextView) convertView.findViewById(R.id.personName);
            viewHolder.personHeadline = (TextView) convertView.findViewById(R.id.personHeadline);
            viewHolder.personTag1 = (TextView) convertView.findViewById(R.id.personTag1);
            viewHolder.personTag2 = (TextView) convertView.findViewById(R.id.personTag2);
            viewHolder.iconFavorite = (ImageView) convertView.findViewById(R.id.iconFavorite);
            viewHolder.chatTime = (TextView) convertView.findViewById(R.id.chatTime);
            viewHolder.chatMessage = (TextView) convertView.findViewById(R.id.chatMessage);
            viewHolder.chatSent = (TextView) convertView.findViewById(R.id.chatSent);
            viewHolder.newMessage = convertView.findViewById(R.id.newMessage);
            viewHolder.layoutChat = convertView.findViewById(R.id.layoutChat);
            viewHolder.layoutPeople = convertView.findViewById(R.id.layoutPeople);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // get data

        Person person;
        // Stays null for people rows; it is only read in the chat branch.
        Chat chat = null;
        if (section == SECTION_CHAT) {
            person = chatList.get(row).getPerson();
            chat = chatList.get(row).getLastChat();
        } else {
            person = peopleList.get(row);
        }

        // load person image or default image
        viewHolder.personPicture.setImageBitmap(InitialsDrawer.draw(activity, person.getName()));
        // An empty address leaves the placeholder in place.
        if (!person.getImage().equals("")) {
            globalContents.getImageLoader(person.getImage(), viewHolder.personPicture);
        }

        viewHolder.personName.setText(person.getName());

        boolean me;

        // show people/chat information
        if (section == SECTION_CHAT) {
            viewHolder.layoutPeople.setVisibility(View.GONE);
            viewHolder.layoutChat.setVisibility(View.VISIBLE);

            // chatTime lives in the shared row layout, so it is shown here and hidden for people
            // rows.
            viewHolder.chatTime.setVisibility(View.VISIBLE);
            viewHolder.chatMessage.setText(chat.getMessage());

            Calendar calendar = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
            // Same seconds-to-milliseconds conversion as elsewhere. The formatter's own default
            // zone, not the calendar's UTC, decides the printed HH:mm.
            calendar.setTime(new Timestamp(chat.getDate() * 1000L));
            SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
            viewHolder.chatTime.setText(sdf.format(calendar.getTime()));

            me = false;
            // The sent marker shows when the authenticated user is the sender. The new-message
            // marker shows only for received messages not yet viewed.
            if (user.getPersonID() == chat.getSenderID())
                me = true;

            if (me) {
                viewHolder.chatSent.setVisibility(View.VISIBLE);
            } else {
                viewHolder.chatSent.setVisibility(View.GONE);
            }

            if (!chat.isViewed() && !me) {
                viewHolder.newMessage.setVisibility(View.VISIBLE);
            } else {
                viewHolder.newMessage.setVisibility(View.GONE);
            }
        } else {
            viewHolder.layoutPeople.setVisibility(View.VISIBLE);
            viewHolder.layoutChat.setVisibility(View.GONE);

            viewHolder.chatTime.setVisibility(View.GONE);

            viewHolder.personHeadline.setText(person.getHeadline());

            // The headline text is set first, then hidden when empty so no blank line remains.
            if (person.getHeadline().equals("")) {
                viewHolder.personHeadline.setVisibility(View.GONE);
            } else {
                viewHolder.personHeadline.setVisibility(View.VISIBLE);
            }

            List<Tag> tags = person.getTags();

            GradientDrawable drawable;
            // At most two tags are shown; with three tags the third is ignored. Each tag colour
            // must be a string Color.parseColor accepts, such as "#RRGGBB", or it throws
            // IllegalArgumentException.
            int tagsCount = tags.size();
            if (tagsCount > 0) {
                viewHolder.personTag1.setText(tags.get(0).getName());
                viewHolder.personTag1.setVisibility(View.VISIBLE);
                // mutate() gives this row's background its own state, so recolouring it does not
                // change other views inflated from the same drawable.
                drawable = (GradientDrawable) viewHolder.personTag1.getBackground().mutate();
                drawable.setColor(Color.parseColor(tags.get(0).getColor()));
            } else {
                viewHolder.personTag1.setVisibility(View.GONE);
            }

            if (tagsCount > 1) {
                viewHolder.personTag2.setText(tags.get(1).getName());
                viewHolder.personTag2.setVisibility(View.VISIBLE);
                drawable = (GradientDrawable) viewHolder.personTag2.getBackground().mutate();
                drawable.setColor(Color.parseColor(tags.get(1).getColor()));
            } else {
                viewHolder.personTag2.setVisibility(View.GONE);
            }
        }

        // Applies to both sections, so it sits outside the section branch.
        if (person.isFavorite()) {
            viewHolder.iconFavorite.setVisibility(View.VISIBLE);
        } else {
            viewHolder.iconFavorite.setVisibility(View.GONE);
        }

        return convertView;
    }

    @Override
    public void onRowItemClick(AdapterView<?> parent, View view, int section, int row, long id) {
        Person person;
        Intent intent;

        // row indexes the visible lists, matching what getRowView drew.
        if (section == SECTION_CHAT) {
            person = chatList.get(row).getPerson();
            Chat chat = chatList.get(row).getLastChat();
            intent = new Intent(activity, ChatActivity.class);
            intent.putExtra("personID", person.getPersonID());

            activity.startActivity(intent);
            GlobalContents.slideTransitionBegin(activity);

            // The chat opens first, then its last message is marked viewed with the user's token
            // and the event, and is saved.
            chat.setViewed(true, user.getTokenID(), event, activity);
            chat.saveToBD(activity);

            // Tracking goes through EventActivity's tracking field, so it happens only when that
            // activity hosts the list.
            if(activity instanceof EventActivity) {
                ((EventActivity) activity).tracking.track(new Tracking.Data(event.getEventID(), "action/person/message", user.getPersonID(), new Date().getTime()));
            }
        } else {
            int myPersonID = user.getPersonID();

            person = peopleList.get(row);
            // The person is stored in GlobalContents and also passed by ID. The user's own entry
            // opens ProfileActivity only inside EventActivity; elsewhere the click does nothing.
            if (person.getPersonID() != myPersonID) {
                globalContents.setCurrentPerson(person);
                intent = new Intent(activity, PersonActivity.class);
                intent.putExtra("personID", person.getPersonID());
                activity.startActivity(intent);

                GlobalContents.slideTransitionBegin(activity);
            } else if (activity instanceof EventActivity) {
                intent = new Intent(activity, ProfileActivity.class);
                activity.startActivity(intent);
                GlobalContents.slideTransitionBegin(activity);
            }
        }
    }

    @Override
    public Object getRowItem(int section, int row) {
        return null;
    }

    /**
     * Matches against lowercased, trimmed text. fromCache starts true, so people are matched by
     * similarity unless setSearchFilter says otherwise.
     */
    private class ItemFilter
            extends Filter {
        public boolean fromCache = true;

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            String filterString = constraint.toString().toLowerCase().trim();

            FilterResults results = new FilterResults();

            List<Person> peopleList = new ArrayList<Person>();
            List<PersonChat> chatList = new ArrayList<PersonChat>();

            for (Person person : peopleListFull) {
                // With fromCache false the result is a copy of the full people list. Conversations
                // always match on either the person or the last message.
                if (!fromCache || person.isSimilar(filterString)) {
                    peopleList.add(person);
                }
            }

            for (PersonChat personChat : chatListFull) {
                if (personChat.getPerson().isSimilar(filterString) || personChat.getLastChat().isSimilar(filterString)) {
                    chatList.add(personChat);
                }
            }

            // Both lists travel in the single values slot, and count is their combined size.
            Holder holder = new Holder(peopleList, chatList);
            results.values = holder;
            results.count = peopleList.size() + chatList.size();
            return results;
        }

        @SuppressWarnings("unchecked")
        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // Assigns the outer adapter's visible lists. Holder's constructor has already replaced
            // null lists with empty ones.
            Holder holder = (Holder) results.values;

            try {
                peopleList = holder.peopleList;
                chatList = holder.chatList;

                notifyDataSetChanged();
            } catch (Exception ex) {

            }
        }

        private class Holder {
            public List<Person> peopleList;
            public List<PersonChat> chatList;

            public Holder(List<Person> pList, List<PersonChat> cList) {
                this.peopleList = pList == null ? new ArrayList<Person>() : pList;
                this.chatList = cList == null ? new ArrayList<PersonChat>() : cList;
            }
        }
    }

    /**
     * A single holder type serves both sections. The views of the hidden sub-layout stay unused
     * for that row.
     */
    class ViewHolder {
        public TextView chatTime;
        public TextView chatMessage;
        public TextView chatSent;
        public ImageView personPicture;
        public TextView personName;
        public TextView personHeadline;
        public TextView personTag1;
        public TextView personTag2;
        public ImageView iconFavorite;
        public View newMessage;
        public View layoutChat;
        public View layoutPeople;
    }
}
