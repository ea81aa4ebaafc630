/*
 * Drives the account dialogs by real clicks against the stub server, then checks both what the
 * screens show and what the server's state recorded. Each test starts from a fresh home screen
 * with its list loaded and waits on the main looper for the server's replies. The assertions after
 * each waitUntil therefore see the finished request.
 */
package ir.pellafen.del;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.TextView;

import ir.pellafen.del.auth.EditProfileAct;
import ir.pellafen.del.auth.SessionManager;

import org.junit.Test;
import org.robolectric.Robolectric;

/** Jobs: sign up and forgotten password from the login dialog; edit profile. */
public class AccountFormsTest extends AccountSteps {

    /**
     * The login dialog that opens sign-up is reused for the final login, so it must still be there
     * at the end.
     */
    @Test
    public void signUpThenLogIn() throws Exception {
        FirstActivity home = home();
        home.findViewById(R.id.login).performClick();
        Dialog login = shown();
        login.findViewById(R.id.signup).performClick();
        Dialog signup = shown();
        type(signup, R.id.username, "ali");
        type(signup, R.id.email, "neda@example.com");
        type(signup, R.id.password, "neda123");
        // The first submit uses a name the server already has, so it must fail with the server's
        // message.
        signup.findViewById(R.id.submit).performClick();
        View message = signup.findViewById(R.id.message);
        waitUntil("the server's message", () -> message.getVisibility() == View.VISIBLE);
        assertEquals("این نام کاربری قبلا ثبت شده است.", text(message));
        // The same message shows inline and in an OK dialog on top.
        assertEquals(text(message), shownText());
        // A failure paints the form's title with the red header color; the cast holds because that
        // background is a ColorDrawable.
        assertEquals(home.getResources().getColor(R.color.RED_HEAD_FOOT),
                ((ColorDrawable) signup.findViewById(R.id.title).getBackground()).getColor());

        // Only the username changes; the email and password typed earlier stay in the form.
        type(signup, R.id.username, "neda");
        signup.findViewById(R.id.submit).performClick();
        // The success dialog must be a new dialog on top, not the sign-up form itself.
        waitUntil("the success dialog", () -> shown() != signup && shownText().startsWith("ثبت نام شما با موفقیت"));
        // A successful resend hides the earlier error message.
        assertEquals(View.GONE, message.getVisibility());
        // Pressing OK on the success dialog also closes the sign-up form.
        shown().findViewById(R.id.btn_ok).performClick();
        assertFalse(signup.isShowing());
        // The server must have stored the account with the email typed at the first attempt.
        assertEquals("neda@example.com", find("users", "username", "neda").getString("email"));

        submitLogin(login, "neda", "neda123", false);
        waitUntil("the login", () -> !login.isShowing());
        assertEquals("neda", new SessionManager(home).getUser().username);
        // A session entry for the user on the server shows the login reached it, not just the
        // local state.
        assertNotNull(find("sessions", "user", "neda"));
    }

    @Test
    public void forgottenPassword() throws Exception {
        FirstActivity home = home();
        home.findViewById(R.id.login).performClick();
        Dialog login = shown();
        // Opening the forgotten-password form closes the login dialog first.
        login.findViewById(R.id.forget).performClick();
        assertFalse(login.isShowing());
        Dialog forget = shown();
        // An unknown email must be refused with the server's message, shown inline and in a
        // dialog.
        type(forget, R.id.email, "nobody@example.com");
        forget.findViewById(R.id.submit).performClick();
        View message = forget.findViewById(R.id.message);
        waitUntil("the server's message", () -> message.getVisibility() == View.VISIBLE);
        assertEquals("کاربری با این ایمیل ثبت نشده است.", text(message));
        assertEquals(text(message), shownText());

        type(forget, R.id.email, "sara@example.com");
        forget.findViewById(R.id.submit).performClick();
        // A known email closes the form and leaves a confirmation dialog.
        waitUntil("the dialog to close", () -> !forget.isShowing());
        assertTrue(shownText().startsWith("به زودی نام کاربری و گذرواژه"));
        // The server records a request for the known email under its user, and none for the
        // refused one.
        assertEquals("sara", find("forgets", "email", "sara@example.com").getString("user"));
        assertNull(find("forgets", "email", "nobody@example.com"));
    }

    @Test
    public void editProfile() throws Exception {
        FirstActivity home = home();
        home.findViewById(R.id.login).performClick();
        // Logs in through the dialog the click opened, so the profile button becomes visible.
        logIn("reza", "reza123");
        home.findViewById(R.id.edit_profile).performClick();
        // The profile screen is built by hand from the Intent the home screen started, since
        // Robolectric does not launch it.
        Intent started = shadowOf(home).getNextStartedActivity();
        EditProfileAct screen = Robolectric.buildActivity(EditProfileAct.class, started).setup().get();
        // The form is filled in from the logged-in user.
        assertEquals("reza", text(screen.findViewById(R.id.username)));
        assertEquals("reza@example.com", text(screen.findViewById(R.id.email)));

        ((TextView) screen.findViewById(R.id.email)).setText("reza.new@example.com");
        // Only the email changes before submitting.
        screen.findViewById(R.id.submit).performClick();
        waitUntil("the success dialog", () -> shownText().equals("تغییر اطلاعات شما با موفقیت انجام شد."));
        // The change must reach both the local session and the server.
        assertEquals("reza.new@example.com", new SessionManager(screen).getUser().email);
        assertEquals("reza.new@example.com", find("users", "username", "reza").getString("email"));
    }
}
