/*
 * Drives the RoEdit screen under Robolectric and checks what reaches the provider. One test
 * inserts an order started from the list's add button; the other edits a stored order shown in
 * clock-time mode. stored() reads every order back as "number hours description y-m-d" lines, with
 * hours as the stored integer, so typing 1.5 is checked as 150. The controllers run pause, stop
 * and destroy before the store is read, so whatever the screen writes at the end of its lifecycle
 * is included.
 */
package com.Ralnoza.RepairOrderManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DatePickerDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class RoEditTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private static TextView field(RoEdit activity, int id) {
        return (TextView) activity.findViewById(id);
    }

    // ronumber, hours, description and rodate of every stored order, one line each.
    private String stored() {
        StringBuilder rows = new StringBuilder();
        Cursor c = app.getContentResolver().query(RepairOrderContract.RepairOrders.contentUri,
                new String[]{"ronumber", "hours", "description", "rodate"}, null, null, null);
        while (c.moveToNext()) {
            // Calendar months are zero-based, hence the +1; fields are not padded, so March 14
            // prints "2021-3-14".
            Calendar date = Calendar.getInstance();
            date.setTimeInMillis(c.getLong(3));
            rows.append(c.getString(0)).append(' ').append(c.getInt(1)).append(' ').append(c.getString(2)).append(' ')
                    .append(date.get(Calendar.YEAR)).append('-').append(date.get(Calendar.MONTH) + 1).append('-')
                    .append(date.get(Calendar.DAY_OF_MONTH)).append('\n');
        }
        c.close();
        return rows.toString();
    }

    @Test
    public void insertStoresTheTypedOrderAndDropsAnEmptyOne() {
        RoListActivity list = Robolectric.buildActivity(RoListActivity.class).setup().get();
        // Clearing earlier starts makes the next started activity the one the add button launches.
        shadowOf(app).clearNextStartedActivities();
        list.findViewById(R.id.fab).performClick();
        Intent insert = shadowOf(app).getNextStartedActivity();

        // Opening the insert intent already stores a blank row: empty number, 0 hours and empty
        // description, hence " 0  ".
        ActivityController<RoEdit> empty = Robolectric.buildActivity(RoEdit.class, insert).setup();
        assertTrue(stored().startsWith(" 0  "));
        // Finishing untouched and ending the lifecycle must remove that blank row, leaving nothing
        // stored.
        empty.get().finish();
        empty.pause().stop().destroy();
        assertEquals("", stored());

        // The same insert intent is reused for a fresh screen that is filled in this time.
        ActivityController<RoEdit> controller = Robolectric.buildActivity(RoEdit.class, insert).setup();
        RoEdit edit = controller.get();
        field(edit, R.id.roNumberEdit).setText("1001");
        field(edit, R.id.hoursEdit).setText("1.5");
        field(edit, R.id.rocommentsedit).setText("Replace brake pads");
        edit.findViewById(R.id.changeDateButton).performClick();
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // This date is expected back as 2021-3-14 after saving.
        date.updateDate(2021, Calendar.MARCH, 14);
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs work the date listener posted before the save reads the fields.
        ShadowLooper.idleMainLooper();
        shadowOf(edit).clickMenuItem(R.id.saveRo);
        controller.pause().stop().destroy();
        assertEquals("1001 150 Replace brake pads 2021-3-14\n", stored());
    }

    @Test
    public void editShowsStoredValuesAndClockedSpanAndStoresAChange() {
        // The "clocktime" hours type makes the screen show the tracked time span instead of the
        // hours field.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(app.getString(R.string.preference_hours_type_key), "clocktime").commit();
        ContentValues values = new ContentValues();
        values.put("ronumber", "1001");
        values.put("hours", 150);
        values.put("description", "Replace brake pads");
        values.put("rodate", new java.util.GregorianCalendar(2021, Calendar.MARCH, 14, 9, 0).getTimeInMillis());
        values.put("rostarttime", 1600000000000L);
        // 5,400,000 ms is 90 minutes, shown as "1.50" hours.
        values.put("rostoptime", 1600000000000L + 5400000L);
        Uri uri = app.getContentResolver().insert(RepairOrderContract.RepairOrders.contentUri, values);

        ActivityController<RoEdit> controller = Robolectric.buildActivity(RoEdit.class, new Intent(Intent.ACTION_EDIT, uri)).setup();
        RoEdit edit = controller.get();
        assertEquals("1001", field(edit, R.id.roNumberEdit).getText().toString());
        assertEquals("1.50", field(edit, R.id.hoursEdit).getText().toString());
        assertEquals("Replace brake pads", field(edit, R.id.rocommentsedit).getText().toString());
        assertEquals(View.VISIBLE, edit.findViewById(R.id.linearLayoutTimeTracking).getVisibility());
        assertEquals(View.GONE, edit.findViewById(R.id.linearLayoutEditHours).getVisibility());
        assertEquals("1.50", field(edit, R.id.roEditTimeTrackingMeasured).getText().toString());

        field(edit, R.id.rocommentsedit).setText("Pads and rotors");
        shadowOf(edit).clickMenuItem(R.id.saveRo);
        // The result intent carries the edited order's URI string as its action.
        assertEquals(uri.toString(), shadowOf(edit).getResultIntent().getAction());
        controller.pause().stop().destroy();
        // Hours stay 150 although the hours field is hidden, and only the description changes.
        assertEquals("1001 150 Pads and rotors 2021-3-14\n", stored());
        Cursor c = app.getContentResolver().query(uri, new String[]{"rostarttime", "rostoptime"}, null, null, null);
        c.moveToFirst();
        // The clocked span must survive the save unchanged.
        assertEquals(5400000L, c.getLong(1) - c.getLong(0));
        c.close();
    }
}
