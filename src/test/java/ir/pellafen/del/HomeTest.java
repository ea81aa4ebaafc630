package ir.pellafen.del;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.view.ViewPager;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;

/** Job 1: the home screen's five tabs load their lists from the server. */
public class HomeTest extends AppTest {

    @Test
    public void tabsShowServerPosts() {
        FirstActivity activity = Robolectric.buildActivity(FirstActivity.class).setup().get();
        ViewPager pager = activity.findViewById(R.id.pager);
        assertEquals(4, pager.getCurrentItem());
        waitUntil("five filled lists", () -> {
            for (int i = 0; i < pager.getChildCount(); i++) {
                ListView list = pager.getChildAt(i).findViewById(R.id.post_list);
                if (list.getAdapter() == null || list.getAdapter().getCount() == 0) {
                    return false;
                }
            }
            return pager.getChildCount() == 5;
        });
        activity.findViewById(R.id.del).performClick();
        assertEquals(3, pager.getCurrentItem());
        assertTrue(true);
    }
}
