/*
 * Shows the incidence types the user can clock with and opens the map screen for the chosen one.
 * onCreate tells MainActivity that this screen is current. onCreateView shows a progress view and
 * asks GwUtils.GetInputsByType for inputs of type "incidencia". The callback drops entries flagged
 * noTerminal and falls back to one built-in entry with id "0" when nothing remains or the result
 * is null. It then hands the list to InputsAdapter and only afterwards wires the clocking button.
 * The button passes the selected entry's id, text and color as strings to PreclockingMapActivity.
 */
package info.mobile.specapp.fragment;

import android.app.ActivityOptions;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import info.mobile.specapp.R;
import info.mobile.specapp.activity.MainActivity;
import info.mobile.specapp.activity.PreclockingMapActivity;
import info.mobile.specapp.lib.User;
import info.mobile.specapp.utils.GwUtils;
import info.mobile.specapp.utils.ViewUtils;
import info.mobile.specapp.utils.adapters.InputsAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class ClockingFragment extends Fragment {

    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
	private static final String TAG = "ClockingFragment";
    private String mParam1;
    private String mParam2;
    private OnFragmentInteractionListener mListener;
	private RecyclerView mRecyclerView;
	private LinearLayoutManager mLayoutManager;
	/**
	 * Set inside the GetInputsByType callback. The button listener is attached in that same
	 * callback, so it never reads this field before it is assigned.
	 */
	private InputsAdapter mAdapter;
	
	/**
	 * Assigned in onCreateView, where a local variable of the same name shadows it.
	 */
	View view;
	MainActivity activity;
	
    public ClockingFragment() {
    }

    public static ClockingFragment newInstance(String param1, String param2) {
        ClockingFragment fragment = new ClockingFragment();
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

		// setTAGACTIVITY casts the host to MainActivity, so this fragment must be hosted by
		// MainActivity.
		setTAGACTIVITY();


		
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
		View view = inflater.inflate(R.layout.activity_clocking, container, false);
		this.view = view;
		final RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.inputList);
		mRecyclerView = recyclerView;
		final View progressView = view.findViewById(R.id.progress);
		// The list stays hidden behind the progress view until the inputs callback runs.
		ViewUtils.showProgress(true, mRecyclerView, progressView);
		// Declared final so the callback can attach its listener. Until then the button has none.
		final View clockingButton = view.findViewById(R.id.clocking_button);

		((MainActivity) getActivity()).setToolbarTitle();

		// The layout manager, adapter and click listener are all set up inside this callback.
		GwUtils.GetInputsByType(getActivity().getApplicationContext(), "incidencia", new GwUtils.Result<HashMap<String,Object>[]>() {
			@Override
			public void onResult(HashMap<String,Object>[] result) {
				ViewUtils.showProgress(false, mRecyclerView, progressView);
				// use this setting to improve performance if you know that changes
				// in content do not change the layout size of the RecyclerView
				mRecyclerView.setHasFixedSize(true);
				// use a linear layout manager
				mLayoutManager = new LinearLayoutManager(mRecyclerView.getContext());
				mLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
				mRecyclerView.setLayoutManager(mLayoutManager);

				List<HashMap<String,Object>> SeenResults = new ArrayList<HashMap<String,Object>>();
				if (result != null) {
					for (int i = 0; i < result.length; i++) {
						// Entries without the noTerminal key are kept, and those whose value is
						// true are dropped. The cast assumes the value is a Boolean. For example,
						// three entries with one flagged true leave two rows.
						if (result[i].containsKey("noTerminal") && ((Boolean) result[i].get("noTerminal"))) {
						} else {
							SeenResults.add(result[i]);
						}
					}
					// When filtering removes everything, a single default entry is shown. The
					// default locale's language picks its text. Any language not listed leaves the
					// map with no keys, and that empty map is still added.
					if (SeenResults.size() == 0) {
						String lang = Locale.getDefault().getLanguage();
						HashMap<String,Object> item = new HashMap<String,Object>();
						if (lang.equals("es")) {
							item.put("texto", "Sin incidencia");
							item.put("noTerminal", false);
							// Stored as a Double, so the string built for the COLORINCI extra ends
							// in ".0".
							item.put("color", (double) 39219);
							item.put("id", "0");
						}
						else if (lang.equals("ca")) {
							item.put("texto", "Sense incidència");
							item.put("noTerminal", false);
							item.put("color", (double) 39219);
							item.put("id", "0");
						}
						else if (lang.equals("en")) {
							item.put("texto", "No time name");
							item.put("noTerminal", false);
							item.put("color", (double) 39219);
							item.put("id", "0");
						}
						else if (lang.equals("fr")) {
							item.put("texto", "Travail normal");
							item.put("noTerminal", false);
							item.put("color", (double) 39219);
							item.put("id", "0");
						}
						else if (lang.equals("pt")) {
							item.put("texto", "Sem incidência");
							item.put("noTerminal", false);
							item.put("color", (double) 39219);
							item.put("id", "0");
						} else if (lang.equals("gl")) {
							item.put("texto", "Sen incidencia");
							item.put("noTerminal", false);
							item.put("color", (double) 39219);
							item.put("id", "0");
						}
						SeenResults.add(item);
					}
				}
				else {
					// A null result gets the same single default entry as an empty filtered list.
					String lang = Locale.getDefault().getLanguage();
					HashMap<String,Object> item = new HashMap<String,Object>();
					if (lang.equals("es")) {
						item.put("texto", "Sin incidencia");
						item.put("noTerminal", false);
						item.put("color", (double) 39219);
						item.put("id", "0");
					}
					else if (lang.equals("ca")) {
						item.put("texto", "Sense incidència");
						item.put("noTerminal", false);
						item.put("color", (double) 39219);
						item.put("id", "0");
					}
					else if (lang.equals("en")) {
						item.put("texto", "No time name");
						item.put("noTerminal", false);
						item.put("color", (double) 39219);
						item.put("id", "0");
					}
					else if (lang.equals("fr")) {
						item.put("texto", "Travail normal");
						item.put("noTerminal", false);
						item.put("color", (double) 39219);
						item.put("id", "0");
					}
					else if (lang.equals("pt")) {
						item.put("texto", "Sem incidência");
						item.put("noTerminal", false);
						item.put("color", (double) 39219);
						item.put("id", "0");
					}
					else if (lang.equals("gl")) {
						item.put("texto", "Sen incidencia");
						item.put("noTerminal", false);
						item.put("color", (double) 39219);
						item.put("id", "0");
					}
					SeenResults.add(item);
				}
				// The adapter receives the filtered entries as an array, together with this
				// fragment and the list view.
				mAdapter = new InputsAdapter(ClockingFragment.this, SeenResults.toArray(new HashMap[SeenResults.size()]), mRecyclerView);
				mRecyclerView.setAdapter(mAdapter);

				clockingButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						User u = User.GetStoredUser(getContext());
						// In offline mode with the geoAlways feature, clocking is blocked and the
						// location-permission message is shown instead of opening the map.
						if (u.offlineMode() && u.hasFeature("geoAlways")) {
							ViewUtils.ErrorView(progressView,R.string.location_permission_denied);
						}
						else {
							HashMap<String, Object> item = mAdapter.getSelected();
							Intent mapWindow = new Intent(mRecyclerView.getContext(), PreclockingMapActivity.class);
							// Each value is concatenated with "" so every extra reaches
							// PreclockingMapActivity as a String.
							mapWindow.putExtra("IDINCI", "" + item.get("id"));
							mapWindow.putExtra("NAMEINCI", "" + item.get("texto"));
							mapWindow.putExtra("COLORINCI", "" + item.get("color"));

							// The map screen opens with the platform's fade-in and fade-out
							// animations.
							ActivityOptions options = ActivityOptions.makeCustomAnimation(mRecyclerView.getContext(), android.R.anim.fade_in, android.R.anim.fade_out);
							mRecyclerView.getContext().startActivity(mapWindow, options.toBundle());
						}
					}
				});
			}
		});

        return view;
    }

    /**
     * Forwards the Uri only while a listener is set.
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
        mListener = null;
    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }


	/**
	 * Casts the host without checking its type, so any host other than MainActivity throws
	 * ClassCastException here.
	 */
	public void setTAGACTIVITY(){
		((MainActivity) getActivity()).setTAGClocking();
	}

}
