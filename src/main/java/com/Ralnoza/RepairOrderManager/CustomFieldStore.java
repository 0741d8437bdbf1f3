package com.Ralnoza.RepairOrderManager;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The fields defined in the customfields table. Their values travel as one string,
 * "<id>|||<value>;;;" per field, as stored in customfielddata and in the filter preferences.
 */
public class CustomFieldStore {
    private static final String[] PROJECTION = {"_id", "field_name", "field_type"};

    private final Context context;
    private List<CustomField> fields;

    public CustomFieldStore(Context context) {
        this.context = context;
        loadFields();
    }

    private void loadFields() {
        fields = new ArrayList<>();
        Cursor cursor = context.getContentResolver().query(RepairOrderContract.CustomFields.contentUri,
                PROJECTION, null, null, "field_name asc");
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    fields.add(new CustomField(cursor.getLong(0), cursor.getString(1),
                            CustomField.toType(cursor.getString(2))));
                }
            } finally {
                cursor.close();
            }
        }
    }

    public List<CustomField> getFields() {
        return fields;
    }

    /**
     * Returns null when no field has this id.
     */
    public CustomField getCustomField(long id) {
        for (CustomField field : fields) {
            if (field.getId() == id) {
                return field;
            }
        }
        return null;
    }

    /**
     * Re-reads the field definitions, then takes each field's value from data. Fields that data
     * does not mention get "".
     */
    public void loadFieldData(String data) {
        loadFields();
        if (TextUtils.isEmpty(data)) {
            return;
        }
        for (String entry : data.split(";;;")) {
            int separator = entry.indexOf("|||");
            if (separator > 0) {
                CustomField field = getCustomField(Long.parseLong(entry.substring(0, separator)));
                if (field != null) {
                    field.setValue(entry.substring(separator + 3));
                }
            }
        }
    }

    /**
     * Every field is written, an empty value too, so "%<id>|||<value>;;;%" also finds empty ones.
     */
    public String getData() {
        StringBuilder data = new StringBuilder();
        for (CustomField field : fields) {
            data.append(field.getId()).append("|||").append(field.getValue()).append(";;;");
        }
        return data.toString();
    }
}
