/*
 * Lets the stored user change their password. onCreateView builds the form, shows the stored
 * user's name and routes the accept button to attemptChangePassword. That method checks the three
 * fields against each other and against the password held in the stored User, stopping at the
 * first failure. When every check passes it hides the form, sends only the new password through
 * GatewayClient.chpwd, and then either saves the new password and leaves the screen, or shows the
 * form again with an error. The user field loaded in onCreateView is read by both the checks and
 * the success callback.
 */
package info.mobile.specapp.fragment;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import info.mobile.specapp.R;
import info.mobile.specapp.utils.GateWayConfig;
import info.mobile.specapp.activity.MainActivity;
import info.mobile.specapp.lib.ErrorResult;
import info.mobile.specapp.lib.GatewayClient;
import info.mobile.specapp.lib.IGatewayResult;
import info.mobile.specapp.lib.User;
import info.mobile.specapp.lib.chpwdResult;
import info.mobile.specapp.utils.ViewUtils;

import java.util.HashMap;

public class ChangePasswordFragment extends Fragment {

    /**
     * Keys under which newInstance stores its two strings in the arguments Bundle; onCreate reads
     * them back into mParam1 and mParam2.
     */
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    private String mParam1;
    private String mParam2;
    /**
     * onButtonPressed calls this only when it is non-null, and onDetach clears it.
     */
    private OnFragmentInteractionListener mListener;
    private EditText mPassordActual;
    private EditText mPassordRepeat;
    private EditText mPassordNew;
    private View mProgressView;
    private View mLoginFormView;
    /**
     * Loaded from storage in onCreateView. Its Password is compared with the typed current
     * password, and it is overwritten and saved after a successful change.
     */
    private User user;

    View view;

    public ChangePasswordFragment() {
    }

    public static ChangePasswordFragment newInstance(String param1, String param2) {
        ChangePasswordFragment fragment = new ChangePasswordFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_change_password, container, false);
        view = rootView;

        // An instanceof test on a null result is false, so the name lookup is skipped when the
        // layout has no oldname view.
        if(view.findViewById(R.id.oldname) instanceof TextView){
            TextView old = view.findViewById(R.id.oldname);
            User u = User.GetStoredUser(getActivity().getApplicationContext());
            String olduser = u.Name;
            old.setText(olduser);
        }

        mPassordActual =  view.findViewById(R.id.textPasswordActual);
        mPassordNew =  view.findViewById(R.id.newpassword);
        mPassordRepeat =  view.findViewById(R.id.repeatpassword);


        View acceptButton =  view.findViewById(R.id.acceptButton);
        acceptButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                attemptChangePassword();
            }
        });
        // attemptChangePassword reads this field, so it must be set before the accept button can
        // be pressed.
        user = User.GetStoredUser(getActivity().getApplicationContext());
        mLoginFormView = view.findViewById(R.id.login_form_x);
        mProgressView = view.findViewById(R.id.accept_progress);
        // The form starts visible with the progress indicator hidden.
        ViewUtils.showProgress(false, mLoginFormView, mProgressView);
        ((MainActivity) getActivity()).setToolbarTitle();
         return rootView;
    }

    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

    private static AlertDialog dialog;

    private void attemptChangePassword(){
        // Errors left from an earlier attempt are cleared so that only the current failure is
        // shown.
        mPassordActual.setError(null);
        mPassordNew.setError(null);
        mPassordRepeat.setError(null);

        String passwordActual = mPassordActual.getText().toString();
        final String passwordNew = mPassordNew.getText().toString();
        String passwordRepeat = mPassordRepeat.getText().toString();
        String passordStored = user.Password;


        // The checks run in a fixed order and only the first failure is reported. For example,
        // current "abc", new "abc" and repeat "xyz" trip the equality check first: the error goes
        // on the current field while focus moves to the new field.
        View focusView = null;
        boolean cancel = false;
        if (TextUtils.isEmpty(passwordActual)) {
            ViewUtils.ErrorView(mPassordActual, getString(R.string.errPassordEmpty));
            focusView = mPassordActual;
            cancel = true;
        } else if (TextUtils.isEmpty(passwordNew)) {
            ViewUtils.ErrorView(mPassordNew, getString(R.string.errPassordEmpty));
            focusView = mPassordNew;
            cancel = true;
        } else if (TextUtils.isEmpty(passwordRepeat)) {
            ViewUtils.ErrorView(mPassordRepeat, getString(R.string.errPassordEmpty));
            focusView = mPassordRepeat;
            cancel = true;
        } else if (passwordActual.equals(passwordNew)) {
            cancel = true;
            ViewUtils.ErrorView(mPassordActual, getString(R.string.errPassordEqual));
            focusView = mPassordNew;
        }else if(!passwordActual.equals(passordStored)){
            cancel = true;
            ViewUtils.ErrorView(mPassordActual, getString(R.string.errPassord_actual_Diferent));
            focusView = mPassordActual;
        }else if (!passwordNew.equals(passwordRepeat)) {
            cancel = true;
            ViewUtils.ErrorView(mPassordRepeat, getString(R.string.errPassordDiferent));
            focusView = mPassordRepeat;
        }


        // Every branch that sets cancel also sets focusView, so focusView is never null here.
        if (cancel) {
            focusView.requestFocus();
        } else {
            ViewUtils.showProgress(true, mLoginFormView, mProgressView);

            HashMap<String, String> args = new HashMap<>();
            // Only the new password is sent, under the key "Clave".
            args.put("Clave",passwordNew);

            // The application context is captured up front so the callbacks can still save the
            // user after the fragment is detached, when getActivity() would return null.
            final Context appContext = getActivity().getApplicationContext();
            GatewayClient client = new GatewayClient(appContext, GateWayConfig.SSL, GateWayConfig.HOST, GateWayConfig.PORT);
            client.chpwd(args, new IGatewayResult<chpwdResult>() {
                public void onResult(chpwdResult resultado) {
                    // The new password is kept even when the screen has been left meanwhile
                    user.Password = passwordNew;
                    user.Save(appContext);
                    // The save above has already happened. The isAdded check guards getString and
                    // getActivity, which need an attached fragment.
                    if (!isAdded()) return;
                    ViewUtils.showProgress(false, mLoginFormView, mProgressView);
                    // The success message goes through the same ErrorView call on the current
                    // field, and the back press then closes this screen.
                    ViewUtils.ErrorView(mPassordActual, getString(R.string.passord_changed));
                    ((MainActivity) getActivity()).onBackPressed();
                }

            }, new ErrorResult() {
                @Override
                public void onResult(int error, String context, String details) {
                    // The error code, context and details are ignored. The same attachment guard
                    // applies before touching views or resources.
                    if (!isAdded()) return;
                    ViewUtils.showProgress(false, mLoginFormView, mProgressView);
                    ViewUtils.ErrorView(mPassordActual, getString(R.string.errPassord_not_changed));
                }

            });
        }


    }//end attemptChangePassword


}
