/*
 * Shows how many rows each of five content URIs returns, lists backup files, and lets the user
 * create, restore or delete a backup. The counts come from an AsyncQueryHandler whose token (0 to
 * 4) selects the text view to fill, so onCreate finds the views before it starts the queries.
 * Backup and restore go to RoBackupService as intents with an action string and a "backup-name"
 * extra. A local broadcast with the completion action rebuilds the list. Write-storage permission
 * is requested at creation and checked again before backup and delete, but not before restore.
 */
package com.Ralnoza.RepairOrderManager;

import android.Manifest;
import android.app.AlertDialog;
import android.content.AsyncQueryHandler;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.view.ContextMenu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crash.FirebaseCrash;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Locale;

public class ImportExportManager extends OperationListActivity {
    /**
     * Set in onCreate and read by CountQueryHandler through the getters; query tokens 0, 1, 2, 3
     * and 4 map to ro, tech, operation, location and custom field counts in that order.
     */
    private TextView roCount;
    private TextView techCount;
    private TextView operationCount;
    private TextView locationCount;
    private TextView customfieldCount;
    /**
     * Kept so onDestroy can unregister the same instance it registered.
     */
    private BroadcastReceiver backupReceiver;
    private CountQueryHandler queryHandler;

    private void populateBackupList() {
        //Get a list of backups
        String[] from = {"backup_filename", "backup_filesize"};
        // SimpleAdapter binds from[i] to to[i], so each map's filename goes to R.id.name and its
        // size to R.id.date.
        int[] to = {R.id.name, R.id.date};

        SimpleAdapter directoryList = new SimpleAdapter(this, RoStorageHelper.listBackups(), R.layout.importlistrow, from, to);

        // Replaces the adapter on each call; onCreate, the delete handler and the completion
        // receiver all call this method.
        this.setListAdapter(directoryList);
    }

    private void startCountQueries() {
        // No projection, selection or sort order is given, so cursor.getCount in onQueryComplete
        // gives the number of all rows the provider returns for each URI.
        queryHandler.startQuery(0, null, RepairOrderContract.RepairOrders.contentUri, null, null, null, null);
        queryHandler.startQuery(1, null, RepairOrderContract.Technicians.contentUri, null, null, null, null);
        queryHandler.startQuery(2, null, RepairOrderContract.Operations.contentUri, null, null, null, null);
        queryHandler.startQuery(3, null, RepairOrderContract.Locations.contentUri, null, null, null, null);
        queryHandler.startQuery(4, null, RepairOrderContract.CustomFields.contentUri, null, null, null, null);
    }

    private void showBackupDialog() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);

        // Final so the Ok handler can read the text when it is pressed, not when the dialog is
        // built.
        final EditText input = new EditText(this);
        input.setSingleLine();

        alertDialog.setTitle(R.string.backupname);
        alertDialog.setMessage(R.string.backupdesc);
        alertDialog.setView(input);

        alertDialog.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Used as typed, including an empty name; nothing here checks it.
                String backupName = input.getText().toString();

                // Perform backup in background.
                Intent intent = new Intent(ImportExportManager.this, RoBackupService.class);
                // The service learns what to do only from this action string and the backup-name
                // extra.
                intent.setAction("ACTION-BACKUP");
                intent.putExtra("backup-name", backupName);

                Toast.makeText(ImportExportManager.this, R.string.alert_backup, Toast.LENGTH_SHORT).show();
                startService(intent);
            }
        });
        alertDialog.setNegativeButton("Cancel", null);

        alertDialog.show();
    }

    private void confirmRestore() {
        // Taken when the dialog is built and captured for the Yes handler; INVALID_POSITION means
        // no row is checked.
        final long position = getListView().getCheckedItemPosition();

        if (position == AbsListView.INVALID_POSITION) {
            // No backup is selected
            return;
        }

        AlertDialog.Builder warningDialog = new AlertDialog.Builder(this);

        warningDialog.setMessage(R.string.warning_restore);
        warningDialog.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // SimpleAdapter.getItem returns the row's map from the list passed to it in
                // populateBackupList, which is why this cast is unchecked.
                @SuppressWarnings("unchecked") HashMap<String, String> selected = (HashMap<String, String>) getListView().getAdapter().getItem((int) position);
                if (selected != null) {
                    String backupName = selected.get("backup_filename");
                    Intent intent = new Intent(ImportExportManager.this, RoBackupService.class);
                    intent.setAction("ACTION-RESTORE");
                    intent.putExtra("backup-name", backupName);

                    Toast.makeText(ImportExportManager.this, R.string.alert_restore, Toast.LENGTH_SHORT).show();
                    startService(intent);
                }
            }
        });
        warningDialog.setNegativeButton("No", null);
        warningDialog.show();
    }

    public TextView getRoCount() {
        return roCount;
    }

    public TextView getTechCount() {
        return techCount;
    }

    public TextView getOperationCount() {
        return operationCount;
    }

    public TextView getLocationCount() {
        return locationCount;
    }

    public TextView getCustomfieldCount() {
        return customfieldCount;
    }

    /**
     * Dispatches on the view id and then logs one analytics event for every click. For an unknown
     * id, ITEM_ID is left unset and the event carries only CONTENT_TYPE.
     */
    public void onClick(View v) {
        Bundle params = new Bundle();
        params.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "ButtonSelected");

        switch (v.getId()) {
            case R.id.btnBackup:
                params.putString(FirebaseAnalytics.Param.ITEM_ID, "BackupDb");
                // Checked on every click because the grant can change while the activity is open;
                // without it, a toast is shown and no dialog opens.
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(this, R.string.write_storage_needed, Toast.LENGTH_SHORT).show();
                } else {
                    showBackupDialog();
                }
                break;
            case R.id.btnRestore:
                params.putString(FirebaseAnalytics.Param.ITEM_ID, "RestoreDb");
                // Ask for confirmation before running, if they've selected an item.
                confirmRestore();
                break;
            default:
                FirebaseCrash.report(new Exception("Unknown onClick View"));
        }

        FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(this);
        firebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, params);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo lviMenuInfo;

        try {
            // A menu that did not come from an adapter view has other menu info, so the cast
            // fails; the failure is reported and false is returned so the event is not treated as
            // handled.
            lviMenuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        } catch (ClassCastException e) {
            FirebaseCrash.report(e);
            return false;
        }

        Bundle params = new Bundle();
        params.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "ContextMenuItemSelected");
        // The item's title serves as ITEM_ID, or "Unknown" when it has no title.
        params.putString(FirebaseAnalytics.Param.ITEM_ID, item.getTitle() != null ? item.getTitle().toString() : "Unknown");
        FirebaseAnalytics.getInstance(this).logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, params);

        switch (item.getItemId()) {
            case R.id.delete:
                // Captured as final for the confirmation handler; it indexes the adapter that is
                // current when Yes is pressed.
                final long position = lviMenuInfo.position;

                if (position != AbsListView.INVALID_POSITION) {
                    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                        Toast.makeText(this, R.string.write_storage_needed, Toast.LENGTH_SHORT).show();
                    } else {
                        AlertDialog.Builder deleteDialog = new AlertDialog.Builder(this);

                        deleteDialog.setMessage(R.string.alert_delete_backup);
                        deleteDialog.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                @SuppressWarnings("unchecked")
                                HashMap<String, String> selected = (HashMap<String, String>) getListView().getAdapter().getItem((int) position);
                                if (selected != null) {
                                    String backupName = selected.get("backup_filename");
                                    // Deletion runs here rather than in the service, so the list
                                    // is rebuilt right away instead of waiting for a broadcast.
                                    RoStorageHelper.deleteBackup(backupName);
                                    Toast.makeText(ImportExportManager.this, R.string.backup_deleted, Toast.LENGTH_SHORT).show();
                                    populateBackupList();
                                }
                            }
                        });
                        deleteDialog.setNegativeButton("No", null);
                        deleteDialog.show();
                    }
                }
                // Returns true even when nothing happened (invalid position or no permission), so
                // the delete item always counts as handled.
                return true;
            default:
                return super.onContextItemSelected(item);
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must exist before startCountQueries runs below.
        this.queryHandler = new CountQueryHandler(this);

        setContentView(R.layout.importexportmanager);

        // Get references to the text views.
        this.roCount = (TextView) findViewById(R.id.roCount);
        this.techCount = (TextView) findViewById(R.id.techCount);
        this.operationCount = (TextView) findViewById(R.id.operationCount);
        this.locationCount = (TextView) findViewById(R.id.locationCount);
        this.customfieldCount = (TextView) findViewById(R.id.customfieldCount);

        // A long press on a backup row opens the menu inflated in onCreateContextMenu.
        registerForContextMenu(getListView());

        // Start count queries
        startCountQueries();

        //Get a list of backups
        populateBackupList();

        // Refresh the backup list when a backup service operation completes
        this.backupReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent i) {
                populateBackupList();
            }
        };
        // Only local broadcasts with exactly this action refresh the list.
        IntentFilter backupUpdated = new IntentFilter("com.Ralnoza.RepairOrderManager.BackupServiceOperationCompletion");
        LocalBroadcastManager.getInstance(this).registerReceiver(backupReceiver, backupUpdated);

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Request code 0 is the case handled in onRequestPermissionsResult. The answer arrives
            // later, after the counts and list have already been started.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 0);
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.backuplistcontextmenu, menu);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Unregisters the receiver, whose handler calls into this activity, so
        // LocalBroadcastManager no longer delivers to it after destruction.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(backupReceiver);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Bundle params = new Bundle();
        params.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "Permission");
        switch (requestCode) {
            case 0: {
                // An empty grantResults array, as on a cancelled request, is treated as a denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    params.putString(FirebaseAnalytics.Param.ITEM_ID, "ExternalStorageGranted");
                } else {
                    Toast.makeText(this, R.string.write_storage_needed, Toast.LENGTH_SHORT).show();
                    params.putString(FirebaseAnalytics.Param.ITEM_ID, "ExternalStorageDenied");
                }
                break;
            }
        }
        // Logged for every request code; codes other than 0 get only CONTENT_TYPE.
        FirebaseAnalytics.getInstance(this).logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, params);
    }

    /**
     * Fills in the record counts, holding the activity only through a weak reference.
     */
    private static class CountQueryHandler extends AsyncQueryHandler {
        /**
         * Weak, so pending queries do not keep the activity alive; get() returns null once it has
         * been collected.
         */
        private final WeakReference<ImportExportManager> managerRef;

        /**
         * @param context the activity whose content resolver will handle queries.
         */
        CountQueryHandler(ImportExportManager context) {
            super(context.getContentResolver());
            managerRef = new WeakReference<>(context);
        }

        @Override
        protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
            ImportExportManager manager = managerRef.get();

            // Closes the cursor even when the activity is gone, so an early return never leaves it
            // open.
            if (manager == null || cursor == null) {
                if (cursor != null) {
                    cursor.close();
                }
                return;
            }

            switch (token) {
                case 0:
                    // Locale.US keeps ASCII digits; a cursor with 42 rows shows "42".
                    manager.getRoCount().setText(String.format(Locale.US, "%d", cursor.getCount()));
                    break;
                case 1:
                    manager.getTechCount().setText(String.format(Locale.US, "%d", cursor.getCount()));
                    break;
                case 2:
                    manager.getOperationCount().setText(String.format(Locale.US, "%d", cursor.getCount()));
                    break;
                case 3:
                    manager.getLocationCount().setText(String.format(Locale.US, "%d", cursor.getCount()));
                    break;
                case 4:
                    manager.getCustomfieldCount().setText(String.format(Locale.US, "%d", cursor.getCount()));
                    break;
            }

            // Reached for any token, including ones the switch does not match, so every cursor is
            // closed.
            cursor.close();
        }
    }
}
