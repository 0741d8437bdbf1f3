/*
 * Edits one repair order row through a content provider. The row is either opened from the intent
 * data or inserted blank at once. onResume reads its columns into the form and onPause writes them
 * back; if the activity is finishing with number, comments and hours all empty, the row is deleted
 * instead. Technician, operations and location pickers use request codes 2, 3 and 4, and their
 * results are either written to the row or kept in a field before onResume rereads everything.
 * Date and time pickers change roDate, startTime and stopTime in memory and keep the start from
 * passing the stop, and updateDateTimeViews shows these values. Photos and videos are written
 * under a per-order directory through a FileProvider URI, listed in a horizontal gallery, and
 * deleted through a long-press action mode.
 */
package com.Ralnoza.RepairOrderManager;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crash.FirebaseCrash;

import java.io.File;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.Locale;

public class RoEdit extends AppCompatActivity implements View.OnClickListener, GalleryAdapter.GalleryItemListener {
    /**
     * Projection for the single row query in onResume. A column that onResume reads but the result
     * lacks makes getColumnIndexOrThrow throw, and onResume's IllegalArgumentException handler
     * catches it.
     */
    static private final String[] ROW_COLUMNS = {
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
            "customfielddata"
    };

    private EditText roNumberEdit;
    private EditText hoursEdit;
    private EditText commentsEdit;
    private Uri repairOrderUri;     //URI of the current repair order, or the URI to be created
    private Uri mediaUri;           //URI of the currently "selected" media item
    /**
     * Set only after the provider reports at least one deleted row; once it is true, deleteRo
     * skips the provider call.
     */
    private boolean repairOrderDeleted = false;
    private RecyclerView galleryView;
    /**
     * Order number used to name the media directory and files. onResume loads it from the row, and
     * the camera buttons refresh it from the edit box, so it can hold a number that has not been
     * saved yet.
     */
    private String roNumber;
    private SharedPreferences preferences;
    private TextView dateText;
    private long roDate;            //Holds the date of the repair order
    private long createdDate;       //Date the repair order was created
    private TextView technicianText;
    private LinearLayout hoursLayout;
    private ActionMode actionMode;
    /**
     * Technician chosen with the picker in this session. Once it is non-empty, it takes priority
     * over the stored technician column when onResume fills the view.
     */
    private String technicianName;
    private NestedListView operationsList;
    private LinearLayout operationsLayout;
    private LinearLayout locationLayout;
    private TextView locationText;
    private LinearLayout timeTrackingLayout;
    private LinearLayout technicianLayout;
    /**
     * Operations text read from the linedesc column; it is passed as the linedesc extra to the
     * operations picker.
     */
    private String lineDescription;
    /**
     * Location row id read from the order; -1 means no location, and onResume then shows the
     * not-selected text.
     */
    private long locationId;
    private Button beginDateButton;
    private Button beginTimeButton;
    private Button endDateButton;
    private Button endTimeButton;
    private TextView measuredHoursText;
    /**
     * Start and stop of measured work, in epoch milliseconds. After any pick, the picker listeners
     * move the other end so that startTime is not after stopTime.
     */
    private long startTime;
    private long stopTime;
    private TextView hoursLabel;
    private CustomFieldsController customFieldsController;
    /**
     * Both stay null unless the app is licensed and custom fields are enabled when onCreate runs;
     * onPause and onResume use them under the same two checks.
     */
    private CustomFieldStore customFieldStore;

    //Only messages at warning level or above are written to the log
    private static void log(int level, String message) {
        // Log priorities run VERBOSE to ERROR, so only warnings and errors pass. The VERBOSE and
        // DEBUG calls in this class print nothing.
        if (level < Log.WARN) return;

        switch (level) {
            case Log.VERBOSE:
                Log.v("RoEditActivity", message);
                break;
            case Log.DEBUG:
                Log.d("RoEditActivity", message);
                break;
            case Log.INFO:
                Log.i("RoEditActivity", message);
                break;
            case Log.WARN:
                Log.w("RoEditActivity", message);
                break;
            case Log.ERROR:
                Log.e("RoEditActivity", message);
                break;
            default:
                break;
        }
    }

    //Update the gallery view with all currently stored files for the repair order
    private void updateGallery(String roNumber) {
        log(Log.VERBOSE, "++updateGallery()");

        // No directory can be listed without an order number, so an order with an empty number
        // leaves the gallery as it was.
        if (roNumber == null) return;
        if (roNumber.isEmpty()) return;

        final File[] items = RoStorageHelper.listRoFiles(roNumber, this);

        // Casts the GalleryAdapter installed in onCreate, so this must not run before onCreate;
        // replaceFiles swaps in the whole list rather than adding to it.
        final GalleryAdapter adapter = (GalleryAdapter) galleryView.getAdapter();

        adapter.replaceFiles(items);
    }

    private void updateDateTimeViews() {
        final DateFormat dateFormat = DateFormat.getDateInstance();
        final DateFormat timeFormat = DateFormat.getTimeInstance(DateFormat.SHORT);

        // The order date is always refreshed. The time-tracking buttons and the measured text are
        // updated only when the hours type is "clocktime"; under any other value they keep their
        // previous text.
        dateText.setText(dateFormat.format(roDate));

        final String hoursType = preferences.getString(getString(R.string.preference_hours_type_key),
                getString(R.string.preference_hours_type_default));

        if (hoursType.equals("clocktime")) {
            beginDateButton.setText(dateFormat.format(startTime));
            beginTimeButton.setText(timeFormat.format(startTime));

            endDateButton.setText(dateFormat.format(stopTime));
            endTimeButton.setText(timeFormat.format(stopTime));

            final String hoursDispSetting = preferences.getString(getString(R.string.preference_hours_disp_key), getString(R.string.preference_hours_disp_default));

            if (hoursDispSetting.equals("clocktime")) {
                // Under the "clocktime" display setting, the raw span in milliseconds goes through
                // AppLog.formatDuration.
                measuredHoursText.setText(AppLog.formatDuration(stopTime - startTime));
            } else {
                // Otherwise the span becomes decimal hours: milliseconds are divided by 3,600,000
                // to two places with half-even rounding. For example, 5,400,000 ms gives 1.50 and
                // 1,000,000 ms (0.2777...) gives 0.28.
                BigDecimal temp = new BigDecimal(stopTime-startTime);
                final BigInteger divisor = new BigInteger("3600000");
                temp = temp.divide(new BigDecimal(divisor), 2, RoundingMode.HALF_EVEN);

                // Locale.US fixes how the format string renders the number, whatever the device
                // locale.
                measuredHoursText.setText(String.format(Locale.US, getString(R.string.format_hours), temp));
            }
        }
    }

    /**
     * Deletes the current repair order and closes the activity.
     */
    final private void deleteRo() {
        log(Log.VERBOSE, "deleteRo()");

        // After a delete has succeeded, later calls skip the provider and only set the result and
        // finish.
        if(!repairOrderDeleted) {
            if (getContentResolver().delete(repairOrderUri, null, null) > 0) {
                repairOrderDeleted = true;
            }
        }
        // The caller receives RESULT_CANCELED whether or not a row was actually removed.
        setResult(RESULT_CANCELED);
        finish();
    }

    @Override
    public void onItemClick(final Uri imageUri) {
        // A null URI is rejected at once because its path is needed to build the File below.
        if (imageUri == null) throw new IllegalArgumentException("imageUri == null");

        final Intent viewImageIntent = new Intent(Intent.ACTION_VIEW);
        // The item's URI path is taken as a file path and wrapped through the app's FileProvider
        // authority into a content URI. The viewer app is granted read access to it by the flag
        // set below.
        final Uri uri = FileProvider.getUriForFile(this, "com.Ralnoza.RepairOrderManager.fileprovider", new File(imageUri.getPath()));
        final String mimeType = AppLog.getMimeType(imageUri);
        viewImageIntent.setDataAndType(uri, mimeType);
        viewImageIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(viewImageIntent);
    }

    @Override
    public boolean onItemLongClick(final Uri imageUri) {
        // Stores the long-pressed item in the field, because the delete confirmation later reads
        // mediaUri rather than receiving the URI. Returning true consumes the long press.
        mediaUri = imageUri;
        actionMode = startSupportActionMode(actionModeCallback);
        return true;
    }

    private ActionMode.Callback actionModeCallback = new ActionMode.Callback() {
        @Override
        public void onDestroyActionMode(ActionMode mode) {actionMode = null;}

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) { return false;}

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            MenuInflater inflater = mode.getMenuInflater();
            mode.setTitle("Media Selected");

            // The inflated menu supplies the delete item handled in onActionItemClicked.
            inflater.inflate(R.menu.gallerycontextmenu, menu);
            return true;
        }

        @Override
        public boolean onActionItemClicked(ActionMode actionMode, MenuItem menuItem) {
            boolean retVal = true;
            switch (menuItem.getItemId()) {
                case R.id.delete:
                    final AlertDialog.Builder builder = new AlertDialog.Builder(RoEdit.this);
                    builder.setMessage(R.string.dialog_deletepic)
                            .setCancelable(true)
                            .setPositiveButton(R.string.dialog_yes, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Runs only when Yes is pressed, which is after the action
                                    // mode has already closed. It deletes the file behind mediaUri
                                    // and refreshes the gallery either way, so a failed delete
                                    // leaves the item in the list.
                                    final File f = new File(mediaUri.getPath());

                                    if (f.delete()) {
                                        log(Log.DEBUG, "Successfully deleted media");
                                    }

                                    updateGallery(roNumber);
                                }
                            })
                            .setNegativeButton(R.string.dialog_no, null);

                    builder.create();
                    builder.show();

                    // The action mode closes as soon as the dialog appears, not after the user
                    // answers. mediaUri stays set, so the dialog still knows which file to delete.
                    actionMode.finish();
                    break;
                default:
                    // Returning false for any other item leaves it unhandled by this callback.
                    retVal = false;
                    break;
            }

            return retVal;
        }
    }

            ;

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        log(Log.VERBOSE, "++onActivityResult");

        // Request codes match those in onClick: 1 is the camera, 2 the technician picker, 3 the
        // operations picker and 4 the location picker. Code 1 has no case here; a new file appears
        // because onResume, which runs afterwards, refreshes the gallery.
        switch (requestCode) {

            case 2:
                if ((resultCode == RESULT_OK) && (data != null) && (data.getData() != null)) {
                    // The picker returns the URI of the chosen technician row, and only its name
                    // column is read from it.
                    final Uri techUri = data.getData();

                    final Cursor techCursor = getContentResolver().query(techUri, new String[]{
                            "technician_name"
                    }, null, null, null);

                    if ((techCursor != null) && (techCursor.moveToFirst())) {
                        try {
                            // Kept only in the field. onResume, which runs after this, shows it
                            // because technicianName is now non-empty, and onPause later writes it
                            // to the technician column if that setting is on.
                            technicianName = techCursor.getString(techCursor.getColumnIndexOrThrow("technician_name"));
                        } catch (IllegalArgumentException ex) {
                            log(Log.ERROR, "Failed to find tech name column!");
                            FirebaseCrash.report(ex);
                        }
                        // The cursor is closed on both paths, whether or not a row was found.
                        techCursor.close();
                    } else if (techCursor != null) {
                        techCursor.close();
                    }
                }
                break;

            case 3:
                if (resultCode == RESULT_OK) {
                    // The operations result is ignored unless the app is licensed.
                    if (LicenseChecker.isLicensed() && data != null) {
                        final Bundle extras = data.getExtras();
                        if (extras != null) {
                            final String operations = extras.getString("included_operations");
                            final ContentValues values = new ContentValues();
                            values.put("linedesc", operations);
                            // Written straight to the row rather than to a field; onResume rereads
                            // linedesc and rebuilds the operations list from it. An absent extra
                            // stores null.
                            getContentResolver().update(repairOrderUri, values, null, null);
                        }
                    }
                }
                break;

            case 4:
                if (resultCode == RESULT_OK && data != null) {
                    // A missing extra gives -1, which onResume treats as no location selected.
                    final long locationIdResult = data.getLongExtra("location_id", -1);
                    final ContentValues values = new ContentValues();
                    values.put("locationid", locationIdResult);
                    getContentResolver().update(repairOrderUri, values, null, null);
                }

                break;
        }
    }

    @Override
    public void onClick (final View view) {
        // One analytics bundle is built per click. Each case adds an ITEM_ID, and the event is
        // logged after the switch, including for unknown ids and for a location press that opens
        // no picker (that event has no ITEM_ID).
        final Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "ButtonSelected");

        switch (view.getId()) {
            case R.id.roTechnicianChooseButton:
                startActivityForResult(new Intent(Intent.ACTION_PICK, RepairOrderContract.Technicians.contentUri),
                        2);
                bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "ChooseTechButton");
                break;
            case R.id.changeDateButton:
                bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "ChangeDateButton");
                log(Log.VERBOSE, "mChangeDateButton.onClick()");
                // onCreateDialog builds dialog ids 0 to 4: 0 the order date, 1 the start date, 2
                // the stop date, 3 the start time and 4 the stop time.
                showDialog(0);
                break;
            case R.id.roEditAddOperationButton: {
                bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "ChooseOperationButton");
                final Intent intent = new Intent(Intent.ACTION_PICK,
                        RepairOrderContract.Operations.contentUri);

                // The current operations text travels to the picker as the linedesc extra.
                intent.putExtra("linedesc", lineDescription);

                startActivityForResult(intent, 3);
                break;
            }
            case R.id.roEditTimeTrackingBeginDate:
                bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "TimeTrackBeginButton");
                showDialog(1);
                break;
            case R.id.roEditTimeTrackingEndDate:
                bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "DateTrackBeginButton");
                showDialog(2);
                break;
            case R.id.roEditTimeTrackingBeginTime:
                bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "TimeTrackEndButton");
                showDialog(3);
                break;
            case R.id.roEditTimeTrackingEndTime:
                bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "DateTrackEndButton");
                showDialog(4);
                break;
            case R.id.takePictureButton:
            case R.id.takeVideoButton:
                bundle.putString(FirebaseAnalytics.Param.ITEM_ID, (view.getId() == R.id.takePictureButton) ? "TakePictureButton" : "TakeVideoButton");
                //Taking a picture requires: a camera (or at least a front facing camera) and that we
                //     have a valid repair order number to store the picture under
                if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA) ||
                        getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT)) {
                    try {
                        // Reads the number from the edit box rather than the saved row, so media
                        // can be stored under a number the user has typed but not yet saved.
                        roNumber = roNumberEdit.getText().toString();
                    } catch (NumberFormatException ex) {
                        Log.w("RoEditActivity", "Invalid Repair Order number entered");
                    }

                    // Without a number there is no directory to store the file in, so the press
                    // does nothing.
                    if (!TextUtils.isEmpty(roNumber)) {
                        final String baseName = RoStorageHelper.getRoDirectory(this, roNumber);
                        final String fileName;
                        final Intent intent;


                        if (view.getId() == R.id.takePictureButton) {
                            // The name joins the order number and the current epoch milliseconds;
                            // for example, number 1234 gives 1234_<millis>.jpg inside the order's
                            // directory. The milliseconds keep repeated shots from reusing a name.
                            fileName = roNumber + "_" + String.valueOf(System.currentTimeMillis() + ".jpg");
                            intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                        }
                        else {
                            fileName = roNumber + "_" + String.valueOf(System.currentTimeMillis() + ".mp4");
                            intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
                            // An EXTRA_VIDEO_QUALITY of 1 asks the capture app for high quality.
                            intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);

                        }

                        // The capture app writes into this content URI, which is granted write and
                        // read access by the flags below. It is a local variable that hides the
                        // mediaUri field.
                        final Uri mediaUri = FileProvider.getUriForFile(this, "com.Ralnoza.RepairOrderManager.fileprovider",
                                new File(baseName + "/" + fileName));

                        intent.putExtra(MediaStore.EXTRA_OUTPUT, mediaUri);
                        intent.setFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);

                        // Checks that some app can handle the capture intent before starting it;
                        // if none can, a toast is shown instead.
                        if (intent.resolveActivity(getPackageManager()) != null) {
                            startActivityForResult(intent, 1);
                        } else {
                            Toast.makeText(this, getString(R.string.nocameraappfound), Toast.LENGTH_SHORT).show();
                        }
                    }
                }
                break;
            case R.id.btnRoLocationChange: {
                final boolean locationEnabled = AppLog.isLocationEnabled(this);
                final boolean canShowMap = AppLog.isPackageInstalled(this, "com.google.android.maps");

                // The location picker opens only when location is enabled and the maps package is
                // installed. Otherwise the press does nothing beyond the analytics event.
                if (canShowMap && locationEnabled) {
                    bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "ChooseLocationButton");
                    final Intent intent = new Intent(Intent.ACTION_PICK, RepairOrderContract.Locations.contentUri);
                    // The current location id is passed to the picker as an extra.
                    intent.putExtra("location_id", locationId);

                    startActivityForResult(intent, 4);
                }

                break;
            }
            default:
                log(Log.ERROR, "Unknown click received! ID: " + Integer.toString(view.getId()));
                break;
        }

        FirebaseAnalytics.getInstance(this).logEvent(
                FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        log(Log.VERBOSE, "onCreate()");
        setContentView(R.layout.roeditlayout);

        // Get preferences so that we can affect behavior on the preference options.
        preferences = PreferenceManager.getDefaultSharedPreferences(this);

        //Save UI references for later
        hoursEdit = (EditText) findViewById(R.id.hoursEdit);
        roNumberEdit = (EditText) findViewById(R.id.roNumberEdit);
        dateText = (TextView) findViewById(R.id.dateText);
        commentsEdit = (EditText) findViewById(R.id.rocommentsedit);
        galleryView = (RecyclerView) findViewById(R.id.rogallery);
        technicianText = (TextView) findViewById(R.id.roTechnicianTextView);
        locationText = (TextView) findViewById(R.id.roLocationTextView);
        hoursLayout = (LinearLayout) findViewById(R.id.linearLayoutEditHours);
        timeTrackingLayout = (LinearLayout) findViewById(R.id.linearLayoutTimeTracking);
        technicianLayout = (LinearLayout) findViewById(R.id.linearLayoutTechnicianEdit);
        operationsLayout = (LinearLayout) findViewById(R.id.linearLayoutOperations);
        operationsList = (NestedListView) findViewById(R.id.roEditOperationsList);
        locationLayout = (LinearLayout) findViewById(R.id.linearLayoutLocation);
        beginDateButton = (Button) findViewById(R.id.roEditTimeTrackingBeginDate);
        beginTimeButton = (Button) findViewById(R.id.roEditTimeTrackingBeginTime);
        endDateButton = (Button) findViewById(R.id.roEditTimeTrackingEndDate);
        endTimeButton = (Button) findViewById(R.id.roEditTimeTrackingEndTime);
        measuredHoursText = (TextView) findViewById(R.id.roEditTimeTrackingMeasured);
        hoursLabel = (TextView) findViewById(R.id.HoursLabelTextView);

        //Create gallery adapter and set it up as a horizontal list
        final GalleryAdapter adapter = new GalleryAdapter();
        // Gallery taps and long presses come back to this activity through onItemClick and
        // onItemLongClick.
        adapter.setListener(this);
        galleryView.setAdapter(adapter);

        //LinearLayoutManager(Context context, int orientation, boolean reverseLayout);
        final LinearLayoutManager llm = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        galleryView.setLayoutManager(llm);
        // The gallery scrolls sideways, and fixed size tells the RecyclerView that content changes
        // do not resize it.
        galleryView.setHasFixedSize(true);

        //Restrict the repair order number to numeric input unless alphanumeric numbers are enabled
        if (!preferences.getBoolean(getString(R.string.settings_behavior_ronumber_key), false)) {
            // Shows a numeric keyboard unless the alphanumeric setting is on; the value is still
            // read and stored as text.
            roNumberEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
        }

        // Put the keyboard in text flags mode.
        int xtraInputTypeFlags = preferences.getString(getString(R.string.preference_edit_capitalization_key),
                getString(R.string.preference_edit_capitalization_default)).equals("auto_capwords") ?
                InputType.TYPE_TEXT_FLAG_CAP_WORDS :
                preferences.getString(getString(R.string.preference_edit_capitalization_key),
                        getString(R.string.preference_edit_capitalization_default)).equals("auto_capsentences") ?
                        InputType.TYPE_TEXT_FLAG_CAP_SENTENCES :
                        preferences.getString(getString(R.string.preference_edit_capitalization_key),
                                getString(R.string.preference_edit_capitalization_default)).equals("no_cap") ?
                                InputType.TYPE_NULL :
                                InputType.TYPE_NULL;

        // The capitalization preference yields CAP_WORDS for "auto_capwords" and CAP_SENTENCES for
        // "auto_capsentences". For "no_cap" or any other value it yields TYPE_NULL, which is zero
        // and adds no flag. That flag is ORed into the comments field's input type.
        commentsEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_AUTO_COMPLETE | InputType.TYPE_TEXT_VARIATION_LONG_MESSAGE | xtraInputTypeFlags);

        //If the device doesn't have a camera then remove the take picture button
        findViewById(R.id.takePictureButton).setVisibility((getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA) ||
                getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT)) ? View.VISIBLE : View.GONE);

        //Handle the intent that triggered this activity, wether we are adding a new entry or editing an existing one
        final Intent intent = getIntent();
        // Only ACTION_EDIT and ACTION_INSERT are handled; any other action finishes the activity
        // at once.
        final String action = intent.getAction();
        if (Intent.ACTION_EDIT.equals(action)) {
            // Editing uses the row URI passed as the intent data.
            repairOrderUri = intent.getData();
        } else if (Intent.ACTION_INSERT.equals(action)) {
            if (savedInstanceState == null) {
                // The blank repair order is inserted immediately and then we deal with its contents as a normal
                // edit operation.  If the user cancels the repair order then its contents are removed
                // automatically (see onPause()).
                repairOrderUri = getContentResolver().insert(intent.getData(), null);

                // If anything goes wrong then the insert will fail and null will be returned.  Get out of here.
                if (repairOrderUri == null) {
                    log(Log.ERROR, "Failed to insert new repair order into "
                            + getIntent().getData());
                    finish();
                    return;
                }
            } else {
                // After recreation, the URI saved by onSaveInstanceState is reused, so a second
                // blank row is not inserted.
                repairOrderUri = Uri.parse(savedInstanceState.getString("roedituri"));
            }
        } else {
            log(Log.ERROR, "Unknown action, exiting");
            finish();
            return;
        }

        if (LicenseChecker.isLicensed() && preferences.getBoolean(getString(R.string.settings_customfields_key), false)) {
            customFieldStore = new CustomFieldStore(this);

            customFieldsController = new CustomFieldsController(this, customFieldStore,
                    (LinearLayout) findViewById(R.id.linearLayoutCustomFieldsRoEdit));
        }

        // For a little bit of polish, update the focus to be on the RO number.
        roNumberEdit.requestFocus();
    }

    @Override
    protected Dialog onCreateDialog(final int id) {
        final Dialog retVal;

        switch (id) {
            case 0:
                // Each picker starts at the value its field holds when the dialog is created,
                // split into fields by a Calendar in the default time zone.
                final Calendar cal1 = Calendar.getInstance();
                cal1.setTimeInMillis(roDate);
                retVal = new DatePickerDialog(this,
                        changeDateListener,
                        cal1.get(Calendar.YEAR),
                        cal1.get(Calendar.MONTH),
                        cal1.get(Calendar.DAY_OF_MONTH));
                break;
            case 1:
                final Calendar cal2 = Calendar.getInstance();
                cal2.setTimeInMillis(startTime);
                retVal = new DatePickerDialog(this,
                        beginDateListener,
                        cal2.get(Calendar.YEAR),
                        cal2.get(Calendar.MONTH),
                        cal2.get(Calendar.DAY_OF_MONTH));
                break;
            case 2:
                final Calendar cal3 = Calendar.getInstance();
                cal3.setTimeInMillis(stopTime);
                retVal = new DatePickerDialog(this,
                        endDateListener,
                        cal3.get(Calendar.YEAR),
                        cal3.get(Calendar.MONTH),
                        cal3.get(Calendar.DAY_OF_MONTH));
                break;
            case 3:
                final Calendar cal4 = Calendar.getInstance();
                cal4.setTimeInMillis(startTime);
                // The final false asks for a 12-hour display rather than 24-hour.
                retVal = new TimePickerDialog(this,
                        beginTimeListener,
                        cal4.get(Calendar.HOUR_OF_DAY),
                        cal4.get(Calendar.MINUTE),
                        false);
                break;
            case 4:
                final Calendar cal5 = Calendar.getInstance();
                cal5.setTimeInMillis(stopTime);
                retVal = new TimePickerDialog(this,
                        endTimeListener,
                        cal5.get(Calendar.HOUR_OF_DAY),
                        cal5.get(Calendar.MINUTE),
                        false);
                break;
            default:
                log(Log.ERROR, "Unknown dialog requested: " + id);
                // Any other id yields no dialog, so nothing is shown.
                retVal = null;
                break;
        }
        return retVal;
    }

    private final DatePickerDialog.OnDateSetListener changeDateListener = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            log(Log.VERBOSE, "DatePickerDialog - onDateSet(" + year +
                    ", " + monthOfYear + ", " + dayOfMonth);
            // Only year, month and day are replaced, so the time of day already in roDate is kept.
            // Month is zero-based in both DatePicker and Calendar, so it passes through unchanged.
            final Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(roDate);
            cal.set(Calendar.YEAR, year);
            cal.set(Calendar.MONTH, monthOfYear);
            cal.set(Calendar.DAY_OF_MONTH, dayOfMonth);
            // Held in memory only; onPause writes rodate to the row.
            roDate = cal.getTimeInMillis();
            updateDateTimeViews();
        }
    };

    private final DatePickerDialog.OnDateSetListener beginDateListener = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            final Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(startTime);
            cal.set(Calendar.YEAR, year);
            cal.set(Calendar.MONTH, monthOfYear);
            cal.set(Calendar.DAY_OF_MONTH, dayOfMonth);
            startTime = cal.getTimeInMillis();
            // Moving the start past the stop drags the stop with it, so the measured span becomes
            // zero instead of negative.
            if (startTime > stopTime) stopTime = startTime;
            updateDateTimeViews();
        }
    };

    private final DatePickerDialog.OnDateSetListener endDateListener = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            final Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(stopTime);
            cal.set(Calendar.YEAR, year);
            cal.set(Calendar.MONTH, monthOfYear);
            cal.set(Calendar.DAY_OF_MONTH, dayOfMonth);
            stopTime = cal.getTimeInMillis();

            // The mirror rule: a stop set before the start pulls the start back to the same
            // instant.
            if (stopTime < startTime) startTime = stopTime;
            updateDateTimeViews();
        }
    };

    private final TimePickerDialog.OnTimeSetListener beginTimeListener = new TimePickerDialog.OnTimeSetListener() {
        @Override
        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
            final Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(startTime);
            // Only hour and minute change, so the date and the old seconds and milliseconds
            // remain.
            cal.set(Calendar.HOUR_OF_DAY, hourOfDay);
            cal.set(Calendar.MINUTE, minute);
            startTime = cal.getTimeInMillis();

            // For example, with the stop at 09:00, setting the start to 10:00 also moves the stop
            // to 10:00, and the measured hours show zero.
            if (startTime > stopTime) stopTime = startTime;
            updateDateTimeViews();
        }
    };

    private final TimePickerDialog.OnTimeSetListener endTimeListener = new TimePickerDialog.OnTimeSetListener() {
        @Override
        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
            final Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(stopTime);
            cal.set(Calendar.HOUR_OF_DAY, hourOfDay);
            cal.set(Calendar.MINUTE, minute);
            stopTime = cal.getTimeInMillis();

            // For example, with the start at 10:00, setting the stop to 09:30 moves the start back
            // to 09:30.
            if (stopTime < startTime) startTime = stopTime;
            updateDateTimeViews();
        }
    };

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        MenuInflater inflater = getMenuInflater();
        // The inflated menu supplies the saveRo item handled in onOptionsItemSelected.
        inflater.inflate(R.menu.roeditoptionmenu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retVal;

        // Every option selection is logged with its title, or "Unknown" when the title is null,
        // before it is handled.
        final Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "OptionMenuItemSelected");
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID,
                (item.getTitle() == null) ? "Unknown" : item.getTitle().toString());

        FirebaseAnalytics.getInstance(this).logEvent(
                FirebaseAnalytics.Event.SELECT_CONTENT, bundle);


        switch (item.getItemId()) {
            case R.id.saveRo:
                // The fields themselves are written by onPause, which runs as the activity
                // finishes. finish() hands on the result set so far, so the URI is set here.
                setResult(RESULT_OK, new Intent().setAction(repairOrderUri.toString()));
                finish();
                retVal = true;
                break;
            default:
                // Any other item goes to the superclass, whose return value is passed through.
                retVal = super.onOptionsItemSelected(item);
                break;
        }

        return retVal;
    }

    @Override
    protected void onPause() {
        super.onPause();
        log(Log.VERBOSE, "onPause()");

        int hours;

        try {
            final String hoursText = hoursEdit.getText().toString();
            // Hours are stored as an integer count of hundredths. For example, "1.5" becomes 150,
            // "2.345" becomes 234 because intValue drops the rest of the fraction, and an empty
            // box becomes 0.
            hours = (!TextUtils.isEmpty(hoursText)) ?
                    new BigDecimal(hoursText).movePointRight(2).intValue() :
                    0;

        } catch (NumberFormatException ex) {
            // Text that BigDecimal cannot parse, such as "abc", is saved as 0 hours.
            Log.w("RoEditActivity", "Invalid hours text specified");
            hours = 0;
        }

        final String roNumber = roNumberEdit.getText().toString();
        final String description = commentsEdit.getText().toString();
        final String technician = technicianText.getText().toString();

        // The row is deleted only on a real finish with number, comments and hours all empty; this
        // removes blank rows inserted for ACTION_INSERT. A pause for the camera or a picker is not
        // a finish, so the row is written here and reread in onResume.
        if (isFinishing() && TextUtils.isEmpty(description) && hours == 0 && TextUtils.isEmpty(roNumber)) {
            deleteRo();
        } else {
            // linedesc and locationid are not in this set; onActivityResult writes them directly.
            final ContentValues values = new ContentValues();

            values.put("ronumber", roNumber);
            values.put("description", description);
            values.put("rodate", roDate);
            values.put("created", createdDate);
            values.put("modified", System.currentTimeMillis());
            values.put("rostarttime", startTime);
            values.put("rostoptime", stopTime);

            values.put("hours", hours);

            if (LicenseChecker.isLicensed()) {
                if (preferences.getBoolean(getString(R.string.settings_technician_key), false)) {
                    // The technician column is overwritten only when the app is licensed and the
                    // technician setting is on; otherwise the stored value is left as it was.
                    values.put("technician", technician);
                }

                if (preferences.getBoolean(getString(R.string.settings_customfields_key), false)) {
                    // save copies the view values into customFieldStore, and only then is its data
                    // read for the row.
                    customFieldsController.save();
                    values.put("customfielddata", customFieldStore.getData());
                }
            }

            getContentResolver().update(repairOrderUri, values, null, null);
            // Each save reports RESULT_OK with the row URI as the action; deleteRo reports
            // RESULT_CANCELED instead.
            setResult(RESULT_OK, new Intent().setAction(repairOrderUri.toString()));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        log(Log.VERBOSE, "onResume()");

        final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

        // True when the hours-type preference equals its default. Any other value shows the
        // time-tracking layout instead of the hours box below.
        final boolean hoursType = preferences.getString(getString(R.string.preference_hours_type_key), getString(R.string.preference_hours_type_default)).equals(getString(R.string.preference_hours_type_default)); //"normal"

        locationLayout.setVisibility(
                sharedPreferences.getBoolean(getString(R.string.settings_behavior_getlocation_key), false) ? View.VISIBLE : View.GONE);

        // The row is reread on every resume, so values written in onActivityResult or saved by
        // onPause appear in the form.
        Cursor cursor = getContentResolver().query(repairOrderUri, ROW_COLUMNS, null, null, null);

        try {
            if (((cursor != null) && (cursor.moveToFirst()))) {
                roNumber = cursor.getString(cursor.getColumnIndexOrThrow("ronumber"));
                // Clearing the box and then appending leaves the text cursor at the end of the
                // number.
                roNumberEdit.setText("");
                roNumberEdit.append(roNumber);

                // Stored hundredths are converted back for display: 150 becomes "1.50" through
                // movePointLeft(2), and a stored 0 leaves the box empty.
                BigDecimal temp = new BigDecimal(cursor.getString(cursor.getColumnIndexOrThrow("hours")));

                hoursEdit.setText("");
                hoursEdit.append((temp.intValue() == 0) ? "" : temp.movePointLeft(2).toString());

                startTime = cursor.getLong(cursor.getColumnIndexOrThrow("rostarttime"));
                stopTime = cursor.getLong(cursor.getColumnIndexOrThrow("rostoptime"));

                //The hoursLayout is displayed when using normal hours, otherwise the timeTrackingLayout
                hoursLayout.setVisibility(hoursType ? View.VISIBLE : View.GONE);
                timeTrackingLayout.setVisibility(hoursType ? View.GONE : View.VISIBLE);

                String comment = cursor.getString(cursor.getColumnIndexOrThrow("description"));
                commentsEdit.setText("");
                commentsEdit.append(comment);

                locationId = cursor.getLong(cursor.getColumnIndexOrThrow("locationid"));

                if (LicenseChecker.isLicensed()) {
                    if (preferences.getBoolean(getString(R.string.settings_customfields_key), false)) {
                        // The stored custom field data is loaded into the store first, and
                        // restoreValues then fills the views from it.
                        customFieldStore.loadFieldData(cursor.getString(cursor.getColumnIndexOrThrow("customfielddata")));
                        customFieldsController.restoreValues();
                    }

                    if (preferences.getBoolean(getString(R.string.settings_technician_key), false)) {
                        technicianLayout.setVisibility(View.VISIBLE);

                        String tech = cursor.getString(cursor.getColumnIndexOrThrow("technician"));

                        // A technician picked in this session takes priority; otherwise the stored
                        // name fills the field.
                        if (TextUtils.isEmpty(technicianName)) {
                            technicianName = tech;
                        }

                        technicianText.setText(technicianName);
                    } else {
                        technicianLayout.setVisibility(View.GONE);
                    }

                    // Unlike the other settings, operation editing defaults to on. While the
                    // operations list is shown, the hours label switches to additional hours.
                    if (preferences.getBoolean(getString(R.string.settings_operation_edit_key), true)) {
                        lineDescription = cursor.getString(cursor.getColumnIndexOrThrow("linedesc"));
                        final OperationListAdapter adapter = new OperationListAdapter(this, lineDescription);
                        operationsList.setAdapter(adapter);
                        operationsLayout.setVisibility(View.VISIBLE);
                        operationsList.setVisibility(View.VISIBLE);
                        hoursLabel.setText(R.string.ro_additional_hours);
                    } else {
                        operationsLayout.setVisibility(View.GONE);
                        operationsList.setVisibility(View.GONE);
                        hoursLabel.setText(R.string.ro_hours);
                    }
                } else {
                    technicianLayout.setVisibility(View.GONE);
                    operationsLayout.setVisibility(View.GONE);
                    operationsList.setVisibility(View.GONE);
                    hoursLabel.setText(R.string.ro_hours);
                }

                roDate = cursor.getLong(cursor.getColumnIndexOrThrow("rodate"));
                createdDate = cursor.getLong(cursor.getColumnIndexOrThrow("created"));

                updateGallery(roNumber);

            } else {
                // If the row cannot be read, the activity reports RESULT_CANCELED and finishes.
                Toast.makeText(this, "Failed to get repair order information", Toast.LENGTH_LONG).show();
                setResult(RESULT_CANCELED);
                finish();
            }
        } catch (IllegalArgumentException ex) {
            // Raised by getColumnIndexOrThrow when a column is missing; the form keeps whatever
            // was filled before the failure.
            log(Log.ERROR, "Cursor RoEdit::onResume failed with IllegalArgumentException from Cursor");
            FirebaseCrash.report(ex);
        } finally {
            if (cursor != null) {cursor.close();}
        }

        if (locationId != -1) {
            // The location name is looked up in the Locations table by appending the id to its
            // content URI.
            final Uri locationUri = ContentUris.withAppendedId(RepairOrderContract.Locations.contentUri, locationId);

            final Cursor locCursor = getContentResolver().query(locationUri,
                    new String[] {
                            "location_name",
                    }, null, null, null);

            try {
                if (locCursor != null && locCursor.moveToFirst()) {
                    final String locationName =  locCursor.getString(locCursor.getColumnIndexOrThrow("location_name"));

                    locationText.setText(locationName);
                }
            } catch (IllegalArgumentException ex) {
                log(Log.ERROR, "LocationCursor RoEdit::onResume failed with IllegalArgumentException from Cursor");
                ex.printStackTrace();
            } finally {
                if (locCursor != null) {locCursor.close();}
            }
        }
        else {
            locationText.setText(getString(R.string.text_notselected));
        }

        // Runs after roDate, startTime and stopTime have been loaded, so the date and time views
        // show the row's values.
        updateDateTimeViews();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // onCreate reads this key back when an ACTION_INSERT activity is recreated.
        outState.putString("roedituri", repairOrderUri.toString());
    }
}
