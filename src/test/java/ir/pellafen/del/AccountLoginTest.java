/*
 * Checks that the login state stored by SessionManager drives the drawer on any screen, and that
 * logging out also ends the session on the server. The remember-me test shows the login dialog
 * filling itself from RememberManager, and that unticking the box clears those values at the next
 * login.
 */
package ir.pellafen.del;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.CheckBox;

import ir.pellafen.del.auth.EditProfileAct;
import ir.pellafen.del.auth.RememberManager;
import ir.pellafen.del.auth.SessionManager;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;

/** Job: login and logout from the drawer. */
public class AccountLoginTest extends AccountSteps {

    /**
     * Logged out shows only the login button; logged in shows the profile block and logout
     * instead. The views are looked up on the activity passed in.
     */
    static void assertDrawer(Activity screen, boolean loggedIn) {
        assertEquals(loggedIn ? View.GONE : View.VISIBLE, screen.findViewById(R.id.login).getVisibility());
        assertEquals(loggedIn ? View.VISIBLE : View.GONE, screen.findViewById(R.id.profileLayout).getVisibility());
        assertEquals(loggedIn ? View.VISIBLE : View.GONE, screen.findViewById(R.id.logout).getVisibility());
    }

    @Test
    public void loginFromDrawerThenLogout() throws Exception {
        FirstActivity home = home();
        assertDrawer(home, false);
        home.findViewById(R.id.login).performClick();
        // A wrong password must keep the dialog open and show the server's message both inline and
        // in a dialog.
        Dialog login = submitLogin(shown(), "ali", "wrong", false);
        View message = login.findViewById(R.id.message);
        waitUntil("the server's message", () -> message.getVisibility() == View.VISIBLE);
        assertEquals("نام کاربری یا رمز عبور اشتباه است.", text(message));
        assertEquals(text(message), shownText());
        assertTrue(login.isShowing());

        submitLogin(login, "ali", "ali123", false);
        waitUntil("the login", () -> !login.isShowing());
        SessionManager session = new SessionManager(home);
        assertTrue(session.isLoggedIn());
        assertEquals("ali@example.com", session.getUser().email);
        assertDrawer(home, true);
        // A newly built screen must also show the logged-in drawer, so the state comes from the
        // stored session and not from the home screen.
        assertDrawer(Robolectric.buildActivity(EditProfileAct.class).setup().get(), true);
        // find returns the first sessions entry whose user field matches.
        assertEquals("ali", find("sessions", "user", "ali").getString("user"));

        home.findViewById(R.id.logout).performClick();
        // Logout asks for confirmation before anything is sent.
        assertEquals("آیا قصد خروج از حساب کاربری را دارید؟", shownText());
        shown().findViewById(R.id.btn_yes).performClick();
        waitUntil("the logout", () -> !session.isLoggedIn());
        assertDrawer(home, false);
        // Every session must be gone on the server, so the list equals an empty JSON array.
        assertEquals(new JSONArray().toString(), server().getJSONArray("sessions").toString());
    }

    @Test
    public void rememberMeFillsTheNextLoginDialogUntilUnticked() {
        FirstActivity home = home();
        home.findViewById(R.id.login).performClick();
        // Ticking remember stores the username once the login succeeds.
        Dialog login = submitLogin(shown(), "sara", "sara123", true);
        waitUntil("the login", () -> !login.isShowing());
        assertEquals("sara", new RememberManager(home).getUsername());

        home.findViewById(R.id.logout).performClick();
        shown().findViewById(R.id.btn_yes).performClick();
        waitUntil("the logout", () -> !new SessionManager(home).isLoggedIn());
        // After logout, a different screen opens the login dialog, which must come filled with
        // both stored fields and the box ticked.
        EditProfileAct next = Robolectric.buildActivity(EditProfileAct.class).setup().get();
        next.findViewById(R.id.login).performClick();
        Dialog filled = shown();
        assertEquals("sara", text(filled.findViewById(R.id.username)));
        assertEquals("sara123", text(filled.findViewById(R.id.password)));
        assertTrue(((CheckBox) filled.findViewById(R.id.remember)).isChecked());

        // Tapping the label toggles the checkbox, as the last assertion shows.
        filled.findViewById(R.id.remembertext).performClick();
        filled.findViewById(R.id.login).performClick();
        waitUntil("the login", () -> !filled.isShowing());
        // Logging in with the box unticked clears what was stored.
        assertEquals("", new RememberManager(next).getUsername());
        assertFalse(((CheckBox) filled.findViewById(R.id.remember)).isChecked());
    }
}
