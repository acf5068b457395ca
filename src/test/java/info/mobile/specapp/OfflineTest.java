/*
 * Covers clockings made while the gateway stub is down: an offline login against the stored
 * credentials, keeping the clocking in the Room database, and sending it once the gateway is back
 * and the session is reopened. A second test checks that a clocking kept during a send stays for
 * the next one. GatewayClient.gwOffline is the shared flag the tests poll to know the app has seen
 * the gateway as down.
 */
package info.mobile.specapp;

import android.widget.EditText;

import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Test;

import java.util.Date;
import java.util.concurrent.Callable;

import gatewaystub.GatewayStub;
import info.mobile.specapp.activity.LoginActivity;
import info.mobile.specapp.activity.MainActivity;
import info.mobile.specapp.activity.PreclockingMapActivity;
import info.mobile.specapp.lib.Clocking;
import info.mobile.specapp.lib.GatewayClient;
import info.mobile.specapp.lib.db.AppDatabase;
import info.mobile.specapp.utils.GwUtils;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class OfflineTest extends AppTest {

    /**
     * Every test ends with the stub running again, even one that stopped it and failed.
     */
    @After
    public void gatewayBack() throws Exception {
        GatewayStub.start();
    }

    @Test
    public void offlineLoginKeepsTheClockingAndSendsItLater() throws Exception {
        storedUser("DEMO", "ana", "1234", "offline", "virtualCard");
        GatewayStub.stop();

        // The automatic login finds the gateway down; the next try checks the stored credentials
        LoginActivity login = start(LoginActivity.class);
        // Sign in is pressed only after the app has flagged the gateway as offline, so the press
        // takes the offline path.
        waitFor("the gateway to be offline", new Callable<Boolean>() {
            public Boolean call() {
                return GatewayClient.gwOffline;
            }
        });
        login.findViewById(R.id.sign_in_button).performClick();
        follow(MainActivity.class);

        // Only one row is required before picking the no-absence-reason incidence.
        PreclockingMapActivity map = ClockTest.pickIncidence(this, app.getString(R.string.noabsreason), 1);
        map.findViewById(R.id.accept).performClick();
        waitForDialog(app.getString(R.string.default_clocking_response));
        // The kept clocking is read from Room, where it stays until it is sent.
        Clocking kept = AppDatabase.getDatabase(app).clockingDao().getClockings().get(0);
        assertEquals("0", kept.getInputId());

        // Back online: home's resume sends the kept clockings once the session is open again
        gateway = GatewayStub.start();
        // Clearing the queued starts makes the follow calls below see only the activities started
        // from here on.
        shadowOf(app).clearNextStartedActivities();
        start(MainActivity.class);
        follow(LoginActivity.class);
        // Home hands over to login, which reopens the session and returns to home.
        follow(MainActivity.class);
        waitFor("the clocking at the gateway", new Callable<Boolean>() {
            public Boolean call() {
                return gateway.clockings("DEMO", "ana").size() == 1;
            }
        });
        JsonObject sent = gateway.clockings("DEMO", "ana").get(0);
        assertEquals("0", sent.getAsJsonObject("inputs").get("incidencia").getAsString());
        // After the send succeeds the clocking is deleted from Room, and this wait confirms it.
        waitFor("Room to be emptied", new Callable<Boolean>() {
            public Boolean call() {
                return AppDatabase.getDatabase(app).clockingDao().getClockings().isEmpty();
            }
        });
    }

    @Test
    public void clockingKeptWhileSendingWaitsForTheNextSend() throws Exception {
        storedUser("DEMO", "ana", "1234", "offline");
        session("ana", "1234");
        // The two clockings use position 0,0 and an empty last text, and differ only in incidence.
        GwUtils.saveClocking(app, new Date(), "0", 0, 0, "");
        GwUtils.sendFifo(app);
        // The second clocking is saved after the send has begun, so it is expected to wait in Room
        // for the next send.
        GwUtils.saveClocking(app, new Date(), "1", 0, 0, "");
        waitFor("the sent clocking to leave Room", new Callable<Boolean>() {
            public Boolean call() {
                return AppDatabase.getDatabase(app).clockingDao().getClockings().size() == 1;
            }
        });
        assertEquals(1, gateway.clockings("DEMO", "ana").size());
        assertEquals("1", AppDatabase.getDatabase(app).clockingDao().getClockings().get(0).getInputId());
    }

    @Test
    public void offlineLoginRefusesOtherCredentials() throws Exception {
        storedUser("DEMO", "ana", "1234", "offline");
        GatewayStub.stop();
        LoginActivity login = start(LoginActivity.class);
        waitFor("the gateway to be offline", new Callable<Boolean>() {
            public Boolean call() {
                return GatewayClient.gwOffline;
            }
        });
        ((EditText) login.findViewById(R.id.password)).setText("12345");
        login.findViewById(R.id.sign_in_button).performClick();
        // With the gateway down a password that differs from the stored one is refused with the
        // invalid-password text.
        waitForText(login, R.string.error_invalid_password);
        assertNotStarted(MainActivity.class);
    }
}
