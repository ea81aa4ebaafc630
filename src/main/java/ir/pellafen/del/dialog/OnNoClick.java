/*
 * Callback run when the negative button of a YesNoDialog is pressed.
 */
package ir.pellafen.del.dialog;

public abstract class OnNoClick {
	public abstract void onNo();
}
