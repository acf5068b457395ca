/*
 * Drives the clocking flow end to end against the gateway stub: pickIncidence goes from home
 * through the incidence list to the map screen, and the tests then accept, cancel or pick a
 * direction and inspect what the stub kept for the company and user. markAt skips the screens,
 * marks through a GatewayClient session and returns the time stamp the stub received.
 * assertLocalTime compares that stamp with the wall clock of a time zone. pickIncidence is static
 * and takes the running test, so other test classes can reuse it.
 */
package info.mobile.specapp;

import android.app.Dialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowFingerprintManager;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Date;
import java.util.Locale;
import java.util.List;
import java.util.concurrent.Callable;

import info.mobile.specapp.activity.MainActivity;
import info.mobile.specapp.activity.PreclockingMapActivity;
import info.mobile.specapp.lib.GatewayClient;
import info.mobile.specapp.lib.IGatewayResult;
import info.mobile.specapp.lib.User;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ClockTest extends AppTest {

    /** Home → clocking option → picks the row with that text → clocking button → map screen. */
    static PreclockingMapActivity pickIncidence(final AppTest test, String incidence, final int rows) throws Exception {
        // Each call starts a new home screen, so the returned map activity belongs to this run
        // only.
        final MainActivity main = test.start(MainActivity.class);
        test.waitForHome(main);
        main.findViewById(R.id.optionFichar).performClick();
        // A one-slot array lets the anonymous Callable hand the found list back, since it can only
        // capture final locals.
        final RecyclerView[] list = new RecyclerView[1];
        test.waitFor("incidences", new Callable<Boolean>() {
            public Boolean call() {
                list[0] = (RecyclerView) main.findViewById(R.id.inputList);
                // The list or its adapter can still be null just after the click, so both are
                // checked before counting. At least rows children must be laid out before any is
                // read.
                return list[0] != null && list[0].getAdapter() != null && list[0].getChildCount() >= rows;
            }
        });
        // Every row whose text equals incidence is clicked, because the loop has no break. Each
        // row is cast to TextView, so a row of another view type would throw here.
        for (int i = 0; i < list[0].getChildCount(); i++) {
            if (((TextView) list[0].getChildAt(i)).getText().toString().equals(incidence)) {
                list[0].getChildAt(i).performClick();
            }
        }
        // The clocking button is pressed only after the incidence row was clicked, so the chosen
        // incidence goes with it.
        main.findViewById(R.id.clocking_button).performClick();
        return test.follow(PreclockingMapActivity.class);
    }

    private Dialog confirmation(PreclockingMapActivity map) throws Exception {
        // The confirmation dialog is recognised by its text, the app's default clocking response.
        return waitForDialog(map.getString(R.string.default_clocking_response));
    }

    @Test
    public void clockingWithAnIncidenceReachesTheGateway() throws Exception {
        // The trailing strings are the features the stored user is given for this test.
        storedUser("DEMO", "ana", "1234", "offline", "virtualCard");
        PreclockingMapActivity map = pickIncidence(this, "Formación", 3);
        assertEquals("Formación", text(map, R.id.inputName));
        map.findViewById(R.id.accept).performClick();
        assertNotNull(confirmation(map));
        // The stub keeps the clockings of each company and user in a list, so exactly one entry
        // means one send.
        List<JsonObject> kept = gateway.clockings("DEMO", "ana");
        assertEquals(1, kept.size());
        // The row labelled "Formación" must reach the gateway as incidence id "2".
        assertEquals("2", kept.get(0).getAsJsonObject("inputs").get("incidencia").getAsString());
    }

    @Test
    public void fingerprintCancelledOrNotSetUpSendsNothing() throws Exception {
        ShadowFingerprintManager reader = fingerprintReader();
        User user = storedUser("DEMO", "ana", "1234", "offline");
        user.biometry = true;
        // Saving stores the biometry flag, so the map screen reads it when it opens.
        user.Save(app);
        PreclockingMapActivity map = pickIncidence(this, "Formación", 3);
        map.findViewById(R.id.accept).performClick();
        Dialog prompt = cancelPromptThenTouch(reader);
        // The main looper is idled and the thread sleeps 100 ms five times, about half a second,
        // so a send that was wrongly started would have time to reach the stub.
        for (int i = 0; i < 5; i++) {
            shadowOf(main()).idle();
            Thread.sleep(100);
        }
        assertEquals(0, gateway.clockings("DEMO", "ana").size());
        // The items being visible again shows the screen came back after the cancelled prompt.
        assertEquals(View.VISIBLE, map.findViewById(R.id.parentItems).getVisibility());

        // Without an enrolled finger no reading starts: the screen comes back with no prompt
        reader.setDefaultFingerprints(0);
        map.findViewById(R.id.accept).performClick();
        shadowOf(main()).idle();
        // The latest dialog is still the earlier prompt, so the second accept opened none.
        assertSame(prompt, ShadowDialog.getLatestDialog());
        assertEquals(View.VISIBLE, map.findViewById(R.id.parentItems).getVisibility());
    }

    @Test
    public void inOutUserGetsTheButtonsAndTheGatewayKeepsTheDirection() throws Exception {
        storedUser("DEMO", "luis", "abcd", "inout");
        PreclockingMapActivity map = pickIncidence(this, "Médico", 3);
        // For this user the single accept button is hidden and the in and out buttons are shown.
        assertEquals(View.INVISIBLE, map.findViewById(R.id.accept).getVisibility());
        assertEquals(View.VISIBLE, map.findViewById(R.id.IN).getVisibility());
        map.findViewById(R.id.OUT).performClick();
        // The dialog is awaited only so that the send has finished before the stub is read.
        confirmation(map);
        JsonObject kept = gateway.clockings("DEMO", "luis").get(0);
        assertEquals("out", kept.get("sentido").getAsString());
        // The row labelled "Médico" must reach the gateway as incidence id "1".
        assertEquals("1", kept.getAsJsonObject("inputs").get("incidencia").getAsString());
    }

    /**
     * Marks straight through a GatewayClient with incidence "2", the current time and the given
     * position. It then waits for the callback and checks the stored position before returning the
     * stub's time stamp.
     */
    private String markAt(double lat, double lng) throws Exception {
        GatewayClient client = session("ana", "1234");
        // The one-slot flag is set from the callback and polled by waitFor below.
        final boolean[] done = new boolean[1];
        client.mark(app, new Date(), "2", lat, lng, "", new IGatewayResult<String>() {
            public void onResult(String r) {
                done[0] = true;
            }
        }, null);
        waitFor("mark", new Callable<Boolean>() {
            public Boolean call() {
                return done[0];
            }
        });
        List<JsonObject> kept = gateway.clockings("DEMO", "ana");
        // The position is sent with seven decimals and a dot whatever the default locale, so 35.89
        // and -5.32 become "35.8900000,-5.3200000".
        assertEquals(String.format(Locale.ROOT, "%.7f,%.7f", lat, lng), kept.get(0).get("geo").getAsString());
        return kept.get(0).get("hora").getAsString();
    }

    private static void assertLocalTime(String zone, String hora) {
        // Both instants are turned into seconds with the same UTC offset, only to compare
        // wall-clock readings. The stamp's zone is never applied.
        long sent = LocalDateTime.parse(hora, DateTimeFormatter.ofPattern("yyyyMMddHHmmss")).toEpochSecond(ZoneOffset.UTC);
        long expected = LocalDateTime.now(ZoneId.of(zone)).toEpochSecond(ZoneOffset.UTC);
        // Two minutes of slack cover the time between the mark and this check. A wall-clock gap of
        // 90 s passes, and one of 150 s fails.
        assertTrue(hora + " is not the time in " + zone, Math.abs(sent - expected) < 120);
    }

    @Test
    public void markSendsThePositionsLocalTime() throws Exception {
        // Ceuta goes through the time-zone call; a position elsewhere through the zone map
        assertLocalTime("Africa/Ceuta", markAt(35.89, -5.32));
        // Resetting empties the stub, so the second mark is again entry 0.
        gateway.reset();
        // A fresh cookie store makes the second session start with none of the first session's
        // cookies.
        CookieHandler.setDefault(new CookieManager());
        assertLocalTime("America/New_York", markAt(40.71, -74.0));
    }
}
