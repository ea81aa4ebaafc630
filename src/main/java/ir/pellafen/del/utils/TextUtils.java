/*
 * Holds two string helpers: letter normalization, and reading an asset as UTF-8 text.
 */
package ir.pellafen.del.utils;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class TextUtils {
    /**
     * Writes Arabic yeh and kaf as their Persian forms, so the same word is stored one way.
     */
    public static String normalized(String text) {
        // Each replace covers every occurrence; a null text throws NullPointerException.
        return text.replace('\u064A', '\u06CC').replace('\u0643', '\u06A9');
    }

    /**
     * The text of a file in the app's assets, or "" when it can't be read.
     */
    public static String getTextFromFile(Context context, String name) {
        try {
            InputStream input = context.getAssets().open(name);
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            // The bytes are gathered whole and decoded once at the end, so a multibyte character
            // split across two 1024-byte reads still decodes correctly.
            byte[] data = new byte[1024];
            int count;
            while ((count = input.read(data)) != -1) {
                output.write(data, 0, count);
            }
            input.close();
            return output.toString("UTF-8");
        } catch (IOException e) {
            e.printStackTrace();
            return "";
        }
    }
}
