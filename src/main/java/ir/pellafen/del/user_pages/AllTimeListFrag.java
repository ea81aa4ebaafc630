/*
 * Fetches the user list for the "all" filter and shows it in a ListView. onCreateView inflates the
 * page, starts the waiting indicator and launches a GetJsonTask with request code 0 and the
 * parameters from getParams. The response comes back through handleJSON, which parses the array
 * into User objects, skips repeats and calls rebuildFrag to attach a new UserListAdapter. A failed
 * request with code 0 or 3 is handed to WaitingHandler, which shows the failure state.
 */
package ir.pellafen.del.user_pages;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import ir.pellafen.del.R;
import ir.pellafen.del.auth.AuthHandler;
import ir.pellafen.del.auth.User;
import ir.pellafen.del.tasks.Callback;
import ir.pellafen.del.tasks.GetJsonTask;
import ir.pellafen.del.tasks.WaitingHandler;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;

public class AllTimeListFrag extends Fragment implements Callback {
	/**
	 * Static, so it holds whichever instance last ran onCreateView.
	 */
	public static AllTimeListFrag oInstance;
	/**
	 * Sent to the server as the "p" parameter to choose this page's list.
	 */
	public final String parameter = "all";
	View rootView;
	public ArrayList<User> users = new ArrayList<User>();
	public UserListAdapter userAdapter;
	private ListView userList;
	FragmentManager fragmentManager;
	AuthHandler auth;

	/**
	 * Returns a new instance of this fragment.
	 */
	public static AllTimeListFrag newInstance() {
		return new AllTimeListFrag();
	}

	public AllTimeListFrag() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		oInstance = this;

		rootView = inflater.inflate(R.layout.users_page, container, false);
		fragmentManager = getFragmentManager();
		// The request needs an activity as its context, so a detached fragment returns the bare
		// view and sends nothing.
		if (getActivity() != null) {
			WaitingHandler.handleStartWaiting(rootView);
			new GetJsonTask(this, "users", getActivity(), 0, "get", getParams())
					.execute();
		}
		return rootView;
	}

	@Override
	public void handleJSON(String jsonString, int requestCode)
			throws JSONException, StringIndexOutOfBoundsException {

		WaitingHandler.handleSuccessRequest(rootView);
		if (requestCode == 0) {
			// Keeps the text from the first "[" to the last "]", so anything around the array is
			// ignored; a missing bracket gives a bad range, which raises
			// StringIndexOutOfBoundsException or JSONException, both declared.
			JSONArray userJsons = new JSONArray(jsonString.substring(
					jsonString.indexOf("["), jsonString.lastIndexOf("]") + 1));
			users = new ArrayList<User>();
			for (int i = 0; i < userJsons.length(); i++) {
				User user = User.getFromJson(userJsons.getJSONObject(i));
				// Relies on User equality to skip a user already added.
				if (!users.contains(user))
					users.add(user);
			}
			// An empty result skips rebuildFrag, so any adapter already set stays in place.
			if (users.size() > 0) {
				rebuildFrag();
			}
		}

	}

	/************
	 * Rebuild Frag on data showing on UI
	 * */
	public void rebuildFrag() {

		// The response can arrive after the fragment has detached, when getActivity returns null.
		if (users.size() > 0 && getActivity() != null) {
			userAdapter = new UserListAdapter(getActivity(),
					R.layout.user_item, users);
			userList = (ListView) rootView
					.findViewById(R.id.user_list);
			userList.setAdapter(userAdapter);
		}

	}

	/**
	 * return push parameters for server
	 */
	protected ArrayList<NameValuePair> getParams() {
		ArrayList<NameValuePair> parameters = new ArrayList<NameValuePair>();
		parameters.add(new BasicNameValuePair("p", parameter));
		return parameters;
	}

	@Override
	public void onFailRequest(int requestCode, GetJsonTask task) {
		// This fragment only sends code 0; other codes are ignored.
		if (requestCode == 0 || requestCode == 3) {
			WaitingHandler.handleFailRequest(getActivity(), rootView, task);
		}
	}

}
