/*
 * Declares a single-method callback that receives a bitmap with a flag and integer code.
 */
package ir.pellafen.del.tasks;

import android.graphics.Bitmap;

public interface ImageCallback {
    public void pushImage(Bitmap bitmap, boolean onCache, int requestCode);
}
