/*
 * Supplies the three user-list pages to a ViewPager, choosing the fragment by position through
 * each one's newInstance.
 */
package ir.pellafen.del.user_pages;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

public class UserFragAdapter extends FragmentStatePagerAdapter {

	public static final int ALL_TIME = 0;
	public static final int MONTH_TIME = 1;
	public static final int WEEK_TIME = 2;

	public UserFragAdapter(FragmentManager fm) {
		super(fm);
	}

	@Override
	public Fragment getItem(int i) {
		Fragment fragment = null;
		switch (i) {
		case ALL_TIME:
			fragment = AllTimeListFrag.newInstance();
			break;
		case MONTH_TIME:
			fragment = MonthListFrag.newInstance();
			break;
		case WEEK_TIME:
			fragment = WeekListFrag.newInstance();
			break;

		// Positions outside 0 to 2 return null; getCount keeps the pager within that range.
		default:
			break;
		}
		return fragment;
	}

	/**
	 * to recreate fragments when dataset changed
	 */
	@Override
	public int getItemPosition(Object object) {
		// POSITION_NONE makes the pager drop and recreate every page when notifyDataSetChanged is
		// called.
		return POSITION_NONE;
	}

	@Override
	public int getCount() {
		// Show 3 total pages.
		return 3;
	}

}
