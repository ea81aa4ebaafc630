/*
 * Builds one Apache HttpClient request per call, adds the stored session cookies and runs it on
 * the calling thread, returning the body as a UTF-8 string. Session continuity lives only in
 * SessionManager: each response's Set-Cookie headers update the session id and CSRF token stored
 * there, and the next call sends them back. Network, encoding and protocol failures propagate to
 * the caller as exceptions.
 */
package ir.pellafen.del.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import ir.pellafen.del.auth.SessionManager;

import java.util.ArrayList;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * Sends the app's requests: GET with a query or POST with a form (method 1 or 2, as in
 * GetJsonTask). The session id and CSRF token in SessionManager go with each request, and the
 * ones the server sets are kept, so a login lasts across requests.
 */
public class HttpServiceHandler {
    public static final int POST = 2;

    public static String makeServiceCall(String url, int method, ArrayList<NameValuePair> params,
                                         Context context) throws Exception {
        SessionManager session = new SessionManager(context);
        HttpRequestBase request;
        // Any method value other than POST (2) is sent as GET.
        if (method == POST) {
            HttpPost post = new HttpPost(url);
            post.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
            // The CSRF header goes on every POST, even before any token has been stored.
            post.setHeader("X-CSRFToken", session.getCSRF());
            request = post;
        } else {
            // With no parameters the url is used as it is; otherwise the params are form-encoded
            // and appended as the query.
            request = new HttpGet(params.isEmpty() ? url : url + "?" + URLEncodedUtils.format(params, "UTF-8"));
        }
        // Cookies are sent only once a session id exists, and the token rides along with it.
        if (!session.getSessionId().equals("")) {
            request.setHeader("Cookie", "sessionid=" + session.getSessionId() + "; csrftoken=" + session.getCSRF());
        }
        HttpResponse response = new DefaultHttpClient().execute(request);
        for (Header header : response.getHeaders("Set-Cookie")) {
            // Only the name=value part before the first ";" is used, so "sessionid=abc; Path=/"
            // gives the value "abc". Cookies with other names are ignored.
            String cookie = header.getValue().split(";")[0];
            String value = cookie.substring(cookie.indexOf('=') + 1);
            if (cookie.startsWith("sessionid=")) {
                session.setSessionId(value);
            } else if (cookie.startsWith("csrftoken=")) {
                session.setCSRF(value);
            }
        }
        return EntityUtils.toString(response.getEntity(), "UTF-8");
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        // Returns false both when there is no active network and when the active one is not
        // connected.
        return info != null && info.isConnected();
    }
}
