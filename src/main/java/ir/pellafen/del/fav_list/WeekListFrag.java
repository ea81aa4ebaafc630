/*
 * Loads a list of posts from the server ("fav_list" with p=week), shows it in an endless list, and
 * records the newest post id that LastPostHandler later uses as its baseline. onCreateView sends
 * request code 0, handleJSON parses the reply into posts and calls rebuildFrag to attach a new
 * adapter, and sendReport sends request code 3, whose reply shows a confirmation dialog. The
 * static oInstance, set on each view creation, lets updateListData swap a changed post into the
 * shown list from elsewhere.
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

public class WeekListFrag extends Fragment implements Callback, Reportable {

    /**
     * Holds the fragment whose view was created most recently, and stays null until onCreateView
     * first runs; updateListData does nothing while it is null.
     */
    public static WeekListFrag oInstance = null;

    public static WeekListFrag newInstance() {
        return new WeekListFrag();
    }

    /**
     * Sent as the "p" request parameter by getParams.
     */
    public final String parameter = "week";
    public PostListAdapter postAdapter;
    public ArrayList<Post> posts = new ArrayList<Post>();
    View rootView;
    FragmentManager fragmentManager;
    EditText postText;
    private EndlessListView postList;
    private SwipeRefreshLayout refreshLayout;
    AuthHandler auth;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Set before the request starts, so updateListData can reach this instance even before the
        // list is loaded.
        oInstance = this;
        rootView = inflater.inflate(R.layout.messages_page, container,
                false);

        fragmentManager = getFragmentManager();

        // GetJsonTask is given the activity as its context, so without one no request is sent and
        // the view stays as inflated.
        if (getActivity() != null) {
            WaitingHandler.handleStartWaiting(rootView);
            new GetJsonTask(this, "fav_list", getActivity(), 0, "get", getParams())
                    .execute();
        }
        // The shared messages_page layout has a send-post control, which this page hides.
        rootView.findViewById(R.id.send_post).setVisibility(View.GONE);

        return rootView;

    }

    @Override
    public void handleJSON(String jsonStr, int requestCode)
            throws JSONException, StringIndexOutOfBoundsException {
        WaitingHandler.handleSuccessRequest(rootView);

        if (requestCode == 0) {
            // Keeps only the text from the first '[' to the last ']', so anything around the array
            // is ignored; a reply with no '[' or ']' makes substring throw
            // StringIndexOutOfBoundsException, which this method declares.
            JSONArray jsonArr = new JSONArray(jsonStr.substring(
                    jsonStr.indexOf("["), jsonStr.lastIndexOf("]") + 1));


            // A fresh list replaces the old one rather than extending it, so a reload never shows
            // earlier results twice.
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

                // Skips any post equal, by Post.equals, to one already added from this reply.
                if (!posts.contains(post)) {
                    posts.add(post);
                }
            }

            // An empty reply leaves the view without an adapter, because rebuildFrag is not
            // called.
            if (posts.size() > 0) {
                rebuildFrag();
            }

            // Keeps the stored id from moving backwards: if 120 is stored and the reply's first
            // post has dbId 130, 130 is stored, but if it has 110, 120 stays. The first-run branch
            // stores the id unconditionally and then calls the no-argument setter.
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
            }
        } else if (requestCode == 3) {
            // Same trimming as above, but to the outer braces of one JSON object.
            JSONObject jsonObj = new JSONObject(jsonStr.substring(jsonStr.indexOf("{"), jsonStr.lastIndexOf("}") + 1));

            // optBoolean yields false when "success" is missing, so nothing is shown then.
            if (jsonObj.optBoolean("success")) {
                OkDialog.getInstance(getActivity(), "پست مربوطه با موفقیت گزارش داده شد.").show();
            }
        }
    }

    /**
     * Builds a new adapter over the current posts on every call and turns off swipe-to-refresh; it
     * does nothing without posts or an attached activity.
     */
    public void rebuildFrag() {

        if (posts.size() > 0 && getActivity() != null) {
            postAdapter = new PostListAdapter(getActivity(),
                    R.layout.post_list_item, posts, this, true, true);

            postList = (EndlessListView) rootView
                    .findViewById(R.id.post_list);

            postList.setAdapter(postAdapter);

            refreshLayout = (SwipeRefreshLayout) rootView
                    .findViewById(R.id.postRefreshLayout);
            refreshLayout.setEnabled(false);
        }

    }

    protected ArrayList<NameValuePair> getParams() {

        ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();

        params.add(new BasicNameValuePair("p", parameter));

        return params;
    }


    @Override
    public void sendReport(long dbId) {
        WaitingHandler.handleStartWaiting(rootView);
        // Code 3 routes the reply to the report branch of handleJSON and of onFailRequest; the
        // post id is part of the request path.
        new GetJsonTask(this, "report_post/" + dbId, getActivity(), 3, "get")
                .execute();
    }

    @Override
    public void onFailRequest(int requestCode, GetJsonTask task) {
        // Codes 0 and 3 are the ones this class sends; 1 and 2 stop the refresh spinner or the
        // load-more footer.
        if (requestCode == 0 || requestCode == 3) {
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
     * Replaces the equal post at the same index, so its place in the list is kept: if the post
     * equal to it is at index 4, the new object goes to index 4 and the adapter redraws.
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
