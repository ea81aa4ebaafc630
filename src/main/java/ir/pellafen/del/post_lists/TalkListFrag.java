/*
 * Shows a server-fed list of "talk" posts and lets the user write a new post, report one, pull for
 * newer posts and scroll for older ones. Every network call is a GetJsonTask with this fragment as
 * callback, and its request code picks the branch in handleJSON and onFailRequest: 0 full list, 1
 * newer posts, 2 older posts, 3 report, 4 send. The posts field is shared by handleJSON, the
 * listeners set up in rebuildFrag and the static updateListData. rebuildFrag runs only after a
 * code 0 reply, and it assigns postList, refreshLayout and postAdapter, which the code 1 and 2
 * branches then use.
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
 * Serves as the network callback for its own requests, as the login listener for AuthHandler, and
 * as the report target handed to PostListAdapter.
 */
public class TalkListFrag extends Fragment implements Callback, LoginListener, Reportable {

    private SwipeRefreshLayout refreshLayout;
    private EndlessListView postList;
    FragmentManager fragmentManager;
    public PostListAdapter postAdapter;
    View rootView;
    /**
     * Set to the fragment whose view was created most recently, so updateListData can reach the
     * live list without holding a reference.
     */
    public static TalkListFrag oInstance;
    private ImageView sendButton;
    /**
     * Sent as "p" in every parameter list built by getParams.
     */
    public final String parameter = "talk";
    EditText postText;
    AuthHandler auth;

    /**
     * Index 0 holds the post whose id is used to ask for newer posts, and the last index holds the
     * id used to ask for older ones.
     */
    public ArrayList<Post> posts = new ArrayList<>();

    public static TalkListFrag newInstance() {
        return new TalkListFrag();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        oInstance = this;
        rootView = inflater.inflate(R.layout.messages_page, container, false);
        fragmentManager = getFragmentManager();
        // The first load runs only while attached, as getParams and the task both need the
        // activity; its waiting indicator is cleared at the top of handleJSON or by onFailRequest.
        if (getActivity() != null) {
            WaitingHandler.handleStartWaiting(rootView);
            new GetJsonTask(this, "list", getActivity(), 0, "get", getParams()).execute();
        }
        rootView.findViewById(R.id.send_post).setVisibility(View.VISIBLE);
        // Toggles the compose area with the width animations below, based on whether it is visible
        // right now.
        rootView.findViewById(R.id.expandable).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                View sendLay = rootView.findViewById(R.id.send_lay);
                if (sendLay.getVisibility() == View.VISIBLE) {
                    collapse(sendLay);
                }
                else {
                    expand(sendLay);
                }
            }
        });
        postText = (EditText) rootView.findViewById(R.id.post_text);
        sendButton = (ImageView) rootView.findViewById(R.id.send);
        postText.addTextChangedListener(new TextWatcher() {
            // Only the icon changes here: whitespace-only text such as "   " trims to empty and
            // keeps the plain icon.
            public void afterTextChanged(Editable s) {
                if (postText.getText().toString().trim().equals("")) {
                            sendButton.setImageResource(R.drawable.send_post);
                }
                else {
                            sendButton.setImageResource(R.drawable.send_post_h);
                        }
                    }
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });
        // The listener passed is this fragment, so a successful login lands in afterResponse,
        // which sends the post that was waiting.
        auth = new AuthHandler(getActivity(), this, 1);
        rootView.findViewById(R.id.send).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Trimmed text is checked before login, so an empty post never opens the login
                // page; a logged-out user's text stays in the field until afterResponse calls
                // sendPost.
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

    /**
     * The field is cleared before the request, so the text is gone from the screen even if the
     * send fails. The body is wrapped in bold tags, passed through TextUtils.normalized, and
     * appended to a fresh getParams list as "text"; the reply comes back as code 4.
     */
    protected void sendPost() {
        String text = postText.getText().toString().trim();
        postText.setText("");
        ArrayList<NameValuePair> params = getParams();
        params.add(new BasicNameValuePair("text", TextUtils.normalized("<b>" + text + "</b>")));
        WaitingHandler.handleStartWaiting(rootView);
        new GetJsonTask(this, "send_post", getActivity(), 4, "post", params).execute();
    }

    @Override
    public void handleJSON(String jsonStr, int requestCode) throws JSONException, StringIndexOutOfBoundsException {
        WaitingHandler.handleSuccessRequest(rootView);
        if (requestCode == 0) {
            JSONArray jsonArr = new JSONArray(jsonStr.substring(jsonStr.indexOf("["), jsonStr.lastIndexOf("]") + 1));
            // The list is replaced, not merged, and posts equal to one already added by
            // Post.equals are skipped.
            posts = new ArrayList<>();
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
                Post post = new Post(name, dbId, desc, rateCount, date, commentsCount, color, fav, type);
                if (!posts.contains(post)) {
                    posts.add(post);
                }
            }
            // The adapter and the refresh and load-more listeners are wired on every full list, an
            // empty one too, so a pull can still ask for newer posts.
            rebuildFrag();
            // On the first recorded load the newest id is stored and the flag is set through the
            // one-argument setter. Later, each stored id only moves forward: with 40 stored and a
            // newest id of 42 both become 42, while a newest id of 38 leaves them at 40.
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
                    long oldLocalLastID = Settings.getFirstTalk(getActivity());
                    if (lastLocalId > oldLocalLastID) {
                        Settings.setFirstTalk(getActivity(), lastId);
                    }
                }
            }
        }
        if (requestCode == 1) {
            // Newer posts go in at index 0 so the list keeps its order, and the adapter gets the
            // whole list again.
            JSONArray jsonArr = new JSONArray(jsonStr.substring(jsonStr.indexOf("["), jsonStr.lastIndexOf("]") + 1));
            refreshLayout.setRefreshing(false);
            ArrayList<Post> newPosts = Post.parsePostsFromJson(jsonArr);
            posts.addAll(0, newPosts);
            postAdapter.setData(posts);
        } else if (requestCode == 2) {
            // An empty page removes the load-more listener so scrolling sends no more requests;
            // loadMoreCompleat runs in both cases to end the footer state.
            JSONArray jsonArr = new JSONArray(jsonStr.substring(jsonStr.indexOf("["), jsonStr.lastIndexOf("]") + 1));
            ArrayList<Post> oldPosts = Post.parsePostsFromJson(jsonArr);
            if (oldPosts.size() == 0) {
                postList.setOnLoadMoreListener(null);
                Toast.makeText(getActivity(), "مورد دیگری وجود ندارد.", Toast.LENGTH_SHORT).show();
            } else {
                postAdapter.addItems(oldPosts);
            }
            postList.loadMoreCompleat();
        } else if (requestCode == 3) {
            // Nothing is shown when "success" is missing or false.
            jsonStr = jsonStr.substring(jsonStr.indexOf("{"), jsonStr.lastIndexOf("}") + 1);
            JSONObject jsonObj = new JSONObject(jsonStr);
            boolean success = jsonObj.optBoolean("success");
            if (success) {
                OkDialog.getInstance(getActivity(), "پست مربوطه با موفقیت گزارش داده شد.").show();
            }
        } else if (requestCode == 4) {
            // The server message and the success dialog can both appear. On success a full code 0
            // reload follows, which rebuilds the adapter and shows the new post.
            jsonStr = jsonStr.substring(jsonStr.indexOf("{"), jsonStr.lastIndexOf("}") + 1);
            JSONObject jsonObj = new JSONObject(jsonStr);
            String message = jsonObj.optString("m");
            boolean success = jsonObj.optBoolean("success");

            if (!message.equals("")) {
                OkDialog.getInstance(getActivity(), message).show();
            }
            if (success) {
                OkDialog.getInstance(getActivity(), "پست شما با موفقیت ثبت شد.").show();
                WaitingHandler.handleStartWaiting(rootView);
                new GetJsonTask(this, "list", getActivity(), 0, "get", getParams()).execute();
            }
        }
    }

    /**
     * Builds a new adapter over the current posts list on each call and does nothing when
     * detached. Both listeners read the posts field when they fire, so they see the list that
     * handleJSON put there last.
     */
    public void rebuildFrag() {
        if (getActivity() != null) {
            postAdapter = new PostListAdapter(getActivity(), R.layout.post_list_item, posts, this, true, false);
            postList = (EndlessListView) rootView.findViewById(R.id.post_list);
            postList.setAdapter(postAdapter);
            postList.setOnLoadMoreListener(new EndlessListView.OnLoadMoreListener() {
                @Override
                public boolean onLoadMore() {
                    // With no posts the request asks for "next_list/-1"; otherwise it asks for
                    // posts after the last item's id, replied as code 2.
                    long firstId = -1;
                    if (posts.size() > 0) {
                        firstId = posts.get(posts.size() - 1).dbId;
                    }
                    if (getActivity() != null) {
                        new GetJsonTask(TalkListFrag.this, "next_list/" + firstId, getActivity(), 2, "get", getParams()).execute();
                    }
                    return true;
                }
            });
            refreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.postRefreshLayout);
            refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    // With no posts the refresh asks for "list/0"; otherwise it sends the first
                    // post's id, replied as code 1.
                    long lastId = 0;
                    if (posts.size() > 0) {
                        lastId = posts.get(0).dbId;
                    }
                    new GetJsonTask(TalkListFrag.this, "list/" + lastId, getActivity(), 1, "get", getParams()).execute();
                }
            });

            refreshLayout.setColorSchemeResources(R.color.GREEN_APP, R.color.MAIN_COLOR, R.color.RED_HEAD_FOOT, R.color.GRAY_APP);
        }
    }

    /**
     * A new list is built on each call, so sendPost can add "text" without affecting other
     * requests. It holds "p", the app versionCode as "v" (0 if the package lookup fails) and the
     * SDK level as "a".
     */
    protected ArrayList<NameValuePair> getParams() {

        ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("p", parameter));
        int currentVersion = 0;
        try {
            currentVersion = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        params.add(new BasicNameValuePair("v", "" + currentVersion));
        int version = Build.VERSION.SDK_INT;
        params.add(new BasicNameValuePair("a", "" + version));

        return params;
    }

    @Override
    public void sendReport(long postId) {
        WaitingHandler.handleStartWaiting(rootView);
        // The report request carries no parameter list; its reply is handled as code 3.
        new GetJsonTask(this, "report_post/" + postId, getActivity(), 3, "get").execute();
    }

    @Override
    public void onFailRequest(int requestCode, GetJsonTask getJsonTask) {
        // Initial load, report and send failures go through WaitingHandler; refresh and load-more
        // only reset their own indicators.
        if (requestCode == 0 || requestCode == 3 || requestCode == 4) { // initial load, send report or send post
            WaitingHandler.handleFailRequest(getActivity(), rootView, getJsonTask);
        }else if (requestCode == 1) { // pull down
            refreshLayout.setRefreshing(false);
            Toast.makeText(getActivity(), "خطا در اتصال به اینترنت", Toast.LENGTH_SHORT).show();
        }else if (requestCode == 2) { // load more
            postList.loadMoreCompleat();
            Toast.makeText(getActivity(), "خطا در اتصال به اینترنت", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The view starts 1 px wide and grows by 1000 px times the interpolated time over 500 ms, so
     * it is 500 px wide at t = 0.5; the last frame sets MATCH_PARENT.
     */
    public static void expand(final View v) {
        v.measure(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        v.getLayoutParams().width = 1;
        v.setVisibility(View.VISIBLE);
        Animation a = new Animation()
        {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                v.getLayoutParams().width = interpolatedTime == 1
                        ? ViewGroup.LayoutParams.MATCH_PARENT
                        : (int)(1000 * interpolatedTime);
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
     * Shrinks from the measured width toward zero: a view 800 px wide is 600 px at t = 0.25. At t
     * = 1 it is set to GONE rather than to width zero.
     */
    public static void collapse(final View v) {
        final int initialWidth = v.getMeasuredWidth();

        Animation a = new Animation()
        {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                if(interpolatedTime == 1){
                    v.setVisibility(View.GONE);
                }else{
                    v.getLayoutParams().width = initialWidth - (int)(initialWidth * interpolatedTime);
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
     * Swaps in the edited post at the index of the post it equals, so its place in the list is
     * kept. This does nothing when no fragment view exists or the post is absent.
     */
    public static void updateListData(Post post) {
        if (oInstance != null) {
            int index = oInstance.posts.indexOf(post);
            if (index >= 0) {
                oInstance.posts.remove(index);
                oInstance.posts.add(index, post);
                oInstance.postAdapter.notifyDataSetChanged();
            }
        }
    }
}
