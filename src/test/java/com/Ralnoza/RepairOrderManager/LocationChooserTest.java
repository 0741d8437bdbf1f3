/*
 * Tests LocationChooser, LocationEditor and the location picker flow from RoEdit, with coordinates
 * stored as whole numbers of millionths of a degree. start checks that the manifest routes each
 * intent to the expected class before building it. map captures the GoogleMap from the map
 * fragment, and stored reads a location row back as name|latitude|longitude. Map clicks and the
 * add-location menu insert an unnamed row and open an editor on its URI; saving with a name keeps
 * the row, saving without one removes it. A picked marker returns its id to RoEdit, which then
 * shows the name, as RoView does.
 */
package com.Ralnoza.RepairOrderManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class LocationChooserTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void grantLocation() {
        // Every test starts with fine and coarse location granted to the application.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    /**
     * Latitude and longitude are passed as integers in millionths of a degree, for example
     * 40712800 for 40.7128.
     */
    private Uri insertLocation(String name, int latitude, int longitude) {
        ContentValues values = new ContentValues();
        values.put("location_name", name);
        values.put("location_latitude", latitude);
        values.put("location_longitude", longitude);
        return app.getContentResolver().insert(RepairOrderContract.Locations.contentUri, values);
    }

    // Starts the activity the manifest routes the intent to (typed as startActivity types it).
    private <T extends Activity> ActivityController<T> start(Class<T> target, Intent intent) {
        // The copy gets the type the resolver reports, as startActivity would set it, and is used
        // only for resolution; the activity is built from an untouched copy of the original
        // intent.
        Intent typed = new Intent(intent).setDataAndType(intent.getData(), intent.resolveType(app));
        assertEquals(target.getName(), app.getPackageManager().resolveActivity(typed, 0).activityInfo.name);
        ActivityController<T> controller = Robolectric.buildActivity(target, new Intent(intent)).setup();
        RoListFilterTest.settle();
        return controller;
    }

    private static GoogleMap map(LocationChooser chooser) {
        // A one-element array lets the anonymous callback hand back the map; idling the looper
        // delivers the callback, and the result stays null if it never arrives.
        final GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) chooser.getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(
                new OnMapReadyCallback() {
                    @Override
                    public void onMapReady(GoogleMap googleMap) {
                        map[0] = googleMap;
                    }
                });
        ShadowLooper.idleMainLooper();
        return map[0];
    }

    private String stored(Uri location) {
        Cursor cursor = app.getContentResolver().query(location,
                new String[] {"location_name", "location_latitude", "location_longitude"}, null, null, null);
        // Returns null when the URI matches no row, which is how a deleted location shows up.
        String row = cursor.moveToFirst() ? cursor.getString(0) + "|" + cursor.getInt(1) + "|" + cursor.getInt(2) : null;
        cursor.close();
        return row;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void editShowsMarkersAndAMapClickAddsANamedLocation() {
        insertLocation("Yard", 40712800, -74006000);
        LocationChooser chooser = start(LocationChooser.class,
                new Intent(Intent.ACTION_EDIT, RepairOrderContract.Locations.contentUri)).get();
        GoogleMap map = map(chooser);
        assertEquals(1, map.getMarkers().size());
        // The stored 40712800 and -74006000 are divided by one million to place the marker at
        // 40.7128, -74.006.
        assertEquals(40.7128, map.getMarkers().get(0).getPosition().latitude, 1e-9);
        assertEquals(-74.006, map.getMarkers().get(0).getPosition().longitude, 1e-9);

        // The click inserts a row with an empty name at 47606200, -122332100 and starts an edit
        // intent on that row.
        chooser.onMapClick(new LatLng(47.6062, -122.3321));
        Intent edit = shadowOf(chooser).getNextStartedActivity();
        assertEquals(Intent.ACTION_EDIT, edit.getAction());
        assertEquals("|47606200|-122332100", stored(edit.getData()));
        ActivityController<LocationEditor> editor = start(LocationEditor.class, edit);
        // The editor shows the stored integers back as decimal degrees.
        assertEquals("47.6062", text(editor.get(), R.id.textViewLocationLatitude));
        assertEquals("-122.3321", text(editor.get(), R.id.textViewLocationLongitude));
        ((EditText) editor.get().findViewById(R.id.editTextLocationName)).setText("Shop");
        // Leaving for another app and coming back shows the name once.
        editor.pause().stop().restart().resume();
        assertEquals("Shop", text(editor.get(), R.id.editTextLocationName));
        editor.get().findViewById(R.id.buttonSaveLocation).performClick();
        assertTrue(editor.get().isFinishing());
        editor.pause().stop().destroy();
        // After save and teardown the row holds the typed name with the clicked coordinates.
        assertEquals("Shop|47606200|-122332100", stored(edit.getData()));

        // A second click whose editor is left with no name leaves no row behind.
        chooser.onMapClick(new LatLng(47.0, -122.0));
        edit = shadowOf(chooser).getNextStartedActivity();
        editor = start(LocationEditor.class, edit);
        editor.get().findViewById(R.id.buttonSaveLocation).performClick();
        editor.pause().stop().destroy();
        assertEquals(null, stored(edit.getData()));

        // Save hands back the location's URI at once.
        chooser.onMapClick(new LatLng(46.0, -121.0));
        edit = shadowOf(chooser).getNextStartedActivity();
        editor = start(LocationEditor.class, edit);
        ((EditText) editor.get().findViewById(R.id.editTextLocationName)).setText("Lot");
        editor.get().findViewById(R.id.buttonSaveLocation).performClick();
        // The result URI is read before any pause or destroy, so the save click itself must set
        // it.
        assertEquals(edit.getData(), shadowOf(editor.get()).getResultIntent().getData());
    }

    @Test
    public void addLocationInsertsAtTheLastKnownFix() {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(45.5);
        fix.setLongitude(-122.25);
        fix.setTime(System.currentTimeMillis());
        // The shadow LocationManager reports this fix as the last known GPS location before the
        // chooser starts.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        LocationChooser chooser = start(LocationChooser.class,
                new Intent(Intent.ACTION_EDIT, RepairOrderContract.Locations.contentUri)).get();

        assertTrue(shadowOf(chooser).clickMenuItem(R.id.addLocation));
        Intent edit = shadowOf(chooser).getNextStartedActivity();
        assertEquals(Intent.ACTION_EDIT, edit.getAction());
        // 45.5 and -122.25 times one million give 45500000 and -122250000 in the inserted row.
        assertEquals("|45500000|-122250000", stored(edit.getData()));

        // After a suspended connection, new fixes still arrive.
        chooser.onConnectionSuspended(1);
        Location moved = new Location(fix);
        moved.setLatitude(46.5);
        // The moved fix is delivered through the shadow LocationManager; the next add must use
        // latitude 46.5, stored as 46500000.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(moved);
        ShadowLooper.idleMainLooper();
        assertTrue(shadowOf(chooser).clickMenuItem(R.id.addLocation));
        assertEquals("|46500000|-122250000", stored(shadowOf(chooser).getNextStartedActivity().getData()));
    }

    @Test
    public void pickedMarkerIsStoredOnTheOrderAndShownByName() {
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean(app.getString(R.string.settings_behavior_getlocation_key), true).commit();
        insertLocation("Yard", 40712800, -74006000);
        // The Shop location's id is parsed from its URI's last segment, to compare with the
        // picker's result.
        long shop = Long.parseLong(insertLocation("Shop", 47606200, -122332100).getLastPathSegment());
        ContentValues values = new ContentValues();
        values.put("ronumber", "1001");
        Uri order = app.getContentResolver().insert(RepairOrderContract.RepairOrders.contentUri, values);

        // RoEdit opens the picker when the maps library is on the device and location is on.
        PackageInfo maps = new PackageInfo();
        maps.packageName = "com.google.android.maps";
        shadowOf(app.getPackageManager()).installPackage(maps);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        ActivityController<RoEdit> roEdit = start(RoEdit.class, new Intent(Intent.ACTION_EDIT, order));
        roEdit.get().findViewById(R.id.btnRoLocationChange).performClick();
        Intent pick = shadowOf(roEdit.get()).getNextStartedActivity();
        // RoEdit is paused as if covered by the picker, and resumed only after the result is
        // delivered.
        roEdit.pause();

        LocationChooser chooser = start(LocationChooser.class, pick).get();
        Marker shopMarker = null;
        for (Marker marker : map(chooser).getMarkers()) {
            // The Shop marker is found by exact latitude, its 47606200 read back as 47.6062.
            if (marker.getPosition().latitude == 47.6062) {
                shopMarker = marker;
            }
        }
        // In pick mode a marker tap ends the chooser at once, with RESULT_OK and the picked row's
        // id in the location_id extra.
        assertTrue(chooser.onMarkerClick(shopMarker));
        assertTrue(chooser.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(chooser).getResultCode());
        Intent result = shadowOf(chooser).getResultIntent();
        assertEquals(shop, result.getLongExtra("location_id", -1));

        // The pick result is handed to RoEdit by hand, and resuming shows the name; RoView opened
        // afterwards also shows Shop, so the id was saved on the order.
        shadowOf(roEdit.get()).receiveResult(pick, Activity.RESULT_OK, result);
        roEdit.resume();
        assertEquals("Shop", text(roEdit.get(), R.id.roLocationTextView));
        RoView view = start(RoView.class, new Intent(Intent.ACTION_VIEW, order)).get();
        assertEquals("Shop", text(view, R.id.roLocationView));
    }
}
