/*
 * Shows the operations from the launching intent's content URI as an expandable list. Depending on
 * the intent action, the user can tick several (ACTION_PICK), return on the first tap
 * (ACTION_GET_CONTENT), or open each operation for editing. Ticked ids live in selectedIds:
 * onCreate seeds them from the "linedesc" extra, child clicks add and remove them, and requery,
 * which runs on every resume, copies them onto the rows of a newly built adapter.
 * finishWithSelection reads the ticks back from the adapter and returns them as a "[3, 7]"-style
 * string in "included_operations", the same format onCreate parses. Add and the context menu's
 * edit and delete work on row URIs built from the list URI plus the operation id.
 */
package com.Ralnoza.RepairOrderManager;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ExpandableListActivity;
import android.content.ContentUris;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.text.TextUtils;
import android.util.Log;
import android.view.ContextMenu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckedTextView;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crash.FirebaseCrash;

import java.util.ArrayList;

public class OperationChooser extends ExpandableListActivity implements View.OnClickListener {

    /**
     * Projection passed to the query in requery; the sort order there names operation_shortname,
     * which must stay among these columns.
     */
    private static final String[] operationColumns = { BaseColumns._ID, "operation_longname",
            "operation_shortname", "operation_hours",
            "operation_group" };
    /**
     * Ids of ticked operations. Each requery builds a new adapter, so ticks are restored from this
     * list. At finish time the adapter's selected flags are read instead, and this list is rebuilt
     * from them.
     */
    private ArrayList<Long> selectedIds;

    /**
     * Only Log.WARN and Log.ERROR reach a matching case, so the VERBOSE call in
     * finishWithSelection writes nothing.
     */
    private static void logMessage(int loglevel, String message) {
        // only warnings and errors are logged
        if (loglevel >= Log.WARN) {
            switch (loglevel) {
                case Log.ERROR:
                    Log.e("OperationChooser", message);
                    break;
                case Log.VERBOSE:
                    Log.v("OperationChooser", message);
                    break;
                case Log.DEBUG:
                    Log.d("OperationChooser", message);
                    break;
                case Log.WARN:
                    Log.w("OperationChooser", message);
                    break;
                case Log.INFO:
                    Log.i("OperationChooser", message);
                    break;
            }
        }
    }

    private void finishWithSelection() {
        ExpandableListAdapter adapter = getExpandableListAdapter();
        // Cleared and rebuilt from each row's selected flag, so the result matches what is ticked
        // on screen rather than the history of clicks.
        selectedIds.clear();
        for (int groupCount = 0; groupCount < adapter.getGroupCount(); groupCount++) {
            for (int childCount = 0; childCount < adapter.getChildrenCount(groupCount); childCount++) {
                Operation foundOperation = (Operation) adapter.getChild(groupCount, childCount);
                if (foundOperation != null) {
                    if (foundOperation.isSelected()) {
                        selectedIds.add(foundOperation.id);
                    }
                }
            }

        }
        // With nothing ticked the extra is not written, yet RESULT_OK is still returned.
        // ArrayList.toString turns ids 3 and 7 into "[3, 7]".
        if (!selectedIds.isEmpty()) {
            logMessage(Log.VERBOSE, "Returning Operations: " + selectedIds.toString());
            getIntent().putExtra("included_operations", selectedIds.toString());
        }
        // Returns the launching intent itself, so its data URI and the extras it arrived with go
        // back to the caller as well.
        setResult(Activity.RESULT_OK, getIntent());
        finish();
    }

    /**
     * The launching intent's action decides the behaviour. PICK toggles the tapped row in place
     * and keeps selectedIds in step, GET_CONTENT toggles it and returns at once, and any other
     * action opens the operation for editing. Each path logs one analytics event, and the click is
     * always consumed.
     */
    @Override
    public boolean onChildClick(ExpandableListView expandableListView, View view, int groupPosition, int childPosition, long id) {
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "ButtonSelected");
        String action = getIntent().getAction();
        Operation operationBean = (Operation) getExpandableListAdapter().getChild(groupPosition, childPosition);
        // The row URI is the list URI with the operation id appended, so id 12 gives ".../12";
        // only the edit branch uses it.
        Uri operationToSelect = ContentUris.withAppendedId(getIntent().getData(), operationBean.id);
        if (Intent.ACTION_PICK.equals(action)) {
            bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "OperationChildPick");
            operationBean.setSelected(!operationBean.isSelected());
            // Kept in selectedIds too, so the rebuild on resume keeps the tick.
            if (operationBean.isSelected()) {
                selectedIds.add(operationBean.id);
            } else {
                selectedIds.remove(operationBean.id);
            }
            // The checkbox on the tapped view is set directly, so the adapter is not rebuilt for a
            // tap.
            CheckedTextView operationName = (CheckedTextView) view.findViewById(R.id.operationRowChecked);
            operationName.setChecked(operationBean.isSelected());
        } else if (Intent.ACTION_GET_CONTENT.equals(action)) {
            bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "OperationChildGetContent");
            // Toggling before finishWithSelection makes the tapped row count, together with any
            // rows already ticked from linedesc.
            operationBean.setSelected(!operationBean.isSelected());
            finishWithSelection();
        } else {
            bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "OperationChildEdit");
            startActivity(new Intent(Intent.ACTION_EDIT, operationToSelect));
        }
        FirebaseAnalytics.getInstance(this).logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
        return true;
    }

    /**
     * Save returns the ticks. Add sends ACTION_INSERT on the list URI, and the list shows the new
     * row after requery runs when this activity resumes.
     */
    @Override
    public void onClick(View view) {
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "ButtonSelected");
        switch (view.getId()) {
            case (R.id.btnSave):
                bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "SaveOperationList");
                finishWithSelection();
                break;
            case (R.id.btnAdd):
                startActivity(new Intent(Intent.ACTION_INSERT, getIntent().getData()));
                bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "AddOperation");
                break;
            default:
                logMessage(Log.ERROR, "Unknown click received: " + view.getId());
                break;
        }
        FirebaseAnalytics.getInstance(this).logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
    }

    /**
     * Analytics is logged before the menu is resolved, so ignored or failed selections are counted
     * too. Only child rows carry an operation; a long-press on a group header leaves operationBean
     * null, and the item is consumed with an error log.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "ContextMenuItemSelected");
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, menuItem.getTitle() != null ? menuItem.getTitle().toString() : "Unknown");
        FirebaseAnalytics.getInstance(this).logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
        Operation operationBean = null;
        try {
            ExpandableListView.ExpandableListContextMenuInfo menuInfo = (ExpandableListView.ExpandableListContextMenuInfo) menuItem.getMenuInfo();
            if (menuInfo != null) {
                if (ExpandableListView.getPackedPositionType(menuInfo.packedPosition) == ExpandableListView.PACKED_POSITION_TYPE_CHILD) {
                    int groupPos = ExpandableListView.getPackedPositionGroup(menuInfo.packedPosition);
                    int childPos = ExpandableListView.getPackedPositionChild(menuInfo.packedPosition);
                    operationBean = (Operation) getExpandableListAdapter().getChild(groupPos, childPos);
                }
            }
            if (operationBean != null) {
                // Declared final so the delete dialog's listener can still use it after this
                // method has returned.
                final Uri operationUri = ContentUris.withAppendedId(getIntent().getData(), operationBean.id);

                switch (menuItem.getItemId()) {
                    case (R.id.EditOperationList):
                        startActivity(new Intent(Intent.ACTION_EDIT, operationUri));
                        return true;

                    case (R.id.DeleteOperationList):
                        // Deletion waits for the Yes button. requery then rebuilds the list, and
                        // the remaining ticks come back from selectedIds.
                        AlertDialog alert = new AlertDialog.Builder(this).setMessage(R.string.dialog_delete_operation_message).setCancelable(true).
                                setPositiveButton(R.string.dialog_yes, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        getContentResolver().delete(operationUri, null, null);
                                        requery();
                                    }
                                }).setNegativeButton(R.string.dialog_no, null).create();
                        alert.show();
                        return true;
                }
            } else {
                logMessage(Log.ERROR, "Failed to retrieve URI due to bad OperationChildBean");
                return true;
            }

        } catch (ClassCastException ex) {
            // A menuInfo of another type ends up here; it is reported and the item is consumed.
            logMessage(Log.ERROR, "Bad MenuInfo Received");
            FirebaseCrash.report(ex);
            return true;
        }

        // Reached only for menu ids other than edit and delete on a child row.
        return super.onContextItemSelected(menuItem);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.operationchooserlayout);
        // Must exist before the extras are parsed below and before onResume calls requery.
        selectedIds = new ArrayList<Long>();
        if (getIntent() != null) {
            if (getIntent().getData() == null) {
                // Without a data URI the chooser falls back to the whole operations table, and
                // every query and row URI builds on that.
                getIntent().setData(RepairOrderContract.Operations.contentUri);
            }
        }

        // A long-press on a row opens the menu inflated in onCreateContextMenu.
        registerForContextMenu(getExpandableListView());

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            String lineDescription = extras.getString("linedesc");
            String[] selectedIdsA;
            // linedesc uses the format finishWithSelection writes: "[3, 7]" loses its brackets to
            // become "3, 7" and splits on ", " into 3 and 7. "[]" has length 2 and is skipped.
            if (!TextUtils.isEmpty(lineDescription)) {
                if (lineDescription.length() > 2) {
                    try {
                        selectedIdsA = lineDescription.substring(1, lineDescription.length() - 1).split(", ");
                        for (String foundID : selectedIdsA) {
                            Long thisId = Long.parseLong(foundID);
                            selectedIds.add(thisId);
                        }
                    } catch (NumberFormatException ex) {
                        // A bad entry ends the parsing: ids before it are kept and later ones are
                        // dropped, so "[3, x, 7]" keeps only 3.
                        logMessage(Log.ERROR, "Invalid Operation Id saved: " + ex.getMessage());
                        FirebaseCrash.report(ex);
                    }
                }
            }
        }
        findViewById(R.id.btnAdd).setOnClickListener(this);
        findViewById(R.id.btnSave).setOnClickListener(this);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);
        final MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.operationcontextmenu, menu);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshing here picks up rows that were added, edited or deleted in other activities.
        requery();
    }

    // Runs on every resume and after each confirmed delete; the cursor is closed once read.
    private void requery() {
        boolean actionEdit;
        Cursor cursor = null;
        ExpandableListAdapter adapter;
        try {
            cursor = getContentResolver().query(getIntent().getData(), operationColumns, null, null, "operation_shortname asc");
            // The adapter is told whether the chooser was opened with ACTION_EDIT.
            actionEdit = Intent.ACTION_EDIT.equals(getIntent().getAction());
            adapter = new OperationExpandableAdapter(this, cursor, actionEdit);
            // Restores ticks: each row whose id is in selectedIds is marked selected, so choices
            // made before leaving the screen or before a delete survive the new adapter.
            for (int groupCount = 0; groupCount < adapter.getGroupCount(); groupCount++) {
                for (int childCount = 0; childCount < adapter.getChildrenCount(groupCount); childCount++) {
                    Operation foundOperation = (Operation) adapter.getChild(groupCount, childCount);
                    if (foundOperation != null) {
                        if (selectedIds.contains(foundOperation.id))
                            foundOperation.setSelected(true);
                    }
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        setListAdapter(adapter);
    }
}
