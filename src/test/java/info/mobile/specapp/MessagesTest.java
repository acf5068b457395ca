/*
 * Covers two outward paths: sending the log file through a share intent, and a push message that
 * is stored, shown on the notifications screen and leads to the clocking screen. The share is
 * checked by reading the file back through the content provider named in its URI.
 */
package info.mobile.specapp;

import android.content.Intent;
import android.net.Uri;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Scanner;
import java.util.concurrent.Callable;

import info.mobile.specapp.activity.MainActivity;
import info.mobile.specapp.activity.NotificationsActivity;
import info.mobile.specapp.activity.SendLogs;
import info.mobile.specapp.fragment.ClockingFragment;
import info.mobile.specapp.lib.User;
import info.mobile.specapp.utils.LogUtils;
import info.mobile.specapp.utils.MyFirebaseMessagingService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MessagesTest extends AppTest {

    @Test
    public void sendLogsSharesTheLogFile() throws Exception {
        storedUser("DEMO", "ana", "1234", "offline");
        // A known line is written to the log, so its presence can be checked in the shared file.
        LogUtils.generateNoteOnSD(app, "Login Empresa: DEMO");
        MainActivity main = start(MainActivity.class);
        waitForHome(main);
        shadowOf(main).clickMenuItem(R.id.action_send_logs);
        // The intent that the menu item queued is started by hand.
        start(SendLogs.class, shadowOf(app).getNextStartedActivity());

        // The next started intent is a chooser that wraps the actual share intent in EXTRA_INTENT.
        Intent share = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        Uri uri = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("info.mobile.specapp.provider", uri.getAuthority());
        assertTrue(uri.getPath().endsWith("/LogSpec.txt"));
        // Read through the provider, as the app that receives the share does
        String log = new Scanner(app.getContentResolver().openInputStream(uri), "UTF-8").useDelimiter("\\A").next();
        assertTrue(log.contains("Login Empresa: DEMO"));
    }

    @Test
    public void pushMessageIsShownAndLeadsToClocking() throws Exception {
        storedUser("DEMO", "ana", "1234", "offline");
        session("ana", "1234");
        MyFirebaseMessagingService service = Robolectric.setupService(MyFirebaseMessagingService.class);
        // The message carries its target and text as data entries only.
        service.onMessageReceived(new RemoteMessage.Builder("gateway@fcm")
                .addData("click_action", "fichar").addData("mensaje", "Recuerde fichar la salida").build());
        // The service saves the click action on the stored user before anything is shown.
        assertEquals("fichar", User.GetStoredUser(app).typeNotification);

        NotificationsActivity message = follow(NotificationsActivity.class);
        assertEquals("Recuerde fichar la salida", text(message, R.id.notificationMessage));
        message.findViewById(R.id.notificationButton).performClick();
        final MainActivity main = follow(MainActivity.class);
        // The clocking screen counts as shown once a ClockingFragment fills the activity_menu
        // container.
        waitFor("the clocking screen", new Callable<Boolean>() {
            public Boolean call() {
                return main.getSupportFragmentManager().findFragmentById(R.id.activity_menu) instanceof ClockingFragment;
            }
        });
    }
}
