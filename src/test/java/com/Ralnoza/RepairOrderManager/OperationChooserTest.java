/*
 * Tests the operations catalogue. OperationChooser lists operations in expandable groups and is
 * reached from settings or by pick and get-content intents. OperationNameDialog inserts or edits
 * one operation. Helpers route intents through the manifest, add an operation by clicking Add and
 * filling the editor, and find, tap or long-press child rows of the expandable list. Hours are
 * typed as decimals and stored as hundredths, so 1.25 becomes 125; the last test checks that the
 * order list shows an order's operation short names and adds their hours to its own.
 */
package com.Ralnoza.RepairOrderManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.preference.Preference;
import android.preference.PreferenceGroup;
import android.view.View;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class OperationChooserTest {
    private final Application app = RuntimeEnvironment.getApplication();

    // Checks that the manifest sends the intent, typed as startActivity would, to the class.
    private Intent routed(Intent intent, Class<?> target) {
        // Resolution uses a typed copy, but the caller gets the original intent back unchanged, so
        // the activity is built from exactly what was sent.
        Intent typed = new Intent(intent).setDataAndType(intent.getData(), intent.resolveType(app));
        assertEquals(target.getName(), app.getPackageManager().resolveActivity(typed, 0).activityInfo.name);
        return intent;
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    // Adds an operation through the chooser's Add button and the editor it opens.
    private void add(ActivityController<OperationChooser> chooser, String group, String longName, String shortName,
            String hours) {
        // Add starts an ACTION_INSERT intent; the chooser is paused while the editor covers it and
        // resumed after the editor is destroyed, as in a real round trip.
        chooser.get().findViewById(R.id.btnAdd).performClick();
        Intent insert = shadowOf(chooser.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSERT, insert.getAction());
        chooser.pause();
        ActivityController<OperationNameDialog> editor =
                Robolectric.buildActivity(OperationNameDialog.class, routed(insert, OperationNameDialog.class)).setup();
        type(editor.get(), R.id.operationGroupEditText, group);
        type(editor.get(), R.id.operationLongNameEditText, longName);
        type(editor.get(), R.id.operationShortNameEditText, shortName);
        type(editor.get(), R.id.operationHoursEditText, hours);
        editor.get().findViewById(R.id.btnSave).performClick();
        assertTrue(editor.get().isFinishing());
        // On save the editor's result action is the new row's URI: the insert URI followed by a
        // slash and the new id.
        assertTrue(shadowOf(editor.get()).getResultIntent().getAction().startsWith(insert.getData() + "/"));
        editor.pause().stop().destroy();
        chooser.resume();
    }

    private static long insertOperation(String group, String shortName, int hours) {
        ContentValues values = new ContentValues();
        values.put("operation_group", group);
        // The long name is the short name plus " job", so PUMP gets "PUMP job".
        values.put("operation_longname", shortName + " job");
        values.put("operation_shortname", shortName);
        values.put("operation_hours", hours);
        // Returns the new row's id, parsed from the last segment of the URI that insert gives
        // back.
        return Long.parseLong(RuntimeEnvironment.getApplication().getContentResolver()
                .insert(RepairOrderContract.Operations.contentUri, values).getLastPathSegment());
    }

    private static View childView(ExpandableListView list, int group, int child) {
        // Expanding and idling lays out the child rows; the packed child position becomes a flat
        // list position, and subtracting the first visible position gives the index among the
        // list's current child views.
        list.expandGroup(group);
        ShadowLooper.idleMainLooper();
        int flat = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child));
        return list.getChildAt(flat - list.getFirstVisiblePosition());
    }

    private static void tap(ExpandableListView list, View row) {
        int flat = list.getPositionForView(row);
        // Clicks as the list itself would, passing the row's flat position and its item id.
        list.performItemClick(row, flat, list.getItemIdAtPosition(flat));
    }

    // Long-presses a row and picks the context menu item at index.
    private static void contextMenu(ExpandableListView list, View row, int index) {
        // Here the context menu appears as the latest dialog, so its item is clicked by index
        // there; index 0 opens and index 1 deletes in these tests.
        assertTrue(list.showContextMenuForChild(row));
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(index);
    }

    @Test
    public void settingsEntryAddsEditsAndDeletesOperations() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // The last preference on the settings screen is taken as the group holding the Edit
        // operations entry, which is then found by its title.
        PreferenceGroup manage = (PreferenceGroup) settings.getPreferenceScreen()
                .getPreference(settings.getPreferenceScreen().getPreferenceCount() - 1);
        Intent edit = null;
        for (int i = 0; i < manage.getPreferenceCount(); i++) {
            Preference preference = manage.getPreference(i);
            if ("Edit operations".contentEquals(preference.getTitle())) {
                edit = preference.getIntent();
            }
        }
        ActivityController<OperationChooser> controller =
                Robolectric.buildActivity(OperationChooser.class, routed(edit, OperationChooser.class)).setup();
        OperationChooser chooser = controller.get();

        add(controller, "Engine", "Replace pump", "PUMP", "1.25");
        Cursor cursor = app.getContentResolver().query(RepairOrderContract.Operations.contentUri,
                new String[] {"_id", "operation_group", "operation_longname", "operation_shortname", "operation_hours"},
                null, null, null);
        // Only one operation exists at this point, so the first row is the pump just added.
        assertTrue(cursor.moveToFirst());
        long pumpId = cursor.getLong(0);
        // The typed hours 1.25 are stored as 125.
        assertEquals("Engine|Replace pump|PUMP|125", cursor.getString(1) + "|" + cursor.getString(2) + "|"
                + cursor.getString(3) + "|" + cursor.getInt(4));
        cursor.close();
        add(controller, "Brakes", "Replace pads", "PADS", "0.5");

        ExpandableListView list = chooser.getExpandableListView();
        ExpandableListAdapter adapter = chooser.getExpandableListAdapter();
        assertEquals(2, adapter.getGroupCount());
        // Ordered by short name: PADS (Brakes) first, then PUMP (Engine).
        assertEquals("Engine", adapter.getGroup(1));
        // Group 1 is Engine, and child 0 is its only operation.
        View pumpRow = childView(list, 1, 0);
        assertEquals("Replace pump", ((TextView) pumpRow.findViewById(R.id.operationRowLongName)).getText().toString());
        assertEquals("1.25", ((TextView) pumpRow.findViewById(R.id.operationRowHours)).getText().toString());

        tap(list, pumpRow);
        Intent open = shadowOf(chooser).getNextStartedActivity();
        assertEquals(Intent.ACTION_EDIT, open.getAction());
        // A tap in plain edit mode opens OperationNameDialog on that row's URI, checked here by
        // id.
        assertEquals(pumpId, Long.parseLong(routed(open, OperationNameDialog.class).getData().getLastPathSegment()));

        contextMenu(list, pumpRow, 0);
        // Context item 0 opens the same URI as the tap did.
        assertEquals(open.getData(), shadowOf(chooser).getNextStartedActivity().getData());

        contextMenu(list, pumpRow, 1);
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Delete this operation?", shadowOf(confirm).getMessage().toString());
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        cursor = app.getContentResolver().query(RepairOrderContract.Operations.contentUri, null, null, null, null);
        // One row remains, the pads operation.
        assertEquals(1, cursor.getCount());
        cursor.close();
        // The list drops the row at once, without leaving the screen.
        assertEquals(1, list.getExpandableListAdapter().getGroupCount());
        assertEquals("Brakes", list.getExpandableListAdapter().getGroup(0));
        assertEquals("Replace pads", ((TextView) childView(list, 0, 0).findViewById(R.id.operationRowLongName)).getText().toString());
    }

    @Test
    public void editorNeedsGroupAndDescriptionAndKeepsItsRowWhenPaused() {
        // The insert editor starts with a new, empty row; saving with only the long name filled is
        // refused with a toast.
        ActivityController<OperationNameDialog> editor = Robolectric.buildActivity(OperationNameDialog.class,
                new Intent(Intent.ACTION_INSERT, RepairOrderContract.Operations.contentUri)).setup();
        type(editor.get(), R.id.operationLongNameEditText, "Replace pump");
        editor.get().findViewById(R.id.btnSave).performClick();
        assertEquals("You must at least fill out Group and Full Description.", ShadowToast.getTextOfLatestToast());
        assertFalse(editor.get().isFinishing());

        // Another screen covers the editor: the new row and the screen stay.
        editor.pause();
        // A pause without finishing keeps the screen and the row inserted when the editor opened,
        // so one row is counted.
        assertFalse(editor.get().isFinishing());
        Cursor cursor = app.getContentResolver().query(RepairOrderContract.Operations.contentUri, null, null, null, null);
        assertEquals(1, cursor.getCount());
        cursor.close();
        editor.resume();

        // Leaving with the group still empty drops the new row.
        editor.get().finish();
        // Pausing while finishing is when the incomplete row is removed.
        editor.pause();
        cursor = app.getContentResolver().query(RepairOrderContract.Operations.contentUri, null, null, null, null);
        assertEquals(0, cursor.getCount());
        cursor.close();
    }

    @Test
    public void pickAndGetContentReturnTheChosenIds() {
        // Ids start at 1 in each test: PADS gets 1 in group Brakes and PUMP gets 2 in Engine.
        assertEquals(1, insertOperation("Brakes", "PADS", 50));
        assertEquals(2, insertOperation("Engine", "PUMP", 125));
        // The linedesc extra lists ids already on the order, so "[1]" ticks PADS when the picker
        // opens.
        Intent pick = new Intent(Intent.ACTION_PICK, RepairOrderContract.Operations.contentUri).putExtra("linedesc", "[1]");
        ActivityController<OperationChooser> picker =
                Robolectric.buildActivity(OperationChooser.class, routed(pick, OperationChooser.class)).setup();
        OperationChooser chooser = picker.get();
        ExpandableListView list = chooser.getExpandableListView();
        assertTrue(((CheckedTextView) childView(list, 0, 0).findViewById(R.id.operationRowChecked)).isChecked());
        View pumpRow = childView(list, 1, 0);
        CheckedTextView pumpCheck = pumpRow.findViewById(R.id.operationRowChecked);
        assertFalse(pumpCheck.isChecked());
        // In pick mode a tap toggles the tick instead of finishing.
        tap(list, pumpRow);
        assertTrue(pumpCheck.isChecked());
        assertFalse(chooser.isFinishing());
        // Another screen, such as Add, comes and goes: the tick stays.
        picker.pause().resume();
        chooser.findViewById(R.id.btnSave).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(chooser).getResultCode());
        // Save returns the ticked ids as a list string in included_operations, here "[1, 2]".
        assertEquals("[1, 2]", shadowOf(chooser).getResultIntent().getStringExtra("included_operations"));

        // Get-content with the operation item type picks one operation: a single tap finishes at
        // once and returns only PUMP's id, "[2]".
        Intent getContent = new Intent(Intent.ACTION_GET_CONTENT).setType("vnd.android.cursor.item/vnd.Ralnoza.operation");
        chooser = Robolectric.buildActivity(OperationChooser.class, routed(getContent, OperationChooser.class)).setup().get();
        list = chooser.getExpandableListView();
        tap(list, childView(list, 1, 0));
        assertTrue(chooser.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(chooser).getResultCode());
        assertEquals("[2]", shadowOf(chooser).getResultIntent().getStringExtra("included_operations"));
    }

    @Test
    public void listRowShowsShortNamesAndAddsOperationHours() throws InterruptedException {
        insertOperation("Engine", "PUMP", 125);
        insertOperation("Brakes", "PADS", 50);
        ContentValues values = new ContentValues();
        values.put("ronumber", "1001");
        values.put("hours", 100);
        values.put("description", "its comment");
        values.put("linedesc", "[1, 2]");
        // PUMP, inserted first, has id 1 and PADS has id 2, so linedesc "[1, 2]" names both in
        // that order.
        app.getContentResolver().insert(RepairOrderContract.RepairOrders.contentUri, values);

        RoListActivity activity = Robolectric.buildActivity(RoListActivity.class).setup().get();
        ListView list = activity.findViewById(android.R.id.list);
        TextView total = activity.findViewById(R.id.roTotalHours);
        // The loaders read on pool threads and post back to the main looper.
        for (int tries = 0; tries < 100 && (list.getAdapter().getCount() == 0 || !total.getText().toString().equals("2.75")); tries++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        View row = list.getAdapter().getView(0, null, list);
        // The row joins the short names, in linedesc order, with the order's description,
        // separated by commas.
        assertEquals("PUMP,PADS,its comment", ((TextView) row.findViewById(R.id.roCommentsRow)).getText().toString());
        // Hours add as 100 + 125 + 50 = 275 hundredths, shown as 2.75 both in the row and in the
        // list total.
        assertEquals("2.75", ((TextView) row.findViewById(R.id.roHoursRow)).getText().toString());
        assertEquals("2.75", ((TextView) activity.findViewById(R.id.roTotalHours)).getText().toString());
    }
}
