/*
 * Binds customfields rows to list rows inflated from the layout the caller passes in, writing each
 * row's field_name into that row's customFieldRowName text view; new cursors come from outside
 * rather than from requerying.
 */
package com.Ralnoza.RepairOrderManager;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Binds custom field rows, showing each field's name.
 */
class CustomFieldCursorAdapter extends CursorAdapter
{
    /**
     * Layout resource inflated for every row; it needs a TextView with id customFieldRowName,
     * which bindView fills.
     */
    private final int layoutId;

    public CustomFieldCursorAdapter(Context context, Cursor cursor, int layoutId)
    {
        // No auto-requery: the chooser's loader hands over new cursors.
        super(context, cursor, 0);
        this.layoutId = layoutId;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent)
    {
        return LayoutInflater.from(context).inflate(layoutId, parent, false);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor)
    {
        TextView nameView = (TextView) view.findViewById(R.id.customFieldRowName);
        // getColumnIndexOrThrow means the cursor's projection must include field_name, or an
        // IllegalArgumentException is thrown.
        nameView.setText(cursor.getString(cursor.getColumnIndexOrThrow("field_name")));
    }
}
