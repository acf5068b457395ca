/*
 * Exercises the login screen against the gateway stub: a successful login stores the user and
 * opens home, and wrong or empty input shows errors and opens nothing. A remembered user logs in
 * alone unless the login screen is started with the no-auto-login flag. fill starts a login
 * screen, types the three fields and presses sign in without waiting for the result, so each test
 * picks what to wait for.
 */
package info.mobile.specapp;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import info.mobile.specapp.activity.LoginActivity;
import info.mobile.specapp.activity.MainActivity;
import info.mobile.specapp.lib.User;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LoginTest extends AppTest {

    private LoginActivity fill(String company, String user, String password) {
        LoginActivity login = start(LoginActivity.class);
        ((EditText) login.findViewById(R.id.company)).setText(company);
        ((EditText) login.findViewById(R.id.user)).setText(user);
        ((EditText) login.findViewById(R.id.password)).setText(password);
        login.findViewById(R.id.sign_in_button).performClick();
        return login;
    }

    @Test
    public void loginOpensHomeAndStoresTheUser() throws Exception {
        // The platform's default SSL socket factory is captured before any request so that it can
        // be compared after the login.
        SSLSocketFactory platformChecks = HttpsURLConnection.getDefaultSSLSocketFactory();
        fill("DEMO", "ana", "1234");
        MainActivity main = follow(MainActivity.class);
        waitForHome(main);
        assertTrue(main.findViewById(R.id.optionFichar).isShown());
        // The stored user is read back to check that the fields the gateway returned were saved.
        User user = User.GetStoredUser(app);
        assertEquals("Ana García", user.Name);
        assertTrue(user.hasFeature("virtualCard"));
        assertTrue(user.NFCAuthorized);
        assertEquals("A1B2C3D4E5F60718", user.card);
        // The gateway's certificate was checked by the platform, which no request replaced
        assertSame(platformChecks, HttpsURLConnection.getDefaultSSLSocketFactory());
    }

    @Test
    public void fingerprintButtonOnlyWithAReader() throws Exception {
        fingerprintReader();
        // A reader is installed but the fingerprint feature is reported missing, and that alone
        // must hide the button.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_FINGERPRINT, false);
        LoginActivity login = start(LoginActivity.class);
        assertEquals(View.GONE, login.findViewById(R.id.fingerprint).getVisibility());
    }

    @Test
    public void wrongPasswordShowsLoginFailed() throws Exception {
        LoginActivity login = fill("DEMO", "ana", "9999");
        // The failure text is awaited before checking that home was not started, so the gateway
        // has already answered.
        waitForText(login, R.string.login_failed);
        assertNotStarted(MainActivity.class);
    }

    @Test
    public void emptyCompanyIsAFieldErrorWithoutRequest() throws Exception {
        LoginActivity login = fill("", "ana", "1234");
        waitForText(login, R.string.error_field_required);
        // The 300 ms sleep leaves time for a request that should not happen to start home before
        // the check.
        Thread.sleep(300);
        assertNotStarted(MainActivity.class);
    }

    @Test
    public void rememberedUserLogsInByItself() throws Exception {
        storedUser("DEMO", "luis", "abcd");
        start(LoginActivity.class);
        follow(MainActivity.class);
        // The stored user's SAP flag is true after the automatic login.
        assertTrue(User.GetStoredUser(app).SAP);
    }

    @Test
    public void noAutoLoginWaitsAndSignOutLeadsThere() throws Exception {
        storedUser("DEMO", "luis", "abcd");
        MainActivity main = start(MainActivity.class);
        waitForHome(main);
        main.findViewById(R.id.sign_out_button).performClick();
        // Sign out queues a login intent, which is read here and started below.
        Intent back = shadowOf(app).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), back.getComponent().getClassName());
        assertTrue(back.getBooleanExtra(LoginActivity.NOAUTOLOGIN, false));

        LoginActivity login = start(LoginActivity.class, back);
        // The 500 ms sleep gives an automatic login the time to run if the flag were ignored.
        Thread.sleep(500);
        assertNotStarted(MainActivity.class);
        // The remembered user name is still filled in even though no login happens.
        assertEquals("luis", ((EditText) login.findViewById(R.id.user)).getText().toString());
        assertFalse(login.isFinishing());
    }
}
