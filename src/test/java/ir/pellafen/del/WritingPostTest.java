/*
 * Checks sending posts from the home tabs and reporting posts. write expands a tab's send box,
 * types the text and taps send. The tests then wait for the app's dialogs, toasts or reloaded
 * lists, and compare them with what the stub server stored. There a sent post keeps the tab's
 * section and its text comes back wrapped in bold tags. check takes the network away through
 * Robolectric's ConnectivityManager shadow so the send fails. It then restores the network and
 * taps the retry button.
 */
package ir.pellafen.del;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;

import ir.pellafen.del.post_lists.DelListFrag;
import ir.pellafen.del.post_lists.HadisListFrag;
import ir.pellafen.del.post_lists.MonasebatListFrag;
import ir.pellafen.del.post_lists.TalkListFrag;
import ir.pellafen.del.post_page.PostActivity;
import ir.pellafen.del.posts.Post;

import java.util.List;
import java.util.function.Supplier;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Jobs: send a post from a home tab's send box; report a post from a row and from the post page. */
public class WritingPostTest extends AccountSteps {

    /**
     * Works on the tab's root view, so the tab must already be attached; getView is null
     * otherwise.
     */
    static void write(Fragment tab, String text) {
        View box = tab.getView();
        box.findViewById(R.id.expandable).performClick();
        ((TextView) box.findViewById(R.id.post_text)).setText(text);
        box.findViewById(R.id.send).performClick();
    }

    @Test
    public void sendPostLoggedOutLogsInFirst() throws Exception {
        home();
        DelListFrag tab = DelListFrag.oInstance;
        write(tab, "  ");
        // Whitespace-only text is refused with a toast and leads to no login.
        assertEquals("لطفا متن پست را وارد نمایید.", ShadowToast.getTextOfLatestToast());

        write(tab, "یک پست تازه");
        logIn("maryam", "maryam123");
        waitUntil("the success dialog", () -> shownText().equals("پست شما با موفقیت ثبت شد."));
        // The post tops the list because the server lists a section newest id first and each new
        // post takes the next id.
        waitUntil("the reloaded list", () -> tab.posts.get(0).text.equals("<b>یک پست تازه</b>"));
        assertEquals("maryam", tab.posts.get(0).name);
        JSONObject post = find("posts", "text", "<b>یک پست تازه</b>");
        assertEquals("maryam", post.getString("author"));
        assertEquals("del", post.getString("section"));
    }

    /** Each writable tab sends into its own section; a send that fails offline shows the retry box, which sends it. */
    @Test
    public void writableTabsSendIntoTheirSectionsAndRetry() throws Exception {
        home().findViewById(R.id.login).performClick();
        logIn("sara", "sara123");
        // Each supplier reads the list through the static instance on every call, so the waits see
        // the list as it stands after a reload.
        check(DelListFrag.oInstance, () -> DelListFrag.oInstance.posts, "del");
        check(HadisListFrag.oInstance, () -> HadisListFrag.oInstance.posts, "hadis");
        check(TalkListFrag.oInstance, () -> TalkListFrag.oInstance.posts, "talk");
        check(MonasebatListFrag.oInstance, () -> MonasebatListFrag.oInstance.posts, "monasebat");
    }

    static void check(Fragment tab, Supplier<List<Post>> posts, String section) throws Exception {
        ConnectivityManager network = (ConnectivityManager) tab.getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = network.getActiveNetworkInfo();
        // A null active network makes the app see no connection; the saved info is put back before
        // the retry.
        shadowOf(network).setActiveNetworkInfo(null);
        write(tab, "پست " + section);
        waitUntil("the retry box", () -> tab.getView().findViewById(R.id.messageBox).getVisibility() == View.VISIBLE);
        shadowOf(network).setActiveNetworkInfo(online);
        tab.getView().findViewById(R.id.restart).performClick();
        // The retry must resend the same text, which then leads the reloaded list of that section.
        waitUntil("the reloaded " + section + " list", () -> posts.get().get(0).text.equals("<b>پست " + section + "</b>"));
        assertEquals(section, find("posts", "text", "<b>پست " + section + "</b>").getString("section"));
    }

    @Test
    public void reportFromRowAndPostPage() throws Exception {
        FirstActivity home = home();
        delRow(0).findViewById(R.id.report).performClick();
        assertEquals("آیا این پست را به عنوان یک پست نامناسب گزارش می دهید؟", shownText());
        shown().findViewById(R.id.btn_yes).performClick();
        waitUntil("the success dialog", () -> shownText().equals("پست مربوطه با موفقیت گزارش داده شد."));
        // A reset always empties the reports, so the report just sent is the only one.
        assertEquals(1, server().getJSONArray("reports").length());
        assertEquals(132, find("reports", "post", 132).getInt("post"));

        // Row 1 is post 131, reported this time from its own page.
        PostActivity page = openPost(home, 1);
        page.findViewById(R.id.report).performClick();
        shown().findViewById(R.id.btn_yes).performClick();
        waitUntil("the success dialog", () -> shownText().equals("پست مربوطه با موفقیت گزارش داده شد."));
        assertEquals(131, find("reports", "post", 131).getInt("post"));
    }
}
