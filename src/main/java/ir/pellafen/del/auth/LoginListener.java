/*
 * Callback taking a boolean result and the request code it answers.
 */
package ir.pellafen.del.auth;

public interface LoginListener {
	void afterResponse(boolean res, int requestCode);
}
