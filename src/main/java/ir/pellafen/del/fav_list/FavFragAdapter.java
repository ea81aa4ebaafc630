/*
 * Supplies the three pages of the favourites pager, one fragment per time range, and builds a new
 * fragment each time the pager asks for a position.
 */
package ir.pellafen.del.fav_list;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

public class FavFragAdapter extends FragmentStatePagerAdapter {

    /**
     * Page positions; FavsActivity uses the same numbers for the pager pages and the header tabs.
     */
    public static final int ALL_TIME = 0;
    public static final int MONTH_TIME = 1;
    public static final int WEEK_TIME = 2;

    public FavFragAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int i) {
        // Any other position yields null; the pager only asks for positions below getCount.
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

        }

        return fragment;
    }

    @Override
    public int getItemPosition(Object object) {
        // POSITION_NONE makes it possible to reload the PagerAdapter
        return POSITION_NONE;
    }

    @Override
    public int getCount() {
        // One page for each of the three position constants.
        return 3;
    }
}
