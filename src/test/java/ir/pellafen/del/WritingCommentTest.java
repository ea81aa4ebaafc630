/*
 * Checks commenting while logged out: the send tap leads to login, after which the comment appears
 * first on the page and is stored by the server under reza for post 132, wrapped in bold tags. A
 * blank comment is then refused with a message and sends nothing.
 */
package ir.pellafen.del;

import static org.junit.Assert.assertEquals;

import android.view.ViewGroup;
import android.widget.TextView;

import ir.pellafen.del.post_page.PostActivity;

import org.junit.Test;

/** Job: comment on a post from the post page's send box. */
public class WritingCommentTest extends AccountSteps {

    @Test
    public void commentLoggedOutLogsInFirst() throws Exception {
        PostActivity page = openPost(home(), 0);
        ViewGroup comments = page.findViewById(R.id.comments_lay);
        assertEquals(1, comments.getChildCount());
        page.findViewById(R.id.comments).performClick();
        TextView box = page.findViewById(R.id.post_text);
        box.setText("نظر تازه");
        page.findViewById(R.id.send).performClick();
        logIn("reza", "reza123");
        waitUntil("the success dialog", () -> shownText().equals("پیام شما با موفقیت ثبت شد."));
        assertEquals(2, comments.getChildCount());
        // The server returns a post's comments newest id first, so the new comment is child 0.
        assertEquals("نظر تازه", text(comments.getChildAt(0).findViewById(R.id.body_text)));
        assertEquals("reza", find("comments", "text", "<b>نظر تازه</b>").getString("author"));
        assertEquals(132, find("comments", "text", "<b>نظر تازه</b>").getInt("post"));

        box.setText(" ");
        page.findViewById(R.id.send).performClick();
        assertEquals("لطفا متن پیام را وارد نمایید.", shownText());
        assertEquals(13, server().getJSONArray("comments").length());
    }
}
