/*
 * Shows a month calendar under a toolbar and lets touch gestures anywhere on the screen change the
 * month. onCreate builds a gesture detector over the calendar view whose two handlers call monthUp
 * and monthDown, and dispatchTouchEvent feeds every touch to that detector after normal dispatch.
 * The options menu shows its first item only while the gateway reports the server offline, and
 * that item opens a connection alert. On creation the screen also records itself in static
 * navigation fields of MainActivity.
 */
package info.mobile.specapp.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.GestureDetectorCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;

import info.mobile.specapp.R;
import info.mobile.specapp.lib.GatewayClient;
import info.mobile.specapp.utils.ViewUtils;
import info.mobile.specapp.utils.listeners.SlidesGestureListener;
import info.mobile.specapp.utils.views.SpecCalendar;

public class CalendarActivity extends AppCompatActivity{

    private SpecCalendar calendar;

    private GestureDetectorCompat gestureDetector = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_calendar);

        calendar = (SpecCalendar)findViewById(R.id.calendar);

        setSupportActionBar((Toolbar) findViewById(R.id.toolbarCalendar));
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setTitle(R.string.calendario);

        // Writes MainActivity's static tag and index so shared navigation state names this screen
        // while it is open.
        setTAGACTIVITY();
        setTitle(R.string.calendario);

        // The listener gets four handler slots: the first calls monthUp, the third calls
        // monthDown, and the second and fourth are passed null.
        gestureDetector = new GestureDetectorCompat(this, new SlidesGestureListener(this.calendar,
                new SlidesGestureListener.SwipeHandler() {
                    @Override
                    public void swipe() {
                        calendar.monthUp();
                    }
                }, null, new SlidesGestureListener.SwipeHandler() {
            @Override
            public void swipe() {
                calendar.monthDown();
            }
        }, null));
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Up navigation hands RESULT_CANCELED plus a "MESSAGE" extra back to the caller, then
        // closes; returning true marks the event handled.
        Intent intent = new Intent();
        intent.putExtra("MESSAGE", "mensajito");
        setResult(RESULT_CANCELED, intent);
        finish();
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu, menu);
        // Visibility is read only when the menu is built, so a later change to serverOffline shows
        // up only once the menu is created again.
        menu.getItem(0).setVisible(GatewayClient.serverOffline);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_no_connect) {
            ViewUtils.AlertConnection(this);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // super runs first so the calendar and other views still receive the touch, but the value
        // returned is the detector's, not super's.
        super.dispatchTouchEvent(event);
        return this.gestureDetector.onTouchEvent(event);
    }

    public void setTAGACTIVITY(){
        // The value 5 is written as given; any code reading navItemIndex sees this screen's index.
        MainActivity.CURRENT_TAG = "calendar";
        MainActivity.navItemIndex = 5;
    }

}
