/*
 * Shows the stored locations as markers on a Google map and lets the user pick one (ACTION_PICK)
 * or add and edit them (ACTION_EDIT). Loader 0 reads every row of the Locations table into
 * `locations`. Each finished load, each connection and each granted permission requests the map
 * again, and onMapReady clears it and redraws all markers from that list, mapping each marker back
 * to its record. The Play services client is connected in onStart and disconnected in onStop.
 * While connected it keeps `lastLocation` current, which is used to centre the camera and for the
 * add-location menu item. The `resolvingError` flag and the camera position are saved and restored
 * across recreation.
 */
package com.Ralnoza.RepairOrderManager;

import android.Manifest;
import android.app.Dialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.database.Cursor;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;
import java.util.HashMap;

import static android.content.pm.PackageManager.PERMISSION_GRANTED;

/**
 * LocationChooser lets user choose a location using a Map.
 * Layout: R.layout.locationchooser<br />
 * Actions:
 * <ul>
 *     <li>{@link android.content.Intent#ACTION_EDIT ACTION_EDIT}</li>
 *     <li>{@link android.content.Intent#ACTION_PICK ACTION_PICK}</li>
 * </ul>
 */
public class LocationChooser extends AppCompatActivity implements
        LoaderManager.LoaderCallbacks<Cursor>,
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener,
        LocationListener,
        GoogleMap.OnMapClickListener,
        GoogleMap.OnMarkerClickListener,
        OnMapReadyCallback {

    // Log tag
    private static final String TAG = "LocationChooser";

    // Request code to use when launching the resolution activity
    private static final int REQUEST_RESOLVE_ERROR = 1001;
    // Unique tag for the error dialog fragment
    private static final String DIALOG_ERROR = "errordialog";
    // Bool to track whether the app is already resolving an error
    private boolean resolvingError = false;

    /**
     * Records from the latest load, in name order. They are refilled in onLoadFinished and read by
     * onMapReady to place the markers.
     */
    private final ArrayList<LocationRecord> locations = new ArrayList<>();
    /**
     * Links each marker on the current map to its record so onMarkerClick can find the row id. It
     * is refilled whenever onMapReady redraws and emptied on loader reset.
     */
    private final HashMap<Marker, LocationRecord> markers = new HashMap<>();
    private GoogleMap map;
    /**
     * Latest device fix, taken from getLastLocation on connect and then from each update. While it
     * is null the camera is not moved and the add-location menu item inserts nothing.
     */
    private Location lastLocation;
    private GoogleApiClient googleApiClient;
    private LocationRequest locationRequest;
    /**
     * Camera from saved state, or captured on save. When it is set, onMapReady jumps to it instead
     * of centring on lastLocation.
     */
    private CameraPosition cameraPosition;

    /* Creates a dialog for an error message */
    private void showErrorDialog(int errorCode) {
        // Create a fragment for the error dialog
        ErrorDialogFragment dialogFragment = new ErrorDialogFragment();
        // Pass the error that should be displayed
        Bundle args = new Bundle();
        // The key "dialog_error" must match the one read in ErrorDialogFragment.onCreateDialog.
        args.putInt("dialog_error", errorCode);
        dialogFragment.setArguments(args);
        dialogFragment.show(getSupportFragmentManager(), DIALOG_ERROR);
    }

    /**
     * Shows the Play services error dialog for the code passed in its arguments. On dismiss it
     * clears the activity's resolvingError flag so a later connection failure is handled again.
     * The cast in onDismiss needs the fragment to be hosted by LocationChooser.
     */
    public static class ErrorDialogFragment extends DialogFragment {

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Get the error code and retrieve the appropriate dialog
            int errorCode = getArguments().getInt("dialog_error");
            // REQUEST_RESOLVE_ERROR is the request code for any resolution the dialog starts, so
            // its result comes back to onActivityResult.
            return GoogleApiAvailability.getInstance().getErrorDialog(getActivity(), errorCode,
                    REQUEST_RESOLVE_ERROR);
        }

        @Override
        public void onDismiss(DialogInterface dialog) {
            ((LocationChooser) getActivity()).clearResolvingError();
        }
    }

    /**
     * Asks for high-accuracy updates about every 10 s and accepts them as often as every 5 s. Both
     * startLocationUpdates and onConnected use this request.
     */
    private void createLocationRequest() {
        locationRequest = new LocationRequest();
        locationRequest.setInterval(10000L);
        locationRequest.setFastestInterval(5000L);
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
    }

    /**
     * Runs from onCreate, before onStart connects, so locationRequest is already set when
     * onConnected requests updates with it.
     */
    private synchronized void buildGoogleApiClient() {
        AppLog.log(Log.INFO, this, "buildGoogleApiClient");
        googleApiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();
        createLocationRequest();
    }

    private void startLocationUpdates() {
        // Changing the location updates requires location permission
        if ((ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PERMISSION_GRANTED)
                || (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PERMISSION_GRANTED)) {
            // Updates go to onLocationChanged, which only stores them in lastLocation.
            LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient, locationRequest, this);
        }
    }

    /**
     * Called from ErrorDialogFragment when the dialog is dismissed.
     */
    private void clearResolvingError() {
        resolvingError = false;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
        // Only loader id 0 is defined, and it is the id onCreate passes to initLoader.
        switch (id) {
            case 0:
                CursorLoader cursorLoader = new CursorLoader(this);
                cursorLoader.setUri(RepairOrderContract.Locations.contentUri);
                // Sorting here is what keeps `locations` in name order.
                cursorLoader.setSortOrder("location_name asc");
                return cursorLoader;
            default:
                // An invalid id was passed in
                throw new IllegalArgumentException("id = " + id);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        switch (loader.getId()) {
            case 0:
                locations.clear();
                markers.clear();
                break;
            default:
                // An invalid id was passed in
                throw new IllegalArgumentException("id = " + android.R.attr.id);
        }
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        switch (loader.getId()) {
            case 0:
                // Clearing first makes a reload replace the list instead of appending to it. A
                // null or empty cursor leaves the list empty.
                locations.clear();
                if (cursor != null) {
                    if ((cursor.moveToFirst())) {
                        do {
                            String name = cursor.getString(
                                    cursor.getColumnIndexOrThrow("location_name"));
                            // Coordinates are stored as integer degrees × 1E6, as written by
                            // onMapClick and the add-location item. For example, 45.123456° is
                            // stored as 45123456. Note that LocationRecord takes latitude first,
                            // unlike the read order here.
                            int longitude = cursor.getInt(
                                    cursor.getColumnIndexOrThrow("location_longitude"));
                            int latitude = cursor.getInt(
                                    cursor.getColumnIndexOrThrow("location_latitude"));
                            long id = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
                            LocationRecord location = new LocationRecord(latitude, longitude, name, id);
                            locations.add(location);
                        } while (cursor.moveToNext());
                    }
                }
                // Each load requests the map again so onMapReady redraws the markers from the new
                // list. Without the map fragment nothing is drawn.
                SupportMapFragment supportMapFragment
                        = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
                if (supportMapFragment != null) {
                    supportMapFragment.getMapAsync(this);
                }
                break;
            default:
                // An invalid id was passed in
                throw new IllegalArgumentException("id = " + android.R.attr.id);
        }
    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
        // Only one resolution runs at a time. The flag is cleared by onActivityResult, by
        // dismissing the error dialog, or when the resolution intent cannot be sent.
        if (!resolvingError) {
            if (result.hasResolution()) {
                try {
                    resolvingError = true;
                    // Opens the Play services resolution screen. Its result arrives in
                    // onActivityResult, which reconnects on RESULT_OK.
                    result.startResolutionForResult(this, REQUEST_RESOLVE_ERROR);
                } catch (IntentSender.SendIntentException e) {
                    // There was an error with the resolution intent. Try again.
                    resolvingError = false;
                    googleApiClient.connect();
                }
            } else {
                // Show dialog using GoogleApiAvailability.getErrorDialog()
                showErrorDialog(result.getErrorCode());
                // The flag is set so that failures arriving while the dialog is shown are ignored
                // until it is dismissed.
                resolvingError = true;
            }
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        // Only caches the fix and does not move the camera. Updates therefore affect the
        // add-location item and any later onMapReady.
        lastLocation = location;
    }

    @Override
    public void onConnected(Bundle bundle) {
        // The last known location and location updates require both permissions
        if ((ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PERMISSION_GRANTED)
                && (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PERMISSION_GRANTED)) {
            // This may be null when no fix is known yet, in which case onMapReady leaves the
            // camera alone.
            lastLocation = LocationServices.FusedLocationApi.getLastLocation(googleApiClient);
            LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient, locationRequest, this);
            // The map is requested again after the fix is read so onMapReady can centre on it.
            SupportMapFragment supportMapFragment
                    = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
            if (supportMapFragment != null) {
                supportMapFragment.getMapAsync(this);
            }
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // The map is kept so onSaveInstanceState can read its camera.
        map = googleMap;
        if ((ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PERMISSION_GRANTED)
                || (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PERMISSION_GRANTED)) {
            // onMapReady may run several times (after each load, connection or permission grant),
            // so every marker and the marker map are rebuilt from scratch each time.
            googleMap.clear();

            markers.clear();
            for (final LocationRecord locationRecord: locations) {
                final MarkerOptions geo = new MarkerOptions().position(
                        new LatLng(locationRecord.getLatitude(), locationRecord.getLongitude()));
                Marker marker = googleMap.addMarker(geo);
                markers.put(marker, locationRecord);
            }

            // A saved camera takes priority over the current fix, so recreation keeps the user's
            // view. Otherwise the camera animates to the fix at zoom 15.
            if (cameraPosition != null) {
                googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
            } else if (lastLocation != null) {
                googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(
                        new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude()), 15));
            }

            // Showing the my-location layer needs a location permission, which is why this sits
            // inside the check.
            googleMap.setMyLocationEnabled(true);
            googleMap.getUiSettings().setMyLocationButtonEnabled(true);
            googleMap.getUiSettings().setZoomControlsEnabled(true);
            googleMap.setOnMapClickListener(this);
            googleMap.setOnMarkerClickListener(this);
        } else {
            // Request code 0 is handled in onRequestPermissionsResult, which requests the map
            // again on a grant.
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                            Manifest.permission.ACCESS_COARSE_LOCATION}, 0);
        }
    }

    @Override
    public void onMapClick(LatLng latLng) {
        // Taps on empty map space create rows only in edit mode. In pick mode they do nothing.
        if (Intent.ACTION_EDIT.equals(getIntent().getAction())) {
            Bundle bundle = new Bundle();
            bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "ButtonSelected");
            bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "LocationMapClick");
            FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
            mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);

            ContentValues values = new ContentValues();
            // Degrees are scaled by 1E6 and truncated to int, so 45.1234567 is stored as 45123456.
            // The row is inserted without a name; LocationEditor deletes a row whose name is left
            // empty when it finishes.
            values.put("location_latitude", (int) (latLng.latitude * 1E6));
            values.put("location_longitude", (int) (latLng.longitude * 1E6));

            Uri uri = getContentResolver().insert(RepairOrderContract.Locations.contentUri, values);
            if (uri != null) {
                // Opens the new row for editing through ACTION_EDIT on the URI returned by the
                // insert.
                startActivity(new Intent(Intent.ACTION_EDIT, uri));
            } else {
                AppLog.log(Log.ERROR, TAG, "Failed to insert row into locations");
            }
        }
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        final Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "ButtonSelected");
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "LocationMarker");
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);

        // With no markers drawn (before the first draw or after a reset) nothing can match. The
        // method returns false so the map keeps its default marker behaviour.
        if (!markers.isEmpty()) {
            // A marker without a record, or a tap under any other action, falls through to false.
            final LocationRecord locationRecord = markers.get(marker);
            if (locationRecord != null) {
                if (Intent.ACTION_EDIT.equals(getIntent().getAction())) {
                    // Intent.ACTION_EDIT: edit the marker properties
                    startActivity(new Intent(Intent.ACTION_EDIT,
                            ContentUris.withAppendedId(RepairOrderContract.Locations.contentUri, locationRecord.getId())));
                    return true;
                } else if (Intent.ACTION_PICK.equals(getIntent().getAction())) {
                    // Intent.ACTION_PICK: return the chosen location to the caller
                    setResult(RESULT_OK, new Intent().putExtra("location_id", locationRecord.getId()));
                    finish();
                    // return true so that no info window appears
                    return true;
                }
            }
        }

        // Does not handle this event
        return false;
    }

    @Override
    public void onConnectionSuspended(int i) {
        // Re-issues the update request with the same client and request. This happens only if
        // either location permission is granted.
        startLocationUpdates();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only resolution results are handled here, and resolvingError is cleared whether or not
        // the resolution succeeded.
        if (requestCode == REQUEST_RESOLVE_ERROR) {
            resolvingError = false;
            if (resultCode == RESULT_OK) {
                // Make sure the app is not already connected or attempting to connect
                if (!googleApiClient.isConnected() && !googleApiClient.isConnecting()) {
                    googleApiClient.connect();
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before later callbacks look up the R.id.map fragment.
        setContentView(R.layout.locationchooser);
        // The client is built before initLoader and before onStart calls connect on it.
        buildGoogleApiClient();

        // Initialize the loader for the locations shown on the map.
        getSupportLoaderManager().initLoader(0, null, LocationChooser.this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.locationchooseroptionmenu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Log the user interaction
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "OptionMenuItemSelected");
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID,
                (item.getTitle() != null) ? item.getTitle().toString() : "Unknown");
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);

        // Handle item selection
        switch (item.getItemId()) {
            case R.id.addLocation:
                // Without a fix the item is consumed but no row is inserted.
                if (lastLocation != null) {
                    ContentValues values = new ContentValues();
                    // Uses the same × 1E6 integer scaling as onMapClick, then opens the new row
                    // for editing.
                    values.put("location_latitude", (int) (lastLocation.getLatitude() * 1E6));
                    values.put("location_longitude", (int) (lastLocation.getLongitude() * 1E6));

                    Uri uri = getContentResolver().insert(RepairOrderContract.Locations.contentUri, values);
                    if (uri != null) {
                        startActivity(new Intent(Intent.ACTION_EDIT, uri));
                    } else {
                        AppLog.log(Log.ERROR, TAG, "Failed to insert row into locations");
                    }
                }
                return true;
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        final Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "Permission");

        if (requestCode == 0) {
            // Only the first result, the fine-location permission, is checked. On a grant the map
            // is requested again so onMapReady passes its permission check and draws.
            if ((grantResults.length > 0) && (grantResults[0] == PERMISSION_GRANTED)) {
                SupportMapFragment supportMapFragment
                        = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
                if (supportMapFragment != null) {
                    supportMapFragment.getMapAsync(this);
                }
                bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "LocationGranted");
            } else {
                // On denial the map stays without markers until permission is granted.
                Toast.makeText(this, R.string.location_needed, Toast.LENGTH_SHORT).show();
                bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "LocationDenied");
            }
        }

        // The event is logged for any request code, but ITEM_ID is set only for code 0.
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // A missing bundle or key yields false and null, so a fresh start handles errors again and
        // centres on the current fix.
        resolvingError = (savedInstanceState != null
                && savedInstanceState.getBoolean("resolving_error", false));
        cameraPosition = (savedInstanceState != null) ?
                (CameraPosition) savedInstanceState.getParcelable("map-camera-position") : null;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("resolving_error", resolvingError);
        // The camera is saved only once the map exists. It is also kept in cameraPosition so a
        // redraw within this instance keeps the view.
        if (map != null) {
            outState.putParcelable("map-camera-position", map.getCameraPosition());
            cameraPosition = map.getCameraPosition();
        }
    }

    @Override
    protected void onStart() {
        // Connecting here and disconnecting in onStop ties the client to the activity's visible
        // lifetime. A successful connect leads to onConnected.
        googleApiClient.connect();
        super.onStart();
    }

    @Override
    protected void onStop() {
        googleApiClient.disconnect();
        super.onStop();
    }

}
