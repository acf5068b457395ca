/*
 * Shows one month of day rows, each with its shift, its clockings and a marker for inconsistencies
 * or justifications, loaded from the gateway for the month held in cal. Between loads cal rests on
 * day 1 of the shown month. getData builds the list and adapter once. The first load, both swipes
 * and pull to refresh each compute that month's first and last date and call getDays. getDays
 * replaces days, sets the title and scrolls, and the bind handler reads days and cal at bind time,
 * so rows follow the latest response.
 */
package info.mobile.specapp.fragment;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.GestureDetectorCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import info.mobile.specapp.R;
import info.mobile.specapp.utils.GateWayConfig;
import info.mobile.specapp.activity.DayActivity;
import info.mobile.specapp.activity.MainActivity;
import info.mobile.specapp.lib.CalendarResult;
import info.mobile.specapp.lib.DayCalendar;
import info.mobile.specapp.lib.ErrorResult;
import info.mobile.specapp.lib.GatewayClient;
import info.mobile.specapp.lib.IGatewayResult;
import info.mobile.specapp.lib.InputValue;
import info.mobile.specapp.lib.Shift;
import info.mobile.specapp.utils.GwUtils;
import info.mobile.specapp.utils.ViewUtils;
import info.mobile.specapp.utils.adapters.DayAdapter;
import info.mobile.specapp.utils.adapters.DefaultRecyclerAdapter;
import info.mobile.specapp.utils.listeners.SlidesGestureListener;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Shows the clockings of the selected month, one row per day.
 * Swiping changes the month and pulling down reloads it.
 * Use the {@link ClockingsFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class ClockingsFragment extends Fragment {
    // the fragment initialization parameters
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    /**
     * Root view from onCreateView; getData, getDays and their callbacks look up every child
     * through it, so it must be set before they run.
     */
    View view;

    private TextView dateTitle;
    public static final int OFFSET = 15;
    private static final boolean USEOFFSET = false;

    private String mParam1;
    private String mParam2;

    private OnFragmentInteractionListener mListener;

    private LinearLayoutManager mLayoutManager;
    private RecyclerView dayClockings;
    /**
     * Shown month, kept on day 1 between loads; its time of day is taken when the view is created,
     * and both the dates sent to the gateway and the row dates carry it.
     */
    private Calendar cal;
    private DayAdapter adapter;
    /**
     * Starts empty so the adapter reports zero rows until the first response; getDays replaces it
     * with result.jornadas, where index i is day i+1 of the month.
     */
    private DayCalendar[] days = new DayCalendar[0];
    /**
     * Built in onCreateView and fed by the list's touch listener, which dereferences it on every
     * intercepted event.
     */
    private GestureDetectorCompat gestureDetector = null;

    public ClockingsFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment ClockingsFragment.
     */
    public static ClockingsFragment newInstance(String param1, String param2) {
        ClockingsFragment fragment = new ClockingsFragment();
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
        view = inflater.inflate(R.layout.activity_clockings, container, false);

        dateTitle = (TextView) view.findViewById(R.id.currentDate);
        // cal must exist before getData, which reads it to compute the first month's range.
        cal = Calendar.getInstance();

        // getData assigns dayClockings, so it must run before the touch listener below is added to
        // that list.
        getData();

        ((MainActivity)getActivity()).setToolbarTitle();

        // The first handler passed moves cal forward one month and the second moves it back one;
        // each recomputes that month's range and reloads it through getDays.
        gestureDetector = new GestureDetectorCompat(getActivity().getApplicationContext(),
                new SlidesGestureListener(view.findViewById(R.id.clockings),
                        new SlidesGestureListener.SwipeHandler(){
                            public void swipe() {
                                // Adding a month while cal is on day 1 keeps it on day 1; going
                                // from a 31-day month to a 30-day one gives firstDate on day 1 and
                                // lastDate on day 30.
                                cal.add(Calendar.MONTH, 1);
                                cal.set(Calendar.DATE, 1);
                                Date firstDate = cal.getTime();
                                cal.set(Calendar.DAY_OF_MONTH, cal.getActualMaximum(Calendar.DAY_OF_MONTH));
                                Date lastDate = cal.getTime();
                                cal.set(Calendar.DATE, 1);
                                getDays(getActivity().getApplicationContext(), firstDate, lastDate, false);
                            }
                        },
                        null,
                        new SlidesGestureListener.SwipeHandler(){
                            public void swipe() {
                                // Day 1 is set before stepping back, so cal lands on day 1 of the
                                // previous month and the range is built exactly as for the forward
                                // swipe.
                                cal.set(Calendar.DATE, 1);
                                cal.add(Calendar.MONTH, -1);
                                Date firstDate = cal.getTime();
                                cal.set(Calendar.DAY_OF_MONTH, cal.getActualMaximum(Calendar.DAY_OF_MONTH));
                                Date lastDate = cal.getTime();
                                cal.set(Calendar.DATE, 1);
                                getDays(getActivity().getApplicationContext(), firstDate, lastDate, false);
                            }
                        },
                        null));

        // The list hands every touch, its rows' too, to the detector and keeps them for itself.
        dayClockings.addOnItemTouchListener(new RecyclerView.SimpleOnItemTouchListener() {
            @Override
            public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent event) {
                // Every intercepted event goes to the gesture detector; returning false lets the
                // event carry on to the list and its rows, so row clicks still fire.
                gestureDetector.onTouchEvent(event);
                return false;
            }
        });

        final SwipeRefreshLayout mSwipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipeRefreshLayout);
        mSwipeRefreshLayout.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        // Refresh reloads the month already shown without moving cal; getDays
                        // turns the spinner off when the response arrives.
                        cal.set(Calendar.DATE, 1);
                        Date firstDate = cal.getTime();
                        cal.set(Calendar.DAY_OF_MONTH, cal.getActualMaximum(Calendar.DAY_OF_MONTH));
                        Date lastDate = cal.getTime();
                        cal.set(Calendar.DATE, 1);
                        getDays(getActivity().getApplicationContext(), firstDate, lastDate, false);
                    }
                }
        );
        return view;
    }

    /**
     * Forwards only when a listener is set; onDetach clears mListener.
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


    private void getData() {
        View parent =  view.findViewById(R.id.parentItems);
        View loadingView = view.findViewById(R.id.progress);
        // Covers the list with the progress view during the first load; getDays hides it again.
        ViewUtils.showProgress(true, parent, loadingView);

        final Context context = parent.getContext();

        // Range example: with cal on day 1 of a 30-day month, firstDate is day 1 and lastDate day
        // 30, both at cal's time of day; cal then goes back to day 1, which row binding relies on.
        cal.set(Calendar.DATE, 1);

        final Date firstDate = cal.getTime();
        cal.set(Calendar.DAY_OF_MONTH, cal.getActualMaximum(Calendar.DAY_OF_MONTH));
        final Date lastDate = cal.getTime();
        cal.set(Calendar.DATE, 1);

        dayClockings = (RecyclerView) view.findViewById(R.id.day_clockings);

        dayClockings.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            }
        });

        mLayoutManager = new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false);
        dayClockings.setLayoutManager(mLayoutManager);
        // Aims at today's row before any data is present, e.g. on the 12th position 11 with a 60
        // pixel offset; getDays scrolls again once days arrive.
        mLayoutManager.scrollToPositionWithOffset(Calendar.getInstance().get(Calendar.DATE) - 1, 60);


        DefaultItemAnimator animator = new DefaultItemAnimator();
        // Rows are animated over 1000 ms when they are added or removed.
        animator.setAddDuration(1000);
        animator.setRemoveDuration(1000);

        dayClockings.setItemAnimator(animator);

        // The row count is read live from days, so assigning a new array and calling
        // notifyDataSetChanged is enough to resize the list.
        adapter = new DayAdapter(R.layout.day_item, new DayAdapter.TotalHandler(){
            public int getTotal() {
                return days.length;
            }
        }, new DayAdapter.BindHandler(){
            public void onBindView(View clockings_item, int i) {
                // Row i is cal plus i days; since cal stays on day 1, row 4 shows day 5. The clone
                // also keeps cal's time of day, which the click passes on.
                final Calendar currentDate = (Calendar)cal.clone();
                if (i != 0)
                    currentDate.add(Calendar.DAY_OF_MONTH, i);

                ((TextView)clockings_item.findViewById(R.id.day_number)).setText(ViewUtils.formatDate("d", currentDate.getTime()));
                ((TextView)clockings_item.findViewById(R.id.weekday)).setText(ViewUtils.capitalize(ViewUtils.formatDate("EEEE", currentDate.getTime())));
                final TextView shiftDay = (TextView)clockings_item.findViewById(R.id.day_shift);
                DayCalendar day = null;
                // A row with no matching entry in days gets no day and shows the loading text.
                if (days.length > i)
                    day = days[i];

                // A recycled row forgets the day it showed before; only a day with clockings opens
                clockings_item.setOnClickListener(null);
                if (day == null) {
                    shiftDay.setText(R.string.loading);
                } else {
                    // The shift text and colour for day.ef are written from the GwUtils callback.
                    GwUtils.GetShift(clockings_item.getContext(), day.ef, new GwUtils.Result<Shift>() {
                        @Override
                        public void onResult(Shift result) {
                            shiftDay.setText(result.texto);
                            ViewUtils.SetColorCircle(shiftDay, result.color);
                        }
                    });

                    RecyclerView clockings = (RecyclerView) clockings_item.findViewById(R.id.clockings);

                    // Only days with a movimientos array get the nested clockings list, the marker
                    // and a click listener; the rest hide the list and the marker.
                    if (day != null && day.movimientos != null) {
                        clockings.setVisibility(View.VISIBLE);
                        clockings.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false));
                        final InputValue[] movs = day.movimientos;
                        clockings.setAdapter(new DefaultRecyclerAdapter(R.layout.clocking_item, movs.length, new DefaultRecyclerAdapter.BindHandler() {
                            public void onBindView(View clocking_item, int i) {
                                ViewUtils.drawClocking(clocking_item, movs[i]);
                            }
                        }));

                        ImageView info = (ImageView) clockings_item.findViewById(R.id.inconsistence_info);

                        // Anomalies win: a day with both anomalias and an incidencia shows the red
                        // marker. INVISIBLE rather than GONE keeps the marker's space in the row.
                        if (day.anomalias != null && day.anomalias.length > 0) {
                            info.setImageResource(R.drawable.info_red);
                            info.setContentDescription(getString(R.string.detected_inconsistence));
                            info.setVisibility(View.VISIBLE);
                        } else if (day.incidencia != null && !"".equals(day.incidencia)) {
                            info.setImageResource(R.drawable.info_blue);
                            info.setContentDescription(getString(R.string.justified));
                            info.setVisibility(View.VISIBLE);
                        } else {
                            info.setVisibility(View.INVISIBLE);
                        }
                        clockings_item.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                Intent intent = new Intent(context, DayActivity.class);
                                // DayActivity receives the row's day as epoch milliseconds under
                                // the key date.
                                intent.putExtra("date", currentDate.getTimeInMillis());
                                context.startActivity(intent);
                            }
                        });
                    } else {
                        clockings.setVisibility(View.GONE);
                        ((ImageView) clockings_item.findViewById(R.id.inconsistence_info)).setVisibility(View.INVISIBLE);
                    }
                }
            }
        });
        adapter.loaderHeader = false;
        dayClockings.setAdapter(adapter);

        // The first getDays starts only from this GetShift callback for an empty code; its Shift
        // result is not used, so the first load waits for that call to answer.
        GwUtils.GetShift(getActivity().getApplicationContext(), "", new GwUtils.Result<Shift>() {
            @Override
            public void onResult(Shift result) {
                getDays(context, firstDate, lastDate, false);
            }
        });
    }

    private void setMonthTitle() {
        final Calendar currentDate = (Calendar)cal.clone();
        // Calendar.MONTH is zero-based, so it indexes months directly: 0 picks the first name.
        int month = cal.get(Calendar.MONTH);
        int year = cal.get(Calendar.YEAR);

        Locale locale = getResources().getConfiguration().locale;

        String months[] = {"Gener", "Febrer", "Març", "Abril", "Maig", "Juny", "Juliol", "Agost", "Setembre", "Octubre", "Novembre", "Desembre"};

        // Catalan uses the fixed names; any other language formats cal's date as full month name
        // and year, then capitalizes it.
        if ("ca".equals(locale.getLanguage())) {
            dateTitle.setText(months[month] + " " + year);
        } else {
            dateTitle.setText(ViewUtils.capitalize(ViewUtils.formatDate("MMMM yyyy", currentDate.getTime())));
        }
    }

    /**
     * bottom is only carried into the retry and does not change the request.
     */
    private void getDays(final Context context, final Date firstDate, final Date lastDate, final boolean bottom) {
        View parent =  view.findViewById(R.id.parentItems);
        View loadingView = view.findViewById(R.id.progress);
        ViewUtils.showProgress(true, parent, loadingView);

        // A new client is made for each call and is handed to manageError if the request fails.
        final GatewayClient client = new GatewayClient(context, GateWayConfig.SSL, GateWayConfig.HOST, GateWayConfig.PORT);

        client.calendar(firstDate, lastDate, true, new IGatewayResult<CalendarResult>() {
            @Override
            public void onResult(CalendarResult result) {
                // Nothing is left to show once the screen has been left
                if (!isAdded()) return;
                // A null result or null jornadas leaves days and the title as they are.
                if (result != null && result.jornadas != null) {
                    setMonthTitle();

                    days = result.jornadas;

                    adapter.notifyDataSetChanged();

                    // This local cal holds today and shadows the field, while
                    // ClockingsFragment.this.cal is the shown month. When month and year match,
                    // the list scrolls to today's row (the 12th gives position 11), otherwise to
                    // the top.
                    Calendar cal = Calendar.getInstance();
                    if (cal.get(Calendar.MONTH) == ClockingsFragment.this.cal.get(Calendar.MONTH)
                            && cal.get(Calendar.YEAR) == ClockingsFragment.this.cal.get(Calendar.YEAR)) {
                        mLayoutManager.scrollToPositionWithOffset(cal.get(Calendar.DATE) - 1, 0);
                    } else {
                        mLayoutManager.scrollToPositionWithOffset(0, 0);
                    }
                }
                // The refresh spinner and progress view are cleared for every response that
                // arrives while attached, including a null one.
                SwipeRefreshLayout mSwipeRefreshLayout = ((SwipeRefreshLayout) view.findViewById(R.id.swipeRefreshLayout));

                mSwipeRefreshLayout.setRefreshing(false);
                ViewUtils.showProgress(false, view.findViewById(R.id.parentItems), view.findViewById(R.id.progress));
            }
        }, new ErrorResult() {
            @Override
            public void onResult(int errorCode, String message, String error) {
                // When manageError calls back, the same range is requested again through a new
                // getDays call, which shows the progress view again.
                GwUtils.manageError(errorCode, message, context, client, new GwUtils.Result<Void>() {
                    @Override
                    public void onResult(Void result) {
                        getDays(context, firstDate, lastDate, bottom);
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
     * Called from onCreate, when getActivity is already set; the host must be a MainActivity or
     * the cast throws ClassCastException.
     */
    public void setTAGACTIVITY(){
        ((MainActivity)getActivity()).setTAGClockings();
    }

}
