/*
 * Searches users by the term passed in the intent under TERM_KEY and shows the matches in an
 * endless list that loads more as needed. onCreate checks login, sets a permissive StrictMode
 * thread policy, and if the trimmed term is non-empty starts request code 0 with the term as "t".
 * handleJSON routes by request code: 0 builds the first page from the "d" array, 2 appends a
 * further page, and 3 shows a confirmation dialog when "success" is true. rebuildFrag installs the
 * adapter and a load-more listener that sends code 2 with the last user's dbId as "f".
 */
package ir.pellafen.del.user_pages;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.widget.TextView;
import android.widget.Toast;

import ir.pellafen.del.MainActivity;
import ir.pellafen.del.R;
import ir.pellafen.del.auth.LoginListener;
import ir.pellafen.del.auth.User;
import ir.pellafen.del.dialog.OkDialog;
import ir.pellafen.del.tasks.GetJsonTask;
import ir.pellafen.del.tasks.WaitingHandler;
import ir.pellafen.del.utils.EndlessListView;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchUserActivity extends MainActivity implements ir.pellafen.del.tasks.Callback,
		LoginListener {
	public static final String TERM_KEY = "term";
	/**
	 * Static, set in onCreate to the latest instance.
	 */
	public static SearchUserActivity oInstance;
	/**
	 * Stays empty when the intent has no extras; then no request is sent and the title shows only
	 * its prefix.
	 */
	String term = "";
	public ArrayList<User> users = new ArrayList<User>();
	public UserListAdapter userAdapter;
	private EndlessListView userList;

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

	}

	@Override
	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		oInstance = this;
		auth.checkLogin();
		setContentView(R.layout.users_search_activity);
		try {
			// permitAll turns off StrictMode's thread checks, including the network-on-main-thread
			// check; any exception while setting it is ignored.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
				StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
						.permitAll().build();
				StrictMode.setThreadPolicy(policy);
			}
		} catch (Exception e) {
		}
		setActionEvents();
		if (getIntent() != null && getIntent().getExtras() != null) {
			term = getIntent().getExtras().getString(TERM_KEY).trim();
			ArrayList<NameValuePair> parameters = new ArrayList<NameValuePair>();
			parameters.add(new BasicNameValuePair("t", term));

			// A term that is blank after trimming sends no request and leaves the waiting
			// indicator off.
			if (!term.equals("")) {
				WaitingHandler.handleStartWaiting(getWindow().getDecorView());
				new GetJsonTask(this, "user_search", this, 0, "get",
						parameters).execute();
			}
		}
		TextView title = (TextView) findViewById(R.id.title);
		title.setText(" نتایج جستجو برای: " + term);

	}

	@Override
	public void handleJSON(String jsonString, int requestCode)
			throws JSONException, StringIndexOutOfBoundsException {
		// Runs for every request code, including load-more requests that never started the waiting
		// indicator.
		WaitingHandler.handleSuccessRequest(getWindow().getDecorView());
		if (requestCode == 0) {
			// Parses from the first "{" to the last "}", expecting an object whose "d" key holds
			// the user array.
			JSONObject userObj = new JSONObject(jsonString.substring(
					jsonString.indexOf("{"), jsonString.lastIndexOf("}") + 1));
			JSONArray userJsons = userObj.getJSONArray("d");
			users = new ArrayList<User>();
			for (int i = 0; i < userJsons.length(); i++) {
				User user = User.getFromJson(userJsons.getJSONObject(i));
				if (!users.contains(user))
					users.add(user);
			}
			// With no matches a second line is added under the title instead of building the list.
			if (users.size() > 0) {
				rebuildFrag();
			} else {
				((TextView) findViewById(R.id.title))
						.setText(" نتایج جستجو برای: " + term
								+ "\r\n نتیجه ای یافت نشد.");
			}
		}
		// A plain if, so a code 0 response also passes through this chain but matches neither 2
		// nor 3.
		if (requestCode == 2) {
			JSONObject userObj = new JSONObject(jsonString.substring(
					jsonString.indexOf("{"), jsonString.lastIndexOf("}") + 1));
			JSONArray userJsons = userObj.getJSONArray("d");
			ArrayList<User> oldUsers = User.parseUsersFromJson(userJsons);
			// An empty page marks the end: removing the listener stops further load-more calls,
			// and a toast says so.
			if (oldUsers.size() == 0) {
				userList.setOnLoadMoreListener(null);
				Toast.makeText(this, "مورد دیگری وجود ندارد.", Toast.LENGTH_SHORT)
						.show();
			} else {
				// The adapter holds the same list object as users, so appended users also extend
				// users and the next load-more reads the new last dbId; if the first page ends at
				// dbId 40 the next call sends f=40, and after a page ending at 25 it sends f=25.
				userAdapter.addItems(oldUsers);
			}
			// Called on both branches so the list leaves its loading state and can accept another
			// load.
			userList.loadMoreCompleat();
		} else if (requestCode == 3) {
			JSONObject msgObj = new JSONObject(jsonString.substring(
					jsonString.indexOf("{"), jsonString.lastIndexOf("}") + 1));
			// optBoolean gives false when "success" is absent, so no dialog is shown then.
			boolean success = msgObj.optBoolean("success");
			if (success) {
				OkDialog msgDialog = OkDialog
						.getInstance(this, "پست مربوطه با موفقیت گزارش داده شد.");
				msgDialog.show();
			}
		}
	}

	/************
	 * Rebuild Frag on data showing on UI
	 * */
	public void rebuildFrag() {
		// userList stays null until this runs with at least one user.
		if (users.size() > 0) {
			userAdapter = new UserListAdapter(this, R.layout.user_item, users);
			userList = (EndlessListView) findViewById(R.id.user_list);
			userList.setAdapter(userAdapter);
			userList.setOnLoadMoreListener(new EndlessListView.OnLoadMoreListener() {
				@Override
				public boolean onLoadMore() {
					// Sends -1 as the cursor if the list is empty.
					long firstId = -1;
					if (users.size() > 0) {
						firstId = users.get(users.size() - 1).dbId;
					}
					ArrayList<NameValuePair> parameters = new ArrayList<NameValuePair>();
					parameters.add(new BasicNameValuePair("t", term));
					parameters.add(new BasicNameValuePair("f", firstId + ""));
					new GetJsonTask(SearchUserActivity.this, "user_search",
							SearchUserActivity.this, 2, "get", parameters)
							.execute();
					return true;
				}
			});
		}
	}

	@Override
	public void onFailRequest(int requestCode, GetJsonTask task) {
		// Codes 0 and 3 show the shared failure state; for code 2 the loading state is ended so a
		// later scroll can try again, and a connection error toast is shown.
		if (requestCode == 0 || requestCode == 3) {
			WaitingHandler.handleFailRequest(this, getWindow().getDecorView(),
					task);
		} else if (requestCode == 2) {
			userList.loadMoreCompleat();
			Toast.makeText(this, "خطا در اتصال به اینترنت", Toast.LENGTH_SHORT)
					.show();
		}
	}

}
