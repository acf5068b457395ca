/*
 * Checks the clockings screens: a month of days built from clockings seeded into the gateway stub,
 * swiping between months, a day's own screen with its rows and detail, and a day whose clocking
 * carries an incidence. dayRow polls the days list until a given day shows a given number of
 * clockings. fling synthesises a horizontal swipe, and recycled binds one row holder to two
 * positions the way scrolling does. Seeded stamps are a yyyyMM month followed by ddHHmmss.
 */
package info.mobile.specapp;

import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;

import java.util.Calendar;
import java.util.concurrent.Callable;

import info.mobile.specapp.activity.ClockingDetailActivity;
import info.mobile.specapp.activity.DayActivity;
import info.mobile.specapp.activity.MainActivity;
import info.mobile.specapp.utils.ViewUtils;

import static org.junit.Assert.assertEquals;

public class ClockingsTest extends AppTest {

    /** The row of that day of the month, once it shows its clockings. */
    private View dayRow(final MainActivity main, final String day, final int clockings) throws Exception {
        // The one-slot array carries the matching row out of the Callable.
        final View[] row = new View[1];
        waitFor("day " + day + " with " + clockings + " clockings", new Callable<Boolean>() {
            public Boolean call() {
                RecyclerView days = (RecyclerView) main.findViewById(R.id.day_clockings);
                // The list is scrolled to the day's position first, so day "10" goes to position 9
                // and its row is laid out before the children are searched.
                days.scrollToPosition(Integer.parseInt(day) - 1);
                for (int i = 0; i < days.getChildCount(); i++) {
                    View child = days.getChildAt(i);
                    // The row matches only when its day number is right and its nested list
                    // already holds the expected count, so 0 waits for a bound but empty day.
                    if (text(child, R.id.day_number).equals(day)
                            && ((RecyclerView) child.findViewById(R.id.clockings)).getChildCount() == clockings) {
                        row[0] = child;
                        return true;
                    }
                }
                // Returning false keeps waitFor polling until the row appears or it gives up.
                return false;
            }
        });
        return row[0];
    }

    /**
     * Sends a down event, four moves 10 ms apart and an up event at 50 ms, all at y 100. Each move
     * covers a fifth of the distance, so 300 to 20 passes 244, 188, 132 and 76 before lifting at
     * 20.
     */
    private static void fling(View view, float fromX, float toX) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 100, 0));
        for (int i = 1; i <= 4; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, fromX + (toX - fromX) * i / 5, 100, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, toX, 100, 0));
    }

    @Test
    public void monthDaySwipeAndLocatedClocking() throws Exception {
        storedUser("DEMO", "ana", "1234", "offline");
        Calendar month = Calendar.getInstance();
        // %tY%<tm formats the calendar as year then two-digit month, reusing the same argument.
        String thisMonth = String.format("%tY%<tm", month);
        // The calendar now points at next month. It gives the next-month stamp and, later, the
        // expected header.
        month.add(Calendar.MONTH, 1);
        String nextMonth = String.format("%tY%<tm", month);
        // thisMonth plus "10080000" is day 10 at 08:00:00, and the next line adds 15:00 on the
        // same day.
        gateway.clockings("DEMO", "ana").add(clocking(thisMonth + "10080000", "0", ""));
        gateway.clockings("DEMO", "ana").add(clocking(thisMonth + "10150000", "0", ""));
        // Only the second clocking of day 10 gets a position, so the located marker can be told
        // apart per row.
        gateway.clockings("DEMO", "ana").get(1).addProperty("geo", "40.4167000,-3.7037000");
        gateway.clockings("DEMO", "ana").add(clocking(nextMonth + "05090000", "0", ""));
        // Day 12 has an in clocking with incidence "1" and an out clocking without one.
        gateway.clockings("DEMO", "ana").add(clocking(thisMonth + "12090000", "1", "in"));
        gateway.clockings("DEMO", "ana").add(clocking(thisMonth + "12140000", "0", "out"));
        session("ana", "1234");

        final MainActivity main = start(MainActivity.class);
        waitForHome(main);
        main.findViewById(R.id.optionMarcajes).performClick();
        View row = dayRow(main, "10", 2);
        // Day 11 has no seeded clocking and must show an empty nested list.
        assertEquals(0, ((RecyclerView) dayRow(main, "11", 0).findViewById(R.id.clockings)).getChildCount());

        // A swipe to the left shows the next month
        fling(main.findViewById(R.id.day_clockings), 300, 20);
        dayRow(main, "5", 1);
        // The header is the next month formatted as "MMMM yyyy" and capitalised by the app's own
        // helpers.
        assertEquals(ViewUtils.capitalize(ViewUtils.formatDate("MMMM yyyy", month.getTime())), text(main, R.id.currentDate));

        // Back on this month, a day opens its own screen with its clockings
        fling(main.findViewById(R.id.day_clockings), 20, 300);
        // The row is looked up again after swiping back instead of reusing the view found before
        // the month change.
        row = dayRow(main, "10", 2);
        row.performClick();
        final DayActivity day = follow(DayActivity.class);
        final RecyclerView[] list = new RecyclerView[1];
        waitFor("the day's clockings", new Callable<Boolean>() {
            public Boolean call() {
                list[0] = (RecyclerView) day.findViewById(R.id.clockings);
                // Two rows alone are not enough, because the second row's incidence text must also
                // be filled before the asserts read it.
                return list[0].getChildCount() == 2 && text(list[0].getChildAt(1), R.id.clocking_inci).length() > 0;
            }
        });
        assertEquals("08:00", text(list[0].getChildAt(0), R.id.clocking_time));
        // Incidence "0" shows as the app's no-absence-reason text.
        assertEquals(app.getString(R.string.noabsreason), text(list[0].getChildAt(1), R.id.clocking_inci));
        assertEquals(View.VISIBLE, list[0].getChildAt(1).findViewById(R.id.localizedClocking).getVisibility());
        // The marker of the row without a position is INVISIBLE rather than GONE, so it keeps its
        // space.
        assertEquals(View.INVISIBLE, list[0].getChildAt(0).findViewById(R.id.localizedClocking).getVisibility());

        list[0].getChildAt(1).performClick();
        ClockingDetailActivity detail = follow(ClockingDetailActivity.class);
        assertEquals(app.getString(R.string.noabsreason), text(detail, R.id.inputName));

        // A day whose clocking carries an incidence shows that incidence instead of its clockings
        dayRow(main, "12", 2).performClick();
        // main is still the earlier home activity, whose days list is used again to open day 12.
        final DayActivity justified = follow(DayActivity.class);
        waitFor("the day's incidence", new Callable<Boolean>() {
            public Boolean call() {
                // Incidence "1" is shown by name in place of the day's clockings.
                return text(justified, R.id.no_data_last_clocking).equals("Médico");
            }
        });
        assertEquals(View.GONE, justified.findViewById(R.id.clockings).getVisibility());
    }

    /** Binds a new row to one position and then to another, as scrolling recycles it. */
    private static View recycled(RecyclerView list, int first, int then) {
        // The holder is made with the view type of the first position, as the list would do before
        // reusing it.
        RecyclerView.Adapter adapter = list.getAdapter();
        RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(first));
        adapter.bindViewHolder(holder, first);
        // Binding again to then leaves the view showing that position, so anything the first
        // binding left behind still stays on it.
        adapter.bindViewHolder(holder, then);
        return holder.itemView;
    }

    @Test
    public void recycledClockingRowOpensOnlyItsOwnPlace() throws Exception {
        storedUser("DEMO", "ana", "1234", "offline");
        String thisMonth = String.format("%tY%<tm", Calendar.getInstance());
        gateway.clockings("DEMO", "ana").add(clocking(thisMonth + "10080000", "0", ""));
        gateway.clockings("DEMO", "ana").add(clocking(thisMonth + "10150000", "0", ""));
        gateway.clockings("DEMO", "ana").get(1).addProperty("geo", "40.4167000,-3.7037000");
        session("ana", "1234");
        final MainActivity main = start(MainActivity.class);
        waitForHome(main);
        main.findViewById(R.id.optionMarcajes).performClick();
        dayRow(main, "10", 2).performClick();
        final DayActivity day = follow(DayActivity.class);

        // The located clocking's row, now showing the one without a place, opens no map
        waitFor("the day's clockings", new Callable<Boolean>() {
            public Boolean call() {
                return ((RecyclerView) day.findViewById(R.id.clockings)).getChildCount() == 2;
            }
        });
        // Position 1 has a position and 0 has none, so after rebinding the click must not open a
        // map.
        recycled((RecyclerView) day.findViewById(R.id.clockings), 1, 0).performClick();
        assertNotStarted(ClockingDetailActivity.class);
    }
}
