/*
 * Binds FeedComment items from the inherited dataList into recycled adapter_feed_comment rows,
 * showing the commenter's name, the comment text and a picture. Each row keeps a ViewHolder in its
 * tag. That holder caches the views, the comment currently shown and the adapter's click listener.
 * getView refreshes the comment and the listener on every bind, so that releasing a touch on the
 * report view calls onClickReportCallback with that holder and its present comment.
 */
package com.dalmeria.inevent.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalmeria.inevent.R;
import com.dalmeria.inevent.content.FeedComment;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.helper.InitialsDrawer;

public class FeedCommentAdapter extends BaseListAdapter<FeedComment>{

    private GlobalContents globalContents;

    private OnClickListener adapterClickListener;

    public FeedCommentAdapter(Context context){
        globalContents = GlobalContents.getGlobalContents(context);
    }

    public void setAdapterClickListener(OnClickListener listener){
        this.adapterClickListener = listener;
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder = null;

        if (convertView == null) {
            LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
            convertView = layoutInflater.inflate(R.layout.adapter_feed_comment, parent, false);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else{
            holder = (ViewHolder) convertView.getTag();
        }

        // Copied on every bind, not only when the holder is created, because recycled rows keep
        // their holder. A listener set later takes effect at each row's next bind.
        holder.clickListener = adapterClickListener;

        FeedComment feedComment = this.dataList.get(position);
        // The touch handler is created once per holder, so it reads this field to report the
        // comment shown now rather than the first one bound.
        holder.feedComment = feedComment;

        holder.commentPersonName.setText(feedComment.getPersonName());
        holder.commentText.setText(feedComment.getText());

        // The InitialsDrawer bitmap goes in first so a recycled row never keeps the previous
        // commenter's picture.
        holder.personImage.setImageBitmap(InitialsDrawer.draw(holder.getContext(), feedComment.getPersonName()));

        // An empty address means no picture, and the placeholder stays.
        if (!feedComment.getPersonImage().equals("")) {
            globalContents.getImageLoader(feedComment.getPersonImage(), holder.personImage);
        }

        return convertView;
    }

    public interface OnClickListener {

        public void onClickReportCallback(ViewHolder holder, FeedComment feedComment);

    }

    public class ViewHolder{

        public TextView commentPersonName;
        public TextView commentText;
        public ImageView personImage;

        public TextView report;

        public Context context;

        public FeedComment feedComment;

        public OnClickListener clickListener;

        public ViewHolder(View convertView){
            commentPersonName = (TextView) convertView.findViewById(R.id.commentMemberName);
            commentText = (TextView) convertView.findViewById(R.id.commentText);
            personImage = (ImageView) convertView.findViewById(R.id.personImage);

            report = (TextView) convertView.findViewById(R.id.report);
            report.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    // Only the release of a touch fires the callback. Returning false leaves the
                    // event unconsumed, so the view's own touch handling still runs.
                    if(motionEvent.getAction() == MotionEvent.ACTION_UP){
                        clickListener.onClickReportCallback(ViewHolder.this, feedComment);
                    }
                    return false;
                }
            });

            context = convertView.getContext();
        }

        public Context getContext() { return context; }

    }

}
