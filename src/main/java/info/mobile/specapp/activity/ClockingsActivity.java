/*
 * Shows one month of days as a scrolling list, each row with the day's shift, its clockings and an
 * icon for anomalies or a justification, and opens DayActivity for a day that has clockings. The
 * field cal always rests on the first day of the displayed month. onCreate loads the current month
 * through getData, the two swipe handlers move cal one month forward or back, and pull-to-refresh
 * reloads the same month; each computes the first and last date and calls getDays. getDays asks
 * the gateway for that range, replaces days and rebinds the rows, which take their dates from cal
 * plus the row position. On error it retries the same range through GwUtils.manageError.
 */
package info.mobile.specapp.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.GestureDetectorCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import info.mobile.specapp.R;
import info.mobile.specapp.utils.GateWayConfig;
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

public class ClockingsActivity extends AppCompatActivity {
    /**
     * Starts as an empty array rather than null, so getTotal reports zero rows until the first
     * calendar result arrives. It is only ever replaced by a non-null jornadas array, and the row
     * at position i pairs days[i] with the date cal plus i days.
     */
    private DayCalendar[] days = new DayCalendar[0];
    private DayAdapter adapter;
    private RecyclerView dayClockings;
    private LinearLayoutManager mLayoutManager;
    public static final int OFFSET = 15;
    private static final boolean USEOFFSET = false;
    /**
     * Kept on day 1 of the displayed month between calls, because the row binder, the month title
     * and the today check in getDays all read it. Every handler that moves it sets the day back to
     * 1 before it returns.
     */
    private Calendar cal;
    private TextView dateTitle;
    private GestureDetectorCompat gestureDetector = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_clockings);

        dateTitle = (TextView) findViewById(R.id.currentDate);
        cal = Calendar.getInstance();

        getData();

        gestureDetector = new GestureDetectorCompat(this, new SlidesGestureListener(findViewById(R.id.clockings), new SlidesGestureListener.SwipeHandler() {
            @Override
            public void swipe() {
                // Adds the month first and then resets to day 1; since cal already sits on day 1,
                // no end-of-month clamping can occur.
                cal.add(Calendar.MONTH, 1);
                cal.set(Calendar.DAY_OF_MONTH, 1);
                Date first = cal.getTime();
                // getActualMaximum gives the length of the month, e.g. 29 for a leap-year
                // February, so last is the month's final day at the same time of day as first.
                cal.set(Calendar.DAY_OF_MONTH, cal.getActualMaximum(Calendar.DAY_OF_MONTH));
                Date last = cal.getTime();
                // Returning to day 1 restores the rule the row binder relies on before the
                // asynchronous request starts.
                cal.set(Calendar.DAY_OF_MONTH, 1);
                getDays(getApplicationContext(), first, last, USEOFFSET);
            }
        }, null, new SlidesGestureListener.SwipeHandler() {
            @Override
            public void swipe() {
                // Sets day 1 before stepping back, so cal lands on the first of the previous
                // month.
                cal.set(Calendar.DAY_OF_MONTH, 1);
                cal.add(Calendar.MONTH, -1);
                Date first = cal.getTime();
                cal.set(Calendar.DAY_OF_MONTH, cal.getActualMaximum(Calendar.DAY_OF_MONTH));
                Date last = cal.getTime();
                cal.set(Calendar.DAY_OF_MONTH, 1);
                getDays(getApplicationContext(), first, last, USEOFFSET);
            }
        }, null));

        SwipeRefreshLayout swipeRefresh = (SwipeRefreshLayout) findViewById(R.id.swipeRefreshLayout);
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Recomputes the range of the month already shown, without moving it, and reloads
                // it; the success callback in getDays stops the refresh spinner.
                cal.set(Calendar.DAY_OF_MONTH, 1);
                Date first = cal.getTime();
                cal.set(Calendar.DAY_OF_MONTH, cal.getActualMaximum(Calendar.DAY_OF_MONTH));
                Date last = cal.getTime();
                cal.set(Calendar.DAY_OF_MONTH, 1);
                getDays(ClockingsActivity.this, first, last, USEOFFSET);
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu, menu);
        // Item 0 of the inflated menu is the no-connection item. It is visible only if the static
        // GatewayClient.serverOffline flag is set at the moment the menu is built.
        MenuItem noConnect = menu.getItem(0);
        noConnect.setVisible(GatewayClient.serverOffline);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_no_connect) {
            ViewUtils.AlertConnection(this);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // The event goes to the normal view hierarchy first, so rows still scroll and click, and
        // the gesture detector also sees it. The value returned is the detector's, not the one
        // from super.
        super.dispatchTouchEvent(ev);
        return gestureDetector.onTouchEvent(ev);
    }

    /**
     * Builds the list and its adapter once and then loads the current month. The first calendar
     * request only goes out after the GetShift call with an empty code calls back.
     */
    private void getData() {
        final View view = findViewById(R.id.parentItems);
        ViewUtils.showProgress(true, view, findViewById(R.id.progress));
        final Context context = view.getContext();

        cal.set(Calendar.DAY_OF_MONTH, 1);
        final Date firstDate = cal.getTime();
        cal.set(Calendar.DAY_OF_MONTH, cal.getActualMaximum(Calendar.DAY_OF_MONTH));
        final Date lastDate = cal.getTime();
        cal.set(Calendar.DAY_OF_MONTH, 1);

        dayClockings = (RecyclerView) findViewById(R.id.day_clockings);
        dayClockings.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            }
        });
        mLayoutManager = new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false);
        dayClockings.setLayoutManager(mLayoutManager);
        // The row index is the day of the month minus one, so the 15th is row 14, placed 60 pixels
        // below the top.
        int actualPos = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
        mLayoutManager.scrollToPositionWithOffset(actualPos - 1, 60);
        DefaultItemAnimator dp = new DefaultItemAnimator();
        dp.setAddDuration(1000); //duracion de la animacion de adicción
        dp.setRemoveDuration(1000);//duracion de la animacion de borrado

        dayClockings.setItemAnimator(dp);

        adapter = new DayAdapter(R.layout.day_item, new DayAdapter.TotalHandler() {
            @Override
            public int getTotal() {
                return days.length;
            }
        }, new DayAdapter.BindHandler() {
            @Override
            public void onBindView(View view, int pos) {
                // Clones cal so that adding days for this row leaves the shared month start
                // untouched; pos 0 is the 1st and pos 14 becomes the 15th.
                final Calendar currentDate = (Calendar) cal.clone();
                if (pos != 0) {
                    currentDate.add(Calendar.DAY_OF_MONTH, pos);
                }
                ((TextView) view.findViewById(R.id.day_number)).setText(ViewUtils.formatDate("d", currentDate.getTime()));
                ((TextView) view.findViewById(R.id.weekday)).setText(ViewUtils.capitalize(ViewUtils.formatDate("EEEE", currentDate.getTime())));
                final TextView shiftDay = (TextView) view.findViewById(R.id.day_shift);
                // When days is shorter than the position, as before the first load, the row shows
                // the loading text instead of a shift.
                final DayCalendar day = days.length > pos ? days[pos] : null;
                // A recycled row forgets the day it showed before; only a day with clockings opens
                view.setOnClickListener(null);
                if (day == null)
                    shiftDay.setText(R.string.loading);
                else {
                    // The shift text and its colour circle are filled in asynchronously from the
                    // day's ef code.
                    GwUtils.GetShift(view.getContext(), day.ef, new GwUtils.Result<Shift>() {
                        @Override
                        public void onResult(Shift shift) {
                            shiftDay.setText(shift.texto);
                            ViewUtils.SetColorCircle(shiftDay, shift.color);
                        }
                    });

                    RecyclerView clockingsList = (RecyclerView) view.findViewById(R.id.clockings);
                    if (day != null && day.movimientos != null) {
                        clockingsList.setVisibility(View.VISIBLE);
                        clockingsList.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false));
                        final InputValue[] movimientos = day.movimientos;
                        clockingsList.setAdapter(new DefaultRecyclerAdapter(R.layout.clocking_item, movimientos.length, new DefaultRecyclerAdapter.BindHandler() {
                            @Override
                            public void onBindView(View view, int pos) {
                                ViewUtils.drawClocking(view, movimientos[pos]);
                            }
                        }));

                        final ImageView infoIcon = (ImageView) view.findViewById(R.id.inconsistence_info);
                        // Anomalies take precedence over a justification. Any anomaly gives a red
                        // icon, otherwise a non-empty incidencia gives a blue one, otherwise the
                        // icon is made invisible but still takes its space.
                        if (day.anomalias != null && day.anomalias.length > 0) {
                            infoIcon.setImageResource(R.drawable.info_red);
                            infoIcon.setContentDescription(getString(R.string.detected_inconsistence));
                            infoIcon.setVisibility(View.VISIBLE);
                        } else
                        if (day.incidencia != null && !day.incidencia.isEmpty()) {
                            infoIcon.setImageResource(R.drawable.info_blue);
                            infoIcon.setContentDescription(getString(R.string.justified));
                            infoIcon.setVisibility(View.VISIBLE);
                        } else
                            infoIcon.setVisibility(View.INVISIBLE);

                        view.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent detailIntent = new Intent(context, DayActivity.class);
                                // DayActivity receives this row's date as epoch milliseconds under
                                // the key "date".
                                detailIntent.putExtra("date", currentDate.getTimeInMillis());
                                context.startActivity(detailIntent);
                            }
                        });
                    } else {
                        // A day without clockings hides its inner list and its info icon, so a
                        // recycled row never keeps another day's entries.
                        clockingsList.setVisibility(View.GONE);
                        view.findViewById(R.id.inconsistence_info).setVisibility(View.INVISIBLE);
                    }
                }
            }
        }
        );
        adapter.loaderHeader = false;//true si se quiere que se vea el progress bar de loader
        dayClockings.setAdapter(adapter);

        // The month's calendar request is chained inside this callback, so the list loads only
        // after GetShift reports back for the empty code; the shift it receives is ignored.
        GwUtils.GetShift(this, "", new GwUtils.Result<Shift>() {
            @Override
            public void onResult(Shift shift) {
                getDays(context, firstDate, lastDate, USEOFFSET);
            }
        });
    }

    private void setMonthTitle() {
        Calendar cal = (Calendar) this.cal.clone();
        this.dateTitle.setText(ViewUtils.capitalize(ViewUtils.formatDate("MMMM yyyy", cal.getTime())));
    }

    /**
     * Requests the calendar for firstDate to lastDate on a new GatewayClient and shows the
     * progress view meanwhile; bottom is only carried into the retry call.
     */
    private void getDays(final Context context, final Date firstDate, final Date lastDate, final boolean bottom) {
        ViewUtils.showProgress(true, findViewById(R.id.parentItems), findViewById(R.id.progress));

        final GatewayClient client = new GatewayClient(context, GateWayConfig.SSL, GateWayConfig.HOST, GateWayConfig.PORT);
        client.calendar(firstDate, lastDate, true,
                new IGatewayResult<CalendarResult>() {
                    @Override
                    public void onResult(CalendarResult results) {
                        // When results or jornadas is null, the days shown stay as they are.
                        if (results != null && results.jornadas != null) {
                            // The title is formatted from cal, so it changes only when data for
                            // the month arrives.
                            setMonthTitle();
                            days = results.jornadas;
                            adapter.notifyDataSetChanged();
                            Calendar now = Calendar.getInstance();
                            // If the shown month matches the current month and year, the list
                            // jumps to today's row (the 15th gives row 14); any other month starts
                            // at the first row.
                            if (now.get(Calendar.MONTH) == cal.get(Calendar.MONTH) && now.get(Calendar.YEAR) == cal.get(Calendar.YEAR)) {
                                int actualPos = now.get(Calendar.DAY_OF_MONTH);
                                mLayoutManager.scrollToPositionWithOffset(actualPos - 1, 0);
                            } else
                                mLayoutManager.scrollToPositionWithOffset(0, 0);
                        }
                        ((SwipeRefreshLayout) findViewById(R.id.swipeRefreshLayout)).setRefreshing(false);
                        ViewUtils.showProgress(false, findViewById(R.id.parentItems), findViewById(R.id.progress));
                    }
                },
                new ErrorResult() {
                    @Override
                    public void onResult(int errcode, String errmsg, String errdetail) {
                        // When manageError calls back, the same range is requested again with the
                        // same arguments, and the progress view is shown once more.
                        GwUtils.manageError(errcode, errmsg, context, client, new GwUtils.Result<Void>() {
                            @Override
                            public void onResult(Void aVoid) {
                                getDays(context, firstDate, lastDate, bottom);
                            }
                        });
                    }
                }
        );
    }
}
