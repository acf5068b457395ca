/*
 * Screen that confirms a clocking for the incidence passed in the launching intent, optionally
 * showing a map with the device location. onCreate reads the stored user's features to decide
 * between an OSMEngine-driven map and a no-map layout, then fills in the incidence name, the
 * current time and a coloured circle, and wires the cancel, accept, in and out buttons. Each
 * clocking button stores a direction in sentido and calls sendClocking, which either goes straight
 * to sendClockingOK or, for biometric users, starts fingerprint authentication whose success
 * callback calls sendClockingOK with that stored direction. sendClockingOK reads the last known
 * location, applies the user's optional distance restriction and sends the mark through
 * GatewayClient; on failure it either saves the clocking for offline sending or hands the error to
 * GwUtils.manageError with a retry. Lifecycle, permission and activity-result callbacks are
 * forwarded to the map engine whenever one exists.
 */
package info.mobile.specapp.activity;

import android.Manifest;
import android.app.Activity;
import android.app.KeyguardManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.GradientDrawable;
import android.hardware.fingerprint.FingerprintManager;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;

import info.mobile.specapp.R;
import info.mobile.specapp.utils.GateWayConfig;
import info.mobile.specapp.lib.ErrorResult;
import info.mobile.specapp.lib.GatewayClient;
import info.mobile.specapp.lib.IGatewayResult;
import info.mobile.specapp.lib.User;
import info.mobile.specapp.utils.FingerprintHelper;
import info.mobile.specapp.utils.GwUtils;
import info.mobile.specapp.utils.OSMEngine;
import info.mobile.specapp.utils.ViewUtils;

import java.util.Calendar;

public class PreclockingMapActivity extends FragmentActivity
        implements FingerprintHelper.FingerprintHelperListener {

    /**
     * Keys of the intent extras that carry the incidence name, its colour as a numeric string, and
     * its id; onCreate reads all three.
     */
    public static final String NAMEINCI = "NAMEINCI";
    public static final String COLORINCI = "COLORINCI";
    public static final String IDINCI = "IDINCI";
    private String nameInci;
    private String colorInci;
    private String _idInci;
    /**
     * Stays null in no-map mode; every use below is guarded by a null check, so null is the signal
     * for running without geolocation.
     */
    private OSMEngine mapEngine = null;
    private View progressView ;
    /**
     * True when the user's feature list holds geoIfPossible: location is then optional, and
     * failures fall back to the no-map path instead of blocking the clocking.
     */
    private boolean geoIfPossible;
    private User user;
    private FirebaseAnalytics mFirebaseAnalytics;
    /**
     * Direction of the pending clocking: empty for accept, "in" or "out". It is a field so
     * authenticationSuccess, which receives no arguments of its own, can send the same direction.
     */
    private String sentido;
    /**
     * Kept in a field so the fingerprint dialog's cancel button can stop the reading that
     * sendClocking started.
     */
    private FingerprintHelper fingerprintHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        User user = User.GetStoredUser(getApplicationContext());
        // A missing stored user counts as having neither feature, so the map is attempted and
        // location is treated as required.
        boolean geoNever = user != null && user.hasFeature("geoNever");
        geoIfPossible = user != null && user.hasFeature("geoIfPossible");

        if (!geoNever) {
            // Try to locate user, show map
            mapEngine = new OSMEngine(this, R.id.progress, R.id.map, geoIfPossible);
            // When initialization fails and location is required, onCreate ends here before any
            // layout, extras or listeners are set up. With geoIfPossible the engine is dropped
            // instead, and the no-map branch below builds the screen.
            if (!mapEngine.getInitialize()) {
                if (!geoIfPossible) {
                    return;
                }
                mapEngine = null;
            }
            // The layout is set before mapEngine.Initialize so that the map and progress views the
            // engine was given by id exist when it looks them up.
            setContentView(R.layout.activity_preclocking_map);

            if (mapEngine!=null) {
                mapEngine.Initialize();
            }

            findViewById(R.id.geoNeverMode).setVisibility(View.GONE);

            progressView = findViewById(R.id.progress);
            if (mapEngine!=null) {
                // Shows the spinner over the map until a location arrives.
                ViewUtils.showProgress(true, findViewById(R.id.map), progressView);
            }
        }

        //GEONEVER MODE
        if(mapEngine==null) {
            // No-map mode: reached when geoNever is set or the engine was dropped. The map view is
            // hidden, but progressView must still be bound because sendClockingOK uses it.
            setContentView(R.layout.activity_preclocking_map);
            findViewById(R.id.map).setVisibility(View.GONE);
            progressView = findViewById(R.id.progress);
        }

        nameInci = getIntent().getStringExtra(NAMEINCI);
        colorInci = getIntent().getStringExtra(COLORINCI);
        _idInci = getIntent().getStringExtra(IDINCI);
        TextView inputName = (TextView) findViewById(R.id.inputName);
        inputName.setText(nameInci);

        TextView inputTime = (TextView) findViewById(R.id.inputTime);
        inputTime.setText(ViewUtils.getNow("dd/MM/yyyy - HH:mm"));

        GradientDrawable shape = (GradientDrawable) getResources().getDrawable(R.drawable.circle).mutate();
        // The colour extra must parse as a double; a null or non-numeric value throws here and
        // stops onCreate.
        shape.setColor(ViewUtils.getColor(Double.parseDouble(colorInci)));
        inputName.setCompoundDrawablesWithIntrinsicBounds(shape, null, null, null);

        findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mapEngine!=null) {
                    // Cancel first switches the engine to no-geolocation mode and then closes the
                    // screen.
                    mapEngine.noGeolocationMode();
                }
                finish();
            }
        });
        findViewById(R.id.accept).setEnabled(true);
        findViewById(R.id.accept).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sentido="";
                sendClocking(sentido);
            }
        });
        findViewById(R.id.IN).setEnabled(true);
        findViewById(R.id.IN).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sentido="in";
                sendClocking(sentido);
            }
        });
        findViewById(R.id.OUT).setEnabled(true);
        findViewById(R.id.OUT).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sentido="out";
                sendClocking(sentido);
            }
        });
        // SAP users get separate in and out buttons, while accept is hidden but keeps its space
        // (INVISIBLE); everyone else keeps accept, and IN and OUT are removed from the layout
        // (GONE).
        if(user.SAP){
            findViewById(R.id.accept).setVisibility(View.INVISIBLE);
        }
        else{
            findViewById(R.id.IN).setVisibility(View.GONE);
            findViewById(R.id.OUT).setVisibility(View.GONE);
        }
        findViewById(R.id.returnHome).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
    }

    /**
     * The engine connects and starts locating before super.onStart runs, and in onStop it
     * disconnects before super.onStop, so the location work is bracketed by the visible lifetime.
     */
    @Override
    protected void onStart() {
        if(mapEngine!=null) {
            mapEngine.Connect();
            mapEngine.SetLocation();
        }
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        if(mapEngine!=null) {
            mapEngine.onResume();
        }
    }
    @Override
    public void onPause() {
        super.onPause();
        if(mapEngine!=null) {
            mapEngine.onPause();
        }
    }

    @Override
    protected void onStop() {
        if(mapEngine!=null) {
            mapEngine.disconnect();
        }
        super.onStop();
    }

    /**
     * Removes every view from the window before finishing, so the screen's content is gone from
     * the window while the activity closes.
     */
    @Override
    public void finish() {

        ((ViewGroup)this.getWindow().getDecorView())
                .removeAllViews();

        super.finish();
    }

    @Override
    protected void onActivityResult(final int requestCode, int resultCode, final Intent data) {
        switch (requestCode) {
            // Both settings requests come back here from the engine's location-settings prompts.
            // RESULT_OK asks the engine for a fresh location; RESULT_CANCELED depends on whether
            // geolocation is optional.
            case OSMEngine.REQUEST_CHECK_SETTINGS_HIGH_ACCURACY:
            case OSMEngine.REQUEST_CHECK_SETTINGS_BALANCE:
                switch (resultCode) {
                    case RESULT_OK:
                        if(mapEngine!=null) {
                            mapEngine.GetLocation(true);
                        }
                        break;
                    case RESULT_CANCELED:
                        // Location is required, so the error is shown and the activity is
                        // recreated once it is dismissed, re-running onCreate and the whole
                        // settings check.
                        if (!geoIfPossible) {
                            final Activity activity = this;
                            GwUtils.manageError(0, getResources().getString(R.string.location_permission_denied), PreclockingMapActivity.this, new GwUtils.Result<Void>() {
                                @Override
                                public void onResult(Void unused) {
                                    activity.recreate();
                                }
                            }, ClockingActivity.class);
                        } else {
                            if (mapEngine!=null) {
                                // When the user cancels, the high-accuracy request re-runs the settings
                                // check with false, and the balanced one falls back to no-geolocation mode.
                                if (requestCode == OSMEngine.REQUEST_CHECK_SETTINGS_HIGH_ACCURACY)
                                    mapEngine.checkGeoLocationSettings(false);
                                else
                                    mapEngine.noGeolocationMode();
                            }
                        }
                        break;
                }
                break;
            case OSMEngine.GOOGLE_API_REQUEST:
                // Returning from the play services request, the store page for Google Play
                // services is opened through the market scheme; if no app handles that scheme, the
                // web page is opened instead. The permission error is then shown, and dismissing
                // it recreates the activity.
                super.onActivityResult(requestCode, resultCode, data);

                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.google.android.gms")));
                } catch (ActivityNotFoundException anfe) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.google.android.gms")));
                }
                final Activity activity = this;
                GwUtils.manageError(0, getResources().getString(R.string.location_permission_denied), PreclockingMapActivity.this, new GwUtils.Result<Void>() {
                    @Override
                    public void onResult(Void unused) {
                        activity.recreate();
                    }
                }, ClockingActivity.class);
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        if(mapEngine!=null) {
            // With an engine present, the engine interprets the permission result. Without one, a
            // grant of the first requested permission recreates the activity so onCreate can try
            // to build the map again.
            mapEngine.RequestPermissionsResult(requestCode, permissions, grantResults);
        }
        else {
            if (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                recreate();
            }
        }
    }

    /**
     * Entry point for every clocking button. It reloads the user from storage and shows the
     * spinner. Non-biometric users go straight to sendClockingOK. Biometric users only reach it
     * through authenticationSuccess.
     */
    private void sendClocking(final String sentido){
        user = User.GetStoredUser(this);
        ViewUtils.showProgress(true,findViewById(R.id.parentItems),findViewById(R.id.progress));
        if(user.biometry){
            // No fingerprint support, either below API 23 or because the service is missing: the
            // error is shown, the screen is restored, and nothing is sent.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || getSystemService(FINGERPRINT_SERVICE) == null) {
                ViewUtils.ErrorView(progressView, R.string.biometric_not_supported);
                ViewUtils.showProgress(false,findViewById(R.id.parentItems),findViewById(R.id.progress));
                return;
            }
            FingerprintManager fingerprintManager = (FingerprintManager) getSystemService(FINGERPRINT_SERVICE);
            // These two checks only show a message and do not stop the flow. The decision to start
            // or refuse authentication is made by checkFingerprintSettings, which repeats them.
            if (!fingerprintManager.hasEnrolledFingerprints()) {
                ViewUtils.ErrorView(progressView, R.string.biometric_not_registered);
            }
            if (ActivityCompat.checkSelfPermission(PreclockingMapActivity.this, Manifest.permission.USE_FINGERPRINT) !=
                    PackageManager.PERMISSION_GRANTED) {
                ViewUtils.ErrorView(progressView, R.string.biometric_not_permission);
            }

            if(checkFingerprintSettings(PreclockingMapActivity.this)) {
                fingerprintHelper = new FingerprintHelper(PreclockingMapActivity.this);
                // Authentication runs asynchronously. Its result arrives in authenticationFailed
                // or authenticationSuccess, which read sentido rather than the parameter of this
                // method.
                fingerprintHelper.startAuth(fingerprintManager, null);
            }
            else{
                ViewUtils.ErrorView(progressView, R.string.biometric_disabled);
                ViewUtils.showProgress(false,findViewById(R.id.parentItems),findViewById(R.id.progress));
                return;
            }
            // Shown only once authentication has started.
            showAlertDialog();
        } else {
            sendClockingOK(sentido);
        }
    }

    /**
     * Hides the map and sends the clocking. The map height is saved in mapHeight and the height is
     * set to 0, so the map takes no space during the request. Both completion callbacks write
     * mapHeight back to the same LayoutParams object.
     */
    private void sendClockingOK(final String sentido) {
        findViewById(R.id.accept).setEnabled(false);
        final ViewGroup.LayoutParams layout = findViewById(R.id.map).getLayoutParams();
        final int mapHeight = layout.height;

        // Hide the map and show the progress view
        findViewById(R.id.map).setVisibility(View.INVISIBLE);
        findViewById(R.id.map).getLayoutParams().height=0;
        findViewById(R.id.geoNeverMode).setVisibility(View.VISIBLE);
        progressView.bringToFront();
        ViewUtils.showProgress(true, findViewById(R.id.geoNeverMode), progressView);

        if(mapEngine!=null) {
            // A fresh location is requested, but the coordinates below come from getLastLocation,
            // i.e. whatever fix the engine already holds.
            mapEngine.GetLocation(true);
        }
        final Calendar c = Calendar.getInstance();
        final GatewayClient client = new GatewayClient(progressView.getContext(), GateWayConfig.SSL, GateWayConfig.HOST, GateWayConfig.PORT);
        Location location;
        double lat = 0.0;
        // Without an engine or a fix, the clocking is sent with latitude and longitude 0.0.
        double lon = 0.0;

        if(mapEngine!=null && (location=mapEngine.getLastLocation())!=null) {
            lat = location.getLatitude();
            lon = location.getLongitude();
        }
        user = User.GetStoredUser(PreclockingMapActivity.this);
        // An empty geoRestrictionLat means no restriction. Otherwise the latitude, longitude and
        // radius strings must all parse as doubles, or parseDouble throws. The radius is compared
        // directly with the metre distance that distanceTo returns.
        if(!user.geoRestrictionLat.equals("")) {
            double latRest = Double.parseDouble(user.geoRestrictionLat);
            double lonRest = Double.parseDouble(user.geoRestrictionLong);
            double rest = Double.parseDouble(user.geoRestrictionRadio);
            Location locationA = new Location("point A");
            // Without a fix, point A is 0,0, so the distance is measured from there.
            locationA.setLatitude(lat);
            locationA.setLongitude(lon);
            Location locationB = new Location("point B");
            locationB.setLatitude(latRest);
            locationB.setLongitude(lonRest);
            float distance = locationA.distanceTo(locationB);
            // Example: with a radius of 100 and the device 150 m from the centre, 150 > 100, so
            // the error dialog is shown and no mark is sent. At 40 m the restriction is cleared
            // below instead.
            if (distance > rest) {
            ViewUtils.showProgress(false, findViewById(R.id.mapParent), progressView);
            new AlertDialog.Builder(progressView.getContext(), R.style.AlertDialogStyle)
                    .setMessage(getString(R.string.Distance))
                    .setTitle(R.string.alert_error_title)
                    .setCancelable(false)
                    .setPositiveButton(R.string.accept, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            startActivity(new Intent(progressView.getContext(), MainActivity.class));
                        }
                    })
                    .create()
                    .show();
            }
            else{
                // Clears the restriction only on this in-memory user object, which lets the check
                // on the next line pass and send the mark.
                user.geoRestrictionLat ="";
            }
        }
        if(user.geoRestrictionLat.equals("")) {
            Bundle params = new Bundle();
            params.putString("name", user.Name);
            params.putString("company", user.Company);
            mFirebaseAnalytics.logEvent("Clocking", params);
            // The timestamp comes from the Calendar captured before the request, and the offline
            // fallback reuses it, so a saved clocking keeps the time the user pressed the button.
            client.mark(getApplicationContext(), c.getTime(), _idInci, lat, lon, sentido, new IGatewayResult<String>() {
                @Override
                public void onResult(String s) {

                    // On success the accept button is re-enabled, the map height is restored and a
                    // confirmation dialog is shown; its accept button opens MainActivity.
                    findViewById(R.id.accept).setEnabled(true);
                    layout.height = mapHeight;
                    ViewUtils.showProgress(false, findViewById(R.id.mapParent), progressView);
                    new AlertDialog.Builder(progressView.getContext(), R.style.AlertDialogStyle)
                            .setMessage(getString(R.string.default_clocking_response))
                            .setTitle(R.string.clocking_response)
                            .setCancelable(false)
                            .setPositiveButton(R.string.accept, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    startActivity(new Intent(progressView.getContext(), MainActivity.class));
                                }
                            })
                            .create()
                            .show();
                    Bundle params = new Bundle();
                    params.putString("name", user.Name);
                    params.putString("company", user.Company);
                    mFirebaseAnalytics.logEvent("Clk_Online", params);
                }
            }, new ErrorResult() {
                @Override
                public void onResult(int code, String message, String data) {
                    // When offline mode applies, the clocking is stored locally through
                    // GwUtils.saveClocking with a freshly read location and the same confirmation
                    // dialog is shown, so the user sees the same confirmation as after an online
                    // send.
                    if (User.offlineMode(progressView.getContext())) {
                        Location location;
                        double lat = 0.0;
                        double lon = 0.0;
                        if (mapEngine!=null && (location = mapEngine.getLastLocation()) != null) {
                            lat = location.getLatitude();
                            lon = location.getLongitude();
                        }
                        Bundle params = new Bundle();
                        params.putString("name", user.Name);
                        params.putString("company", user.Company);
                        mFirebaseAnalytics.logEvent("Clk_Offline", params);
                        GwUtils.saveClocking(progressView.getContext(), c.getTime(), _idInci, lat, lon, sentido);

                        layout.height = mapHeight;
                        ViewUtils.showProgress(false, findViewById(R.id.mapParent), progressView);
                        new AlertDialog.Builder(progressView.getContext(), R.style.AlertDialogStyle)
                                .setMessage(getString(R.string.default_clocking_response))
                                .setTitle(R.string.clocking_response)
                                .setCancelable(false)
                                .setPositiveButton(R.string.accept, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        startActivity(new Intent(progressView.getContext(), MainActivity.class));
                                    }
                                })
                                .create()
                                .show();
                    } else {
                        // Otherwise GwUtils.manageError handles the error. Its retry calls
                        // sendClocking again rather than sendClockingOK, so a biometric user has
                        // to authenticate again.
                        GwUtils.manageError(code, message, progressView.getContext(), client, new GwUtils.Result<Void>() {
                            @Override
                            public void onResult(Void unused) {
                                sendClocking(sentido);
                            }
                        });
                    }

                }
            });
        }
    }

    /**
     * Checks, in this order: API level, secure lock screen, enrolled fingerprints, USE_FINGERPRINT
     * permission. The first failing check shows its own message and returns false; only when all
     * pass does it show the "auth set" message and return true.
     */
    public boolean checkFingerprintSettings(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            ViewUtils.ErrorView(progressView,R.string.biometric_not_supported);
            return false;
        }
        //KeyguardManager and FingerprintManager are only available on Marshmallow or later version
        KeyguardManager keyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        FingerprintManager fingerprintManager = (FingerprintManager)context.getSystemService(Context.FINGERPRINT_SERVICE);

        // After the M check above, the JELLY_BEAN condition always holds, so this branch depends
        // only on isKeyguardSecure.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && !keyguardManager.isKeyguardSecure()) {
            //Check for alerting if the lock screen is secure
            ViewUtils.ErrorView(progressView,R.string.biometric_lock_screen_not_enabled);
            return false;
        }
        else if(!fingerprintManager.hasEnrolledFingerprints()) {
            ViewUtils.ErrorView(progressView,R.string.biometric_not_registered);
            return false;
        }
        else if (ActivityCompat.checkSelfPermission(context, Manifest.permission.USE_FINGERPRINT) !=
                PackageManager.PERMISSION_GRANTED){
            ViewUtils.ErrorView(progressView,R.string.biometric_lock_screen_not_permission);
            return false;
        }
        else {
            ViewUtils.ErrorView(progressView,R.string.biometric_auth_set);
            return true;
        }

    }

    /**
     * A non-cancelable dialog shown while the fingerprint reading runs; its only button is cancel.
     */
    public void showAlertDialog() {

        final AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(R.string.biometric_title_sign_in);
        builder.setMessage(R.string.biometric_title_confirm)
                .setIcon(R.drawable.ic_fp_40px)
                .setCancelable(false)
                .setNegativeButton(R.string.cancel,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // Cancel stops the reading, so no later touch sends the clocking,
                                // and gives the screen back.
                                fingerprintHelper.cancel();
                                ViewUtils.showProgress(false,findViewById(R.id.parentItems),findViewById(R.id.progress));
                                dialogInterface.cancel();
                            }
                        });
        final AlertDialog alert = builder.create();
        alert.show();
        // The negative button exists only after show(), so its colour can be set only after that
        // call.
        alert.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(this, R.color.colorAccent));
    }

    /**
     * Only shows the failure message; the dialog stays open and nothing is sent.
     */
    @Override
    public void authenticationFailed(String inputError) {
        ViewUtils.ErrorView(progressView,R.string.biometric_result_failed);
    }

    @Override
    public void authenticationSuccess(FingerprintManager.AuthenticationResult result) {
        // Sends the clocking with the direction the button stored in sentido before authentication
        // started.
        ViewUtils.ErrorView(progressView,R.string.biometric_title_success);
        sendClockingOK(sentido);
    }
}
