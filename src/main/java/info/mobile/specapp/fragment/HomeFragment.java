/*
 * Builds the home menu, showing the stored user's name, the current time and date, and a set of
 * option tiles that each either replace the fragment in R.id.activity_menu under
 * MainActivity.CURRENT_TAG or start another activity. Flags on the stored user hide individual
 * tiles. In offline mode the calendar, status and clockings tiles are disabled, the NFC and INF
 * tiles get no listener, and the offline banner becomes a button that probes the gateway and opens
 * login. The static hayAccion flag, raised by pressOptionButton, makes the next onResume jump
 * straight to ClockingFragment, and every resume first tries to send queued data through
 * GwUtils.sendFifo. Building the view also resets the "marcadoBT" preference that NFCFragment
 * checks when it resumes.
 */
package info.mobile.specapp.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import info.mobile.specapp.R;
import info.mobile.specapp.utils.GateWayConfig;
import info.mobile.specapp.activity.CalendarActivity;
import info.mobile.specapp.activity.LoginActivity;
import info.mobile.specapp.activity.MainActivity;
import info.mobile.specapp.lib.ErrorResult;
import info.mobile.specapp.lib.GatewayClient;
import info.mobile.specapp.lib.GmtResult;
import info.mobile.specapp.lib.IGatewayResult;
import info.mobile.specapp.lib.User;
import info.mobile.specapp.utils.GwUtils;
import info.mobile.specapp.utils.ViewUtils;

/**
 * A simple {@link Fragment} subclass.
 */
public class HomeFragment extends Fragment {
    // the fragment initialization parameters, e.g. ARG_ITEM_NUMBER
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    /**
     * Static, so it is shared by every HomeFragment instance; pressOptionButton sets it and
     * onResume reads and clears it.
     */
    public static Boolean hayAccion = false;

    /**
     * All four are assigned in onCreateView, but the calendar, status and clockings tiles are
     * assigned only on the online path, so they stay null in offline mode.
     */
    LinearLayout btnFichar, btnCalendario, btnStatus, btnMarcajes;
    private MenuItem opcionClic ;
    View view;
    /**
     * Loaded once per view creation and shared by every tile; each click plays it on the tile that
     * was tapped.
     */
    Animation animation;

    private String mParam1;
    private String mParam2;

    private OnFragmentInteractionListener mListener;

    public HomeFragment() {



        // Required empty public constructor
    }

    /**
     * Returns a fragment with no arguments, so onCreate leaves mParam1 and mParam2 null.
     */
    public static HomeFragment getInstance() {
        return (new HomeFragment());

     }

    /**
     * Keeps the two strings in the arguments bundle, which survives fragment recreation; onCreate
     * reads them back.
     */
    public static HomeFragment newInstance(String param1, String param2) {
        HomeFragment fragment = new HomeFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are null when the fragment comes from getInstance or the bare constructor.
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        animation = AnimationUtils.loadAnimation( getActivity().getApplicationContext(), R.anim.animationbutton);
        view = inflater.inflate(R.layout.fragment_home, container, false);

        // findViewById returns null when the layout lacks this id, and instanceof is false for
        // null, so the name is set only when a TextView with that id exists.
        if (view.findViewById(R.id.oldname) instanceof TextView)
            ((TextView)view.findViewById(R.id.oldname)).setText(User.GetStoredUser(getActivity().getApplicationContext()).Name);

        // Only the clock view is checked, so a layout that has oldclock must also hold olddate as
        // a TextView. Both texts are read once, when the view is built.
        if (view.findViewById(R.id.oldclock) instanceof TextView) {
            ((TextView) view.findViewById(R.id.oldclock)).setText( ViewUtils.getNow( "HH:mm" ) );
            ((TextView) view.findViewById( R.id.olddate)).setText(ViewUtils.getNow( "EEEE, d MMMM yyyy"));
        }

        Button btn = (Button) view.findViewById(R.id.sign_out_button);
        // Leaves for the login screen without logging in again, as GwUtils' exit does.
        btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent loginIntent = new Intent(getActivity(), LoginActivity.class);
                loginIntent.putExtra(LoginActivity.NOAUTOLOGIN, true);
                startActivity(loginIntent);
                // Finishing the host removes it from the back stack, so Back from the login screen
                // does not return to this menu.
                getActivity().finish();
            }
        });
        btnFichar = (LinearLayout) view.findViewById(R.id.optionFichar);
        // GONE also frees the tile's space in the layout; the listener below is still attached.
        if (User.GetStoredUser(getActivity().getApplicationContext()).noMark)
            btnFichar.setVisibility(View.GONE);
        btnFichar.setOnClickListener( new View.OnClickListener() {

            public void onClick(final View v) {
                // The animation starts on the tile, but the transaction is committed straight
                // after, so the new fragment replaces this one while the tile is animating.
                HomeFragment.this.view.findViewById(R.id.optionFichar).startAnimation(animation);

                Fragment  fragment = new ClockingFragment();

                FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                transaction.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out);
                // No addToBackStack call is made, so the fragment manager keeps no entry for
                // returning to this menu.
                transaction.replace(R.id.activity_menu, fragment, MainActivity.CURRENT_TAG);
                // Commits even after the activity has saved its state instead of throwing
                // IllegalStateException, at the risk of the change not being restored.
                transaction.commitAllowingStateLoss();
                }
        } );

        if( !User.offlineMode(getActivity().getApplicationContext())) {
            // INVISIBLE hides the offline banner but keeps its space, unlike the GONE used for the
            // tiles.
            view.findViewById( R.id.offlineMode ).setVisibility( view.INVISIBLE);
            btnCalendario = (LinearLayout) view.findViewById(R.id.optionCalendario);
            if (User.GetStoredUser(getActivity().getApplicationContext()).noCalendar)
                btnCalendario.setVisibility(View.GONE);
            btnCalendario.setOnClickListener(new View.OnClickListener() {

                public void onClick(final View v) {
                    HomeFragment.this.view.findViewById(R.id.optionCalendario).startAnimation(animation);
                    Intent intent = new Intent(getActivity(),CalendarActivity.class);
                    // Request code 0 is the one onActivityResult matches to show the menu bar
                    // again.
                    startActivityForResult(intent, 0);

                }
            });

            btnStatus = (LinearLayout) view.findViewById(R.id.optionEstadoActual);
            if (User.GetStoredUser(getActivity().getApplicationContext()).noStatus)
                btnStatus.setVisibility(View.GONE);
            btnStatus.setOnClickListener(new View.OnClickListener() {

                public void onClick(final View v) {
                    HomeFragment.this.view.findViewById(R.id.optionEstadoActual).startAnimation(animation);
                    Fragment fragment;

                    fragment = new CurrentStateFragment();

                    FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                    transaction.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out);
                    transaction.replace(R.id.activity_menu, fragment, MainActivity.CURRENT_TAG);
                    transaction.commitAllowingStateLoss();

                }
            });

            btnMarcajes = (LinearLayout) view.findViewById(R.id.optionMarcajes);
            if (User.GetStoredUser(getActivity().getApplicationContext()).noClockings)
                btnMarcajes.setVisibility(View.GONE);
            btnMarcajes.setOnClickListener(new View.OnClickListener() {

                public void onClick(final View v) {
                    HomeFragment.this.view.findViewById(R.id.optionMarcajes).startAnimation(animation);
                    Fragment fragment;

                    fragment = new ClockingsFragment();

                    FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                    transaction.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out);
                    transaction.replace(R.id.activity_menu, fragment, MainActivity.CURRENT_TAG);
                    transaction.commitAllowingStateLoss();

                }
            });

            // Without the "virtualCard" function the NFC tile is made INVISIBLE, not GONE, so its
            // place in the layout stays empty.
            if (!User.GetStoredUser(getActivity().getApplicationContext()).funciones.contains("virtualCard"))
                view.findViewById( R.id.optionMarcarNFC).setVisibility( view.INVISIBLE);
            ((LinearLayout) view.findViewById( R.id.optionMarcarNFC)).setOnClickListener( new View.OnClickListener() {

                public void onClick(final View v) {
                    HomeFragment.this.view.findViewById(R.id.optionMarcarNFC).startAnimation(animation);
                    Fragment fragment;

                    fragment = new NFCFragment();

                    FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                    transaction.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out);
                    transaction.replace(R.id.activity_menu, fragment, MainActivity.CURRENT_TAG);
                    transaction.commitAllowingStateLoss();

                }
            } );
            ((LinearLayout) view.findViewById( R.id.optionINF)).setOnClickListener( new View.OnClickListener() {

                public void onClick(final View v) {
                    HomeFragment.this.view.findViewById(R.id.optionINF).startAnimation(animation);
                    Fragment fragment;

                    fragment = new selectRapport();

                    FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                    transaction.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out);
                    transaction.replace(R.id.activity_menu, fragment, MainActivity.CURRENT_TAG);
                    transaction.commitAllowingStateLoss();

                }
            });
        }
        else {

            view.findViewById(R.id.offlineMode).setOnClickListener(new View.OnClickListener() {

                public void onClick(final View v) {
                    // Disabled while the request is pending so repeated taps do not start several
                    // probes; both callbacks enable it again.
                    view.findViewById(R.id.offlineMode).setEnabled(false);
                    // A new client is built on each tap from the SSL, host and port in
                    // GateWayConfig.
                    GatewayClient gatewayClient = new GatewayClient( getActivity().getApplicationContext(), GateWayConfig.SSL, GateWayConfig.HOST, GateWayConfig.PORT);
                    // The gmt call serves as a reachability probe: any successful answer opens the
                    // login activity.
                    gatewayClient.gmt( new IGatewayResult<GmtResult>(){

                        @Override
                        public void onResult(GmtResult result) {
                            view.findViewById(R.id.offlineMode).setEnabled(true);
                            // The home screen has been left: nothing to open from it
                            if (!isAdded()) return;

                            startActivity( new Intent( getActivity(), LoginActivity.class ));
                        }
                    }, new ErrorResult() {
                        @Override
                        public void onResult(int code, String message, String method) {
                            view.findViewById(R.id.offlineMode).setEnabled(true);
                            if (!isAdded()) return;

                            // The error stays on this screen as a NetworkError message only when
                            // GatewayClient.gwOffline is set; any other failure still opens login.
                            if (!GatewayClient.gwOffline)
                                startActivity( new Intent( getActivity(), LoginActivity.class ));
                            else
                                ViewUtils.ErrorView( view, R.string.NetworkError );
                        }
                    });
                }
                });
            ((LinearLayout) view.findViewById(R.id.optionCalendario)).setEnabled(false);
            ((LinearLayout) view.findViewById(R.id.optionEstadoActual)).setEnabled(false);
            ((LinearLayout) view.findViewById(R.id.optionMarcajes)).setEnabled(false);
        }

        // NFCFragment reads this same preference file in onResume. Resetting marcadoBT to false
        // each time the menu is built keeps a value left from an earlier visit from closing the
        // next NFC screen at once.
        SharedPreferences prefsPrivate = getActivity().getSharedPreferences("com.spec.mobile.specapp_preferences",
            Context.MODE_PRIVATE);
        SharedPreferences.Editor prefPrivateEditor = prefsPrivate.edit();
        prefPrivateEditor.putBoolean("marcadoBT", false);
        // commit writes synchronously, so the value is stored before this method returns.
        prefPrivateEditor.commit();

        return view;

    }
    /**
     * Does no view work; the effect happens at the next onResume of any HomeFragment.
     */
    public static void pressOptionButton() {

        hayAccion = true;
    }

    /**
     * Forwards the uri only when a listener is set; otherwise nothing happens.
     */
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
        // Dropping the listener on detach keeps the fragment from holding on to the activity.
        mListener = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, before the hayAccion check.
        backgroundTasks();

        if(hayAccion) {
            // Cleared before the transaction so that a later resume does not open the clocking
            // screen again.
            hayAccion = false;
            Fragment fragment;

            fragment = new ClockingFragment();

            FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
            transaction.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out);
            transaction.replace(R.id.activity_menu, fragment, MainActivity.CURRENT_TAG);
            transaction.commitAllowingStateLoss();



        }

    }

    /**
     * onResume already runs on the UI thread, and runOnUiThread runs the task immediately in that
     * case, so sendFifo runs synchronously here. Any exception it throws is swallowed, so a failed
     * send does not stop the resume.
     */
    private void backgroundTasks() {
        getActivity().runOnUiThread(
            new Runnable() {
                @Override
                public void run() {
                    try
                    {
                        GwUtils.sendFifo( getActivity().getApplicationContext());
                    }
                    catch (Exception e) {}
                }
            });
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the calendar tile uses request code 0. The cast requires the host to be
        // MainActivity.
        if (requestCode == 0) {
            ((MainActivity) getActivity()).showMenuBar();
            Log.d("", "");
        }
    }
    /**
     * Allows an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnFragmentInteractionListener {
        /**
         * Receives the uri passed to onButtonPressed.
         */
        void onFragmentInteraction(Uri uri);
    }
}
