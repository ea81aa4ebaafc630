/*
 * Shows a dialog for recovering account details by email and handles the server's JSON replies.
 * show opens the dialog, starts a GET task with request code 1, and wires the submit button to
 * POST the typed email with request code 2. GetJsonTask then calls handleJSON, which treats both
 * codes the same way. A non-empty message in a reply goes into the dialog and a popup, and a true
 * success flag closes the dialog and shows a fixed notice.
 */
package ir.pellafen.del.auth;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import ir.pellafen.del.R;
import ir.pellafen.del.dialog.OkDialog;
import ir.pellafen.del.tasks.Callback;
import ir.pellafen.del.tasks.GetJsonTask;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class ForgetHandler implements Callback {

	Context context;
	Dialog dialog;
	/**
	 * Holds this handler so the anonymous click listener can pass it as the callback, where plain
	 * this would be the listener itself.
	 */
	ForgetHandler instance;

	public ForgetHandler(Context c) {
		this.context = c;
		instance = this;
		dialog = new Dialog(context);
		dialog.setContentView(R.layout.forget);
	}

	public void show() {
		new GetJsonTask(instance, "forget", context, 1, "get").execute();

		dialog.findViewById(R.id.submit).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Hides any message left from the previous reply before a new request goes
						// out.
						dialog.findViewById(R.id.message).setVisibility(
								View.GONE);
						String email = ((TextView) dialog
								.findViewById(R.id.email)).getText().toString();

						ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
						params.add(new BasicNameValuePair("email", email));
						new GetJsonTask(instance, "forget", context, 2, "post",
								params).execute();
					}
				});

		dialog.show();
	}

	@Override
	public void handleJSON(String rs, int requestCode) throws JSONException,
			StringIndexOutOfBoundsException {
		String json;
		// Keeps from the first { to the last } so text around the JSON is dropped; a reply without
		// braces makes substring throw StringIndexOutOfBoundsException.
		json = rs.substring(rs.indexOf("{"), rs.lastIndexOf("}") + 1);

		JSONObject jsonObj = new JSONObject(json);
		// A missing m key yields an empty string, so the label is hidden.
		String message = jsonObj.optString("m");
		TextView me = (TextView) dialog.findViewById(R.id.message);
		if (!message.equals("")) {
			me.setText(message);
			OkDialog.getInstance(context, message).show();
			me.setVisibility(View.VISIBLE);
			dialog.findViewById(R.id.title).requestFocus();
		} else
			me.setVisibility(View.GONE);
		// A missing success key counts as false, so the dialog stays open.
		boolean success = jsonObj.optBoolean("success");
		if (success) {
			dialog.dismiss();
			OkDialog alertDialog = OkDialog
					.getInstance(
							context,
							"به زودی نام کاربری و گذرواژه به پست الکترونیک شما ارسال خواهد شد.");
			alertDialog.show();
		}
	}

	@Override
	public void onFailRequest(int requestCode, GetJsonTask task) {

	}

}
