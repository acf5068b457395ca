/*
 * Shows the notification message kept on the stored User, and its button runs
 * HomeFragment.pressOptionButton before starting MainActivity.
 */
package info.mobile.specapp.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import info.mobile.specapp.R;
import info.mobile.specapp.fragment.HomeFragment;
import info.mobile.specapp.lib.User;

/**
 * Muestra el mensaje recibido por notificación; su botón lleva a fichar.
 */
public class NotificationsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notifications);

        ((TextView) findViewById(R.id.notificationMessage)).setText(User.GetStoredUser(this).messgeNotification);
        findViewById(R.id.notificationButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                HomeFragment.pressOptionButton();
                startActivity(new Intent(NotificationsActivity.this, MainActivity.class));
                // Closing this screen keeps back from MainActivity from returning to it.
                finish();
            }
        });
    }
}
