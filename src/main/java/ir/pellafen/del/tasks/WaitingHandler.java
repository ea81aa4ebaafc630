/*
 * Drives the loading, error and retry states of a screen that contains wait, loader, messageBox
 * and restart views. handleStartWaiting shows the wait area and spins the loader, and
 * handleSuccessRequest hides the wait area. handleFailRequest swaps the loader for a message box
 * whose restart button rebuilds the failed GetJsonTask. Each method has a View and a Dialog
 * overload with the same behaviour.
 */
package ir.pellafen.del.tasks;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.Toast;

import ir.pellafen.del.R;

public class WaitingHandler {
    /**
     * Does nothing when context is null; otherwise rootView must be non-null and contain the
     * loader, messageBox, restart and wait views.
     */
    public static void handleFailRequest(final Context context, final View rootView, final GetJsonTask task) {
        if (context != null) {
            Toast.makeText(context, "از اتصال اینترنت خود اطمینان یابید.", Toast.LENGTH_SHORT).show();
            rootView.findViewById(R.id.loader).setVisibility(View.GONE);
            rootView.findViewById(R.id.messageBox).setVisibility(View.VISIBLE);
            // Each failure replaces the restart listener, so only the most recent failed task is
            // retried.
            rootView.findViewById(R.id.restart).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    rootView.findViewById(R.id.wait).setVisibility(View.VISIBLE);
                    rootView.findViewById(R.id.messageBox).setVisibility(View.GONE);
                    rootView.findViewById(R.id.loader).setVisibility(View.VISIBLE);
                    // The new task copies callback, prefName, requestCode, method and the same
                    // params list from the failed one; if it fails too, the result comes back
                    // through the callback, which can call this method again.
                    new GetJsonTask(task.callback, task.prefName, context, task.requestCode, task.getMethod(), task.params).execute();
                }
            });
        }
    }

    /**
     * Null-safe, so it can be called after the screen has gone.
     */
    public static void handleSuccessRequest(View rootView) {
        if (rootView != null) {
            rootView.findViewById(R.id.wait).setVisibility(View.GONE);
        }
    }

    public static void handleStartWaiting(View rootView) {
        if (rootView != null) {
            rootView.findViewById(R.id.wait).setVisibility(View.VISIBLE);
            // Turns the loader a full circle around its centre every 800 ms at constant speed,
            // repeating without end.
            RotateAnimation anim = new RotateAnimation(0.0f, 360.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            anim.setInterpolator(new LinearInterpolator());
            anim.setRepeatCount(Animation.INFINITE);
            anim.setDuration(800);
            ImageView img = (ImageView) rootView.findViewById(R.id.loader);
            img.startAnimation(anim);
        }
    }

    /**
     * Same steps as the View overload, with the views looked up in the dialog's content.
     */
    public static void handleFailRequest(final Context context, final Dialog rootView, final GetJsonTask task) {
        if (context != null) {
            Toast.makeText(context, "از اتصال اینترنت خود اطمینان یابید.", Toast.LENGTH_SHORT).show();
            rootView.findViewById(R.id.loader).setVisibility(View.GONE);
            rootView.findViewById(R.id.messageBox).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.restart).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    rootView.findViewById(R.id.wait).setVisibility(View.VISIBLE);
                    rootView.findViewById(R.id.messageBox).setVisibility(View.GONE);
                    rootView.findViewById(R.id.loader).setVisibility(View.VISIBLE);
                    new GetJsonTask(task.callback, task.prefName, context, task.requestCode, task.getMethod(), task.params).execute();
                }
            });
        }
    }

    public static void handleSuccessRequest(Dialog rootView) {
        if (rootView != null) {
            rootView.findViewById(R.id.wait).setVisibility(View.GONE);
        }
    }

    /**
     * Same spinner as the View overload, applied to the dialog's loader.
     */
    public static void handleStartWaiting(Dialog rootView) {
        if (rootView != null) {
            rootView.findViewById(R.id.wait).setVisibility(View.VISIBLE);
            RotateAnimation anim = new RotateAnimation(0.0f, 360.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            anim.setInterpolator(new LinearInterpolator());
            anim.setRepeatCount(Animation.INFINITE);
            anim.setDuration(800);
            ImageView img = (ImageView) rootView.findViewById(R.id.loader);
            img.startAnimation(anim);
        }
    }
}
