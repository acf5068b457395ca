/*
 * Turns fling gestures on a view into calls to up to four optional swipe handlers, one per
 * direction. A GestureDetector feeds touch events to this listener. onDown marks each touch as
 * handled so that the fling at its end still arrives. onFling picks the horizontal or vertical
 * axis by which displacement is larger, then checks the distance against the system touch slop and
 * the speed against a fixed minimum. Horizontal swipes also slide the view out by one full width
 * and back in from the other side, while vertical swipes only call their handler.
 */
package info.mobile.specapp.utils.listeners;

import android.os.Build;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.DecelerateInterpolator;

public final class SlidesGestureListener implements GestureDetector.OnGestureListener {
    private static final String TAG = "SlidesGestureListener";
    private static final int SWIPE_THRESHOLD = 100;
    /**
     * Minimum fling speed in pixels per second, as GestureDetector reports velocity. It is
     * compared with the absolute value, so it applies in both directions of an axis.
     */
    private static final int SWIPE_VELOCITY_THRESHOLD = 100;
    private final SwipeHandler leftSwipe;
    private final SwipeHandler topSwipe;
    private final SwipeHandler rightSwipe;
    private final SwipeHandler bottonSwipe;
    private View view;
    /**
     * Device-scaled distance in pixels that a finger may move before it counts as a drag; here it
     * serves as the minimum swipe length.
     */
    private final int mTouchSlop;

    public SlidesGestureListener(View view, SwipeHandler leftSwipe, SwipeHandler topSwipe, SwipeHandler rightSwipe, SwipeHandler bottonSwipe) {
        this.view = view;
        this.leftSwipe = leftSwipe;
        this.topSwipe = topSwipe;
        this.rightSwipe = rightSwipe;
        this.bottonSwipe = bottonSwipe;
        final ViewConfiguration configuration = ViewConfiguration.get(view.getContext());
        mTouchSlop = configuration.getScaledTouchSlop();
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        boolean result = false;
        try {
            // A null start or end event is replaced by the view's centre, its position plus half
            // its size, so the swipe is measured from the middle of the view. Example: view at x 0
            // with width 1080 and e1 null gives a start of 540; an end at raw x 900 gives diffX
            // 360, a right swipe.
            float diffY = (e2 == null ? view.getY() + view.getHeight() / 2 :  e2.getRawY()) - (e1 == null ? view.getY() + view.getHeight() / 2 : e1.getRawY());
            float diffX = (e2 == null ? view.getX() + view.getWidth() / 2 : e2.getRawX()) - (e1 == null ? view.getX() + view.getWidth() / 2 : e1.getRawX());
            Log.i(TAG, "e1: " + e1);
            Log.i(TAG, "e2: " + e2);
            Log.i(TAG, "diffx: " + diffX +  ", diffy: " + diffY);
            // A null event forces the horizontal branch. Example: start (200, 400) and end (50,
            // 430) give diffX -150 and diffY 30, so the swipe is horizontal; with a slop of 24 and
            // velocityX -900 it calls leftSwipe.
            if (Math.abs(diffX) > Math.abs(diffY) || e1 == null || e2 == null) {
                // A fling that is too short or too slow calls no handler, but the method still
                // returns true.
                if (Math.abs(diffX) > mTouchSlop && Math.abs(velocityX) > SWIPE_VELOCITY_THRESHOLD) {
                    if (diffX > 0) {
                        if (rightSwipe != null) {
                            rightSwipe.swipe();
                            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                                // Moves the view right by its full width while decelerating, then
                                // jumps it one width to the left and slides it back to 0, so the
                                // content seems to re-enter from the opposite side. withEndAction
                                // needs API 16, so older devices get the handler call with no
                                // animation.
                                view.animate().translationX(view.getWidth())
                                        .setInterpolator(new DecelerateInterpolator(2f))
                                        .withEndAction(new Runnable() {
                                            @Override
                                            public void run() {
                                                view.setTranslationX(-view.getWidth());
                                                view.animate().translationX(0)
                                                        .start();
                                            }
                                        })
                                        .start();
                            }
                        }
                    } else {
                        if(leftSwipe != null){
                            leftSwipe.swipe();
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                                // Mirror of the right-swipe animation: the view leaves to the left
                                // and comes back in from the right.
                                view.animate().translationX(-view.getWidth())
                                        .setInterpolator(new DecelerateInterpolator(2f))
                                        .withEndAction(new Runnable() {
                                            @Override
                                            public void run() {
                                                view.setTranslationX(view.getWidth());
                                                view.animate().translationX(0)
                                                        .start();
                                            }
                                        })
                                        .start();
                            }
                        }
                    }
                }
            } else if (Math.abs(diffY) > mTouchSlop && Math.abs(velocityY) > SWIPE_VELOCITY_THRESHOLD) {
                // Reached only when both events exist and |diffY| is at least |diffX|. A positive
                // diffY means the finger moved down, since screen y grows downward.
                if (diffY > 0) {
                    if(bottonSwipe != null) bottonSwipe.swipe();
                } else {
                    if(topSwipe != null) topSwipe.swipe();
                }
            }

            // True marks the fling as consumed even when no handler matched; only an exception
            // thrown above leads to false.
            result = true;
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        return result;
    }

    @Override
    public boolean onDown(MotionEvent e) {
        // Returning true lets the caller claim the down event. Without that, Android delivers no
        // further events of the gesture and no fling is detected.
        return true;
    }

    @Override
    public void onShowPress(MotionEvent e) {

    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        // Taps and scrolls are left unhandled so that other listeners can still use them.
        return false;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        return false;
    }

    @Override
    public void onLongPress(MotionEvent e) {

    }


    /**
     * Called once for each recognised swipe in its direction, before any horizontal animation
     * starts.
     */
    public interface SwipeHandler {
        void swipe();
    }
}
