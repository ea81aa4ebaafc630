/*
 * Keeps a text given at construction and, on first show, puts it into the layout's text view, next
 * to a close button that dismisses the dialog.
 */
package ir.pellafen.del.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import ir.pellafen.del.R;

/**
 * Shows a whole text, for a long press on a post or a comment.
 */
public class TextDialog extends Dialog {

	/**
	 * Read only once in onCreate, so a change after the first show does not reach the view.
	 */
	public String text = "";

	public TextDialog(Context context, String text) {
		super(context);
		this.text = text;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Has to come before setContentView, for the same reason as in DownloadDialog.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.text_dialog);

		((TextView) findViewById(R.id.text)).setText(text);
		findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
	}
}
