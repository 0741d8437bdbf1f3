/*
 * Runs the list's filter screen and checks that each saved filter narrows the rows, the total and
 * the status text. Before each test there is a "Shop" location and four orders. Three are dated
 * March 2024 (1st, 5th, 10th) and one is dated today; 1001 and 1003 are at the location. filter()
 * opens RoListFilter from the list menu, runs the given action, saves, hands the result code back
 * to the list, waits with settle() and reads screen(). Filter settings carry over between calls in
 * a test, so each step builds on the state left by the previous one.
 */
package com.Ralnoza.RepairOrderManager;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Calendar;
import java.util.function.Consumer;

@RunWith(RobolectricTestRunner.class)
public class RoListFilterTest {

    private long locationId;
    private RoListActivity list;

    /**
     * A negative month keeps today's date; every result is set to noon of its day, so day(2, 5) is
     * March 5, 2024, near 12:00.
     */
    private static long day(int month, int date) {
        Calendar cal = Calendar.getInstance();
        if (month >= 0) cal.set(2024, month, date);
        cal.set(Calendar.HOUR_OF_DAY, 12);
        return cal.getTimeInMillis();
    }

    private void insert(String number, long date, int hours, String comments, long location) {
        ContentValues values = new ContentValues();
        values.put("ronumber", number);
        values.put("rodate", date);
        values.put("hours", hours);
        values.put("description", comments);
        values.put("locationid", location);
        // Gives each order a distinct modified time that falls as the number rises: 1001 gets 3999
        // and 1004 gets 3996.
        values.put("modified", 5000 - Long.parseLong(number));
        RuntimeEnvironment.getApplication().getContentResolver().insert(RepairOrderContract.RepairOrders.contentUri, values);
    }

    // The loaders run on background threads and post their results to the main looper.
    static void settle() {
        // A fixed wait of 25 rounds of 20 ms, about half a second, rather than polling for a
        // condition.
        for (int i = 0; i < 25; i++) {
            ShadowLooper.idleMainLooper();
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
    }

    @Before
    public void fourOrders() {
        ContentValues location = new ContentValues();
        location.put("location_name", "Shop");
        Uri uri = RuntimeEnvironment.getApplication().getContentResolver().insert(RepairOrderContract.Locations.contentUri, location);
        // The new location's id is the last path segment of the returned item URI.
        locationId = Long.parseLong(uri.getLastPathSegment());
        insert("1001", day(2, 1), 100, "Replace brake pads", locationId);
        insert("1002", day(2, 5), 200, "Oil change", -1);
        insert("1003", day(2, 10), 300, "Brake fluid flush", locationId);
        insert("1004", day(-1, 0), 400, "Tire rotation", -1);
        list = Robolectric.buildActivity(RoListActivity.class).setup().get();
        settle();
    }

    // Rows' numbers, the total and the status line, as the list shows them.
    private String screen() {
        ListView listView = list.findViewById(android.R.id.list);
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < listView.getAdapter().getCount(); i++) {
            View row = listView.getAdapter().getView(i, null, listView);
            s.append(((TextView) row.findViewById(R.id.roNumberRow)).getText()).append(' ');
        }
        return s + "| " + ((TextView) list.findViewById(R.id.roTotalHours)).getText()
                + " | " + ((TextView) list.findViewById(R.id.roFilterStatusText)).getText();
    }

    // Opens the filter from the list's menu, lets the user act, closes it with Save (or the
    // action's own finish) and hands the result back to the list.
    private String filter(Consumer<RoListFilter> action) {
        shadowOf(list).clickMenuItem(R.id.FilterRepairOrderList);
        Intent intent = shadowOf(list).getNextStartedActivity();
        ActivityController<RoListFilter> controller = Robolectric.buildActivity(RoListFilter.class, intent).setup();
        RoListFilter f = controller.get();
        action.accept(f);
        // An action that already finished the filter screen skips Save.
        if (!f.isFinishing()) shadowOf(f).clickMenuItem(R.id.save);
        controller.pause().stop().destroy();
        // The same intent and the filter's result code go back to the list, as if the filter had
        // returned.
        shadowOf(list).receiveResult(intent, shadowOf(f).getResultCode(), null);
        settle();
        return screen();
    }

    private static void check(Activity f, int id, boolean checked) {
        ((CheckBox) f.findViewById(id)).setChecked(checked);
    }

    private static void pickDate(Activity f, int button, int month, int date) {
        f.findViewById(button).performClick();
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        dialog.updateDate(2024, month, date);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    private static void enterNumber(Activity f, int button, String text, int which) {
        f.findViewById(button).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        if (text != null) ((EditText) dialog.findViewById(R.id.stringPickerDialogEditText)).setText(text);
        dialog.getButton(which).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void eachSavedFilterNarrowsListTotalAndStatus() {
        // Unfiltered total: 1 + 2 + 3 + 4 = 10.00 hours.
        assertEquals("1001 1002 1003 1004 | 10.00 | None", screen());
        // March 2 to March 10 leaves out 1001 but keeps 1003 at noon on the 10th, so the end date
        // covers that whole day; the total is 2 + 3 = 5.00.
        assertEquals("1002 1003 | 5.00 | Date Range", filter(f -> {
            check(f, R.id.specificDateCheckBox, true);
            pickDate(f, R.id.beginDateButton, 2, 2);
            pickDate(f, R.id.endDateButton, 2, 10);
        }));
        // A single day is stored as 00:00:00 to 23:59:59, which the status line counts as a range.
        assertEquals("1002 | 2.00 | Date Range", filter(f -> pickDate(f, R.id.specificDateButton, 2, 5)));
        // Today matches only 1004, which was dated day(-1, 0).
        assertEquals("1004 | 4.00 | Date Range", filter(f -> f.findViewById(R.id.todayButton).performClick()));
        // With dates off, the range 1002 to 1003 includes both ends.
        assertEquals("1002 1003 | 5.00 | Repair Order Range", filter(f -> {
            check(f, R.id.specificDateCheckBox, false);
            check(f, R.id.checkBoxFilterRoNumber, true);
            enterNumber(f, R.id.roFilterBeginNumberButton, "1002", DialogInterface.BUTTON_POSITIVE);
            enterNumber(f, R.id.roFilterEndNumberButton, "1003", DialogInterface.BUTTON_POSITIVE);
        }));
        assertEquals("1004 | 4.00 | Specific Repair Order", filter(f ->
                enterNumber(f, R.id.roFilterSpecificNumberButton, "1004", DialogInterface.BUTTON_POSITIVE)));
        // "brake" matches both "Replace brake pads" and "Brake fluid flush", so case is ignored;
        // the total is 1 + 3 = 4.00.
        assertEquals("1001 1003 | 4.00 | Comment Search", filter(f -> {
            check(f, R.id.checkBoxFilterRoNumber, false);
            check(f, R.id.checkBoxFilterComments, true);
            ((EditText) f.findViewById(R.id.roFilterCommentsEdit)).setText("brake");
        }));
        // The end number 1003 remains from an earlier step, so range 1002 to 1003 combined with
        // "brake" leaves only 1003, and the status lists both filters joined by a comma.
        assertEquals("1003 | 3.00 | Repair Order Range,Comment Search", filter(f -> {
            check(f, R.id.checkBoxFilterRoNumber, true);
            enterNumber(f, R.id.roFilterBeginNumberButton, "1002", DialogInterface.BUTTON_POSITIVE);
        }));
        // Reset clears every filter, including the date box checked just before it.
        assertEquals("1001 1002 1003 1004 | 10.00 | None", filter(f -> {
            check(f, R.id.specificDateCheckBox, true);
            f.findViewById(R.id.filterResetButton).performClick();
        }));
    }

    @Test
    public void pickedLocationAndEmptyNumberDialog() {
        // This setting makes the filter screen show its location section.
        PreferenceManager.getDefaultSharedPreferences(list).edit()
                .putBoolean(list.getString(R.string.settings_behavior_getlocation_key), true).apply();
        assertEquals("1001 1003 | 4.00 | Locations", filter(f -> {
            assertEquals(View.VISIBLE, f.findViewById(R.id.linearLayoutFilterLocations).getVisibility());
            check(f, R.id.checkBoxLocationFilter, true);
            f.findViewById(R.id.btnChooseFilterLocation).performClick();
            Intent pick = shadowOf(f).getNextStartedActivity();
            assertEquals(Intent.ACTION_PICK + " " + RepairOrderContract.Locations.contentUri, pick.getAction() + " " + pick.getData());
            // The pick result returns the chosen id in the "location_id" extra; only 1001 and 1003
            // are at that location, for a total of 4.00.
            shadowOf(f).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("location_id", locationId));
        }));
        // Cancel keeps the end number; OK on an emptied field stores "", below every number.
        assertEquals("1001 1002 1003 | 6.00 | Repair Order Range", filter(f -> {
            check(f, R.id.checkBoxLocationFilter, false);
            check(f, R.id.checkBoxFilterRoNumber, true);
            enterNumber(f, R.id.roFilterEndNumberButton, "1003", DialogInterface.BUTTON_POSITIVE);
            // The negative button discards "1001", so the end number stays 1003.
            enterNumber(f, R.id.roFilterEndNumberButton, "1001", DialogInterface.BUTTON_NEGATIVE);
            // An empty begin number lets the range start from 1001, giving 1 + 2 + 3 = 6.00.
            enterNumber(f, R.id.roFilterBeginNumberButton, "", DialogInterface.BUTTON_POSITIVE);
            assertEquals("", ((TextView) f.findViewById(R.id.roFilterBeginTextView)).getText().toString());
        }));
    }
}
