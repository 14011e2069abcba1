/*
 * Binds feed posts into adapter_feed cards. Each bind reads the post's type, the signed-in user
 * and the shared GlobalContents to decide which parts of the card show: a social-media header or
 * the author's headline, a picture or video, an external link, an approve or download action, the
 * owner's options button, and the like, comment and share counts. Pictures start from a
 * placeholder and are then handed to the image loader. A click on the card or on any of its parts
 * goes to this class's own OnClickListener, together with the holder and its current position.
 */
package com.dalmeria.inevent.adapter;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalmeria.inevent.R;
import com.dalmeria.inevent.content.Feed;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.helper.InitialsDrawer;
import com.dalmeria.inevent.helper.TimeHelper;

import java.util.Date;

/**
 * The posts of the feed, one card each; every clickable part is reported to the OnClickListener.
 */
public class FeedAdapter extends BaseRecyclerAdapter<Feed, FeedAdapter.ViewHolder> {

    /**
     * The kind of post, read from the Feed's type string; it decides the header and the action row
     * in onBindViewHolder.
     */
    public enum ViewType {
        TWITTER, FACEBOOK, FEED, PHOTO, MATERIAL;

        /**
         * "tw", "fb", "feed", "photo" or "material"; anything else is a plain post.
         */
        public static ViewType parseType(String type) {
            // A null type throws here, because a switch on a String dereferences it. "feed" and
            // any unknown string both land in default.
            switch (type) {
                case "tw":
                    return TWITTER;
                case "fb":
                    return FACEBOOK;
                case "photo":
                    return PHOTO;
                case "material":
                    return MATERIAL;
                default:
                    return FEED;
            }
        }
    }

    /**
     * One callback per clickable part of a card, each given the clicked view, the holder and its
     * adapter position; ViewHolder.onClick picks which one runs.
     */
    public interface OnClickListener {
        void onItemClick(View view, RecyclerView.ViewHolder holder, int pos);
        void onPersonClick(View view, RecyclerView.ViewHolder holder, int pos);
        void onPersonPictureClick(View view, RecyclerView.ViewHolder holder, int pos);
        void onFeedOptionsClick(View view, RecyclerView.ViewHolder holder, int pos);
        void onPictureClick(View view, RecyclerView.ViewHolder holder, int pos);
        void onExternalLayoutClick(View view, RecyclerView.ViewHolder holder, int pos);
        void onButtonActionClick(View view, RecyclerView.ViewHolder holder, int pos);
        void onLikeClick(View view, RecyclerView.ViewHolder holder, int pos);
        void onShareClick(View view, RecyclerView.ViewHolder holder, int pos);
        void onLayoutViaSocialMediaClick(View view, RecyclerView.ViewHolder holder, int pos);
        void onCommentsClick(View view, RecyclerView.ViewHolder holder, int pos);
        void onReportClick(View view, RecyclerView.ViewHolder holder, int pos);
    }

    private final Context context;
    private final GlobalContents globalContents;
    /**
     * Shadows the base class's listener. ViewHolder.onClick reads only this field, so only a
     * listener set through this class's setOnClickListener receives clicks.
     */
    private OnClickListener onClickListener;

    public FeedAdapter(Context context) {
        this.context = context;
        // Fetched once; it supplies the signed-in user and the image loader used on every bind.
        this.globalContents = GlobalContents.getGlobalContents(context);
    }

    public void setOnClickListener(OnClickListener onClickListener) {
        this.onClickListener = onClickListener;
    }

    /**
     * The author's picture: the social profile photo when there is one, else the person's image.
     */
    public static String handlePersonImage(Feed feed) {
        // An empty photo string counts as no photo; whichever value is chosen goes to the image
        // loader unchanged.
        return !feed.getPhoto().equals("") ? feed.getPhoto() : feed.getPersonImage();
    }

    /**
     * Takes the post out without notifying: the caller tells the view which item went.
     */
    public void remove(Feed feed) {
        // Matched by feed ID, so a different Feed object for the same post still removes it; a
        // post that isn't in the list is ignored.
        int index = indexOf(feed);
        if (index >= 0) dataList.remove(index);
    }

    public void removeFromDataList(Feed feed) {
        int index = indexOf(feed);
        if (index >= 0) {
            dataList.remove(index);
            // Only this row is reported, so the rows after it move up without a full redraw.
            notifyItemRemoved(index);
        }
    }

    private int indexOf(Feed feed) {
        for (int i = 0; i < dataList.size(); i++) {
            // The first match wins; -1 means the ID is not in the list.
            if (dataList.get(i).getFeedID() == feed.getFeedID()) return i;
        }
        return -1;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_feed, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder h, int position) {
        // Holders are recycled, so each view property below is set on every bind, in both branches
        // of each choice, or a row would keep an earlier post's state.
        Feed feed = dataList.get(position);
        ViewType type = ViewType.parseType(feed.getType());
        Person user = globalContents.getAuthenticatedUser();

        // The initials go in before the loader call, so a reused image view shows this author's
        // initials instead of an earlier row's picture.
        h.personImage.setImageBitmap(InitialsDrawer.draw(context, feed.getPersonName()));
        globalContents.getImageLoader(handlePersonImage(feed), h.personImage);

        // A social post ("tw" or "fb") shows "@username" and the network's logo and name instead
        // of the author's headline.
        boolean social = type == ViewType.TWITTER || type == ViewType.FACEBOOK;
        h.layoutViaSocialMedia.setVisibility(social ? View.VISIBLE : View.GONE);
        if (social) {
            h.personName.setText("@" + feed.getUsername());
            h.personHeadline.setVisibility(View.GONE);
            boolean twitter = type == ViewType.TWITTER;
            h.feedSocialMediaLogo.setImageResource(twitter ? R.drawable.twitter_logo : R.drawable.facebook_logo);
            h.feedSocialMediaName.setText(twitter ? R.string.on_twitter : R.string.on_facebook);
        } else {
            h.personName.setText(feed.getPersonName());
            h.personHeadline.setText(feed.getPersonHeadline());
            String headline = feed.getPersonHeadline().trim();
            // A headline that is blank or only "@" after trimming is hidden; for example, "  @ "
            // trims to "@" and is hidden.
            h.personHeadline.setVisibility(headline.equals("") || headline.equals("@") ? View.GONE : View.VISIBLE);
        }

        // The date is a string of seconds: "1500000000" becomes 1500000000000 ms. A non-numeric
        // value makes parseLong throw NumberFormatException.
        h.date.setText(TimeHelper.fromNow(new Date(Long.parseLong(feed.getDate()) * 1000), context));
        h.title.setVisibility(feed.getTitle().equals("") ? View.GONE : View.VISIBLE);
        h.title.setText(feed.getTitle());
        h.text.setVisibility(feed.getText().equals("") ? View.GONE : View.VISIBLE);
        h.text.setText(feed.getText());

        boolean picture = !feed.getPicture().equals(""), video = !feed.getVideo().equals("");
        h.picture.setVisibility(picture ? View.VISIBLE : View.GONE);
        if (picture) {
            h.picture.setImageResource(R.drawable.event_cover);
            globalContents.getImageLoader(feed.getPicture(), h.picture);
        }
        // The placeholder shows only for a video without a picture, while the frame shows for any
        // video. A post with both shows the picture and the frame.
        h.videoPlaceholder.setVisibility(video && !picture ? View.VISIBLE : View.GONE);
        h.videoFrame.setVisibility(video ? View.VISIBLE : View.GONE);

        // The link area is hidden when the URL is empty, but its title, URL and picture are still
        // filled, so a reused view holds this post's values.
        h.externalLayout.setVisibility(feed.getExternalUrl().equals("") ? View.GONE : View.VISIBLE);
        h.externalTitle.setText(feed.getExternalTitle());
        h.externalUrl.setText(feed.getExternalUrl());
        h.externalPicture.setImageResource(R.drawable.event_cover);
        globalContents.getImageLoader(feed.getExternalPicture(), h.externalPicture);

        // Staff approve pending posts; materials are downloaded
        h.waitingForApproval.setVisibility(feed.isApproved() ? View.GONE : View.VISIBLE);
        // The approve action appears only on a plain, unapproved post seen by a staff user; with
        // no signed-in user it never appears.
        if (type == ViewType.FEED && !feed.isApproved() && user != null && user.isStaff(context)) {
            h.layoutAction.setVisibility(View.VISIBLE);
            h.actionTitle.setText(R.string.feed_approve);
        } else if (type == ViewType.MATERIAL) {
            h.layoutAction.setVisibility(View.VISIBLE);
            // A material's own action title wins, and an empty one falls back to the feed_download
            // string.
            h.actionTitle.setText(feed.getActionTitle().equals("") ? context.getString(R.string.feed_download) : feed.getActionTitle());
        } else {
            h.layoutAction.setVisibility(View.GONE);
        }

        // Options show only on plain posts whose author ID equals the signed-in user's ID.
        h.buttonFeedOptions.setVisibility(type == ViewType.FEED && user != null
                && user.getPersonID() == feed.getPersonID() ? View.VISIBLE : View.GONE);

        // The glyph is a string resource that changes with the liked state, and the color changes
        // with it.
        h.like.setText(feed.isLiked() ? R.string.md_favorite : R.string.md_favorite_outline);
        h.like.setTextColor(ContextCompat.getColor(context, feed.isLiked() ? R.color.feed_liked : R.color.feed_control));
        // Converted to text, since setText with an int would be read as a resource id.
        h.txtLikeCount.setText(String.valueOf(feed.getLikes()));
        h.txtCommentCount.setText(String.valueOf(feed.getComments()));
        h.txtShareCount.setText(String.valueOf(feed.getShares()));
    }

    /**
     * An inner class rather than a static one, so onClick can reach the adapter's onClickListener.
     */
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        public ImageView personImage, picture, externalPicture, feedSocialMediaLogo;
        public TextView personName, personHeadline, date, title, text, videoFrame, externalTitle, externalUrl,
                actionTitle, feedSocialMediaName, like, txtLikeCount, txtCommentCount, txtShareCount;
        public View buttonFeedOptions, waitingForApproval, layoutAction, layoutViaSocialMedia, videoPlaceholder,
                externalLayout;

        public ViewHolder(View v) {
            super(v);
            personImage = v.findViewById(R.id.personImage);
            picture = v.findViewById(R.id.picture);
            externalPicture = v.findViewById(R.id.externalPicture);
            feedSocialMediaLogo = v.findViewById(R.id.feedSocialMediaLogo);
            personName = v.findViewById(R.id.personName);
            personHeadline = v.findViewById(R.id.personHeadline);
            date = v.findViewById(R.id.date);
            title = v.findViewById(R.id.title);
            text = v.findViewById(R.id.text);
            videoFrame = v.findViewById(R.id.videoFrame);
            externalTitle = v.findViewById(R.id.externalTitle);
            externalUrl = v.findViewById(R.id.externalUrl);
            actionTitle = v.findViewById(R.id.actionTitle);
            feedSocialMediaName = v.findViewById(R.id.feedSocialMediaName);
            like = v.findViewById(R.id.like);
            txtLikeCount = v.findViewById(R.id.txtLikeCount);
            txtCommentCount = v.findViewById(R.id.txtCommentCount);
            txtShareCount = v.findViewById(R.id.txtShareCount);
            buttonFeedOptions = v.findViewById(R.id.buttonFeedOptions);
            waitingForApproval = v.findViewById(R.id.waitingForApproval);
            layoutAction = v.findViewById(R.id.layoutAction);
            layoutViaSocialMedia = v.findViewById(R.id.layoutViaSocialMedia);
            videoPlaceholder = v.findViewById(R.id.videoPlaceholder);
            externalLayout = v.findViewById(R.id.externalLayout);

            // The whole card and every part in the loop report to this holder. layoutLike,
            // layoutShare, layoutComments and report are looked up only here, to attach the
            // listener.
            v.setOnClickListener(this);
            for (int id : new int[]{R.id.personName, R.id.personImage, R.id.buttonFeedOptions, R.id.picture,
                    R.id.videoPlaceholder, R.id.videoFrame, R.id.externalLayout, R.id.layoutAction, R.id.layoutLike,
                    R.id.layoutShare, R.id.layoutViaSocialMedia, R.id.layoutComments, R.id.report}) {
                v.findViewById(id).setOnClickListener(this);
            }
        }

        @Override
        public void onClick(View v) {
            // The position is read when the click happens. During a layout change it can be
            // NO_POSITION, and then the click is dropped, as it is when no listener is set.
            int pos = getAdapterPosition();
            if (onClickListener == null || pos == RecyclerView.NO_POSITION) return;
            // Ids are checked in order and the first match wins. Picture, video placeholder and
            // video frame all go to onPictureClick; any other view, the card itself included, goes
            // to onItemClick.
            int id = v.getId();
            if (id == R.id.personName) onClickListener.onPersonClick(v, this, pos);
            else if (id == R.id.personImage) onClickListener.onPersonPictureClick(v, this, pos);
            else if (id == R.id.buttonFeedOptions) onClickListener.onFeedOptionsClick(v, this, pos);
            else if (id == R.id.picture || id == R.id.videoPlaceholder || id == R.id.videoFrame)
                onClickListener.onPictureClick(v, this, pos);
            else if (id == R.id.externalLayout) onClickListener.onExternalLayoutClick(v, this, pos);
            else if (id == R.id.layoutAction) onClickListener.onButtonActionClick(v, this, pos);
            else if (id == R.id.layoutLike) onClickListener.onLikeClick(v, this, pos);
            else if (id == R.id.layoutShare) onClickListener.onShareClick(v, this, pos);
            else if (id == R.id.layoutViaSocialMedia) onClickListener.onLayoutViaSocialMediaClick(v, this, pos);
            else if (id == R.id.layoutComments) onClickListener.onCommentsClick(v, this, pos);
            else if (id == R.id.report) onClickListener.onReportClick(v, this, pos);
            else onClickListener.onItemClick(v, this, pos);
        }
    }
}
