/*
 * Before each test startGateway resets the gateway, grants permissions and puts back the static
 * state of the app, including a new default CookieManager. home then chains storedUser, session
 * and start, so the session cookie from the login lands in that CookieManager before MainActivity
 * makes its requests. The wait helpers idle the main looper in a polling loop, because the
 * gateway's answers arrive asynchronously. follow and assertNotStarted both consume the same queue
 * of started intents.
 */
package info.mobile.specapp;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.widget.TextView;

import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.util.Arrays;
import java.util.HashSet;
import java.util.concurrent.Callable;

import gatewaystub.GatewayStub;
import info.mobile.specapp.activity.MainActivity;
import info.mobile.specapp.fragment.HomeFragment;
import info.mobile.specapp.lib.GatewayClient;
import info.mobile.specapp.lib.IGatewayResult;
import info.mobile.specapp.lib.LoginResult;
import info.mobile.specapp.lib.User;
import info.mobile.specapp.lib.db.AppDatabase;
import info.mobile.specapp.utils.GateWayConfig;
import info.mobile.specapp.utils.GwUtils;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Shared set-up: the gateway stand-in running with its data file, the app's static state as at a
 * fresh start, and helpers to wait for the gateway's answers and follow the screens the app opens.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected GatewayStub gateway;
    protected Application app;

    @Before
    public void startGateway() throws Exception {
        // Runs on every test; the password tests rely on the gateway password being 1234 again at
        // the start of each one.
        gateway = GatewayStub.start();
        gateway.reset();
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // These statics live for the whole process, so each is set back by hand: offline flags
        // off, no old session cookie, and home as the current screen.
        GatewayClient.gwOffline = false;
        GatewayClient.serverOffline = false;
        GwUtils.deleteInputsCache();
        CookieHandler.setDefault(new CookieManager());
        MainActivity.CURRENT_TAG = "home";
        HomeFragment.hayAccion = false;
        // Robolectric gives each test new folders: forget the ones cached by an earlier test
        Field db = AppDatabase.class.getDeclaredField("INSTANCE");
        db.setAccessible(true);
        // The cached database is closed before the field is cleared, so its open file is not
        // carried into the next test.
        if (db.get(null) != null) {
            ((AppDatabase) db.get(null)).close();
        }
        db.set(null, null);
        // Its static sCache map is emptied so FileProvider builds its roots again from the new
        // folders.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((java.util.Map<?, ?>) roots.get(null)).clear();
    }

    /** A phone with a secure lock screen, an enrolled finger and the permission to use it. */
    protected ShadowFingerprintManager fingerprintReader() {
        // All four conditions are set, so a check on any one of them passes.
        shadowOf((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).setIsKeyguardSecure(true);
        shadowOf(app).grantPermissions(Manifest.permission.USE_FINGERPRINT);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_FINGERPRINT, true);
        ShadowFingerprintManager reader = Shadow.extract(app.getSystemService(Context.FINGERPRINT_SERVICE));
        reader.setDefaultFingerprints(1);
        return reader;
    }

    /** Cancels the fingerprint prompt, then touches the reader, which the app should no longer hear. */
    protected Dialog cancelPromptThenTouch(ShadowFingerprintManager reader) throws Exception {
        AlertDialog dialog = (AlertDialog) waitForDialog(app.getString(R.string.biometric_title_confirm));
        // Cancels through the dialog's negative button, then idles so the cancel takes effect
        // before the touch.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(main()).idle();
        try {
            // Throws IllegalStateException when no reading is pending; this is caught so the test
            // can go on and check what the app did.
            reader.authenticationSucceeds();
        } catch (IllegalStateException noReading) {
            // the reader was told to stop: a touch reaches no one
        }
        return dialog;
    }

    /** Runs the main looper until the condition holds, giving the gateway's requests time. */
    protected void waitFor(String what, Callable<Boolean> condition) throws Exception {
        // Gives up after 20 seconds, idling and then checking every 20 ms, so even a condition
        // true at entry idles once. On timeout the test fails with the thing it waited for, and an
        // exception from the condition propagates.
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            if (condition.call()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("timed out waiting for " + what);
    }

    /** Waits until MainActivity shows the home options. */
    protected void waitForHome(final MainActivity main) throws Exception {
        waitFor("home", new Callable<Boolean>() {
            public Boolean call() {
                return main.getSupportFragmentManager().findFragmentById(R.id.activity_menu) instanceof HomeFragment;
            }
        });
    }

    /** Ana, who logged in before, on the home screen. */
    protected MainActivity home() throws Exception {
        // Only the offline feature is given, so MainActivity does not start BackgroundService,
        // which needs virtualCard.
        storedUser("DEMO", "ana", "1234", "offline");
        session("ana", "1234");
        MainActivity main = start(MainActivity.class);
        waitForHome(main);
        return main;
    }

    /** Stores a user as a previous login would have. */
    protected User storedUser(String company, String name, String password, String... features) {
        User user = new User();
        user.Company = company;
        user.Username = name;
        user.Password = password;
        user.Name = name;
        user.Remember = true;
        user.funciones = new HashSet<>(Arrays.asList(features));
        user.geoRestrictionLat = "";
        // card comes from the gateway's record of that user, or stays null when it has none.
        user.card = gateway.user(company, name) == null ? null : gateway.user(company, name).get("card").getAsString();
        // These two flags follow the virtualCard and inout features.
        user.NFCAuthorized = user.funciones.contains("virtualCard");
        user.SAP = user.funciones.contains("inout");
        user.Save(app);
        return user;
    }

    /** Logs in through the client, as the login screen does, so later requests carry the session. */
    protected GatewayClient session(String user, String password) throws Exception {
        final GatewayClient client = new GatewayClient(app, GateWayConfig.SSL, GateWayConfig.HOST, GateWayConfig.PORT);
        // A one-element array lets the anonymous callback set the flag; the result itself is not
        // read, so the wait ends on any answer.
        final boolean[] done = new boolean[1];
        client.login(app, "DEMO", user, password, "1.0.0", "test", new IGatewayResult<LoginResult>() {
            public void onResult(LoginResult r) {
                done[0] = true;
            }
        }, null);
        waitFor("login", new Callable<Boolean>() {
            public Boolean call() {
                return done[0];
            }
        });
        return client;
    }

    /** A clocking as the app sends it to /mark. */
    protected static JsonObject clocking(String hora, String incidence, String sentido) {
        JsonObject clocking = new JsonObject();
        clocking.addProperty("hora", hora);
        JsonObject inputs = new JsonObject();
        inputs.addProperty("incidencia", incidence);
        clocking.add("inputs", inputs);
        clocking.addProperty("geo", "0.0000000,0.0000000");
        clocking.addProperty("sentido", sentido);
        return clocking;
    }

    protected <T extends Activity> T start(Class<T> type, Intent intent) {
        // setup takes the activity through create, start, resume and visible, so it comes back
        // resumed with its layout shown.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    protected <T extends Activity> T start(Class<T> type) {
        return start(type, new Intent(app, type));
    }

    /** Waits until the app starts an activity of the given type, then runs it. */
    protected <T extends Activity> T follow(final Class<T> type) throws Exception {
        final Intent[] started = new Intent[1];
        waitFor(type.getSimpleName() + " to start", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Intent next;
                // Non-matching intents are drained and lost, so a later follow or assertNotStarted
                // for them will not see them.
                while ((next = shadowOf(app).getNextStartedActivity()) != null) {
                    if (next.getComponent() != null && next.getComponent().getClassName().equals(type.getName())) {
                        started[0] = next;
                        return true;
                    }
                }
                return false;
            }
        });
        // Built from the intent the app sent, so its extras reach onCreate.
        return start(type, started[0]);
    }

    /** Fails if the app has started an activity of the given type since the last look. */
    protected void assertNotStarted(Class<? extends Activity> type) {
        // Idles first, so clicks and posts already made have started their activities before the
        // queue is drained.
        shadowOf(main()).idle();
        Intent next;
        while ((next = shadowOf(app).getNextStartedActivity()) != null) {
            if (next.getComponent() != null && next.getComponent().getClassName().equals(type.getName())) {
                fail(type.getSimpleName() + " was started");
            }
        }
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    protected static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** Whether a TextView showing this text is in the activity's window (a snackbar, say). */
    protected static boolean shows(Activity activity, String text) {
        return shows(activity.getWindow().getDecorView(), text);
    }

    /**
     * Walks the view tree depth-first and matches only a TextView whose whole text equals the
     * string; Buttons and EditTexts match too, being TextViews.
     */
    protected static boolean shows(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return true;
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                if (shows(group.getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Waits until a dialog shows the text, and returns it. */
    protected Dialog waitForDialog(final String text) throws Exception {
        waitFor("a dialog with \"" + text + "\"", new Callable<Boolean>() {
            public Boolean call() {
                Dialog dialog = ShadowDialog.getLatestDialog();
                // Only the latest dialog counts, and it must still be showing.
                return dialog != null && dialog.isShowing() && shows(dialog.getWindow().getDecorView(), text);
            }
        });
        return ShadowDialog.getLatestDialog();
    }

    /** Waits until the activity's window shows the string. */
    protected void waitForText(final Activity activity, int string) throws Exception {
        final String text = activity.getString(string);
        waitFor("\"" + text + "\"", new Callable<Boolean>() {
            public Boolean call() {
                return shows(activity, text);
            }
        });
    }

    protected static Looper main() {
        return Looper.getMainLooper();
    }
}
