/*
 * Turns a list of PostComment objects into rows. Each row shows the user, the HTML-rendered text
 * and the date, a background color, a like count and a like icon. Tapping the icon hands the
 * comment and its two views to CommentLikeHandler, and a long press opens the comment's plain text
 * in a TextDialog. The list lives in this class's own data field rather than in ArrayAdapter's
 * storage, so getView, getCount and addItems all read and change that one field.
 */
package ir.pellafen.del.post_page;

import android.app.Activity;
import android.graphics.Color;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import ir.pellafen.del.R;
import ir.pellafen.del.dialog.TextDialog;
import ir.pellafen.del.posts.CommentLikeHandler;
import ir.pellafen.del.posts.PostComment;

import java.util.ArrayList;

public class CommentListAdapter extends ArrayAdapter<PostComment> {

    private int layoutResourceId;
    private Activity context;
    private ArrayList<PostComment> data = new ArrayList<>();

    public CommentListAdapter(Activity context, int layoutResourceId, ArrayList<PostComment> data) {
        // The list is not passed to super, so the base adapter's own storage stays empty and
        // getCount must be overridden to size data instead.
        super(context, layoutResourceId);

        this.layoutResourceId = layoutResourceId;
        this.context = context;
        this.data = data;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        ViewHolder holder;
        // A recycled row already carries its ViewHolder as the tag, so only a fresh row is
        // inflated and tagged.
        if (row == null) {

            LayoutInflater inflater = context.getLayoutInflater();
            row = inflater.inflate(layoutResourceId, parent, false);
            holder = new ViewHolder();

            holder.image = (ImageView) row.findViewById(R.id.image);

            row.setTag(holder);
        } else {
            holder = (ViewHolder) row.getTag();
        }

        // position is always below getCount, which reports data's size.
        final PostComment comment = data.get(position);

        TextView nameTV = (TextView) row.findViewById(R.id.name);
        nameTV.setText(comment.user);

        TextView desc = (TextView) row.findViewById(R.id.body_text);
        desc.setText(Html.fromHtml(comment.text));

        TextView date = (TextView) row.findViewById(R.id.date);
        date.setText(Html.fromHtml(comment.date));

        // The replacement is written back into the comment itself, so later binds of the same
        // object see "#207f70". Color.parseColor throws IllegalArgumentException for a string it
        // cannot parse.
        if (comment.color.equals("#E6E6E6")) {
            comment.color = "#207f70";
        }
        row.findViewById(R.id.main_comment).setBackgroundColor(Color.parseColor(comment.color));

        final TextView likeCount = (TextView) row.findViewById(R.id.like_count);
        likeCount.setText(comment.likeCount);

        final ImageView likeComment = (ImageView) row.findViewById(R.id.like_comment);
        if (comment.fav)
            likeComment.setImageDrawable(context.getResources().getDrawable(R.drawable.fav_h));
        else
            likeComment.setImageDrawable(context.getResources().getDrawable(R.drawable.fav_d));

        // Listeners are set again on every bind, so a recycled row acts on its current comment
        // rather than the one it showed before.
        likeComment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new CommentLikeHandler(comment, likeComment, likeCount, context).process();
            }
        });

        row.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                new TextDialog(context, Html.fromHtml(comment.text).toString()).show();
                return true;
            }
        });

        return row;
    }

    @Override
    public int getCount() {
        // A null list counts as zero rows instead of throwing.
        return data == null ? 0 : data.size();
    }

    public void addItems(ArrayList<PostComment> comments) {
        // Null or empty input changes nothing and skips notifyDataSetChanged; otherwise a null
        // list is created first, then appended to.
        if (comments != null && comments.size() > 0) {
            if (data == null) {
                data = new ArrayList<>();
            }
            data.addAll(comments);
            notifyDataSetChanged();
        }
    }

    static class ViewHolder {
        ImageView image;
    }
}
