/*
 * On each broadcast it receives, it starts both checks, for new messages and for the count of new
 * posts, each as its own request.
 */
package ir.pellafen.del.messages;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class MessageReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        new MessageHandler(context).getLastMessages();
        new LastPostHandler(context).getLastPosts();

    }
}
