/*
 * Runs FirstActivity under Robolectric as a standalone command. main runs the showHome test
 * through JUnit, prints each failure trace, stops the stub server process and exits with 0 or 1 by
 * the test's result. showHome builds the activity through its lifecycle and waits until the post
 * list has rows. It then prints every visible non-empty text of the window, and of a dialog left
 * showing, and draws the decor view into a PNG. GraphicsMode NATIVE makes Robolectric render real
 * pixels, so the picture is not blank.
 */
package ir.pellafen.del;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;

/**
 * The start command: starts the server in stubs/, launches FirstActivity in Robolectric as
 * Android would, lets it load, prints what the screen shows and writes it to target/home.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends AppTest {

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(StartApp.class);
        result.getFailures().forEach(failure -> System.out.println(failure.getTrace()));
        // stop only ends a process that StubServer itself launched; if a server was already
        // answering when start ran, none was launched and this does nothing.
        StubServer.stop();
        // Robolectric leaves threads running.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void showHome() throws Exception {
        FirstActivity activity = Robolectric.buildActivity(FirstActivity.class).setup().get();
        // Rows arrive after setup returns, so drawing at once could capture an empty list; the
        // view must exist and its adapter must hold at least one row.
        waitUntil("the lists", () -> activity.findViewById(R.id.post_list) != null
                && ((android.widget.ListView) activity.findViewById(R.id.post_list)).getCount() > 0);
        View screen = activity.getWindow().getDecorView();
        System.out.println("=== " + activity.getClass().getSimpleName() + " ===");
        print(screen);
        // getLatestDialog gives the most recently created dialog or null, and that dialog may
        // already be dismissed, hence the isShowing check.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("=== dialog ===");
            print(dialog.getWindow().getDecorView());
        }
        // The bitmap takes the decor view's laid-out size, so the layout must have run before this
        // line.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The path is relative to the working directory and the target folder must already exist,
        // or the stream cannot be opened.
        try (FileOutputStream out = new FileOutputStream("target/home.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen written to target/home.png");
    }

    private static void print(View view) {
        // isShown is false when this view or any ancestor is not visible, so returning here skips
        // the whole hidden subtree.
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        // Children are visited in index order, so texts print depth-first in layout order.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
