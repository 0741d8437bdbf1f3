/*
 * Edits the name of one location row whose URI arrives as ACTION_EDIT data; any other action
 * finishes at once. onResume reads the name and the integer coordinates and shows the coordinates
 * as decimal degrees. onPause writes the current name back together with the coordinates it
 * loaded, or deletes the row if the activity is finishing with an empty name. The delete button
 * removes the row, asking for confirmation only when a name has been typed. The `deleted` flag
 * lets the save, delete and pause paths run in any order without updating or deleting a row twice.
 */
package com.Ralnoza.RepairOrderManager;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.firebase.crash.FirebaseCrash;

import java.util.Locale;

/**
 * LocationEditor lets users add and modify location names.
 * Layout: R.layout.locationeditor<br />
 * Action: {@link android.content.Intent#ACTION_EDIT Intent.ACTION_EDIT}
 */
public class LocationEditor extends AppCompatActivity implements
        View.OnClickListener {
    /**
     * URI of the row being edited, taken from the intent data. Every query, update and delete uses
     * it.
     */
    private Uri dataUri;
    /**
     * Columns read in onResume; their names must match the Locations table.
     */
    private final String[] PROJECTION = new String[] {
            "location_name",
            "location_latitude",
            "location_longitude"
    };
    private TextView latitudeView;
    private TextView longitudeView;
    private String locationName;
    /**
     * Coordinates in degrees × 1E6 as loaded by onResume. onPause writes them back unchanged, so
     * this screen edits only the name.
     */
    private int latitude;
    private int longitude;
    /**
     * Set once a delete removes a row. It stops onPause from updating a deleted row and stops
     * deleteLocation from deleting twice.
     */
    private boolean deleted = false;
    private EditText nameField;

    /**
     * finish() leads to onPause with isFinishing true, which may call this again when the name is
     * empty. The `deleted` flag then skips a second delete, and the result stays RESULT_CANCELED
     * whether or not a row was removed.
     */
    private void deleteLocation() {
        AppLog.log(Log.VERBOSE, "LocationEditor", "deleteLocation()");
        if (!deleted){
            if (getContentResolver().delete(dataUri, null, null) > 0) {
                deleted = true;
            }
        }
        setResult(RESULT_CANCELED);
        finish();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.buttonDeleteLocation:
                AppLog.log(Log.VERBOSE, "LocationEditor", "++deleteLocation.onClick");
                // A row with an empty name is deleted straight away without a dialog.
                if (nameField.getText().length() == 0) {
                    // Empty name: no need ask for user confirmation
                    deleteLocation();
                } else {
                    // Non-empty name: need ask for user confirmation
                    final AlertDialog.Builder builder;
                    builder = new AlertDialog.Builder(LocationEditor.this);
                    builder.setMessage(R.string.dialog_delete_location_message)
                            .setCancelable(true)
                            .setPositiveButton(R.string.dialog_yes, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    deleteLocation();
                                }
                            })
                            .setNegativeButton(R.string.dialog_no, null);
                    builder.create();
                    builder.show();
                }
                break;
            case R.id.buttonSaveLocation:
                AppLog.log(Log.VERBOSE, "LocationEditor", "++saveLocation.onClick");
                // The write itself happens in onPause. finish() hands on the result set so far, so
                // it is set here; an empty name is deleted by onPause.
                setResult(TextUtils.isEmpty(nameField.getText().toString()) ? RESULT_CANCELED : RESULT_OK, (new Intent()).setData(dataUri));
                finish();
                break;
            default:
                AppLog.log(Log.ERROR, "LocationEditor", "Unknown view click: " + view.toString());
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.locationeditor);
        this.findViewById(R.id.buttonSaveLocation).setOnClickListener(this);
        this.findViewById(R.id.buttonDeleteLocation).setOnClickListener(this);

        latitudeView = (TextView) this.findViewById(R.id.textViewLocationLatitude);
        longitudeView = (TextView) this.findViewById(R.id.textViewLocationLongitude);
        nameField = (EditText) this.findViewById(R.id.editTextLocationName);

        // Do some setup based on the action being performed.
        final Intent intent = getIntent();
        final String action = intent.getAction();

        // Any other action finishes immediately and leaves dataUri null.
        if (Intent.ACTION_EDIT.equals(action)) {
            // Requested to edit: set the data being edited.
            dataUri = intent.getData();
        } else {
            // Whoops, unknown action!  Bail.
            AppLog.log(Log.ERROR, "LocationEditor", "Unknown action, exiting");
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // The text is read before the branch so both the empty-name test and the update use what
        // is currently typed.
        locationName = nameField.getText().toString();

        // Save the location to the database.
        if ( isFinishing() && TextUtils.isEmpty(locationName)) {
            // The user must be finished with the requested task, delete the location
            deleteLocation();
        } else if (!deleted) {
            // Runs on every pause while the row still exists, including when the app goes to the
            // background, unless the activity is finishing with an empty name. In that case the
            // row is deleted instead.
            ContentValues values = new ContentValues();
            values.put("location_name", locationName);
            values.put("location_latitude", latitude);
            values.put("location_longitude", longitude);
            getContentResolver().update(dataUri, values, null, null);
            // This replaces any earlier result, so a save with a name ends with RESULT_OK and this
            // row's URI.
            setResult(RESULT_OK, (new Intent()).setData(dataUri));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Load the location being edited and show it.
        Cursor cursor = getContentResolver().query(
                dataUri, PROJECTION, null, null, null);
        // A missing column makes getColumnIndexOrThrow throw IllegalArgumentException, which is
        // logged and reported. The cursor is closed in every case.
        try {
            if ((cursor != null) && (cursor.moveToFirst())) {
                final int locationNameColumn =
                        cursor.getColumnIndexOrThrow("location_name");
                locationName = cursor.getString(locationNameColumn);
                final int latitudeColumn =
                        cursor.getColumnIndexOrThrow("location_latitude");
                latitude = cursor.getInt(latitudeColumn);
                final int longitudeColumn =
                        cursor.getColumnIndexOrThrow("location_longitude");
                longitude = cursor.getInt(longitudeColumn);

                nameField.setText(locationName);
                // The stored integer is shown as decimal degrees, for example 45123456 is shown as
                // "45.123456".
                latitudeView.setText(String.format(Locale.US,"%s", (double) latitude / 1E6));
                longitudeView.setText(String.format(Locale.US,"%s", (double) longitude / 1E6));
            } else {
                // With no matching row the fields keep their previous values.
                AppLog.log(Log.DEBUG, "LocationEditor", "Empty Cursor!");
            }
        } catch (IllegalArgumentException ex) {
            AppLog.log(Log.ERROR, "LocationEditor", "Failed to retrieve location info");
            ex.printStackTrace();
            FirebaseCrash.report(ex);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

}
