/*
 * Fetches a JSON string from the app's API in the background and delivers it to a Callback on the
 * UI thread. prefName becomes a path segment under the API's android endpoint, and the request
 * goes through HttpServiceHandler with the chosen method and params. The result is routed to the
 * callback by requestCode. No network, a request exception, or a parse error thrown by handleJSON
 * all end in onFailRequest, which receives the task itself so it can be rebuilt and retried.
 */
package ir.pellafen.del.tasks;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import ir.pellafen.del.utils.HttpServiceHandler;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.json.JSONException;

public class GetJsonTask extends AsyncTask<String, String, String> {
    public static final String mainPath = "http://api." + "app.example";
    boolean success = false;
    public String prefName = "";
    String jsonStr = "";
    // 1 = get, 2 = post
    private int method = 1;
    public Callback callback;
    public int requestCode = 0;
    public Context context;
    /**
     * Starts empty so the two shorter constructors send no parameters; the six-argument
     * constructor stores the caller's own list in its place.
     */
    public ArrayList<NameValuePair> params = new ArrayList<>();


    public GetJsonTask(Callback callback, String prefName, Context context, int requestCode) {
        this.callback = callback;
        this.prefName = prefName;
        this.context = context;
        this.requestCode = requestCode;
    }

    /**
     * Any method string other than "post", compared ignoring case, leaves the GET default in
     * place.
     */
    public GetJsonTask(Callback callback, String prefName, Context context, int requestCode, String method) {
        this.callback = callback;
        this.prefName = prefName;
        this.context = context;
        this.requestCode = requestCode;
        if (method.equalsIgnoreCase("post")) {
            this.method = HttpServiceHandler.POST;
        }
    }

    public GetJsonTask(Callback callback, String prefName, Context context, int requestCode, String method, ArrayList<NameValuePair> params) {
        this.callback = callback;
        this.prefName = prefName;
        this.context = context;
        this.requestCode = requestCode;
        if (method.equalsIgnoreCase("post")) {
            this.method = HttpServiceHandler.POST;
        }
        this.params = params;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected String doInBackground(String... f_url) {
        if (!HttpServiceHandler.isNetworkAvailable(context)) {
            success = false;
        } else {
            try {
                // success stays false if makeServiceCall throws, so the failure path runs instead
                // of handleJSON.
                jsonStr = HttpServiceHandler.makeServiceCall
                        ("http://api." + "app.example/android/" + prefName + "/", method, params,
                                context);
                success = true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    @Override
    protected void onProgressUpdate(String... progress) {
    }

    @Override
    protected void onPostExecute(String file_url) {
        // Runs on the UI thread, so callback implementations may touch views directly.
        if (!success) {
            callback.onFailRequest(requestCode, GetJsonTask.this);
        } else {
            try {
                callback.handleJSON(jsonStr, requestCode);
            } catch (StringIndexOutOfBoundsException e) {
                Log.i("MYMYMY", jsonStr);
                e.printStackTrace();
                callback.onFailRequest(requestCode, GetJsonTask.this);
            } catch (JSONException e) {
                Log.i("MYMYMY", jsonStr);
                e.printStackTrace();
                callback.onFailRequest(requestCode, GetJsonTask.this);
            }
        }
    }

    /**
     * Returns the string form the constructors accept, so WaitingHandler can rebuild an equivalent
     * task for a retry.
     */
    public String getMethod() {
        return ((method == HttpServiceHandler.POST) ? "post" : "get");
    }
}
