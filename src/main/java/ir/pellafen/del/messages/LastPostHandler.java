/*
 * Asks the server how many posts are newer than the post id stored in Settings and, when the count
 * is above zero, shows a notification with that count that opens FirstActivity. No request is made
 * until WeekListFrag has stored a first id, and failed requests are ignored.
 */
package ir.pellafen.del.messages;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import ir.pellafen.del.FirstActivity;
import ir.pellafen.del.R;
import ir.pellafen.del.settings.Settings;
import ir.pellafen.del.tasks.Callback;
import ir.pellafen.del.tasks.GetJsonTask;

import org.json.JSONException;
import org.json.JSONObject;

public class LastPostHandler implements Callback {

    private Context context;

    public LastPostHandler(Context context) {
        this.context = context;
    }

    public void getLastPosts() {
        // The stored id is the request baseline, so the check waits until one exists.
        if (!Settings.isFirstMessage(context)) {
            long lastId = Settings.getFirstMessage(context);

            new GetJsonTask(this, "last_post_count/" + lastId, context, 0, "get").execute();
        }
    }

    @Override
    public void handleJSON(String jsonStr, int requestCode) throws JSONException, StringIndexOutOfBoundsException {

        // Trims to the outer braces; getInt throws JSONException if "c" is missing.
        JSONObject jsonObj = new JSONObject(jsonStr.substring(jsonStr.indexOf("{"), jsonStr.lastIndexOf("}") + 1));

        int count = jsonObj.getInt("c");

        if (count > 0) {
            createNotification(count);
        }

    }

    @Override
    public void onFailRequest(int requestCode, GetJsonTask task) {

    }

    public void createNotification(int count) {

        String title = count + " دلنوشته جدید";
        // A fixed id makes each new count replace the previous notification instead of adding
        // another.
        int notifyId = 999;

        Intent notIntent = new Intent(context, FirstActivity.class);
        notIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);


        PendingIntent pIntent = PendingIntent.getActivity(context, 0, notIntent, 0);
        NotificationManager mManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        Notification notification = builder.setContentTitle(title).setContentText("")
                .setSmallIcon(R.drawable.icon).setContentIntent(pIntent).setAutoCancel(true).build();
        notification.flags |= Notification.FLAG_AUTO_CANCEL;

        mManager.notify(notifyId, notification);
    }
}
