/*
 * Runs the sign-in screen. On resume it loads the stored User into the company, user and password
 * fields. It then waits, asks for a fingerprint, or calls attemptLogin at once. attemptLogin
 * checks the fields and accepts an offline login by matching the stored user; otherwise it calls
 * GatewayClient.login. On success it copies the granted functions onto the User as flags, saves
 * it, fetches incidences and this month's clockings for the offline logs, and opens MainActivity.
 * The fingerprint path starts FingerprintHelper and a prompt dialog; the helper's callbacks set
 * isBiometrySuccess and then either flip the fingerprint preference or call attemptLogin again.
 * Most methods read and change the shared user field, so onResume must have loaded it first.
 */
package info.mobile.specapp.activity;

import android.Manifest;
import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;

import info.mobile.specapp.R;
import info.mobile.specapp.utils.GateWayConfig;
import info.mobile.specapp.lib.CalendarResult;
import info.mobile.specapp.lib.ErrorResult;
import info.mobile.specapp.lib.GatewayClient;
import info.mobile.specapp.lib.IGatewayResult;
import info.mobile.specapp.lib.LoginResult;
import info.mobile.specapp.lib.User;
import info.mobile.specapp.utils.CarelessSingleton;
import info.mobile.specapp.utils.FingerprintHelper;
import info.mobile.specapp.utils.GwUtils;
import info.mobile.specapp.utils.LogUtils;
import info.mobile.specapp.utils.ViewUtils;
import info.mobile.specapp.utils.hostcardemulator.HostCardEmulatorService;
import info.mobile.specapp.utils.views.VerticalTextView;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;

import us.dustinj.timezonemap.TimeZoneMap;

/**
 * A login screen that offers login via company/username/password.
 */
public class LoginActivity extends Activity implements FingerprintHelper.FingerprintHelperListener {
    private static final String DIALOG_FRAGMENT_TAG = "myFragment";
    public static final String PREFERENCES = "com.spec.mobile.specapp_preferences";
    /**
     * Intent extra key read in onResume. When true, the stored credentials are shown but neither
     * the automatic login nor the fingerprint prompt starts.
     */
    public static final String NOAUTOLOGIN = "noAutoLogin";
    /**
     * Keep track of the login task to ensure we can cancel it if requested.
     */
    private AsyncTask mAsyncTask = null;

    // UI references.
    private EditText mUserView;
    private EditText mPasswordView;
    private EditText mCompanyView;
    private View mProgressView;
    private View mLoginFormView;
    /**
     * A new client is built for every online attempt in attemptLogin, so no connection state
     * carries over between attempts.
     */
    private GatewayClient _client;
    /**
     * Loaded from storage in onResume, and in onCreate when fingerprint support is found. A
     * successful gateway login overwrites its fields and saves it back.
     */
    private User user ;
    private AlertDialog alertDialog;
    private String versionText;
    private Calendar cal;
    /**
     * Whether login needs a fingerprint first. It starts from user.biometry, flips after a
     * successful fingerprint while isCheckBiometry is set, and is written into user.biometry when
     * a login succeeds.
     */
    private boolean isBiometricSelected = false;
    /**
     * Set only by the fingerprint callbacks. attemptLogin goes past the fingerprint branch only
     * once this is true.
     */
    private boolean isBiometrySuccess = false;
    /**
     * Set by tapping the fingerprint icon. Once true, every later successful fingerprint in this
     * activity flips the preference instead of going on to log in.
     */
    private boolean isCheckBiometry = false;
    private ImageView mBiometric;
    /**
     * Holds the exit confirmation built in onBackPressed.
     */
    private static AlertDialog dialog;
    private ImageView mchekBiometric;
    /**
     * Copied from the gateway's changePassword flag and turned into an extra on the MainActivity
     * intent.
     */
    private boolean isChangePasswordNecessary = false;
    private FirebaseAnalytics mFirebaseAnalytics;

    /**
     * A new helper is made for each fingerprint attempt. The prompt's cancel button calls cancel
     * on it to stop the scan.
     */
    private FingerprintHelper fingerprintHelper;

     @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Sets an in-memory CookieManager as the default java.net cookie handler for the whole
        // process. URL connections made after this keep cookies between requests. A fresh, empty
        // store replaces it each time the activity is created.
        CookieHandler.setDefault(new CookieManager());
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        // Set up the login form.
        mPasswordView = (EditText) findViewById(R.id.password);
        mPasswordView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                // IME_NULL also covers the Enter key of a hardware keyboard, so both keyboards can
                // submit the form.
                if (id == EditorInfo.IME_ACTION_DONE || id == EditorInfo.IME_NULL) {
                    attemptLogin();
                    return true;
                }
                return false;
            }
        });

        Button mSignInButton = (Button) findViewById(R.id.sign_in_button);
        mSignInButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                attemptLogin();
            }
        });

        mBiometric = (ImageView) findViewById(R.id.fingerprint);
        mBiometric.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // With this flag set, a successful scan only flips the fingerprint preference and
                // its checkmark; it does not log in.
                isCheckBiometry = true;
                processBiometric();
            }
        });


          mchekBiometric = (ImageView) findViewById(R.id.checkmark);


        mLoginFormView = findViewById(R.id.login_form_x);
        mProgressView = findViewById(R.id.login_progress);
        mCompanyView = (EditText) findViewById(R.id.company);
        mUserView = (EditText) findViewById(R.id.user);
        // The form starts visible with the spinner hidden. onResume and the login error path
        // restore this same state.
        ViewUtils.showProgress(false, mLoginFormView, mProgressView);

        //Comprobamos si el telefono puede huellas
         if (checkBiometricSupport()) {
            mBiometric.setVisibility(View.VISIBLE);

             // Loaded here only to read the saved fingerprint preference. onResume loads the user
             // again before it is used for anything else.
             user = User.GetStoredUser(this);
             if (user.biometry) {
                 isBiometricSelected = true;
                 mchekBiometric.setVisibility(View.VISIBLE);
             }
        }

        // Obtain the FirebaseAnalytics instance.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        // Loads the time zone map in the background for clockings with a position.
        if (CarelessSingleton.instance.getZones() == null)
            getAllContacts();
    }


    TimeZoneMap map;

    /**
     * Builds a TimeZoneMap for every region on a pool thread and stores it in CarelessSingleton.
     * onCreate calls it only when no map is stored yet. The task is neither kept nor cancelled, so
     * it runs on even if the activity finishes.
     */
    private void getAllContacts() {

        // perform background work asynchronously
        new AsyncTask<Void, Void, Void>()
        {
            @Override
            protected Void doInBackground(Void... params)
            {

                // Building the full world map is slow. The task therefore runs on
                // THREAD_POOL_EXECUTOR instead of the default serial executor, so other AsyncTasks
                // are not held up behind it.
                TimeZoneMap map = TimeZoneMap.forEverywhere();
                CarelessSingleton.instance.setZones(map);
                return null;
            }

        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[ 0 ]);

    }

    @Override
    protected void onResume(){

        // Hides the spinner again when coming back to this screen, for example from MainActivity
        // after an earlier login.
        ViewUtils.showProgress(false, mLoginFormView, mProgressView);

        Boolean skipAutoLogin = getIntent().getBooleanExtra(NOAUTOLOGIN, false);

         // Loaded on every resume so the fields show whatever was last saved.
         user = User.GetStoredUser(this);


        mCompanyView.setText(user.Company);
        if (user.Remember) {
            mUserView.setText(user.Username);
            // In offline mode the password field is left empty, so the user has to type it.
            // attemptLogin then checks it against the stored password.
            if (!user.offlineMode()) {
                mPasswordView.setText(user.Password);
            }
            CheckBox checkBox = (CheckBox) findViewById(R.id.rememberUser);
            checkBox.setChecked(user.Remember);
        }
        try {
            versionText = this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionName; //Version de la app
            VerticalTextView textVwr = (VerticalTextView) findViewById(R.id.copyright);
             //Agregamos version actualizada
             textVwr.setText(getResources().getText(R.string.copyright) + versionText);
         } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // The check is only for null. Empty stored strings still pass here and are then stopped by
        // the field checks in attemptLogin.
        if (user.Company != null && user.Username != null && user.Password != null) {

            if (skipAutoLogin) {
                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                findViewById(R.id.sign_in_button).requestFocus();
            } else {
                //Si tiene configurado huella pedimos huella, si no hacemos login directo
                if(isBiometricSelected) {
                    // The success callback calls attemptLogin once the scan succeeds, because
                    // isCheckBiometry is still false on this path.
                    processBiometric();
                 }else {
                     attemptLogin();
                }
            }
        }

        // The result is ignored. This call can only show the lock screen or permission message
        // again.
        checkBiometricSupport();

        //Actualizamos en el login para tenerlo incluso sin haber entrado en main
        Bundle mBundle = new Bundle();
        // This analytics event fires on every resume with the stored name and company, whether or
        // not a login follows.
        mBundle.putString("name", user.Name);
        mBundle.putString("company",user.Company);
        mFirebaseAnalytics.logEvent("login", mBundle);

        super.onResume();
    }

   /**
    * Starts a fingerprint scan and shows the prompt. The enrolled-fingerprint and permission
    * checks below only show a message and do not return. checkFingerprintSettings repeats them and
    * returns false, so without them the scan never starts. The outcome arrives in
    * authenticationSuccess or authenticationFailed.
    */
   private void processBiometric(){
        //Para poder usar el lector de huella
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || getSystemService(Context.FINGERPRINT_SERVICE) == null){
            //Dispositivo incompatible con lector de huellas
            ViewUtils.ErrorView(mLoginFormView, R.string.biometric_not_supported);
            return;
         }

       //Verificar que hay una huella registrada
       FingerprintManager fingerprintManager = (FingerprintManager) getSystemService(Context.FINGERPRINT_SERVICE);
       // There is no return here. Control goes on to checkFingerprintSettings, which refuses for
       // the same reason.
       if (!fingerprintManager.hasEnrolledFingerprints()) {
           //No hay huellas en el dispositivo
           ViewUtils.ErrorView(mLoginFormView, R.string.biometric_not_registered);
        }

       if (ActivityCompat.checkSelfPermission(this, Manifest.permission.USE_FINGERPRINT) != PackageManager.PERMISSION_GRANTED) {
           //Dispositivo no tiene permisos para utlizar el lector de huellas
           ViewUtils.ErrorView(mLoginFormView, R.string.biometric_not_permission);
        }

        //Comprobamos si el telefono esta configurado
        //Sacamos dialog de huella
        if (checkFingerprintSettings(this)) {
            fingerprintHelper = new FingerprintHelper(this);
            // A null crypto object makes this a plain identity check with no key tied to it.
            fingerprintHelper.startAuth(fingerprintManager, null);
         }else{
               //Setting de dedo no configurado en el dispositivo
               ViewUtils.ErrorView(mLoginFormView, R.string.biometric_disabled);
               // Returns before showAlertDialog, so no prompt appears when no scan was started.
               return;
        }

        //Dialog de huella
        showAlertDialog();
    }

    /**
     * Back does not finish this activity. It asks for confirmation and then sends the user to the
     * home screen, leaving the login screen in the task.
     */
    @Override
    public void onBackPressed() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialogStyle )
                .setTitle(R.string.appExit )
                .setPositiveButton(R.string.accept, new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {

                        // The home intent only moves the app to the background; this activity
                        // keeps running.
                        Intent intent=new Intent(Intent.ACTION_MAIN);
                        intent.addCategory(Intent.CATEGORY_HOME);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);

                    }
                })
                .setNegativeButton(R.string.cancel,  new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        //Cancelamos el dialog
                        dialog.cancel();
                    }
                });
        // Kept in a static field, so it is shared by every instance of this activity.
        dialog = builder.create();
        dialog.show();
    }

    /**
     * Attempts to sign in the account specified by the login form.
     * If there are form errors (missing fields, invalid password), the
     * errors are presented and no actual login attempt is made.
     */
    private void attemptLogin() {

        //Comprobamos si es dispositivo huellas o no
         if (isBiometricSelected && !isBiometrySuccess){
            // Fingerprint branch: a fingerprint is required but none has passed yet. It does the
            // same as processBiometric. authenticationSuccess then sets isBiometrySuccess and
            // calls attemptLogin again, and that second call takes the form branch below.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || getSystemService(Context.FINGERPRINT_SERVICE) == null){
                //Dispositivo incompatible con lector de huellas
                 ViewUtils.ErrorView(mLoginFormView, R.string.biometric_not_supported);
                 return;
             }

                 //Verificar que hay una huella registrada
                 FingerprintManager fingerprintManager = (FingerprintManager) getSystemService(Context.FINGERPRINT_SERVICE);
                 if (!fingerprintManager.hasEnrolledFingerprints()) {
                     //No hay huellas en el dispositivo
                     ViewUtils.ErrorView(mLoginFormView, R.string.biometric_not_registered);
                   }
                 if (ActivityCompat.checkSelfPermission(this, Manifest.permission.USE_FINGERPRINT) != PackageManager.PERMISSION_GRANTED) {
                     //Dispositivo no tiene permisos para utlizar el lector de huellas
                     ViewUtils.ErrorView(mLoginFormView, R.string.biometric_not_permission);
                    }

                     //Comprobamos si el telefono esta configurado
                     //Sacamos dialog de huella
                     if (checkFingerprintSettings(this)) {
                         fingerprintHelper = new FingerprintHelper(this);
                         fingerprintHelper.startAuth(fingerprintManager, null);
                        }else{
                              //Setting de dedo no configurado en el dispositivo
                              ViewUtils.ErrorView(mLoginFormView, R.string.biometric_disabled);
                              return;
                    }

                 //Dialog de huella
                 showAlertDialog();

        }else{

            // Reset errors.
            mUserView.setError(null);
            mPasswordView.setError(null);

            // Store values at the time of the login attempt.
            String company = mCompanyView.getText().toString();
            String username = mUserView.getText().toString();
            String password = mPasswordView.getText().toString();

            // Company and user are checked with else-if, so at most one of them is marked. The
            // password is checked on its own and overwrites focusView. Example: empty company with
            // password "abc" marks both fields and focuses the password.
            boolean cancel = false;
            View focusView = null;
            // Check for a valid company.
            if (TextUtils.isEmpty(company)) {
                ViewUtils.ErrorView(mCompanyView, getString(R.string.error_field_required));
                focusView = mCompanyView;
                cancel = true;
            }
            // Check for a valid user.
            else if (TextUtils.isEmpty(username)) {
                ViewUtils.ErrorView(mUserView, getString(R.string.error_field_required));
                focusView = mUserView;
                cancel = true;
            }
            // Check for a valid password.
            if (!isPasswordValid(password)) {
                ViewUtils.ErrorView(mPasswordView, getString(R.string.error_invalid_password));
                focusView = mPasswordView;
                cancel = true;
            }

            if (cancel) {
                // There was an error; don't attempt login and focus the first
                // form field with an error.
                focusView.requestFocus();
            } else {
                // Clears the four log fields before setLogSession writes the new session entry.
                user.log_session = "";
                user.log_funciones = "";
                user.log_incidencias = "";
                user.log_marcajes = "";
                user.setLogSession(user.offlineMode(), mLoginFormView.getContext());
                // Offline mode makes no network call. MainActivity opens only when all three typed
                // values exactly match the stored ones; any difference marks the password field.
                if (user.offlineMode()) {
                    if (password.equals(user.Password) && username.equals(user.Username) && company.equals(user.Company))
                        startActivity(new Intent(mPasswordView.getContext(), MainActivity.class));
                    else {
                        ViewUtils.ErrorView(mPasswordView, getString(R.string.error_invalid_password));
                        mPasswordView.requestFocus();
                    }
                    return;
                }


                //Generamos LOG offline con el user que ha cogido para diferenciar actividad de los usuarios
                String newLoginMessage = "Login Empresa: " + company + " - Usuario: " + username + " - Version OW: " + versionText + " - Fecha Login: " + new Date() ;
                // Writes the company, user, version and current time to a note through LogUtils
                // before the request is sent.
                LogUtils.generateNoteOnSD(getApplicationContext(), newLoginMessage );

                // The spinner stays on until the error callback hides it. On success MainActivity
                // opens, and a later onResume hides it.
                ViewUtils.showProgress(true, mLoginFormView, mProgressView);

                // Declared final so the callback reads the checkbox state when the result arrives,
                // not when the request was sent.
                final CheckBox checkBox = (CheckBox) findViewById(R.id.rememberUser);
                _client = new GatewayClient(this, GateWayConfig.SSL, GateWayConfig.HOST, GateWayConfig.PORT);
                // Sends the form values, the app version and the device's ANDROID_ID. The result
                // reaches either the LoginResult callback or the ErrorResult callback.
                _client.login(getBaseContext(), company, username, password, versionText,
                        Settings.Secure.getString(getApplicationContext().getContentResolver(),
                                Settings.Secure.ANDROID_ID), new IGatewayResult<LoginResult>() {
                            @Override
                            public void onResult(@NonNull LoginResult result) {

                                // The callback stores the values captured when the attempt
                                // started, not what the fields hold now.
                                user.Name = result.nombre;
                                user.Company = company;
                                user.Username = username;
                                user.Password = password;
                                user.Remember = checkBox.isChecked();
                                // A missing function list becomes an empty set, so the contains
                                // checks below never meet null.
                                if (result.funciones == null)
                                    user.funciones = new HashSet<>();
                                else
                                    user.funciones = new HashSet<>(Arrays.asList(result.funciones));

                                // Saves the current fingerprint choice with this login, so
                                // onCreate restores it next time.
                                user.biometry = isBiometricSelected;
                                user.typeNotification  = "";
                                user.messgeNotification  = "";
                                user.geoRestrictionLat  = "";
                                user.geoRestrictionLong  = "";
                                user.geoRestrictionRadio  = "";
                                user.card = result.card;

                                // Each flag depends only on whether its name appears in the list.
                                // Example: funciones {"inout","noMark"} gives SAP and noMark true,
                                // and noCalendar, noStatus, NFCAuthorized and noClockings false.
                                if (user.funciones.contains("inout")) {
                                    user.SAP = true;
                                }else {
                                    user.SAP = false;
                                }
                                if (user.funciones.contains("noMark")) {
                                    user.noMark = true;
                                }else {
                                    user.noMark = false;
                                }

                                if (user.funciones.contains("noCalendar")) {
                                    user.noCalendar = true;
                                }else {
                                    user.noCalendar = false;
                                }

                                if (user.funciones.contains("noStatus")) {
                                    user.noStatus = true;
                                }else {
                                    user.noStatus= false;
                                }

                                user.NFCAuthorized = user.funciones.contains("virtualCard");

                                if (user.funciones.contains("noClockings")) {
                                    user.noClockings = true;
                                }else {
                                    user.noClockings= false;
                                }


                                // Saved before the service stop and the log calls below, so the
                                // new values are stored even if a later step fails.
                                user.Save(mLoginFormView.getContext());

                                //Paramos el servicio de tarjeta si el usuario no tiene tarjeta
                                if (user.card == null || user.card .equals("")) {
                                    Intent svcAgile = new Intent(LoginActivity.this, HostCardEmulatorService.class);
                                    stopService(svcAgile);
                                }

                                //Generamos LOG offline con las funciones disponibles para el usuario
                                user.setLogFunciones(mLoginFormView.getContext());

                                // The offline caches are fetched only when the stored password is
                                // not the literal "****". Both fetches run on their own and update
                                // user when they finish, possibly after MainActivity has started.
                                if(!user.Password.equals("****")) {
                                    //Guardado de incidencias por si va offline
                                    getListIncidences();

                                    //Guardado de marcajes por si va offline
                                     getListMarcajes();
                                }

                                //Cambio de password
                                isChangePasswordNecessary = result.changePassword;

                                // When the gateway asks for a password change, MainActivity gets
                                // the extra "cpassw" with this value.
                                Intent intent = new Intent(mPasswordView.getContext(), MainActivity.class);

                                if(isChangePasswordNecessary){
                                    intent.putExtra("cpassw", "changePasswordNextLogin");
                                }

                                 mPasswordView.getContext().startActivity(intent);
                            }
                        }, new ErrorResult() {
                            @Override
                            public void onResult(int rc, String rscalc, String rsfix) {
                                // Every error result hides the spinner and shows the form again.
                                ViewUtils.showProgress(false, mLoginFormView, mProgressView);
                                // Codes 400, 401 and 404 show the generic login_failed message.
                                // For other codes, an rsfix containing "authent" is passed on as
                                // 403. Otherwise, offline mode returns quietly and any other case
                                // passes the original code to GwUtils.manageError, whose callback
                                // retries attemptLogin. Example: rc 500 with rsfix "not
                                // authenticated" gives manageError(403, ...).
                                if ((rc != 400) && (rc != 401) && (rc != 404)) {
                                    if (rsfix != null && rsfix.contains("authent"))
                                        rc = 403;
                                    else if (user.offlineMode())
                                        return;
                                    GwUtils.manageError(rc, rscalc, mLoginFormView.getContext(), new GwUtils.Result<Void>() {
                                        @Override
                                        public void onResult(Void r) {
                                            attemptLogin();
                                        }
                                    },LoginActivity.class);
                                } else {
                                    ViewUtils.ErrorView(mLoginFormView, R.string.login_failed);
                                }
                            }
                        });

            }
        }
    }

    /**
     * TextUtils.isEmpty also treats null as empty. A password must be non-empty and longer than
     * three characters: "abc" fails, "abcd" passes.
     */
    private boolean isPasswordValid(String password) {
        if (TextUtils.isEmpty(password)) {
            return false;
        } else
            return password.length() > 3;
    }


    /**
     * Returns true only when the lock screen is secure, the fingerprint permission is granted and
     * the device reports fingerprint hardware. The first two failures also show a message; missing
     * hardware returns false without one.
     */
    private Boolean checkBiometricSupport() {

        KeyguardManager keyguardManager = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);

        PackageManager packageManager = this.getPackageManager();

        if(!keyguardManager.isKeyguardSecure()) {
            //"Lock screen security not enabled in Settings
            ViewUtils.ErrorView(mLoginFormView, R.string.biometric_not_enabled);
            return false;
        }

        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.USE_FINGERPRINT) != PackageManager.PERMISSION_GRANTED) {
             ViewUtils.ErrorView(mLoginFormView, R.string.biometric_fingerprint_not_enabled);
            return false;
        }

        if(packageManager.hasSystemFeature(PackageManager.FEATURE_FINGERPRINT)){
                 return true;
        }

        // Sin lector de huellas
        return false;
    }

    /**
     * Runs before every startAuth. It checks in order: API level M or higher, a secure lock
     * screen, enrolled fingerprints, then permission. The first failure shows its message and
     * returns false. On success it shows biometric_auth_set through the same error view.
     */
    public boolean checkFingerprintSettings(Context context){

        //Comprobacion huella dactar
        //Para poder usar el lector de huella
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            //Dispositivo incompatible con lector de huellas
            ViewUtils.ErrorView(mLoginFormView, R.string.biometric_not_supported);
            return false;
        }else {

            KeyguardManager keyguardManager = (KeyguardManager) context.getSystemService(KEYGUARD_SERVICE);
            FingerprintManager fingerprintManager = (FingerprintManager) context.getSystemService(Context.FINGERPRINT_SERVICE);
            //Verificar que hay una pantalla de bloqueo configurada
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                if (!keyguardManager.isKeyguardSecure()) {
                    //Bloqueo de pantalla no activo
                    ViewUtils.ErrorView(mLoginFormView, R.string.biometric_lock_screen_not_enabled);
                    return false;
                }
            }

            //Verificar que hay una huella registrada
            if (!fingerprintManager.hasEnrolledFingerprints()) {
                //No hay huellas en el dispositivo
                ViewUtils.ErrorView(mLoginFormView, R.string.biometric_not_registered);
                return false;
            }

            if (ActivityCompat.checkSelfPermission(context, Manifest.permission.USE_FINGERPRINT) != PackageManager.PERMISSION_GRANTED) {
                //Dispositivo no tiene permisos para utlizar el lector de huellas
                ViewUtils.ErrorView(mLoginFormView, R.string.biometric_lock_screen_not_permission);
                return false;
            } else {

                //Continuamos...
                 ViewUtils.ErrorView(mLoginFormView, R.string.biometric_auth_set);

                //Ahora podemos leer la huella
                 return true;
            }
        }
    }

    /**
     * Builds the scan prompt. It cannot be dismissed by tapping outside or pressing back, so it
     * closes only through its cancel button, which also stops the scan, or through
     * authenticationSuccess. authenticationFailed leaves it open.
     */
    public void showAlertDialog(){
        //Crear dialog
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.biometric_title_sign_in);
        builder.setMessage(R.string.biometric_title_confirm)
                .setIcon(R.drawable.ic_fp_40px)
                .setCancelable(false)
                .setNegativeButton(R.string.cancel,
                        //Cancelamos si pulsa dialog
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {

                                //Si pulsamos en boton cancelar, la huella deja de leerse
                                if (fingerprintHelper != null) fingerprintHelper.cancel();
                                dialog.cancel();

                            }
                        });
        // Kept in a field so authenticationSuccess can close it.
        alertDialog = builder.create();
        alertDialog.show();
    }


    /**
     * Shows the failure message and clears the success flag, so the next attemptLogin asks for a
     * fingerprint again.
     */
    @Override
    public void authenticationFailed(String errString) {

         ViewUtils.ErrorView(mLoginFormView, R.string.biometric_result_failed);
        isBiometrySuccess = false;

    }

    /**
     * Closes the prompt, then does one of two things. After a tap on the fingerprint icon it flips
     * the preference and its checkmark. Otherwise it calls attemptLogin, which now takes the form
     * branch because isBiometrySuccess is true.
     */
    @Override
    public void authenticationSuccess(FingerprintManager.AuthenticationResult result) {


         ViewUtils.ErrorView(mLoginFormView, R.string.biometric_title_success);

        isBiometrySuccess = true;

        alertDialog.cancel();

         if (isCheckBiometry){
            //Si se esta marcando o no el check de huella solo cambiar valor pq ya esta autenticado
             if (isBiometricSelected){
                  isBiometricSelected = false;
                  mchekBiometric.setVisibility(View.INVISIBLE);
              }else{
                  isBiometricSelected = true;
                  mchekBiometric.setVisibility(View.VISIBLE);
              }

         }else{
             attemptLogin();
         }
     }

    /**
     * Fetches the inputs of type "incidencia" and keeps every entry that has no "noTerminal" key
     * or has it set to false. Example: {noTerminal:true}, {noTerminal:false}, {} keeps the last
     * two. A null response writes nothing.
     */
    public void getListIncidences(){

        GwUtils.GetInputsByType(getApplicationContext(), "incidencia", new GwUtils.Result<HashMap<String, Object>[]>()  {
                    @Override
                    public void onResult(HashMap<String, Object>[] r) {
                        ArrayList<HashMap<String, Object>> incidenciasList = new ArrayList<>();
                        if(r != null) {
                            for (int i = 0; i < r.length; i++) {
                                if (r[i].containsKey("noTerminal")){
                                    if (!(Boolean)r[i].get("noTerminal"))
                                        incidenciasList.add(r[i]);
                                }else{
                                    incidenciasList.add(r[i]);
                                }
                            }
                            //Guardado como log offline
                            user.setLogIncidencias(incidenciasList, mLoginFormView.getContext());
                        }
                    }
                }

        );

    }

    /**
     * Asks the gateway for the calendar of the current month. Example: on 17 February of a
     * non-leap year it asks from the 1st to the 28th, both dates at the current time of day.
     */
    public void getListMarcajes(){
            cal = Calendar.getInstance();
            cal.set(Calendar.DAY_OF_MONTH, 1); // first day of the current month
            Date startDate = cal.getTime();
            cal.set(Calendar.DAY_OF_MONTH, cal.getActualMaximum(Calendar.DAY_OF_MONTH)); // last day of the current month
            Date endDate = cal.getTime();

            // Moves cal back to the first day. The dates already taken above keep their values.
            cal.set(Calendar.DAY_OF_MONTH, 1); // back to the first day of the month

            GatewayClient client = new GatewayClient(getApplicationContext(), GateWayConfig.SSL, GateWayConfig.HOST, GateWayConfig.PORT);
            client.calendar(startDate, endDate, true, new IGatewayResult<CalendarResult>() {
                        @Override
                        public void onResult(@Nullable CalendarResult result) {
                            // A null result or a missing day list leaves the stored clocking log
                            // unchanged.
                            if (result == null || result.jornadas == null) {
                                return;
                            }

                            //Evaluamos los marcajes solo para contabilizar cuantos dias estan fichados uno o más en un día
                            int numMarksInMonth = 0;
                            // Counts days with at least one movement, not movements themselves.
                            // Example: days with 2, 0 and 1 movements give 2.
                            for (int i = 0; i < result.jornadas.length; i++) {
                                 if (result.jornadas[i].movimientos.length > 0) {
                                    numMarksInMonth++;
                                }
                             }
                            //Guardado como log offline
                            user.setLogMarcajes(numMarksInMonth, getApplicationContext());

                        }
                    }
                    , new ErrorResult() {
                        // Errors are ignored, so a failed request leaves the stored clocking log
                        // unchanged.
                        @Override
                        public void onResult(int rc, String rscalc, String rsfix) {
                        }
                    });
    }


}
