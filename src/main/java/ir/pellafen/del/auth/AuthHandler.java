/*
 * Runs login and logout for a host that implements LoginListener. The constructor builds the login
 * dialog and session wrapper. loginPage fills in remembered credentials and wires the buttons.
 * Login posts with task code 2, checkLogin gets with 1 and logout with 3, and every reply returns
 * to handleJSON because this handler is the task callback. handleJSON updates the session from the
 * reply and shows the server message for a login attempt. It then notifies the listener with the
 * code given at construction and refreshes FirstActivity's instance when one exists.
 */
package ir.pellafen.del.auth;

import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.StrictMode;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.TextView;

import ir.pellafen.del.FirstActivity;
import ir.pellafen.del.R;
import ir.pellafen.del.dialog.OkDialog;
import ir.pellafen.del.dialog.YesNoDialog;
import ir.pellafen.del.tasks.Callback;
import ir.pellafen.del.tasks.GetJsonTask;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("ALL") public class AuthHandler implements Callback {
	Context				context;
	LoginListener		listener;
	/**
	 * The host's own code, passed back to the listener unchanged; it is separate from the per-task
	 * codes 1 to 3.
	 */
	public int			requestCode;
	AuthHandler			instance;
	public SessionManager		session;
	/**
	 * One dialog per handler, reused on every loginPage call; its click listeners are set again on
	 * each call.
	 */
	Dialog				dialog;
	RememberManager		rem;

	public AuthHandler(final Context context, LoginListener listener, int requestCode) {
		this.context = context;
		this.listener = listener;
		this.requestCode = requestCode;
		this.instance = this;
		session = new SessionManager(context);
		dialog = new Dialog(context);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.login_dialog);
		// Cancelling through back or an outside touch reports isLogin false with the handler's
		// code, so the host can refresh.
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override public void onCancel(DialogInterface d) {
				listener.afterResponse(false, requestCode);
			}
		});
		rem = new RememberManager(context);
	}

	public void checkLogin() {
		new GetJsonTask(instance, "login", context, 1, "get").execute();
	}

	public void loginPage() {

		// Either remembered value, when not empty, prefills its field and ticks the remember
		// checkbox.
		if ( !rem.getPassword().equals("") ) {
			((TextView) dialog.findViewById(R.id.password)).setText(rem.getPassword());
			((CheckBox) dialog.findViewById(R.id.remember)).setChecked(true);
		}
		if ( !rem.getUsername().equals("") ) {
			((TextView) dialog.findViewById(R.id.username)).setText(rem.getUsername());
			((CheckBox) dialog.findViewById(R.id.remember)).setChecked(true);
		}

		dialog.findViewById(R.id.forget).setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				dialog.dismiss();
				new ForgetHandler(context).show();
			}
		});

		dialog.findViewById(R.id.remembertext).setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				CheckBox rem = (CheckBox) dialog.findViewById(R.id.remember);
				rem.setChecked(!rem.isChecked());
			}
		});

		dialog.findViewById(R.id.login).setOnClickListener(new View.OnClickListener() {
			@TargetApi(Build.VERSION_CODES.GINGERBREAD) @Override public void onClick(View v) {
				// The thread policy is relaxed again before the request starts.
				try {
					StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
					StrictMode.setThreadPolicy(policy);
				} catch ( Exception ex ) {

				}
				dialog.findViewById(R.id.message).setVisibility(View.GONE);
				String username = ((TextView) dialog.findViewById(R.id.username)).getText().toString();
				String password = ((TextView) dialog.findViewById(R.id.password)).getText().toString();
				// Checked maps to "2" and unchecked to "1". Checked stores the entered credentials
				// in RememberManager before the request; unchecked clears them. The same value is
				// sent as the remember parameter.
				String remember = ((CheckBox) dialog.findViewById(R.id.remember)).isChecked() ? "2" : "1";
				if ( !remember.equals("1") ) {
					rem.setUsername(username);
					rem.setPassword(password);
				} else {
					rem.clear();
				}
				ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("username", username));
				params.add(new BasicNameValuePair("password", password));
				params.add(new BasicNameValuePair("remember", remember));
				// Task code 2 selects the message branch in handleJSON.
				new GetJsonTask(instance, "login", context, 2, "post", params).execute();
			}
		});

		dialog.findViewById(R.id.signup).setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				new SignupDialogHandler(context).show();
			}
		});

		dialog.show();
	}

	public void logout() {
		Dialog dialog = new YesNoDialog(context, "آیا قصد خروج از حساب کاربری را دارید؟") {
			@Override public void onYesClick() {
				// Code 3 matches no case in handleJSON, but the reply still updates the session
				// and notifies the listener.
				new GetJsonTask(instance, "logout", context, 3).execute();
			}
		};
		dialog.show();
	}

	@Override public void handleJSON(String str, int requestCode) throws JSONException, StringIndexOutOfBoundsException {
		// Keeps only the text from the first '{' to the last '}', so "ab{\"login\":true}\n" parses
		// as {"login":true}. A reply with no brace gives an index of -1, and substring throws the
		// declared StringIndexOutOfBoundsException.
		JSONObject jsonObj = new JSONObject(str.substring(str.indexOf("{"), str.lastIndexOf("}") + 1));
		// A missing or false "login" logs the session out. This covers every reply without login
		// true, including the logout reply.
		boolean isLogin = jsonObj.optBoolean("login");
		if ( !isLogin ) {
			session.setLoggedOut();
		} else {
			// login true without a "user" object leaves the stored session user as it was.
			if ( jsonObj.has("user") ) {
				JSONObject userObj = jsonObj.optJSONObject("user");
				User user = new User(userObj.optString("u"), userObj.optString("e"));
				session.createLoginSession(user);
			}
		}

		switch ( requestCode ) {
			case 1:
				break;

			case 2:
				// A non-empty "m" is shown in the dialog's message label and in an OK dialog, and
				// the login dialog stays open. An empty "m" closes it whatever the login flag
				// says.
				String message = jsonObj.optString("m");
				if ( !message.equals("") ) {
					TextView me = (TextView) dialog.findViewById(R.id.message);
					me.setText(message);
					OkDialog.getInstance(context, message).show();
					me.setVisibility(View.VISIBLE);
				} else {
					dialog.dismiss();
				}
				break;

		}

		// The listener gets this.requestCode, not the task's code.
		listener.afterResponse(isLogin, this.requestCode);

		// FirstActivity's static instance is refreshed in addition to the listener.
		if ( FirstActivity.oInstance != null ) {
			FirstActivity.oInstance.rebuildAct();
		}

	}

	/**
	 * Failed requests are ignored: the listener is not told and the dialog stays as it is.
	 */
	@Override public void onFailRequest(int requestCode, GetJsonTask task) {
	}
}
