/*
 * Builds the order editor's custom field inputs from a CustomFieldStore and moves values between
 * the store's CustomField objects and those inputs. The constructor adds one input per field to
 * the layout in the store's list order and remembers each by field id. restoreValues fills the
 * inputs from the store and save writes them back, so the store's data is loaded before
 * restoreValues and read with getData after save. The static helpers are also used by
 * CustomFieldsView on the filter screen.
 */
package com.Ralnoza.RepairOrderManager;

import android.content.Context;
import android.text.InputType;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

/**
 * One input per custom field in the given layout, labelled with the field name: an EditText for
 * Text, a multi-line EditText for LongText and a CheckBox for CheckBox.
 */
public class CustomFieldsController {
    private final CustomFieldStore store;
    private final Map<Long, View> inputs = new HashMap<>();

    public CustomFieldsController(Context context, CustomFieldStore store, LinearLayout layout) {
        this.store = store;
        for (CustomField field : store.getFields()) {
            View input = createInput(context, field.getType());
            // A check box carries its own label, while other inputs get a separate TextView above
            // them, so each text field takes two layout children and each check box takes one.
            if (input instanceof CheckBox) {
                ((CheckBox) input).setText(field.getName());
            } else {
                TextView label = new TextView(context);
                label.setText(field.getName());
                layout.addView(label);
            }
            layout.addView(input);
            inputs.put(field.getId(), input);
        }
    }

    /**
     * Only CheckBox and LongText are handled specially; Text, like any other type, gets a
     * single-line EditText.
     */
    static View createInput(Context context, CustomField.CustomFieldType type) {
        if (type == CustomField.CustomFieldType.CheckBox) {
            return new CheckBox(context);
        }
        EditText editText = new EditText(context);
        if (type == CustomField.CustomFieldType.LongText) {
            editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        } else {
            editText.setSingleLine(true);
        }
        return editText;
    }

    static void setInputValue(View input, CustomField field) {
        if (input instanceof CheckBox) {
            ((CheckBox) input).setChecked(field.isChecked());
        } else {
            ((EditText) input).setText(field.getValue());
        }
    }

    static String getInputValue(View input) {
        if (input instanceof CheckBox) {
            // A check box yields "true" or "false", the strings CustomField.isChecked compares
            // against.
            return Boolean.toString(((CheckBox) input).isChecked());
        }
        return ((EditText) input).getText().toString();
    }

    /**
     * Puts the store's values in the inputs.
     */
    public void restoreValues() {
        // Inputs are looked up by id on the store's current list because loadFieldData replaces
        // the CustomField objects; a field with no input from construction is skipped.
        for (CustomField field : store.getFields()) {
            View input = inputs.get(field.getId());
            if (input != null) {
                setInputValue(input, field);
            }
        }
    }

    /**
     * Takes the inputs' values back into the store.
     */
    public void save() {
        for (CustomField field : store.getFields()) {
            View input = inputs.get(field.getId());
            if (input != null) {
                field.setValue(getInputValue(input));
            }
        }
    }
}
