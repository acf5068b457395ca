/*
 * Lets the stored user change their password through the gateway. onResume loads the stored user,
 * and attemptChangePassword later compares that user's Password with the typed current password.
 * Validation stops at the first failing check, marks a field and focuses a view. When every check
 * passes it shows a progress view and sends the new password in a chpwd request; on success the
 * new password is written into the stored user and the screen closes, on error the progress is
 * hidden and the current-password field is marked.
 */
package info.mobile.specapp.activity;

import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import info.mobile.specapp.R;
import info.mobile.specapp.lib.ErrorResult;
import info.mobile.specapp.lib.GatewayClient;
import info.mobile.specapp.lib.IGatewayResult;
import info.mobile.specapp.lib.User;
import info.mobile.specapp.lib.chpwdResult;
import info.mobile.specapp.utils.GateWayConfig;
import info.mobile.specapp.utils.ViewUtils;

import java.util.HashMap;

public class ChangePasswordActivity extends AppCompatActivity  {

    private EditText mPassordActual;
    private EditText mPassordNew;
    private EditText mPassordRepeat;
    private User user;
    private View mProgressView;
    private View mLoginFormView;
    private static AlertDialog dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_change_password);

        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // The stored user's name is filled in only when the oldname view exists and is a TextView;
        // it is read directly because this.user is only set in onResume.
        if(findViewById(R.id.oldname) instanceof TextView)
            ((TextView)findViewById(R.id.oldname)).setText(User.GetStoredUser(getApplicationContext()).Name);
        mPassordActual = (EditText) findViewById(R.id.textPasswordActual);
        mPassordNew = (EditText) findViewById(R.id.newpassword);
        mPassordRepeat = (EditText) findViewById(R.id.repeatpassword);

        findViewById(R.id.acceptButton).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                attemptChangePassword();
            }
        });

        mLoginFormView = findViewById(R.id.login_form_x);
        mProgressView = findViewById(R.id.accept_progress);
        // Starts with the form visible and the progress view hidden.
        ViewUtils.showProgress(false, mLoginFormView, mProgressView);
    }


    @Override
    protected void onResume(){
        ViewUtils.showProgress(false, mLoginFormView, mProgressView);
        // Reloaded on every resume so the comparison uses the latest saved user; onResume always
        // runs before the accept button can be pressed, so user is set by then.
        this.user = User.GetStoredUser(this);
        super.onResume();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Returns true without inflating anything, so the toolbar shows no menu items.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Home closes the screen but still falls through to super.
        if(item.getItemId() == android.R.id.home)
            finish();

        return super.onOptionsItemSelected(item);
    }


    /**
     * Checks run as an else-if chain, so only the first failing one is reported: empty current,
     * empty new, empty repeat, current equal to new, current different from the stored password,
     * new different from repeat.
     */
    private void attemptChangePassword() {

        // Reset errors.
        mPassordActual.setError(null);
        mPassordNew.setError(null);
        mPassordRepeat.setError(null);

        // Store values at the time of the change attempt.
        String passordActual = mPassordActual.getText().toString();
        String passordNew = mPassordNew.getText().toString();
        String passordRepeat = mPassordRepeat.getText().toString();
        // The typed current password is compared with this stored value by plain string equality.
        String oldLocalPasswordHextring = this.user.Password;

        // cancel and focusView record the first failing check; every branch that sets cancel also
        // sets focusView.
        boolean cancel = false;
        View focusView = null;

        // Check passorded entry.
        if (TextUtils.isEmpty(passordActual)) {
            ViewUtils.ErrorView(mPassordActual, getString(R.string.errPassordEmpty));
            focusView = mPassordActual;
            cancel = true;
        }
        // Check passorded entry.
        else if (TextUtils.isEmpty(passordNew)) {
            ViewUtils.ErrorView(mPassordNew, getString(R.string.errPassordEmpty));
            focusView = mPassordNew;
            cancel = true;
        }
        // Check passorded entry.
        else if (TextUtils.isEmpty(passordRepeat)) {
            ViewUtils.ErrorView(mPassordRepeat, getString(R.string.errPassordEmpty));
            focusView = mPassordRepeat;
            cancel = true;
        }
        else if (passordActual.equals(passordNew)) {
            ViewUtils.ErrorView(mPassordActual, getString(R.string.errPassordEqual));
            focusView = mPassordNew;
            cancel = true;
        }
        else if (!passordActual.equals(oldLocalPasswordHextring)) {
            ViewUtils.ErrorView(mPassordActual, getString(R.string.errPassord_actual_Diferent));
            focusView = mPassordActual;
            cancel = true;
        }
        else if (!passordNew.equals(passordRepeat)) {
            ViewUtils.ErrorView(mPassordRepeat, getString(R.string.errPassordDiferent));
            focusView = mPassordRepeat;
            cancel = true;
        }

        if (cancel) {

            focusView.requestFocus();

        }
        else
        {
            ViewUtils.showProgress(true, mLoginFormView, mProgressView);
            // As the fragment does: the gateway takes the new value first, then the stored user
            HashMap<String, String> args = new HashMap<>();
            args.put("Clave", passordNew);
            // Final copy so the anonymous success callback can store the value sent.
            final String password = passordNew;
            GatewayClient client = new GatewayClient(getApplicationContext(), GateWayConfig.SSL, GateWayConfig.HOST, GateWayConfig.PORT);
            client.chpwd(args, new IGatewayResult<chpwdResult>() {
                public void onResult(chpwdResult resultado) {
                    // The local stored copy changes only after the server confirms; progress is
                    // left shown because the screen closes right after.
                    user.Password = password;
                    user.Save(getApplicationContext());
                    finish();
                }
            }, new ErrorResult() {
                @Override
                public void onResult(int error, String message, String details) {
                    // Hides the progress so the form can be used again, and shows one generic
                    // error whatever code or message came back.
                    ViewUtils.showProgress(false, mLoginFormView, mProgressView);
                    ViewUtils.ErrorView(mPassordActual, getString(R.string.errPassord_not_changed));
                }
            });
        }

    }

    /**
     * True only for non-empty text longer than 3 characters: "abc" gives false, "abcd" gives true.
     */
    private boolean isPasswordValid(String passord) {
        if (TextUtils.isEmpty(passord))
            return false;

        return passord.length() > 3;
    }

}
