/*
 * Builds a title-less dialog from the about_dialog layout in the constructor, and show() fills its
 * about text view with the contents of about.txt, prefixed by two spaces, before displaying it.
 */
package ir.pellafen.del.other_page;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import ir.pellafen.del.R;
import ir.pellafen.del.utils.TextUtils;

public class AboutHandler {
	Context context;
	AboutHandler instance;
	Dialog dialog;

	public AboutHandler(Context context) {
		this.context = context;
		instance = this;
	
		dialog = new Dialog(context);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.about_dialog);
	}

	public AboutHandler setOnDismissListener(DialogInterface.OnDismissListener listener) {
		dialog.setOnDismissListener(listener);
		return this;
	}

	private View findViewById(int id) {
		return dialog.findViewById(id);
	}

	public void show() {
		TextView text = (TextView) findViewById(R.id.about);
		// The text is read again on each show() call, not once in the constructor.
		text.setText("  " + TextUtils.getTextFromFile(context, "about.txt"));
		
		dialog.show();
	}
	
}
