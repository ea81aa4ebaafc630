/*
 * Fragment for editing the session user's username and email. onCreateView inflates the layout,
 * fills the fields from SessionManager, and sends a GET (code 1) whose reply handleJSON ignores.
 * Submit posts the trimmed, normalized values to the same endpoint with code 2. On that reply the
 * server message is shown; on success any returned user replaces the session user, and a
 * confirmation dialog's OK calls afterSuccess, an empty hook that subclasses may override.
 */
package ir.pellafen.del.auth;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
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

public class EditProfile extends Fragment implements Callback {
	EditProfile		frag;
	Spinner			genderSelect;
	View			rootView;
	User			user;
	String			url	= "edit_profile";

	/**
	 * Gives fragment code activity-style lookups; only valid once onCreateView has set rootView.
	 */
	public View findViewById(int id) {
		return rootView.findViewById(id);
	}

	@Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.edit_profile, container, false);
		user = new SessionManager(getActivity()).getUser();
		// Code 1 has no case in handleJSON, so this reply is parsed and then dropped.
		new GetJsonTask(this, url, getActivity(), 1, "get").execute();
		// Kept so the click listener can pass this fragment as the task callback.
		frag = this;
		((EditText) findViewById(R.id.username)).setText(user.username);
		((EditText) findViewById(R.id.email)).setText(user.email);
		findViewById(R.id.submit).setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {

				String username = ((EditText) findViewById(R.id.username)).getText().toString().trim();
				String email = ((EditText) findViewById(R.id.email)).getText().toString().trim();

				ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("username", TextUtils.normalized(username)));
				params.add(new BasicNameValuePair("email", TextUtils.normalized(email)));

				new GetJsonTask(frag, url, getActivity(), 2, "post", params).execute();
			}
		});
		return rootView;
	}

	@Override public void handleJSON(String str, int requestCode) throws JSONException, StringIndexOutOfBoundsException {

		// Keeps only the text from the first '{' to the last '}', as AuthHandler does; a reply
		// with no brace throws StringIndexOutOfBoundsException.
		JSONObject jsonObj = new JSONObject(str.substring(str.indexOf("{"), str.lastIndexOf("}") + 1));
		switch ( requestCode ) {

			case 2:
				String message = jsonObj.optString("m");
				TextView me = (TextView) findViewById(R.id.message);
				// An empty message hides the label left over from an earlier attempt.
				if ( !message.equals("") ) {
					me.setText(message);
					OkDialog.getInstance(getActivity(), message).show();
					me.setVisibility(View.VISIBLE);
					// Moves focus to the title view after the message is shown.
					findViewById(R.id.title).requestFocus();
				} else {
					me.setVisibility(View.GONE);
				}
				// A missing "success" counts as false: no session change and no confirmation.
				boolean success = jsonObj.optBoolean("success");

				if ( success ) {
					if ( jsonObj.has("user") ) {
						JSONObject userObj = jsonObj.optJSONObject("user");
						User user = new User(userObj.optString("u"), userObj.optString("e"));
						new SessionManager(getActivity()).createLoginSession(user);
					}
					new OkDialog(getActivity(), "تغییر اطلاعات شما با موفقیت انجام شد.") {
						@Override public void onOkClick() {
							afterSuccess();
						}
					}.show();
				}
				break;

		}
	}

	@Override public void onFailRequest(int requestCode, GetJsonTask task) {
	}

	/**
	 * Runs only after the user taps OK on the success dialog.
	 */
	protected void afterSuccess(){}
}
