/*
 * Shows a swipe-to-refresh, endlessly scrolling list of posts fetched as JSON, and lets the user
 * report a post. Each GetJsonTask carries a request id (0 full load, 1 newer posts, 2 older posts,
 * 3 report, 4 post result), and handleJSON and onFailRequest branch on that same id. onCreateView
 * starts request 0. Its reply fills posts and calls rebuildFrag, which creates the adapter and
 * installs the refresh and load-more listeners that send requests 1 and 2. Those replies use
 * refreshLayout and postAdapter, so they depend on rebuildFrag having run first. The static
 * oInstance lets updateListData patch a post from outside the fragment.
 */
package ir.pellafen.del.post_lists;

import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import ir.pellafen.del.R;
import ir.pellafen.del.auth.AuthHandler;
import ir.pellafen.del.dialog.OkDialog;
import ir.pellafen.del.posts.Post;
import ir.pellafen.del.posts.PostListAdapter;
import ir.pellafen.del.posts.Reportable;
import ir.pellafen.del.settings.Settings;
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

public class HotListFrag extends Fragment implements Callback, Reportable {
    public final String parameter = "hot";
    /**
     * Kept so that index 0 holds the id sent by refresh and the last element holds the id sent by
     * load-more.
     */
    public ArrayList<Post> posts = new ArrayList<>();
    public PostListAdapter postAdapter;
    /**
     * Set in onCreateView to the most recently created view's fragment and read only by
     * updateListData.
     */
    public static HotListFrag oInstance;
    View rootView;
    private EndlessListView postList;
    private SwipeRefreshLayout refreshLayout;
    AuthHandler auth;
    EditText postText;
    FragmentManager fragmentManager;

    public static HotListFrag newInstance() {
        return new HotListFrag();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Stored before the request is sent, so updateListData can reach this fragment while the
        // list is still loading.
        oInstance = this;
        rootView = inflater.inflate(R.layout.messages_page, container, false);
        fragmentManager = getFragmentManager();

        if (getActivity() != null) {
            WaitingHandler.handleStartWaiting(rootView);
            // Sent only while attached, because getParams and the task both need the activity.
            new GetJsonTask(this, "list", getActivity(), 0, "get", getParams()).execute();
        }

        rootView.findViewById(R.id.send_post).setVisibility(View.GONE);

        return rootView;
    }

    @Override
    public void handleJSON(String jsonStr, int requestId) throws JSONException, StringIndexOutOfBoundsException {
        WaitingHandler.handleSuccessRequest(rootView);
        if (requestId == 0) {
            // Keeps the text from the first '[' through the last ']', so a reply like ok[1,2]
            // parses as [1,2]; a reply without brackets makes substring throw
            // StringIndexOutOfBoundsException, which this method declares.
            JSONArray jsonArr = new JSONArray(jsonStr.substring(jsonStr.indexOf("["), jsonStr.lastIndexOf("]") + 1));
            // A fresh list replaces everything, so a reload after request 4 does not append to
            // stale posts.
            posts = new ArrayList<>();

            for (int i = 0; i < jsonArr.length(); i++) {
                JSONObject postJson = jsonArr.getJSONObject(i);
                String name = postJson.getString("n");
                String desc = postJson.getString("de");
                String date = postJson.getString("da");
                String color = postJson.getString("co");
                String likeCount = postJson.getString("lc");
                String commentsCount = postJson.getString("cc");
                String type = postJson.getString("ty");
                long dbId = postJson.getLong("d");
                boolean fav = postJson.getBoolean("f");
                Post newPost = new Post(name, dbId, desc, likeCount, date, commentsCount, color, fav, type);
                // Membership is decided by Post.equals, so duplicates in one reply are added once.
                if (!posts.contains(newPost))
                    posts.add(newPost);
            }

            // An empty reply binds the adapter, load-more and refresh listeners too, so a pull can
            // still ask for newer posts.
            rebuildFrag();

            // On the first stored run, the id of posts.get(0) is saved and the no-argument call is
            // made. After that, the saved id only rises: with 120 saved, a newest id of 130 stores
            // 130, while 110 leaves 120.
            if (Settings.isFirstMessage(getActivity()) && posts.size() > 0) {
                long lastId = posts.get(0).dbId;
                Settings.setFirstMessage(getActivity(), lastId);
                Settings.setFirstMessage(getActivity());
            } else if (posts.size() > 0) {
                long lastId = posts.get(0).dbId;
                long oldLastID = Settings.getFirstMessage(getActivity());
                if (lastId > oldLastID)
                    Settings.setFirstMessage(getActivity(), lastId);
            }
        }

        if (requestId == 1) {
            JSONArray jsonArr = new JSONArray(jsonStr.substring(jsonStr.indexOf("["), jsonStr.lastIndexOf("]") + 1));
            refreshLayout.setRefreshing(false);
            ArrayList<Post> newPosts = Post.parsePostsFromJson(jsonArr);
            // Newer posts go in at index 0, so the next refresh sends the newest known id.
            posts.addAll(0, newPosts);
            postAdapter.setData(posts);
        } else if (requestId == 2) {
            // on load more...!
            JSONArray jsonArr = new JSONArray(jsonStr.substring(jsonStr.indexOf("["), jsonStr.lastIndexOf("]") + 1));
            ArrayList<Post> oldPosts = Post.parsePostsFromJson(jsonArr);

            // check end list...
            if (oldPosts.size() == 0) {
                // Removing the listener stops further load-more requests after an empty page.
                postList.setOnLoadMoreListener(null);
                Toast.makeText(getActivity(), "مورد دیگری وجود ندارد.", Toast.LENGTH_SHORT).show();
            } else {
                postAdapter.addItems(oldPosts);
            }

            // Called for both empty and non-empty pages so the list leaves its loading state.
            postList.loadMoreCompleat();
        } else if (requestId == 3) {
            // Same trimming as for arrays, but between the first '{' and the last '}'.
            JSONObject jsonObj = new JSONObject(jsonStr.substring(jsonStr.indexOf("{"), jsonStr.lastIndexOf("}") + 1));
            boolean success = jsonObj.optBoolean("success");
            if (success) {
                OkDialog.getInstance(getActivity(), "پست مربوطه با موفقیت گزارش داده شد.").show();
            }
        } else if (requestId == 4) {
            JSONObject jsonObj = new JSONObject(jsonStr.substring(jsonStr.indexOf("{"), jsonStr.lastIndexOf("}") + 1));
            String message = jsonObj.optString("m");
            boolean success = jsonObj.optBoolean("success");
            // A non-empty server message is shown on its own; success additionally shows a
            // confirmation and reloads the whole list through request 0.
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
     * Each call builds a new adapter over the current posts list and replaces both listeners, so
     * it is safe to repeat after every full reload.
     */
    public void rebuildFrag() {
        if (getActivity() != null) {
            postAdapter = new PostListAdapter(getActivity(), R.layout.post_list_item, posts, this, true, true);
            postList = (EndlessListView) rootView.findViewById(R.id.post_list);
            postList.setAdapter(postAdapter);

            postList.setOnLoadMoreListener(new EndlessListView.OnLoadMoreListener() {
                @Override
                public boolean onLoadMore() {
                    // With an empty list this sends next_list/-1; with ids 130, 125, 118 in order
                    // it sends next_list/118.
                    long firstId = -1;
                    if (posts.size() > 0)
                        firstId = posts.get(posts.size() - 1).dbId;
                    if (getActivity() != null) {
                        new GetJsonTask(HotListFrag.this, "next_list/" + firstId, getActivity(), 2, "get", getParams()).execute();
                    }
                    // Always reports true after sending, including when no request went out
                    // because the fragment was detached.
                    return true;
                }
            });

            refreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.postRefreshLayout);
            refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    // Refresh asks for posts after posts.get(0), or list/0 when the list is empty.
                    long lastId = 0;
                    if (posts.size() > 0)
                        lastId = posts.get(0).dbId;
                    // The refresh spinner is cleared by the reply to request 1 or by code 1 in
                    // onFailRequest.
                    new GetJsonTask(HotListFrag.this, "list/" + lastId, getActivity(), 1, "get", getParams()).execute();
                }
            });

            refreshLayout.setColorSchemeResources(R.color.GREEN_APP, R.color.MAIN_COLOR, R.color.RED_HEAD_FOOT, R.color.GRAY_APP);

        }
    }

    protected ArrayList<NameValuePair> getParams() {
        ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
        //---------------------------------------------------------------
        // param 0 is list type
        params.add(new BasicNameValuePair("p", "hot"));
        //---------------------------------------------------------------
        // param 1 is version_code
        int currentVersion = 0;
        try {
            // If the package lookup fails, v is sent as 0.
            currentVersion = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        params.add(new BasicNameValuePair("v", currentVersion + ""));
        //---------------------------------------------------------------
        // param 2 is android_version
        int version = Build.VERSION.SDK_INT;
        // For example, a device on SDK level 21 sends a=21.
        params.add(new BasicNameValuePair("a", version + ""));
        //---------------------------------------------------------------

        return params;
    }

    @Override
    public void sendReport(long postId) {
        WaitingHandler.handleStartWaiting(rootView);

        // No parameter list is passed, so the report request carries none of the values from
        // getParams.
        new GetJsonTask(this, "report_post/" + postId, getActivity(), 3, "get").execute();
    }

    @Override
    public void onFailRequest(int code, GetJsonTask task) {
        // Full loads and reports go through WaitingHandler, which receives the task so it can
        // handle the failed request. Refresh and load-more instead clear their own progress state
        // and show a toast.
        if (code == 0 || code == 3) {
            WaitingHandler.handleFailRequest(getActivity(), rootView, task);
        } else if (code == 1) {
            refreshLayout.setRefreshing(false);
            Toast.makeText(getActivity(), "خطا در اتصال به اینترنت", Toast.LENGTH_SHORT).show();
        } else if (code == 2) {
            postList.loadMoreCompleat();
            Toast.makeText(getActivity(), "خطا در اتصال به اینترنت", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Swaps in the item at the index where indexOf finds an equal post, keeping the item's
     * position. It does nothing if no fragment view was created or no equal post is listed.
     */
    public static void updateListData(Post item) {
        if (oInstance != null) {
            int index = oInstance.posts.indexOf(item);
            if (index >= 0) {
                oInstance.posts.remove(index);
                oInstance.posts.add(index, item);
                oInstance.postAdapter.notifyDataSetChanged();
            }
        }
    }

}
