/*
 * Runs a server search for a term and optional type passed in the launching intent, and shows the
 * matching posts in an endless list. onCreate sends the first query as request code 0. handleJSON
 * builds the post list from the reply, and rebuildFrag attaches the adapter and a load-more
 * listener whose pages come back as code 2. sendReport sends a report as code 3, and onFailRequest
 * routes failures by the same codes. The posts, term and type fields are shared between the first
 * query and later page requests.
 */
package ir.pellafen.del.post_page;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.widget.TextView;
import android.widget.Toast;

import ir.pellafen.del.MainActivity;
import ir.pellafen.del.R;
import ir.pellafen.del.auth.LoginListener;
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

public class SearchPostsActivity extends MainActivity implements Callback, LoginListener, Reportable {
  /**
   * Set to the most recently created instance in onCreate.
   */
  public static SearchPostsActivity oInstance;
  public PostListAdapter postAdapter;
  public ArrayList<Post> posts;
  /**
   * Query term and type; both stay empty unless the intent supplies them, and both are resent with
   * every page request.
   */
  String term = "";
  String type = "";
  public static final String TERM_KEY = "term";
  public static final String TYPE_KEY = "type";
  private EndlessListView postList;

  public SearchPostsActivity() {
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
    setContentView(R.layout.search_posts_activity);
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
      // The term extra is read without a null check, while the type extra is optional and stays
      // empty when absent.
      term = getIntent().getExtras().getString(TERM_KEY).trim();
      if (getIntent().getExtras().getString(TYPE_KEY) != null) {
        type = getIntent().getExtras().getString(TYPE_KEY).trim();
      }
      ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
      params.add(new BasicNameValuePair("t", term));
      params.add(new BasicNameValuePair("ty", type));
      // An empty term sends no request, so the list stays empty and only the title is shown.
      if (!term.equals("")) {
        WaitingHandler.handleStartWaiting(getWindow().getDecorView());
        new GetJsonTask(this, "search", this, 0, "get", params).execute();
      }
    }
    final TextView title = (TextView) findViewById(R.id.title);
    title.setText(" نتایج جستجو برای: " + term);
  }

  @Override
  public void handleJSON(final String jsonStr, final int requestCode) throws JSONException, StringIndexOutOfBoundsException {
    // Runs for every reply code, including load-more pages that never started the waiting view.
    WaitingHandler.handleSuccessRequest(getWindow().getDecorView());
    if (requestCode == 0) {
      // Keeps only the text from the first '{' through the last '}', so text around the object is
      // dropped; e.g. xx{"d":[]} followed by a newline gives substring(2, 10) = {"d":[]}. With no
      // '{', indexOf gives -1 and substring throws StringIndexOutOfBoundsException.
      final JSONObject jsonObj = new JSONObject(jsonStr.substring(jsonStr.indexOf("{"), jsonStr.lastIndexOf("}") + 1));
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
        // Here d is the post id inside each element, while on the outer object it names the array.
        final long dbId = postJson.getLong("d");
        final boolean fav = postJson.getBoolean("f");
        final Post post = new Post(name, dbId, desc, rateCount, date, commentsCount, color, fav, type);
        // Skips a post the list already contains, as judged by Post's equals.
        if (!posts.contains(post)) {
          posts.add(post);
        }
      }
      // With no results, the adapter and load-more listener are never installed, so postList stays
      // unset and no page request can follow.
      if (posts.size() > 0) {
        rebuildFrag();
      } else {
        final TextView title = (TextView) findViewById(R.id.title);
        title.setText(" نتایج جستجو برای: " + term + "\r\n نتیجه ای یافت نشد.");
      }
    }
    // A plain if rather than else-if, but the codes are distinct, so at most one branch runs per
    // reply.
    if (requestCode == 2) {
      final JSONObject jsonObj = new JSONObject(jsonStr.substring(jsonStr.indexOf("{"), jsonStr.lastIndexOf("}") + 1));
      final ArrayList<Post> oldPosts = Post.parsePostsFromJson(jsonObj.getJSONArray("d"));
      if (oldPosts.size() == 0) {
        // An empty page removes the listener, so the list stops asking for more.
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

  public void rebuildFrag() {
    if (posts.size() > 0) {
      postAdapter = new PostListAdapter(this, R.layout.post_list_item, posts, this, true, true);
      postList = (EndlessListView) findViewById(R.id.post_list);
      postList.setAdapter(postAdapter);
      postList.setOnLoadMoreListener(new EndlessListView.OnLoadMoreListener() {
        @Override
        public boolean onLoadMore() {
          // Pages backwards from the id of the last post in the list, sent as f; it sends -1 if
          // the list is empty.
          long firstId = -1;
          if (posts.size() > 0) {
            firstId = posts.get(posts.size() - 1).dbId;
          }
          ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
          params.add(new BasicNameValuePair("t", term));
          params.add(new BasicNameValuePair("ty", type));
          params.add(new BasicNameValuePair("f", firstId + ""));
          new GetJsonTask(SearchPostsActivity.this, "search", SearchPostsActivity.this, 2, "get", params).execute();
          return true;
        }
      });
    }
  }

  @Override
  public void sendReport(final long dbId) {
    WaitingHandler.handleStartWaiting(getWindow().getDecorView());
    // The post id goes in the path; the code-3 reply shows a dialog only when its success flag is
    // true.
    new GetJsonTask(this, "report_post/" + dbId, this, 3, "get").execute();
  }

  @Override
  public void onFailRequest(final int requestCode, GetJsonTask task) {
    // Only codes 0 and 3 started the waiting view, so only they go through the shared failure
    // handling; a failed page just ends the loading state and shows a short notice.
    if (requestCode == 0 || requestCode == 3) {
      WaitingHandler.handleFailRequest(this, getWindow().getDecorView(), task);
    } else if (requestCode == 2) {
      postList.loadMoreCompleat();
      Toast.makeText(this, "خطا در اتصال به اینترنت", Toast.LENGTH_SHORT).show();
    }
  }
}
