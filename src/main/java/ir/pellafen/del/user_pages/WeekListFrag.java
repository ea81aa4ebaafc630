/*
 * Reuses MonthListFrag's list page and only swaps the request parameters, sending p=week.
 */
package ir.pellafen.del.user_pages;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Tab page listing users for the "week" period; the same page as MonthListFrag with another "p".
 */
public class WeekListFrag extends MonthListFrag {

	public static WeekListFrag newInstance() {
		return new WeekListFrag();
	}

	@Override
	protected ArrayList<NameValuePair> getParams() {
		// Builds a new list on each call, so a caller can add to it without changing later
		// requests.
		ArrayList<NameValuePair> parameters = new ArrayList<NameValuePair>();
		parameters.add(new BasicNameValuePair("p", "week"));
		return parameters;
	}
}
