/*
 * Binds one row of a settings list, made of a label, a hidden tag text, a switch and an info
 * button, and acts on the system or the stored User when the switch flips. bindData sets the label
 * from a string resource named by the model's text and sets the tag to that raw text. The switch
 * listener stores each new value in the user's preferences and then branches on the tag. For
 * "geolocalizacion" and "notificaciones" it sends the user to the app's system settings page. For
 * "biometria" it runs a fingerprint check in a dialog and flips the stored biometry flag only on
 * success. The flags isSecondGEO and isSecond separate switch changes made by code from those made
 * by the user.
 */
package info.mobile.specapp.utils.views;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import info.mobile.specapp.R;
import info.mobile.specapp.lib.User;
import info.mobile.specapp.utils.FingerprintHelper;
import info.mobile.specapp.utils.ViewUtils;

public class SimpleViewHolder extends RecyclerView.ViewHolder implements FingerprintHelper.FingerprintHelperListener {
    private TextView simpleTextView;
    private TextView simpleTagView;
    private Switch simpleSwitchView;
    private ImageButton simpleMoreInfoView;
    private FingerprintHelper fingerprintHelper;
    /**
     * Stays false while the row is being bound, so the switch change made by bindData opens no
     * settings screen; it is true after that.
     */
    private Boolean isSecondGEO = false;
    /**
     * Same guard for the biometry row. While false, a switch change only writes that state to the
     * User without a fingerprint check; once true, every change asks for a check.
     */
    private Boolean isSecond = false;
    /**
     * Holds the dialog from the latest showAlertDialog call, which authenticationSuccess closes.
     */
    private AlertDialog alertDialog;
    /**
     * Loaded once per holder; biometry changes are saved back through this object.
     */
    private User user;

    public SimpleViewHolder(View itemView) {
        super(itemView);
        user = User.GetStoredUser(itemView.getContext());
        simpleTextView = (TextView) itemView.findViewById(R.id.simple_text);
        simpleTagView = (TextView) itemView.findViewById(R.id.simple_tag);
        simpleSwitchView = (Switch) itemView.findViewById(R.id.switch1);
        simpleMoreInfoView = (ImageButton) itemView.findViewById(R.id.simple_more_info);

        simpleSwitchView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                String tag = simpleTagView.getText().toString();
                // Runs before any tag check, so every change is written to the preferences,
                // including those made by bindData and by the cancel path.
                setSharedPreferenceValue(tag, isChecked,itemView.getContext());
                if (isChecked) {
                    if (tag.equals("geolocalizacion")) {
                        // The first change after binding only sets the flag; later changes come
                        // from the user and open the settings page.
                        if (isSecondGEO)
                            turnGPSOn();
                        isSecondGEO = true;
                    }
                    if (tag.equals("biometria")) {
                        // Example: stored biometry is false and the user turns the switch on.
                        // isSecond is true, so the check runs, and only a successful reading makes
                        // biometry true.
                        if (isSecond)
                            attemptCheckBiometry();
                        else
                            turnBiometryOn();
                        isSecond = true;
                    }
                    if (tag.equals("notificaciones")) {
                        // Notifications cannot be switched from here. When they are off, the user
                        // is sent to the settings page; when they are already on, nothing more
                        // happens.
                        if (!isNOTIFICATIONON())
                            turnNOTIFICATIONOn();
                    }
                    if (tag.equals("politica_privacidad")) {
                    }
                } else {
                    if (tag.equals("geolocalizacion")) {
                        if (isSecondGEO)
                            turnGPSOff();
                        isSecondGEO = true;
                    }
                    if (tag.equals("biometria")) {
                        if (isSecond)
                            attemptCheckBiometry();
                        else
                            turnBiometryOff();
                        isSecond = true;
                    }
                    if (tag.equals("notificaciones")) {
                        if (isNOTIFICATIONON())
                            turnNOTIFICATIONOff();
                    }
                    if (tag.equals("politica_privacidad")) {
                    }
                }
            }
        });

    }

    public void bindData(SimpleViewModel model) {
        // The model's text serves both as the name of the label's string resource and as the tag
        // the listener compares against.
        simpleTextView.setText(getStringFromResourcesByName(model.getSimpleText()));
        simpleTagView.setText(model.getSimpleText());
        String tag = simpleTagView.getText().toString();
        // A recycled holder treats the switch change made here as its first, not as the user's
        isSecondGEO = false;
        isSecond = false;
        // setChecked calls the listener only when the state changes; with isSecondGEO still false,
        // the listener just sets the flag.
        if (tag.equals("geolocalizacion")) {
            if (isGPSON()) {
                simpleSwitchView.setChecked(true);
            } else {
                simpleSwitchView.setChecked(false);
            }
            isSecondGEO = true;
        }
        if (tag.equals("biometria")) {
            // If the stored flag differs from the switch, the listener runs with isSecond false
            // and writes the same value back through turnBiometryOn or turnBiometryOff.
            simpleSwitchView.setChecked(isBIOMETRIA());
            isSecond = true;
        }
        if (tag.equals("notificaciones")) {
            // No flag is needed here: any change made now already matches the system state, so the
            // listener opens no settings screen.
            simpleSwitchView.setChecked(isNOTIFICATIONON());
        }
        if (tag.equals("politica_privacidad")) {
            simpleSwitchView.setChecked(model.getSimpleSwitch());
        }
        // Reset on every bind, because a recycled holder may still show the button from its
        // previous model.
        simpleMoreInfoView.setVisibility(View.INVISIBLE);
        if (model.getSimpleMoreInfo()) {
            simpleMoreInfoView.setVisibility(View.VISIBLE);
        }
    }

    public void setSharedPreferenceValue(String key, Boolean value, Context context){
         user.setPrefStringArray(key, false, value, context);
    }

    private String getStringFromResourcesByName(String key) {
        String PACKAGE_NAME = itemView.getContext().getPackageName();
        // getIdentifier returns 0 when no string of that name exists, and getString(0) then throws
        // Resources.NotFoundException. So every model text must name a string resource.
        int resId = itemView.getContext().getResources().getIdentifier(key, "string", PACKAGE_NAME);
        return itemView.getContext().getString(resId);
    }

    private void turnGPSOn() {
        LocationManager locManager = (LocationManager) itemView.getContext().getSystemService(Context.LOCATION_SERVICE);
        // The app does not switch GPS itself. When GPS is off, it shows a toast and opens this
        // app's details screen in system settings; FLAG_ACTIVITY_NEW_TASK lets startActivity work
        // from a context that is not an Activity.
        if (!locManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            Toast.makeText(itemView.getContext(), "Please turn on GPS", Toast.LENGTH_LONG).show();
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            Uri uri = Uri.fromParts("package", itemView.getContext().getPackageName(), null);
            intent.setData(uri);
            itemView.getContext().startActivity(intent);
        } else {
            Log.d("", "");
        }

    }

    private void turnGPSOff() {
        LocationManager locManager = (LocationManager) itemView.getContext().getSystemService(Context.LOCATION_SERVICE);
        // Mirror of turnGPSOn: it acts only while the GPS provider is on.
        if (locManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            Toast.makeText(itemView.getContext(), "Please turn off GPS", Toast.LENGTH_LONG).show();
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            Uri uri = Uri.fromParts("package", itemView.getContext().getPackageName(), null);
            intent.setData(uri);
            itemView.getContext().startActivity(intent);
        } else {
            Log.d("", "");
        }

    }

    private Boolean isGPSON() {
        // Reports whether fine location permission is granted, not whether the GPS provider is
        // enabled.
        return checkWriteExternalPermission();
    }

    private boolean checkWriteExternalPermission() {
        String permission = Manifest.permission.ACCESS_FINE_LOCATION;
        int res = itemView.getContext().checkCallingOrSelfPermission(permission);
        return res == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Shows a toast and opens the app's details screen, where the user changes notifications;
     * nothing here checks the outcome.
     */
    private void turnNOTIFICATIONOn() {
        Toast.makeText(itemView.getContext(), "Please turn on NOTIFICATION in app Example App", Toast.LENGTH_LONG).show();
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Uri uri = Uri.fromParts("package", itemView.getContext().getPackageName(), null);
        intent.setData(uri);
        itemView.getContext().startActivity(intent);

    }

    private void turnNOTIFICATIONOff() {
        Toast.makeText(itemView.getContext(), "Please turn off NOTIFICATION in app Example App", Toast.LENGTH_LONG).show();
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Uri uri = Uri.fromParts("package", itemView.getContext().getPackageName(), null);
        intent.setData(uri);
        itemView.getContext().startActivity(intent);
    }

    private void turnBiometryOn(){
        user.biometry = true;
        user.Save(itemView.getContext());
    }
    private void turnBiometryOff(){
        user.biometry = false;
        user.Save(itemView.getContext());
    }

    private Boolean isNOTIFICATIONON() {
        // areNotificationsEnabled reflects whether notifications are allowed for this app as a
        // whole.
        NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(itemView.getContext());
        return notificationManagerCompat.areNotificationsEnabled();
    }

    private Boolean isBIOMETRIA() {
        if(user.biometry){
            return true;
        }
        return false;
    }

    private void attemptCheckBiometry() {
        // FingerprintManager exists only from API 23, so on older devices or without the service
        // the check ends here.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || itemView.getContext().getSystemService(Context.FINGERPRINT_SERVICE) == null) {
            ViewUtils.ErrorView(itemView, R.string.biometric_not_supported);
            // The switch goes back to the stored state, as when the dialog is cancelled
            isSecond = false;
            simpleSwitchView.setChecked(isBIOMETRIA());
            return;
        }

        FingerprintManager fingerprintManager = (FingerprintManager) itemView.getContext().getSystemService(Context.FINGERPRINT_SERVICE);

        // These two checks only show a message. checkFingerprintSettings repeats them and decides
        // whether reading starts.
        if (!fingerprintManager.hasEnrolledFingerprints()) {
            ViewUtils.ErrorView(itemView, R.string.biometric_not_registered);
        }

        if (ActivityCompat.checkSelfPermission(itemView.getContext(), Manifest.permission.USE_FINGERPRINT) != PackageManager.PERMISSION_GRANTED) {
            ViewUtils.ErrorView(itemView, R.string.biometric_not_permission);
        }

        // Results come back through the FingerprintHelperListener methods this holder implements.
        if (checkFingerprintSettings(itemView.getContext())) {
            fingerprintHelper = new FingerprintHelper(this);
            fingerprintHelper.startAuth(fingerprintManager, null);
        } else {
            ViewUtils.ErrorView(itemView, R.string.biometric_disabled);
        }

        // The dialog is shown whether or not a reading was started; its cancel button then puts
        // the switch back.
        showAlertDialog();
    }

    /**
     * Returns true only when the API level is at least 23, the lock screen is secured, a
     * fingerprint is enrolled and USE_FINGERPRINT is granted. Each failed check shows its own
     * message and stops; success also shows a message.
     */
    @TargetApi(Build.VERSION_CODES.M)
    public boolean checkFingerprintSettings(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            ViewUtils.ErrorView(itemView, R.string.biometric_not_supported);
            return false;
        }

        KeyguardManager keyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        FingerprintManager fingerprintManager = (FingerprintManager) context.getSystemService(Context.FINGERPRINT_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {

            if (!keyguardManager.isKeyguardSecure()) {
                ViewUtils.ErrorView(itemView, R.string.biometric_lock_screen_not_enabled);
                return false;
            }
        }

        if (!fingerprintManager.hasEnrolledFingerprints()) {
            ViewUtils.ErrorView(itemView, R.string.biometric_not_registered);
            return false;
        }


        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.USE_FINGERPRINT) != PackageManager.PERMISSION_GRANTED) {
            ViewUtils.ErrorView(itemView, R.string.biometric_lock_screen_not_permission);
            return false;
        }

        ViewUtils.ErrorView(itemView, R.string.biometric_auth_set);
        return true;
    }

    /**
     * setCancelable(false) blocks back presses and outside touches, so the dialog closes only
     * through its cancel button or a successful reading.
     */
    public void showAlertDialog() {
        // Create an alert dialog box builder using AlertDialog class object
        AlertDialog.Builder builder = new AlertDialog.Builder(itemView.getContext());

        // Set the title to display
        builder.setTitle(R.string.biometric_title_sign_in);

        // Add the cancel button
        builder.setMessage(R.string.biometric_title_confirm)
                .setIcon(R.drawable.ic_fp_40px)
                .setCancelable(false)
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // Stop the reading, so a later touch changes nothing, restore the switch to
                        // the stored biometry state and close the dialog box
                        if (fingerprintHelper != null) fingerprintHelper.cancel();
                        // With isSecond false, the switch change that follows writes the stored
                        // value back and sets the flag again, instead of starting another check.
                        isSecond = false;
                        simpleSwitchView.setChecked(isBIOMETRIA());
                        dialog.cancel();
                    }
                });

        alertDialog = builder.create();

        // Show the alert dialog box
        alertDialog.show();
    }

    @Override
    public void authenticationFailed(String errorMessage) {
        // Leaves the dialog open, so the user can try again or cancel.
        ViewUtils.ErrorView(itemView, R.string.biometric_result_failed);
    }

    @Override
    public void authenticationSuccess(FingerprintManager.AuthenticationResult authenticationResult) {
        ViewUtils.ErrorView(itemView, R.string.biometric_title_success);
        // The switch already shows the user's choice, and flipping the stored flag brings the two
        // into line. Example: stored true, the user turns the switch off, and success makes
        // biometry false.
        changeBioStatus();
        alertDialog.cancel();
    }

    /**
     * Inverts user.biometry and saves it; the new value depends on the stored flag, not on the
     * switch.
     */
    public void changeBioStatus() {
        if(user.biometry){
            user.biometry = false;
            user.Save(itemView.getContext());
        }else{
            user.biometry = true;
            user.Save(itemView.getContext());
        }
    }
}
