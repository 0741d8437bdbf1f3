/*
 * Edits one operation row (long name, short name, hours, group) through a content provider and
 * saves on every pause rather than on the Save button. ACTION_EDIT works on the intent's row URI.
 * ACTION_INSERT first inserts an empty row and then edits it, keeping that row's URI across
 * recreation through onSaveInstanceState. onResume loads the row into the fields and onPause
 * writes them back; if the activity is finishing with long name or group empty, the row is deleted
 * instead. The deleted flag links deleteOperation and onPause, so a removed row is neither deleted
 * twice nor updated.
 */
package com.Ralnoza.RepairOrderManager;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.google.firebase.crash.FirebaseCrash;

import java.math.BigDecimal;

// This class is the operation editor dialog.
// Doesn't validate the hours, but group is required.

public class OperationNameDialog extends AppCompatActivity implements View.OnClickListener {

    private static final String[] operationColumns = { BaseColumns._ID,"operation_longname","operation_shortname",
            "operation_hours","operation_group"};
    private EditText longNameEdit;
    private EditText shortNameEdit;
    private EditText hoursEdit;
    private EditText groupEdit;
    /**
     * Set once a delete removes at least one row. After that, onPause skips its update and
     * deleteOperation skips the provider call.
     */
    private boolean deleted = false;

    /**
     * The row being edited; set in onCreate and used by every later callback.
     */
    private Uri operationUri;

    /**
     * Only WARN and ERROR are written, so the VERBOSE trace calls in this class produce no output.
     */
    private void logMessage(int loglevel,String message){
        // only warnings and errors are logged
        if(loglevel >= Log.WARN) {
            switch (loglevel) {
                case Log.ERROR: Log.e("OperationNameDialog",message);break;
                case Log.VERBOSE: Log.v("OperationNameDialog",message);break;
                case Log.DEBUG: Log.d("OperationNameDialog",message);break;
                case Log.WARN: Log.w("OperationNameDialog",message);break;
                case Log.INFO: Log.i("OperationNameDialog", message); break;
            }
        }
    }

    /**
     * Sets RESULT_CANCELED and finishes even when nothing was deleted. The finish triggers
     * onPause, which can call this method again; the flag keeps that second call away from the
     * provider.
     */
    private final void deleteOperation(){

        logMessage(Log.VERBOSE,"deleteOperation()");
        if(!deleted) {
            deleted = getContentResolver().delete(operationUri, null, null) > 0;
        }
        setResult(Activity.RESULT_CANCELED);
        finish();
    }

    @Override
    public void onClick(View view) {
        logMessage(Log.VERBOSE,"++onClick");
        String longName = longNameEdit.getText().toString();
        String group = groupEdit.getText().toString();
        int i = view.getId();
        // Delete with an empty long name skips the confirmation; otherwise the row is deleted only
        // after Yes is pressed.
        if (i != R.id.btnSave) {
            if (i == R.id.btnDelete) {
                if (TextUtils.isEmpty(longName)) {
                    // nothing to confirm, delete the operation
                    deleteOperation();
                } else {
                    // confirm delete
                    AlertDialog alert = new AlertDialog.Builder(this)
                            .setMessage(R.string.dialog_delete_operation_message)
                            .setCancelable(true)
                            .setPositiveButton(R.string.dialog_yes, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    deleteOperation();
                                }
                            })
                            .setNegativeButton(R.string.dialog_no, null)
                            .create();

                    alert.show();
                }

            }else{ logMessage(Log.ERROR,"Unknown click:" + view.getId()); }
        } else if ((!TextUtils.isEmpty(longName)) && (!TextUtils.isEmpty(group))) {
            //if both text fields are filled in then finish, onPause saves the edits
            // finish() hands on the result set so far, so the operation URI is set here as well
            // as in onPause.
            setResult(Activity.RESULT_OK, new Intent().setAction(operationUri.toString()));
            finish();
        } else {
            // else prompt for longname and group
            Context ctx = this;
            // Nothing is saved here. The next pause still writes the fields, and a pause while
            // finishing with these fields empty deletes the row.
            Toast.makeText(ctx,"You must at least fill out Group and Full Description.", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.operationeditor);
        findViewById(R.id.btnSave).setOnClickListener(this);
        findViewById(R.id.btnDelete).setOnClickListener(this);
        longNameEdit = (EditText)findViewById(R.id.operationLongNameEditText);
        shortNameEdit = (EditText)findViewById(R.id.operationShortNameEditText);
        hoursEdit = (EditText)findViewById(R.id.operationHoursEditText);
        groupEdit = (EditText)findViewById(R.id.operationGroupEditText);
        Intent intent = getIntent();
        if (intent != null) {
            String action = intent.getAction();
            if (Intent.ACTION_EDIT.equals(action)) {
                operationUri = intent.getData();
            } else if (Intent.ACTION_INSERT.equals(action)) {
                // A fresh start inserts an empty row (null values) and edits it. A recreated
                // activity reuses the URI stored by onSaveInstanceState, so no second row is
                // inserted.
                if (savedInstanceState == null) {
                    operationUri = getContentResolver().insert(intent.getData(),null);
                } else
                {
                    operationUri =  Uri.parse(savedInstanceState.getString("opedituri"));

                }

                // A failed insert ends the activity with RESULT_CANCELED.
                if (operationUri == null) {
                    logMessage(Log.ERROR,"Failed to insert new operation into " + getIntent().getData());
                    setResult(RESULT_CANCELED);
                    finish();
                }
            } else {
                logMessage(Log.ERROR,"Unknown action, exiting");
                finish();
            }

        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // save the edits
        String longName = longNameEdit.getText().toString();
        String shortName = shortNameEdit.getText().toString();
        String hoursString = hoursEdit.getText().toString();
        String group = groupEdit.getText().toString();
        // Leaving for good with long name or group empty removes the row, which also cleans up an
        // inserted row that was never filled in. A pause that is not finishing saves whatever has
        // been typed.
        if (isFinishing() && (TextUtils.isEmpty(longName) || TextUtils.isEmpty(group))) {
            deleteOperation();
        } else if (!deleted) {
            ContentValues values = new ContentValues();
            values.put("operation_longname", longName);
            if (TextUtils.isEmpty(shortName)) {
                // An empty short name is stored as the long name.
                shortName = longName;
            }
            values.put("operation_shortname", shortName);
            values.put("operation_group", group);
            try {
                // hours are stored multiplied by 100
                BigDecimal hours = new BigDecimal(hoursString).movePointRight(2);
                // intValue drops digits beyond two decimals: "1.5" gives 150 and "1.234" gives
                // 123. An empty or unparsable field throws, the column is left out of values, and
                // the stored hours stay as they were.
                int hourSubtotal = hours.intValue();
                values.put("operation_hours", hourSubtotal);
            } catch (NumberFormatException ex) {
                logMessage(Log.ERROR,"Invalid hours specified: " + hoursString);
            }
            getContentResolver().update(operationUri, values, null, null);
            // The result carries the row URI as the intent action, the same form the Save button
            // sets.
            setResult(Activity.RESULT_OK, new Intent().setAction(operationUri.toString()));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloads on every resume, so the fields show the stored row, including a short name that
        // was filled in from the long name.
        Cursor cursor = getContentResolver().query(operationUri, operationColumns, null, null, null);

        try {
            if(cursor != null && cursor.moveToFirst()) {

                String longName = cursor.getString(cursor.getColumnIndexOrThrow("operation_longname"));
                String shortName = cursor.getString(cursor.getColumnIndexOrThrow("operation_shortname"));
                BigDecimal hours = new BigDecimal(cursor.getInt(cursor.getColumnIndexOrThrow("operation_hours")));
                String group = cursor.getString(cursor.getColumnIndexOrThrow("operation_group"));

                longNameEdit.setText(longName);
                shortNameEdit.setText(shortName);
                // Stored hundredths are shown as hours, so 150 becomes "1.50"; zero shows an empty
                // field rather than "0.00".
                String hoursString = hours.intValue() != 0 ? hours.movePointLeft(2).toString() : "";
                hoursEdit.setText(hoursString);
                groupEdit.setText(group);
            } else{
                logMessage(Log.DEBUG,"Empty Cursor!");
            }
        }catch (IllegalArgumentException ex){
            // getColumnIndexOrThrow throws IllegalArgumentException when a column is missing from
            // the cursor.
            logMessage(Log.ERROR,"Failed to retrieve operation data");
            FirebaseCrash.report(ex);
        }finally{
            if(cursor != null)
                cursor.close();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // onCreate reads this back under the same key when an ACTION_INSERT editor is recreated.
        outState.putString("opedituri",operationUri.toString());
    }
}
