/*
 * Replaces the base setup so the stub server is stopped, then checks that the home screen builds
 * its five tabs and pager. It also checks that the first page, whose request fails, shows the
 * retry box.
 */
package ir.pellafen.del;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.support.v4.view.ViewPager;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;

/** The home screen starts in its host; with no server it shows the retry box. */
public class HomeOfflineTest extends AppTest {

    @Override
    public void startServer() {
        StubServer.stop();
    }

    @Test
    public void homeStartsAndShowsRetryWithoutServer() {
        FirstActivity activity = Robolectric.buildActivity(FirstActivity.class).setup().get();
        for (int id : new int[] {R.id.monasebat, R.id.hadis, R.id.talk, R.id.del, R.id.hot}) {
            assertNotNull(activity.findViewById(id));
        }
        ViewPager pager = activity.findViewById(R.id.pager);
        assertEquals(5, pager.getAdapter().getCount());
        View page = pager.getChildAt(0);
        // The page is the pager's first child view, which holds the first tab's list.
        waitUntil("the retry box", () -> page.findViewById(R.id.messageBox).getVisibility() == View.VISIBLE);
    }
}
