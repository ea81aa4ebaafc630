/*
 * Downloads a file from a link in the background while a DownloadDialog shows progress, then hands
 * the saved file to the system installer. The constructor shows the dialog and wires its close,
 * cancel and retry buttons. onPreExecute resets the progress views, and doInBackground streams the
 * bytes into a download folder under Settings.getSavePlace, publishing percent, bytes read and
 * total length. onPostExecute then reports the outcome. The downloadAble flag is shared between
 * the button listeners on the UI thread and the copy loop on the worker thread, and success
 * carries the result from the worker to onPostExecute.
 */
package ir.pellafen.del.tasks;

import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import ir.pellafen.del.R;
import ir.pellafen.del.dialog.DownloadDialog;
import ir.pellafen.del.settings.Settings;
import ir.pellafen.del.utils.HttpServiceHandler;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

public class DownloadAppTask extends AsyncTask<String, String, String> {
    private ProgressBar progressBar;
    String downloadLink, newVersion;
    ArrayList<ClipData.Item> items;
    boolean success = false, downloadAble = true;
    String error = "";
    private Context context;
    private LinearLayout downloadView;
    public DownloadDialog dialog;
    private TextView progressPercent, progressVal, downloadText;

    /**
     * Shows the dialog and looks up its views at construction, so the task must be created on the
     * UI thread, before execute() runs onPreExecute against those views.
     */
    public DownloadAppTask(final Context context, String downloadLink,
                           String newVersion) {
        this.downloadLink = downloadLink;
        this.newVersion = newVersion;
        this.context = context;
        dialog = new DownloadDialog(context);
        dialog.show();
        progressBar = (ProgressBar) dialog.findViewById(R.id.downloadProgress);
        downloadText = (TextView) dialog.findViewById(R.id.title);
        progressPercent = (TextView) dialog.findViewById(R.id.progressPercent);
        progressVal = (TextView) dialog.findViewById(R.id.progressVal);
        downloadView = (LinearLayout) dialog.findViewById(R.id.downloadView);
        this.downloadAble = true;
        // Cancel and close behave alike: clearing downloadAble stops the copy loop after its
        // current chunk, cancel(true) also interrupts the worker, and AsyncTask then skips
        // onPostExecute.
        View.OnClickListener o = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                downloadAble = false;
                cancel(true);
                downloadView.setVisibility(View.GONE);
                dialog.dismiss();
            }
        };
        dialog.findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                downloadAble = false;
                cancel(true);
                downloadView.setVisibility(View.GONE);
                dialog.dismiss();
            }
        });
        dialog.findViewById(R.id.retry).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // Retry starts a brand-new task with the same link and version; its constructor
                // shows a new dialog, which is why this one is dismissed first.
                new DownloadAppTask(context, DownloadAppTask.this.downloadLink, DownloadAppTask.this.newVersion).execute();
            }
        });
        dialog.findViewById(R.id.cancelDownloadLay).setOnClickListener(o);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        downloadText.setText("در حال دانلود نسخه \"" + newVersion + "\"");
        progressPercent.setText("0 %");
        progressBar.setProgress(0);
        downloadView.setVisibility(View.VISIBLE);
        dialog.findViewById(R.id.cancelDownloadLay).requestFocus();
        dialog.findViewById(R.id.questionView).setVisibility(View.GONE);
    }

    public static final int progress_bar_type = 0;

    @Override
    protected String doInBackground(String... f_url) {
        int count;
        try {
            URI uri = new URI(downloadLink);
            URL url = uri.toURL();
            if (HttpServiceHandler.isNetworkAvailable(context)) {
                URLConnection conection = url.openConnection();
                conection.setRequestProperty("Accept-Encoding", "");
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR2) {
                    conection.setRequestProperty("Connection", "close");
                }
                conection.connect();
                // getContentLength returns -1 when the server sends no length, and the percent
                // below then stays at 0; the bytes themselves are read from a second stream opened
                // on the same URL.
                int lenghtOfFile = conection.getContentLength();
                InputStream input = new BufferedInputStream(url.openStream(), 8192);
                // The folder is created on first use; if it cannot be made, opening the output
                // file throws and the catch below reports failure.
                File file = new File(Settings.getSavePlace(dialog.getContext()) + "download/");
                if (!file.exists()) {
                    file.mkdirs();
                }
                // The file keeps the last path segment of the link, so a link ending in /app.apk
                // is saved as download/app.apk; onPostExecute rebuilds the same path to open it.
                File f = new File(file, downloadLink.substring
                        (downloadLink.lastIndexOf("/") + 1,
                                downloadLink.length()));
                OutputStream output = new BufferedOutputStream(new FileOutputStream(f));
                byte data[] = new byte[1024];
                long total = 0;

                while ((count = input.read(data)) != -1) {
                    total += count;
                    // Example: 524288 of 1048576 bytes gives (524288*100)/1048576 = 50; total is a
                    // long, so total*100 does not overflow for large files.
                    int pers = lenghtOfFile > 0 ? (int) ((total * 100) / lenghtOfFile) : 0;

                    // Publishes three strings, percent, bytes so far and total length, which
                    // onProgressUpdate reads back in that order.
                    publishProgress("" + pers, String.valueOf(total),
                            String.valueOf(lenghtOfFile));

                    output.write(data, 0, count);
                    // The check comes after the write, so a cancelled download still stores the
                    // chunk just read.
                    if (!this.downloadAble) {
                        break;
                    }
                }
                output.flush();
                output.close();
                input.close();
                success = true;
            } else {
                success = false;
            }
        } catch (Exception e) {
            error = e.getMessage();
            e.printStackTrace();
            success = false;
        }
        return null;
    }

    @Override
    protected void onProgressUpdate(String... progress) {
        progressBar.setProgress(Integer.parseInt(progress[0]));
        // Bytes become megabytes by dividing by 1048576 (1024*1024).
        double total = Double.parseDouble(progress[2]) / 1048576.0;
        double present = Double.parseDouble(progress[1]) / 1048576.0;
        // The trimming below truncates rather than rounds: 1.23789 becomes 1.23, while 0.5 is left
        // as is because fewer than three characters follow the point.
        String total_s = String.valueOf(total);
        String present_s = String.valueOf(present);
        // keep at most two decimal places
        if (total_s.contains(".") &&
                total_s.indexOf(".") + 3 < total_s.length()) {
            total_s = total_s.substring(0, total_s.indexOf(".") + 3);
        }
        if (present_s.contains(".") &&
                present_s.indexOf(".") + 3 < present_s.length()) {
            present_s = present_s.substring(0, present_s.indexOf(".") + 3);
        }
        progressVal.setText(present_s + "مگابایت" + "  /  " + total_s + "مگابایت" + "      ");
        progressPercent.setText(progress[0] + " %");
    }

    @Override
    protected void onPostExecute(String file_url) {
        if (success) {
            downloadText.setText("نسخه \"" + newVersion + "\" با موفقیت دانلود شد.");
            dialog.findViewById(R.id.retry).setVisibility(View.GONE);
            // Opens the saved file with the package-archive MIME type so the system installer
            // handles it; FLAG_ACTIVITY_NEW_TASK lets the dialog's Context start an activity even
            // when it is not an Activity.
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(Uri.fromFile(new File(Settings.getSavePlace(dialog.getContext()) + "download/" + downloadLink.substring
                    (downloadLink.lastIndexOf("/") + 1,
                            downloadLink.length()))), "application/vnd.android.package-archive");
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            dialog.getContext().startActivity(intent);
        } else {
            downloadText.setText("دانلود نسخه \"" + newVersion + "\" با مشکل مواجه شد. " +
                    "لطفا اتصال اینترنت خود را بررسی نمایید." + "");
        }
        // Both outcomes hide the progress area and reveal the response area; the retry button
        // stays visible only after a failure.
        downloadView.setVisibility(View.GONE);
        dialog.findViewById(R.id.response).setVisibility(View.VISIBLE);
    }
}
