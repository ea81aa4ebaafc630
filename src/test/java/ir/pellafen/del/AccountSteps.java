/*
 * Shared steps over Robolectric's dialog list and the stub server's state. The dialog helpers read
 * the most recently shown dialog, so each step must run right after the click that opens the
 * dialog it needs. The server helpers re-read and parse the whole state on every call, so each
 * gives a fresh snapshot.
 */
package ir.pellafen.del;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import ir.pellafen.del.post_lists.DelListFrag;
import ir.pellafen.del.post_page.PostActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/** Steps a user takes in the account and writing tests: dialogs, the login form, the home screen. */
public abstract class AccountSteps extends AppTest {

    static Dialog shown() {
        // Returns the latest dialog even if it has since been dismissed, or null when none was
        // shown.
        return ShadowDialog.getLatestDialog();
    }

    /** The message of the OkDialog or YesNoDialog shown last. */
    static String shownText() {
        // Returns "" when there is no dialog or the latest one has no title view.
        View title = shown() == null ? null : shown().findViewById(R.id.title);
        return title == null ? "" : text(title);
    }

    static String text(View view) {
        // Throws ClassCastException if the view is not a TextView.
        return ((TextView) view).getText().toString();
    }

    /** Fills the login dialog and sends it. */
    static Dialog submitLogin(Dialog login, String username, String password, boolean remember) {
        type(login, R.id.username, username);
        type(login, R.id.password, password);
        ((CheckBox) login.findViewById(R.id.remember)).setChecked(remember);
        // The box is set either way before the click, so a ticked state left from an earlier login
        // can't carry over.
        login.findViewById(R.id.login).performClick();
        return login;
    }

    /** Logs in with the login dialog shown last; the dialog closes on success. */
    static void logIn(String username, String password) {
        // Requires the login dialog to be the last one shown.
        Dialog login = submitLogin(shown(), username, password, false);
        waitUntil("the login", () -> !login.isShowing());
    }

    /** The home screen, with the del tab's list loaded. */
    static FirstActivity home() {
        FirstActivity home = Robolectric.buildActivity(FirstActivity.class).setup().get();
        // The fragment's static instance may still belong to an earlier screen, so it must belong
        // to this one and have its adapter before the list counts as loaded.
        waitUntil("the del list", () -> DelListFrag.oInstance.getActivity() == home
                && DelListFrag.oInstance.postAdapter != null);
        return home;
    }

    /** The row of the del tab's list at the given place. */
    static View delRow(int position) {
        DelListFrag frag = DelListFrag.oInstance;
        // Builds a fresh row view from the adapter with no convertView rather than taking the row
        // on screen; its click behavior still comes from the adapter.
        return frag.postAdapter.getView(position, null, (ViewGroup) frag.getView().findViewById(R.id.post_list));
    }

    /** The post page, opened by tapping the del tab's row at the given place, with its post loaded. */
    static PostActivity openPost(FirstActivity home, int position) {
        delRow(position).performClick();
        // The started Intent is built into a real activity by hand.
        PostActivity page = Robolectric.buildActivity(PostActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
        // The wait view hides once the post has loaded.
        waitUntil("the post page", () -> page.findViewById(R.id.wait).getVisibility() == View.GONE);
        return page;
    }

    static boolean liked(View heart) {
        // The liked state is read from the resource the heart's drawable was created from.
        return shadowOf(((ImageView) heart).getDrawable()).getCreatedFromResId() == R.drawable.fav_h;
    }

    /** The likers of a post or comment ("posts" or "comments") on the server. */
    static String likes(String list, long id) {
        try {
            // Checked exceptions, including the one from a missing item, are rethrown unchecked so
            // this can be called inside a lambda.
            return find(list, "id", id).getJSONArray("likes").toString();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    static JSONObject server() throws Exception {
        return new JSONObject(StubServer.state());
    }

    /** The item of a list in the server's state whose key has the given value. */
    static JSONObject find(String list, String key, Object value) throws Exception {
        JSONArray items = server().getJSONArray(list);
        for (int i = 0; i < items.length(); i++) {
            // Both sides go through String.valueOf, so a long id 7 matches a JSON number 7 or the
            // string "7", and the first match wins. Every item must have the key, or get throws
            // JSONException.
            if (String.valueOf(items.getJSONObject(i).get(key)).equals(String.valueOf(value))) {
                return items.getJSONObject(i);
            }
        }
        return null;
    }
}
