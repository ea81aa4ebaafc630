/*
 * Shows the server's favourite posts for the month in a list and lets the user report one.
 * onCreateView starts a "fav_list" request with p=month. handleJSON turns the reply into posts,
 * shows them through rebuildFrag and moves the stored newest-message id in Settings.
 * updateListData reaches the same posts list from outside through the static oInstance.
 */
package ir.pellafen.del.fav_list;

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

/**
 * One page of the favourites pager. It loads the "month" list from the "fav_list" service and can
 * report a post. Request code 0 loads the list and code 3 reports a post. Both handleJSON and
 * onFailRequest branch on these numbers.
 */
public class MonthListFrag extends Fragment implements Callback, Reportable {

    /**
     * Sent as "p" by getParams to select the month range.
     */
    public final String parameter="month";
    AuthHandler auth;
    View rootView;
    /**
     * Swapped for a new list on each list reply; the adapter and updateListData use whichever list
     * is current.
     */
    public ArrayList<Post> posts = new ArrayList<Post>();
    public PostListAdapter postAdapter;
    private SwipeRefreshLayout refreshLayout;
    EditText postText;
    private EndlessListView postList;
    /**
     * Assigned in onCreateView, so it points at the latest view of this page for updateListData.
     */
    public static MonthListFrag oInstance;
    FragmentManager fragmentManager;


    /**
     * Returns a new instance of this fragment.
     */
    public static MonthListFrag newInstance() {
        return new MonthListFrag();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        oInstance = this;

        rootView = inflater.inflate(R.layout.messages_page, container, false);

        fragmentManager = getFragmentManager();

        // Without an attached activity the request has no context, so no load starts and the page
        // stays empty.
        if (getActivity() != null) {
            WaitingHandler.handleStartWaiting(rootView);
            new GetJsonTask(this, "fav_list", getActivity(), 0, "get", getParams()).execute();
        }

        // Posting is not offered on this page, so the send control is hidden.
        rootView.findViewById(R.id.send_post).setVisibility(View.GONE);

        return rootView;
    }

    /**
     * Receives the reply text and the code of the request that produced it. Only the text from the
     * first opening bracket to the last closing one is parsed, so "x{"success":true}\n" becomes
     * "{"success":true}". Without that bracket substring throws StringIndexOutOfBoundsException,
     * and a missing field throws JSONException.
     */
    @Override
    public void handleJSON(String data, int requestCode) throws JSONException, StringIndexOutOfBoundsException {
        // Called before parsing, so it has run even when parsing then throws.
        WaitingHandler.handleSuccessRequest(rootView);
        if (requestCode == 0) {
            //Get Post List
            JSONArray respArr = new JSONArray(data.substring(data.indexOf("["), data.lastIndexOf("]") + 1));
            // Earlier posts are dropped; the list holds only this reply.
            posts = new ArrayList<Post>();
            for (int i = 0; i < respArr.length(); i++) {
                JSONObject obj = respArr.getJSONObject(i);
                String author = obj.getString("n");
                String desc = obj.getString("de");
                String date = obj.getString("da");
                String color = obj.getString("co");
                String likeCount = obj.getString("lc");
                String commentsCount = obj.getString("cc");
                String postType = obj.getString("ty");
                long id = obj.getLong("d");
                boolean fav = obj.getBoolean("f");
                Post post = new Post(author, id, desc, likeCount, date, commentsCount, color, fav, postType);
                // Skips a post that equals one already in the list by Post.equals, so repeats in
                // the reply appear once.
                if (!posts.contains(post))
                    posts.add(post);
            }
            // An empty reply leaves the list views untouched.
            if (posts.size() > 0) {
                rebuildFrag();
            }

            // Uses the dbId of the first post in the reply. On the first run it is stored and the
            // no-argument setFirstMessage is called. Afterwards it replaces the stored id only
            // when larger: stored 50 with a first post of 70 gives 70, and with 40 it keeps 50.
            if (Settings.isFirstMessage(getActivity()) && (posts.size() > 0)) {
                long lastID = posts.get(0).dbId;
                Settings.setFirstMessage(getActivity(), lastID);
                Settings.setFirstMessage(getActivity());
            } else {
                if (posts.size() > 0) {
                    long lastID = posts.get(0).dbId;
                    long oldLastID = Settings.getFirstMessage(getActivity());
                    if (lastID > oldLastID)
                        Settings.setFirstMessage(getActivity(), lastID);


                }
            }


        } else if (requestCode == 3) {
            //Report Post
            JSONObject obj = new JSONObject(data.substring(data.indexOf("{"), data.lastIndexOf("}") + 1));
            // A reply without "success" counts as false, so no dialog appears.
            if (obj.optBoolean("success")) {
                OkDialog.getInstance(getActivity(), "پست مربوطه با موفقیت گزارش داده شد.").show();
            }
        }
    }

    /**
     * Attaches a new adapter built over the current posts to the endless list and switches off
     * swipe-to-refresh. Skipped for an empty list or when the fragment has no activity.
     */
    public void rebuildFrag() {
        if (posts.size() > 0 &&  getActivity()!=null) {
            postAdapter = new PostListAdapter(getActivity(), R.layout.post_list_item, posts, this, true, true);
            postList = (EndlessListView) rootView.findViewById(R.id.post_list);
            postList.setAdapter(postAdapter);
            refreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.postRefreshLayout);
            refreshLayout.setEnabled(false);
        }
    }


    /**
     * Builds the single parameter p=month for the list request.
     */
    protected ArrayList<NameValuePair> getParams() {
        ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("p", parameter));
        return params;
    }

    @Override
    public void sendReport(long postId) {
        String reportServicePath = "report_post";
        WaitingHandler.handleStartWaiting(rootView);
        // Code 3 routes the answer to the report branch. For example, post 42 calls
        // "report_post/42".
        new GetJsonTask(this, reportServicePath + "/" + postId, getActivity(), 3, "get").execute();
    }


    @Override
    public void onFailRequest(int requestCode, GetJsonTask task) {
        // List loads and reports use the shared waiting-view failure handling, which also gets the
        // task. Code 1 stops the refresh spinner and code 2 finishes the load-more state; each
        // also shows a short toast.
        if(requestCode == 0 || requestCode == 3){
            WaitingHandler.handleFailRequest(getActivity(),rootView,task);
        }else if (requestCode == 1) {
            refreshLayout.setRefreshing(false);
            Toast.makeText(getActivity(), "خطا در اتصال به اینترنت", Toast.LENGTH_SHORT).show();
        }else if (requestCode == 2) {
            postList.loadMoreCompleat();
            Toast.makeText(getActivity(), "خطا در اتصال به اینترنت", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Swaps in the given post at the index of its equal in the list, by Post.equals, and refreshes
     * the adapter. Nothing happens before a view exists or when no equal post is stored.
     */
    public static void updateListData(Post post){
        if(oInstance!=null) {
            int index = oInstance.posts.indexOf(post);
            if (index >= 0) {
                oInstance.posts.remove(index);
                oInstance.posts.add(index, post);
                oInstance.postAdapter.notifyDataSetChanged();
            }
        }
    }
}
