/*
 * Tests the password change from the MainActivity menu, from ChangePasswordActivity, and from a
 * login that asks for it, checking both the gateway's password and the one saved on the stored
 * User. The form tests start from home, so the current password is 1234 on both sides. The form is
 * filled and sent through submit, and success is seen either as the screen returning to home or as
 * the activity finishing.
 */
package info.mobile.specapp;

import android.widget.EditText;

import org.junit.Test;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.util.concurrent.Callable;

import info.mobile.specapp.activity.ChangePasswordActivity;
import info.mobile.specapp.activity.LoginActivity;
import info.mobile.specapp.activity.MainActivity;
import info.mobile.specapp.fragment.ChangePasswordFragment;
import info.mobile.specapp.fragment.HomeFragment;
import info.mobile.specapp.lib.User;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ChangePasswordTest extends AppTest {

    private MainActivity changePasswordScreen() throws Exception {
        MainActivity main = home();
        // Goes through onOptionsItemSelected, whose fragment commit runs later, so the looper is
        // idled before the form is used.
        shadowOf(main).clickMenuItem(R.id.action_change_password);
        shadowOf(main()).idle();
        return main;
    }

    /**
     * Fills the current, new and repeated fields and presses accept; the ids are the same in the
     * fragment and in ChangePasswordActivity.
     */
    private static void submit(MainActivity main, String current, String fresh, String repeat) {
        ((EditText) main.findViewById(R.id.textPasswordActual)).setText(current);
        ((EditText) main.findViewById(R.id.newpassword)).setText(fresh);
        ((EditText) main.findViewById(R.id.repeatpassword)).setText(repeat);
        main.findViewById(R.id.acceptButton).performClick();
    }

    @Test
    public void fieldChecks() throws Exception {
        MainActivity main = changePasswordScreen();
        // Each case fails for one reason: empty new password, new equal to current, wrong current,
        // and a repeat that differs. The gateway password must still be 1234 at the end.
        submit(main, "1234", "", "");
        waitForText(main, R.string.errPassordEmpty);
        submit(main, "1234", "1234", "1234");
        waitForText(main, R.string.errPassordEqual);
        submit(main, "0000", "5678", "5678");
        waitForText(main, R.string.errPassord_actual_Diferent);
        submit(main, "1234", "5678", "5679");
        waitForText(main, R.string.errPassordDiferent);
        assertEquals("1234", gateway.user("DEMO", "ana").get("clave").getAsString());
    }

    @Test
    public void validChangeReachesTheGatewayAndTheNextLogin() throws Exception {
        final MainActivity main = changePasswordScreen();
        // Quotes and backslashes travel inside the JSON as the user typed them
        String fresh = "5\"7\\8";
        submit(main, "1234", fresh, fresh);
        waitForHome(main);
        assertEquals(fresh, gateway.user("DEMO", "ana").get("clave").getAsString());
        assertEquals(fresh, User.GetStoredUser(app).Password);

        // A new cookie jar drops the old session, and the cleared queue leaves follow only what
        // the login starts. Nothing is typed into the login screen, so reaching MainActivity
        // depends on the stored credentials, which now hold the new password.
        CookieHandler.setDefault(new CookieManager());
        shadowOf(app).clearNextStartedActivities();
        start(LoginActivity.class);
        follow(MainActivity.class);
    }

    @Test
    public void changeIsKeptWhenTheScreenIsLeftBeforeTheAnswer() throws Exception {
        MainActivity main = changePasswordScreen();
        submit(main, "1234", "5678", "5678");
        // commitNow removes the form at once, before the gateway answers, yet the stored password
        // must still update.
        main.getSupportFragmentManager().beginTransaction().replace(R.id.activity_menu, new HomeFragment()).commitNow();
        waitFor("the stored password", new Callable<Boolean>() {
            public Boolean call() {
                return "5678".equals(User.GetStoredUser(app).Password);
            }
        });
    }

    @Test
    public void activityTwinChangesThePassword() throws Exception {
        home();
        final ChangePasswordActivity screen = start(ChangePasswordActivity.class);
        ((EditText) screen.findViewById(R.id.textPasswordActual)).setText("1234");
        ((EditText) screen.findViewById(R.id.newpassword)).setText("5678");
        ((EditText) screen.findViewById(R.id.repeatpassword)).setText("5678");
        screen.findViewById(R.id.acceptButton).performClick();
        waitFor("the screen to close", new Callable<Boolean>() {
            public Boolean call() {
                return screen.isFinishing();
            }
        });
        assertEquals("5678", gateway.user("DEMO", "ana").get("clave").getAsString());
        assertEquals("5678", User.GetStoredUser(app).Password);
    }

    @Test
    public void loginThatAsksForItOpensTheChange() throws Exception {
        // Typed in as a user would; MainActivity must then open on ChangePasswordFragment, which
        // is the cpassw branch of its onCreate.
        LoginActivity login = start(LoginActivity.class);
        ((EditText) login.findViewById(R.id.company)).setText("DEMO");
        ((EditText) login.findViewById(R.id.user)).setText("eva");
        ((EditText) login.findViewById(R.id.password)).setText("temporal");
        login.findViewById(R.id.sign_in_button).performClick();
        final MainActivity main = follow(MainActivity.class);
        waitFor("the change of password", new Callable<Boolean>() {
            public Boolean call() {
                return main.getSupportFragmentManager().findFragmentById(R.id.activity_menu) instanceof ChangePasswordFragment;
            }
        });
        // isShown also requires every ancestor to be visible, so the field is actually on screen.
        assertTrue(main.findViewById(R.id.newpassword).isShown());
    }
}
