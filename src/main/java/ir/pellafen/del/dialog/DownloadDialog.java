/*
 * Builds an untitled dialog from the download layout that back presses and outside taps can't
 * dismiss, so only its own buttons close it.
 */
package ir.pellafen.del.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;

import ir.pellafen.del.R;

/**
 * Holds the views DownloadAppTask drives: the progress, its texts, cancel, close and retry.
 */
public class DownloadDialog extends Dialog {

	public DownloadDialog(Context context) {
		super(context);
		// Must run before setContentView, because the framework rejects feature requests once
		// content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.download_dialog);
		setCancelable(false);
	}
}
