/*
 * RecyclerView adapter that shows one row per conversation from the inherited dataList of
 * PersonChat items. Each row shows the other person's picture and name, the last message with its
 * HH:mm time, a sent marker, an unread badge with count, and a favorite icon. The authenticated
 * user is read once in the constructor. onBindViewHolder compares that user with the last
 * message's sender to choose between the sent marker and the unread indicators. Holders get the
 * inherited onClickListener when they are created and forward whole-row clicks to its onItemClick.
 */
package com.dalmeria.inevent.adapter;

import android.app.Activity;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalmeria.inevent.R;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.content.PersonChat;
import com.dalmeria.inevent.helper.InitialsDrawer;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public class NetworkingChatAdapter extends NetworkingBaseAdapter<PersonChat, NetworkingChatAdapter.ViewHolder> {

    private GlobalContents globalContents;

    private Person user;

    public NetworkingChatAdapter(Activity activity) {
        globalContents = GlobalContents.getGlobalContents(activity);
        // Captured once, so a user change in GlobalContents is not seen by this adapter instance.
        user = globalContents.getAuthenticatedUser();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_networking_chat, parent, false);
        // The listener is handed over at creation, so holders created before a listener is
        // assigned keep whatever value onClickListener had then.
        return new ViewHolder(view, onClickListener);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        PersonChat data = dataList.get(position);
        holder.data = data;

        // The InitialsDrawer bitmap is set first so a reused holder drops the previous person's
        // picture. It is then handed to the image loader only when an image address is present.
        holder.personPicture.setImageBitmap(InitialsDrawer.draw(holder.getContext(), data.getPerson().getName()));
        if (!data.getPerson().getImage().equals("")) {
            globalContents.getImageLoader(data.getPerson().getImage(), holder.personPicture);
        }
        holder.personName.setText(data.getPerson().getName());

        holder.chatMessage.setText(data.getLastChat().getMessage());
        // getDate() is in seconds and is multiplied by 1000 for milliseconds; for example 3660
        // becomes 3660000. The SimpleDateFormat keeps its own default time zone, so 3660 prints
        // 01:01 only when that zone is UTC.
        Calendar calendar = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
        calendar.setTime(new Timestamp(data.getLastChat().getDate() * 1000L));
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
        holder.chatTime.setText(sdf.format(calendar.getTime()));

        boolean me = false;
        // me is true when the authenticated user sent the last message. That shows the sent marker
        // and suppresses the unread indicators.
        if (user.getPersonID() == data.getLastChat().getSender().getPersonID())
            me = true;

        if (me) {
            holder.chatSent.setVisibility(View.VISIBLE);
        } else {
            holder.chatSent.setVisibility(View.GONE);
        }

        // The unread dot and the count from getUnreadMessages appear only for a received message
        // not yet viewed. Both branches set visibility explicitly because holders are reused
        // across positions.
        if(!data.getLastChat().isViewed() && !me) {
            holder.newMessage.setVisibility(View.VISIBLE);
            holder.unreadCount.setVisibility(View.VISIBLE);
            holder.unreadCount.setText(String.valueOf(data.getLastChat().getUnreadMessages()));
        } else {
            holder.newMessage.setVisibility(View.GONE);
            holder.unreadCount.setVisibility(View.GONE);
        }

        if (data.getPerson().isFavorite()) {
            holder.iconFavorite.setVisibility(View.VISIBLE);
        } else {
            holder.iconFavorite.setVisibility(View.GONE);
        }
    }

    /**
     * Caches one row's views and the PersonChat bound to it, and makes the whole row the click
     * target.
     */
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        public PersonChat data;

        public ImageView personPicture;

        public TextView personName;

        public TextView chatTime;

        public TextView chatMessage;

        public TextView chatSent;

        public View newMessage;

        public ImageView iconFavorite;

        public TextView unreadCount;

        public View rootView;

        private BaseRecyclerAdapter.OnClickListener<NetworkingChatAdapter.ViewHolder> onClickListener;

        public ViewHolder(View view, BaseRecyclerAdapter.OnClickListener<NetworkingChatAdapter.ViewHolder> listener) {
            super(view);

            rootView = view;
            rootView.setOnClickListener(this);

            onClickListener = listener;

            personPicture = (ImageView) view.findViewById(R.id.personPicture);
            personName = (TextView) view.findViewById(R.id.personName);
            chatTime = (TextView) view.findViewById(R.id.chatTime);
            chatMessage = (TextView) view.findViewById(R.id.chatMessage);
            chatSent = (TextView) view.findViewById(R.id.chatSent);
            newMessage = view.findViewById(R.id.newMessage);
            iconFavorite = (ImageView) view.findViewById(R.id.iconFavorite);
            unreadCount = (TextView) view.findViewById(R.id.unreadCount);
        }

        @Override
        public void onClick(View view) {
            // Rows created while the adapter had no listener ignore clicks.
            if (onClickListener != null) {
                onClickListener.onItemClick(view, this);
            }
        }

        public Context getContext() { return rootView.getContext(); }

    }

}
