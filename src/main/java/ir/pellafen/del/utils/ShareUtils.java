/*
 * Opens the system chooser over a plain-text ACTION_SEND, so the user picks which app receives the
 * text.
 */
package ir.pellafen.del.utils;

import android.content.Context;
import android.content.Intent;

public class ShareUtils {
    public static void SendText(Context context, String text) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, text);
        context.startActivity(Intent.createChooser(intent, "اشتراک گذاری"));
    }
}
