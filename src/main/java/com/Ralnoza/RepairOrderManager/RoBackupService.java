/*
 * Runs backup, restore and delete of a named backup on IntentService's worker thread, one request
 * at a time. The intent action "ACTION-BACKUP", "ACTION-RESTORE" or "ACTION-DELETE" picks the
 * operation and the "backup-name" extra names the backup. Each request posts an ongoing
 * notification and calls the matching RoStorageHelper method. It then replaces the notification
 * under the same id with a finished one and sends a local broadcast so screens in this app can
 * react.
 */
package com.Ralnoza.RepairOrderManager;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.support.v4.content.LocalBroadcastManager;

// This class is asynchronous running in the background.  It is the service to handle backup, restore, and delete.
public class RoBackupService extends IntentService {
    /**
     * IntentService needs a no-argument constructor; the name passed up labels its worker thread.
     */
    public RoBackupService(){
        super("RoBackupService");
    }

    /**
     * Tapping either notification opens ImportExportManager with its parent screens on the back
     * stack. While the work runs, the notification is ongoing and shows an indeterminate progress
     * bar. Once finished, setProgress(0,0,false) removes the bar and the user can dismiss it. Any
     * action other than the three cases gets no content text.
     */
    private Notification buildNotification(String action,boolean isFinished)
    {
        Intent backupManagerIntent = new Intent(this,ImportExportManager.class);
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
        stackBuilder.addParentStack(ImportExportManager.class);
        stackBuilder.addNextIntent(backupManagerIntent);
        PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.ic_stat_drawer)
                .setContentIntent(resultPendingIntent)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setDefaults(NotificationCompat.DEFAULT_ALL)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setProgress(0,0,!isFinished)
                .setOngoing(!isFinished)
                .setOnlyAlertOnce(true)
                .setAutoCancel(true)
                .setContentTitle(getString(R.string.app_name));


        switch(action) {

            case "ACTION-RESTORE": {
                mBuilder.setContentText(isFinished ? getString(R.string.restore_completed) : getString(R.string.restore_backup));
                break;
            }
            case "ACTION-BACKUP": {
                mBuilder.setContentText(isFinished?getString(R.string.backup_completed):getString(R.string.backing_up));
                break;
            }
            case "ACTION-DELETE": {
                mBuilder.setContentText(isFinished ? getString(R.string.backup_deleted) : getString(R.string.delete_backup));
                break;
            }
        }
        return mBuilder.build();

    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String backupName = intent.getStringExtra("backup-name");
        NotificationManager mNotifyMgr =
                (NotificationManager) this.getSystemService(NOTIFICATION_SERVICE);
        // A missing or empty name ends the request with no notification, no work and no broadcast.
        if(backupName != null && !backupName.isEmpty()) {
            mNotifyMgr.notify(1, buildNotification(intent.getAction(),false));
                switch(intent.getAction()) {

                case "ACTION-RESTORE": {
                    RoStorageHelper.restore(backupName);
                    break;
                }
                case "ACTION-BACKUP": {
                    RoStorageHelper.backup(backupName);
                    break;
                }
                case "ACTION-DELETE": {
                    RoStorageHelper.deleteBackup(backupName);
                    break;
                }
            }
            // The same id 1 replaces the running notice, and setOnlyAlertOnce keeps this update
            // from alerting a second time.
            mNotifyMgr.notify(1, buildNotification(intent.getAction(),true));

            // Sent only after the storage call returns. It carries the action and the backup name
            // so a receiver can tell which request finished.
            Intent localIntent =
                    new Intent("com.Ralnoza.RepairOrderManager.BackupServiceOperationCompletion")
                            .putExtra("intent-action", intent.getAction())
                            .putExtra("backup-name", backupName);
            // Broadcasts the Intent to receivers in this app.
            LocalBroadcastManager.getInstance(this).sendBroadcast(localIntent);        }
    }
}
