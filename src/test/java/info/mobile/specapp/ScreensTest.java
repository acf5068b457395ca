/*
 * Drives the activities behind the home screen's fragments under Robolectric, each time after
 * storing an offline user and opening a session for ana. The tests cover the clocking list and its
 * hand-off to the map, then the current state, month and password screens. Each test polls for the
 * rows or text it needs, because the data appears only some time after the activity starts.
 */
package info.mobile.specapp;

import android.graphics.drawable.GradientDrawable;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;

import java.util.concurrent.Callable;

import info.mobile.specapp.activity.ChangePasswordActivity;
import info.mobile.specapp.activity.ClockingActivity;
import info.mobile.specapp.activity.ClockingsActivity;
import info.mobile.specapp.activity.CurrentStateActivity;
import info.mobile.specapp.activity.PreclockingMapActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The activity twins of the home fragments open with their data. */
public class ScreensTest extends AppTest {

    @Test
    public void clockingActivityListsTheIncidencesAndOpensTheMap() throws Exception {
        storedUser("DEMO", "ana", "1234", "offline");
        session("ana", "1234");
        final ClockingActivity clocking = start(ClockingActivity.class);
        final RecyclerView list = (RecyclerView) clocking.findViewById(R.id.inputList);
        waitFor("the incidences", new Callable<Boolean>() {
            public Boolean call() {
                // The wait ends only once the adapter is set and exactly three rows are laid out;
                // any other count runs until the wait gives up.
                return list.getAdapter() != null && list.getChildCount() == 3;
            }
        });
        // Row 1 is the second incidence, and picking it makes it the one the clocking button takes
        // to the map.
        list.getChildAt(1).performClick();
        shadowOf(main()).idle();
        // Each row's circle keeps the colour of its own incidence
        java.util.Set<Integer> colours = new java.util.HashSet<>();
        for (int i = 0; i < 3; i++) {
            // Index 0 of the compound drawables is the left one, the circle. Its default colour
            // goes into a set, so three different colours give size 3 and any repeated colour
            // fails the check.
            colours.add(((GradientDrawable) ((TextView) list.getChildAt(i)).getCompoundDrawables()[0]).getColor().getDefaultColor());
        }
        assertEquals(3, colours.size());
        String chosen = ((TextView) list.getChildAt(1)).getText().toString();
        clocking.findViewById(R.id.clocking_button).performClick();
        // follow returns the map activity that the click started, and its inputName must show the
        // text of the row picked above.
        assertEquals(chosen, text(follow(PreclockingMapActivity.class), R.id.inputName));
    }

    @Test
    public void twinsOpenWithTheirData() throws Exception {
        storedUser("DEMO", "ana", "1234", "offline");
        session("ana", "1234");
        final CurrentStateActivity state = start(CurrentStateActivity.class);
        waitFor("the state", new Callable<Boolean>() {
            public Boolean call() {
                return text(state, R.id.currentstate).length() > 0;
            }
        });
        final ClockingsActivity month = start(ClockingsActivity.class);
        waitFor("the month", new Callable<Boolean>() {
            public Boolean call() {
                return ((RecyclerView) month.findViewById(R.id.day_clockings)).getChildCount() > 0;
            }
        });
        ChangePasswordActivity password = start(ChangePasswordActivity.class);
        // The password screen needs no wait, so its field is checked as soon as start returns.
        assertTrue(password.findViewById(R.id.newpassword).isShown());
    }
}
