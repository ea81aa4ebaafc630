/*
 * Fetches messages newer than the highest stored db_id, saves each one through the ORM, and raises
 * a notification when any arrived and the all-post notification setting, true by default, is on. A
 * single message gets a notification with its own title and text and id, while several share one
 * untitled notification that opens FirstActivity. Failed requests are ignored.
 */
package ir.pellafen.del.messages;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import com.orm.query.Select;

import ir.pellafen.del.FirstActivity;
import ir.pellafen.del.R;
import ir.pellafen.del.dialog.SettingsDialog;
import ir.pellafen.del.posts.Post;
import ir.pellafen.del.settings.Settings;
import ir.pellafen.del.tasks.Callback;
import ir.pellafen.del.tasks.GetJsonTask;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MessageHandler implements Callback {

    private Context context;

    public MessageHandler(Context context) {
        this.context = context;
    }

    public void getLastMessages() {
        // Ordering by "-db_id" and taking one row gives the highest stored message id.
        Message message = Select.from(Message.class).orderBy("-db_id").limit("1").first();
        long lastId = (message != null) ? message.dbId : 0;

        // An empty table asks for every message.
        new GetJsonTask(this, "messages/" + lastId, context, 0, "get").execute();
    }

    @Override
    public void handleJSON(String jsonStr, int requestCode) throws JSONException, StringIndexOutOfBoundsException {

        JSONArray jsonArr = new JSONArray(jsonStr.substring(
                jsonStr.indexOf("["), jsonStr.lastIndexOf("]") + 1));

        ArrayList<Message> messages = new ArrayList<>();

        for (int i = 0; i < jsonArr.length(); i++) {

            JSONObject mJson = jsonArr.getJSONObject(i);

            Message m = new Message(
                    mJson.getString("n"),
                    mJson.getString("t"),
                    mJson.getLong("m"),
                    mJson.getLong("i")
            );
            // Saved before the nested object is read, so a parse failure on it leaves this and
            // earlier messages stored.
            m.save();

            Post p = null;

            // Each get below throws JSONException on a missing key, so a present "ms" object must
            // have all of them.
            if (mJson.has("ms")) {
                JSONObject postJson = mJson.getJSONObject("ms");

                String name = postJson.getString("n");
                String text = postJson.getString("de");
                String date = postJson.getString("da");
                String rate = postJson.getString("rc");
                long dbId = postJson.getLong("d");

                Boolean fav = postJson.getBoolean("f");

            }

            m.post = p;

            messages.add(m);
        }


        // Messages are stored whatever this setting is, so the next fetch starts after them even
        // when no notification was shown.
        if (messages.size() > 0 && Settings.getBoolean(context, SettingsDialog.NOTIFICATION_ALL_POST, true)) {
            createNotification(messages);
        }
    }

    @Override
    public void onFailRequest(int requestCode, GetJsonTask task) {

    }

    public void createNotification(ArrayList<Message> messages) {

        Intent notIntent = null;
        PendingIntent pIntent = null;
        // These stay empty when several messages arrived, so that notification has no title or
        // text.
        String title = "";
        String text = "";
        // Several messages always use id 1, so each such notification replaces the last one.
        int notifyId = 1;

        if (messages.size() == 1) {
            Message message = messages.get(0);
            title = message.title;
            text = message.text;
            // The stored row id serves as both notification id and request code, so different
            // single messages get separate notifications and separate pending intents.
            notifyId = message.getId().intValue();

            if (message.post != null) {
                notIntent = new Intent(context, Post.class);
                notIntent.putExtra("movie", message.post);
            } else {
                notIntent = new Intent(context, FirstActivity.class);
                notIntent.putExtra("message", message);
            }
        }

        // Several messages open the main screen
        if (notIntent == null) {
            notIntent = new Intent(context, FirstActivity.class);
        }

        notIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // FLAG_UPDATE_CURRENT makes an existing pending intent with the same request code take the
        // new extras instead of keeping the old ones.
        pIntent = PendingIntent.getActivity(context, notifyId, notIntent, PendingIntent.FLAG_UPDATE_CURRENT);


        NotificationManager mManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        Notification notification = builder.setContentTitle(title).setContentText(text)
                .setSmallIcon(R.drawable.icon).setContentIntent(pIntent).setAutoCancel(true).build();
        notification.flags |= Notification.FLAG_AUTO_CANCEL;

        mManager.notify(notifyId, notification);
    }
}
