/*
 * Wraps an osmdroid map view and Google Play location services so that an activity can centre a
 * map on the device's position and mark it. The constructor checks the storage permission and Play
 * services and builds the API client. Initialize binds the map and progress views, and Connect
 * starts the client. onConnected then checks providers, permissions and location settings, and
 * GetLocation starts fused updates. Each fix lands in mLastLocation and is drawn by SetLocation.
 * Permission results must be forwarded to RequestPermissionsResult, and disconnect stops updates.
 * When the geoIfPossible flag is set, failures fall back to noGeolocationMode instead of showing a
 * blocking dialog.
 */
package info.mobile.specapp.utils;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.view.View;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

import info.mobile.specapp.R;
import info.mobile.specapp.activity.MainActivity;

import org.osmdroid.api.IMapController;
import org.osmdroid.config.Configuration;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.TilesOverlay;

public class OSMEngine implements
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {
    /**
     * Resource ids of views looked up through the activity, so they must exist in its current
     * layout.
     */
    private final int idProgressView;
    private final int idMap;
    /**
     * When true, lack of location degrades to noGeolocationMode; when false, the user gets a
     * dialog or error that recreates or leaves the activity.
     */
    private boolean geoIfPossible;
    private Activity activity;
    private MapView mMap;
    private View progressView;
    private Locationer locationer;
    /**
     * Request codes passed to startResolutionForResult, so the activity's result handler can tell
     * which accuracy was being asked for.
     */
    public static final int REQUEST_CHECK_SETTINGS_HIGH_ACCURACY = 1;
    public static final int REQUEST_CHECK_SETTINGS_BALANCE = 2;
    public static final int GOOGLE_API_REQUEST = 2404;
    private GoogleApiClient mGoogleApiClient;
    /**
     * Must run before the map can be drawn or any dialog shown, because SetLocation needs mMap and
     * the dialogs take their context from progressView. Both are set only here.
     */
    public void Initialize(){
        mMap = (MapView)activity.findViewById(idMap);
        mMap.setBuiltInZoomControls(true);
        mMap.setMultiTouchControls(true);
        TilesOverlay mTilesOverlay = mMap.getOverlayManager().getTilesOverlay();
        mTilesOverlay.setLoadingBackgroundColor(Color.BLACK);
        mTilesOverlay.setLoadingLineColor(activity.getResources().getColor(R.color.colorAccent));
        mMap.setTileSource(TileSourceFactory.MAPNIK);
        progressView = activity.findViewById(idProgressView);
    }

    /**
     * Does nothing when the constructor returned before building the client, which happens when
     * storage permission or Play services were missing.
     */
    public void Connect(){
        if(mGoogleApiClient != null)
        mGoogleApiClient.connect();
    }
    private boolean initialize;


    /**
     * True only if storage permission was held at construction and noGeolocationMode has not run
     * since; GetLocation starts updates only while it is true.
     */
    public boolean getInitialize() {
        return initialize;
    }
    public Location getLastLocation() {
        return mLastLocation;
    }

    /**
     * When storage permission is missing, this returns early with initialize false and no client.
     * A grant then recreates the activity through RequestPermissionsResult, so construction runs
     * again with the permission.
     */
    public OSMEngine(Activity activity,int idProgressView, int idMap,boolean geoIfPossible) {
        this.idProgressView = idProgressView;
        this.idMap = idMap;
        this.activity = activity;
        this.geoIfPossible = geoIfPossible;

        // ensure the storage permission is given before setting up the map

        if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            ActivityCompat.requestPermissions(activity,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE);
            return;
        } else {
            initialize = true;
        }

        // The tile library identifies the app to tile servers through this user agent, so it is
        // set before any tiles load.
        Configuration.getInstance().setUserAgentValue("com.spec.mobile.specapp");

        // When Play services are unavailable the client stays null, so Connect and location
        // updates become no-ops, while initialize remains true.
        if (!isGooglePlayServicesAvailable(activity)) {
            return;
        }

        if (mGoogleApiClient == null) {
            mGoogleApiClient = new GoogleApiClient.Builder(activity)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .addApi(LocationServices.API)
                    .build();
        }
    }
    private LocationCallback mLocationCallback;
    private FusedLocationProviderClient mFusedLocationClient;

    /**
     * Request codes that route permission results to the matching case in
     * RequestPermissionsResult.
     */
    private static final int MY_PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION = 0x6F;
    private static final int MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE = 0x70;
    /**
     * Update interval in milliseconds, used both as the normal and the fastest interval.
     */
    private static final int LOCATION_INTERVAL = 5000;

    private Location mLastLocation = null;
    /**
     * One request object is shared: checkGeoLocationSettings sets its priority for the settings
     * check and GetLocation sets it again before requesting updates.
     */
    private LocationRequest mLocationRequest = new LocationRequest();

    /**
     * Must be called by the activity with the results of its permission requests. An empty
     * grantResults array is treated as a denial, and only the first result is checked.
     */
    public void RequestPermissionsResult(int requestCode,String[] permissions,int[] grantResults){

        switch (requestCode) {

            case MY_PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION: {
                // If the request has been granted
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Recreate activity to continue processing
                    this.activity.recreate();
                } else {
                    // If new permissions request is denied then show alert dialog

                    if (!geoIfPossible ) {

                        // The dialog cannot be cancelled, and its only button leaves for
                        // MainActivity.
                        AlertDialog.Builder builder = new AlertDialog.Builder(
                                progressView.getContext(), R.style.AlertDialogStyle);

                        // Build new dialog content to give options to the user

                        AlertDialog dialog = builder.setMessage(R.string.location_permission_denied).setTitle(R.string.permission_required)
                                .setCancelable(false)
                                .setPositiveButton(R.string.accept, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        activity.startActivity(new Intent(progressView.getContext(), MainActivity.class));
                                    }
                                })
                                .create();
                        dialog.show();
                    }
                    else
                    {
                        noGeolocationMode();
                    }
                }

                return;
            }

            // Grant permissions for write external storage
            case MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE:

                // If the request has been granted
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Recreate activity to continue processing
                    this.activity.recreate();
                } else {
                    // If new permissions request is denied then go back to the main activity
                    this.activity.startActivity(new Intent(this.activity.getApplicationContext(), MainActivity.class));
                }


        }

    }

    /**
     * Called by the API client once connected. Without a stored location it checks providers,
     * permission and settings before any updates begin.
     */
    @Override
    public void onConnected(Bundle b) {
        if(mLastLocation == null) {
            // GPS is checked first and the network provider only when GPS is off; gps_enabled is
            // kept apart so checkGeoLocationSettings can pick high accuracy only when GPS is on.
            final LocationManager manager = (LocationManager) this.activity.getSystemService( Context.LOCATION_SERVICE );
            boolean gps_enabled = manager.isProviderEnabled( LocationManager.GPS_PROVIDER );
            boolean location_enabled = gps_enabled;
            if(!location_enabled) {
                location_enabled = manager.isProviderEnabled( LocationManager.NETWORK_PROVIDER );
            }
            if (location_enabled) {
                // Asks only when neither fine nor coarse is held, and asks for fine alone. The
                // result comes back through RequestPermissionsResult, which recreates the activity
                // on a grant.
                if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION)
                        != PackageManager.PERMISSION_GRANTED &&
                        ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION)
                                != PackageManager.PERMISSION_GRANTED) {

                    ActivityCompat.requestPermissions(this.activity,
                            new String[]{Manifest.permission.ACCESS_FINE_LOCATION,},
                            MY_PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION);
                    return;
                }

                checkGeoLocationSettings(gps_enabled);


            } else {

                // No provider is enabled here: the dialog either opens the system location
                // settings or goes back to MainActivity.
                if(!geoIfPossible) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(
                            progressView.getContext(),R.style.AlertDialogStyle);

                    // Build new dialog content to give options to the user

                    AlertDialog dialog = builder.setMessage(R.string.activar_ubicacion).setTitle(R.string.permission_required)
                            .setCancelable(false)
                            .setPositiveButton(R.string.accept, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    activity.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                                }
                            })
                            .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    activity.startActivity(new Intent(progressView.getContext(), MainActivity.class));
                                }
                            }).create();
                    dialog.show();
                }
                else
                {
                    noGeolocationMode();
                }
            }
        }else{
            // A location already set, for example by SetLastLocation, skips the provider and
            // settings checks; GetLocation then starts no updates and only redraws it.
            GetLocation(true );
        }

    }

    /**
     * Asks the settings client whether the device meets the request. With GPS on it asks for high
     * accuracy, otherwise balanced power, and the same flag chooses the request code used if the
     * user must fix the settings.
     */
    public void checkGeoLocationSettings(boolean gps_enabled) {

        // Final copy so the anonymous listeners below can read the flag.
        final boolean waitingForOkClick = gps_enabled;
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder().addLocationRequest(
                mLocationRequest.setPriority(waitingForOkClick ?
                        LocationRequest.PRIORITY_HIGH_ACCURACY :
                        LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY));

        SettingsClient client = LocationServices.getSettingsClient(this.activity);
        Task<LocationSettingsResponse> task = client.checkLocationSettings(builder.build());
        // Listeners are bound to the activity, so they are dropped when it stops. On success
        // updates start with high accuracy whatever priority was checked.
        task.addOnSuccessListener(this.activity, new OnSuccessListener<LocationSettingsResponse>() {
            @Override
            public void onSuccess(LocationSettingsResponse response) {
                // All location settings are satisfied. The client can initialize location
                // requests here.
                GetLocation(true );



            }
        });

        task.addOnFailureListener(this.activity, new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {

                if (e instanceof ResolvableApiException) {
                    // Location settings are not satisfied, but this can be fixed
                    // by showing the user a dialog.
                    try {
                        // Show the dialog by calling startResolutionForResult(),
                        // and check the result in onActivityResult().
                        ResolvableApiException resolvable = (ResolvableApiException) e;
                        resolvable.startResolutionForResult(activity,waitingForOkClick ? REQUEST_CHECK_SETTINGS_HIGH_ACCURACY : REQUEST_CHECK_SETTINGS_BALANCE);
                    } catch (IntentSender.SendIntentException sendEx) {
                        // Ignore the error.
                    }
                } else {
                    // A failure that cannot be resolved by a dialog is reported through
                    // GwUtils.manageError only in strict mode; with geoIfPossible set nothing
                    // happens.
                    if (!geoIfPossible ) {
                        GwUtils.manageError(0, activity.getResources().getString(R.string.location_permission_denied), activity, new GwUtils.Result<Void>() {
                            @Override
                            public void onResult(Void aVoid) {

                                activity.recreate();
                            }
                        }, activity.getClass());
                    }
                }

            }
        });
    }
    /**
     * Returns true only for ConnectionResult.SUCCESS. Otherwise it shows the system fix-up dialog
     * when the error is resolvable, or the app's error with a recreate callback, and returns
     * false.
     */
    public boolean isGooglePlayServicesAvailable(Activity activity) {
        GoogleApiAvailability googleApiAvailability = GoogleApiAvailability.getInstance();
        int status = googleApiAvailability.isGooglePlayServicesAvailable(activity);
        if (status != ConnectionResult.SUCCESS) {
            if(googleApiAvailability.isUserResolvableError(status)) {
                googleApiAvailability.showErrorDialogFragment(activity, status, GOOGLE_API_REQUEST);
            }else {
                GwUtils.manageError(0,activity.getResources().getString(R.string.location_permission_denied), activity, new GwUtils.Result<Void>() {
                    @Override
                    public void onResult(Void aVoid) {
                        activity.recreate();
                    }
                },activity.getClass());
            }
            return false;
        }
        return true;
    }
    /**
     * Clearing initialize stops GetLocation from starting updates later; the map is hidden and
     * shrunk to zero height and the geoNeverMode view is shown in its place.
     */
    public void noGeolocationMode() {
        ViewUtils.showProgress(false,activity.findViewById(idMap), progressView );
        initialize = false;
        activity.findViewById(idMap).setVisibility(View.INVISIBLE);
        activity.findViewById(idMap).getLayoutParams().height = 0;
        activity.findViewById(R.id.geoNeverMode).setVisibility(View.VISIBLE);
    }

    /**
     * Returns false only when neither location permission is held; otherwise it returns true even
     * when no fix exists yet, after trying to draw whatever location is stored.
     */
    public boolean  GetLocation( boolean highAccuracy ) {

        // Check if location access permissions are granted
        if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

            if (!geoIfPossible) {
                // if permissions are not enabled then show alert dialog to assist the user

                GwUtils.manageError(0, activity.getResources().getString(R.string.location_permission_denied), activity, new GwUtils.Result<Void>() {
                    @Override
                    public void onResult(Void aVoid) {
                        activity.recreate();
                    }
                }, activity.getClass());
            } else {
                noGeolocationMode();
            }
            return false;
        }

        if( initialize ) {
            // Updates start only while no location is known, so a stored location is drawn as is
            // and not refreshed here.
            if (mLastLocation == null) {
                // One callback at a time: a later call while it waits adds none
                if (mGoogleApiClient != null && mLocationCallback == null) {
                    mFusedLocationClient = LocationServices.getFusedLocationProviderClient(activity);

                    mLocationCallback = new LocationCallback() {
                        @Override
                        public void onLocationResult(LocationResult result) {
                            super.onLocationResult(result);
                            // Each result overwrites the stored location and redraws, so the
                            // marker follows the device every interval until disconnect removes
                            // the callback.
                            mLastLocation = result.getLastLocation();
                            SetLocation();
                        }
                        @Override
                        public void onLocationAvailability(LocationAvailability locationAvailability) {
                            super.onLocationAvailability(locationAvailability);
                        }
                    };


                    // Overwrites the priority set by checkGeoLocationSettings with the caller's
                    // choice.
                    mLocationRequest.setPriority(highAccuracy ? LocationRequest.PRIORITY_HIGH_ACCURACY : LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
                    mLocationRequest.setInterval(LOCATION_INTERVAL);
                    mLocationRequest.setFastestInterval(LOCATION_INTERVAL);

                    // A null looper is passed, so the library picks the thread on which callbacks
                    // are delivered.
                    mFusedLocationClient.requestLocationUpdates(mLocationRequest, mLocationCallback, null);
                }
            }
        }

        // Runs on every path that has permission; it draws nothing until both the map and a
        // location exist.
        SetLocation();

        return true;
    }

    /**
     * Lifecycle forwarding for the map view, which is null before Initialize and after disconnect.
     */
    public void onResume() {
        if( mMap != null ){
            mMap.onResume();
        }
    }

    public void onPause() {
        if( mMap != null ){
            mMap.onPause();
        }
    }

    /**
     * Handled the same as a failed connection: updates from locationer are removed, then strict
     * mode reports an error whose callback recreates the activity, and otherwise the map is
     * hidden.
     */
    @Override
    public void onConnectionSuspended(int i) {
        // Remove Google Play service updates
        if(null != locationer)
            LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, locationer);

        // And alert user if location can't be accessed
        if(!geoIfPossible) {
            GwUtils.manageError(0, activity.getResources().getString(R.string.location_permission_denied), activity, new GwUtils.Result<Void>() {
                @Override
                public void onResult(Void aVoid) {
                    activity.recreate();
                }
            }, MainActivity.class);
        }
        else
        {
            noGeolocationMode();
        }
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        // Remove Google Play service updates
        if(null != locationer)
            LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, locationer);

        // And alert user if location can't be accessed
        if(!geoIfPossible) {
            GwUtils.manageError(0, activity.getResources().getString(R.string.location_permission_denied), activity, new GwUtils.Result<Void>() {
                @Override
                public void onResult(Void aVoid) {
                    activity.recreate();
                }
            }, MainActivity.class);
        }
        else
        {
            noGeolocationMode();
        }
    }
    /**
     * disconnect Google api to free resources
     */
    public void disconnect() {
        // Clearing the map first makes any late callback's SetLocation a no-op.
        mMap = null;
        if (null != locationer)
            LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, locationer);
        // Resetting the callback to null lets a later GetLocation register a fresh one.
        if (mLocationCallback != null) {
            mFusedLocationClient.removeLocationUpdates(mLocationCallback);
            mLocationCallback = null;
        }

        if(mGoogleApiClient != null && mGoogleApiClient.isConnected()){
            mGoogleApiClient.disconnect();
        }
    }
    /**
     * Centres the map on the stored location at zoom 19.3 with zero duration, then animates to the
     * same point. Clearing all overlays before adding the marker keeps exactly one marker, so
     * repeated fixes replace it rather than pile up.
     */
    public void SetLocation(){
        if(mMap != null && mLastLocation!=null) {
            ViewUtils.showProgress(false, activity.findViewById(idMap), progressView);
            GeoPoint myLocation = new GeoPoint( mLastLocation.getLatitude(),mLastLocation.getLongitude());

            IMapController controller = mMap.getController();
            // Duration is cast to long to select the controller's timed zoom overload.
            controller.zoomTo(19.3d, (long) (0));
            controller.setCenter(myLocation);
            controller.animateTo(myLocation);

            // Recording the centre as expected and initial keeps it when the view lays out later.
            mMap.setExpectedCenter(myLocation);
            mMap.setInitCenter(myLocation);
            Marker startMarker = new Marker(mMap);
            startMarker.setPosition(myLocation);
            startMarker.setInfoWindow(null);
            startMarker.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_BOTTOM);
            startMarker.setIcon(activity.getResources().getDrawable(R.drawable.localized));
            mMap.getOverlays().clear();
            mMap.getOverlays().add(startMarker);
            mMap.invalidate();

        }
    }
    /**
     * Expects "latitude,longitude" in decimal degrees: "40.5,-3.7" splits into "40.5" and "-3.7"
     * and becomes a location drawn at once. A missing comma or non-numeric part throws instead,
     * and null is ignored.
     */
    public void SetLastLocation(String location){
        if(location == null)
            return;
        String [] puntos = location.split(",");
        mLastLocation = new Location("");
        mLastLocation.setLatitude(Double.parseDouble(puntos[0]));
        mLastLocation.setLongitude(Double.parseDouble(puntos[1]));
        SetLocation();
    }
    /**
     * Listener that stores each new location and shows it on the map
     */
    private class Locationer implements LocationListener {

        @Override
        public void onLocationChanged(Location location) {
            mLastLocation = location;
            SetLocation();
        }
    }

}
