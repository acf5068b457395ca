package info.mobile.specapp;

import android.widget.EditText;

import org.junit.Test;

import java.util.concurrent.Callable;

import info.mobile.specapp.activity.LoginActivity;
import info.mobile.specapp.activity.MainActivity;
import info.mobile.specapp.fragment.HomeFragment;
import info.mobile.specapp.lib.User;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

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
        fill("DEMO", "ana", "1234");
        final MainActivity main = follow(MainActivity.class);
        waitFor("home", new Callable<Boolean>() {
            public Boolean call() {
                return main.getSupportFragmentManager().findFragmentById(R.id.activity_menu) instanceof HomeFragment;
            }
        });
        assertTrue(main.findViewById(R.id.optionFichar).isShown());
        User user = User.GetStoredUser(app);
        assertEquals("Ana García", user.Name);
        assertTrue(user.hasFeature("virtualCard"));
        assertTrue(user.NFCAuthorized);
        assertEquals("A1B2C3D4E5F60718", user.card);
    }
}
