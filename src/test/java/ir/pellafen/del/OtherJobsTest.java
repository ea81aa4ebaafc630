/*
 * Covers the app's remaining features end to end, each test starting from a fresh home screen
 * against the stub server. Dialogs are found by a view id or by text in their title rather than by
 * order, since several may be open at once. Server state is read back through held. Time-based
 * behavior advances through frames and pause, which keep the main looper running so animations,
 * delayed posts and background replies get to run.
 */
package ir.pellafen.del;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import ir.pellafen.del.auth.SessionManager;
import ir.pellafen.del.messages.Message;
import ir.pellafen.del.other_page.ContactAct;
import ir.pellafen.del.settings.Settings;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Settings, contact, about, other apps, share, update, background check, back, first launch, stats. */
public class OtherJobsTest extends AppTest {

    /**
     * Unlike the account tests' home(), this does not wait for the first list to load.
     */
    private static FirstActivity home() {
        return Robolectric.buildActivity(FirstActivity.class).setup().get();
    }

    /** The newest showing dialog that holds a view with this id. */
    private static Dialog dialogWith(int id) {
        // Searches from the newest dialog down and skips dismissed ones, so an older dialog
        // holding the same view is never returned while a newer one is showing.
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            if (dialogs.get(i).isShowing() && dialogs.get(i).findViewById(id) != null) {
                return dialogs.get(i);
            }
        }
        return null;
    }

    /** The newest showing OK or yes/no dialog whose message holds this text. */
    private static Dialog dialogSaying(String text) {
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            TextView title = dialogs.get(i).findViewById(R.id.title);
            // Matches on containment, so a fragment of the message is enough; dialogs without a
            // title view are skipped.
            if (dialogs.get(i).isShowing() && title != null && title.getText().toString().contains(text)) {
                return dialogs.get(i);
            }
        }
        return null;
    }

    private static JSONArray held(String what) {
        try {
            // Rethrows unchecked so held can be called inside waitUntil's lambdas.
            return new JSONObject(StubServer.state()).getJSONArray(what);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private static void back(Activity activity) {
        // Sends a full press, down then up, since the activity may act on either event.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        // Lets the drawer's close animation and any dialog it shows settle.
        frames(activity, 500);
    }

    private static void pause(long millis) {
        long end = System.currentTimeMillis() + millis;
        // Waits by wall time while still idling the main looper, so background work can finish or
        // post in the meantime.
        waitUntil("a pause", () -> System.currentTimeMillis() > end);
    }

    // Settings from the drawer, saved on OK, used by the next home screen.
    @Test
    public void settingsAreShownSavedAndUsed() {
        FirstActivity first = home();
        first.findViewById(R.id.settings).performClick();
        Dialog dialog = dialogWith(R.id.fontSize);
        // The defaults on a first run: the hot tab, font size 15 and the n1 box ticked.
        assertEquals(R.id.hot, ((RadioGroup) dialog.findViewById(R.id.type)).getCheckedRadioButtonId());
        assertEquals("اندازه فونت: 15", text(dialog, R.id.t2));
        assertTrue(((CheckBox) dialog.findViewById(R.id.n1)).isChecked());
        ((RadioGroup) dialog.findViewById(R.id.type)).check(R.id.talk);
        ((SeekBar) dialog.findViewById(R.id.fontSize)).setProgress(6);
        ((CheckBox) dialog.findViewById(R.id.n1)).setChecked(false);
        // Progress 6 is expected to show as size 20 further down; OK saves the choices and closes
        // the dialog.
        dialog.findViewById(R.id.btn_ok).performClick();
        assertFalse(dialog.isShowing());

        FirstActivity next = home();
        ViewPager pager = next.findViewById(R.id.pager);
        // The next home screen opens on the chosen talk tab, which is page index 2.
        assertEquals(2, pager.getCurrentItem());
        ListView list = pager.getChildAt(0).findViewById(R.id.post_list);
        // Waits for rows because this home() does not wait for the list.
        waitUntil("a post row", () -> list.getChildCount() > 0);
        TextView postText = list.getChildAt(0).findViewById(R.id.text);
        // getTextSize is in pixels, so 20 sp is multiplied by the scaled density; the tolerance
        // covers float rounding.
        assertEquals(20 * next.getResources().getDisplayMetrics().scaledDensity, postText.getTextSize(), 0.01);
        next.findViewById(R.id.settings).performClick();
        Dialog again = dialogWith(R.id.fontSize);
        // Reopening the dialog shows the saved values.
        assertEquals(R.id.talk, ((RadioGroup) again.findViewById(R.id.type)).getCheckedRadioButtonId());
        assertEquals("اندازه فونت: 20", text(again, R.id.t2));
        assertFalse(((CheckBox) again.findViewById(R.id.n1)).isChecked());
    }

    // Contact, from the drawer's dialog (logged in) and from the full-screen form.
    @Test
    public void contactDialogAndFormSendSuggestions() throws Exception {
        FirstActivity first = home();
        first.findViewById(R.id.login).performClick();
        // The login dialog is the one that holds the remember box.
        Dialog login = dialogWith(R.id.remember);
        type(login, R.id.username, "ali");
        type(login, R.id.password, "ali123");
        login.findViewById(R.id.login).performClick();
        // Waits on the stored session, since the login reply arrives from a background thread.
        waitUntil("login", () -> new SessionManager(first).isLoggedIn());

        first.findViewById(R.id.contact).performClick();
        Dialog contact = dialogWith(R.id.phone);
        // The contact dialog takes the email from the logged-in user.
        assertEquals("ali@example.com", text(contact, R.id.email));
        ((Spinner) contact.findViewById(R.id.typeSelect)).setSelection(1);
        // Spinner position 1 is sent as type "2", one above the position; position 3 below is sent
        // as "4".
        type(contact, R.id.phone, "09120000000");
        type(contact, R.id.title, "تبلیغ");
        type(contact, R.id.body, "برای تبلیغ در برنامه چه کنم؟");
        contact.findViewById(R.id.submit).performClick();
        // Success shows a thanks dialog and empties the title and body.
        waitUntil("the thanks dialog", () -> dialogSaying("ممنونیم") != null);
        assertEquals("", text(contact, R.id.title));
        assertEquals("", text(contact, R.id.body));
        // The first suggestion on the server carries the user, email and phone.
        JSONObject sent = held("suggestions").getJSONObject(0);
        assertEquals("2", sent.getString("type"));
        assertEquals("ali", sent.getString("user"));
        assertEquals("ali@example.com", sent.getString("email"));
        assertEquals("09120000000", sent.getString("phone"));

        // The full-screen form is the second way to send, built here directly.
        ContactAct form = Robolectric.buildActivity(ContactAct.class).setup().get();
        ((Spinner) form.findViewById(R.id.typeSelect)).setSelection(3);
        ((EditText) form.findViewById(R.id.title)).setText("سفارش");
        // With no body the server refuses, and its message shows both in the form and in a dialog.
        form.findViewById(R.id.submit).performClick();
        String empty = "لطفا عنوان و متن پیام را وارد نمایید.";
        waitUntil("the server's message", () -> dialogSaying(empty) != null);
        assertEquals(empty, text(form, R.id.message));
        ((EditText) form.findViewById(R.id.body)).setText("یک آگهی یک ماهه");
        form.findViewById(R.id.submit).performClick();
        // The resend stores a second suggestion; the form clears only after the reply, so the test
        // also waits for that.
        waitUntil("the second suggestion", () -> held("suggestions").length() == 2);
        waitUntil("the cleared form", () -> text(form, R.id.body).isEmpty());
        assertEquals("", text(form, R.id.title));
        assertEquals("4", held("suggestions").getJSONObject(1).getString("type"));
        assertNotNull(dialogSaying("ممنونیم"));
    }

    // About shows assets/about.txt.
    @Test
    public void aboutShowsTheAboutText() throws Exception {
        FirstActivity first = home();
        first.findViewById(R.id.about).performClick();
        Dialog about = dialogWith(R.id.about);
        // The expected text is read from the source tree, so the test must run with the module as
        // working directory. Both sides are trimmed to ignore edge whitespace.
        String file = new String(Files.readAllBytes(Paths.get("src/main/assets/about.txt")), "UTF-8");
        assertEquals(file.trim(), text(about, R.id.about).trim());
    }

    // Other apps: names and icons; a tap opens the store, or the web page without one.
    @Test
    public void otherAppsOpenTheStoreOrTheWebPage() {
        FirstActivity first = home();
        // With activity checking on, starting an Intent that no activity handles throws, so only
        // registered handlers can be opened.
        shadowOf(first.getApplication()).checkActivities(true);
        // At first only a browser handles the app's web page.
        handle(new Intent(Intent.ACTION_VIEW, Uri.parse("http://cafebazaar.ir/app/ir.prkgroup.infinity/")), "browser");
        first.findViewById(R.id.other_app).performClick();
        ListView apps = dialogWith(R.id.app_list).findViewById(R.id.app_list);
        // The list fills after the dialog shows, so the test waits for rows.
        waitUntil("app rows", () -> apps.getChildCount() > 0);
        View row = apps.getChildAt(0);
        assertEquals("بی نهایت", text(row, R.id.name));
        // The row's icon must come from the infinity drawable.
        assertEquals(R.drawable.infinity, shadowOf(((ImageView) row.findViewById(R.id.image)).getDrawable()).getCreatedFromResId());

        row.performClick();
        // With no store handler registered, the tap falls back to the web page.
        assertEquals("http://cafebazaar.ir/app/ir.prkgroup.infinity/", shadowOf(first).getNextStartedActivity().getDataString());
        // Once a store handles the market link, the same tap opens that link instead.
        handle(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=ir.prkgroup.infinity")), "store");
        row.performClick();
        assertEquals("market://details?id=ir.prkgroup.infinity", shadowOf(first).getNextStartedActivity().getDataString());
    }

    /**
     * Registers a made-up activity in the shadow package manager that resolves this Intent.
     */
    private static void handle(Intent intent, String app) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = app;
        info.activityInfo.name = app + ".Main";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(intent, info);
    }

    // Share the app.
    @Test
    public void shareOpensAChooserWithTheAppText() {
        FirstActivity first = home();
        first.findViewById(R.id.share).performClick();
        Intent chooser = shadowOf(first).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the real ACTION_SEND Intent in its EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The shared text must include the link to the app's store page.
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("https://cafebazaar.ir/app/ir.pellafen.del/"));
    }

    // Update: question, download with progress, saved file, installer; retry, close.
    @Test
    public void updateDownloadsAndAsksToInstall() throws Exception {
        FirstActivity first = home();
        // On start, the home screen asks the server for app info and shows this question when the
        // server's version is newer.
        waitUntil("the update question", () -> dialogSaying("نسخه جدید") != null);
        Dialog question = dialogSaying("نسخه جدید");
        String changes = "رفع اشکالات و بارگذاری سریع‌تر فهرست‌ها";
        // The question gives the new version, its size and its change list.
        assertTrue(text(question, R.id.title).contains("1.4"));
        // 6 KB matches the 6144-byte file checked below, since 6 × 1024 = 6144.
        assertTrue(text(question, R.id.title).contains("6 کیلوبایت"));
        assertTrue(text(question, R.id.title).contains(changes));
        // The change list is also saved in Settings.
        assertEquals(changes, Settings.getLastChanges(first));

        question.findViewById(R.id.btn_yes).performClick();
        Dialog download = dialogWith(R.id.downloadProgress);
        // The response view appears only after the download has finished.
        waitUntil("the download", () -> download.findViewById(R.id.response).getVisibility() == View.VISIBLE);
        assertEquals("100 %", text(download, R.id.progressPercent));
        assertEquals(100, ((ProgressBar) download.findViewById(R.id.downloadProgress)).getProgress());
        // The file is saved in the download folder under the save place, with the version in its
        // name.
        File file = new File(Settings.getSavePlace(first) + "download/del-1.4.apk");
        assertEquals(6144, file.length());
        // The installer is started from the application, so it is read from the application's
        // shadow rather than the activity's.
        Intent install = shadowOf(first.getApplication()).getNextStartedActivity();
        assertEquals(Uri.fromFile(file), install.getData());
        assertEquals("application/vnd.android.package-archive", install.getType());

        // Deleting the file makes the retry really download again, which is why its length is
        // checked afterwards.
        file.delete();
        download.findViewById(R.id.retry).performClick();
        Dialog retry = dialogWith(R.id.downloadProgress);
        // Retry opens a new download dialog and dismisses the old one.
        assertTrue(retry != download && !download.isShowing());
        waitUntil("the second download", () -> retry.findViewById(R.id.response).getVisibility() == View.VISIBLE);
        assertEquals(6144, file.length());
        // A second install Intent follows the second download.
        assertNotNull(shadowOf(first.getApplication()).getNextStartedActivity());
        retry.findViewById(R.id.close).performClick();
        assertFalse(retry.isShowing());
    }

    // Update branches: cancel stops a download; a version that is not newer asks nothing.
    @Test
    public void updateCancelStopsAndSameVersionAsksNothing() {
        FirstActivity first = home();
        waitUntil("the update question", () -> dialogSaying("نسخه جدید") != null);
        dialogSaying("نسخه جدید").findViewById(R.id.btn_yes).performClick();
        Dialog download = dialogWith(R.id.downloadProgress);
        // Cancel dismisses the dialog at once.
        download.findViewById(R.id.cancelDownloadLay).performClick();
        assertFalse(download.isShowing());
        pause(500);
        // Half a second later no installer has been started, so the download did not finish in the
        // background.
        assertNull(shadowOf(first.getApplication()).getNextStartedActivity());

        // Makes the installed version match the server's.
        shadowOf(first.getPackageManager()).getInternalMutablePackageInfo(first.getPackageName()).versionName = "1.4";
        // Clearing the stored changes turns them into a signal that the next app-info reply has
        // arrived.
        Settings.setLastChanges(first, "");
        FirstActivity updated = home();
        // Once that reply has been handled, no update question may be showing.
        waitUntil("app_info", () -> !Settings.getLastChanges(updated).isEmpty());
        assertNull(dialogSaying("نسخه جدید"));
    }

    // The background check on MessageReceiver's broadcast.
    @Test
    public void backgroundCheckStoresMessagesAndNotifies() {
        Context app = RuntimeEnvironment.getApplication();
        // One message with server id 11 is stored before the check runs.
        new Message("خوش آمدید", "", 0, 11).save();
        Settings.setFirstMessage(app, 129);
        Settings.setFirstMessage(app);
        // A connectivity broadcast is what starts MessageReceiver's check.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Two notifications are expected: id 999, whose title carries a count, and id 1.
        waitUntil("two notifications", () -> shadowOf(manager).size() == 2);
        // The stored message plus three fetched ones make four rows.
        assertEquals(4, Message.count(Message.class));
        // The title of notification 999 carries the count 3.
        assertEquals("3 دلنوشته جدید", shadowOf(manager).getNotification(999).extras.getString(Notification.EXTRA_TITLE));
        assertNotNull(shadowOf(manager).getNotification(1));
    }

    // Background check branches: a fresh install fetches every message, and no post count while
    // that is in its first state; the fetch starts after the newest stored id; one message shows
    // its own title, text and message; with the flag off messages are stored without a
    // notification.
    @Test
    public void backgroundCheckBranches() {
        Context app = RuntimeEnvironment.getApplication();
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // A fresh install with no stored messages fetches all four.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Exactly one notification comes of that.
        waitUntil("every message", () -> Message.count(Message.class) == 4 && shadowOf(manager).size() == 1);
        // A short pause lets a late notification appear before the test asserts it is absent.
        pause(300);
        // No count notification appears in this first state.
        assertNull(shadowOf(manager).getNotification(999));

        // Removes rows with a server id above 13, so the newest kept id is at most 13 and the next
        // fetch starts after it.
        Message.deleteAll(Message.class, "db_id > ?", "13");
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        waitUntil("a second notification", () -> shadowOf(manager).size() == 2);
        // A single new message notifies under its own title instead of a count.
        Notification one = shadowOf(manager).getAllNotifications().stream()
                .filter(n -> n.extras.getString(Notification.EXTRA_TITLE).equals("نسخه جدید")).findFirst().get();
        assertEquals("نسخه 1.4 برنامه منتشر شد.", one.extras.getString(Notification.EXTRA_TEXT));
        // The notification's Intent carries the message as a Serializable extra, here the one with
        // id 14.
        Message opened = (Message) shadowOf(one.contentIntent).getSavedIntent().getSerializableExtra("message");
        assertEquals(14, opened.dbId);

        // Removes ids above 12 and turns the flag off before the next check.
        Message.deleteAll(Message.class, "db_id > ?", "12");
        Settings.setBoolean(app, "NOTIFICATION_ALL_POST", false);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // The messages are fetched again, back up to four rows.
        waitUntil("stored messages", () -> Message.count(Message.class) == 4);
        pause(300);
        // The count stays at two because nothing new was notified.
        assertEquals(2, shadowOf(manager).size());
    }

    // Back on the home screen: drawer, rating question, exit question.
    @Test
    public void backClosesDrawerThenAsksRatingThenExit() {
        FirstActivity later = home();
        // With the drawer closed, the first back press asks for a rating.
        back(later);
        // Declining the rating closes the app.
        dialogSaying("امتیاز").findViewById(R.id.btn_no).performClick();
        assertTrue(later.isFinishing());

        FirstActivity first = home();
        // Opens the drawer without animation, so it is open at once.
        first.getmDrawerLayout().openDrawer(Gravity.RIGHT, false);
        // With the drawer open, back only closes it.
        back(first);
        assertFalse(first.getmDrawerLayout().isDrawerOpen(Gravity.RIGHT));
        assertNull(dialogSaying("امتیاز"));
        back(first);
        // Accepting opens the store page for the app's own package and keeps the app running.
        dialogSaying("امتیاز").findViewById(R.id.btn_yes).performClick();
        Intent store = shadowOf(first).getNextStartedActivity();
        assertEquals("bazaar://details?id=ir.pellafen.del", store.getDataString());
        assertFalse(first.isFinishing());
        // After that answer, the next back press asks to exit instead of asking to rate again.
        back(first);
        assertNull(dialogSaying("امتیاز"));
        dialogSaying("قصد خروج").findViewById(R.id.btn_yes).performClick();
        assertTrue(first.isFinishing());
    }

    // First launch: what's new once; the tutorial's six steps, the drawer, then login.
    @Test
    public void firstLaunchShowsWhatsNewAndTutorialOnce() {
        FirstActivity first = home();
        // The what's-new dialog shows on a first launch.
        assertNotNull(dialogSaying("تغییرات این نسخه"));
        int[] steps = {R.id.step1, R.id.step2, R.id.step3, R.id.step4, R.id.step5, R.id.step6};
        // Each press of next reveals the following step, from step 2 to step 6.
        for (int i = 1; i < steps.length; i++) {
            first.findViewById(R.id.next).performClick();
            assertEquals(View.VISIBLE, first.findViewById(steps[i]).getVisibility());
        }
        // The press after step 6 removes the tutorial, including its next button.
        first.findViewById(R.id.next).performClick();
        assertNull(first.findViewById(R.id.next));
        // After 500 ms the drawer has slid open.
        frames(first, 500);
        assertTrue(first.getmDrawerLayout().isDrawerOpen(Gravity.RIGHT));
        // The login dialog is not shown yet at this point.
        assertNull(dialogWith(R.id.remember));
        // Two more seconds bring up the login dialog, and the drawer has closed by then.
        frames(first, 2000);
        assertNotNull(dialogWith(R.id.remember));
        assertFalse(first.getmDrawerLayout().isDrawerOpen(Gravity.RIGHT));

        // Clears the dialog list so only the second start's dialogs count.
        ShadowDialog.reset();
        FirstActivity next = home();
        // The second start shows neither the what's-new dialog nor the tutorial.
        assertNull(dialogSaying("تغییرات این نسخه"));
        assertNull(next.findViewById(R.id.next));
    }

    // The install is reported once across two starts.
    @Test
    public void installIsReportedOnce() throws Exception {
        FirstActivity first = home();
        // The first start reports the install and marks it in Settings once the server has
        // replied.
        waitUntil("the install report", () -> Settings.getSetOnWeb(first) == 1);
        JSONObject install = held("installs").getJSONObject(0);
        // The report carries the package name and the installed version.
        assertEquals("ir.pellafen.del", install.getString("app_name"));
        assertEquals("1.3", install.getString("version"));

        FirstActivity next = home();
        ListView list = ((ViewPager) next.findViewById(R.id.pager)).getChildAt(0).findViewById(R.id.post_list);
        // Waiting for the second start's lists gives its startup requests time to run before the
        // reports are counted.
        waitUntil("the second start's lists", () -> list.getAdapter() != null);
        assertEquals(1, held("installs").length());
    }
}
