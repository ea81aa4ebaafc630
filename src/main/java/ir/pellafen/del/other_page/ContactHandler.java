/*
 * Dialog version of the feedback form, with extra email and phone fields and three message types.
 * The constructor inflates contact_dialog. show() fills the spinner, fills in the email from the
 * session when the user is logged in, wires up the submit button and opens the dialog. Submit
 * trims and normalizes each field and posts it to send_suggestion with request code 2, and
 * handleJSON then writes the reply into this same dialog's views.
 */
package ir.pellafen.del.other_page;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import ir.pellafen.del.R;
import ir.pellafen.del.auth.SessionManager;
import ir.pellafen.del.dialog.OkDialog;
import ir.pellafen.del.tasks.Callback;
import ir.pellafen.del.tasks.GetJsonTask;
import ir.pellafen.del.utils.TextUtils;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class ContactHandler implements Callback {
	Context context;
	/**
	 * Holds this so the click listener in show() can pass the handler itself to GetJsonTask as the
	 * object that receives the reply.
	 */
	ContactHandler instance;
	Dialog dialog;

	public ContactHandler(Context context) {
		this.context = context;
		instance = this;
	
		dialog = new Dialog(context);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.contact_dialog);
	}

	public ContactHandler setOnDismissListener(DialogInterface.OnDismissListener listener) {
		dialog.setOnDismissListener(listener);
		return this;
	}

	private View findViewById(int id) {
		return dialog.findViewById(id);
	}

	public void show() {
		// The adapter and click listener are set again on every show() call; setOnClickListener
		// replaces the earlier listener, so the button never ends up with two listeners.
		final Spinner typeSelect = (Spinner) findViewById(R.id.typeSelect);
		ArrayAdapter<String> selectAdapter = new ArrayAdapter<String>(context,
				R.layout.spinner_item,
				new String[] { "انتقاد و پیشنهاد", "تبلیغات", "ثبت سفارش" 
				});
		typeSelect.setAdapter(selectAdapter);
		typeSelect.setSelection(0);
		
		// if already logged in put the email
		if(new SessionManager(context).isLoggedIn()) {
			((EditText) findViewById(R.id.email)).setText(new SessionManager(context).getUser().email);
		}
		
		findViewById(R.id.submit).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String title = ((EditText) findViewById(R.id.title)).getText()
						.toString().trim();
				String email = ((EditText) findViewById(R.id.email)).getText().toString().trim();
				String phone = ((EditText) findViewById(R.id.phone)).getText().toString().trim();
				String body = ((EditText) findViewById(R.id.body)).getText()
						.toString().trim();
				
				ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
				
				params.add(new BasicNameValuePair("title", TextUtils.normalized(title)));
				params.add(new BasicNameValuePair("email", TextUtils.normalized(email)));
				params.add(new BasicNameValuePair("phone", TextUtils.normalized(phone)));
				params.add(new BasicNameValuePair("body", TextUtils.normalized(body)));
				
				// The spinner position starts at 0 and the codes run from 1 to 3, so تبلیغات is
				// sent as 2.
				params.add(new BasicNameValuePair("sug_type", "" + (typeSelect.getSelectedItemPosition() + 1)));
				new GetJsonTask(instance, "send_suggestion", context, 2, "post", params).execute();
			}
		});
		
		dialog.show();
	}

	@Override
	public void handleJSON(String result, int requestCode) throws JSONException,
			StringIndexOutOfBoundsException {
		// Keeps only the text from the first { to the last }. When there is no {, the substring
		// call throws StringIndexOutOfBoundsException.
		String json_str = result.substring(result.indexOf("{"),
				result.lastIndexOf("}") + 1);
		JSONObject res = new JSONObject(json_str);
		String message = res.optString("m");

		// These views are looked up in the dialog's content through the private findViewById, not
		// in an activity.
		TextView me = (TextView) findViewById(R.id.message);

		if (!message.equals("")) {
			me.setText(message);
			
			OkDialog.getInstance(context, message).show();
			me.setVisibility(View.VISIBLE);
			findViewById(R.id.title).requestFocus();
		} else {
			me.setVisibility(View.GONE);
		}

		boolean success = res.optBoolean("success");
		// Only title and body are cleared on success; email and phone keep their values for the
		// next message.
		if (success) {
			OkDialog alertDialog = OkDialog.getInstance(context, "از ارسال دیدگاه شما بسیار ممنونیم. در صورت نیاز پاسخ آن به پست الکترونیک شما ارسال می گردد.");
			alertDialog.show();
			((EditText) findViewById(R.id.title)).setText("");
			((EditText) findViewById(R.id.body)).setText("");
		}
	}

	@Override
	public void onFailRequest(int requestCode, GetJsonTask task) {
		
	}
	
}
