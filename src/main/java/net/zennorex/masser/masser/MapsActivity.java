/*
 * Shows the device's GPS position on a map and keeps the latest fix in the "MASSER" preferences as
 * latitude and longitude strings. Updates run from onResume to onPause, and also start once
 * permission is granted. Each fix, including the last known one at start, is saved with commit and
 * drawn as a single marker. The map and the first position can arrive in either order, so both
 * callbacks call showPosition, which draws only once it has both. The continue button opens
 * FileActivity.
 */
package net.zennorex.masser.masser;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

/**
 * Shows where the measurements of a new file are taken. The device position is stored in the
 * "MASSER" preferences, from where writeToActiveFile takes it for the file's first row.
 */
public class MapsActivity extends AppCompatActivity implements OnMapReadyCallback, LocationListener {

    /**
     * Preference keys for the saved position; each value is stored as the text of the double.
     */
    private static final String MEASUREMENTLATITUDE = "measurement latitude";
    private static final String MEASUREMENTLONGITUDE = "measurement longitude";
    private static final int REQUEST_LOCATION = 1;
    /**
     * Minimum time between GPS updates, in milliseconds. It is passed with a minimum distance of
     * 0, so no distance threshold applies.
     */
    private static final long UPDATE_INTERVAL = 1000;

    SharedPreferences mSharedPreferences;
    LocationManager mLocationManager;
    GoogleMap mMap;
    LatLng mPosition;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_maps);
        mSharedPreferences = getSharedPreferences("MASSER", MODE_PRIVATE);
        mLocationManager = (LocationManager) getSystemService(LOCATION_SERVICE);

        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        mapFragment.getMapAsync(this);

        // The new file is already the current one
        findViewById(R.id.maps_continue_button).setOnClickListener(v ->
                startActivity(new Intent(this, FileActivity.class)));

        // Without permission, the request is made here. Updates then start from
        // onRequestPermissionsResult, and onResume's attempt returns early until the permission is
        // granted.
        if (!hasLocationPermission()) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_LOCATION);
        }
    }

    private boolean hasLocationPermission() {
        return ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    protected void onResume() {
        super.onResume();
        startLocationUpdates();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mLocationManager.removeUpdates(this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The request code and results are not checked. startLocationUpdates checks the permission
        // again, so a denial just leaves updates off.
        startLocationUpdates();
    }

    private void startLocationUpdates() {
        if (!hasLocationPermission()) return;
        // The last known fix, if there is one, is saved and shown at once instead of waiting for
        // the first update.
        Location lastKnown = mLocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        if (lastKnown != null) {
            onLocationChanged(lastKnown);
        }
        // The registration made here is removed in onPause.
        mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, UPDATE_INTERVAL, 0, this);
    }

    @Override
    public void onLocationChanged(@NonNull Location location) {
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putString(MEASUREMENTLATITUDE, String.valueOf(location.getLatitude()));
        editor.putString(MEASUREMENTLONGITUDE, String.valueOf(location.getLongitude()));
        // commit writes synchronously, so the values are in the preferences file before this
        // method returns.
        editor.commit();
        mPosition = new LatLng(location.getLatitude(), location.getLongitude());
        showPosition();
    }

    // Abstract in LocationListener before API 30
    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(@NonNull String provider) {
    }

    @Override
    public void onProviderDisabled(@NonNull String provider) {
    }

    @Override
    public void onMapReady(@NonNull GoogleMap googleMap) {
        mMap = googleMap;
        showPosition();
    }

    private void showPosition() {
        // Whichever of the map and the position arrives second does the drawing; until then this
        // returns.
        if (mMap == null || mPosition == null) return;
        // Clearing removes the previous marker, so only the newest position is marked.
        mMap.clear();
        mMap.addMarker(new MarkerOptions().position(mPosition));
        mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(mPosition, 17));
    }
}
