/*
 * Receives push messages. A data payload is copied into the stored user (click_action to
 * typeNotification, mensaje to messgeNotification), saved, and then the notifications screen
 * opens. A notification payload is only logged. New registration tokens are logged and passed to
 * sendRegistrationToServer.
 */
package info.mobile.specapp.utils;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import info.mobile.specapp.activity.NotificationsActivity;
import info.mobile.specapp.lib.User;

import java.util.Map;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    /**
     * Both fields are overwritten on every data message; no code reads them across messages.
     */
    private Context mContext;
    private User user;

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.d("MSG", "From: " + remoteMessage.getFrom());
        if (remoteMessage.getData().size() > 0) {
            Log.d("MSG", "Message data payload: " + remoteMessage.getData());
            sendNotification(remoteMessage.getData());
        }
        // Check if message contains a notification payload.
        if (remoteMessage.getNotification() != null) {
            Log.d("MSG", "Message Notification Body: " + remoteMessage.getNotification().getBody());
        }
    }

    @Override
    public void onNewToken(String token) {
        Log.d("MSG", "Refreshed token: " + token);
        sendRegistrationToServer(token);
    }

    private void sendRegistrationToServer(String token) {
    }

    private void scheduleJob() {
        OneTimeWorkRequest work = new OneTimeWorkRequest.Builder(MyWorker.class)
                .build();
        WorkManager.getInstance().beginWith(work).enqueue();
    }

    private void handleNow() {
        Log.d("MSG", "Short lived task is done.");
    }

    private void sendNotification(Map<String, String> hashData) {
        mContext = getApplicationContext();
        Intent intent = new Intent(mContext, NotificationsActivity.class);
        user = User.GetStoredUser(getApplicationContext());
        // Keys other than click_action and mensaje are only printed. A key absent from the payload
        // leaves the user's earlier value in place.
        for (String key : hashData.keySet()) {
            System.out.println("Key:" + key + " Value:" + hashData.get(key));
            if (key.equals("click_action")){
                user.typeNotification = hashData.get(key);
            }
            if (key.equals("mensaje")) {
                user.messgeNotification = hashData.get(key);
            }
        }
        // Saved before the activity starts, and the intent carries no extras, so the payload
        // reaches that screen only through the stored user.
        user.Save(getApplicationContext());

        // A service context has no task of its own, so starting an activity from it needs
        // FLAG_ACTIVITY_NEW_TASK.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mContext.startActivity(intent);
    }

    private void sendNotificationMSG(String data) {
        mContext = getApplicationContext();
        Intent intent = new Intent(mContext, NotificationsActivity.class);
        // Unlike sendNotification, this passes the text as an intent extra instead of through the
        // stored user.
        intent.putExtra("notification", data);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mContext.startActivity(intent);
    }
}
