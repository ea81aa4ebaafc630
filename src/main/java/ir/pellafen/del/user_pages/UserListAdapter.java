/*
 * Renders each User as a row showing name, last-seen date, post and comment counts and join date,
 * and opens UserPostsActivity with that username when the row is tapped. It keeps its own
 * reference to the passed list instead of giving it to ArrayAdapter, so getView and getCount read
 * that list and addItems appends to it, which grows the caller's list too.
 */
package ir.pellafen.del.user_pages;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import ir.pellafen.del.R;
import ir.pellafen.del.auth.User;
import ir.pellafen.del.post_page.UserPostsActivity;

import java.util.ArrayList;

public class UserListAdapter extends ArrayAdapter<User> {

	private int layoutResourceId;
	private Activity context;
	private ArrayList<User> data = new ArrayList<User>();

	public UserListAdapter(Activity context, int layoutResourceId,
			ArrayList<User> data) {

		// The list is not passed to super, so ArrayAdapter's own storage stays empty and getCount
		// is overridden to use data.
		super(context, layoutResourceId);
		this.layoutResourceId = layoutResourceId;
		this.context = context;
		this.data = data;
	}

	/***
	 * Holding Item Views(for performance)
	 */
	static class ViewHolder {
		ImageView image;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		ViewHolder holder = null;

		// A recycled row already carries its holder in its tag.
		if (row == null) {
			LayoutInflater inflater = context.getLayoutInflater();
			row = inflater.inflate(layoutResourceId, parent, false);

			holder = new ViewHolder();
			holder.image = (ImageView) row.findViewById(R.id.image);
			row.setTag(holder);
		} else {
			holder = (ViewHolder) row.getTag();
		}
		/*********
		 * Prepare Dynamic Information on each user
		 * */
		final User user = data.get(position);
		TextView textViewUsername = (TextView) row.findViewById(R.id.name);
		textViewUsername.setText(user.username);
		TextView textViewLastDate = (TextView) row.findViewById(R.id.last);
		textViewLastDate.setText("آخرین حضور:  " + user.lastDate);
		TextView textViewPCount = (TextView) row.findViewById(R.id.p_count);
		textViewPCount.setText(user.pCount + "  پست");
		TextView textViewCCount = (TextView) row.findViewById(R.id.c_count);
		textViewCCount.setText(user.cCount + "  نظر");
		TextView textViewDateJoined = (TextView) row.findViewById(R.id.date);
		textViewDateJoined.setText(" پیوستن در:   "
				+ user.dateJoined);
		// Click on row to open the user's posts
		row.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context, UserPostsActivity.class);
				intent.putExtra("username", user.username);
				context.startActivity(intent);

			}
		});
		return row;
	}

	@Override
	public int getCount() {
		// A null list counts as zero rows.
		return data == null ? 0 : data.size();
	}

	/**
	 * Add More Items
	 * */
	public void addItems(ArrayList<User> olditems) {
		// Null or empty input changes nothing and triggers no refresh.
		if (olditems != null && olditems.size() > 0) {
			if (data == null)
				data = new ArrayList<User>();
			data.addAll(olditems);
			notifyDataSetChanged();
		}
	}
}
