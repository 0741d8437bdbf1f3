/*
 * Builds the filter screen's rows, one per stored field: a check box labelled with the field name
 * followed by that field's input, stretched to fill the row. Values move between the store and the
 * inputs through loadFromStore and saveToStore. Which fields take part is saved and restored as a
 * list string through getCheckedState and setCheckedState. A change to any box re-runs
 * updateViews, so an input is enabled only while its field's box is checked.
 */
package com.Ralnoza.RepairOrderManager;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The filter's custom field inputs. Each field's row has a check box, labelled with the field
 * name, saying whether that field takes part in the filter; the box's tag is the field's input.
 */
public class CustomFieldsView {
    private final CustomFieldStore store;
    /**
     * Insertion order keeps getCheckedState listing ids in row order, which follows the store's
     * field order.
     */
    private final Map<Long, CheckBox> checkBoxes = new LinkedHashMap<>();

    private final CompoundButton.OnCheckedChangeListener checkListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            updateViews();
        }
    };

    public CustomFieldsView(Context context, CustomFieldStore store, LinearLayout layout) {
        this.store = store;
        for (CustomField field : store.getFields()) {
            CheckBox checkBox = new CheckBox(context);
            checkBox.setText(field.getName());
            View input = CustomFieldsController.createInput(context, field.getType());
            checkBox.setTag(input);
            checkBox.setOnCheckedChangeListener(checkListener);

            LinearLayout row = new LinearLayout(context);
            row.addView(checkBox);
            // Zero width with weight 1 gives the input whatever width the check box leaves in the
            // row.
            row.addView(input, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            layout.addView(row);
            checkBoxes.put(field.getId(), checkBox);
        }
    }

    /**
     * The checked field ids in list form, e.g. "[1, 2]".
     */
    public String getCheckedState() {
        List<Long> ids = new ArrayList<>();
        for (Map.Entry<Long, CheckBox> entry : checkBoxes.entrySet()) {
            if (entry.getValue().isChecked()) {
                ids.add(entry.getKey());
            }
        }
        // List.toString joins the ids with ", " inside brackets, so two checked ids give "[3, 7]"
        // and none checked gives "[]".
        return ids.toString();
    }

    public void setCheckedState(String checkedState) {
        // Stripping the brackets and splitting on ", " turns "[3, 7]" into "3" and "7", which are
        // matched against each box's id as a decimal string. "[]" leaves one empty string that
        // matches no id, so every box is cleared. A box whose state changes fires checkListener,
        // which runs updateViews.
        List<String> ids = Arrays.asList(checkedState.replace("[", "").replace("]", "").split(", "));
        for (Map.Entry<Long, CheckBox> entry : checkBoxes.entrySet()) {
            entry.getValue().setChecked(ids.contains(entry.getKey().toString()));
        }
    }

    public void loadFromStore() {
        for (CustomField field : store.getFields()) {
            CheckBox checkBox = checkBoxes.get(field.getId());
            if (checkBox != null) {
                // The tag set in the constructor is the field's input, so the value goes into the
                // input and not into the participation box.
                CustomFieldsController.setInputValue((View) checkBox.getTag(), field);
            }
        }
    }

    public void saveToStore() {
        for (CustomField field : store.getFields()) {
            CheckBox checkBox = checkBoxes.get(field.getId());
            if (checkBox != null) {
                field.setValue(CustomFieldsController.getInputValue((View) checkBox.getTag()));
            }
        }
    }

    /**
     * Enables each input only while its field's box is checked.
     */
    public void updateViews() {
        for (CheckBox checkBox : checkBoxes.values()) {
            ((View) checkBox.getTag()).setEnabled(checkBox.isChecked());
        }
    }
}
