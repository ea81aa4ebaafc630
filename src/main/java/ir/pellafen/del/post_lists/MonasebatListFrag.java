/*
 * Shows a list of posts for the "monasebat" category, fetched from a server through GetJsonTask,
 * and lets a logged-in user send a new post. Each request carries a request code (0 full list, 1
 * pull-to-refresh, 2 load more, 3 report, 4 send), and its reply returns through handleJSON or
 * onFailRequest, which branch on that code. onCreateView starts the first load, and only the code
 * 0 reply calls rebuildFrag, which creates the adapter, list and refresh layout that codes 1 and 2
 * rely on. A static oInstance lets updateListData swap a changed post into the live list from
 * outside.
 */
package ir.pellafen.del.post_lists;

import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import ir.pellafen.del.R;
import ir.pellafen.del.auth.AuthHandler;
import ir.pellafen.del.auth.LoginListener;
import ir.pellafen.del.dialog.OkDialog;
import ir.pellafen.del.posts.Post;
import ir.pellafen.del.posts.PostListAdapter;
import ir.pellafen.del.posts.Reportable;
import ir.pellafen.del.settings.Settings;
import ir.pellafen.del.tasks.Callback;
import ir.pellafen.del.tasks.GetJsonTask;
import ir.pellafen.del.tasks.WaitingHandler;
import ir.pellafen.del.utils.EndlessListView;
import ir.pellafen.del.utils.TextUtils;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the task Callback for every request, as the LoginListener whose afterResponse resumes a
 * send after login, and as the Reportable passed to the adapter so items can call sendReport.
 */
public class MonasebatListFrag extends Fragment implements Callback, LoginListener, Reportable {
	View rootView;
	FragmentManager fragmentManager;
	public final String parameter = "monasebat";
	public PostListAdapter postAdapter;
	/**
	 * Replaced by a new list on each code 0 reply; index 0 holds the newest post, which refresh
	 * and the stored first-message id depend on.
	 */
	public ArrayList<Post> posts = new ArrayList<Post>();
	private SwipeRefreshLayout refreshLayout;

	private EndlessListView postList;
	EditText postText;
	private ImageView sendButton;
	AuthHandler auth;

	public MonasebatListFrag() {
	}

	public static MonasebatListFrag newInstance() {
		return new MonasebatListFrag();
	}

	/**
	 * Points to the fragment whose view was created most recently, and is read by updateListData.
	 */
	public static MonasebatListFrag oInstance;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		oInstance = this;
		rootView = inflater.inflate(R.layout.messages_page, container, false);
		fragmentManager = getFragmentManager();
		// Without an activity there is no context for the task, so the first load is skipped.
		if (getActivity() != null) {
			WaitingHandler.handleStartWaiting(rootView);
			new GetJsonTask(this, "list", getActivity(), 0, "get",
					getParams()).execute();
		}
		rootView.findViewById(R.id.send_post).setVisibility(View.VISIBLE);
		
		// The toggle animates send_lay's width instead of only switching its visibility.
		rootView.findViewById(R.id.expandable).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						View sendLay = rootView.findViewById(R.id.send_lay);
						if(sendLay.getVisibility()==View.VISIBLE){
							collapse(sendLay);
						}else{
							expand(sendLay);
						}
					}
				});
		
		postText = (EditText) rootView.findViewById(R.id.post_text);
		sendButton = (ImageView) rootView.findViewById(R.id.send);
		postText.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			// Whitespace-only text counts as empty, matching the check in the send click handler.
			@Override
			public void afterTextChanged(Editable s) {
				if (postText.getText().toString().trim().equals("")) {
					sendButton.setImageResource(R.drawable.send_post);
				} else {
					sendButton.setImageResource(R.drawable.send_post_h);
				}
			}
		});
		// After a login, the result comes back through afterResponse, which calls sendPost.
		auth = new AuthHandler(getActivity(), this, 1);
		rootView.findViewById(R.id.send).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(!postText.getText().toString().trim().equals("")){
					// The text stays in the field while the login page is shown, so the sendPost
					// that runs after login can still read it.
					if(auth.session.isLoggedIn()){
						sendPost();
					}else{
						auth.loginPage();
					}
				}else{
					Toast.makeText(getActivity(), "لطفا متن پست را وارد نمایید.", Toast.LENGTH_SHORT).show();
				}
			}
		});
		return rootView;
	}
	
	protected void sendPost() {
		String text = postText.getText().toString().trim();
		// The field is cleared before the request goes out, so a second tap cannot resend the same
		// text.
		postText.setText("");
		ArrayList<NameValuePair> params = getParams();
		// The text is wrapped in bold tags and passed through TextUtils.normalized before it is
		// sent; the reply arrives with code 4.
		params.add(new BasicNameValuePair("text", TextUtils
				.normalized("<b>"+text+"</b>")));
		WaitingHandler.handleStartWaiting(rootView);
		new GetJsonTask(MonasebatListFrag.this, "send_post", getActivity(), 4, "post", params)
				.execute();
	}

	@Override
	public void handleJSON(String jsonStr, int requestCode)
			throws JSONException, StringIndexOutOfBoundsException {
		WaitingHandler.handleSuccessRequest(rootView);
		if (requestCode == 0) {
			// Only the span from the first '[' to the last ']' is parsed, so text around the array
			// is ignored; if the reply has no '[', substring gets -1 and throws the declared
			// StringIndexOutOfBoundsException.
			JSONArray jsonArr = new JSONArray(jsonStr.substring(
					jsonStr.indexOf("["), jsonStr.lastIndexOf("]") + 1));
			posts = new ArrayList<Post>();
			for (int i = 0; i < jsonArr.length(); i++) {
				JSONObject postJson = jsonArr.getJSONObject(i);
				String name = postJson.getString("n");
				String desc = postJson.getString("de");
				String date = postJson.getString("da");
				String color = postJson.getString("co");
				String rateCount = postJson.getString("lc");
				String commentsCount = postJson.getString("cc");
				String type = postJson.getString("ty");
				long dbId = postJson.getLong("d");
				boolean fav = postJson.getBoolean("f");
				Post post = new Post(name, dbId, desc, rateCount, date,
						commentsCount, color, fav, type);
				// Duplicates, as judged by Post.equals, are dropped while keeping the server's
				// order.
				if (!posts.contains(post))
					posts.add(post);
			}
			rebuildFrag();
			// On the first run, the newest id is stored and the first-message flag is set;
			// afterwards, each stored id only moves forward. For example, a stored 120 becomes 125
			// when the new first post is 125, but stays 120 if it is 118.
			if (Settings.isFirstMessage(getActivity()) && posts.size() > 0) {
				long lastId = posts.get(0).dbId;
				Settings.setFirstMessage(getActivity(), lastId);
				Settings.setFirstMessage(getActivity());
			} else if (posts.size() > 0) {
				long lastId = posts.get(0).dbId;
				long oldLastID = Settings.getFirstMessage(getActivity());
				if (lastId > oldLastID) {
					Settings.setFirstMessage(getActivity(), lastId);
				}
				
				long lastLocalId = posts.get(0).dbId;
				long oldLocalLastID = Settings.getFirstMonasebat(getActivity());
				if (lastLocalId > oldLocalLastID) {
					Settings.setFirstMonasebat(getActivity(), lastId);
				}
				
			}

		}
		if (requestCode == 1) {
			JSONArray jsonArr = new JSONArray(jsonStr.substring(
					jsonStr.indexOf("["), jsonStr.lastIndexOf("]") + 1));
			// Stops the pull-to-refresh spinner before the parsing below, which may throw.
			refreshLayout.setRefreshing(false);
			ArrayList<Post> newPosts = Post.parsePostsFromJson(jsonArr);
			// Newer posts are prepended so that index 0 stays the newest, and the next refresh
			// asks from that id.
			posts.addAll(0, newPosts);
			postAdapter.setData(posts);
		} else if (requestCode == 2) {
			JSONArray jsonArr = new JSONArray(jsonStr.substring(
					jsonStr.indexOf("["), jsonStr.lastIndexOf("]") + 1));
			ArrayList<Post> oldPosts = Post.parsePostsFromJson(jsonArr);
			// An empty page removes the load-more listener, so further scrolling sends no
			// requests; only a later rebuildFrag installs it again.
			if (oldPosts.size() == 0) {
				postList.setOnLoadMoreListener(null);
				Toast.makeText(getActivity(), "مورد دیگری وجود ندارد.",
						Toast.LENGTH_SHORT).show();
			} else {
				postAdapter.addItems(oldPosts);
			}
			// Runs after either branch, so the list's loading state always ends.
			postList.loadMoreCompleat();
		} else if (requestCode == 3) {
			JSONObject jsonObj = new JSONObject(jsonStr.substring(
					jsonStr.indexOf("{"), jsonStr.lastIndexOf("}") + 1));
			// optBoolean gives false when the key is missing, so no dialog is shown.
			boolean success = jsonObj.optBoolean("success");
			if (success) {
				OkDialog.getInstance(getActivity(),
						"پست مربوطه با موفقیت گزارش داده شد.").show();
			} 
		} else if (requestCode == 4) {
			JSONObject jsonObj = new JSONObject(jsonStr.substring(
					jsonStr.indexOf("{"), jsonStr.lastIndexOf("}") + 1));
			String message = jsonObj.optString("m");
			boolean success = jsonObj.optBoolean("success");
			// optString returns "" for a missing key, so a server message is shown only when
			// present.
			if(!message.equals("")){
				OkDialog.getInstance(getActivity(), message).show();
			}
			if (success) {
				OkDialog.getInstance(getActivity(), "پست شما با موفقیت ثبت شد.")
						.show();
				WaitingHandler.handleStartWaiting(rootView);
				// After a successful send, the whole list is reloaded with code 0, and that reply
				// rebuilds the adapter.
				new GetJsonTask(this, "list", getActivity(), 0, "get",
						getParams()).execute();
			}
		}
	}

	/**
	 * این متد زمانی فراخوانی خواهد شد که دیتا از سرور دریافت میشود و لست باید
	 * مجدد ساخته شود.
	 */
	public void rebuildFrag() {
		// Builds a new adapter over the current posts list each time, and attaches the load-more
		// and refresh listeners that the later reply codes need.
		if (getActivity() != null) {
			postAdapter = new PostListAdapter(getActivity(),
					R.layout.post_list_item, posts, this, true, false);
			postList = (EndlessListView) rootView.findViewById(R.id.post_list);
			postList.setAdapter(postAdapter);
			postList.setOnLoadMoreListener(new EndlessListView.OnLoadMoreListener() {
				@Override
				public boolean onLoadMore() {
					// Asks for posts older than the last loaded one; with ids 125 down to 101
					// loaded, the path is "next_list/101", and it is "next_list/-1" when the list
					// is empty.
					long firstId = -1;
					if (posts.size() > 0) {
						firstId = posts.get(posts.size() - 1).dbId;
					}
					if (getActivity() != null)
						new GetJsonTask(MonasebatListFrag.this, "next_list/" + firstId,
								getActivity(), 2, "get", getParams()).execute();
					return true;
				}
			});
			refreshLayout = (SwipeRefreshLayout) rootView
					.findViewById(R.id.postRefreshLayout);
			refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
				@Override
				public void onRefresh() {
					// Asks for posts newer than index 0; the path is "list/0" when nothing is
					// loaded.
					long lastId = 0;
					if (posts.size() > 0) {
						lastId = posts.get(0).dbId;
					}
					new GetJsonTask(MonasebatListFrag.this, "list/" + lastId, getActivity(), 1,
							"get", getParams()).execute();
				}
			});
			refreshLayout.setColorSchemeResources(R.color.GREEN_APP,
					R.color.MAIN_COLOR, R.color.RED_HEAD_FOOT,
					R.color.GRAY_APP);
		}
	}

	/**
	 * Every list, refresh and send request carries the category, the app's versionCode and the
	 * device's SDK level.
	 */
	protected ArrayList<NameValuePair> getParams() {
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("p", "monasebat"));
		// Stays 0 when the package lookup fails, and is sent as "0".
		int currentVersion = 0;
		try {
			currentVersion = getActivity().getPackageManager().getPackageInfo(
					getActivity().getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		params.add(new BasicNameValuePair("v", currentVersion + ""));

		int version = Build.VERSION.SDK_INT;
		params.add(new BasicNameValuePair("a", version + ""));
		return params;
	}

	@Override
	public void sendReport(long postId) {
		WaitingHandler.handleStartWaiting(rootView);
		// Uses the constructor without extra params; the reply is handled as code 3.
		new GetJsonTask(this, "report_post/" + postId, getActivity(), 3, "get")
				.execute();
	}

	/**
	 * این متد زمانی فراخوانی خواهد شد که مشکلی در برقراری ارتباط با سرور رخ دهد.
	 */
	@Override
	public void onFailRequest(int requestCode, GetJsonTask task) {
		// Codes 0, 3 and 4 showed the waiting view, so the failure goes to WaitingHandler; codes 1
		// and 2 stop their own indicators instead.
		if (requestCode == 0 || requestCode == 3 || requestCode == 4) {
			WaitingHandler.handleFailRequest(getActivity(), rootView, task);
		} else if (requestCode == 1) {
			refreshLayout.setRefreshing(false);
			Toast.makeText(getActivity(), "خطا در اتصال به اینترنت",
					Toast.LENGTH_SHORT).show();
		} else if (requestCode == 2) {
			postList.loadMoreCompleat();
			Toast.makeText(getActivity(), "خطا در اتصال به اینترنت",
					Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * Grows the view's width from 1 pixel at 1000 pixels per unit of animation progress, so it is
	 * 500 pixels halfway through the 500 ms, and the width becomes MATCH_PARENT at the end.
	 */
	public static void expand(final View v) {
		v.measure(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		final int targetWidth = v.getMeasuredWidth();

		v.getLayoutParams().width = 1;
		v.setVisibility(View.VISIBLE);
		Animation a = new Animation() {
			@Override
			protected void applyTransformation(float interpolatedTime, Transformation t) {
				v.getLayoutParams().width = interpolatedTime == 1 ? ViewGroup.LayoutParams.MATCH_PARENT
						: (int) (1000 * interpolatedTime);
				v.requestLayout();
			}

			@Override
			public boolean willChangeBounds() {
				return true;
			}
		};
		a.setDuration(500);
		v.startAnimation(a);
	}

	/**
	 * Shrinks linearly from the current measured width: from 800 pixels, the width is 600 at a
	 * quarter of the way, and the view becomes GONE at the end instead of reaching width 0.
	 */
	public static void collapse(final View v) {
		final int initialWidth = v.getMeasuredWidth();
		Animation a = new Animation() {
			@Override
			protected void applyTransformation(float interpolatedTime, Transformation t) {
				if (interpolatedTime == 1) {
					v.setVisibility(View.GONE);
				} else {
					v.getLayoutParams().width = initialWidth - (int) (initialWidth * interpolatedTime);
					v.requestLayout();
				}
			}

			@Override
			public boolean willChangeBounds() {
				return true;
			}
		};

		a.setDuration(500);
		v.startAnimation(a);
	}

	@Override
	public void afterResponse(boolean isLogin, int requestCode) {
		// After a successful login, the text still waiting in the field is sent.
		if(isLogin){
			sendPost();
		}
	}

	/**
	 * Puts the given post in place of the equal post at the same position, then refreshes the
	 * adapter; it does nothing when no fragment exists or no equal post is loaded.
	 */
	public static void updateListData(Post post) {
		if(oInstance!=null){
			int index = oInstance.posts.indexOf(post);
			if(index>=0){
				oInstance.posts.remove(index);
				oInstance.posts.add(index, post);
				oInstance.postAdapter.notifyDataSetChanged();
			}
		}
	}
}
