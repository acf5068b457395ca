/*
 * Opens the settings list from the home menu and checks its four rows and their switches. The
 * biometry switch changes the stored user only after a fingerprint succeeds, and a cancelled
 * prompt leaves it off. The geolocation switch opens the app's system settings when GPS is off,
 * and a user with biometry on logs in with the finger. Fingerprint tests take the reader shadow
 * before any screen opens, so the screens see that reader.
 */
package info.mobile.specapp;

import android.content.Context;
import android.location.LocationManager;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.junit.Test;
import org.robolectric.shadows.ShadowFingerprintManager;

import java.util.concurrent.Callable;

import info.mobile.specapp.activity.LoginActivity;
import info.mobile.specapp.activity.MainActivity;
import info.mobile.specapp.lib.User;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SettingsTest extends AppTest {

    private RecyclerView settings() throws Exception {
        final MainActivity main = home();
        shadowOf(main).clickMenuItem(R.id.action_settings);
        // A one-slot array lets the anonymous Callable, which can capture only final locals, hand
        // the found list back.
        final RecyclerView[] list = new RecyclerView[1];
        waitFor("the settings", new Callable<Boolean>() {
            public Boolean call() {
                list[0] = (RecyclerView) main.findViewById(R.id.simple_recyclerview);
                // The view is looked up again on every poll, since it may not exist yet, and the
                // wait ends only at exactly four rows.
                return list[0] != null && list[0].getChildCount() == 4;
            }
        });
        return list[0];
    }

    @Test
    public void fourRowsAndTheBiometrySwitchChangesTheUser() throws Exception {
        ShadowFingerprintManager reader = fingerprintReader();
        RecyclerView list = settings();
        String[] rows = {"geolocalizacion", "biometria", "notificaciones", "politica_privacidad"};
        for (int i = 0; i < rows.length; i++) {
            // Labels are resolved by resource name, so the order of rows is the order the list
            // must show.
            int string = app.getResources().getIdentifier(rows[i], "string", app.getPackageName());
            assertEquals(app.getString(string), text(list.getChildAt(i), R.id.simple_text));
        }

        View biometry = list.getChildAt(1).findViewById(R.id.switch1);
        // Biometry must start off for the stored user; the same read after the touch proves the
        // switch changed what GetStoredUser returns.
        assertFalse(User.GetStoredUser(app).biometry);
        biometry.performClick();
        // The switch first opens the confirmation prompt, and only then is a successful touch
        // reported. Idling lets the result reach the main thread before the check.
        waitForDialog(app.getString(R.string.biometric_title_confirm));
        reader.authenticationSucceeds();
        shadowOf(main()).idle();
        assertTrue(User.GetStoredUser(app).biometry);
    }

    @Test
    public void cancelledFingerprintLeavesBiometryOff() throws Exception {
        ShadowFingerprintManager reader = fingerprintReader();
        RecyclerView list = settings();
        list.getChildAt(1).findViewById(R.id.switch1).performClick();
        cancelPromptThenTouch(reader);
        shadowOf(main()).idle();
        // After the prompt is cancelled, the stored user must still have biometry off.
        assertFalse(User.GetStoredUser(app).biometry);
    }

    @Test
    public void geolocationSwitchOpensTheSettingsToTurnTheGpsOn() throws Exception {
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        RecyclerView list = settings();
        View geolocation = list.getChildAt(0).findViewById(R.id.switch1);
        // The queue is cleared so that getNextStartedActivity sees only what the two clicks start.
        shadowOf(app).clearNextStartedActivities();
        geolocation.performClick();
        // The first tap starts no activity; only the second one opens the application details
        // screen.
        assertNull(shadowOf(app).getNextStartedActivity());
        geolocation.performClick();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
    }

    @Test
    public void biometricUserLogsInWithTheFinger() throws Exception {
        ShadowFingerprintManager reader = fingerprintReader();
        User user = storedUser("DEMO", "ana", "1234", "offline");
        user.biometry = true;
        user.Save(app);
        LoginActivity login = start(LoginActivity.class);
        // With biometry saved, the login screen shows the checkmark and the fingerprint prompt at
        // once. MainActivity must not start before the reader reports success.
        assertEquals(View.VISIBLE, login.findViewById(R.id.checkmark).getVisibility());
        waitForDialog(app.getString(R.string.biometric_title_confirm));
        assertNotStarted(MainActivity.class);
        reader.authenticationSucceeds();
        follow(MainActivity.class);
    }
}
