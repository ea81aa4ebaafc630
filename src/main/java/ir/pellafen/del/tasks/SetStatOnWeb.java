/*
 * Reports the app's package name and version to a stats endpoint once per install. doInBackground
 * sends the request only while the setonweb marker in Settings is 0. onPostExecute sets that
 * marker after a successful response, so later runs do nothing. downloadAdv is a separate blocking
 * helper that saves an image into an adv folder under the save place.
 */
package ir.pellafen.del.tasks;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import ir.pellafen.del.settings.Settings;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class SetStatOnWeb extends AsyncTask<String, String, String> {
    boolean success = false, messagesSuccess = false;
    boolean hasMessage = false;

    Context context;

    public SetStatOnWeb(Context context) {
        this.context = context;
    }

    /**
     * With hasMessage true, a toast is shown at construction, so this constructor must run on the
     * UI thread.
     */
    public SetStatOnWeb(Context context, boolean hasMessage) {
        this.context = context;
        this.hasMessage = hasMessage;
        if (hasMessage) {
            Toast.makeText(context, "در حال بروزرسانی ...",
                    Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }


    @Override
    protected String doInBackground(String... f_url) {
        if (Settings.getSetOnWeb(context) == 0) {
            try {
                DefaultHttpClient httpClient = new DefaultHttpClient();
                HttpGet httpGet = new HttpGet("http://stats.example/stats/" +
                        "?app_name=" + context.getPackageName() + "&version=" +
                        context.getPackageManager().getPackageInfo
                                (context.getPackageName(), 0).versionName);
                HttpResponse httpResponse = httpClient.execute(httpGet);
                HttpEntity httpEntity = httpResponse.getEntity();
                // The body is read only to complete the exchange and is then discarded; any HTTP
                // status that returns a response counts as success.
                EntityUtils.toString(httpEntity);
                success = true;
            } catch (Exception e) {
                success = false;
            }
        }
        return null;
    }

    @Override
    protected void onProgressUpdate(String... progress) {
    }

    @Override
    protected void onPostExecute(String file_url) {
        // Setting the marker here, after the worker finishes, means a failed attempt leaves it at
        // 0 and the next run tries again.
        try {
            if (success) {
                Settings.setSetOnWeb(context);
            }
        } catch (Exception e) {

        }
    }

    /**
     * Runs on the caller's thread and passes URI and IO errors to the caller; the file is named
     * after the last path segment of the URL, so a link ending in /a.png is saved as adv/a.png.
     */
    public void downloadAdv(String img_url) throws URISyntaxException, IOException {
        int count;
        URI uri = new URI(img_url.trim());
        URL url = uri.toURL();
        URLConnection conection = url.openConnection();
        conection.connect();
        InputStream input = new BufferedInputStream(url.openStream(), 8192);
        File file = new File(Settings.getSavePlace(context) + "adv/");
        if (!file.exists()) {
            file.mkdirs();
        }
        File f = new File(file, img_url.substring
                (img_url.lastIndexOf("/") + 1, img_url.length()));
        OutputStream output = new BufferedOutputStream(new FileOutputStream(f));
        byte data[] = new byte[1024];

        while ((count = input.read(data)) != -1) {
            output.write(data, 0, count);
        }
        output.flush();
        output.close();
        input.close();
    }
}
