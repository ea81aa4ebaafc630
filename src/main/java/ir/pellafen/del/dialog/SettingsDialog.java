/*
 * Settings dialog that loads stored preferences into its views in onCreate and writes them back
 * when OK is pressed. It covers the all-posts notification flag, the default tab and the font
 * size. The default tab maps between radio button ids and PostFragAdapter positions. Font sizes
 * are held on the seek bar as an offset from 14. Loading and saving use the same mapping in
 * opposite directions, so a change to one side needs the matching change on the other.
 */
package ir.pellafen.del.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import ir.pellafen.del.R;
import ir.pellafen.del.posts.PostFragAdapter;
import ir.pellafen.del.settings.Settings;

public class SettingsDialog extends Dialog implements android.view.View.OnClickListener {

	/**
	 * Preference keys; in this dialog only NOTIFICATION_ALL_POST is read or written.
	 */
	public static final String NOTIFICATION_ALL_POST = "NOTIFICATION_ALL_POST";
	public static final String NOTIFICATION_MONASEBAT = "NOTIFICATION_MONASEBAT";
	public static final String NOTIFICATION_HADIS = "NOTIFICATION_HADIS";
	public static final String NOTIFICATION_TALK = "NOTIFICATION_TALK";
	public static final String NOTIFICATION_DEL = "NOTIFICATION_DEL";
	public static final String NOTIFICATION_COMMENTS = "NOTIFICATION_COMMENTS";
	public static final String NOTIFICATION_FAVS = "NOTIFICATION_FAVS";
	CheckBox allPostNotification;

	RadioGroup selectType;
	public Dialog d;
	public Context c;
	public View ok;
	SeekBar fontSize;
	TextView fontLabel;

	public static SettingsDialog getInstance(Context c) {
		return new SettingsDialog(c);
	}

	public SettingsDialog(Context context) {

		super(context);
		this.c = context;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.settings_dialog);
		ok = findViewById(R.id.btn_ok);
		ok.setOnClickListener(this);

		allPostNotification = (CheckBox) findViewById(R.id.n1);
		// An unset flag counts as true, so notifications start enabled.
		allPostNotification.setChecked(Settings.getBoolean(c, NOTIFICATION_ALL_POST, true));

		selectType = (RadioGroup) findViewById(R.id.type);
		int type = Settings.getDefaultTab(c);
		// A stored tab with no matching case leaves the layout's initial selection in place.
		switch (type) {
		case PostFragAdapter.MONASEBAT_POS:
			selectType.check(R.id.monasebat);
			break;
		case PostFragAdapter.HADIS_POS:
			selectType.check(R.id.hadis);
			break;
		case PostFragAdapter.TALK_POS:
			selectType.check(R.id.talk);
			break;
		case PostFragAdapter.DEL_POS:
			selectType.check(R.id.del);
			break;
		case PostFragAdapter.HOT_POS:
			selectType.check(R.id.hot);
			break;

		default:
			break;
		}

		fontSize = (SeekBar) findViewById(R.id.fontSize);
		// For example, a stored size of 18 gives progress 4, and the label shows 18.
		int font = Settings.getFontSize(c);
		// the seek bar stores the font size offset by 14
		fontSize.setProgress(font - 14);
		fontLabel = (TextView) findViewById(R.id.t2);

		fontLabel.setText("اندازه فونت: " + font);

		fontSize.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Only the label changes while dragging; the size is saved in onClick.
				int val = progress + 14;
				fontLabel.setText("اندازه فونت: " + val);

			}
		});

	}

	@Override
	public void onClick(View v) {

		dismiss();

		// With no button checked the id is -1, which falls to default, and the saved tab is left
		// unchanged.
		switch (selectType.getCheckedRadioButtonId()) {
		case R.id.del:
			Settings.setDefaultTab(c, PostFragAdapter.DEL_POS);
			break;

		case R.id.talk:
			Settings.setDefaultTab(c, PostFragAdapter.TALK_POS);
			break;

		case R.id.hadis:
			Settings.setDefaultTab(c, PostFragAdapter.HADIS_POS);
			break;

		case R.id.monasebat:
			Settings.setDefaultTab(c, PostFragAdapter.MONASEBAT_POS);
			break;

		case R.id.hot:
			Settings.setDefaultTab(c, PostFragAdapter.HOT_POS);
			break;

		default:

		}

		// Undoes the offset, so progress 4 is saved as 18.
		Settings.setFontSize(c, fontSize.getProgress() + 14);

		// The checkbox state is saved even when unchanged, overwriting the stored flag.
		Settings.setBoolean(c, NOTIFICATION_ALL_POST, allPostNotification.isChecked());

		Toast.makeText(c, "تنظیمات با موفقیت ذخیره شد. برای اعمال تنظیمات نرم افزار را مجددا باز کنید.", Toast.LENGTH_SHORT).show();
	}

}
