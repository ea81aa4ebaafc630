/*
 * Checks liking posts and comments against the stub server, which toggles the caller's like on
 * each request and answers with the new state and count. Each test taps a heart and checks the
 * change shown at once, before any answer. It then waits for the server and compares the view with
 * the likers the server stored, read through likes(list, id). Taps made while logged out lead to
 * login first. A failed or cancelled login, or a failed request, must restore the heart and count
 * shown before the tap.
 */
package ir.pellafen.del;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;

import ir.pellafen.del.post_lists.DelListFrag;
import ir.pellafen.del.post_page.PostActivity;
import ir.pellafen.del.posts.Post;

import org.junit.Test;

/** Jobs: like or unlike a post (row, post page) and a comment. */
public class WritingLikeTest extends AccountSteps {

    @Test
    public void likePostFromRowLoggedOutLogsInFirst() {
        home();
        View row = delRow(1);
        // The row's Post comes from the list fragment's static instance; the final wait polls its
        // isFav.
        Post post = DelListFrag.oInstance.posts.get(1);
        View heart = row.findViewById(R.id.fav);
        View count = row.findViewById(R.id.fav_count);
        assertEquals("1", text(count));
        // A failed login, and a cancelled one, put back the state shown before the tap.
        heart.performClick();
        Dialog login = submitLogin(shown(), "sara", "wrong", false);
        waitUntil("the rollback after a failed login", () -> !liked(heart));
        assertEquals("1", text(count));
        login.cancel();
        heart.performClick();
        // The count rises as soon as the heart is tapped, before any login is done.
        assertEquals("2", text(count));
        shown().cancel();
        waitUntil("the rollback after a cancelled login", () -> !liked(heart));
        assertEquals("1", text(count));

        heart.performClick();
        assertTrue(liked(heart));
        assertEquals("2", text(count));
        // The list was loaded logged out; sara had liked post 131 already, so the server's toggle unlikes it.
        logIn("sara", "sara123");
        waitUntil("the server's state", () -> !liked(heart) && text(count).equals("0"));
        assertEquals("[]", likes("posts", 131));

        heart.performClick();
        // This tap is made while logged in, so the server adds sara and the row follows its
        // answer.
        waitUntil("the like", () -> post.isFav());
        assertTrue(liked(heart));
        assertEquals("1", text(count));
        assertEquals("[\"sara\"]", likes("posts", 131));
    }

    @Test
    public void likeOnPostPageUpdatesHomeList() {
        FirstActivity home = home();
        home.findViewById(R.id.login).performClick();
        logIn("ali", "ali123");
        PostActivity page = openPost(home, 0);
        View heart = page.findViewById(R.id.fav);
        heart.performClick();
        assertEquals("2", text(page.findViewById(R.id.fav_count)));
        waitUntil("the like", () -> page.post.isFav());
        assertTrue(liked(heart));
        assertTrue(liked(delRow(0).findViewById(R.id.fav)));
        assertEquals("2", text(delRow(0).findViewById(R.id.fav_count)));
        // The server keeps likers in insertion order, so the seeded liker reza comes before ali.
        assertEquals("[\"reza\",\"ali\"]", likes("posts", 132));
    }

    @Test
    public void likeCommentLoggedOutLogsInFirst() {
        PostActivity page = openPost(home(), 3);
        View comment = ((ViewGroup) page.findViewById(R.id.comments_lay)).getChildAt(1);
        View heart = comment.findViewById(R.id.like_comment);
        View count = comment.findViewById(R.id.like_count);
        heart.performClick();
        assertTrue(liked(heart));
        assertEquals("1", text(count));
        logIn("maryam", "maryam123");
        // The like is only sent after login, and the server then holds maryam as the comment's
        // sole liker.
        waitUntil("the server's state", () -> likes("comments", 9).equals("[\"maryam\"]"));
        assertTrue(liked(heart));
        assertEquals("1", text(count));

        heart.performClick();
        assertEquals("0", text(count));
        waitUntil("the unlike", () -> likes("comments", 9).equals("[]"));
        assertFalse(liked(heart));
    }

    /** A failed request puts back the post's and the comment's old state. */
    @Test
    public void failedLikesRollBack() {
        FirstActivity home = home();
        home.findViewById(R.id.login).performClick();
        logIn("ali", "ali123");
        PostActivity page = openPost(home, 3);
        View postHeart = page.findViewById(R.id.fav);
        View comment = ((ViewGroup) page.findViewById(R.id.comments_lay)).getChildAt(1);
        View commentHeart = comment.findViewById(R.id.like_comment);
        // The list was loaded logged out; the page shows the server's state for ali.
        assertTrue(liked(postHeart));
        // With the process gone every request fails to connect; a later StubServer.start finds no
        // answer and launches a fresh server.
        StubServer.stop();
        postHeart.performClick();
        commentHeart.performClick();
        // The taps flip both views at once: the post goes from liked with 4 to unliked with 3, the
        // comment from 0 to liked with 1.
        assertFalse(liked(postHeart));
        assertEquals("3", text(page.findViewById(R.id.fav_count)));
        assertTrue(liked(commentHeart));
        assertEquals("1", text(comment.findViewById(R.id.like_count)));
        // Once the requests fail, both hearts and counts return to their earlier values.
        waitUntil("the rollback", () -> liked(postHeart) && !liked(commentHeart));
        assertEquals("4", text(page.findViewById(R.id.fav_count)));
        assertEquals("0", text(comment.findViewById(R.id.like_count)));
    }
}
