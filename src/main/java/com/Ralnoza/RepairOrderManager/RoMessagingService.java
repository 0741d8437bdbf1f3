/*
 * Turns each incoming Firebase Cloud Messaging message into a status-bar notification that opens
 * RoListActivity. onMessageReceived logs the sender, notification part and data map, then passes
 * the message to showNotification. That method copies msgtype and one matching payload extra from
 * the data map into the launch intent. It picks a notification id from the type and builds the
 * notification from the message title, body and sound.
 */
package com.Ralnoza.RepairOrderManager;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

/**
 * The service responsible for handling messages sent by Firebase
 */
public class RoMessagingService extends FirebaseMessagingService {

    private void showNotification(RemoteMessage remoteMessage) {
        String title = remoteMessage.getNotification().getTitle();
        String body = remoteMessage.getNotification().getBody();
        Map<String, String> data = remoteMessage.getData();
        String clickUrl = remoteMessage.getNotification().getSound();
        Intent intent=new Intent(this, RoListActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Plain messages and unknown or incomplete types keep id 1. The same id serves as the
        // PendingIntent request code and the notify id, so a newer notification of the same kind
        // replaces the older one.
        int notificationId = 1;
        // A payload extra is copied only when its key is present. For example, msgtype-http
        // without msgtype-http-url still passes msgtype but keeps id 1.
        if(data.containsKey("msgtype")) {
            intent.putExtra("msgtype", data.get("msgtype"));
            if("msgtype-app".equals(data.get("msgtype")) && data.containsKey("msgtype-app-package")) {
                intent.putExtra("msgtype-app-package", data.get("msgtype-app-package"));
                notificationId = 0;
            } else if ("msgtype-http".equals(data.get("msgtype")) && data.containsKey("msgtype-http-url")) {
                intent.putExtra("msgtype-http-url", data.get("msgtype-http-url"));
                notificationId = 2;
            } else if ("msgtype-message".equals(data.get("msgtype")) && data.containsKey("msgtype-message-body")) {
                intent.putExtra("msgtype-message-body", data.get("msgtype-message-body"));
            }
        }
        // Falls back to the app name when the message title is null or empty.
        String titleDisplay = getString(R.string.app_name);
        if(title != null && !title.isEmpty()) {
            titleDisplay = title;
        }
        // FLAG_UPDATE_CURRENT replaces the extras of an existing pending intent that has the same
        // request code, and FLAG_ONE_SHOT lets it fire only once.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, notificationId,intent,PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.ic_stat_drawer)
                .setContentTitle(titleDisplay)
                .setContentText(body)
                .setAutoCancel(true)
                .setSound(clickUrl == null ? null : Uri.parse(clickUrl))
                .setContentIntent(pendingIntent);
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(notificationId, notificationBuilder.build());
    }

    /**
     * Called when message is received.
     *
     * @param remoteMessage Object representing the message received from Firebase Cloud Messaging.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        AppLog.log(Log.DEBUG, this, String.format("Received message from %s, %s: %s", remoteMessage.getFrom(), remoteMessage.getNotification(), remoteMessage.getData()));
        showNotification(remoteMessage);
    }
}
