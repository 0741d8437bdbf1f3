/*
 * Robolectric tests of custom fields end to end through the content provider. The first walks the
 * settings chooser and editor: adding fields, cancelling with an empty name, listing by name,
 * opening an existing field with its type locked, and deleting from the editor and from the list's
 * context menu, each after confirmation. The second stores two fields and an order holding values
 * for both, checks that the order view shows them, then saves a filter using both fields and reads
 * the saved preferences back through CustomFieldStore and CustomFieldsView.
 */
package com.Ralnoza.RepairOrderManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class CustomFieldsTest {

    private static final Uri FIELDS = RepairOrderContract.CustomFields.contentUri;
    private final Context app = RuntimeEnvironment.getApplication();

    /**
     * Reads the whole table back as "name:type " per row in name order, so each assertion covers
     * every stored row at once.
     */
    private String stored() {
        StringBuilder s = new StringBuilder();
        Cursor c = app.getContentResolver().query(FIELDS,
                new String[] {"field_name", "field_type"}, null, null, "field_name asc");
        while (c.moveToNext()) s.append(c.getString(0)).append(':').append(c.getString(1)).append(' ');
        c.close();
        return s.toString();
    }

    private ActivityController<CustomFieldEditor> openEditor(Intent intent) {
        return Robolectric.buildActivity(CustomFieldEditor.class, intent).setup();
    }

    // Types the name, picks the type and closes the editor with Save.
    private void fillAndSave(ActivityController<CustomFieldEditor> editor, String name, int typeButton) {
        ((EditText) editor.get().findViewById(R.id.editTextCustomFieldName)).setText(name);
        // A typeButton of 0 leaves the editor's type selection as it opened.
        if (typeButton != 0) ((RadioGroup) editor.get().findViewById(R.id.radioGroupCustomFieldType)).check(typeButton);
        editor.get().findViewById(R.id.btnSave).performClick();
        // finish() hands on the result already set.
        assertEquals(name.isEmpty() ? Activity.RESULT_CANCELED : Activity.RESULT_OK, shadowOf(editor.get()).getResultCode());
        // Takes the editor through pause, stop and destroy, as leaving the screen would.
        editor.pause().stop().destroy();
    }

    private Intent fab(CustomFieldsChooser chooser) {
        chooser.findViewById(R.id.fab).performClick();
        // The button's intent is not run; it is taken from the chooser's started activities so the
        // test can open the editor itself.
        return shadowOf(chooser).getNextStartedActivity();
    }

    @Test
    public void defineListEditAndDeleteFields() {
        // The settings entry's intent.
        CustomFieldsChooser chooser = Robolectric.buildActivity(CustomFieldsChooser.class,
                new Intent(Intent.ACTION_EDIT, FIELDS)).setup().get();
        Intent insert = fab(chooser);
        assertEquals(Intent.ACTION_INSERT + " " + FIELDS, insert.getAction() + " " + insert.getData());
        ActivityController<CustomFieldEditor> editor = openEditor(insert);
        // Opening the insert editor already stores a row whose name and type are both empty
        // strings, which reads back as ": ".
        assertEquals(": ", stored());
        fillAndSave(editor, "", 0);
        // Saving with an empty name cancels, and the row made on opening is gone, so a cancelled
        // insert leaves nothing stored.
        assertEquals("", stored());

        fillAndSave(openEditor(fab(chooser)), "Warranty", R.id.radioCustomFieldCheckbox);
        fillAndSave(openEditor(fab(chooser)), "Mileage", R.id.radioCustomFieldText);
        // Warranty was added first but reads back second because stored() sorts by name; its type
        // is stored as the enum name "CheckBox".
        assertEquals("Mileage:Text Warranty:CheckBox ", stored());

        // Called before the list is read so the chooser's loader has handed over the rows just
        // stored.
        RoListFilterTest.settle();
        ListView list = chooser.findViewById(android.R.id.list);
        String names = "";
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            names += ((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.customFieldRowName)).getText() + " ";
        }
        // The list shows fields in name order, the same order stored() gives.
        assertEquals("Mileage Warranty ", names);

        // Position 1 is Warranty; the click starts the editor for that row, which the test then
        // opens from the chooser's next started activity.
        list.performItemClick(null, 1, list.getAdapter().getItemId(1));
        CustomFieldEditor edit = openEditor(shadowOf(chooser).getNextStartedActivity()).get();
        assertEquals("Warranty", ((EditText) edit.findViewById(R.id.editTextCustomFieldName)).getText().toString());
        RadioGroup group = edit.findViewById(R.id.radioGroupCustomFieldType);
        assertEquals(R.id.radioCustomFieldCheckbox, group.getCheckedRadioButtonId());
        // An existing field's type cannot be changed: every radio button is disabled while the
        // saved type stays checked.
        for (int i = 0; i < group.getChildCount(); i++) assertFalse(group.getChildAt(i).isEnabled());
        assertEquals(View.GONE, edit.findViewById(R.id.fieldTypeEditWarning).getVisibility());
        // Clicking the locked group reveals the warning that was hidden until then.
        group.performClick();
        assertEquals(View.VISIBLE, edit.findViewById(R.id.fieldTypeEditWarning).getVisibility());

        // Delete from the editor and from the list's context menu: each asks first.
        edit.findViewById(R.id.btnClear).performClick();
        // The confirmation comes first: nothing is deleted until its positive button is pressed,
        // as the unchanged stored() on the next line shows.
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Mileage:Text Warranty:CheckBox ", stored());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper lets work posted by the delete run before the table is read.
        ShadowLooper.idleMainLooper();
        assertEquals("Mileage:Text ", stored());
        // Deleting from the editor also finishes it.
        assertTrue(edit.isFinishing());

        // Mileage is now the only row, at position 0, and its id goes into the menu info below.
        final long mileageId = list.getAdapter().getItemId(0);
        CustomFieldsChooserFragment fragment = (CustomFieldsChooserFragment) chooser.getSupportFragmentManager()
                .findFragmentById(R.id.customFieldsChooserFragment);
        // RoboMenuItem carries no menu info, so getMenuInfo is overridden to return the
        // AdapterContextMenuInfo a list's context menu would give, pointing at Mileage's id.
        fragment.onContextItemSelected(new RoboMenuItem(R.id.DeleteCustomField) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return new AdapterView.AdapterContextMenuInfo(null, 0, mileageId);
            }
        });
        ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Mileage:Text ", stored());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("", stored());
    }

    private long field(String name, CustomField.CustomFieldType type) {
        ContentValues values = new ContentValues();
        values.put("field_name", name);
        values.put("field_type", CustomField.toTypeString(type));
        // Inserts straight through the provider and takes the new row's id from the returned URI.
        return ContentUris.parseId(app.getContentResolver().insert(FIELDS, values));
    }

    @Test
    public void valuesShownInRoViewAndKeptByFilter() {
        long warranty = field("Warranty", CustomField.CustomFieldType.CheckBox);
        long mileage = field("Mileage", CustomField.CustomFieldType.Text);
        // Turns on the boolean setting under settings_customfields_key before either screen is
        // built.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean(app.getString(R.string.settings_customfields_key), true).apply();
        ContentValues order = new ContentValues();
        order.put("ronumber", "1001");
        // Values use the store's "<id>|||<value>;;;" form, so with ids 3 and 4 this is
        // "3|||true;;;4|||42000;;;".
        order.put("customfielddata", warranty + "|||true;;;" + mileage + "|||42000;;;");
        Uri uri = app.getContentResolver().insert(RepairOrderContract.RepairOrders.contentUri, order);

        RoView view = Robolectric.buildActivity(RoView.class, new Intent(Intent.ACTION_VIEW, uri)).setup().get();
        RoListFilterTest.settle();
        LinearLayout fields = view.findViewById(R.id.linearLayoutCustomFields);
        // The order view lists fields by name: Mileage's label is child 0 and its EditText child
        // 1, while Warranty is one CheckBox at child 2 that carries its own label.
        assertEquals("Mileage", ((TextView) fields.getChildAt(0)).getText().toString());
        assertEquals("42000", ((EditText) fields.getChildAt(1)).getText().toString());
        assertEquals("Warranty", ((CheckBox) fields.getChildAt(2)).getText().toString());
        assertTrue(((CheckBox) fields.getChildAt(2)).isChecked());

        // The filter: take part with both fields, set their values, Save.
        ActivityController<RoListFilter> controller = Robolectric.buildActivity(RoListFilter.class).setup();
        LinearLayout rows = controller.get().findViewById(R.id.linearLayoutCustomFields);
        // Each filter row holds the participation box at child 0 and the input at child 1; Mileage
        // is row 0 by name order.
        LinearLayout mileageRow = (LinearLayout) rows.getChildAt(0);
        LinearLayout warrantyRow = (LinearLayout) rows.getChildAt(1);
        ((CheckBox) mileageRow.getChildAt(0)).setChecked(true);
        ((EditText) mileageRow.getChildAt(1)).setText("42000");
        ((CheckBox) warrantyRow.getChildAt(0)).setChecked(true);
        ((CheckBox) warrantyRow.getChildAt(1)).setChecked(true);
        // Saving from the menu writes the filter preferences read back below.
        shadowOf(controller.get()).clickMenuItem(R.id.save);
        controller.pause().stop().destroy();

        // Read back as the filter's onResume does.
        SharedPreferences filterPrefs = app.getSharedPreferences("FilterPersistantStorage", Context.MODE_PRIVATE);
        String checked = filterPrefs.getString("FilterCustomFieldsChecked", "");
        // The checked list follows row order, so Mileage's id comes first, e.g. "[4, 3]" for
        // Mileage 4 and Warranty 3.
        assertEquals("[" + mileage + ", " + warranty + "]", checked);
        CustomFieldStore store = new CustomFieldStore(app);
        store.loadFieldData(filterPrefs.getString("FilterCustomFieldsSearch", ""));
        LinearLayout readBack = new LinearLayout(app);
        CustomFieldsView fieldsView = new CustomFieldsView(app, store, readBack);
        fieldsView.loadFromStore();
        // setCheckedState fires the listener of each box it changes, and updateViews runs again
        // afterwards so every input's enabled state matches its box.
        fieldsView.setCheckedState(checked);
        fieldsView.updateViews();
        // The parsed list formats back to exactly the saved string.
        assertEquals(checked, fieldsView.getCheckedState());
        assertEquals("42000", store.getCustomField(mileage).getValue());
        assertTrue(store.getCustomField(warranty).isChecked());
        EditText mileageInput = (EditText) ((LinearLayout) readBack.getChildAt(0)).getChildAt(1);
        // Mileage's input holds the saved value and is enabled because its box was restored as
        // checked.
        assertEquals("42000 true", mileageInput.getText() + " " + mileageInput.isEnabled());
    }
}
