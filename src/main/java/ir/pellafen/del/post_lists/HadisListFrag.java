/*
 * Shows a pageable, pull-to-refresh list of posts for the "hadis" section and lets a logged-in
 * user send a new post to it. Every network call is a GetJsonTask tagged with a request code, and
 * handleJSON and onFailRequest branch on that code: 0 loads the full list, 1 fetches newer posts
 * on a pull, 2 fetches older posts on scroll, 3 reports a post, and 4 sends one. A code-0 response
 * replaces the shared posts list and calls rebuildFrag, whose listeners read that list to choose
 * the ids for later requests. The static instance lets other code push an edited Post back into
 * the visible list.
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
import android.widget.LinearLayout;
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

public class HadisListFrag extends Fragment implements Callback, LoginListener, Reportable {

    /**
     * Assigned in onCreateView, so it points at the fragment whose view was created most recently,
     * and stays null until then; updateListData reads it.
     */
    public static HadisListFrag oInstance = null;
    View rootView;
    FragmentManager fragmentManager;
    private SwipeRefreshLayout refreshLayout;
    private EndlessListView postList;

    /**
     * Recreated by rebuildFrag and null until the first code-0 response, so the code-1 and code-2
     * branches and updateListData rely on a full load having run first.
     */
    public PostListAdapter postAdapter;
    public final String parameter = "hadis";
    /**
     * Kept newest first: a pull reads index 0 as the newest id, and load-more reads the last
     * element as the oldest.
     */
    public ArrayList<Post> posts = new ArrayList<>();
    EditText postText;
    private ImageView sendButton;
    AuthHandler auth;

    public static HadisListFrag newInstance() {
        return new HadisListFrag();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        oInstance = this;
        rootView = inflater.inflate(R.layout.messages_page, container, false);
        fragmentManager = getFragmentManager();

        if (getActivity() != null) {
            WaitingHandler.handleStartWaiting(rootView);
            // Starts the first full load with code 0; the waiting overlay stays up until
            // handleJSON or onFailRequest clears it.
            new GetJsonTask(this, "list", getActivity(), 0, "get", getParams()).execute();
        }

        rootView.findViewById(R.id.send_post).setVisibility(View.VISIBLE);

        rootView.findViewById(R.id.expandable).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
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

                // Whitespace-only text counts as empty, so the icon matches the check the send
                // button makes before sending.
                if (postText.getText().toString().trim().equals("")) {
                    sendButton.setImageResource(R.drawable.send_post);
                } else {
                    sendButton.setImageResource(R.drawable.send_post_h);
                }

            }
        });

        // Passing this as the LoginListener means a finished login comes back through
        // afterResponse.
        auth = new AuthHandler(getActivity(), this, 1);

        rootView.findViewById(R.id.send).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Blank text only shows a toast. A logged-out user is sent to the login page, and
                // afterResponse then sends the post if the login succeeds.
                if (!postText.getText().toString().trim().equals("")) {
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

        // The text is read and the field is cleared before the request starts, so a failed send
        // does not leave the text in the field. The post body is the trimmed text wrapped in bold
        // tags and passed through TextUtils.normalized, added to the common parameters.
        String text = postText.getText().toString().trim();
        postText.setText("");

        ArrayList<NameValuePair> params = getParams();
        params.add(new BasicNameValuePair("text", TextUtils.normalized("<b>" + text + "</b>")));
        WaitingHandler.handleStartWaiting(rootView);
        new GetJsonTask(this, "send_post", getActivity(), 4, "post", params).execute();
    }

    @Override
    public void handleJSON(String jsonStr, int requestCode) throws JSONException, StringIndexOutOfBoundsException {

        // Runs for every code, including pulls and load-more, which never started the overlay.
        WaitingHandler.handleSuccessRequest(rootView);

        if (requestCode == 0) {

            // Keeps only the text from the first "[" to the last "]" inclusive, so "x[{..}]\n"
            // becomes "[{..}]". With no bracket, indexOf gives -1 and substring throws the
            // declared StringIndexOutOfBoundsException.
            JSONArray jsonArr = new JSONArray(jsonStr.substring(jsonStr.indexOf("["), jsonStr.lastIndexOf("]") + 1));
            // A full load replaces the list, dropping anything added earlier by a pull or by
            // load-more.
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
                // The check relies on Post's equals, so an entry that equals one already added is
                // skipped.
                if (!posts.contains(post)) {
                    posts.add(post);
                }
            }

            // The adapter, list listeners and refresh layout are set up on every full load, an
            // empty one too, so a pull can still ask for newer posts.
            rebuildFrag();

            // On the first run with a non-empty list, the newest id is stored and the one-argument
            // overload is called. Later runs only move the stored ids forward: if the stored value
            // is 40, a newest id of 42 stores 42, and 38 leaves 40.
            if (Settings.isFirstMessage(getActivity()) && posts.size() > 0) {
                long lastId = posts.get(0).dbId;
                Settings.setFirstMessage(getActivity(), lastId);
                Settings.setFirstMessage(getActivity());
            } else {
                if (posts.size() > 0) {
                    long lastId = posts.get(0).dbId;
                    long oldLastID = Settings.getFirstMessage(getActivity());
                    if (lastId > oldLastID) {
                        Settings.setFirstMessage(getActivity(), lastId);
                    }
                    long lastLocalId = posts.get(0).dbId;
                    // The stored first-hadis id follows the same only-forward rule, compared
                    // against the same newest post.
                    long oldLocalLastID = Settings.getFirstHadis(getActivity());
                    if (lastLocalId > oldLocalLastID) {
                        Settings.setFirstHadis(getActivity(), lastId);
                    }
                }
            }
        }


        if (requestCode == 1) {
            JSONArray jsonArr = new JSONArray(jsonStr.substring(jsonStr.indexOf("["), jsonStr.lastIndexOf("]") + 1));
            refreshLayout.setRefreshing(false);

            ArrayList<Post> newPosts = Post.parsePostsFromJson(jsonArr);
            // Newer posts go in front, in the order the parser returns them, which keeps index 0
            // as the newest id for the next pull.
            posts.addAll(0, newPosts);
            postAdapter.setData(posts);

        } else if (requestCode == 2) {

            JSONArray jsonArr = new JSONArray(jsonStr.substring(jsonStr.indexOf("["), jsonStr.lastIndexOf("]") + 1));

            ArrayList<Post> oldPosts = Post.parsePostsFromJson(jsonArr);

            // An empty page ends paging. Removing the listener stops further load-more calls until
            // a full load makes rebuildFrag set a new one.
            if (oldPosts.size() == 0) {
                postList.setOnLoadMoreListener(null);
                Toast.makeText(getActivity(), "مورد دیگری وجود ندارد.", Toast.LENGTH_SHORT).show();
            } else {
                postAdapter.addItems(oldPosts);
            }

            // Runs whether or not items arrived, so the list leaves its loading state.
            postList.loadMoreCompleat();
        } else if (requestCode == 3) {

            JSONObject jsonObj = new JSONObject(jsonStr.substring(jsonStr.indexOf("{"), jsonStr.lastIndexOf("}") + 1));
            // A dialog appears only when success is true; a missing or false value shows nothing.
            if (jsonObj.optBoolean("success")) {

                OkDialog.getInstance(getActivity(), "پست مربوطه با موفقیت گزارش داده شد.").show();
            }
        } else if (requestCode == 4) {

            JSONObject jsonObj = new JSONObject(jsonStr.substring(jsonStr.indexOf("{"), jsonStr.lastIndexOf("}") + 1));
            String message = jsonObj.optString("m");
            boolean success = jsonObj.optBoolean("success");

            // Any non-empty server message is shown, even on success, so two dialogs can open one
            // after the other.
            if (!message.equals("")) {
                OkDialog.getInstance(getActivity(), message).show();
            }

            if (success) {
                OkDialog.getInstance(getActivity(), "پست شما با موفقیت ثبت شد.").show();
                WaitingHandler.handleStartWaiting(rootView);
                // After a successful send, the list is reloaded with code 0, which rebuilds the
                // adapter so the new post can appear.
                new GetJsonTask(this, "list", getActivity(), 0, "get", getParams()).execute();
            }
        }
    }

    public void rebuildFrag() {

        // Without an activity nothing is wired, so postList and refreshLayout keep their earlier
        // values, which are null before the first successful build.
        if (getActivity() != null) {
            postAdapter = new PostListAdapter(getActivity(), R.layout.post_list_item,
                    posts, this, true, false);

            postList = (EndlessListView) rootView.findViewById(R.id.post_list);
            postList.setAdapter(postAdapter);
            postList.setOnLoadMoreListener(new EndlessListView.OnLoadMoreListener() {
                public boolean onLoadMore() {

                    // An empty list yields -1, giving "next_list/-1"; otherwise the oldest id is
                    // used, for example "next_list/31" when the ids run from 50 down to 31.
                    long firstId = -1;
                    if (posts.size() > 0) {
                        firstId = posts.get(posts.size() - 1).dbId;
                    }

                    if (getActivity() != null) {
                        new GetJsonTask(HadisListFrag.this, "next_list/" + firstId, getActivity(), 2, "get", getParams()).execute();
                    }
                    // Always returns true after asking for the next page, even when no task
                    // started because the activity was gone.
                    return true;
                }
            });

            refreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.postRefreshLayout);
            refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {

                    // An empty list asks for "list/0"; otherwise the newest id is used, for
                    // example "list/50", so only posts newer than it are expected.
                    long lastId = 0;
                    if (posts.size() > 0) {
                        lastId = posts.get(0).dbId;
                    }

                    new GetJsonTask(HadisListFrag.this, "list/" + lastId, getActivity(), 1, "get", getParams()).execute();
                }
            });

            refreshLayout.setColorSchemeResources(
                    R.color.GREEN_APP,
                    R.color.MAIN_COLOR,
                    R.color.RED_HEAD_FOOT,
                    R.color.GRAY_APP);
        }
    }

    protected ArrayList<NameValuePair> getParams() {

        // Builds a new list on each call, so callers such as sendPost can add entries without
        // affecting other requests. It holds the section name, the app's version code (0 if the
        // package lookup fails) and the SDK level.
        ArrayList<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("p", "hadis"));
        int currentVersion = 0;
        try {
            currentVersion = getActivity().getPackageManager()
                    .getPackageInfo(getActivity().getPackageName(), 0).versionCode;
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
        // A report carries no extra parameters and uses code 3, so its result goes through the
        // code-3 branch of handleJSON.
        new GetJsonTask(this, "report_post/" + postId, getActivity(), 3, "get").execute();
    }


    @Override
    public void onFailRequest(int requestCode, GetJsonTask task) {

        // Codes 0, 3 and 4 go through WaitingHandler here. Codes 1 and 2 must reset their own
        // spinner or load-more state instead.
        if (requestCode == 0 || requestCode == 3 || requestCode == 4) {

            WaitingHandler.handleFailRequest(getActivity(), rootView, task);
        } else if (requestCode == 1) {
            refreshLayout.setRefreshing(false);
            Toast.makeText(getActivity(), "خطا در اتصال به اینترنت", Toast.LENGTH_SHORT).show();
        } else if (requestCode == 2) {
            postList.loadMoreCompleat();
            Toast.makeText(getActivity(), "خطا در اتصال به اینترنت", Toast.LENGTH_SHORT).show();
        }
    }

    public static void expand(final View view) {
        // The view is measured before its width is forced to 1, so it starts almost invisible and
        // then grows.
        view.measure(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        view.getMeasuredWidth();

        view.getLayoutParams().width = 1;
        view.setVisibility(View.VISIBLE);
        Animation a = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                // The width grows 1000 pixels per unit of interpolated time, so it is 500 at the
                // halfway point. At the end it becomes MATCH_PARENT, letting the layout fill its
                // parent whatever its real size is.
                view.getLayoutParams().width = interpolatedTime == 1
                        ? LinearLayout.LayoutParams.MATCH_PARENT
                        : (int)(1000 * interpolatedTime);
                view.requestLayout();
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };

        a.setDuration(500);
        view.startAnimation(a);
    }

    public static void collapse(final View view) {
        // The width is taken when the collapse starts. From 600, it is 450 at time 0.25. At time 1
        // the view is hidden instead, and the next expand resets the width to 1.
        final int initialWidth = view.getMeasuredWidth();

        Animation a = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                if (interpolatedTime == 1) {
                    view.setVisibility(View.GONE);
                } else {
                    view.getLayoutParams().width = initialWidth - (int)(initialWidth * interpolatedTime);
                    view.requestLayout();
                }
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };

        a.setDuration(500);
        view.startAnimation(a);
    }

    @Override
    public void afterResponse(boolean isLogin, int requestCode) {
        // Only a successful login sends the post. The field still holds the text, because the
        // login path did not clear it.
        if (isLogin) {
            sendPost();
        }
    }

    public static void updateListData(Post post) {

        if (oInstance != null) {
            // The lookup uses Post's equals, so an edited copy of a post finds its old position
            // and replaces it there. Nothing happens when there is no instance or no matching
            // post.
            int index = oInstance.posts.indexOf(post);
            if (index >= 0) {

                oInstance.posts.remove(index);
                oInstance.posts.add(index, post);
                oInstance.postAdapter.notifyDataSetChanged();
            }
        }
    }
}
