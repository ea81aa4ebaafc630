/*
 * Supplies the five list fragments shown as pages of a pager, one per position constant.
 */
package ir.pellafen.del.posts;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import ir.pellafen.del.post_lists.DelListFrag;
import ir.pellafen.del.post_lists.HadisListFrag;
import ir.pellafen.del.post_lists.HotListFrag;
import ir.pellafen.del.post_lists.MonasebatListFrag;
import ir.pellafen.del.post_lists.TalkListFrag;

public class PostFragAdapter extends FragmentStatePagerAdapter {
    /**
     * Positions run 0 to 4 and must stay in step with getCount and the switch in getItem.
     */
    public static final int MONASEBAT_POS = 0,HADIS_POS = 1,TALK_POS = 2,DEL_POS = 3,HOT_POS = 4;

    public PostFragAdapter(FragmentManager fm) {
	super(fm);
    }

    @Override
    public int getItemPosition(Object object) {
	// POSITION_NONE makes every notifyDataSetChanged drop and recreate all pages instead of
	// keeping the existing fragments.
	return POSITION_NONE;
    }
    
    @Override
    public Fragment getItem(int position) {

	Fragment result = null;
	
	// A position outside 0 to 4 matches no case and returns null.
	switch (position) {
	case MONASEBAT_POS:
	    result = MonasebatListFrag.newInstance();
	    break;
	    
	case HADIS_POS:
	    result = HadisListFrag.newInstance();
	    break;
	    
	case TALK_POS:
	    result = TalkListFrag.newInstance();
	    break;
	    
	case DEL_POS:
	    result = DelListFrag.newInstance();
	    break;
	    
	case HOT_POS:
	    result = HotListFrag.newInstance();
	    break;
	}

	return result;

    }

    @Override
    public int getCount() {
	return 5;
    }

}
