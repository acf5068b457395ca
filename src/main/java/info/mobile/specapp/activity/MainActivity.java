/*
 * Hosts the screens shown after login by swapping fragments into activity_menu, with the static
 * CURRENT_TAG and navItemIndex recording which screen is current. Fragments and other screens
 * write those statics directly or through the setTAG methods, and setToolbarTitle turns
 * CURRENT_TAG into the toolbar title. The tag must be set before showFragment runs, because the
 * transaction tags the fragment with it and the title is read from it right after. Back from any
 * fragment but HomeFragment goes to home, and back from home leaves the activity.
 */
package info.mobile.specapp.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import info.mobile.specapp.R;
import info.mobile.specapp.fragment.ChangePasswordFragment;
import info.mobile.specapp.fragment.HomeFragment;
import info.mobile.specapp.fragment.NotificationsFragment;
import info.mobile.specapp.lib.GatewayClient;
import info.mobile.specapp.lib.User;
import info.mobile.specapp.utils.ViewUtils;
import info.mobile.specapp.utils.hostcardemulator.BackgroundService;

/**
 * Pantalla tras el login: barra propia y el contenedor activity_menu donde se cambian los
 * fragments, empezando por HomeFragment.
 */
public class MainActivity extends AppCompatActivity {

    // Pantalla actual; CalendarActivity usa "calendar" y 5
    public static String CURRENT_TAG = "home";
    /**
     * Index set together with CURRENT_TAG: 0 home, 1 clocking, 2 currentState, 3 clockings, 4 nfc.
     */
    static int navItemIndex = 0;

    private Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // El servicio de pre-escaneo BLE solo para usuarios con tarjeta virtual
        if (User.GetStoredUser(this).hasFeature("virtualCard")) {
            startService(new Intent(this, BackgroundService.class));
        }

        // Only on a fresh start, because after recreation the fragment manager restores the
        // previous fragment and a new one here would replace it.
        if (savedInstanceState == null) {
            // A missing extra gives null, which equals() treats as no match, so home opens.
            if ("changePasswordNextLogin".equals(getIntent().getStringExtra("cpassw"))) {
                CURRENT_TAG = "changePassword";
                showFragment(new ChangePasswordFragment());
            } else {
                showHome();
            }
        }
    }

    private void showHome() {
        CURRENT_TAG = "home";
        navItemIndex = 0;
        showFragment(new HomeFragment());
    }

    /**
     * Uses replace, and no back-stack entry is added, which is why the default back in
     * onBackPressed closes the activity instead of undoing a swap.
     */
    private void showFragment(Fragment fragment) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.activity_menu, fragment, CURRENT_TAG);
        // Lets the swap go through even after the state is saved, as with a late menu tap; such a
        // change is not kept if the activity is then recreated.
        transaction.commitAllowingStateLoss();
        setToolbarTitle();
    }

    /**
     * These setters only record the screen; they neither swap a fragment nor update the title, so
     * the caller shows its own fragment and calls setToolbarTitle.
     */
    public void setTAGClocking() {
        CURRENT_TAG = "clocking";
        navItemIndex = 1;
    }

    public void setTAGCurrState() {
        CURRENT_TAG = "currentState";
        navItemIndex = 2;
    }

    public void setTAGClockings() {
        CURRENT_TAG = "clockings";
        navItemIndex = 3;
    }

    public void setTAGNFC() {
        CURRENT_TAG = "nfc";
        navItemIndex = 4;
    }

    /**
     * Unknown tags, home included, fall back to app_name; for example, after setTAGNFC the title
     * becomes marcar_nfc.
     */
    public void setToolbarTitle() {
        int title;
        switch (CURRENT_TAG) {
            case "clocking": title = R.string.fichar; break;
            case "currentState": title = R.string.estado_actual; break;
            case "clockings": title = R.string.marcajes; break;
            case "nfc": title = R.string.marcar_nfc; break;
            case "calendar": title = R.string.calendario; break;
            case "rapport": title = R.string.informes; break;
            case "settings": title = R.string.ajustes; break;
            case "changePassword": title = R.string.cambiar_password; break;
            default: title = R.string.app_name;
        }
        getSupportActionBar().setTitle(title);
    }

    /**
     * Unlike showHome this swaps no fragment; it only resets the statics and brings back a toolbar
     * that a screen hid.
     */
    public void showMenuBar() {
        CURRENT_TAG = "home";
        navItemIndex = 0;
        toolbar.setVisibility(View.VISIBLE);
        setToolbarTitle();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Both menus go into the same Menu in this order, so index 0 below is the first item of
        // R.menu.menu; swapping the two inflates would change which item is hidden.
        getMenuInflater().inflate(R.menu.menu, menu);
        getMenuInflater().inflate(R.menu.menu_main, menu);
        // El primer elemento solo se ve mientras GatewayClient.serverOffline
        menu.getItem(0).setVisible(GatewayClient.serverOffline);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_no_connect) {
            ViewUtils.AlertConnection(this);
        } else if (id == R.id.action_settings) {
            CURRENT_TAG = "settings";
            showFragment(new NotificationsFragment());
        } else if (id == R.id.action_change_password) {
            CURRENT_TAG = "changePassword";
            showFragment(new ChangePasswordFragment());
        } else if (id == R.id.action_send_logs) {
            startActivity(new Intent(this, SendLogs.class));
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    public void onBackPressed() {
        // Desde cualquier otra pantalla se vuelve al inicio
        if (getSupportFragmentManager().findFragmentById(R.id.activity_menu) instanceof HomeFragment) {
            super.onBackPressed();
        } else {
            showHome();
        }
    }
}
