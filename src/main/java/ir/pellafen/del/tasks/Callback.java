/*
 * Receives the outcome of a GetJsonTask, keyed by the request code it was given.
 */
package ir.pellafen.del.tasks;

import org.json.JSONException;

public interface Callback {
    public void handleJSON(String jsonStr, int requestCode) throws JSONException, StringIndexOutOfBoundsException;

    public void onFailRequest(int requestCode, GetJsonTask task);
}
