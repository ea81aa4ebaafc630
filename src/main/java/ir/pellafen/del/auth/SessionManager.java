package ir.pellafen.del.auth;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;

/**
 * Manages Session
 * 
 */
@SuppressLint("CommitPrefEdits")
public class SessionManager {

	// Shared Preferences
	SharedPreferences pref;

	// Editor for Shared preferences
	SharedPreferences.Editor editor;

	// Context
	Context _context;

	// Shared pref mode
	int PRIVATE_MODE = Context.MODE_PRIVATE;

	// Sharedpref file name
	private static final String PREF_NAME = "FanoosLo";

	// All Shared Preferences Keys
	private static final String IS_LOGIN = "IsLoggedIn";

	/**
	 * Stored here, but never cleared by setLoggedOut.
	 */
	private static final String CSRF_TOKEN = "csrfToken";
	private static final String SESSION_ID = "sessionId";

	// Constructor
	public SessionManager(Context context) {
		this._context = context;
		pref = _context.getSharedPreferences(PREF_NAME, PRIVATE_MODE);
		// One editor is reused for every write. Each setter commits at once, so nothing waits for
		// a later call.
		editor = pref.edit();
	}

	/**
	 * Create login session
	 * */
	public void createLoginSession(User user) {
		// Storing login value as TRUE
		editor.putBoolean(IS_LOGIN, true);
		editor.putString("username", user.username);
		editor.putString("email", user.email);
		// The flag and the user fields go to disk together in this single synchronous commit.
		editor.commit();
	}

	public User getUser() {
		// Both fields read as "" when no session was ever created.
		return new User(pref.getString("username", ""),
				pref.getString("email", ""));
	}

	/**
	 * Reads the login status; the result is not used.
	 * */
	public void checkLogin() {
		isLoggedIn();
	}

	/**
	 * Check for login
	 * */
	public boolean isLoggedIn() {
		return pref.getBoolean(IS_LOGIN, false);
	}

	/**
	 * Clears only the login flag. Username, email, session id and CSRF token stay in the file.
	 */
	public void setLoggedOut() {
		editor.putBoolean(IS_LOGIN, false);
		editor.commit();
	}

	public String getSessionId() {
		// Returns "" until setSessionId has been called.
		return pref.getString(SESSION_ID, "");
	}

	public void setSessionId(String id) {
		editor.putString(SESSION_ID, id);
		editor.commit();

	}

	public String getCSRF() {
		return pref.getString(CSRF_TOKEN, "");
	}

	public void setCSRF(String id) {
		editor.putString(CSRF_TOKEN, id);
		editor.commit();
	}

}
