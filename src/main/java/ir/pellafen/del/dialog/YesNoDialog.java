/*
 * Two-button confirmation dialog; subclasses implement onYesClick, and an optional OnNoClick
 * handles the other button. Either button runs its handler and then dismisses the dialog. Labels
 * and message are applied in onCreate, so they must be set before the first show.
 */
package ir.pellafen.del.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import ir.pellafen.del.R;

public abstract class YesNoDialog extends Dialog implements android.view.View.OnClickListener {

	public Dialog d;
	public String message = "";
	public String yesLabel = "بله";
	public String noLabel = "خیر";
	public Context c;
	public TextView yes, no;
	/**
	 * Null with the short constructor, so No then only closes the dialog.
	 */
	private OnNoClick onNoClick;

	public YesNoDialog(Context context, String message) {

		super(context);
		this.c = context;
		this.message = message;
	}

	/**
	 * The yes and no labels replace the defaults; passing null for onNoClick is allowed.
	 */
	public YesNoDialog(Context context, String message, String yes, String no, OnNoClick onNoClick) {

		super(context);
		this.c = context;
		this.message = message;
		this.onNoClick = onNoClick;
		this.yesLabel = yes;
		this.noLabel = no;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.yes_no_dialog);

		yes = (TextView) findViewById(R.id.btn_yes);
		no = (TextView) findViewById(R.id.btn_no);
		yes.setOnClickListener(this);
		no.setOnClickListener(this);
		yes.setText(yesLabel);
		no.setText(noLabel);
		((TextView) findViewById(R.id.title)).setText(message);

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_yes:
			onYesClick();
			break;
		case R.id.btn_no:
			// Checked for null because the short constructor never sets it.
			if (onNoClick != null)
				onNoClick.onNo();
			break;
		}

		// Runs after either button, once its handler has returned.
		dismiss();
	}

	public abstract void onYesClick();

}
