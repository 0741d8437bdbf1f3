/*
 * Checks what the repair order list shows and which intents its taps, options menu and context
 * menu start. Orders are inserted through the provider. screen() polls the list adapter and the
 * total until the expected text appears. contextItem() long-presses a row and clicks one entry of
 * the resulting dialog. routed() resolves an intent through the manifest to confirm which activity
 * would receive it.
 */
package com.Ralnoza.RepairOrderManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class RoListActivityTest {

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    // The README's start command: prints what the first screen holds.
    @Test
    public void startShowsTheList() throws InterruptedException {
        // 150 stored hours display as "1.50".
        insert("1001", 150, "Replace brake pads", 0, 0);

        RoListActivity activity = Robolectric.buildActivity(RoListActivity.class).setup().get();
        // Each row reads number, two spaces, hours, two spaces, comment; the line after the last
        // row is the total.
        String expected = "1001  1.50  Replace brake pads\n1.50";
        String shown = screen(activity, expected);
        System.out.println(activity.getTitle() + "\n" + shown);
        assertEquals(expected, shown);
    }

    private static Uri insert(String number, int hours, String comment, long start, long stop) {
        ContentValues values = new ContentValues();
        values.put("ronumber", number);
        values.put("hours", hours);
        values.put("description", comment);
        values.put("rostarttime", start);
        values.put("rostoptime", stop);
        return RuntimeEnvironment.getApplication().getContentResolver().insert(RepairOrderContract.RepairOrders.contentUri, values);
    }

    // The loaders read on a pool thread and post back to the main looper, so this waits for the expected screen.
    private static String screen(RoListActivity activity, String expected) throws InterruptedException {
        ListView list = activity.findViewById(android.R.id.list);
        String screen = "";
        // Polls at most 100 times, 20 ms apart, about two seconds. On timeout it returns the last
        // screen, so the assertion shows what was actually displayed.
        for (int tries = 0; tries < 100 && !screen.equals(expected); tries++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
            StringBuilder rows = new StringBuilder();
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                // A null convertView makes the adapter build a fresh row for each position.
                View row = list.getAdapter().getView(i, null, list);
                rows.append(text(row, R.id.roNumberRow)).append("  ").append(text(row, R.id.roHoursRow))
                        .append("  ").append(text(row, R.id.roCommentsRow)).append('\n');
            }
            // The total is found from the decor view, outside the list.
            screen = rows.append(text(activity.getWindow().getDecorView(), R.id.roTotalHours)).toString();
        }
        return screen;
    }

    // Long-presses a row and picks an item of the context menu the fragment builds.
    private static void contextItem(RoListActivity activity, int position, int itemId) {
        ListView list = activity.findViewById(android.R.id.list);
        list.showContextMenuForChild(list.getChildAt(position));
        // The context menu shows up as the latest AlertDialog, and its adapter holds the
        // MenuItems.
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        for (int i = 0; i < shadowOf(menu).getAdapter().getCount(); i++) {
            // Matches by item id rather than position, so changing the menu order does not break
            // the helper.
            if (((MenuItem) shadowOf(menu).getAdapter().getItem(i)).getItemId() == itemId) {
                shadowOf(menu).clickOnItem(i);
            }
        }
    }

    // The activity the manifest routes an intent to, with the type the provider gives its URI.
    private static String routed(Intent intent) {
        Application app = RuntimeEnvironment.getApplication();
        return app.getPackageManager().resolveActivity(
                new Intent(intent).setDataAndType(intent.getData(), intent.resolveType(app)), 0).activityInfo.name;
    }

    @Test
    public void listSortsTotalsAndActsOnRows() throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        // Ascending ronumber sort makes rows appear as 1001, 1002, 1003 despite insertion order
        // 1003, 1001, 1002.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(app.getString(R.string.settings_list_sortorder_key), "ronumber")
                .putString(app.getString(R.string.settings_list_sortorderdir_key), "asc").commit();
        insert("1003", 100, "Oil change", 0, 0);
        Uri first = insert("1001", 150, "Replace brake pads", 0, 0);
        // 15 clocked minutes whose stop time lies past the largest int.
        Uri second = insert("1002", 0, "Alignment", 2147483000L, 2147483000L + 900000L);

        RoListActivity activity = Robolectric.buildActivity(RoListActivity.class).setup().get();
        shadowOf(app).clearNextStartedActivities();
        // Order 1002 stores 0 hours but shows its clocked 900,000 ms as 0.25. The total is 1.50 +
        // 0.25 + 1.00 = 2.75.
        String expected = "1001  1.50  Replace brake pads\n1002  0.25  Alignment\n1003  1.00  Oil change\n2.75";
        assertEquals(expected, screen(activity, expected));
        assertEquals("Repair Order Manager", activity.getTitle().toString());

        // The PopupMenu serves only as a source of an empty Menu for the activity to fill.
        Menu options = new PopupMenu(activity, activity.findViewById(R.id.fab)).getMenu();
        activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, options);
        activity.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, options);
        assertTrue(options.findItem(R.id.GoProRoList).isVisible());
        activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, options.findItem(R.id.GoProRoList));
        assertEquals(Uri.parse("market://details?id=com.Ralnoza.RepairOrderManagerPro"),
                shadowOf(app).getNextStartedActivity().getData());

        ListView list = activity.findViewById(android.R.id.list);
        // Row 0 is order 1001 under this sort, so the view intent must carry `first`.
        list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
        Intent view = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(first, view.getData());
        assertEquals(RoView.class.getName(), routed(view));

        // Position 1 is order 1002, whose URI is `second`.
        contextItem(activity, 1, R.id.EditRoList);
        Intent edit = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_EDIT, edit.getAction());
        assertEquals(second, edit.getData());
        assertEquals(RoEdit.class.getName(), routed(edit));

        contextItem(activity, 2, R.id.SendRoList);
        // Send starts a chooser; the share intent inside it carries the subject with the row's
        // number, 1003.
        Intent send = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Repair Order 1003", send.getStringExtra(Intent.EXTRA_SUBJECT));

        activity.findViewById(R.id.fab).performClick();
        Intent add = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSERT, add.getAction());
        assertEquals(RepairOrderContract.RepairOrders.contentUri, add.getData());
        assertEquals(RoEdit.class.getName(), routed(add));

        // Deleting row 0 first asks for confirmation; only the positive button removes order 1001.
        contextItem(activity, 0, R.id.DeleteRoList);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.dialog_deletero), shadowOf(confirm).getMessage().toString());
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Cursor c = app.getContentResolver().query(first, null, null, null, null);
        assertEquals(0, c.getCount());
        c.close();
        // Without 1001 the total drops to 0.25 + 1.00 = 1.25.
        expected = "1002  0.25  Alignment\n1003  1.00  Oil change\n1.25";
        assertEquals(expected, screen(activity, expected));
    }
}
