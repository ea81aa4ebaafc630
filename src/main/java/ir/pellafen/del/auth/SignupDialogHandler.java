/*
 * Shows a titleless sign-up dialog and sends its form to the server through GetJsonTask. show
 * starts a GET with request code 1 and wires submit to POST the trimmed, normalized username,
 * email and password with code 2. handleJSON parses every reply but acts only on code 2. It shows
 * any message; on success it opens a popup whose OK closes the sign-up dialog, and on failure it
 * colours the title red. setOnDismissListener lets callers react when that closing happens.
 */
package ir.pellafen.del.auth;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import ir.pellafen.del.R;
import ir.pellafen.del.dialog.OkDialog;
import ir.pellafen.del.tasks.Callback;
import ir.pellafen.del.tasks.GetJsonTask;
import ir.pellafen.del.utils.TextUtils;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class SignupDialogHandler implements Callback {

	Context context;
	Dialog dialog;
	/**
	 * Holds this handler for the anonymous click listener, where this would be the listener.
	 */
	SignupDialogHandler instance;

	/**
	 * Shortcut that looks views up in the dialog rather than in an activity.
	 */
	private View findViewById(int id) {
		return dialog.findViewById(id);
	}

	public SignupDialogHandler(Context c) {
		this.context = c;
		instance = this;
		dialog = new Dialog(context);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.signup_dialog);
	}

	public void show() {
		// The code-1 reply still goes through handleJSON, so it must contain braces and parse as
		// JSON, or an exception is thrown.
		new GetJsonTask(this, "signup", context, 1, "get").execute();

		findViewById(R.id.submit).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Leading and trailing spaces are trimmed from all three fields before they are
				// normalized, the password included.
				String username = ((EditText) findViewById(R.id.username))
						.getText().toString().trim();
				String email = ((EditText) findViewById(R.id.email)).getText()
						.toString().trim();
				String password = ((EditText) findViewById(R.id.password))
						.getText().toString().trim();

				ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("username", TextUtils
						.normalized(username)));
				params.add(new BasicNameValuePair("email", TextUtils
						.normalized(email)));
				params.add(new BasicNameValuePair("password", TextUtils
						.normalized(password)));
				new GetJsonTask(instance, "signup", context, 2, "post", params)
						.execute();
			}
		});
		dialog.show();
	}

	@Override
	public void handleJSON(String rs, int requestCode) throws JSONException,
			StringIndexOutOfBoundsException {
		String json;
		// Cuts from the first { to the last }; a reply without braces throws
		// StringIndexOutOfBoundsException.
		json = rs.substring(rs.indexOf("{"), rs.lastIndexOf("}") + 1);

		JSONObject jsonObj = new JSONObject(json);

		// Only the POST reply is acted on; a parsed code-1 reply is otherwise ignored.
		if (requestCode == 2) {
			String message = jsonObj.optString("m");
			boolean success = jsonObj.optBoolean("success");
			TextView me = (TextView) findViewById(R.id.message);
			if (!message.equals("")) {
				me.setText(message);
				OkDialog.getInstance(context, message).show();
				me.setVisibility(View.VISIBLE);
				findViewById(R.id.title).requestFocus();
			} else
				me.setVisibility(View.GONE);
			if (success) {
				// The popup's OK closes the sign-up dialog, which fires any listener set through
				// setOnDismissListener.
				OkDialog alertDialog = new OkDialog(context,
						"ثبت نام شما با موفقیت انجام شد. اکنون می توانید وارد شوید.") {

					@Override
					public void onOkClick() {
						SignupDialogHandler.this.dialog.dismiss();
					}
				};
				alertDialog.show();
			} else {
				// Marks the failure by tinting the title, while the dialog stays open for another
				// try.
				findViewById(R.id.title).setBackgroundResource(R.color.RED_HEAD_FOOT);
			}
		}
	}

	/**
	 * Returns this so the call can be chained after the constructor and before show.
	 */
	public SignupDialogHandler setOnDismissListener(
			DialogInterface.OnDismissListener onDismissListener) {
		dialog.setOnDismissListener(onDismissListener);
		return this;
	}

	@Override
	public void onFailRequest(int requestCode, GetJsonTask task) {

	}

}
