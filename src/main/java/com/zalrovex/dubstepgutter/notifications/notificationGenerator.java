/*
 * Builds and posts the media-control notification, with a big and a compact custom layout, under
 * one fixed ID so each call replaces the previous one. playerNotification fills in the title and
 * the play/pause icon. setListener then wires the previous, next and play buttons of both layouts
 * to broadcasts carrying the action strings that notificationBroadcast dispatches on. Tapping the
 * notification body reopens OfflineActivity in a fresh task.
 */
package com.zalrovex.dubstepgutter.notifications;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.widget.RemoteViews;

import com.zalrovex.dubstepgutter.OfflineActivity;
import com.zalrovex.dubstepgutter.R;

public class notificationGenerator {
    public static final int NOTIFICATION_ID_CUSTOM_BIG = 14;
    public static NotificationManager nm;
    public static Context contex;
    public static NotificationCompat.Builder nc;

    public static final String NOTIFY_PREVIOUS = "com.zalrovex.dubstepgutter.previous";
    public static final String NOTIFY_PLAY = "com.zalrovex.dubstepgutter.play";
    public static final String NOTIFY_NEXT = "com.zalrovex.dubstepgutter.next";

    public static void playerNotification(Context appContext, String text, boolean pause) {
        // A stored static context takes precedence over the caller's, so once contex is set every
        // notification is built from it.
        if (contex != null) {
            appContext = contex;
        }

        RemoteViews remoteView = new RemoteViews(appContext.getPackageName(), R.layout.notification);
        RemoteViews remoteViewSimple = new RemoteViews(appContext.getPackageName(), R.layout.simple_notification);
        nc = new NotificationCompat.Builder(appContext);
        final NotificationManager manager = (NotificationManager) appContext.getSystemService(Context.NOTIFICATION_SERVICE);
        Intent intent = new Intent(appContext, OfflineActivity.class);
        // CLEAR_TASK combined with NEW_TASK clears the existing task before starting
        // OfflineActivity, so the tap opens a single fresh instance.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent pIntent = PendingIntent.getActivity(appContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        nc.setContentIntent(pIntent);
        nc.setSmallIcon(R.drawable.dubstepgutter_icon);

        nc.setAutoCancel(true);
        nc.setCustomBigContentView(remoteView);
        nc.setCustomContentView(remoteViewSimple);
        nc.setContentTitle(appContext.getResources().getString(
                R.string.app_name));
        nc.setContentText(appContext.getResources().getString(R.string.controls));

        // The title text goes only on the big layout; the icon set on the next line is overwritten
        // by whichever branch below runs.
        nc.getBigContentView().setTextViewText(R.id.noti_title, text);
        nc.getBigContentView().setImageViewResource(R.id.playBtn, R.drawable.pause);
        // Both layouts get the same icon: pause when the flag is true, play otherwise.
        if (pause) {
            nc.getBigContentView().setImageViewResource(R.id.playBtn, R.drawable.pause);
            nc.getContentView().setImageViewResource(R.id.playBtn, R.drawable.pause);
        } else {
            nc.getBigContentView().setImageViewResource(R.id.playBtn, R.drawable.play);
            nc.getContentView().setImageViewResource(R.id.playBtn, R.drawable.play);
        }

        setListener(remoteView, appContext);
        setListener(remoteViewSimple, appContext);
        manager.notify(NOTIFICATION_ID_CUSTOM_BIG, nc.build());
    }

    public static void setListener(RemoteViews view, Context appContext) {
        Intent previous = new Intent(NOTIFY_PREVIOUS);
        Intent next = new Intent(NOTIFY_NEXT);
        Intent play = new Intent(NOTIFY_PLAY);
        // All three requests use code 0, but their different actions make them distinct
        // PendingIntents, so FLAG_UPDATE_CURRENT refreshes only each one's own entry.
        PendingIntent pPrevious = PendingIntent.getBroadcast(appContext, 0, previous, PendingIntent.FLAG_UPDATE_CURRENT);
        view.setOnClickPendingIntent(R.id.previousBtn, pPrevious);

        PendingIntent pNext = PendingIntent.getBroadcast(appContext, 0, next, PendingIntent.FLAG_UPDATE_CURRENT);
        view.setOnClickPendingIntent(R.id.nextBtn, pNext);

        PendingIntent pPlay = PendingIntent.getBroadcast(appContext, 0, play, PendingIntent.FLAG_UPDATE_CURRENT);
        view.setOnClickPendingIntent(R.id.playBtn, pPlay);
    }
}
