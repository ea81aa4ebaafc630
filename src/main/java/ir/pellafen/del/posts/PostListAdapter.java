/*
 * Shows posts as list rows and wires each row's taps. The heart goes to PostLikeHandler, and the
 * report button goes to the host's Reportable after a yes/no dialog. A tap on the row or its
 * comments button opens PostActivity with the post, and a long press shows the plain text. The
 * adapter reads its own data list, which addItems and setData replace or extend before calling
 * notifyDataSetChanged. Two flags fixed at construction decide whether names link to a user's
 * posts and whether the type label appears.
 */
package ir.pellafen.del.posts;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import ir.pellafen.del.R;
import ir.pellafen.del.dialog.TextDialog;
import ir.pellafen.del.dialog.YesNoDialog;
import ir.pellafen.del.post_page.PostActivity;
import ir.pellafen.del.post_page.UserPostsActivity;
import ir.pellafen.del.settings.Settings;

import java.util.ArrayList;

public class PostListAdapter extends ArrayAdapter<Post> {
	
	private int layoutResourceId;

	private Activity context;
	private ArrayList<Post> data = new ArrayList<Post>();
	private boolean userLink = false,showType = false;
	/**
	 * Receives the id of a post the user confirmed to report.
	 */
	private Reportable frag;

	public PostListAdapter(Activity context, int layoutResourceId,
			ArrayList<Post> data,Reportable frag,boolean userLink,boolean showType) {
		super(context, layoutResourceId, data);
		this.layoutResourceId = layoutResourceId;
		this.context = context;
		this.data = data;
		this.frag = frag;
		this.userLink = userLink;
		this.showType = showType;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		ViewHolder holder = null;

		// Rows are recycled: a fresh row is inflated only when none is passed in. Every field and
		// listener below is set again on each call, so a reused row shows the current post.
		if (row == null) {
			LayoutInflater inflater = context.getLayoutInflater();
			row = inflater.inflate(layoutResourceId, parent, false);
			holder = new ViewHolder();
			holder.image = (ImageView) row.findViewById(R.id.image);
			
			row.setTag(holder);
		} else {
			holder = (ViewHolder) row.getTag();
		}

		// Captured as final so the listeners below act on this row's post.
		final Post post = data.get(position);
		
		TextView name = (TextView)row.findViewById(R.id.name);
		name.setText(post.getName());
		if(userLink){
			name.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(context,UserPostsActivity.class);
					intent.putExtra("username", post.getName());
					context.startActivity(intent);
				}
			});
		}
	    
	    TextView desc = (TextView)row.findViewById(R.id.text);
	    // The text is HTML, and its size follows the font setting each time the row is bound.
	    desc.setText(Html.fromHtml(post.getBrief()));
	    desc.setTextSize(Settings.getFontSize(context));
	    
	    TextView date = (TextView)row.findViewById(R.id.date);
	    date.setText(post.date);
	    
	    TextView type = (TextView)row.findViewById(R.id.type);
	    // The label is hidden and takes no space when the flag is off or the post has no type.
	    if(showType && !post.type.equals("")){
	    	type.setText(post.type);
	    	type.setVisibility(View.VISIBLE);
	    }else{
	    	type.setVisibility(View.GONE);
	    }
	    
	    final TextView likeCount = (TextView)row.findViewById(R.id.fav_count);
	    likeCount.setText(post.getlikeCount());
	    
	    TextView commentsCount = (TextView)row.findViewById(R.id.comments_count);
	    commentsCount.setText(post.commentsCount);
	    
	    final ImageView isFav = (ImageView)row.findViewById(R.id.fav);
	    if(post.isFav() == true)
	    	isFav.setImageResource(R.drawable.fav_h);
	    else
	    	isFav.setImageResource(R.drawable.fav_d);
	    
	    row.findViewById(R.id.report).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Only a yes answer sends the report.
				new YesNoDialog(context,"آیا این پست را به عنوان یک پست نامناسب گزارش می دهید؟"){
					@Override
					public void onYesClick() {
						frag.sendReport(post.getDbId());
					}
				}.show();
				
				
			}
		});
	    
		isFav.setOnClickListener(new View.OnClickListener() {
		
			@Override
			public void onClick(View v) {
				// A fresh handler per tap works on the post object itself, so the list keeps the
				// new state after the reply.
				new PostLikeHandler(post, isFav, likeCount, context).process();
			}
		});

	    row.findViewById(R.id.comments).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				Intent intent = new Intent(context,PostActivity.class);
				// The post travels as a Serializable extra, and the result comes back to the
				// hosting activity under request code 2.
				intent.putExtra("post", post);
				
				context.startActivityForResult(intent,2);
				
			}
		});
	    
	    row.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				Intent intent = new Intent(context,PostActivity.class);
				intent.putExtra("post", post);
				
				context.startActivityForResult(intent,2);
			}
		});
	    
	    row.setOnLongClickListener(new View.OnLongClickListener() {
			
			@Override
			public boolean onLongClick(View v) {
				// Strips the HTML so the dialog shows plain text; returning true stops the long
				// press from also firing the click listener.
				new TextDialog(context, Html.fromHtml(post.getBrief()).toString()).show();
				return true;
			}
		});
		

		return row;
	}
	
	static class ViewHolder {
		ImageView image;
	}
	
	@Override
	public int getCount() {
	    // A null list counts as empty rather than failing.
	    return data == null ? 0 : data.size();
	}
	
	public void addItems(ArrayList<Post> posts) {
	    // Null or empty input changes nothing and skips the redraw.
	    if (posts != null && posts.size() > 0) {
			if (data == null) {
			    data = new ArrayList<Post>();
			}
			data.addAll(posts);
			notifyDataSetChanged();
	    }
	}

	public void setData(ArrayList<Post> posts) {
	    // The caller's list becomes the adapter's list by reference.
	    data = posts;
	    notifyDataSetChanged();
	}
	
	public static float pixelsToSp(Context context, float px) {
	    // scaledDensity includes the font scale, so 32 px at a scale of 2 gives 16 sp.
	    float scaledDensity = context.getResources().getDisplayMetrics().scaledDensity;
	    return px / scaledDensity;
	}
	
	public static float spToPixels(Context context, float sp) {
	    float scaledDensity = context.getResources().getDisplayMetrics().scaledDensity;
	    return sp * scaledDensity;
	}
}
