/*
 * Lists the custom fields sorted by name, loaded by a CursorLoader from the custom fields content
 * URI into a CustomFieldCursorAdapter. The hosting activity's intent action decides what a tap
 * does: ACTION_EDIT opens the editor for that row, ACTION_PICK returns the row URI as the
 * activity's result, and other actions do nothing. A long press offers edit and delete, and delete
 * asks for confirmation first. The adapter has to exist before the loader starts, because the
 * loader callbacks hand it cursors.
 */
package com.Ralnoza.RepairOrderManager;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.google.firebase.analytics.FirebaseAnalytics;

public class CustomFieldsChooserFragment extends ListFragment implements LoaderManager.LoaderCallbacks<Cursor>
{
    // Projection for query
    private static final String[] PROJECTION =
    {
            "_id",
            "field_name",
            "field_type",
    };

    // Adapter that maps custom field rows to the list.
    private CustomFieldCursorAdapter adapter;

    // Defines a static integer to identify the loader.
    private static final int FIELD_NAME_LOADER = 0;

    // Defines the View layout to inflate.
    private static final int MAIN_LAYOUT = R.layout.customfieldschooserfragment;

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(MAIN_LAYOUT, container, false);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args)
    {
        switch (id)
        {
            case FIELD_NAME_LOADER:

                CursorLoader cursorLoader = new CursorLoader(getActivity());
                cursorLoader.setUri(RepairOrderContract.CustomFields.contentUri);
                cursorLoader.setProjection(PROJECTION);
                cursorLoader.setSortOrder("field_name asc");
                return cursorLoader;
            default:
                // Only FIELD_NAME_LOADER is started by this fragment, so any other id is rejected.
                throw new IllegalArgumentException("id: " + id);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        switch (loader.getId())
        {
            case FIELD_NAME_LOADER:
                // Dropping the cursor on reset stops the adapter from using data the loader is
                // releasing.
                adapter.changeCursor(null);
                return;
            default:
                throw new IllegalArgumentException("id: " + loader.getId());
        }
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        switch (loader.getId())
        {
            case FIELD_NAME_LOADER:
                // Each new result from the loader arrives here and replaces the previous cursor.
                adapter.changeCursor(data);
                return;
            default:
                throw new IllegalArgumentException("id: " + loader.getId());
        }
    }

    public void onListItemClick(ListView l, View v, int position, long id)
    {
        super.onListItemClick(l, v, position, id);
        Intent intent = getActivity().getIntent();
        // id is the row id the adapter reports for the tapped item, appended to the content URI to
        // address that field.
        if (Intent.ACTION_EDIT.equals(intent.getAction())) {
            startActivity(new Intent(Intent.ACTION_EDIT, ContentUris.withAppendedId(RepairOrderContract.CustomFields.contentUri, id)));
        } else if (Intent.ACTION_PICK.equals(intent.getAction())) {
            // The picked field's URI travels as the result intent's data with ACTION_PICK as its
            // action, and the activity finishes so the caller receives it.
            getActivity().setResult(Activity.RESULT_OK, new Intent(Intent.ACTION_PICK, ContentUris.withAppendedId(RepairOrderContract.CustomFields.contentUri, id)));
            getActivity().finish();
        }
    }

    public boolean onContextItemSelected(MenuItem item) {
        Bundle param = new Bundle();
        param.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "ContextMenuItemSelected");
        param.putString(FirebaseAnalytics.Param.ITEM_ID, (item.getTitle() != null) ? item.getTitle().toString() :
                "Unknown");
        FirebaseAnalytics.getInstance(getContext()).logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, param);

        AdapterView.AdapterContextMenuInfo info;
        // The menu info is cast defensively; anything other than AdapterContextMenuInfo makes the
        // method return false without acting.
        try {
            info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        } catch (ClassCastException e) {
            AppLog.log(Log.ERROR, "CustomFieldsChooser", "Bad MenuInfo Received");
            return false;
        }
        if (info != null) {
            // info.id is the row id of the long-pressed item, used the same way as in
            // onListItemClick.
            final Uri uri = ContentUris.withAppendedId(RepairOrderContract.CustomFields.contentUri, info.id);
            switch (item.getItemId()) {
                case R.id.EditCustomField:
                    startActivity(new Intent(Intent.ACTION_EDIT, uri));
                    return true;
                case R.id.DeleteCustomField:
                    new AlertDialog.Builder(getActivity()).setMessage(R.string.dialog_delete_customfield_message).setCancelable(true).setPositiveButton(R.string.dialog_yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // The row is deleted only when the positive button is pressed; uri is
                            // final so the listener can capture it.
                            getActivity().getContentResolver().delete(uri, null, null);
                        }
                    }).setNegativeButton(R.string.dialog_no, null).create().show();
                    return true;
                default:
                    return super.onContextItemSelected(item);
            }
        }
        // Reached when the menu carries no info, so no row can be addressed.
        AppLog.log(Log.ERROR, "CustomFieldsChooser", "Failed to retrieve URI due to bad AdapterInfo");
        return false;
    }

    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The adapter starts with no cursor and is created before initLoader, since initLoader can
        // deliver an existing result to onLoadFinished right away.
        adapter = new CustomFieldCursorAdapter(getActivity(), null, R.layout.customfieldrowlayout);
        getActivity().getSupportLoaderManager().initLoader(FIELD_NAME_LOADER, null, this);
        setListAdapter(adapter);
        // Enables long-press menus on list rows, built in onCreateContextMenu.
        registerForContextMenu(getListView());
    }

    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        getActivity().getMenuInflater().inflate(R.menu.customfieldcontextmenu, menu);
    }
}
