/*
 * Covers ImportExportManager's backup, restore and deletion of backup files, and the permission
 * check before a backup. Button clicks and dialogs queue a RoBackupService intent.
 * runStartedService takes that intent from the shadow application and runs its handler
 * synchronously. The test then checks the backup file, the notification, the list of backups and
 * the orders table. The first test ends by calling RoStorageHelper.backup directly to see that a
 * failed zip leaves no file behind.
 */
package com.Ralnoza.RepairOrderManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Environment;
import android.view.ContextMenu;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class ImportExportManagerTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ContentResolver resolver = app.getContentResolver();

    @Before
    public void mountStorage() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    private void insertOrder(String number) {
        ContentValues values = new ContentValues();
        values.put("ronumber", number);
        resolver.insert(RepairOrderContract.RepairOrders.contentUri, values);
    }

    // Runs the job ImportExportManager handed to the service, as the service's worker thread would.
    private void runStartedService() {
        Intent job = shadowOf(app).getNextStartedService();
        // The service is not created by the system here, so an anonymous subclass attaches the
        // application as its base context in an instance initialiser before onHandleIntent runs on
        // the test thread.
        new RoBackupService() {
            { attachBaseContext(app); }
        }.onHandleIntent(job);
        // Idles so any work the service posted to the main looper runs before the caller asserts.
        ShadowLooper.idleMainLooper();
    }

    private static void clickYes() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void backupThenRestoreBringsBackTheRecords() throws InterruptedException, IOException {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        insertOrder("1");
        insertOrder("2");
        insertOrder("3");
        ImportExportManager activity = Robolectric.buildActivity(ImportExportManager.class).setup().get();
        // The counts are queried on the handler's worker thread.
        for (int tries = 0; tries < 100 && ((TextView) activity.findViewById(R.id.customfieldCount)).getText().length() == 0; tries++) {
            // Polls up to 100 times at 20 ms; the custom field count being filled is taken as the
            // signal that all counts have arrived.
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        assertEquals("3", ((TextView) activity.findViewById(R.id.roCount)).getText().toString());
        assertEquals("0", ((TextView) activity.findViewById(R.id.techCount)).getText().toString());

        activity.findViewById(R.id.btnBackup).performClick();
        AlertDialog nameDialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(nameDialog).getView()).setText("b1");
        clickYes();
        runStartedService();

        File backup = new File(Environment.getExternalStorageDirectory(), "RoBackup/b1.bkp");
        assertTrue(backup.isFile());
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(app.getString(R.string.backup_completed),
                shadowOf(shadowOf(notifications).getNotification(1)).getContentText().toString());
        ListView list = activity.getListView();
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("b1", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.name)).getText().toString());

        // A fourth order added after the backup must be gone after restore, showing that restore
        // replaces the table rather than merging into it.
        insertOrder("4");
        list.setItemChecked(0, true);
        activity.findViewById(R.id.btnRestore).performClick();
        clickYes();
        runStartedService();
        // Sorted by ronumber and concatenated, the rows after restore read "123": orders 1 to 3
        // from b1, without 4.
        Cursor cursor = resolver.query(RepairOrderContract.RepairOrders.contentUri, new String[] {"ronumber"}, null, null, "ronumber");
        StringBuilder numbers = new StringBuilder();
        while (cursor.moveToNext()) {
            numbers.append(cursor.getString(0));
        }
        cursor.close();
        assertEquals("123", numbers.toString());

        // The context menu item is faked with menu info for position 0, the only backup in the
        // list.
        final AdapterView.AdapterContextMenuInfo info = new AdapterView.AdapterContextMenuInfo(null, 0, 0);
        activity.onContextItemSelected(new RoboMenuItem(R.id.delete) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return info;
            }
        });
        clickYes();
        assertFalse(backup.exists());
        assertEquals(0, list.getAdapter().getCount());

        // A file that cannot be read stops the zip partway; no partial backup is left to block the name.
        File unreadable = new File(Environment.getExternalStorageDirectory(), "Android/data/com.Ralnoza.RepairOrderManager/1_1.jpg");
        // The link points at a gone.jpg that does not exist, so the backup meets an entry it
        // cannot open; the link is deleted again before the retry.
        Files.createSymbolicLink(unreadable.toPath(), new File(unreadable.getParent(), "gone.jpg").toPath());
        RoStorageHelper.backup("b2");
        unreadable.delete();
        File failed = new File(backup.getParent(), "b2.bkp");
        // After the failed run no b2.bkp remains, and the second backup under the same name then
        // succeeds.
        assertFalse(failed.exists());
        RoStorageHelper.backup("b2");
        assertTrue(failed.isFile());
    }

    @Test
    public void backupWithoutPermissionOnlyAsks() {
        ImportExportManager activity = Robolectric.buildActivity(ImportExportManager.class).setup().get();
        // Clears earlier dialogs so the null check sees only what this click produces.
        ShadowAlertDialog.reset();
        activity.findViewById(R.id.btnBackup).performClick();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // Without WRITE_EXTERNAL_STORAGE granted, the click gives only the write_storage_needed
        // toast and no name dialog.
        assertEquals(app.getString(R.string.write_storage_needed), ShadowToast.getTextOfLatestToast());
    }
}
