/*
 * Shows a user's profile header and their posts, loaded by the username passed in the launching
 * intent. onCreate asks for the user as request code 0. handleJSON fills the header and the post
 * list, then rebuildFrag wires an endless list whose older pages return as code 2 and a
 * swipe-to-refresh whose newer posts return as code 1. Replies to codes 0, 1 and 2 also refresh
 * the header through fillUserFields. sendReport sends a report as code 3, onFailRequest clears the
 * matching busy state for each code, and the posts list and username are shared by the first load,
 * paging and refresh.
 */
package ir.pellafen.del.post_page;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import ir.pellafen.del.MainActivity;
import ir.pellafen.del.R;
import ir.pellafen.del.auth.LoginListener;
import ir.pellafen.del.auth.User;
import ir.pellafen.del.dialog.OkDialog;
import ir.pellafen.del.posts.Post;
import ir.pellafen.del.posts.PostListAdapter;
import ir.pellafen.del.posts.Reportable;
import ir.pellafen.del.tasks.Callback;
import ir.pellafen.del.tasks.GetJsonTask;
import ir.pellafen.del.tasks.WaitingHandler;
import ir.pellafen.del.utils.EndlessListView;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserPostsActivity extends MainActivity implements Callback, LoginListener, Reportable {
  public static UserPostsActivity oInstance;
  public PostListAdapter postAdapter;
  public ArrayList<Post> posts;
  /**
   * Empty unless the intent supplies it; it is resent with every page and refresh request.
   */
  String username = "";
  public static final String USERNAME_KEY = "username";
  private EndlessListView postList;
  private SwipeRefreshLayout refreshLayout;

  public UserPostsActivity() {
    posts = new ArrayList<Post>();
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
  }

  @Override
  @TargetApi(Build.VERSION_CODES.GINGERBREAD)
  protected void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    oInstance = this;
    auth.checkLogin();
    setContentView(R.layout.user_posts_activity);
    try {
      // Lifts all StrictMode thread checks for this thread; any exception while doing so is
      // swallowed.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
      }
    } catch (final Exception ex) {
    }

    setActionEvents();
    if (getIntent() != null && getIntent().getExtras() != null) {
      // The username extra is read without a null check; an empty name sends no request.
      username = getIntent().getExtras().getString(USERNAME_KEY).trim();
      ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
      params.add(new BasicNameValuePair("u", username));
      if (!username.equals("")) {
        WaitingHandler.handleStartWaiting(getWindow().getDecorView());
        new GetJsonTask(this, "user", this, 0, "get", params).execute();
      }
    }
    // Hides the gotouser view only when the layout has one.
    if (findViewById(R.id.gotouser) != null) {
      findViewById(R.id.gotouser).setVisibility(View.GONE);
    }
  }

  @Override
  public void handleJSON(final String jsonStr, final int requestCode) throws JSONException, StringIndexOutOfBoundsException {
    // Runs for every reply code, including refresh and page replies that never showed the waiting
    // view.
    WaitingHandler.handleSuccessRequest(getWindow().getDecorView());
    if (requestCode == 0) {
      // Keeps the text from the first '{' through the last '}'; with no '{', substring receives -1
      // and throws StringIndexOutOfBoundsException.
      final JSONObject jsonObj = new JSONObject(jsonStr.substring(jsonStr.indexOf("{"), jsonStr.lastIndexOf("}") + 1));
      // The user fields are read from the same object that holds the post array under d.
      User user = User.getFromJson(jsonObj);
      fillUserFields(user);
      final JSONArray jsonArr = jsonObj.getJSONArray("d");
      posts = new ArrayList<Post>();
      for (int i = 0; i < jsonArr.length(); i++) {
        final JSONObject postJson = jsonArr.getJSONObject(i);
        final String name = postJson.getString("n");
        final String desc = postJson.getString("de");
        final String date = postJson.getString("da");
        final String color = postJson.getString("co");
        final String rateCount = postJson.getString("lc");
        final String commentsCount = postJson.getString("cc");
        final String type = postJson.getString("ty");
        // The post id, under the same key d that names the array on the outer object.
        final long dbId = postJson.getLong("d");
        final boolean fav = postJson.getBoolean("f");
        final Post post = new Post(name, dbId, desc, rateCount, date, commentsCount, color, fav, type);
        // Drops a post already in the list, as judged by Post's equals.
        if (!posts.contains(post)) {
          posts.add(post);
        }
      }
      // With no posts too, the adapter, load-more and refresh listeners are installed, so a pull
      // can still ask for newer posts.
      rebuildFrag();
    }
    if (requestCode == 1) {
      final JSONObject jsonObj = new JSONObject(jsonStr.substring(jsonStr.indexOf("{"), jsonStr.lastIndexOf("}") + 1));
      User user = User.getFromJson(jsonObj);
      fillUserFields(user);
      final JSONArray jsonArr = jsonObj.getJSONArray("d");
      // Stops the pull spinner before the posts are parsed, so a failure in parsing still leaves
      // it cleared.
      refreshLayout.setRefreshing(false);
      final ArrayList<Post> newPosts = Post.parsePostsFromJson(jsonArr);
      // Newer posts go to the front, so the first element stays the one whose id the next refresh
      // sends; e.g. ids [9, 7] with reply [12, 10] become [12, 10, 9, 7].
      posts.addAll(0, newPosts);
      // The adapter is handed the whole list again after the insert.
      postAdapter.setData(posts);
    } else if (requestCode == 2) {
      final JSONObject jsonObj = new JSONObject(jsonStr.substring(jsonStr.indexOf("{"), jsonStr.lastIndexOf("}") + 1));
      User user = User.getFromJson(jsonObj);
      fillUserFields(user);
      final ArrayList<Post> oldPosts = Post.parsePostsFromJson(jsonObj.getJSONArray("d"));
      if (oldPosts.size() == 0) {
        // An empty page removes the load-more listener, so paging stops until rebuildFrag runs
        // again.
        postList.setOnLoadMoreListener(null);
        Toast.makeText(this, "مورد دیگری وجود ندارد.", Toast.LENGTH_SHORT).show();
      } else {
        postAdapter.addItems(oldPosts);
      }
      // Ends the loading state in both outcomes.
      postList.loadMoreCompleat();
    } else if (requestCode == 3) {
      final JSONObject jsonObj = new JSONObject(jsonStr.substring(jsonStr.indexOf("{"), jsonStr.lastIndexOf("}") + 1));
      if (jsonObj.optBoolean("success")) {
        OkDialog.getInstance(this, "پست مربوطه با موفقیت گزارش داده شد.").show();
      }
    }
  }

  /**
   * Writes the header: name, last seen, post and comment counts, and join date, each with its
   * fixed label.
   */
  private void fillUserFields(User user) {
    ((TextView)findViewById(R.id.name)).setText(user.username);
    ((TextView)findViewById(R.id.last)).setText("آخرین حضور:  " + user.lastDate);
    ((TextView)findViewById(R.id.p_count)).setText(user.pCount + "  پست");
    ((TextView)findViewById(R.id.c_count)).setText(user.cCount + "  نظر");
    ((TextView)findViewById(R.id.date)).setText("پیوستن در:   " + user.dateJoined);
  }

  /**
   * refreshLayout is assigned only here, so code 1 can only arrive after this has run.
   */
  public void rebuildFrag() {
    // Replaces the adapter on each call, bound to the current posts list.
    postAdapter = new PostListAdapter(this, R.layout.post_list_item, posts, this, false, true);
    postList = (EndlessListView) findViewById(R.id.post_list);
    postList.setAdapter(postAdapter);
    postList.setOnLoadMoreListener(new EndlessListView.OnLoadMoreListener() {
      @Override
      public boolean onLoadMore() {
        // Asks for posts older than the last one in the list, via f; with an empty list it sends
        // -1.
        long firstId = -1;
        if (posts.size() > 0) {
          firstId = posts.get(posts.size() - 1).dbId;
        }
        ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("u", username));
        params.add(new BasicNameValuePair("f", firstId + ""));
        new GetJsonTask(UserPostsActivity.this, "user", UserPostsActivity.this, 2, "get", params).execute();
        return true;
      }
    });
    refreshLayout = (SwipeRefreshLayout) findViewById(R.id.postRefreshLayout);
    refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
      @Override
      public void onRefresh() {
        // Asks for posts newer than the first one in the list, via l; with an empty list it sends
        // 0, unlike the -1 used for paging.
        long lastId = 0;
        if (posts.size() > 0) {
          lastId = posts.get(0).dbId;
        }
        ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("u", username));
        params.add(new BasicNameValuePair("l", lastId + ""));
        new GetJsonTask(UserPostsActivity.this, "user", UserPostsActivity.this, 1, "get", params).execute();
      }
    });
    // Four colours cycle in the pull spinner.
    refreshLayout.setColorSchemeResources(R.color.GREEN_APP, R.color.MAIN_COLOR, R.color.RED_HEAD_FOOT, R.color.GRAY_APP);
  }

  @Override
  public void sendReport(final long dbId) {
    WaitingHandler.handleStartWaiting(getWindow().getDecorView());
    // The post id goes in the path; a success flag in the code-3 reply shows a confirmation
    // dialog.
    new GetJsonTask(this, "report_post/" + dbId, this, 3, "get").execute();
  }

  @Override
  public void onFailRequest(final int requestCode, GetJsonTask task) {
    // Only codes 0 and 3 showed the waiting view, so only they go through the shared failure
    // handling; refresh and paging failures just clear their own spinner and show a short notice.
    if (requestCode == 0 || requestCode == 3) {
      WaitingHandler.handleFailRequest(this, getWindow().getDecorView(), task);
    } else if (requestCode == 1) {
      refreshLayout.setRefreshing(false);
      Toast.makeText(this, "خطا در اتصال به اینترنت", Toast.LENGTH_SHORT).show();
    } else if (requestCode == 2) {
      postList.loadMoreCompleat();
      Toast.makeText(this, "خطا در اتصال به اینترنت", Toast.LENGTH_SHORT).show();
    }
  }
}
