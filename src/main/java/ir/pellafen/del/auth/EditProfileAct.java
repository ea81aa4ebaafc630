/*
 * Hosts EditProfile in simple_activity's frame_container. The fragment is added only on first
 * creation, because the fragment manager restores it after a recreation, and then the shared
 * drawer and toolbar are wired. Back pops the static backFrags stack into displayView, or finishes
 * when the stack is empty.
 */
package ir.pellafen.del.auth;

import android.os.Bundle;
import android.view.KeyEvent;

import ir.pellafen.del.MainActivity;
import ir.pellafen.del.R;

public class EditProfileAct extends MainActivity {

	@Override protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.simple_activity);

		if ( savedInstanceState == null ) {
			EditProfile frag = new EditProfile();
			getSupportFragmentManager().beginTransaction().replace(R.id.frame_container, frag).commit();
		}

		setActionEvents();

	}

	/**
	 * The back key is consumed in both branches, so the superclass's back handling never runs for
	 * it; onBackPressed applies the same rule.
	 */
	@Override public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean onKeyDown;
		// back key pressed
		if ( (keyCode == KeyEvent.KEYCODE_BACK) ) {
			if ( !backFrags.isEmpty() ) {
				displayView(backFrags.pop());
				onKeyDown = true;
			} else {
				finish();
				onKeyDown = true;
			}
		} else {
			onKeyDown = super.onKeyDown(keyCode, event);
		}
		return onKeyDown;
	}

	@Override public void onBackPressed() {
		if ( !backFrags.isEmpty() ) {
			displayView(backFrags.pop());
		} else {
			finish();
		}
	}

}
