/*
 * Inserts a repair order through the content provider and opens it in RoView, checking the fields
 * it shows, the share intent its send menu builds, and the two-step delete that removes the
 * order's files and then its row. A second test switches the hours display setting to clock time
 * and checks that the hours shown combine the entered hours with the time between the start and
 * stop stamps.
 */
package com.Ralnoza.RepairOrderManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashSet;

@RunWith(RobolectricTestRunner.class)
public class RoViewTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private static String text(RoView activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Every order gets number 1001 and hours 150, which the view shows as 1.50; only the time
     * stamps vary. Returns the new row's URI.
     */
    private Uri insert(long rodate, long created, long modified, long start, long stop) {
        ContentValues values = new ContentValues();
        values.put("ronumber", "1001");
        values.put("hours", 150);
        values.put("description", "Replace brake pads");
        values.put("rodate", rodate);
        values.put("created", created);
        values.put("modified", modified);
        values.put("rostarttime", start);
        values.put("rostoptime", stop);
        return app.getContentResolver().insert(RepairOrderContract.RepairOrders.contentUri, values);
    }

    private static RoView open(Uri uri) throws InterruptedException {
        RoView view = Robolectric.buildActivity(RoView.class, new Intent(Intent.ACTION_VIEW, uri)).setup().get();
        // The order is read on a loader thread that posts back to the main looper.
        for (int tries = 0; tries < 100 && text(view, R.id.roNumberView).isEmpty(); tries++) {
            // Polls up to 100 times, 20 ms apart, about two seconds in all; on a timeout the view
            // is returned as it is and the assertions that follow fail.
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        return view;
    }

    /**
     * Clicks the positive button on every shown dialog whose message matches; String.valueOf turns
     * a null message into "null" so that dialog is skipped, and idling the looper runs whatever
     * the click posts.
     */
    private static void confirm(String message) {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (message.equals(String.valueOf(shadowOf((AlertDialog) dialog).getMessage()))) {
                ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            }
        }
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void showsTheOrderSendsItAndDeletesItWithItsFiles() throws IOException, InterruptedException {
        // External storage reads as mounted for this test, before the order's folder is looked up
        // and written to.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The calendars use the default time zone, and the expected strings are formatted with the
        // same defaults, so the checks hold in any zone or locale.
        long rodate = new GregorianCalendar(2021, Calendar.MARCH, 14, 9, 0).getTimeInMillis();
        long created = new GregorianCalendar(2021, Calendar.MARCH, 14, 8, 30).getTimeInMillis();
        long modified = new GregorianCalendar(2021, Calendar.MARCH, 15, 17, 5).getTimeInMillis();
        Uri uri = insert(rodate, created, modified, 0, 0);
        File folder = new File(RoStorageHelper.getRoDirectory(app, "1001"));
        File picture = new File(folder, "1001_1.jpg");
        File video = new File(folder, "1001_2.mp4");
        // Two empty files in the order's folder, which the send intent must attach and the delete
        // must remove.
        new FileOutputStream(picture).close();
        new FileOutputStream(video).close();

        RoView view = open(uri);
        String date = DateFormat.getDateInstance().format(rodate);
        assertEquals("1001", text(view, R.id.roNumberView));
        assertEquals(date, text(view, R.id.roDateView));
        assertEquals("Replace brake pads", text(view, R.id.roCommentsView));
        assertEquals(app.getString(R.string.ro_hours), text(view, R.id.roHoursViewLabel));
        assertEquals("1.50", text(view, R.id.roHoursView));
        assertEquals(DateFormat.getDateTimeInstance().format(created), text(view, R.id.dateCreatedView));
        assertEquals(DateFormat.getDateTimeInstance().format(modified), text(view, R.id.dateModifiedView));

        shadowOf(view).clickMenuItem(R.id.send);
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The send intent sits inside the chooser as EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        assertEquals("Repair Order 1001", send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Repair Order Number: 1001\nDate: " + date + "\nTotal Hours: 1.50\nComments: Replace brake pads",
                send.getStringExtra(Intent.EXTRA_TEXT));
        // Compared as sets, so the order of the attachments does not matter.
        assertEquals(new HashSet<>(Arrays.asList(Uri.fromFile(picture), Uri.fromFile(video))),
                new HashSet<Uri>(send.<Uri>getParcelableArrayListExtra(Intent.EXTRA_STREAM)));

        shadowOf(view).clickMenuItem(R.id.delete);
        // Deletion asks twice: first about the pictures, whose files are gone right after, then
        // about the order itself.
        confirm(app.getString(R.string.dialog_deletepics));
        assertFalse(picture.exists() || video.exists());
        confirm(app.getString(R.string.dialog_deletero));
        Cursor c = app.getContentResolver().query(uri, null, null, null, null);
        // Querying the deleted order's URI gives an empty cursor, and the view finishes.
        assertEquals(0, c.getCount());
        c.close();
        assertTrue(view.isFinishing());
    }

    @Test
    public void showsHoursAsClockTimeWhenTheSettingSaysSo() throws InterruptedException {
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(app.getString(R.string.preference_hours_disp_key), "clocktime").commit();
        // 1.50 entered hours and 15 clocked minutes.
        Uri uri = insert(0, 0, 0, 2147483000L, 2147483000L + 900000L);

        RoView view = open(uri);
        assertEquals(app.getString(R.string.ro_time), text(view, R.id.roHoursViewLabel));
        // 1.50 hours is 1:30, and the 900000 ms between start and stop adds 0:15, giving 1:45
        // under the clock time label.
        assertEquals("1:45", text(view, R.id.roHoursView));
    }
}
