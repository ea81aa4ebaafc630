/*
 * Screen for sending feedback: the user picks one of four types and enters a title and body, and
 * submit posts them as sug_type, title and body to send_suggestion through GetJsonTask with
 * request code 2. onCreate also sends a get request to the same endpoint with request code 1.
 * Replies to both requests arrive in handleJSON, which shows the server's m message if there is
 * one and, on success, thanks the user and clears the fields.
 */
package ir.pellafen.del.other_page;

import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import ir.pellafen.del.MainActivity;
import ir.pellafen.del.R;
import ir.pellafen.del.dialog.OkDialog;
import ir.pellafen.del.tasks.GetJsonTask;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class ContactAct extends MainActivity implements ir.pellafen.del.tasks.Callback {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.contact);
		
		// handleJSON does not check the request code, so a message in this reply is shown just
		// like one in a submit reply.
		new GetJsonTask(this, "send_suggestion", this, 1, "get").execute();

		// 1: پیشنهاد
		// 2: انتقاد
		// 3: نظر
		// 4: سفارش تبلیغات
		final Spinner typeSelect = (Spinner) findViewById(R.id.typeSelect);
		ArrayAdapter<String> selectAdapter = new ArrayAdapter<String>(this,
				R.layout.spinner_item,
				new String[] { "پیشنهاد", "انتقاد", "نظر", "سفارش تبلیغات" 
				});
		typeSelect.setAdapter(selectAdapter);
		typeSelect.setSelection(0);
		
		findViewById(R.id.submit).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String title = ((EditText) findViewById(R.id.title)).getText()
						.toString();
				String body = ((EditText) findViewById(R.id.body)).getText()
						.toString();
				ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
				// The spinner position starts at 0 and the codes start at 1, so the third item,
				// نظر, is sent as 3.
				params.add(new BasicNameValuePair("sug_type", "" + (typeSelect.getSelectedItemPosition() + 1)));
				params.add(new BasicNameValuePair("title", title));
				params.add(new BasicNameValuePair("body", body));

				new GetJsonTask(ContactAct.this, "send_suggestion",
						ContactAct.this, 2, "post", params).execute();
			}
		});
		
		setActionEvents();
		
	}

	@Override
	public void handleJSON(String result, int requestCode) throws JSONException,
			StringIndexOutOfBoundsException {
		// Keeps only the text from the first { to the last }. If the result has no {, indexOf
		// returns -1 and substring throws the declared StringIndexOutOfBoundsException.
		String json_str = result.substring(result.indexOf("{"),
				result.lastIndexOf("}") + 1);
		JSONObject res = new JSONObject(json_str);
		String message = res.optString("m");

		TextView me = (TextView) findViewById(R.id.message);

		if (!message.equals("")) {
			me.setText(message);
			
			OkDialog.getInstance(this, message).show();
			me.setVisibility(View.VISIBLE);
			findViewById(R.id.title).requestFocus();
		} else {
			me.setVisibility(View.GONE);
		}

		boolean success = res.optBoolean("success");
		if (success) {
			OkDialog alertDialog = OkDialog.getInstance(ContactAct.this, "از ارسال دیدگاه شما بسیار ممنونیم. در صورت نیاز پاسخ آن به پست الکترونیک شما ارسال می گردد.");
			alertDialog.show();
			((EditText) findViewById(R.id.title)).setText("");
			((EditText) findViewById(R.id.body)).setText("");
		}
	}

	@Override
	public void onFailRequest(int requestCode, GetJsonTask task) {

	}

	
}
