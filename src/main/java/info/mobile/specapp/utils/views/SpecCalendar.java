/*
 * A month calendar widget that inflates a header and a seven-column grid, lists the dates of the
 * displayed month padded out to whole Monday-first weeks, and fetches calendar data for that range
 * through GatewayClient before filling the grid and a shift legend. The shared state is cal, the
 * displayed month, which monthUp, monthDown and state restore change before calling createCalendar
 * to rebuild everything. selectedShift is set by clicks on legend rows and read by both the legend
 * and the grid binders to highlight matching entries. The other two constructors only call super
 * and inflate nothing.
 */
package info.mobile.specapp.utils.views;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import info.mobile.specapp.R;
import info.mobile.specapp.utils.GateWayConfig;
import info.mobile.specapp.activity.DayActivity;
import info.mobile.specapp.lib.CalendarResult;
import info.mobile.specapp.lib.DayCalendar;
import info.mobile.specapp.lib.ErrorResult;
import info.mobile.specapp.lib.GatewayClient;
import info.mobile.specapp.lib.IGatewayResult;
import info.mobile.specapp.lib.Shift;
import info.mobile.specapp.utils.GwUtils;
import info.mobile.specapp.utils.ViewUtils;
import info.mobile.specapp.utils.adapters.DefaultRecyclerAdapter;
import info.mobile.specapp.utils.adapters.DefaultViewHolder;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class SpecCalendar extends LinearLayout {
    /**
     * Used for the header text, except for Catalan, which has its own table of month names in
     * createCalendar.
     */
    private SimpleDateFormat formatter = new SimpleDateFormat("MMMM yyyy", Locale.getDefault());

    // current displayed month
    private Calendar cal = Calendar.getInstance(Locale.getDefault());

    private View view;

    private TextView currentDate;

    private RecyclerView calendarGridView;

    private static final String TAG = SpecCalendar.class.getSimpleName();

    /**
     * Taken once when the view is built; each grid cell is compared to it by day, ignoring the
     * time of day.
     */
    private Date today = Calendar.getInstance().getTime();
    private Context context;

    private View progressView = null;
    private View calendarParentView;

    /**
     * Null means nothing is highlighted; it is set or cleared by clicking a legend row.
     */
    private Shift selectedShift = null;

    /**
     * The layout must be inflated first, because progress and calendarParent live inside it and
     * createCalendar needs both to show the progress indicator.
     */
    public SpecCalendar(Context context, AttributeSet attrs) {
        super(context, attrs);

        this.context = context;
        initializeUILayout();
        progressView = this.findViewById(R.id.progress);
        calendarParentView = this.findViewById(R.id.calendarParent);
        createCalendar();

        ViewConfiguration.get(getContext());
    }

    public SpecCalendar(Context context) {
        super(context);
    }

    public SpecCalendar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Only the displayed month is stored, as epoch millis, so the selected shift is not kept
     * across a save and restore.
     */
    @Override
    public Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();
        SavedState ss = new SavedState(superState);
        ss.cal = cal.getTimeInMillis();
        return ss;
    }

    /**
     * Any state that is not a SavedState goes to super unchanged; otherwise the month is restored
     * and the calendar rebuilt, which sends a new gateway request.
     */
    @Override
    public void onRestoreInstanceState(Parcelable state) {
        if (!(state instanceof SavedState)) {
            super.onRestoreInstanceState(state);
            return;
        }
        SavedState ss = (SavedState) state;
        super.onRestoreInstanceState(ss.getSuperState());
        cal.setTimeInMillis(ss.cal);
        createCalendar();
    }

    /**
     * Calendar.add rolls the year over, so December plus one becomes January of the next year; a
     * clamped day of month does not matter because createCalendar resets it to 1.
     */
    public void monthUp() {
        cal.add(Calendar.MONTH, 1);
        createCalendar();
    }

    public void monthDown() {
        cal.add(Calendar.MONTH, -1);
        createCalendar();
    }

    /**
     * Passing this as the root attaches the inflated layout directly inside this LinearLayout.
     */
    private void initializeUILayout() {
        LayoutInflater li = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        view = li.inflate(R.layout.calendar_layout, this);
        currentDate = (TextView) view.findViewById(R.id.currentDate);
        calendarGridView = (RecyclerView) view.findViewById(R.id.calendar_grid);
    }

    /**
     * Builds the grid from a clone of cal, so cal itself is never moved off the displayed month,
     * then shows progress until data or the edit-mode preview is in place.
     */
    private void createCalendar() {

        ViewUtils.showProgress(true, calendarParentView, progressView);

        // Clone the current displayed month
        Calendar c = (Calendar) cal.clone();

        // Number of days of the actual month to draw
        int numDaysInMonth;

        // Days shown before the 1st so weeks start on Monday (Monday => 0, Sunday => 6)
        int dayMonday;

        // Start of the calendar
        Date firstCalendarDate;

        // End of the calendar
        Date lastCalendarDate;
        int weeksInCalendar;

        // First day of the displayed month
        int dateFromCalendar = 1;

        // List of dates visible in the calendar
        final List<Date> dayValueInCells = new ArrayList<>();

        // Set up the calendar
        c.set(Calendar.DAY_OF_MONTH, dateFromCalendar);
        numDaysInMonth = c.getActualMaximum(Calendar.DAY_OF_MONTH);
        // DAY_OF_WEEK runs from Sunday as 1 to Saturday as 7, so minus 2 gives Monday 0 through
        // Saturday 5, and Sunday's -1 becomes 6; a month starting on Wednesday (4) gets 2 leading
        // cells.
        dayMonday = c.get(Calendar.DAY_OF_WEEK) - 2;
        dayMonday = (dayMonday < 0 ? 6 : dayMonday);
        c.add(Calendar.DATE, -dayMonday);
        firstCalendarDate = c.getTime();
        // Float division keeps the rounding up; a 31-day month starting on Sunday gives (31 + 6) /
        // 7 = 5.29, so 6 weeks and 42 cells.
        weeksInCalendar = (int) Math.ceil((numDaysInMonth + dayMonday) / 7f);
        while (dayValueInCells.size() < (weeksInCalendar * 7)) {
            // Add a day to the buffer
            dayValueInCells.add(c.getTime());
            c.add(Calendar.DATE, 1);
        }
        // c has already been moved one day past the last cell, so the range sent to the gateway
        // ends on the day after the grid's final date.
        lastCalendarDate = c.getTime();
        Log.d(TAG, "Number of date " + dayValueInCells.size());

        // MONTH is zero-based, so it indexes the Catalan name table directly.
        final int currentMonth = cal.get(Calendar.MONTH);
        final int currentYear = cal.get(Calendar.YEAR);

        Locale devLocale = getResources().getConfiguration().locale;
        String[] ca = {"Gener", "Febrer", "Març", "Abril", "Maig", "Juny", "Juliol", "Agost", "Setembre", "Octubre", "Novembre", "Desembre"};
        if ("ca".equals(devLocale.getLanguage()))
            currentDate.setText(ca[currentMonth] + " " + currentYear);
        else
            currentDate.setText(ViewUtils.capitalize(formatter.format(cal.getTime())));

        // Seven spans laid out vertically give one row per week.
        calendarGridView.setLayoutManager(new GridLayoutManager(calendarGridView.getContext(),7, LinearLayoutManager.VERTICAL,false));

        // In the layout editor no network calls are made; a null result leaves the cells showing
        // only their day numbers.
        if (isInEditMode()) {
            GridAdapter gridAdapter = new GridAdapter(dayValueInCells, cal, null);
            calendarGridView.setAdapter(gridAdapter);

            ViewUtils.showProgress(false, calendarParentView, progressView);
            return;
        }


        // The shift lookup, the gateway request and the adapter setup are nested callbacks, so the
        // grid and legend are replaced only once the calendar result arrives.
        GwUtils.GetShift(this.getContext(), "", new GwUtils.Result<Shift>() {
            @Override
            public void onResult(Shift defaultShift) {

                final GatewayClient client = new GatewayClient(calendarGridView.getContext(), GateWayConfig.SSL, GateWayConfig.HOST, GateWayConfig.PORT);

                client.calendar(firstCalendarDate, lastCalendarDate, false,
                        new IGatewayResult<CalendarResult>() {
                            @Override
                            public void onResult(final CalendarResult result) {
                                // The legend is built before the grid adapter is set, and both
                                // work from the same result.
                                shifLegend(result, currentMonth, currentYear);
                                GridAdapter gridAdapter = new GridAdapter(dayValueInCells, cal, result);
                                calendarGridView.setAdapter(gridAdapter);

                                ViewUtils.showProgress(false, calendarParentView, progressView);
                            }
                        }
                        ,new ErrorResult(){
                            public void onResult(int errorCode, String errorMessage, String txtAceptar) {

                                // This branch does not hide the progress view; the callback given
                                // to manageError re-runs createCalendar from the current cal.
                                GwUtils.manageError(errorCode, errorMessage, progressView.getContext(), client, new GwUtils.Result<Void>() {
                                    @Override
                                    public void onResult(Void value) {
                                        createCalendar();
                                    }
                                });
                            }
                        });
            }
        });
    }

    /**
     * Collects the shifts of days that fall in the displayed month, keyed by shift id, sorts them
     * with GwUtils.sortByValue and shows them as rows with a tinted marker. A null or empty result
     * returns before the legend adapter is touched, so the previous legend stays.
     */
    private void shifLegend(CalendarResult calendarResult, int month, int year) {
        final Map<String, Shift> shifts = new HashMap<>();

        if (calendarResult==null
            || calendarResult.jornadas==null
            ||calendarResult.jornadas.length<=0)
            return;

        for(int i = 0;i<calendarResult.jornadas.length;i++)
        {
            final DayCalendar day = calendarResult.jornadas[i];
            // A day's ef is only looked up when no shift stored under that same key exists yet, so
            // repeated shifts cost one lookup each.
            if (shifts.containsKey(day.ef)) continue;

            Date date = ViewUtils.getDate("yyyyMMdd", day.fecha);
            final Calendar Onedate = Calendar.getInstance();
            Onedate.setTime(date);

            // Padding days from the months before and after are skipped, so they add no legend
            // rows.
            if ((Onedate.get(Calendar.MONTH) == month) && (Onedate.get(Calendar.YEAR) == year)) {
                GwUtils.GetShift(getContext(), day.ef, new GwUtils.Result<Shift>() {
                    @Override
                    public void onResult(Shift shift) {
                        // A null shift or an id already present adds nothing, so each id appears
                        // once in the legend.
                        if (shift != null && !shifts.containsKey(shift.id))
                            shifts.put(shift.id, shift);
                    }
                });
            }
        }

        RecyclerView rvCollection = (RecyclerView) findViewById(R.id.calendar_legend);
        rvCollection.setNestedScrollingEnabled(false);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(rvCollection.getContext());
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        rvCollection.setLayoutManager(linearLayoutManager);

        Map<String, Shift> sortedShifts = GwUtils.sortByValue(shifts);
        // The array gives the binder fixed positional access in sorted order.
        final Object[] shiftsAr = sortedShifts.values().toArray();

        final RecyclerView legend = rvCollection;
        rvCollection.setAdapter(new DefaultRecyclerAdapter(R.layout.calendar_shift_row, shiftsAr.length, new DefaultRecyclerAdapter.BindHandler() {
            @Override
            public void onBindView(View v, int position) {
                final TextView holder = (TextView) v;
                final Shift shift = (Shift) shiftsAr[position];

                holder.setText(shift.texto);

                // mutate keeps the color filter from changing the state shared with other uses of
                // this drawable, and it returns the same drawable, so originalImage carries the
                // tint.
                BitmapDrawable originalImage = (BitmapDrawable) getResources().getDrawable(R.drawable.leyenda);
                Drawable seperatorCopy = originalImage.mutate();
                // The shift color string is parsed as a Double and turned into a color by
                // ViewUtils.getColor; MULTIPLY tints the marker with it.
                seperatorCopy.setColorFilter(ViewUtils.getColor(Double.valueOf(shift.color)), PorterDuff.Mode.MULTIPLY);
                holder.setCompoundDrawablesWithIntrinsicBounds(originalImage, null, null, null);
                // Ids are compared ignoring case; only the row matching the selected shift gets
                // colorSelected.
                if (selectedShift==null||selectedShift.id==null||!selectedShift.id.equalsIgnoreCase(shift.id))
                {
                    holder.setBackgroundColor(getResources().getColor(R.color.colorPrimaryDark));
                }
                else
                {
                    holder.setBackgroundColor(getResources().getColor(R.color.colorSelected));
                }

                v.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Clicking the row that is already selected clears the selection, and
                        // clicking any other row selects it; both adapters then rebind so the
                        // cells and rows show the new highlight.
                        selectedShift = (selectedShift != null) && (selectedShift.id != null)
                                && selectedShift.id.equalsIgnoreCase(shift.id)?null:shift;
                        calendarGridView.getAdapter().notifyDataSetChanged();
                        legend.getAdapter().notifyDataSetChanged();
                    }
                });
            }
        }));
    }

    /**
     * Builds one cell per date in monthlyDates; only cells of the displayed month use
     * calendarResult for markers, highlight and text color.
     */
    public class GridAdapter extends RecyclerView.Adapter {

        private List<Date> monthlyDates;
        private Calendar currentDate;
        private CalendarResult calendarResult;

        /**
         * Filled as shift lookups complete during binding, with duplicates kept out by
         * List.contains, which depends on Shift equality.
         */
        public ArrayList<Shift> shifts = new ArrayList<>();

        public GridAdapter(List<Date> monthlyDates, Calendar currentDate, CalendarResult calendarResult) {
           this.monthlyDates = monthlyDates;
           this.currentDate = currentDate;
            this.calendarResult = calendarResult;
        }

        @Override
        public int getItemCount() {
            return monthlyDates.size();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater v = LayoutInflater.from(parent.getContext());
            View view = v.inflate(R.layout.calendar_single_cell_layout, parent, false);
            return new DefaultViewHolder(view);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

            Date mDate = monthlyDates.get(position);
            final Calendar dateCal = Calendar.getInstance();
            dateCal.setTime(mDate);
            SimpleDateFormat sf = new SimpleDateFormat("dd-MM-yyyy");

            int dayValue = dateCal.get(Calendar.DAY_OF_MONTH);
            int displayMonth = dateCal.get(Calendar.MONTH) + 1;
            int displayYear = dateCal.get(Calendar.YEAR);
            int currentMonth = currentDate.get(Calendar.MONTH) + 1;
            int currentYear = currentDate.get(Calendar.YEAR);

            final View itemView = holder.itemView;
            final TextView cellNumber = (TextView) itemView.findViewById(R.id.calendar_date_id);

            cellNumber.setText(String.valueOf(dayValue));
            // A recycled cell drops the underline and marker of the day it showed before
            cellNumber.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);

            // Comparing dd-MM-yyyy strings matches the same calendar day whatever the time of day.
            if (sf.format(today).equals(sf.format(dateCal.getTime()))) {
                //line below the current day of month.
                Drawable blueLine = getResources().getDrawable(R.drawable.blueline);
                cellNumber.setCompoundDrawablesWithIntrinsicBounds(null, null, null, blueLine);
            }

            // Sample markers shown only in the layout editor preview.
            if (cellNumber.isInEditMode()) {

                if (dayValue == 20)
                    ViewUtils.SetColorCircleSmall(cellNumber, Color.RED);
                else if (dayValue == 10)
                    ViewUtils.SetColorCircleSmall(cellNumber, Color.parseColor("#F9D85B"));
            }

            //Cell
            int textColor = getResources().getColor(R.color.colorPrimaryDark);
            // Both months are shifted by one in the same way, so the comparison stays consistent.
            if ( (displayMonth == currentMonth) && (displayYear == currentYear)) {

                // jornadas is read by cell position, so entry N is taken as the day of cell N, and
                // the length check keeps positions beyond the array free of data.
                if ((calendarResult != null) && (calendarResult.jornadas != null)
                        && (position < calendarResult.jornadas.length)) {
                    DayCalendar day = calendarResult.jornadas[position];

                    //Incidences
                    if ((day.anomalias != null) && (day.anomalias.length > 0))
                        ViewUtils.SetColorCircleSmall(cellNumber, Color.RED);
                    else if ((day.incidencia != null) && !day.incidencia.isEmpty())
                        ViewUtils.SetColorCircleSmall(cellNumber, Color.parseColor("#F9D85B"));

                    if ((selectedShift != null) && (selectedShift.id != null)
                            && selectedShift.id.equalsIgnoreCase(day.ef)) {

                        // A cell whose shift matches the selected one gets colorPrimaryDark as its
                        // background.
                        itemView.setBackgroundColor(textColor);

                    } else {
                        // Not, or no longer, the selected shift
                        itemView.setBackgroundResource(0);
                    }

                    final String shiftId = day.ef;

                    // The text color is set in the callback, through the final cellNumber captured
                    // from this bind; a null shift leaves the color as it was.
                    GwUtils.GetShift(getContext(), shiftId, new GwUtils.Result<Shift>() {
                        @Override
                        public void onResult(Shift shift) {
                            if (shift == null) return;


                            cellNumber.setTextColor(ViewUtils.getColor(Double.valueOf(shift.color)));

                            if (!shifts.contains(shift))
                                shifts.add(shift);
                        }
                    });

                }
            } else {

                //It's a month filler
                cellNumber.setTextColor(textColor);
                // Filler cells reset both color and background so that a recycled cell does not
                // keep an earlier highlight.
                itemView.setBackgroundResource(0);
            }

            // Every cell, fillers included, opens DayActivity with the cell's time in millis under
            // "date".
            itemView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent i = new Intent(cellNumber.getContext(), DayActivity.class);
                    i.putExtra("date", dateCal.getTimeInMillis());

                    cellNumber.getContext().startActivity(i);
                }
            });
        }
    }

    /**
     * Holds the displayed month's millis next to the superclass state.
     */
    static class SavedState extends BaseSavedState {
        public Long cal;

        SavedState(Parcelable superState) {
            super(superState);
        }

        private SavedState(Parcel in) {
            super(in);
            // Must read in the same order that writeToParcel writes: super state first, then the
            // month.
            cal = in.readLong();
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeLong(cal);
        }

        /**
         * Parcelable needs this creator to rebuild SavedState from a Parcel when state is
         * restored.
         */
        public static final Parcelable.Creator<SavedState> CREATOR
                = new Parcelable.Creator<SavedState>() {
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
    }

}
