/*
 * Opens the calendar from home and checks it against the gateway's shift data: two legend rows,
 * the month title, the colour of the 15th, highlighting from the legend, and the DayActivity
 * opened for a day. The expected weekday and weekend colours are worked out from today's month, so
 * the test holds in any month.
 */
package info.mobile.specapp;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;

import java.util.Calendar;
import java.util.concurrent.Callable;

import info.mobile.specapp.activity.CalendarActivity;
import info.mobile.specapp.activity.DayActivity;
import info.mobile.specapp.activity.MainActivity;
import info.mobile.specapp.utils.ViewUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

public class CalendarTest extends AppTest {

    @Test
    public void monthWithShiftLegendAndADayOpensIt() throws Exception {
        MainActivity main = home();
        main.findViewById(R.id.optionCalendario).performClick();
        final CalendarActivity calendar = follow(CalendarActivity.class);

        final RecyclerView[] legend = new RecyclerView[1];
        waitFor("the shift legend", new Callable<Boolean>() {
            public Boolean call() {
                legend[0] = (RecyclerView) calendar.findViewById(R.id.calendar_legend);
                // The legend fills only after the gateway answers, so its row count is polled.
                return legend[0].getChildCount() == 2;
            }
        });
        assertEquals("Descanso", ((TextView) legend[0].getChildAt(0)).getText().toString());
        assertEquals("Mañana 08:00-15:00", ((TextView) legend[0].getChildAt(1)).getText().toString());
        assertEquals(ViewUtils.capitalize(ViewUtils.formatDate("MMMM yyyy", Calendar.getInstance().getTime())),
                text(calendar, R.id.currentDate));

        // The 15th is coloured after its shift in the weekly plan
        Calendar fifteenth = Calendar.getInstance();
        fifteenth.set(Calendar.DAY_OF_MONTH, 15);
        int weekday = fifteenth.get(Calendar.DAY_OF_WEEK);
        // Weekends take the colour of the Descanso row and weekdays that of the other shift,
        // matching the legend order checked above.
        int shiftColor = weekday == Calendar.SATURDAY || weekday == Calendar.SUNDAY ? 8421504 : 39219;
        RecyclerView grid = (RecyclerView) calendar.findViewById(R.id.calendar_grid);
        int first = 0;
        // The grid begins with cells from before the 1st, so the first cell showing 1 is found and
        // the 15th is 14 cells later; if the 1st is the fourth cell, first is 3 and the 15th is
        // child 17.
        while (!text(grid.getChildAt(first), R.id.calendar_date_id).equals("1")) {
            first++;
        }
        View cell = grid.getChildAt(first + 14);
        assertEquals(ViewUtils.getColor((double) shiftColor),
                ((TextView) cell.findViewById(R.id.calendar_date_id)).getCurrentTextColor());

        // Selecting the 15th's shift in the legend highlights its days; selecting it again clears them
        View shiftRow = legend[0].getChildAt(shiftColor == 39219 ? 1 : 0);
        shiftRow.performClick();
        shadowOf(main()).idle();
        assertNotNull(grid.getChildAt(first + 14).getBackground());
        shiftRow.performClick();
        shadowOf(main()).idle();
        // The second click must clear every cell, not only the 15th.
        for (int i = 0; i < grid.getChildCount(); i++) {
            assertNull(grid.getChildAt(i).getBackground());
        }
        // cell is the same view found before the legend clicks, and the day screen's title must
        // name that 15th.
        cell.performClick();
        DayActivity day = follow(DayActivity.class);
        assertEquals(ViewUtils.capitalize(ViewUtils.formatDate("EEEE, d MMMM yyyy", fifteenth.getTime())),
                text(day, R.id.titleDayView));
    }
}
