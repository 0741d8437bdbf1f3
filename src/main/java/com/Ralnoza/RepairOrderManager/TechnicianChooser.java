/*
 * Shows the technicians table as a simple list and returns the tapped row's content URI as the
 * result data. The cursor is re-read by requery on every resume and after each insert, and is
 * released in onDestroy. The floating button opens a dialog with a single-line text box; a
 * non-empty name becomes a new technician row and the list is refreshed.
 */
package com.Ralnoza.RepairOrderManager;

import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;

/**
 * Lists the technicians for ACTION_PICK. A tap returns that row's URI; the floating action button
 * adds a name.
 */
public class TechnicianChooser extends AppCompatActivity implements View.OnClickListener, AdapterView.OnItemClickListener {
    private SimpleCursorAdapter adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.technicianchooser);
        // The adapter starts with no cursor and onResume supplies the first one; flag 0 means no
        // auto-requery, so the list changes only when requery swaps in a new cursor.
        adapter = new SimpleCursorAdapter(this, android.R.layout.simple_list_item_1, null,
                new String[] {"technician_name"}, new int[] {android.R.id.text1}, 0);
        ListView listView = (ListView) findViewById(android.R.id.list);
        // The empty view shows whenever the adapter has no rows, including before the first query.
        listView.setEmptyView(findViewById(android.R.id.empty));
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        findViewById(R.id.fab).setOnClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        requery();
    }

    // Runs on every resume and after each insert; changeCursor closes the old cursor.
    private void requery() {
        adapter.changeCursor(getContentResolver().query(RepairOrderContract.Technicians.contentUri,
                new String[] {"_id", "technician_name"}, null, null, null));
    }

    @Override
    protected void onDestroy() {
        // changeCursor(null) closes the current cursor, so the last one is released along with the
        // activity.
        adapter.changeCursor(null);
        super.onDestroy();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // id is the tapped row's _id, so for the row with _id 5 the result is the technicians URI
        // with "/5" appended.
        setResult(RESULT_OK, new Intent().setData(ContentUris.withAppendedId(RepairOrderContract.Technicians.contentUri, id)));
        finish();
    }

    @Override
    public void onClick(View view) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);

        final EditText input = new EditText(this);
        input.setSingleLine();

        alertDialog.setTitle(R.string.technician_name);
        alertDialog.setView(input);

        alertDialog.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                String name = input.getText().toString();
                // An empty name inserts nothing and the dialog closes with no feedback; a name of
                // only spaces is not empty and is inserted.
                if (!TextUtils.isEmpty(name)) {
                    ContentValues values = new ContentValues();
                    values.put("technician_name", name);
                    getContentResolver().insert(RepairOrderContract.Technicians.contentUri, values);
                    requery();
                }
            }
        });
        alertDialog.setNegativeButton(R.string.button_cancel, null);

        alertDialog.show();
    }
}
