/*
 * Single-button message dialog whose subclasses supply onOkClick; pressing the button runs it and
 * then dismisses. Views are filled in onCreate, which Android runs on the first show, so message,
 * okText and size must be set before that. A later setMessage does not change text already on
 * screen.
 */
package ir.pellafen.del.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import ir.pellafen.del.R;

public abstract class OkDialog extends Dialog implements
		android.view.View.OnClickListener {

	public Dialog d;
	public String message = "";
	public String okText = "باشه";
	public Context c;
	public TextView ok;
	/**
	 * A value above 3 overrides the message text size; 0 to 3 keeps the layout's size.
	 */
	public int size = 0;

	public OkDialog(Context context, String message) {

		super(context);
		this.c = context;
		this.message = message;
	}

	public OkDialog(Context context, String message, int size) {

		super(context);
		this.c = context;
		this.message = message;
		this.size = size;
	}

	/**
	 * Returns a dialog whose button only dismisses it.
	 */
	static public OkDialog getInstance(Context c, String m) {
		return new OkDialog(c, m) {

			@Override
			public void onOkClick() {

			}
		};
	}
	
	/**
	 * Sets the button label before the dialog is shown, when onCreate reads it.
	 */
	static public OkDialog getInstance(Context c, String m,String okText) {
		OkDialog o = new OkDialog(c, m) {

			@Override
			public void onOkClick() {

			}
		};
		o.okText = okText;
		return o;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.ok_dialog);

		ok = (TextView) findViewById(R.id.btn_ok);
		ok.setOnClickListener(this);
		ok.setText(okText);
		((TextView) findViewById(R.id.title)).setText(message);

		if (size > 3)
			((TextView) findViewById(R.id.title)).setTextSize(size);

	}

	@Override
	public void onClick(View v) {
		onOkClick();
		// Dismisses after the callback, so onOkClick still runs while the dialog is showing.
		dismiss();
	}

	public abstract void onOkClick();

	public void setMessage(String m) {
		this.message = m;
	}
}
