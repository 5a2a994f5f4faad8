/*
 * Receives the play, next and previous actions sent by the player notification's buttons and
 * forwards each one to the matching static control method on OfflineActivity.
 */
package com.zalrovex.dubstepgutter.notifications;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.zalrovex.dubstepgutter.OfflineActivity;
import com.zalrovex.dubstepgutter.R;

public class notificationBroadcast extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // A null static player means there is no playback session to control, so the user gets a
        // toast instead of a command; unknown actions are ignored.
        if (OfflineActivity.mediaPlayer == null) {
            Toast.makeText(context, context.getResources().getString(R.string.appClosed), Toast.LENGTH_LONG).show();
        } else {

            if (intent.getAction().equals(notificationGenerator.NOTIFY_PLAY)) {
                OfflineActivity.playFromNotification();
            } else if (intent.getAction().equals(notificationGenerator.NOTIFY_NEXT)) {
                OfflineActivity.nextFromNotification();
            } else if (intent.getAction().equals(notificationGenerator.NOTIFY_PREVIOUS)) {
                OfflineActivity.previousFromNotification();
            }
        }
    }
}
