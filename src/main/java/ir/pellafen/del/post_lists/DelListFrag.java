/*
 * Shows a pull-to-refresh, endlessly scrolling list of posts fetched from a server, plus an
 * expandable box for sending a new post. Every request goes through GetJsonTask with this fragment
 * as its callback. An integer request code tells handleJSON and onFailRequest which step answered:
 * 0 full list, 1 newer posts, 2 older posts, 3 report, 4 send. Response 0 replaces the posts
 * field, and rebuildFrag wires that list into a fresh adapter, refresh listener and load-more
 * listener; responses 1 and 2 then extend it. A static reference to the latest created instance
 * lets updateListData swap an edited post into the shown list.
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

public class DelListFrag extends Fragment
        implements Callback, LoginListener, Reportable {

    /**
     * Set on each onCreateView, so it points to the instance whose view was built last;
     * updateListData reaches the list through it.
     */
    public static DelListFrag oInstance;
    private SwipeRefreshLayout refreshLayout;
    public ArrayList<Post> posts = new ArrayList<>();
    private EndlessListView postList;
    public PostListAdapter postAdapter;
    View rootView;
    FragmentManager fragmentManager;
    AuthHandler auth;
    public final String parameter = "del";

    EditText postText;
    private ImageView sendButton;

    public static DelListFrag newInstance() {
        return new DelListFrag();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        oInstance = this;
        rootView = inflater.inflate(R.layout.messages_page, container, false);
        fragmentManager = getFragmentManager();

        // The first full list load (code 0) starts only while attached to an activity, since
        // GetJsonTask and getParams both use it; the waiting overlay shown here is cleared in
        // handleJSON or onFailRequest.
        if (getActivity() != null) {
            WaitingHandler.handleStartWaiting(rootView);
            new GetJsonTask(this, "list", getActivity(), 0, "get", getParams()).execute();
        }

        rootView.findViewById(R.id.send_post).setVisibility(View.VISIBLE);

        rootView.findViewById(R.id.expandable).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the header toggles the send box: a visible box shrinks and hides through
                // collapse, and a hidden one grows through expand.
                final View sendLay = rootView.findViewById(R.id.send_lay);
                if (sendLay.getVisibility() == View.VISIBLE) {
                    collapse(sendLay);
                } else {
                    expand(sendLay);
                }
            }
        });

        postText = (EditText) rootView.findViewById(R.id.post_text);
        sendButton = (ImageView) rootView.findViewById(R.id.send);
        postText.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Only the icon changes here; the click listener below repeats the same
                // trimmed-empty check, so whitespace-only text never reaches sendPost.
                if (postText.getText().toString().trim().equals("")) {
                    sendButton.setImageResource(R.drawable.send_post);
                } else {
                    sendButton.setImageResource(R.drawable.send_post_h);
                }
            }
        });
        // afterResponse ignores the request code and sends the post once a login succeeds.
        auth = new AuthHandler(getActivity(), this, 1);
        rootView.findViewById(R.id.send).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!postText.getText().toString().trim().equals("")) {
                    // When not logged in, the text stays in the field, so the sendPost call made
                    // from afterResponse after login still finds it.
                    if (auth.session.isLoggedIn()) {
                        sendPost();
                    } else {
                        auth.loginPage();
                    }

                } else {
                    Toast.makeText(getActivity(), "لطفا متن پست را وارد نمایید.", Toast.LENGTH_SHORT).show();
                }
            }
        });

        return rootView;
    }

    protected void sendPost() {
        // The field is cleared before the request goes out, so the box is already empty whether
        // the send later succeeds or fails.
        String text = postText.getText().toString().trim();
        postText.setText("");

        ArrayList<NameValuePair> params = getParams();
        // The trimmed text is wrapped in bold tags and passed through TextUtils.normalized, then
        // sent with the shared p, v and a parameters as a POST under code 4.
        params.add(new BasicNameValuePair("text",
                TextUtils.normalized("<b>" + text + "</b>")));
        WaitingHandler.handleStartWaiting(rootView);
        new GetJsonTask(this, "send_post", getActivity(), 4, "post", params).execute();
    }

    /**
     * Each branch first cuts the body down to the outermost brackets or braces, dropping text
     * around the JSON: for "ok[1,2]x", indexOf gives 2 and lastIndexOf 6, and substring(2, 7)
     * yields "[1,2]". A body with no opening bracket makes indexOf return -1, and substring then
     * throws StringIndexOutOfBoundsException, which this method declares.
     */
    public void handleJSON(String jsonStr, int requestCode) throws JSONException, StringIndexOutOfBoundsException {
        // Called for every code, including 1 and 2, whose requests never started the waiting
        // overlay.
        WaitingHandler.handleSuccessRequest(rootView);
        if (requestCode == 0) {
            JSONArray jsonArr;
            jsonArr = new JSONArray(jsonStr
                    .substring(jsonStr.indexOf("["),
                            jsonStr.lastIndexOf("]") + 1));

            // A new list replaces the old one instead of being cleared, and rebuildFrag below
            // hands it to a new adapter. Entries equal to one already added, as judged by
            // Post.equals, are skipped.
            posts = new ArrayList<>();
            for (int i = 0; i < jsonArr.length(); i++) {
                JSONObject item = jsonArr.getJSONObject(i);
                String name = item.getString("n");
                String desc = item.getString("de");
                String date = item.getString("da");
                String color = item.getString("co");
                String rateCount = item.getString("lc");
                String commentsCount = item.getString("cc");
                String type = item.getString("ty");
                long dbId = item.getLong("d");
                boolean fav = item.getBoolean("f");

                Post post = new Post(name, dbId, desc, rateCount, date, commentsCount, color, fav, type);

                if (!posts.contains(post)) {
                    posts.add(post);
                }
            }

            // An empty list is wired too, so a pull can still ask for newer posts. Codes 1 and 2
            // are only started by listeners set in rebuildFrag, so those branches always find
            // postList, postAdapter and refreshLayout set.
            rebuildFrag();

            // The newest post sits at index 0. On first run its id becomes the stored mark.
            // Otherwise both stored marks only move upward: with 120 stored, a newest id of 125
            // stores 125, while 118 leaves 120.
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
                long oldLocalLastID = Settings.getFirstDel(getActivity());
                if (lastLocalId > oldLocalLastID) {
                    Settings.setFirstDel(getActivity(), lastId);
                }
            }
        }

        if (requestCode == 1) {
            JSONArray jsonArr;
            jsonArr = new JSONArray(jsonStr
                    .substring(jsonStr.indexOf("["),
                            jsonStr.lastIndexOf("]") + 1));
            // Newer posts go in front at index 0, keeping the newest-first order that the refresh
            // listener relies on when it reads posts.get(0).
            refreshLayout.setRefreshing(false);
            ArrayList<Post> newPosts = Post.parsePostsFromJson(jsonArr);
            posts.addAll(0, newPosts);
            postAdapter.setData(posts);
        } else if (requestCode == 2) {
            ArrayList<Post> oldPosts
                    = Post.parsePostsFromJson(new JSONArray(jsonStr.substring(jsonStr.indexOf("["),
                    jsonStr.lastIndexOf("]") + 1)));

            // An empty page means no older posts remain, so the load-more listener is removed and
            // further scrolling requests nothing; a later code 0 response sets it again through
            // rebuildFrag.
            if (oldPosts.size() == 0) {
                postList.setOnLoadMoreListener(null);
                Toast.makeText(getActivity(), "مورد دیگری وجود ندارد.", Toast.LENGTH_SHORT).show();
            } else {
                postAdapter.addItems(oldPosts);
            }

            // Runs whether or not items arrived, ending the loading state that EndlessListView
            // entered before calling onLoadMore.
            postList.loadMoreCompleat();
        } else if (requestCode == 3) {
            // Only a true "success" brings up the dialog; any other reply shows nothing.
            JSONObject jsonObj = new JSONObject(jsonStr.substring(jsonStr.indexOf("{"), jsonStr.lastIndexOf("}") + 1));
            if (jsonObj.optBoolean("success")) {
                OkDialog.getInstance(getActivity(), "پست مربوطه با موفقیت گزارش داده شد.").show();
            }
        } else if (requestCode == 4) {
            JSONObject jsonObj = new JSONObject(jsonStr.substring(jsonStr.indexOf("{"), jsonStr.lastIndexOf("}") + 1));
            String message = jsonObj.optString("m");
            boolean success = jsonObj.optBoolean("success");

            // A server message in "m" is shown even when success is true, so a successful send can
            // show two dialogs.
            if (!message.equals("")) {
                OkDialog.getInstance(getActivity(),
                        message).show();

            }

            if (success) {
                OkDialog.getInstance(getActivity(),
                        "پست شما با موفقیت ثبت شد.").show();
                // After a successful send, the whole list is reloaded under code 0, which replaces
                // posts and rebuilds the adapter so the new post appears.
                WaitingHandler.handleStartWaiting(rootView);
                new GetJsonTask(this, "list", getActivity(), 0, "get", getParams()).execute();

            }
        }
    }

    public void rebuildFrag() {

        if (getActivity() != null) {
            // Builds a new adapter over the current posts list each time it runs; the true and
            // false flags are passed to PostListAdapter as they stand.
            postAdapter = new PostListAdapter(getActivity(), R.layout.post_list_item,
                    posts, this,
                    true, false);
            postList = (EndlessListView) rootView.findViewById(R.id.post_list);
            postList.setAdapter(postAdapter);
            postList.setOnLoadMoreListener(new EndlessListView.OnLoadMoreListener() {
                public boolean onLoadMore() {
                    // Older posts are requested after the id of the last, oldest post; with an
                    // empty list -1 is sent. Returning true tells EndlessListView that loading has
                    // started.
                    long firstId = -1;
                    if (posts.size() > 0) {
                        firstId = posts.get(posts.size() - 1).dbId;
                    }

                    if (getActivity() != null) {
                        new GetJsonTask(DelListFrag.this, "next_list/" + firstId,
                                getActivity(), 2, "get", getParams()).execute();
                    }

                    return true;
                }
            });

            refreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.postRefreshLayout);
            refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    // Asks for posts newer than the first, newest id; an empty list sends 0.
                    // Unlike the load-more listener, this one does not check getActivity first.
                    long lastId = 0;
                    if (DelListFrag.this.posts.size() > 0) {
                        lastId = posts.get(0).dbId;
                    }

                    new GetJsonTask(DelListFrag.this,
                            "list/" + lastId,
                            getActivity(), 1, "get", getParams()).execute();

                }
            });
            refreshLayout.setColorSchemeResources(R.color.GREEN_APP,
                    R.color.MAIN_COLOR,
                    R.color.RED_HEAD_FOOT,
                    R.color.GRAY_APP);
        }
    }

    protected ArrayList<NameValuePair> getParams() {
        ArrayList<NameValuePair> params = new ArrayList<>();

        // Every list and send request carries these three values: a fixed "p", the app's version
        // code in "v" (0 if the package lookup fails) and the platform SDK level in "a".
        params.add(new BasicNameValuePair("p", "del"));
        int currentVersion = 0;
        try {
            currentVersion = getActivity().getPackageManager()
                    .getPackageInfo(getActivity().getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        params.add(new BasicNameValuePair("v", "" + currentVersion));
        int version = Build.VERSION.SDK_INT;
        params.add(new BasicNameValuePair("a", "" + version));

        return params;
    }

    /**
     * The report goes out under code 3 with no extra parameters; its outcome returns to handleJSON
     * or onFailRequest.
     */
    public void sendReport(long postId) {
        WaitingHandler.handleStartWaiting(rootView);
        new GetJsonTask(this, "report_post/" + postId, getActivity(), 3, "get").execute();
    }

    public void onFailRequest(int requestCode, GetJsonTask task) {
        // Codes 0, 3 and 4 showed the waiting overlay, so WaitingHandler takes over their
        // failures. Codes 1 and 2 only stop the refresh spinner or the load-more state and show a
        // short message.
        if (requestCode == 0 || requestCode == 3 || requestCode == 4) {
            WaitingHandler.handleFailRequest(getActivity(), rootView, task);
        } else if (requestCode == 1) {
            refreshLayout.setRefreshing(false);
            Toast.makeText(getActivity(),
                    "خطا در اتصال به اینترنت", Toast.LENGTH_SHORT).show();
        } else if (requestCode == 2) {
            postList.loadMoreCompleat();
            Toast.makeText(getActivity(), "خطا در اتصال به اینترنت", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The view is measured and its width set to 1 so the first frame starts from almost nothing.
     * Each frame then sets the width to 1000 times the elapsed fraction, which is 500 pixels
     * halfway through the 500 ms, and switches to MATCH_PARENT on the last frame.
     */
    public static void expand(final View v) {

        v.measure(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
        v.getMeasuredWidth();

        v.getLayoutParams().width = 1;
        v.setVisibility(View.VISIBLE);
        Animation a = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                v.getLayoutParams().width = interpolatedTime == 1
                        ? ViewGroup.LayoutParams.MATCH_PARENT
                        : (int) (1000 * interpolatedTime);
                v.requestLayout();
            }

            // Returning true tells Animation that this one changes the view's bounds, since it
            // resizes the view through its layout params.
            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };

        a.setDuration(500);
        v.startAnimation(a);
    }

    /**
     * Shrinks from the width last measured toward zero over 500 ms: a 400-pixel box is 300 wide a
     * quarter of the way through. On the last frame the view is set to GONE instead, which the
     * toggle in onCreateView reads as hidden.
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
        if (isLogin) {
            sendPost();
        }
    }

    /**
     * Finds the post equal to the given one by Post.equals and puts the given object at the same
     * index, so its newer fields show without moving it. A post not in the list is ignored.
     */
    public static void updateListData(Post post) {
        if (null != oInstance) {
            int index = oInstance.posts.indexOf(post);
            if (index >= 0) {
                oInstance.posts.remove(index);
                oInstance.posts.add(index, post);
                oInstance.postAdapter.notifyDataSetChanged();
            }
        }
    }
}
