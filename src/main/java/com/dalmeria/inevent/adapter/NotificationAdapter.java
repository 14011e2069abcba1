/*
 * Binds notifications into adapter_notification rows and handles taps itself instead of using the
 * base listener. Each bind stores the Notification in its holder. On a tap, the holder parses the
 * feedback and quiz IDs and, for a positive one, starts the matching dialog activity with that ID
 * as an extra.
 */
package com.dalmeria.inevent.adapter;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalmeria.inevent.DialogFeedbackActivity;
import com.dalmeria.inevent.DialogQuizActivity;
import com.dalmeria.inevent.R;
import com.dalmeria.inevent.content.Notification;
import com.dalmeria.inevent.helper.TimeHelper;

import java.util.Date;

/**
 * The notifications of an event: sender, text and time. A notification that asks for a feedback
 * or a quiz opens it when touched.
 */
public class NotificationAdapter extends BaseRecyclerAdapter<Notification, NotificationAdapter.ViewHolder> {

    private Activity activity;

    public NotificationAdapter(Activity activity) {
        this.activity = activity;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_notification, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        Notification notification = dataList.get(position);
        holder.notification = notification;
        // An empty sender name shows the app's name instead, and an empty message falls back to
        // the notification's text.
        holder.title.setText(notification.getSenderName().isEmpty() ? activity.getString(R.string.app_name) : notification.getSenderName());
        holder.text.setText(notification.getMessage().isEmpty() ? notification.getText() : notification.getMessage());
        // The multiplication by 1000L is done in long arithmetic, so 1500000000 seconds becomes
        // 1500000000000 ms without int overflow.
        holder.date.setText(TimeHelper.fromNow(new Date(notification.getTimestamp() * 1000L), activity));
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public TextView title;
        public TextView text;
        public TextView date;
        public Notification notification;

        public ViewHolder(View view) {
            super(view);
            title = (TextView) view.findViewById(R.id.notificationTitle);
            text = (TextView) view.findViewById(R.id.notificationText);
            date = (TextView) view.findViewById(R.id.notificationDate);
            view.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // Reads the notification stored by this holder's latest bind.
            int feedbackID = parse(notification.getFeedbackID());
            int quizID = parse(notification.getQuizID());
            // Feedback is checked first, so a notification with both IDs positive opens only the
            // feedback. Zero, negative or unparsable IDs open nothing.
            if (feedbackID > 0) {
                activity.startActivity(new Intent(activity, DialogFeedbackActivity.class).putExtra("feedbackID", feedbackID));
            } else if (quizID > 0) {
                activity.startActivity(new Intent(activity, DialogQuizActivity.class).putExtra("quizID", quizID));
            }
        }
    }

    private static int parse(String id) {
        try {
            // Non-numeric text, an empty string and null all end in NumberFormatException and
            // return 0, which onClick treats as no ID.
            return Integer.parseInt(id);
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
