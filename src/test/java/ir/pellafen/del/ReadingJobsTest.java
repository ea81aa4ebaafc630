/*
 * Drives the app's reading screens under Robolectric against a stub HTTP server and checks that
 * each list shows exactly what the server returns for the same query. Each test builds an activity
 * and waits for its adapter. It then compares the shown post ids or user names with those parsed
 * from direct calls. Those calls go through api, an anonymous GET, or asUser, which logs in and
 * POSTs as if from another device to create posts and comments. Data a screen should show must be
 * created before the screen loads or before a pull. The touch helpers below stand in for a finger
 * on lists, the refresh layout, the pager and the search dialog.
 */
package ir.pellafen.del;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import ir.pellafen.del.dialog.TextDialog;
import ir.pellafen.del.fav_list.FavsActivity;
import ir.pellafen.del.post_lists.DelListFrag;
import ir.pellafen.del.post_lists.HadisListFrag;
import ir.pellafen.del.post_lists.HotListFrag;
import ir.pellafen.del.post_lists.MonasebatListFrag;
import ir.pellafen.del.post_lists.TalkListFrag;
import ir.pellafen.del.post_page.PostActivity;
import ir.pellafen.del.post_page.SearchPostsActivity;
import ir.pellafen.del.post_page.UserPostsActivity;
import ir.pellafen.del.posts.Post;
import ir.pellafen.del.settings.Settings;
import ir.pellafen.del.user_pages.AllTimeListFrag;
import ir.pellafen.del.user_pages.MonthListFrag;
import ir.pellafen.del.user_pages.SearchUserActivity;
import ir.pellafen.del.user_pages.UsersActivity;
import ir.pellafen.del.user_pages.WeekListFrag;

import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The reading jobs against the server in stubs/. */
public class ReadingJobsTest extends AppTest {

    @Test
    public void homeTabsLoadSwitchAndDrawer() throws Exception {
        // The default tab is stored before FirstActivity is built, so the pager must open on index
        // 1, the second of the five tabs.
        Settings.setDefaultTab(RuntimeEnvironment.getApplication(), 1);
        FirstActivity home = Robolectric.buildActivity(FirstActivity.class).setup().get();
        ViewPager pager = home.findViewById(R.id.pager);
        assertEquals(1, pager.getCurrentItem());
        // The fragments are read through their static oInstance fields, in pager order, so tabs[i]
        // lines up with names[i] and with headers[i] below.
        Fragment[] tabs = {MonasebatListFrag.oInstance, HadisListFrag.oInstance, TalkListFrag.oInstance,
                DelListFrag.oInstance, HotListFrag.oInstance};
        String[] names = {"monasebat", "hadis", "talk", "del", "hot"};
        for (int i = 0; i < 5; i++) {
            ListView list = tabs[i].getView().findViewById(R.id.post_list);
            waitUntil(names[i] + " list", () -> list.getAdapter() != null);
            // Each tab's list must match the server's list for that tab's p value; the name is the
            // failure message.
            assertEquals(names[i], ids(api("list", "p=" + names[i])), shownIds(list));
        }
        int[] headers = {R.id.monasebat, R.id.hadis, R.id.talk, R.id.del, R.id.hot};
        frames(home, 600);
        // Header index 1 is the selected tab here, so it alone must have the taller height.
        assertHeights(home, headers, 1);
        home.findViewById(R.id.del).performClick();
        frames(home, 600);
        // The del header is index 3 in headers, so tapping it must move the pager to page 3 and
        // enlarge that header.
        assertEquals(3, pager.getCurrentItem());
        assertHeights(home, headers, 3);
        // A rightward drag goes to the page before, 3 to 2.
        swipeRight(pager);
        frames(home, 600);
        assertEquals(2, pager.getCurrentItem());
        assertHeights(home, headers, 2);

        // The same menu button both opens and closes the right-hand drawer; the second click must
        // close it.
        home.findViewById(R.id.action_right_menu).performClick();
        frames(home, 600);
        assertTrue(home.getmDrawerLayout().isDrawerOpen(Gravity.RIGHT));
        home.findViewById(R.id.action_right_menu).performClick();
        frames(home, 600);
        assertFalse(home.getmDrawerLayout().isDrawerOpen(Gravity.RIGHT));

        // The home button in UsersActivity must start FirstActivity and finish its own screen.
        UsersActivity users = Robolectric.buildActivity(UsersActivity.class).setup().get();
        users.findViewById(R.id.home).performClick();
        Intent back = shadowOf(users).getNextStartedActivity();
        assertEquals(FirstActivity.class.getName(), back.getComponent().getClassName());
        assertTrue(users.isFinishing());
    }

    @Test
    public void postListRetryRefreshAndPaging() throws Exception {
        // The server is stopped before home is built, so the first load of the del list fails and
        // the retry box appears.
        StubServer.stop();
        FirstActivity home = Robolectric.buildActivity(FirstActivity.class).setup().get();
        View page = DelListFrag.oInstance.getView();
        ListView list = page.findViewById(R.id.post_list);
        waitUntil("the retry box", () -> page.findViewById(R.id.messageBox).getVisibility() == View.VISIBLE);
        // The server must be up again before restart is pressed, or the retry would fail too.
        StubServer.start();
        page.findViewById(R.id.restart).performClick();
        waitUntil("the del list", () -> list.getAdapter() != null);
        assertEquals(ids(api("list", "p=del")), shownIds(list));
        assertEquals(View.GONE, page.findViewById(R.id.wait).getVisibility());

        // send_post answers with JSON whose "d" is the new post's id.
        long fresh = new JSONObject(asUser("sara", "send_post", "p=del&text=" + enc("<b>تازه</b>"))).getLong("d");
        SwipeRefreshLayout refresh = page.findViewById(R.id.postRefreshLayout);
        pull(refresh);
        // A count of 11 means the refresh added exactly one row on top of a first page of ten,
        // with no duplicates.
        waitUntil("the newer post", () -> list.getAdapter().getCount() == 11);
        assertEquals(fresh, (long) shownIds(list).get(0));
        assertFalse(refresh.isRefreshing());

        // The expected older page is the server's next_list after the id of row 10, the last row
        // shown, fetched before scrolling so it matches what the list will ask for.
        List<Long> all = ids(api("next_list/" + shownIds(list).get(10), "p=del"));
        scrollToEnd(list);
        // If the second scroll sent another request, extra rows would follow the first older page
        // and the comparison below would fail.
        scrollToEnd(list); // while the page loads, the list must not ask again
        waitUntil("the older page", () -> list.getAdapter().getCount() > 11);
        frames(home, 100);
        assertEquals(all, shownIds(list).subList(11, list.getAdapter().getCount()));
        scrollToEnd(list);
        // Once the server has nothing older, scrolling shows the end toast; a further scroll must
        // not show it again, so the toast count stays unchanged.
        waitUntil("the end toast", () -> "مورد دیگری وجود ندارد.".equals(ShadowToast.getTextOfLatestToast()));
        int toasts = ShadowToast.shownToastCount();
        scrollToEnd(list);
        frames(home, 300);
        assertEquals(toasts, ShadowToast.shownToastCount());
    }

    @Test
    public void postPageShowsCommentsReloadsAndLongPress() throws Exception {
        // The post and a comment by another user are created before home loads, so the post is
        // first in the del list with one comment.
        long id = new JSONObject(asUser("sara", "send_post", "p=del&text=" + enc("<b>متن پررنگ</b>"))).getLong("d");
        asUser("maryam", "comment/" + id, "text=" + enc("<b>نظر اول</b>"));
        FirstActivity home = Robolectric.buildActivity(FirstActivity.class).setup().get();
        ListView list = DelListFrag.oInstance.getView().findViewById(R.id.post_list);
        waitUntil("the del list", () -> list.getAdapter() != null);
        frames(home, 50);
        assertEquals(id, (long) shownIds(list).get(0));
        // Tapping the comments counter must open a page for the same post; consuming that intent
        // here leaves the row click's intent as the next one.
        list.getChildAt(0).findViewById(R.id.comments).performClick();
        assertEquals(id, ((Post) shadowOf(home).getNextStartedActivity().getSerializableExtra("post")).dbId);
        list.getChildAt(0).performClick();
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(id, ((Post) intent.getSerializableExtra("post")).dbId);

        PostActivity page = Robolectric.buildActivity(PostActivity.class, intent).setup().get();
        View root = page.getWindow().getDecorView();
        LinearLayout comments = page.findViewById(R.id.comments_lay);
        waitUntil("the comments", () -> comments.getChildCount() == 1);
        assertEquals("sara", text(root, R.id.name));
        // The bold markup sent with the post is not shown; the view holds only the plain text.
        assertEquals("متن پررنگ", text(root, R.id.text));
        assertEquals("0", text(root, R.id.fav_count));
        assertEquals("1", text(root, R.id.comments_count));
        assertEquals("نظر اول", text(comments.getChildAt(0), R.id.body_text));

        // A third user comments after the page has loaded; advancing the main looper by five
        // seconds must let the page reload by itself, giving two comments and a count of 2.
        asUser("reza", "comment/" + id, "text=" + enc("<b>نظر تازه</b>"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        waitUntil("the reloaded comments", () -> comments.getChildCount() == 2);
        assertEquals("2", text(root, R.id.comments_count));

        // A long press on the post opens a TextDialog holding the post's plain text.
        page.findViewById(R.id.post_page).performLongClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof TextDialog);
        assertEquals("متن پررنگ", text(dialog.getWindow().getDecorView(), R.id.text));
    }

    @Test
    public void searchPostsAndUsers() throws Exception {
        // Eleven reader users are signed up anonymously with a fresh, empty session, so the user
        // search has more rows than one page.
        for (int i = 1; i <= 11; i++) {
            call(new String[2], "POST", "signup", "username=reader" + i + "&email=r" + i + "@example.com&password=p" + i);
        }
        FirstActivity home = Robolectric.buildActivity(FirstActivity.class).setup().get();
        // An empty term must be refused with a toast while the dialog stays open.
        Dialog dialog = search(home, "", R.id.allPost);
        assertEquals("متن جستجو را وارد نمایید.", ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());
        ((EditText) dialog.findViewById(R.id.term)).setText("ا");
        dialog.findViewById(R.id.del).performClick();
        dialog.findViewById(R.id.btn_ok).performClick();
        // With a term entered, OK must close the dialog and start the posts search screen.
        assertFalse(dialog.isShowing());
        SearchPostsActivity found = Robolectric.buildActivity(SearchPostsActivity.class,
                shadowOf(home).getNextStartedActivity()).setup().get();
        ListView posts = found.findViewById(R.id.post_list);
        waitUntil("the found posts", () -> posts.getAdapter() != null);
        // The query the posts search is expected to send; the next page adds f with the last id of
        // the first page.
        String query = "t=" + enc("ا") + "&ty=1";
        List<Long> first = ids(api("search", query));
        assertEquals(first, shownIds(posts));
        List<Long> next = ids(api("search", query + "&f=" + first.get(first.size() - 1)));
        frames(found, 50);
        scrollToEnd(posts);
        waitUntil("the next page", () -> posts.getAdapter().getCount() > first.size());
        assertEquals(next, shownIds(posts).subList(first.size(), posts.getAdapter().getCount()));

        search(home, "reader", R.id.allUser);
        SearchUserActivity people = Robolectric.buildActivity(SearchUserActivity.class,
                shadowOf(home).getNextStartedActivity()).setup().get();
        ListView users = people.findViewById(R.id.user_list);
        waitUntil("the found users", () -> users.getAdapter() != null);
        assertEquals(names(api("user_search", "t=reader")), shownNames(users));
        frames(people, 50);
        scrollToEnd(users);
        // Eleven rows after one scroll means the second page added the rest of the readers, with
        // reader1 last.
        waitUntil("the next users", () -> users.getAdapter().getCount() == 11);
        assertEquals("reader1", shownNames(users).get(10));

        search(home, "zzz", R.id.allPost);
        SearchPostsActivity none = Robolectric.buildActivity(SearchPostsActivity.class,
                shadowOf(home).getNextStartedActivity()).setup().get();
        // For a term with no matches, the title line must end with the no-result message.
        waitUntil("the no-result line", () -> text(none.getWindow().getDecorView(), R.id.title).endsWith("نتیجه ای یافت نشد."));
    }

    @Test
    public void activeUsersTabsOpenUserPage() throws Exception {
        FirstActivity home = Robolectric.buildActivity(FirstActivity.class).setup().get();
        home.findViewById(R.id.users).performClick();
        UsersActivity active = Robolectric.buildActivity(UsersActivity.class,
                shadowOf(home).getNextStartedActivity()).setup().get();
        // The fragment manager's order is not assumed; each page's class is looked up in tabs to
        // find its period.
        List<Class<?>> tabs = List.of(AllTimeListFrag.class, MonthListFrag.class, WeekListFrag.class);
        String[] periods = {"all", "month", "week"};
        List<Fragment> pages = active.getSupportFragmentManager().getFragments();
        assertEquals(3, pages.size());
        ListView[] lists = new ListView[3];
        for (Fragment page : pages) {
            int tab = tabs.indexOf(page.getClass());
            // Lists are stored by tab index, so lists[2] is always the week list whatever the
            // manager's order.
            ListView list = lists[tab] = page.getView().findViewById(R.id.user_list);
            waitUntil(periods[tab] + " users", () -> list.getAdapter() != null);
            List<String> expected = names(api("users", "p=" + periods[tab]));
            assertFalse(expected.isEmpty());
            assertEquals(periods[tab], expected, shownNames(list));
        }
        frames(active, 50);
        // Tapping the first week user must open UserPostsActivity with that row's name as the
        // username extra.
        lists[2].getChildAt(0).performClick();
        Intent open = shadowOf(active).getNextStartedActivity();
        assertEquals(UserPostsActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(shownNames(lists[2]).get(0), open.getStringExtra("username"));
    }

    @Test
    public void userPageFromNameAndProfileWithRefreshAndPaging() throws Exception {
        for (int i = 0; i < 3; i++) {
            // Three more posts by ali are added before the screens load.
            asUser("ali", "send_post", "p=talk&text=" + enc("<b>پست " + i + "</b>"));
        }
        FirstActivity home = Robolectric.buildActivity(FirstActivity.class).setup().get();
        ListView list = DelListFrag.oInstance.getView().findViewById(R.id.post_list);
        waitUntil("the del list", () -> list.getAdapter() != null);
        frames(home, 50);
        View row = list.getChildAt(0);
        row.findViewById(R.id.name).performClick();
        // Tapping the name in a post row must open that user's page with the shown name as the
        // username extra.
        assertEquals(text(row, R.id.name), shadowOf(home).getNextStartedActivity().getStringExtra("username"));

        // Logging in through the dialog uses the same name plus 123 password rule as asUser; the
        // profile item appears only once the login succeeds.
        home.findViewById(R.id.login).performClick();
        Dialog login = ShadowDialog.getLatestDialog();
        ((EditText) login.findViewById(R.id.username)).setText("ali");
        ((EditText) login.findViewById(R.id.password)).setText("ali123");
        login.findViewById(R.id.login).performClick();
        waitUntil("the profile item", () -> home.findViewById(R.id.profileLayout).getVisibility() == View.VISIBLE);
        home.findViewById(R.id.profileLayout).performClick();
        Intent profile = shadowOf(home).getNextStartedActivity();
        assertEquals(UserPostsActivity.class.getName(), profile.getComponent().getClassName());

        UserPostsActivity page = Robolectric.buildActivity(UserPostsActivity.class, profile).setup().get();
        View root = page.getWindow().getDecorView();
        ListView posts = page.findViewById(R.id.post_list);
        waitUntil("the user's posts", () -> posts.getAdapter() != null);
        // The user JSON holds the post count p, comment count c, last visit l, join date da, and
        // the first page of posts that ids reads.
        JSONObject server = new JSONObject(api("user", "u=ali"));
        assertEquals("ali", text(root, R.id.name));
        // The labels are compared exactly, including the two or three spaces between value and
        // word.
        assertEquals(server.getString("p") + "  پست", text(root, R.id.p_count));
        assertEquals(server.getString("c") + "  نظر", text(root, R.id.c_count));
        assertEquals("آخرین حضور:  " + server.getString("l"), text(root, R.id.last));
        assertEquals("پیوستن در:   " + server.getString("da"), text(root, R.id.date));
        List<Long> first = ids(server.toString());
        assertEquals(first, shownIds(posts));
        frames(page, 50);
        scrollToEnd(posts);
        waitUntil("the older posts", () -> posts.getAdapter().getCount() > first.size());
        assertEquals(ids(api("user", "u=ali&f=" + first.get(first.size() - 1))),
                shownIds(posts).subList(first.size(), posts.getAdapter().getCount()));

        // A new post on the del board must still appear on ali's page after a pull, one row above
        // the earlier count.
        int shown = posts.getAdapter().getCount();
        long fresh = new JSONObject(asUser("ali", "send_post", "p=del&text=" + enc("<b>تازه</b>"))).getLong("d");
        pull(page.findViewById(R.id.postRefreshLayout));
        waitUntil("the newer post", () -> posts.getAdapter().getCount() == shown + 1);
        assertEquals(fresh, (long) shownIds(posts).get(0));

        // A page that opened with no posts still refreshes.
        asUser("nima", "signup", "username=nima&password=nima123&email=nima@example.com");
        // nima's page opens before nima has any posts, so its list may have no adapter yet.
        UserPostsActivity newcomer = Robolectric.buildActivity(UserPostsActivity.class,
                new Intent(home, UserPostsActivity.class).putExtra("username", "nima")).setup().get();
        waitUntil("the empty page", () -> text(newcomer, R.id.name).equals("nima"));
        frames(newcomer, 50);
        long opening = new JSONObject(asUser("nima", "send_post", "p=del&text=" + enc("<b>اولین</b>"))).getLong("d");
        SwipeRefreshLayout refresh = newcomer.findViewById(R.id.postRefreshLayout);
        pull(refresh);
        ListView newcomerPosts = newcomer.findViewById(R.id.post_list);
        // The null check covers a page that had no adapter before this refresh.
        waitUntil("the first post", () -> newcomerPosts.getAdapter() != null && newcomerPosts.getAdapter().getCount() == 1);
        assertEquals(opening, (long) shownIds(newcomerPosts).get(0));
        assertFalse(refresh.isRefreshing());
    }

    @Test
    public void favouritesTabsOpenOnWeek() throws Exception {
        FirstActivity home = Robolectric.buildActivity(FirstActivity.class).setup().get();
        home.findViewById(R.id.favs).performClick();
        FavsActivity favs = Robolectric.buildActivity(FavsActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
        assertEquals(2, ((ViewPager) favs.findViewById(R.id.pager)).getCurrentItem());
        Fragment[] tabs = {ir.pellafen.del.fav_list.AllTimeListFrag.oInstance,
                ir.pellafen.del.fav_list.MonthListFrag.oInstance, ir.pellafen.del.fav_list.WeekListFrag.oInstance};
        String[] periods = {"all", "month", "week"};
        for (int i = 0; i < 3; i++) {
            ListView list = tabs[i].getView().findViewById(R.id.post_list);
            waitUntil(periods[i] + " favourites", () -> list.getAdapter() != null);
            List<Long> expected = ids(api("fav_list", "p=" + periods[i]));
            assertFalse(expected.isEmpty());
            assertEquals(periods[i], expected, shownIds(list));
        }
    }

    /** A finger moves the list back a little, then up until its last row shows; the list sees each step. */
    static void scrollToEnd(ListView list) {
        // Moving back a quarter height first makes the list see a scroll even when it already
        // shows its last row, as on the repeated calls above.
        list.scrollListBy(-list.getHeight() / 4);
        // Half-height steps continue until the last adapter row is visible; the 100-step cap ends
        // the loop if the list never gets there.
        for (int i = 0; i < 100 && list.getLastVisiblePosition() < list.getAdapter().getCount() - 1; i++) {
            list.scrollListBy(list.getHeight() / 2);
        }
    }

    /**
     * A finger pulls the refresh layout down from its top. When the spinner's animation ends, the
     * view tells the layout's own listener; Robolectric's animation runner does not, so this does.
     */
    static void pull(SwipeRefreshLayout layout) throws Exception {
        // Nine events, 20 ms apart: down at y 5, seven moves 60 px apart, up at y 485, all at the
        // horizontal middle.
        long t = SystemClock.uptimeMillis();
        float x = layout.getWidth() / 2f;
        for (int i = 0; i <= 8; i++) {
            layout.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, i == 0 ? MotionEvent.ACTION_DOWN
                    : i == 8 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE, x, 5 + i * 60, 0));
        }
        // The layout must already be refreshing from the drag alone, before the listener is
        // called.
        assertTrue(layout.isRefreshing());
        // The private listener is read by reflection and called with a null animation; a
        // NoSuchFieldException here means the field is not found under that name.
        Field spinnerEnd = SwipeRefreshLayout.class.getDeclaredField("mRefreshListener");
        spinnerEnd.setAccessible(true);
        ((Animation.AnimationListener) spinnerEnd.get(layout)).onAnimationEnd(null);
    }

    /** Opens the search dialog from the drawer, types the term, picks the kind and presses OK. */
    static Dialog search(MainActivity screen, String term, int kind) {
        // The dialog is returned so callers can check whether OK was refused and the dialog is
        // still showing.
        screen.findViewById(R.id.search).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.term)).setText(term);
        dialog.findViewById(kind).performClick();
        dialog.findViewById(R.id.btn_ok).performClick();
        return dialog;
    }

    /** The user names the list's rows show. */
    static List<String> shownNames(ListView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Passing null as the recycled view builds every row afresh, so rows off screen are
            // read as well, not just visible children.
            names.add(text(list.getAdapter().getView(i, null, list), R.id.name));
        }
        return names;
    }

    static List<String> names(String json) throws Exception {
        // The text between the first '[' and the last ']' is parsed, so a bare array or an object
        // holding one array both work; with no '[' the substring call throws.
        JSONArray array = new JSONArray(json.substring(json.indexOf('['), json.lastIndexOf(']') + 1));
        List<String> names = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            names.add(array.getJSONObject(i).getString("u"));
        }
        return names;
    }

    private static void assertHeights(FirstActivity home, int[] headers, int selected) {
        float density = home.getResources().getDisplayMetrics().density;
        for (int i = 0; i < headers.length; i++) {
            // The expected size is in dp times density and truncated; at density 1.5 the selected
            // header must be 75 px and the others 60 px.
            assertEquals("header " + i, (int) ((i == selected ? 50 : 40) * density),
                    home.findViewById(headers[i]).getLayoutParams().height);
        }
    }

    /** A finger drags the pager from its left side to its right, to the page before. */
    static void swipeRight(View pager) {
        long t = SystemClock.uptimeMillis();
        // Six events 10 ms apart move from x 10 to 10 plus five sixteenths of the width at mid
        // height, a short quick drag.
        float y = pager.getHeight() / 2f, step = pager.getWidth() / 16f;
        for (int i = 0; i <= 5; i++) {
            pager.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, i == 0 ? MotionEvent.ACTION_DOWN
                    : i == 5 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE, 10 + i * step, y, 0));
        }
    }

    static List<Long> shownIds(ListView list) {
        List<Long> ids = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Ids come from the adapter's Post items, not the row views, so every row counts
            // whether shown or not.
            ids.add(((Post) list.getAdapter().getItem(i)).dbId);
        }
        return ids;
    }

    static List<Long> ids(String json) throws Exception {
        // Same bracket extraction as names, reading each element's numeric "d".
        JSONArray array = new JSONArray(json.substring(json.indexOf('['), json.lastIndexOf(']') + 1));
        List<Long> ids = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            ids.add(array.getJSONObject(i).getLong("d"));
        }
        return ids;
    }

    /** What the server answers a client without a session for a GET of an API name. */
    static String api(String name, String query) throws Exception {
        // No cookies are sent, so the answer is what a client without a session sees; each call
        // opens a new connection.
        HttpURLConnection c = (HttpURLConnection) new URL("http://api.app.example/android/" + name + "/?" + query).openConnection();
        return new String(c.getInputStream().readAllBytes(), UTF_8);
    }

    static String enc(String text) throws Exception {
        // Form encoding as UTF-8, so non-ASCII text and markup survive in a form or query value.
        return URLEncoder.encode(text, "UTF-8");
    }

    /** Another device: logs in as the user (password: name + "123") and then POSTs a form to an API name. */
    static String asUser(String user, String name, String form) throws Exception {
        // session[0] holds the session id and session[1] the other cookie's value, sent back as
        // the CSRF token.
        String[] session = new String[2];
        // The GET comes first to receive the token cookie before the login POST; the result is the
        // body of the final POST.
        call(session, "GET", "login", "");
        call(session, "POST", "login", "username=" + user + "&password=" + user + "123");
        return call(session, "POST", name, form);
    }

    private static String call(String[] session, String method, String name, String form) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://api.app.example/android/" + name + "/").openConnection();
        c.setRequestMethod(method);
        // The cookie and token headers are sent only once a session id is held.
        if (session[0] != null) {
            c.setRequestProperty("Cookie", "sessionid=" + session[0]);
            c.setRequestProperty("X-CSRFToken", session[1]);
        }
        if (method.equals("POST")) {
            c.setDoOutput(true);
            c.getOutputStream().write(form.getBytes(UTF_8));
        }
        // Header index 0 is the status line with a null key, so the scan starts at 1 and stops at
        // the first null key.
        for (int i = 1; c.getHeaderFieldKey(i) != null; i++) {
            String cookie = c.getHeaderField(i);
            if (c.getHeaderFieldKey(i).equalsIgnoreCase("Set-Cookie")) {
                // A cookie starting with sessionid= fills slot 0 and any other fills slot 1,
                // keeping the text between the first '=' and the first ';': sessionid=abc; Path=/
                // gives abc.
                session[cookie.startsWith("sessionid=") ? 0 : 1] = cookie.substring(cookie.indexOf('=') + 1, cookie.indexOf(';'));
            }
        }
        // The body is read after the headers; a failing status makes getInputStream throw, which
        // fails the test.
        return new String(c.getInputStream().readAllBytes(), UTF_8);
    }
}
