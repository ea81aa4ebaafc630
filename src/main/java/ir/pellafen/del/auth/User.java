/*
 * Holds a user's username, email, pCount and cCount strings, two date strings and a numeric id,
 * and builds instances from JSON objects with short keys.
 */
package ir.pellafen.del.auth;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class User {

	/**
	 * Used by SessionManager for the stored user; the count and date fields stay null and dbId
	 * stays zero.
	 */
	public User(String username, String email) {
		this.username = username;
		this.email = email;
	}

	public String username;
	public String email;
	public String pCount;
	public String cCount;
	public String dateJoined;
	public String lastDate;
	public long dbId;

	/**
	 * Used by getFromJson; email stays null.
	 */
	public User(String username, String pCount, String cCount,
			String dateJoined, String lastDate, long dbId) {
		this.username = username;
		this.pCount = pCount;
		this.cCount = cCount;
		this.dateJoined = dateJoined;
		this.lastDate = lastDate;
		this.dbId = dbId;
	}

	public String fullName() {
		return username;
	}

	/**
	 * Reads keys u, p, c, da, l and i; any missing key makes getString or getLong throw
	 * JSONException.
	 */
	public static User getFromJson(JSONObject jsonObj) throws JSONException {
		
		String username = jsonObj.getString("u");
		String pCount = jsonObj.getString("p");

		String cCount = jsonObj.getString("c");

		String dateJoined = jsonObj.getString("da");
		
		String lastDate = jsonObj.getString("l");

		long dbId = jsonObj.getLong("i");

		return new User(username, pCount, cCount, dateJoined, lastDate,
				dbId);
	}

	/**
	 * Converts the array's elements in order; one malformed element throws and aborts the whole
	 * parse.
	 */
	public static ArrayList<User> parseUsersFromJson(JSONArray json)
			throws JSONException {
		ArrayList<User> f = new ArrayList<User>();
		for (int i = 0; i < json.length(); i++) {
			JSONObject jsonObj = json.getJSONObject(i);
			User c = getFromJson(jsonObj);
			if (!f.contains(c))
				f.add(c);
		}
		return f;
	}
}
