/*
 * Lets the user pick an "incidencia" entry and starts the BLEScanner activity with that entry's
 * id, text and color as extras. onCreate tags the host MainActivity, and onCreateView asks
 * getActivities to refill the shared list, then labels the main button with the list's first
 * entry. That button opens a popup listing the entries through InputsAdapterBT, and the Done
 * button copies the adapter's selection onto the label and closes the popup. Offline with the
 * "geoAlways" feature, each action shows a location-permission error instead. On resume the screen
 * closes itself when the "marcadoBT" preference, which HomeFragment resets to false, is true.
 */
package info.mobile.specapp.fragment;

import android.app.ActivityOptions;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import info.mobile.specapp.R;
import info.mobile.specapp.activity.MainActivity;
import info.mobile.specapp.lib.User;
import info.mobile.specapp.utils.GwUtils;
import info.mobile.specapp.utils.ViewUtils;
import info.mobile.specapp.utils.adapters.InputsAdapterBT;
import info.mobile.specapp.utils.hostcardemulator.BLEScanner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

public class NFCFragment extends Fragment {

    /**
     * mButton shows the chosen entry's text; mButtonDone is visible only while the popup is open.
     */
    Button mButton;
    Button mButtonDone;
    // the fragment initialization parameters
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";


    private RecyclerView mRecyclerView;
    private LinearLayoutManager mLayoutManager;
    private AlertDialog alertDialog;
    /**
     * Null until the popup is first opened, which is why the clocking button falls back to
     * list.get(0).
     */
    private InputsAdapterBT mAdapter;
    private View mNFCFragment;
    /**
     * Set in onCreateView; the click handlers read a fresh stored user on each tap instead.
     */
    private User user;
    /**
     * At most one popup at a time; it is dismissed before a new one is shown, on Done, and in
     * onDestroyView.
     */
    private PopupWindow popupWindow;
    private Boolean dialogShow = false;

    private String mParam1;
    private String mParam2;

    private OnFragmentInteractionListener mListener;

    /**
     * Stores the two strings in the arguments bundle, which survives recreation; onCreate reads
     * them back.
     */
    public static NFCFragment newInstance(String param1, String param2) {
        NFCFragment fragment = new NFCFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    public NFCFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
        // Runs in onCreate, so the fragment must already be attached to a MainActivity host or the
        // cast fails.
        setTAGACTIVITY();

    }

    View view;

    /**
     * A field initializer, so the same list lasts across view rebuilds. It is shared by the button
     * label, the popup's adapter array and the clocking fallback.
     */
    ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Called before inflation; the label set below reads what this request's callback has
        // already put in list.
        getActivities();
        view = inflater.inflate( R.layout.activity_nfc, container, false );
        ((MainActivity) getActivity()).setToolbarTitle();
        user = User.GetStoredUser(getActivity());

        final View progressView = view.findViewById(R.id.progress);
        // This local shadows the user field for the rest of onCreateView.
        User user = User.GetStoredUser(getContext());
        if (user.offlineMode())
            if(user.hasFeature("geoAlways")) {
                ViewUtils.ErrorView( progressView, R.string.location_permission_denied );
            }

        mButton= (Button) view.findViewById(R.id.clocking_incid);
        // Needs at least one entry in list at this point; once getActivities' callback has run,
        // list always holds one, at worst the default entry.
        String name = (String) list.get(0).get("texto");
        mButton.setText(name);
        mButton.setOnClickListener( new View.OnClickListener() {
            public void onClick(View v) {
                User user = User.GetStoredUser(getContext());
                // The inner else belongs to the hasFeature check and the outer else to
                // offlineMode, so the popup opens in every case except offline with geoAlways.
                if (user.offlineMode())
                    if(user.hasFeature("geoAlways")) {
                        ViewUtils.ErrorView( progressView, R.string.location_permission_denied );
                    }
                    else {
                        onButtonShowPopupWindowClick( v );
                        // Done becomes usable only after a popup and its adapter exist, so
                        // mAdapter is set whenever Done is clicked.
                        mButtonDone.setVisibility( view.VISIBLE);
                    }
                else {
                    onButtonShowPopupWindowClick( v );
                    mButtonDone.setVisibility( view.VISIBLE);
                }
            }
        } );

        mButtonDone= (Button) view.findViewById(R.id.incidOK);
        mButtonDone.setOnClickListener( new View.OnClickListener() {
            public void onClick(View v) {
                // Takes the adapter's current selection; only the label changes here, and the
                // clocking button reads the selection again itself.
                HashMap<String, Object> item = mAdapter.getSelected();
                String name = (String) item.get( "texto");
                mButton.setText(name);
                mButtonDone.setVisibility( view.INVISIBLE);
                popupWindow.dismiss();
            }
        } );

        Button button_clocking = (Button) view.findViewById(R.id.clocking_button);
        button_clocking.setOnClickListener( new View.OnClickListener() {
            public void onClick(View v) {
                User user = User.GetStoredUser(getContext());
                if (user.offlineMode())
                    if(user.hasFeature("geoAlways")) {
                        ViewUtils.ErrorView( progressView, R.string.location_permission_denied );
                    }
                    else {
                        // Without the incidence popup opened, the entry the button shows is sent.
                        HashMap<String, Object> item = mAdapter != null ? mAdapter.getSelected() : list.get(0);

                        Intent intent = new Intent(v.getContext(), BLEScanner.class);
                        // Each value is joined with "" to make text, so a missing key becomes
                        // "null" and a Double color such as 39219. becomes "39219.0".
                        intent.putExtra( "IDINCI", item.get( "id" ) + "");
                        intent.putExtra( "NAMEINCI", item.get( "texto" ) + "");
                        intent.putExtra( "COLORINCI", item.get( "color" ) + "");
                        // Fade in and out are used as the activity transition, matching the
                        // fragment transitions in HomeFragment.
                        ActivityOptions options = ActivityOptions.makeCustomAnimation( v.getContext(), android.R.anim.fade_in, android.R.anim.fade_out);
                        v.getContext().startActivity(intent, options.toBundle());
                    }
                else {
                    // Online, the entry is sent the same way as offline without geoAlways: the
                    // popup's selection, or the first list entry if no popup was ever opened.
                    HashMap<String, Object> item = mAdapter != null ? mAdapter.getSelected() : list.get(0);

                    Intent intent = new Intent(v.getContext(), BLEScanner.class);
                    intent.putExtra( "IDINCI", item.get( "id" ) + "");
                    intent.putExtra( "NAMEINCI", item.get( "texto" ) + "");
                    intent.putExtra( "COLORINCI", item.get( "color" ) + "");
                    ActivityOptions options = ActivityOptions.makeCustomAnimation( v.getContext(), android.R.anim.fade_in, android.R.anim.fade_out);
                    v.getContext().startActivity(intent, options.toBundle());
                }
            }
        } );


        return view;
    }

    /**
     * Each call builds a new adapter from an array copy of list, so entries added to list after
     * the popup opens do not appear in it.
     */
    public void onButtonShowPopupWindowClick(View view) {
        // A popup still open is closed before the new one takes its place
        if (popupWindow != null) popupWindow.dismiss();

        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated without a parent because the PopupWindow, not a view group, hosts it.
        View popupView = inflater.inflate( R.layout.popup_incidencia, null);
        mRecyclerView = (RecyclerView) popupView.findViewById( R.id.inputList );
        mRecyclerView.setHasFixedSize( true );

        // use a linear layout manager
        mLayoutManager = new LinearLayoutManager( mRecyclerView.getContext() );
        mLayoutManager.setOrientation( LinearLayoutManager.VERTICAL );

        mRecyclerView.setLayoutManager( mLayoutManager );

        // specify an adapter
        mAdapter = new InputsAdapterBT( this, list.toArray( new HashMap[list.size()] ), mRecyclerView );
        mRecyclerView.setAdapter(mAdapter);

        // create the popup window
        int width = LinearLayout.LayoutParams.WRAP_CONTENT;
        // A fixed height of 530 pixels, with the width taken from the content.
        int height = 530;
        boolean focusable = true;
        popupWindow = new PopupWindow(popupView, width, height, focusable);
        popupWindow.setOutsideTouchable( false);
        // This overrides the focusable true given to the constructor. With outside touches also
        // off, this code closes the popup through Done, a new popup or onDestroyView.
        popupWindow.setFocusable( false);
// show the popup window
// which view you pass in doesn't matter, it is only used for the window token
        popupWindow.showAtLocation( view, Gravity.CENTER, 0, 400);


    }

    /**
     * Requests "incidencia" inputs and puts them in list in place of any earlier ones. If the
     * result is null or no entry survives the filter, one default entry with id "0" is added.
     */
    public void getActivities() {
        // The callback's parameter shadows the list field, so the field is reached as
        // NFCFragment.this.list.
        GwUtils.GetInputsByType( getActivity().getApplicationContext(), "incidencia", new GwUtils.Result<HashMap<String, Object>[]>() {
                    @Override
                    public void onResult(HashMap<String, Object>[] list) {
                        // A rebuilt view loads the entries again, so the earlier ones go
                        NFCFragment.this.list.clear();
                        if (list != null) {
                            for (int i = 0; i < list.length; i++) {
                                // Keeps entries that have no "noTerminal" key or have it false; an
                                // entry with noTerminal true is dropped. The cast requires that
                                // value to be a Boolean.
                                if (!list[i].containsKey( "noTerminal" ) || !((Boolean) list[i].get( "noTerminal" )))
                                    NFCFragment.this.list.add( list[i] );
                            }
                            // Reached when every entry was filtered out or the result was empty;
                            // one default entry with id "0" is added.
                            if (NFCFragment.this.list.size() == 0) {
                                // The device language picks the text. For any language outside the
                                // six listed, l stays empty but is still added, so list is not
                                // left empty yet its entry has no keys.
                                String locale = Locale.getDefault().getLanguage();
                                HashMap<String, Object> l = new HashMap<String, Object>();
                                if (locale.equals( "es" )) {
                                    l.put( "texto", "Sin incidencia" );
                                    l.put( "noTerminal", false );
                                    // Every language branch stores the same color value.
                                    l.put( "color", 39219.);
                                    l.put( "id", "0" );
                                } else if (locale.equals( "ca" )) {
                                    l.put( "texto", "Sense incidència" );
                                    l.put( "noTerminal", false );
                                    l.put( "color", 39219.);
                                    l.put( "id", "0" );

                                } else if (locale.equals( "en" )) {
                                    l.put( "texto", "No time name" );
                                    l.put( "noTerminal", false );
                                    l.put( "color", 39219.);
                                    l.put( "id", "0" );

                                } else if (locale.equals( "fr" )) {
                                    l.put( "texto", "Travail normal" );
                                    l.put( "noTerminal", false );
                                    l.put( "color", 39219.);
                                    l.put( "id", "0" );

                                } else if (locale.equals( "pt" )) {
                                    l.put( "texto", "Sem incidência" );
                                    l.put( "noTerminal", false );
                                    l.put( "color", 39219.);
                                    l.put( "id", "0" );

                                } else if (locale.equals( "gl" )) {
                                    l.put( "texto", "Sen incidencia" );
                                    l.put( "noTerminal", false );
                                    l.put( "color", 39219.);
                                    l.put( "id", "0" );

                                }
                                NFCFragment.this.list.add( l );
                            }
                        } else {
                            String locale = Locale.getDefault().getLanguage();
                            HashMap<String, Object> l = new HashMap<String, Object>();

                            if (locale.equals( "es" )) {
                                l.put( "texto", "Sin incidencia" );
                                l.put( "noTerminal", false );
                                l.put( "color", 39219.);
                                l.put( "id", "0" );

                            } else if (locale.equals( "ca" )) {
                                l.put( "texto", "Sense incidència" );
                                l.put( "noTerminal", false );
                                l.put( "color", 39219.);
                                l.put( "id", "0" );

                            } else if (locale.equals( "en" )) {
                                l.put( "texto", "No time name" );
                                l.put( "noTerminal", false );
                                l.put( "color", 39219.);
                                l.put( "id", "0" );

                            } else if (locale.equals( "fr" )) {
                                l.put( "texto", "Travail normal" );
                                l.put( "noTerminal", false );
                                l.put( "color", 39219.);
                                l.put( "id", "0" );

                            } else if (locale.equals( "pt" )) {
                                l.put( "texto", "Sem incidência" );
                                l.put( "noTerminal", false );
                                l.put( "color", 39219.);
                                l.put( "id", "0" );

                            } else if (locale.equals( "gl" )) {
                                l.put( "texto", "Sen incidencia" );
                                l.put( "noTerminal", false );
                                l.put( "color", 39219.);
                                l.put( "id", "0" );

                            }
                            NFCFragment.this.list.add( l );

                        }
                    }
                }

        );

    }

    /**
     * Forwards the uri only when a listener is set.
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
    public void onDestroyView() {
        // The incidence popup goes with the screen that showed it
        if (popupWindow != null) popupWindow.dismiss();
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();

        // The same preference file HomeFragment writes when it builds its menu.
        SharedPreferences prefsPrivate = getActivity().getApplicationContext().getSharedPreferences("com.spec.mobile.specapp_preferences",
                Context.MODE_PRIVATE);
        boolean hasMarcado = prefsPrivate.getBoolean("marcadoBT", false);

        // A true value makes this screen leave through the host's back handling as soon as it
        // resumes.
        if (hasMarcado)
            getActivity().onBackPressed();
    }


    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }


    private void attemptBTClockig() {
        // Unlike the clocking button, this intent carries no incidence extras and no custom
        // animation.
        Intent intent = new Intent(getActivity(), BLEScanner.class);

        getActivity().startActivity(intent);

    }

    /**
     * Casts the host to MainActivity; it is called from onCreate, where getActivity is already
     * set.
     */
    public void setTAGACTIVITY(){
        ((MainActivity) getActivity()).setTAGNFC();
    }

}
