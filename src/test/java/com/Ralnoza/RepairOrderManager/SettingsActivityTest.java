/*
 * Opens the settings screen from the repair order list and checks three things: every preference
 * key the app reads already holds a value, list settings default to and offer the values the code
 * compares against, and each entry with an intent resolves to its screen. A second test changes
 * the sort and hours settings, hands the result back to the list, and checks that the list, and an
 * order opened from it, use the new settings.
 */
package com.Ralnoza.RepairOrderManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * Joins each row's number and hours, then the total label and total, e.g. "1001 1.25, 1002
     * 2.25, Total hours: 3.50"; getView with a null convertView inflates each row afresh.
     */
    private static String rows(RoListActivity list) {
        ListView listView = list.findViewById(android.R.id.list);
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < listView.getAdapter().getCount(); i++) {
            View row = listView.getAdapter().getView(i, null, listView);
            s.append(text(row, R.id.roNumberRow)).append(' ').append(text(row, R.id.roHoursRow)).append(", ");
        }
        return s + text(list.getWindow().getDecorView(), R.id.roTotalHoursText) + " " + text(list.getWindow().getDecorView(), R.id.roTotalHours);
    }

    @Test
    public void settingsHoldEveryKeyAndOpenEveryScreen() {
        RoListActivity list = Robolectric.buildActivity(RoListActivity.class).setup().get();
        shadowOf(list).clickMenuItem(R.id.SettingsRoList);
        Intent intent = shadowOf(list).getNextStartedActivity();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        // Idling the main looper lets anything the settings screen posts during setup run before
        // the stored values are read.
        ShadowLooper.idleMainLooper();

        // Every key the code reads, and every value it compares a list setting with.
        int[] keys = {R.string.preference_hours_disp_key, R.string.preference_hours_type_key,
                R.string.settings_operation_edit_key, R.string.settings_technician_key,
                R.string.settings_technicianonlist_key, R.string.settings_customfields_key,
                R.string.settings_behavior_getlocation_key, R.string.settings_behavior_ronumber_key,
                R.string.preference_edit_capitalization_key, R.string.settings_list_sortorder_key,
                R.string.settings_list_sortorderdir_key};
        // values lines up with keys by index; null marks a key that is only checked for being
        // stored, and the first value in each row is the expected default.
        String[][] values = {{"decimal", "clocktime"}, {"normal", "clocktime"}, null, null, null, null, null, null,
                {"auto_capsentences", "auto_capwords", "no_cap"}, {"modified", "ronumber", "rodate", "rohours"}, {"desc", "asc"}};
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(settings);
        for (int i = 0; i < keys.length; i++) {
            String key = settings.getString(keys[i]);
            Preference preference = settings.findPreference(key);
            // The key name is the assertion message, so a failure names the missing key.
            assertTrue(key, prefs.contains(key));
            if (values[i] != null) {
                // The screen stores the default the code assumes when it reads the key.
                assertEquals(key, values[i][0], prefs.getString(key, null));
                for (String value : values[i]) {
                    assertTrue(key + " " + value, ((ListPreference) preference).findIndexOfValue(value) >= 0);
                }
            }
        }

        // A tap on each entry with an intent starts it; the manifest routes it to its screen.
        ListView listView = settings.getListView();
        ListAdapter adapter = listView.getAdapter();
        List<String> screens = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i) instanceof Preference && ((Preference) adapter.getItem(i)).getIntent() != null) {
                // Each click starts the entry's intent, which is taken off the queue right away so
                // the next click finds its own.
                listView.performItemClick(null, i, adapter.getItemId(i));
                Intent started = shadowOf(settings).getNextStartedActivity();
                if (started.getData() != null) {
                    // Intents with data are given the provider's MIME type, so they resolve as a
                    // started intent would.
                    started.setDataAndType(started.getData(), settings.getContentResolver().getType(started.getData()));
                }
                // The activity's class name is kept without the app's package prefix, and the
                // short names are compared in entry order.
                screens.add(settings.getPackageManager().resolveActivity(started, 0).activityInfo.name
                        .replace("com.Ralnoza.RepairOrderManager.", ""));
            }
        }
        assertEquals("[OperationChooser, LocationChooser, CustomFieldsChooser, ImportExportManager, LegalNoticesActivity]",
                screens.toString());
    }

    @Test
    public void sortAndHoursSettingsApplyOnReturn() {
        // Order n gets hours n*100+25 and modified 10-n: 1001 has hours 125 and the latest
        // modified value 9, so the default sort, modified descending, lists 1001 to 1004,
        // totalling 1100, shown as 11.00.
        for (int n = 1; n <= 4; n++) {
            ContentValues values = new ContentValues();
            values.put("ronumber", "100" + n);
            values.put("hours", n * 100 + 25);
            values.put("modified", 10 - n);
            RuntimeEnvironment.getApplication().getContentResolver().insert(RepairOrderContract.RepairOrders.contentUri, values);
        }
        RoListActivity list = Robolectric.buildActivity(RoListActivity.class).setup().get();
        RoListFilterTest.settle();
        assertEquals("1001 1.25, 1002 2.25, 1003 3.25, 1004 4.25, Total hours: 11.00", rows(list));

        shadowOf(list).clickMenuItem(R.id.SettingsRoList);
        Intent intent = shadowOf(list).getNextStartedActivity();
        ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class, intent).setup();
        SettingsActivity settings = controller.get();
        ((ListPreference) settings.findPreference(settings.getString(R.string.settings_list_sortorder_key))).setValue("ronumber");
        ((ListPreference) settings.findPreference(settings.getString(R.string.settings_list_sortorderdir_key))).setValue("desc");
        ((ListPreference) settings.findPreference(settings.getString(R.string.preference_hours_disp_key))).setValue("clocktime");
        settings.finish();
        controller.pause().stop().destroy();
        // The result is cancelled, so the list has to pick up the new settings whatever the result
        // code.
        shadowOf(list).receiveResult(intent, Activity.RESULT_CANCELED, null);
        RoListFilterTest.settle();
        // Number descending puts 1004 first; in clock time 4.25 hours is 4:15, the total 11.00 is
        // 11:00, and the label turns into Total time.
        assertEquals("1004 4:15, 1003 3:15, 1002 2:15, 1001 1:15, Total time: 11:00", rows(list));

        ListView listView = list.findViewById(android.R.id.list);
        listView.performItemClick(null, 0, listView.getAdapter().getItemId(0));
        // The first row is order 1004; the view it opens reads the same hours setting.
        RoView view = Robolectric.buildActivity(RoView.class, shadowOf(list).getNextStartedActivity()).setup().get();
        RoListFilterTest.settle();
        assertEquals("1004 4:15", text(view.getWindow().getDecorView(), R.id.roNumberView) + " " + text(view.getWindow().getDecorView(), R.id.roHoursView));
    }
}
