/*
 * Feeds a list view with one row per comment, showing its text, its relative post time, the
 * poster's name and a round avatar. Each row view is inflated once, and its children are cached in
 * a holder kept in the view's tag. Every getView call rebinds the row, so a recycled row shows the
 * comment at its new position.
 */
package com.galrovik.android.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.galrovik.android.R;
import com.galrovik.android.core.AppUtils;
import com.galrovik.android.listeners.UserOpenAction;
import com.galrovik.android.models.CommentModel;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.List;

public final class CommentAdapter extends BaseAdapter {
    private final String logTag = "RS.CommentItemAdapter";
    private LayoutInflater inflater = null;
    private Context context;
    private List<CommentModel> comments;

    public CommentAdapter(Context context, List<CommentModel> comments) {
        this.context = context;
        this.comments = comments;
        // Each adapter inflates with its own context.
        inflater = (LayoutInflater) this.context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public final int getCount() {
        // There is no header row here, so positions map straight onto list indexes.
        return this.comments.size();
    }

    public final Object getItem(int position) {
        return this.comments.get(position);
    }

    public final long getItemId(int position) {
        return position;
    }

    /**
     * Every comment must have a timestamp and a poster, since both are dereferenced without a null
     * check.
     */
    public final View getView(int position, View convertView, ViewGroup parent) {
        CommentViewHolder viewHolder;
        CommentModel comment = this.comments.get(position);
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.comment_list_item, parent, false);
            viewHolder = new CommentViewHolder();
            viewHolder.content = (TextView) convertView.findViewById(R.id.comment_content);
            viewHolder.date = (TextView) convertView.findViewById(R.id.comment_date);
            viewHolder.userIcon = (CircleImageView) convertView.findViewById(R.id.comment_user_icon);
            viewHolder.userName = (Button) convertView.findViewById(R.id.comment_user_name);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (CommentViewHolder) convertView.getTag();
        }
        viewHolder.content.setText(comment.comment);
        // The relative time is computed when the row is bound, so it reflects the moment the row
        // is shown, not when the list was built.
        viewHolder.date.setText(comment.timestamp.getRelativeTime(this.context));
        viewHolder.userName.setText(comment.poster.displayname);
        // Tapping the name opens the poster by id, and a fresh listener replaces the one left over
        // from the recycled row's previous comment.
        viewHolder.userName.setOnClickListener(new UserOpenAction(this.context, comment.poster.id));
        AppUtils.loadImage(this.context, viewHolder.userIcon, comment.poster.getIconUrl(), R.drawable.ic_default_user_01);
        return convertView;
    }

    /**
     * Holds the four child views of one comment row, so findViewById runs only when a row is first
     * inflated.
     */
    private static final class CommentViewHolder {
        TextView content;
        TextView date;
        CircleImageView userIcon;
        Button userName;

        private CommentViewHolder() {
        }
    }
}
