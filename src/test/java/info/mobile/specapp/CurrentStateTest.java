/*
 * Checks the current-state screen against two clockings seeded for today. It waits until the
 * counters list, the last clocking's incidence and the shift text have all loaded. It then
 * compares the state, shift, last clocking, the circle colours beside the shift and the incidence,
 * and the counter values. circle reads the colour of a text view's left compound drawable.
 */
package info.mobile.specapp;

import android.graphics.drawable.GradientDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;

import java.util.Calendar;
import java.util.concurrent.Callable;

import info.mobile.specapp.activity.MainActivity;
import info.mobile.specapp.utils.ViewUtils;

import static org.junit.Assert.assertEquals;

public class CurrentStateTest extends AppTest {

    private static int circle(MainActivity main, int id) {
        TextView view = (TextView) main.findViewById(id);
        // Index 0 of the compound drawables is the left one. It must be a GradientDrawable, or the
        // cast throws.
        return ((GradientDrawable) view.getCompoundDrawables()[0]).getColor().getDefaultColor();
    }

    @Test
    public void showsWhatTheGatewayWorkedOutFromTheClockings() throws Exception {
        storedUser("DEMO", "ana", "1234", "offline");
        // yyyyMMdd of today, to which each clocking appends HHmmss.
        String today = String.format("%tY%<tm%<td", Calendar.getInstance());
        gateway.clockings("DEMO", "ana").add(clocking(today + "080000", "0", "in"));
        // The second clocking, at 09:30, is an out clocking with incidence "1".
        gateway.clockings("DEMO", "ana").add(clocking(today + "093000", "1", "out"));
        session("ana", "1234");

        final MainActivity main = start(MainActivity.class);
        waitForHome(main);
        main.findViewById(R.id.optionEstadoActual).performClick();
        final RecyclerView[] values = new RecyclerView[1];
        waitFor("the counters", new Callable<Boolean>() {
            public Boolean call() {
                values[0] = (RecyclerView) main.findViewById(R.id.values);
                // Two counter rows, a filled first value, a filled incidence and a shift text no
                // longer starting with "Loading" together mean every request has answered.
                return values[0] != null && values[0].getChildCount() == 2
                        && text(values[0].getChildAt(0), R.id.value).length() > 0
                        && text(main, R.id.clocking_inci).length() > 0
                        && !text(main, R.id.shift).startsWith("Loading");
            }
        });
        // The last clocking carries an incidence, which names the state
        assertEquals("Médico", text(main, R.id.currentstate));
        // On Saturday and Sunday the expected shift is the rest one, so the expected text and
        // colour depend on the day the test runs.
        boolean rest = Calendar.getInstance().get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY
                || Calendar.getInstance().get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY;
        assertEquals(rest ? "Descanso" : "Mañana 08:00-15:00", text(main, R.id.shift));
        assertEquals("09:30", text(main, R.id.clocking_time));
        assertEquals("Médico", text(main, R.id.clocking_inci));
        // The shift and the incidence each keep the colour of their circle
        assertEquals(ViewUtils.getColor(rest ? 8421504. : 39219.), circle(main, R.id.shift));
        assertEquals(ViewUtils.getColor(16711680.), circle(main, R.id.clocking_inci));
        assertEquals("Horas trabajadas", text(values[0].getChildAt(0), R.id.valueName));
        // Worked hours are 09:30 minus 08:00, which is 01:30.
        assertEquals("01:30", text(values[0].getChildAt(0), R.id.value));
        assertEquals("2", text(values[0].getChildAt(1), R.id.value));
        assertEquals(View.GONE, main.findViewById(R.id.inconsistenceParent).getVisibility());
    }
}
