/*
 * Binds a day's SortableModels, each a Lecture or a Meeting, into adapter_schedule rows. Every row
 * shows its start and end time. A Lecture adds its speakers and a status based on its approval and
 * the mode; a Meeting adds its host and, for a guest, whether the user accepted. The user is read
 * once, when the adapter is built, and setMode rebinds every row. A tap hands the holder, which
 * carries its model, to the base listener.
 */
package com.dalmeria.inevent.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalmeria.inevent.R;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Lecture;
import com.dalmeria.inevent.content.Meeting;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.content.SortableModel;
import com.dalmeria.inevent.fragment.ScheduleFragment;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Rows of one schedule day: activities (time, name, speakers) and meetings (time, who with).
 * The status line tells joined / waiting activities and the user's answer to a meeting.
 */
public class ScheduleAdapter extends BaseRecyclerAdapter<SortableModel, ScheduleAdapter.ViewHolder> {

    private final Context context;
    /**
     * Fixed at construction, so a later change of signed-in user is not seen here. Null means no
     * one was signed in, and then no meeting status shows.
     */
    private final Person user;
    private ScheduleFragment.Mode mode = ScheduleFragment.Mode.PersonalCalendar;

    public ScheduleAdapter(Context context) {
        this.context = context;
        this.user = GlobalContents.getGlobalContents(context).getAuthenticatedUser();
    }

    public void setMode(ScheduleFragment.Mode mode) {
        this.mode = mode;
        notifyDataSetChanged();
    }

    /** "HH:mm - HH:mm" in the device's zone. */
    public static String formatTime(SortableModel model) {
        // The model's times are seconds, made long before the multiplication, and formatted in the
        // default zone. For example, a start of 9:00 and an end of 10:30 give "09:00 - 10:30".
        SimpleDateFormat format = new SimpleDateFormat("HH:mm", Locale.getDefault());
        return format.format(new Date(model.getDate() * 1000L)) + " - "
                + format.format(new Date(model.getDateEndSeconds() * 1000L));
    }

    /** The speakers' names, comma separated. */
    public static String speakerNames(Lecture lecture) {
        StringBuilder names = new StringBuilder();
        for (Person speaker : lecture.getSpeakers()) {
            // The separator goes before every name but the first, giving "A, B, C"; a lecture with
            // no speakers gives "".
            names.append(names.length() > 0 ? ", " : "").append(speaker.getName());
        }
        return names.toString();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.adapter_schedule, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        SortableModel model = dataList.get(position);
        holder.object = model;
        holder.time.setText(formatTime(model));

        String detail;
        // 0 means no status line; any other value is a string resource id.
        int status = 0;
        if (model instanceof Lecture) {
            Lecture lecture = (Lecture) model;
            holder.name.setText(lecture.getName());
            detail = speakerNames(lecture);
            // Waiting ("0") shows in any mode, while joined ("1") shows only in GeneralCalendar;
            // any other value shows nothing.
            if ("0".equals(lecture.getApproved())) {
                status = R.string.scheduleWaiting;
            } else if ("1".equals(lecture.getApproved()) && mode == ScheduleFragment.Mode.GeneralCalendar) {
                status = R.string.scheduleJoined;
            }
        } else {
            // Anything that is not a Lecture is cast to Meeting, so the list must hold only these
            // two types.
            Meeting meeting = (Meeting) model;
            Person host = meeting.getPerson();
            holder.name.setText(R.string.meetingTitle);
            detail = host == null ? "" : context.getString(R.string.meetingWith, host.getName());
            // A status shows only to a guest, and only when both the user and the host are known.
            // A getStatus of 1 means accepted; any other value means waiting.
            if (user != null && host != null && host.getPersonID() != user.getPersonID()) {
                status = meeting.getStatus(user) == 1 ? R.string.meetingAccepted : R.string.meetingWaiting;
            }
        }
        holder.detail.setText(detail);
        holder.detail.setVisibility(detail.isEmpty() ? View.GONE : View.VISIBLE);
        holder.status.setVisibility(status == 0 ? View.GONE : View.VISIBLE);
        // setText is skipped for 0, because 0 is not a string resource and would not resolve.
        if (status != 0) {
            holder.status.setText(status);
        }
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        /**
         * Set on each bind so the listener can read the row's model from the holder.
         */
        public SortableModel object;
        final TextView time, name, detail, status;

        public ViewHolder(View view) {
            super(view);
            time = (TextView) view.findViewById(R.id.scheduleTime);
            name = (TextView) view.findViewById(R.id.scheduleName);
            detail = (TextView) view.findViewById(R.id.scheduleDetail);
            status = (TextView) view.findViewById(R.id.scheduleStatus);
            view.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            if (onClickListener != null) {
                onClickListener.onItemClick(view, this);
            }
        }
    }
}
