/*
 * Inserts one technician and opens the chooser with a pick intent. It then adds a second name
 * through the add dialog and picks it. Finally it reads the returned URI back from the provider to
 * check that it names the technician just added.
 */
package com.Ralnoza.RepairOrderManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class TechnicianChooserTest {

    /**
     * Each adapter row is a TextView; names are joined with ';', so two rows read "Alex;Sam;".
     */
    private static String names(ListView list) {
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            names.append(((TextView) list.getAdapter().getView(i, null, list)).getText()).append(';');
        }
        return names.toString();
    }

    @Test
    public void pickListsAddsAndReturnsATechnician() {
        Application app = RuntimeEnvironment.getApplication();
        ContentValues values = new ContentValues();
        values.put("technician_name", "Sam");
        app.getContentResolver().insert(RepairOrderContract.Technicians.contentUri, values);

        // The intent RoEdit and RoListFilter send, routed by the manifest as startActivity types it.
        Intent pick = new Intent(Intent.ACTION_PICK, RepairOrderContract.Technicians.contentUri);
        // resolveType asks the provider for the URI's MIME type, so the lookup matches as the
        // started intent would.
        assertEquals(TechnicianChooser.class.getName(), app.getPackageManager().resolveActivity(
                new Intent(pick).setDataAndType(pick.getData(), pick.resolveType(app)), 0).activityInfo.name);
        TechnicianChooser chooser = Robolectric.buildActivity(TechnicianChooser.class, pick).setup().get();
        ListView list = chooser.findViewById(android.R.id.list);
        assertEquals("Sam;", names(list));

        chooser.findViewById(R.id.fab).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) shadowOf(dialog).getView()).setText("Alex");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling the main looper lets the list refresh after the insert before it is read.
        ShadowLooper.idleMainLooper();
        // The new name appears at the top, at position 0.
        assertEquals("Alex;Sam;", names(list));

        list.performItemClick(null, 0, list.getItemIdAtPosition(0));
        assertTrue(chooser.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(chooser).getResultCode());
        // The result's data is a URI for the picked row; querying it for technician_name must give
        // Alex, the name added, not Sam.
        Uri picked = shadowOf(chooser).getResultIntent().getData();
        Cursor cursor = app.getContentResolver().query(picked, new String[] {"technician_name"}, null, null, null);
        assertTrue(cursor.moveToFirst());
        assertEquals("Alex", cursor.getString(0));
        cursor.close();
    }
}
