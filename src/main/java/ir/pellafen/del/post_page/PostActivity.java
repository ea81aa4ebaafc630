/*
 * Shows one post, passed in the intent under POST_KEY, together with its comments, and lets the
 * user like, report and comment on it. Every request goes through GetJsonTask with this activity
 * as the Callback, and the integer request code chooses the branch in handleJSON: 0 is the first
 * load, 5 the silent reload every 5 seconds, 1 a sent comment and 3 a report. Load results update
 * the shared Post object, refresh the header views, push the post to FirstActivity.updateListData
 * and rebuild every comment row. The reload loop starts in onCreate and is removed in onDestroy.
 */
package ir.pellafen.del.post_page;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import ir.pellafen.del.FirstActivity;
import ir.pellafen.del.MainActivity;
import ir.pellafen.del.R;
import ir.pellafen.del.auth.AuthHandler;
import ir.pellafen.del.dialog.OkDialog;
import ir.pellafen.del.dialog.TextDialog;
import ir.pellafen.del.dialog.YesNoDialog;
import ir.pellafen.del.posts.CommentLikeHandler;
import ir.pellafen.del.posts.Post;
import ir.pellafen.del.posts.PostComment;
import ir.pellafen.del.posts.PostLikeHandler;
import ir.pellafen.del.settings.Settings;
import ir.pellafen.del.tasks.Callback;
import ir.pellafen.del.tasks.GetJsonTask;
import ir.pellafen.del.tasks.WaitingHandler;
import ir.pellafen.del.utils.TextUtils;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PostActivity extends MainActivity implements Callback {
	public static final String POST_KEY = "post";
	/**
	 * Set in onCreate to the newest instance and used as the context for the font size and the
	 * long-press dialogs.
	 */
	public static PostActivity oInstance;
	public Post post;
	TextView name, desc, date, likeCount, commentsCount;
	ImageView isFav;
	LayoutInflater inflater;
	EditText commentText;
	Handler handler = new Handler();
	/**
	 * Kept as a field so onDestroy can remove the same Runnable that reposts itself.
	 */
	Runnable updateData = null;

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		oInstance = this;
		setContentView(R.layout.post_activity);
		// auth is used later by the send button and by afterResponse to check or start a login.
		auth = new AuthHandler(oInstance, this, 1);
		try {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
				StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
						.permitAll().build();
				StrictMode.setThreadPolicy(policy);
			}
		} catch (Exception e) {

		}

		// This toggle and the one on the comments view below open and close send_lay the same way.
		findViewById(R.id.expandable).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						View sendLay = findViewById(R.id.send_lay);
						if (sendLay.getVisibility() == View.VISIBLE)
							collapse(sendLay);
						else
							expand(sendLay);
					}
				});

		findViewById(R.id.comments).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						View sendLay = findViewById(R.id.send_lay);
						if (sendLay.getVisibility() == View.VISIBLE)
							collapse(sendLay);
						else
							expand(sendLay);
					}
				});
		// The extras must be present and hold a Post under POST_KEY; post has to be set before
		// updateValues runs.
		post = (Post) getIntent().getExtras().getSerializable(
				POST_KEY);
		name = (TextView) findViewById(R.id.name);
		desc = (TextView) findViewById(R.id.text);
		date = (TextView) findViewById(R.id.date);
		likeCount = (TextView) findViewById(R.id.fav_count);
		commentsCount = (TextView) findViewById(R.id.comments_count);

		updateValues();

		isFav = (ImageView) findViewById(R.id.fav);
		if (post.fav)
			isFav.setImageResource(R.drawable.fav_h);
		else
			isFav.setImageResource(R.drawable.fav_d);

		isFav.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The like handler updates post and the two views, and its callback pushes the
				// changed post to FirstActivity's list.
				new PostLikeHandler(post, isFav, likeCount, PostActivity.this,
						new PostLikeHandler.AfterLikeResponse() {
							@Override
							public void doWork() {
								FirstActivity.updateListData(post);
							}
						}).process();
			}
		});

		findViewById(R.id.report).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						new YesNoDialog(
								PostActivity.this,
								"آیا این پست را به عنوان یک پست نامناسب گزارش می دهید؟") {
							@Override
							public void onYesClick() {
								sendReport(post.dbId);
							}
						}.show();
					}
				});

		findViewById(R.id.post_page).setOnLongClickListener(
				new View.OnLongClickListener() {
					@Override
					public boolean onLongClick(View v) {
						new TextDialog(PostActivity.oInstance, Html.fromHtml(
								post.text).toString()).show();
						return true;
					}
				});

		// This waiting state covers the first load with code 0 and is ended by
		// handleSuccessRequest or by handleFailRequest.
		WaitingHandler.handleStartWaiting(getWindow().getDecorView());

		// Periodically refresh the post and its comments
		updateData = new Runnable() {
			@Override
			public void run() {
				if (getApplicationContext() != null
						&& PostActivity.this != null) {
					new GetJsonTask(PostActivity.this, "page/" + post.dbId,
							PostActivity.this,
							5, "get").execute();

					// Each run schedules the next one, so reloads repeat every 5000 ms until the
					// callback is removed; code 5 keeps them out of the waiting and failure UI.
					handler.postDelayed(updateData, 5000);
				}
			}
		};

		// The first reload comes 5 seconds after creation, and the immediate load below uses code
		// 0.
		handler.postDelayed(updateData, 5000);

		new GetJsonTask(this, "page/" + post.dbId, this,
				0, "get").execute();

		commentText = (EditText) findViewById(R.id.post_text);
		findViewById(R.id.send).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// When logged out the login page opens, and afterResponse calls sendComment again
				// once login succeeds.
				if (auth.session.isLoggedIn()) {

					sendComment();

				} else
					auth.loginPage();
			}
		});

		setActionEvents();
	}

	protected void sendComment() {
		String text = commentText.getText().toString().trim();
		// Text that is empty after trimming only shows a dialog, and no request is sent.
		if (text.equals("")) {
			OkDialog.getInstance(this, "لطفا متن پیام را وارد نمایید.")
					.show();
		} else {
			// The box is cleared before the request goes out. The text is wrapped in <b>, passed
			// through TextUtils.normalized and posted as "text" to comment/<dbId> with code 1.
			commentText.setText("");

			ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("text", TextUtils
					.normalized("<b>" + text + "</b>")));
			WaitingHandler.handleStartWaiting(getWindow().getDecorView());
			new GetJsonTask(this, "comment/" + post.dbId,
					this, 1, "post", params)
					.execute();
		}
	}

	private void updateValues() {
		name.setText(post.name);
		desc.setText(Html.fromHtml(post.text));
		// The font size comes from Settings, with the static instance as its context.
		desc.setTextSize(Settings.getFontSize(oInstance));
		date.setText(post.date);
		likeCount.setText(post.likeCount);
		commentsCount.setText(post.commentsCount);
	}

	@Override
	public void handleJSON(String jsonStr, int requestCode)
			throws JSONException, StringIndexOutOfBoundsException {
		// The silent reload leaves the waiting state of a pending send or report alone.
		if (requestCode != 5)
			WaitingHandler.handleSuccessRequest(getWindow().getDecorView());
		if (requestCode == 0 || requestCode == 5) {
			// Keeps only the span from the first "{" to the last "}", so text around the object is
			// dropped; for example "xx{...}yy" becomes "{...}". With no brace this is
			// substring(-1, 0), which throws the declared StringIndexOutOfBoundsException.
			JSONObject jsonObj = new JSONObject(jsonStr.substring(
					jsonStr.indexOf("{"), jsonStr.lastIndexOf("}") + 1));

			// getString, getLong and getBoolean throw JSONException when a key is missing, which
			// stops the update before post changes.
			final String name = jsonObj.getString("n");
			final String desc = jsonObj.getString("de");
			final String color = jsonObj.getString("co");
			final String rateCount = jsonObj.getString("lc");
			final String commentsCount = jsonObj.getString("cc");
			final long dbId = jsonObj.getLong("d");
			final boolean fav = jsonObj.getBoolean("f");

			post.update(name, dbId, desc, rateCount, commentsCount, color, fav);
			updateValues();
			isFav.setImageResource(fav ? R.drawable.fav_h : R.drawable.fav_d);

			FirstActivity.updateListData(post);

			final JSONArray commentsArr = jsonObj.getJSONArray("cj");

			reCreateComments(commentsArr);

		} else {
			// Code 1 shows a nonempty "m" message (optString gives "" when the key is absent), and
			// on success shows a confirmation and rebuilds the comments from "c".
			if (requestCode == 1) {

				JSONObject jsonObj = new JSONObject(jsonStr.substring(
						jsonStr.indexOf("{"), jsonStr.lastIndexOf("}") + 1));

				String message = jsonObj.optString("m");
				boolean success = jsonObj.optBoolean("success");
				if (!message.equals("")) {
					OkDialog.getInstance(this, message).show();
				}
				if (success) {
					OkDialog.getInstance(this, "پیام شما با موفقیت ثبت شد.")
							.show();

					final JSONArray jsonArr = jsonObj.getJSONArray("c");

					reCreateComments(jsonArr);
				}

			} else if (requestCode == 3) {

				JSONObject jsonObj = new JSONObject(jsonStr.substring(
						jsonStr.indexOf("{"), jsonStr.lastIndexOf("}") + 1));

				boolean success = jsonObj.optBoolean("success");
				if (success) {
					OkDialog.getInstance(this,
							"پست مربوطه با موفقیت گزارش داده شد.").show();
				}

			}
		}
	}

	/**
	 * Rebuilds comments_lay from scratch on every call; removing all views first keeps reloads
	 * from duplicating rows. Each comment object must hold every key read here, including a "c"
	 * array, or the JSONException stops the rebuild after the rows already added.
	 */
	public void reCreateComments(final JSONArray jsonArr) throws JSONException {
		LinearLayout mainLayout = (LinearLayout) findViewById(R.id.comments_lay);
		mainLayout.removeAllViews();
		for (int i = 0; i < jsonArr.length(); i++) {
			JSONObject commentObj = jsonArr.getJSONObject(i);

			final long dbId = commentObj.getLong("i");
			final String likeCount = commentObj.getString("l");
			final String user = commentObj.getString("u");
			final String text = commentObj.getString("t");
			final String date = commentObj.getString("d");
			final String color = commentObj.getString("co");
			final boolean fav = commentObj.getBoolean("f");
			final boolean mine = commentObj.getBoolean("m");
			commentObj.getJSONArray("c");

			// The PostComment gives the like handler and the long-press dialog an object to act
			// on.
			final PostComment comment = new PostComment(dbId, user, text, date,
					likeCount, color, mine, fav);

			View row = getLayoutInflater().inflate(R.layout.comment_parent_item,
					mainLayout, false);

			((TextView) row.findViewById(R.id.name)).setText(user);
			((TextView) row.findViewById(R.id.body_text)).setTextSize(Settings.getFontSize(this));
			((TextView) row.findViewById(R.id.body_text)).setText(Html.fromHtml(text));
			((TextView) row.findViewById(R.id.date)).setText(Html.fromHtml(date));

			final TextView likeCountView = (TextView) row.findViewById(R.id.like_count);
			likeCountView.setText(likeCount);

			final ImageView likeComment = (ImageView) row.findViewById(R.id.like_comment);
			if (fav)
				likeComment.setImageDrawable(getResources().getDrawable(R.drawable.fav_h));
			else
				likeComment.setImageDrawable(getResources().getDrawable(R.drawable.fav_d));

			likeComment.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					new CommentLikeHandler(comment, likeComment, likeCountView,
							PostActivity.this).process();
				}
			});

			row.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					new TextDialog(oInstance, Html.fromHtml(comment.text)
							.toString()).show();
					return true;
				}
			});

			mainLayout.addView(row);
		}

	}

	/**
	 * The report is sent with code 3 for the current post's dbId and runs under the waiting state.
	 */
	private void sendReport(long dbId) {
		WaitingHandler.handleStartWaiting(getWindow().getDecorView());
		new GetJsonTask(this, "report_post/" + post.dbId,
				this, 3, "get").execute();
	}

	@Override
	public void onFailRequest(int requestCode, GetJsonTask task) {
		// Failed background reloads with code 5 are ignored, so they show no error UI.
		if (requestCode != 5) {
			WaitingHandler.handleFailRequest(this, getWindow()
					.getDecorView(), task);
		}
	}

	/**
	 * Animates the width over 1000 ms as 1000 × interpolatedTime pixels, for example 500 px at
	 * 0.5, and switches to MATCH_PARENT at the end.
	 */
	public static void expand(final View v) {
		v.measure(LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		v.getMeasuredWidth();

		// The width is set to 1 before the view is made visible, so it grows from nearly nothing
		// instead of appearing at full width.
		v.getLayoutParams().width = 1;
		v.setVisibility(View.VISIBLE);
		Animation a = new Animation() {
			@Override
			protected void applyTransformation(float interpolatedTime,
											   Transformation t) {
				v.getLayoutParams().width = interpolatedTime == 1 ? LinearLayout.LayoutParams.MATCH_PARENT
						: (int) (1000 * interpolatedTime);
				v.requestLayout();
			}

			@Override
			public boolean willChangeBounds() {
				return true;
			}
		};

		a.setDuration(1000);
		v.startAnimation(a);
	}

	public static void collapse(final View v) {
		// The width is read once; at interpolatedTime 0.25 with 800 px the view is 800 − 200 = 600
		// px, and at 1 it is hidden with GONE.
		final int initialWidth = v.getMeasuredWidth();

		Animation a = new Animation() {
			@Override
			protected void applyTransformation(float interpolatedTime,
											   Transformation t) {
				if (interpolatedTime == 1) {
					v.setVisibility(View.GONE);
				} else {
					v.getLayoutParams().width = initialWidth
							- (int) (initialWidth * interpolatedTime);
					v.requestLayout();
				}
			}

			@Override
			public boolean willChangeBounds() {
				return true;
			}
		};

		a.setDuration(1000);
		v.startAnimation(a);
	}

	@Override
	public void afterResponse(boolean isLogin, int requestCode) {
		super.afterResponse(isLogin, requestCode);
		if (isLogin) {
			// The comment text is still in the box after a login, so sendComment can resend it.
			sendComment();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Removing the pending Runnable ends the 5-second reload loop.
		handler.removeCallbacks(updateData);
	}
}
