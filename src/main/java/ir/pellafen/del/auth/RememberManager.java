/*
 * Keeps the remembered login fields in a private SharedPreferences file, so every instance in the
 * app reads the same values. The getters return "" when nothing was saved or after clear().
 */
package ir.pellafen.del.auth;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps the username and password that "remember me" fills into the login dialog.
 */
public class RememberManager {

	private static final String PREF_NAME = "RememberLogin";

	SharedPreferences pref;

	public RememberManager(Context context) {
		pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
	}

	public String getUsername() {
		return pref.getString("username", "");
	}

	public void setUsername(String username) {
		// commit() writes synchronously, so a read right after this call sees the new value.
		pref.edit().putString("username", username).commit();
	}

	public String getPassword() {
		return pref.getString("password", "");
	}

	public void setPassword(String password) {
		pref.edit().putString("password", password).commit();
	}

	public void clear() {
		pref.edit().clear().commit();
	}
}
