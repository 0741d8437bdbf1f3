package com.Ralnoza.RepairOrderManager;

/**
 * One row of the customfields table and the value it holds on one order.
 */
public class CustomField {
    public enum CustomFieldType { Text, LongText, CheckBox }

    private final long id;
    private final String name;
    private final CustomFieldType type;
    private String value = "";

    CustomField(long id, String name, CustomFieldType type) {
        this.id = id;
        this.name = name;
        this.type = type;
    }

    /**
     * The string stored in the field_type column.
     */
    public static String toTypeString(CustomFieldType type) {
        return type.name();
    }

    /**
     * An empty or unknown field_type is read as Text, the editor's default.
     */
    static CustomFieldType toType(String typeString) {
        for (CustomFieldType type : CustomFieldType.values()) {
            if (type.name().equals(typeString)) {
                return type;
            }
        }
        return CustomFieldType.Text;
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public CustomFieldType getType() {
        return type;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    /**
     * A CheckBox field stores "true" or "false".
     */
    public boolean isChecked() {
        return "true".equals(value);
    }
}
