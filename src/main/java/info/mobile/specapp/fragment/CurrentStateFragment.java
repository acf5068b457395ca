/*
 * Loads the gateway values for the present moment when the view is created and fills a column of
 * sections from them: presence state, shift, last clocking, inconsistencies and counter values. A
 * section with nothing to show is hidden. The local plainBackground flag carries the background of
 * the last visible section down the column so the next one can alternate. Shift text and the
 * counter list are completed in GwUtils callbacks after the main response. On error,
 * GwUtils.manageError can call back to run the whole load again.
 */
package info.mobile.specapp.fragment;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import info.mobile.specapp.R;
import info.mobile.specapp.utils.GateWayConfig;
import info.mobile.specapp.activity.MainActivity;
import info.mobile.specapp.lib.Data;
import info.mobile.specapp.lib.ErrorResult;
import info.mobile.specapp.lib.GatewayClient;
import info.mobile.specapp.lib.IGatewayResult;
import info.mobile.specapp.lib.Shift;
import info.mobile.specapp.lib.Value;
import info.mobile.specapp.lib.ValuesResult;
import info.mobile.specapp.utils.GwUtils;
import info.mobile.specapp.utils.ViewUtils;
import info.mobile.specapp.utils.adapters.ValuesAdapter;

import java.util.Calendar;

/**
 * Shows the current state: presence, shift, last clocking,
 * inconsistencies and counter values.
 * Use the {@link CurrentStateFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class CurrentStateFragment extends Fragment {
    // the fragment initialization parameters
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    /**
     * Root view from onCreateView; the response callbacks find every section through it.
     */
    View view;

    private String mParam1;
    private String mParam2;

    private OnFragmentInteractionListener mListener;

    public CurrentStateFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment currentStateFragment.
     */
    public static CurrentStateFragment newInstance(String param1, String param2) {
        CurrentStateFragment fragment = new CurrentStateFragment();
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
        setTAGACTIVITY();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        view = inflater.inflate(R.layout.activity_current_state, container, false);

        // view must be assigned before this call, since getCurrentState looks up its sections
        // straight away.
        getCurrentState();

        ((MainActivity)getActivity()).setToolbarTitle();

        return view;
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

    private void getCurrentState() {
        final View viewItems = view.findViewById(R.id.currentstateItems);
        final View progressView = view.findViewById(R.id.progress);
        ViewUtils.showProgress(true, viewItems, progressView);

        // A new client for each load, also handed to manageError if the request fails.
        final GatewayClient client = new GatewayClient(getActivity().getApplicationContext(), GateWayConfig.SSL, GateWayConfig.HOST, GateWayConfig.PORT);

        client.values(Calendar.getInstance().getTime(), true, null, new IGatewayResult<ValuesResult>() {
            @Override
            public void onResult(ValuesResult result) {
                // Nothing is left to show once the screen has been left
                if (!isAdded()) return;
                if (result.estado != null) {
                    // State codes: 2 is justified, 0 absent, 3 rest. A non-empty incidencia
                    // replaces the default label, and any other code, like a null one, hides the
                    // state section.
                    switch (result.estado) {
                        case "2":
                            TextView stateView = (TextView) view.findViewById(R.id.currentstate);
                            String text = ((result.incidencia != null && !"".equals(result.incidencia)) ? result.incidencia.toString() : getString(R.string.justified));
                            stateView.setText(text);
                            break;
                        case "0":
                            stateView = (TextView) view.findViewById(R.id.currentstate);
                            text = ((result.incidencia != null && !"".equals(result.incidencia)) ? result.incidencia.toString() : getString(R.string.absent));
                            stateView.setText(text);
                            break;
                        case "3":
                            stateView = (TextView) view.findViewById(R.id.currentstate);
                            text = ((result.incidencia != null && !"".equals(result.incidencia)) ? result.incidencia.toString() : getString(R.string.rest));
                            stateView.setText(text);
                            break;
                        default:
                            view.findViewById(R.id.currentstateParent).setVisibility(View.GONE);
                    }
                } else {
                    view.findViewById(R.id.currentstateParent).setVisibility(View.GONE);
                }

                // Tracks whether the last shown section has a plain background, so the next one can alternate
                boolean plainBackground;

                // A non-empty shift code first shows a placeholder; the GwUtils callback then sets
                // the shift text and colour, or hides the section when no text comes back.
                if (result.ef != null && !"".equals(result.ef)) {
                    view.findViewById(R.id.shiftParent).setBackgroundResource(0); // Reset background color (for lineal layout change on last child)
                    final TextView shift = (TextView)view.findViewById(R.id.shift);
                    shift.setText("Loading...");

                    GwUtils.GetShift(viewItems.getContext(), result.ef, new GwUtils.Result<Shift>() {
                        @Override
                        public void onResult(Shift validate) {
                            if (validate == null || validate.texto == null || "".equals(validate.texto)){
                                view.findViewById(R.id.shiftParent).setVisibility(View.GONE);
                            }
                            else
                            {
                                shift.setText(validate.texto);
                                ViewUtils.SetColorCircle(shift, validate.color);
                            }

                        }
                    });
                    // The shift section has its background cleared, so the next section alternates
                    // to the dark colour.
                    plainBackground = true;
                } else {
                    view.findViewById(R.id.shiftParent).setVisibility(View.GONE);
                    plainBackground = false;
                }


                // Trace: with a shift shown, the last clocking gets colorPrimaryDark and the flag
                // flips to false; without a shift its background stays as the layout sets it.
                if (result.um != null) {
                    if (plainBackground) {
                        view.findViewById(R.id.lastclockingParent).setBackgroundColor(getResources().getColor(R.color.colorPrimaryDark));
                        plainBackground = false;
                    }
                    ((TextView)view.findViewById(R.id.no_data_last_clocking)).setText(ViewUtils.formatDate("dd MMMM yyyy", result.um.hora));
                    View clocking = view.findViewById(R.id.lastclockingMother);
                    ViewUtils.drawClocking(clocking, result.um);
                } else {
                    // Without a last clocking, the drawn clocking is hidden and
                    // no_data_last_clocking is shown with the text its layout gives it.
                    view.findViewById(R.id.lastclockingMother).setVisibility(View.GONE);
                    view.findViewById(R.id.no_data_last_clocking).setVisibility(View.VISIBLE);
                }

                String inconsistenceText = "";
                if (result.anomalias != null) {
                    // Each anomaly is followed by a newline, so two entries A and B give A,
                    // newline, B, newline.
                    for (int count = 0; count < result.anomalias.length; count++)
                    {
                        inconsistenceText += result.anomalias[count] + "\n";
                    }
                    ((TextView)view.findViewById(R.id.inconsistence)).setText(inconsistenceText);
                }

                // True only when anomalias was null or empty, because the text is then still the
                // "" literal assigned above; the section is hidden in that case.
                if (inconsistenceText == "") {
                    view.findViewById(R.id.inconsistenceParent).setVisibility(View.GONE);
                } else {
                    // A shown inconsistency section is made plain when the section before it was
                    // dark, and the flag flips to true; after a plain section it keeps its layout
                    // background.
                    if (!plainBackground) {
                        view.findViewById(R.id.inconsistenceParent).setBackgroundResource(0); // Reset background color (for lineal layout change on last child)
                        plainBackground = true;
                    }
                }

                if (result.valores != null) {
                    final Value[] valores = result.valores;

                    // Counter code "0" is requested and its Data is ignored; the values list and
                    // its section only appear from this callback.
                    GwUtils.GetCounter(viewItems.getContext(), "0", new GwUtils.Result<Data>() {
                        @Override
                        public void onResult(Data validate) {
                            LinearLayoutManager llm = new LinearLayoutManager(viewItems.getContext());
                            llm.setOrientation(LinearLayoutManager.VERTICAL);

                            RecyclerView val = (RecyclerView)view.findViewById(R.id.values);
                            val.setNestedScrollingEnabled(false);

                            val.setLayoutManager(llm);
                            val.setAdapter(new ValuesAdapter(valores));
                            view.findViewById(R.id.valuesParent).setVisibility(View.VISIBLE);
                        }
                    });

                    // After a plain section the values section turns dark; its background is set
                    // here, before the callback makes it visible.
                    if (plainBackground) {
                        view.findViewById(R.id.valuesParent).setBackgroundColor(getResources().getColor(R.color.colorPrimaryDark));
                    }
                } else {
                    view.findViewById(R.id.valuesParent).setVisibility(View.GONE);
                }

                // Progress is hidden once the main response is applied; the shift and counter
                // callbacks change their sections whenever GwUtils invokes them.
                ViewUtils.showProgress(false, viewItems, progressView);
            }
        }, new ErrorResult() {
            @Override
            public void onResult(int errorCode, String message, String error) {
                // When manageError calls back, the whole load runs again from getCurrentState with
                // a new client.
                GwUtils.manageError(errorCode, message, progressView.getContext(), client, new GwUtils.Result<Void>() {
                    @Override
                    public void onResult(Void result) {
                        getCurrentState();
                    }
                });
            }
        });
    }



    /**
     * Lets a hosting activity receive interaction events from this fragment.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

    /**
     * The host must be a MainActivity or the cast throws ClassCastException.
     */
    public void setTAGACTIVITY(){
        ((MainActivity)getActivity()).setTAGCurrState();
    }

}
