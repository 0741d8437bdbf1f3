package com.Ralnoza.RepairOrderManager;

import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.FileProvider;
import android.support.v4.content.Loader;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crash.FirebaseCrash;

import java.io.File;
import java.math.BigDecimal;
import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;

/**
* Activity to display the information for a Repair Order.
*/
public class RoView extends AppCompatActivity implements LoaderManager.LoaderCallbacks<Cursor>, GalleryAdapter.GalleryItemListener {
    /**
     * Columns are looked up by name, so their order does not matter. Every column the load
     * callback reads must be listed here, or getColumnIndexOrThrow throws.
     */
    private static final String[] PROJECTION = new String[] {
            "_id",
            "ronumber",
            "hours",
            "description",
            "rodate",
            "created",
            "modified",
            "technician",
            "linedesc",
            "locationid",
            "rostarttime",
            "rostoptime",
            "customfielddata",
    };
    private TextView roNumberView; //Keep a reference to the Ro Number field so that we can later update it.
    private TextView hoursView; //Keep a reference to the Hours field so that we can later update it.
    private TextView hoursLabelView; //Keep a reference to the Hours label field to update from hours to time if necessary
    private TextView dateView; //Keep a reference to the Date field so that we can later update it.
    private TextView commentsView; //Keep a reference to the Comments field so that we can later update it.
    private RecyclerView gallery; //Keep a reference to the Gallery field so that we can later update it.
    private TextView dateCreatedView;
    private TextView dateModifiedView;
    private TextView technicianView;
    private TextView additionalHoursView;
    private TextView additionalHoursLabel;
    private TextView locationView;
    private NestedListView operationListView;
    private Uri mediaUri;//Keep a reference to the URI of the selected media so we can later delete it.
    private Uri roUri;//Keep a reference to the URI of the RO so that we can later share, if necessary.
    private ActionMode actionMode;//Keep a reference to the action mode so we can deselect it.
    private String roNumber;

    private File[] pictureFiles;//An array of references to the picture files in this RO for the context menu.

    private CustomFieldStore customFields;
    private CustomFieldsController customFieldsController;

    /**
     * Called when the Activity is created.
     *
     * @param savedInstanceState Saved information from an earlier invocation in the case where the Activity was recreated.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.roviewlayout);

        logMessage(Log.VERBOSE,"onCreate()");
        roNumberView = (TextView) findViewById(R.id.roNumberView);
        hoursView = (TextView) findViewById(R.id.roHoursView);
        hoursLabelView = (TextView) findViewById(R.id.roHoursViewLabel);
        dateView = (TextView) findViewById(R.id.roDateView);
        commentsView = (TextView) findViewById(R.id.roCommentsView);
        gallery = (RecyclerView) findViewById(R.id.rogallery);
        dateCreatedView = (TextView) findViewById(R.id.dateCreatedView);
        dateModifiedView = (TextView) findViewById(R.id.dateModifiedView);
        technicianView = (TextView) findViewById(R.id.roTechnicicanView);
        operationListView = (NestedListView) findViewById(R.id.roOperationListView);
        additionalHoursView = (TextView) findViewById(R.id.roAdditionalHoursView);
        additionalHoursLabel = (TextView) findViewById(R.id.roViewAdditionalHoursLabel);
        locationView = (TextView) findViewById(R.id.roLocationView);

        GalleryAdapter galleryAdapter = new GalleryAdapter();
        galleryAdapter.setListener(this);
        gallery.setAdapter(galleryAdapter);
        final LinearLayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL,false);
        gallery.setLayoutManager(layoutManager);
        gallery.setHasFixedSize(true);

        // Check to see if the Activity started properly
        if (getIntent() != null && getIntent().getData() != null) {
            roUri = getIntent().getData();
        } else {
            logMessage(Log.ERROR,"Failed to retrieve URI information");
            finish();
        }

        // Check for and inflate the Custom Fields, if necessary.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // The custom field objects exist only if this preference was on at creation. The load
        // callback checks both the preference and null, because the setting may have changed by
        // then.
        if(prefs.getBoolean(getString(R.string.settings_customfields_key), false)) {
            customFields = new CustomFieldStore(this);
            customFieldsController = new CustomFieldsController(this, customFields,(LinearLayout) findViewById(R.id.linearLayoutCustomFields));
        }

        // Loader id 0 is the only id the creation callback below accepts; any other id throws.
        getSupportLoaderManager().initLoader(0, null, this);
    }

    private ActionMode.Callback actionModeCallback = new ActionMode.Callback() {
        // Called when the action mode is created; startActionMode() was called
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            // Inflate a menu resource providing context menu items
            MenuInflater inflater = mode.getMenuInflater();

            mode.setTitle("Media Selected");
            inflater.inflate(R.menu.gallerycontextmenu, menu);
            return true;
        }

        // Called each time the action mode is shown. Always called after the action mode is created, but
        // may be called multiple times if the mode is invalidated.
        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            return false; // Return false if nothing is done
        }

        // Called when the user selects a contextual menu item
        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            switch (item.getItemId()) {
                case R.id.delete:
                    AlertDialog.Builder builder = new AlertDialog.Builder(RoView.this);
                    builder.setMessage(R.string.dialog_deletepic)
                            .setCancelable(true)
                            .setPositiveButton(R.string.dialog_yes, new DialogInterface.OnClickListener() {
                                /**
                                 * This method is called when the user selects the option to delete the picture.
                                 * @param dialog The dialog containing the clicked button
                                 * @param which The button that was clicked.
                                 */
                                public void onClick(final DialogInterface dialog, final int which) {
                                    // mediaUri was stored by onItemLongClick before this mode
                                    // started. The gallery is refreshed whether or not the delete
                                    // succeeded.
                                    if(new File(mediaUri.getPath()).delete()) {
                                        logMessage(Log.DEBUG, "Successfully deleted media");
                                    }
                                    updateGallery(roNumber);
                                }
                            })
                            .setNegativeButton(R.string.dialog_no, null);
                    // show() returns at once, so the mode is closed below before the user answers.
                    // The yes handler reads mediaUri from the field, not from the mode.
                    builder.create();
                    builder.show();
                    // Action picked, so close the CAB
                    mode.finish();
                    return true;
                default:
                    return false;
            }
        }

        // Called when the user exits the action mode
        @Override
        public void onDestroyActionMode(ActionMode mode) {
            actionMode = null;
        }
    };

    /**
     * Render the View menu with menu options.
     *
     * @param menu The menu to be presented to the user to select an action.
     * @return <b>true</b> if the menu is displayed, <b>false</b> otherwise.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.roviewoptionmenu, menu);
        return true;
    }

    /**
     *Called when user clicks an option in the menu
     * @param item The option item selected
     * @return true if code was run for this option, false otherwise.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        // Every option selection is logged to analytics before it is handled; a null title is
        // reported as Unknown.
        Bundle event = new Bundle();
        event.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "OptionMenuItemSelected");
        event.putString(FirebaseAnalytics.Param.ITEM_ID, item.getTitle() != null ? item.getTitle().toString() : "Unknown");
        FirebaseAnalytics.getInstance(this).logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, event);

        switch (item.getItemId()) {
            case R.id.edit:
                startActivity(new Intent(Intent.ACTION_EDIT, roUri));
                result = true;
                break;
            case R.id.send:
                RoEmailSender.sendEmail(this, roUri);
                result = true;
                break;
            case R.id.delete:
                AlertDialog.Builder deleteRoDialog  = new AlertDialog.Builder(this);
                deleteRoDialog.setMessage(R.string.dialog_deletero)
                        .setCancelable(true)
                        .setPositiveButton(R.string.dialog_yes, new DialogInterface.OnClickListener() {
                            /**
                             * This method is called when the user selects the option to delete the RO.
                             * @param dialog The dialog containing the clicked button
                             * @param which The button that was clicked.
                             */
                            public void onClick(final DialogInterface dialog, final int which) {
                                // Only the RO row is removed here. Picture files are handled by
                                // the separate dialog below.
                                getContentResolver().delete(roUri, null, null);
                                finish();
                            }
                        })
                        .setNegativeButton(R.string.dialog_no, new DialogInterface.OnClickListener() {
                            /**
                             * This method is called when the user declines to delete the RO.
                             * @param dialog The dialog containing the clicked button
                             * @param which The button that was clicked.
                             */
                            public void onClick(final DialogInterface dialog, final int which) {
                                // Declining still refreshes the gallery, because the pictures
                                // dialog may already have deleted files.
                                updateGallery(roNumber);
                            }
                        });

                deleteRoDialog.create();
                deleteRoDialog.show();

                //Check if files exist
                File[] pictures = RoStorageHelper.listRoFiles(roNumber, this);
                // The pictures dialog is shown after the RO dialog and opens over it. Both
                // questions are asked independently.
                if (pictures != null && pictures.length > 0) {
                    AlertDialog.Builder deletePicsDialog  = new AlertDialog.Builder(this);
                    deletePicsDialog.setMessage(R.string.dialog_deletepics)
                            .setCancelable(true)
                            .setPositiveButton(R.string.dialog_yes, new DialogInterface.OnClickListener() {
                                /**
                                 * This method is called when the user selects the option to delete the RO pictures.
                                 * @param dialog The dialog containing the clicked button
                                 * @param which The button that was clicked.
                                 */
                                public void onClick(final DialogInterface dialog, final int which) {
                                    // Files are deleted by RO number, so this works whether or not
                                    // the RO row was already deleted.
                                    RoStorageHelper.deleteRoFiles(roNumber, RoView.this);
                                }
                            })
                            .setNegativeButton(R.string.dialog_no, null);

                    deletePicsDialog.create();
                    deletePicsDialog.show();
                }
                // Both dialogs are asynchronous; the item counts as handled as soon as they are
                // shown.
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    /**
     * This method is called once the loader is initialized.
     *
     * @param id The ID whose loader is to be created.
     * @param bundle Any arguments supplied by the caller.
     * @return Return a new Loader instance that is ready to start loading.
     */
    @Override
    public Loader<Cursor> onCreateLoader(final int id, final Bundle bundle) {
        // Only id 0, started in onCreate, is supported.
        switch (id) {
            case 0: {
                CursorLoader cursorLoader = new CursorLoader(this);
                cursorLoader.setUri(roUri);
                cursorLoader.setProjection(RoView.PROJECTION);
                return cursorLoader;
            }
            default:
                throw new IllegalArgumentException("invalid id: " + id);
        }
    }

    /**
     * Once the load is finished, this method updates the views with the data.
     *
     * @param cursorLoader The Loader that returned the data.
     * @param cursor The cursor reference for this Loader
     */
    @Override
    public void onLoadFinished(final Loader<Cursor> cursorLoader, final Cursor cursor) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        boolean findLocation = prefs.getBoolean(getString(R.string.settings_behavior_getlocation_key), false);
        final String hoursPrefValue = prefs.getString(getString(R.string.preference_hours_disp_key), getString(R.string.preference_hours_disp_default));
        // decimalHours is true only when the stored display choice equals the default. In that
        // case hours show as decimals, otherwise as a formatted duration.
        final boolean decimalHours = hoursPrefValue.equals(getString(R.string.preference_hours_disp_default));

        // -1 means no location id was read, and the lookup at the end is then skipped.
        long locationId = -1;

        //Determine if we actually received anything from the ContentProvider
        if( cursor != null && cursor.moveToFirst()) {
            long temp;
            long totalMillis = 0;
            final DateFormat dateFormat = DateFormat.getDateInstance();
            final DateFormat dateTimeFormat = DateFormat.getDateTimeInstance();

            try {
                roNumber = cursor.getString(cursor.getColumnIndexOrThrow("ronumber"));

                // Example: hours "150" (1.50 h) gives 150 * 36000 = 5,400,000 ms, and a 30 minute
                // start/stop span adds 1,800,000 for a total of 7,200,000 ms. A null or
                // non-numeric value throws NumberFormatException here, leaving the later views
                // unset while roNumber is already read.
                String tempHours = cursor.getString(cursor.getColumnIndexOrThrow("hours"));
                final long startTime = cursor.getLong(cursor.getColumnIndexOrThrow("rostarttime"));
                final long stopTime = cursor.getLong(cursor.getColumnIndexOrThrow("rostoptime"));

                //Assume hours entered in hundredths and convert to milliseconds. Add the difference between the startTime and stopTime.
                totalMillis = Long.valueOf(tempHours) * 10 * 60 * 60 + (stopTime - startTime);

                CharSequence myDate = "";
                temp = cursor.getLong(cursor.getColumnIndexOrThrow("rodate"));
                Date date = new Date(temp);
                String operationDescription = cursor.getString(cursor.getColumnIndexOrThrow("linedesc"));
                // Used as the Locations row id for the lookup at the end.
                locationId = cursor.getLong(cursor.getColumnIndexOrThrow("locationid"));

                // Operations and technician rows appear only when licensed. Otherwise all three
                // sections are hidden, whatever the preferences say.
                if(LicenseChecker.isLicensed()) {
                    // Operations default to shown and the technician (below) to hidden.
                    if (prefs.getBoolean(getString(R.string.settings_operation_edit_key), true)) {
                        //Show Operation Description
                        findViewById(R.id.roOperationsLinearLayoutView).setVisibility(View.VISIBLE);
                        findViewById(R.id.linearLayoutRoAddtHours).setVisibility(View.VISIBLE);
                        OperationListAdapter operationListAdapter = new OperationListAdapter(this, operationDescription);
                        operationListView.setAdapter(operationListAdapter);
                        if(decimalHours) {
                            additionalHoursLabel.setText(R.string.ro_additional_hours);
                            // Integer division to hundredths, then two decimal places. For
                            // example, 7,200,000 / 36000 = 200, shown as 2.00. Any remainder under
                            // 36 seconds is dropped.
                            BigDecimal bd = new BigDecimal(totalMillis/36000L);
                            bd = bd.movePointLeft(2);
                            additionalHoursView.setText(String.format(Locale.US, "%s", bd));
                        } else {
                            additionalHoursLabel.setText(R.string.ro_additional_time);
                            additionalHoursView.setText(AppLog.formatDuration(totalMillis));
                        }
                        // This runs after the additional-hours field is filled, so that field
                        // excludes it while the main hours below include it. Each hundredth of an
                        // operation hour adds 36000 ms, which is 0.01 in the decimal display.
                        totalMillis += operationListAdapter.getTotalHours() * 10 * 60 * 60;
                    } else {
                        findViewById(R.id.roOperationsLinearLayoutView).setVisibility(View.GONE);
                        findViewById(R.id.linearLayoutRoAddtHours).setVisibility(View.GONE);
                    }

                    if (prefs.getBoolean(getString(R.string.settings_technician_key), false)) {
                        findViewById(R.id.roTechnicianLinearLayoutView).setVisibility(View.VISIBLE);
                        technicianView.setText(cursor.getString(cursor.getColumnIndexOrThrow("technician")));
                    } else {
                        findViewById(R.id.roTechnicianLinearLayoutView).setVisibility(View.GONE);
                    }
                } else {
                    findViewById(R.id.roOperationsLinearLayoutView).setVisibility(View.GONE);
                    findViewById(R.id.linearLayoutRoAddtHours).setVisibility(View.GONE);
                    findViewById(R.id.roTechnicianLinearLayoutView).setVisibility(View.GONE);
                }
                // Same conversion as the additional hours, now including the per-operation amount
                // when it applied.
                if(decimalHours) {
                    hoursLabelView.setText(R.string.ro_hours);
                    BigDecimal bd = new BigDecimal(totalMillis/36000L);
                    bd = bd.movePointLeft(2);
                    hoursView.setText(String.format(Locale.US, "%s", bd));
                } else {
                    hoursLabelView.setText(R.string.ro_time);
                    hoursView.setText(AppLog.formatDuration(totalMillis));
                }
                // rodate, created and modified hold epoch milliseconds formatted in the default
                // locale. rodate shows the date only.
                myDate = dateFormat.format(date);
                dateView.setText(myDate);
                roNumberView.setText(roNumber);
                commentsView.setText(cursor.getString(cursor.getColumnIndexOrThrow("description")));
                temp = cursor.getLong(cursor.getColumnIndexOrThrow("created"));
                Date created = new Date(temp);
                myDate = dateTimeFormat.format(created);
                dateCreatedView.setText(myDate);
                temp = cursor.getLong(cursor.getColumnIndexOrThrow("modified"));
                Date modified = new Date(temp);
                myDate = dateTimeFormat.format(modified);
                dateModifiedView.setText(myDate);
            } catch (NumberFormatException e) {
                logMessage(Log.ERROR, "Failed to convert string to number");
            } catch (IllegalArgumentException e) {
                logMessage(Log.ERROR, "Failed to retrieve arguments from cursor");
                FirebaseCrash.report(e);
            }
            // This runs even after a caught exception, as long as roNumber was read.
            updateGallery(roNumber);

            // Restore values to Custom Fields
            if(prefs.getBoolean(getString(R.string.settings_customfields_key), false)) {
                if(customFields != null) {
                    customFields.loadFieldData(cursor.getString(cursor.getColumnIndexOrThrow("customfielddata")));
                    if(customFieldsController != null) {
                        customFieldsController.restoreValues();
                    }
                }
            }
        } else {
            logMessage(Log.ERROR,"Invalid cursor!");
            // Execution continues below after finish(), but locationId is still -1, so no
            // location query runs.
            setResult(RESULT_CANCELED);
            finish();
        }

        //Update the location, if necessary
        findViewById(R.id.linearLayoutRoLocationView).setVisibility(findLocation ? View.VISIBLE : View.GONE);
        // A location is fetched only when the preference is on and a location id was read.
        if(findLocation && locationId != -1) {
            Uri uri = ContentUris.withAppendedId(RepairOrderContract.Locations.contentUri,locationId);
            Cursor locationCursor = getContentResolver().query(uri,new String[]{"location_name"},null,null,null);
            // The cursor is closed on every path: in finally when a row exists, and in the else
            // branch when it is empty.
            if (locationCursor != null && locationCursor.moveToFirst()) {
                try {
                    locationView.setText(locationCursor.getString(locationCursor.getColumnIndexOrThrow("location_name")));
                } catch(IllegalArgumentException e) {
                    logMessage(Log.ERROR, "LocationCursor RoEdit::onResume failed with IllegalArgumentException from Cursor");
                    FirebaseCrash.report(e);
                } finally {
                    locationCursor.close();
                }
            } else if (locationCursor != null) {
                locationCursor.close();
            }
        }
    }

    private void updateGallery(String roNumber) {
        logMessage(Log.VERBOSE, "++updateGallery()");

        // Null or empty numbers are skipped, for example when the load failed before ronumber was
        // read.
        if(roNumber != null && !roNumber.isEmpty()) {
            ((GalleryAdapter) gallery.getAdapter()).replaceFiles(RoStorageHelper.listRoFiles(roNumber, this));
        }
    }

    /**
     * Not used.
     *
     * @param cursorLoader The Loader that was reset.
     */
    @Override
    public void onLoaderReset(final Loader<Cursor> cursorLoader) {}

    /**
     * This method is called when the user clicks on a menu item.
     *
     * @param item The menu item this context menu was called on.
     * @return true if we consume the event.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Bundle event = new Bundle();
        event.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "ContextItemSelected");
        event.putString(FirebaseAnalytics.Param.ITEM_ID, item.getTitle() != null ? item.getTitle().toString() : "Unknown");
        FirebaseAnalytics.getInstance(this).logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, event);

        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        if ((pictureFiles == null) || (pictureFiles.length < info.position)) {
            return super.onContextItemSelected(item);
        }
        switch (item.getItemId()) {
            // 3 is the item id added in onCreateContextMenu.
            case 3:
                if (pictureFiles != null) {
                    logMessage(Log.VERBOSE, "++onContextMenuItemSelected DELETE_ID - " + pictureFiles[info.position].getAbsolutePath());
                    AlertDialog.Builder builder = new AlertDialog.Builder(RoView.this);
                    builder.setMessage(R.string.dialog_deletepic)
                            .setCancelable(true)
                            .setPositiveButton(R.string.dialog_yes, new DialogInterface.OnClickListener() {
                                /**
                                 * This method is called when the user selects the option to delete the picture.
                                 * @param dialog The dialog containing the clicked button
                                 * @param which The button that was clicked.
                                 */
                                public void onClick(final DialogInterface dialog, final int which) {
                                    // The file is deleted only on confirmation, and the gallery is
                                    // refreshed either way.
                                    if(pictureFiles[info.position].delete()) {
                                        logMessage(Log.DEBUG, "Successfully deleted picture");
                                    }
                                    updateGallery(roNumber);
                                }
                            })
                            .setNegativeButton(R.string.dialog_no, null);
                    builder.create();
                    builder.show();
                    logMessage(Log.VERBOSE, "--onContextMenuItemSelected DELETE_ID");
                }
                return true;
        }

        return super.onContextItemSelected(item);
    }

    /**
     * Renders the context menu on a long click.
     *
     * @param menu The menu this action is from.
     * @param view The view this method was called from.
     * @param menuInfo The context menu info
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);

        menu.add(0, 3, 0, R.string.menu_del_pic);
    }

    /**
     * Logging method for debugging and informational purposes.
     *
     * @param level This is the matching level to the android.util classes.
     * @param message The message to publish to the logger.
     */
    private static void logMessage(int level, String message) {
        // Only WARN and ERROR pass this test, so VERBOSE, DEBUG and INFO messages never reach the
        // log.
        if (level >= Log.WARN) {
            switch (level) {
                case Log.VERBOSE:
                    Log.v("RoViewActivity", message);
                    break;
                case Log.DEBUG:
                    Log.d("RoViewActivity", message);
                    break;
                case Log.INFO:
                    Log.i("RoViewActivity", message);
                    break;
                case Log.WARN:
                    Log.w("RoViewActivity", message);
                    break;
                case Log.ERROR:
                    Log.e("RoViewActivity", message);
            }
        }
    }
    /*** Gallery Adapter Functions ***/

    @Override
    public void onItemClick(Uri imageUri) {
        // Fails fast rather than building a File from a null path.
        if (imageUri == null) {
            throw new IllegalArgumentException("imageUri == null");
        }

        final Intent viewIntent = new Intent(Intent.ACTION_VIEW);
        viewIntent.setDataAndType(FileProvider.getUriForFile(this, "com.Ralnoza.RepairOrderManager.fileprovider", new File(imageUri.getPath())), AppLog.getMimeType(imageUri));
        // Lets the viewing app read the content URI. setFlags replaces any flags set earlier on
        // this intent.
        viewIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(viewIntent);
    }

    @Override
    public boolean onItemLongClick(Uri imageUri) {
        // Stored before the mode starts, because the delete handler reads it after the mode has
        // closed.
        mediaUri = imageUri;

        // Start the CAB using the ActionMode.Callback defined above
        actionMode = startSupportActionMode(actionModeCallback);
        return true;
    }

}
