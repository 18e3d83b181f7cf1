/*
 * Feeds every touch to a GestureDetector whose fling callback picks one of the two swipe hooks;
 * the hooks do nothing unless a subclass overrides them.
 */
package util;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * Calls onSwipeNext for a swipe to the left and onSwipePrevious for one to the right. Taps and
 * other moves go through to the view.
 */
public class OnSwipeTouchListener implements View.OnTouchListener {
    private static final int SWIPE_DISTANCE = 100;
    private static final int SWIPE_VELOCITY = 100;
    private final GestureDetector detector;

    public OnSwipeTouchListener(Context context) {
        detector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onFling(MotionEvent down, MotionEvent up, float velocityX, float velocityY) {
                float dx = up.getX() - down.getX();
                // Values are in pixels. A fling shorter than 100 px, more vertical than
                // horizontal, or slower than 100 px/s horizontally is ignored. For example, x
                // moving from 300 to 150 gives dx = -150, so onSwipeNext runs.
                if (Math.abs(dx) < SWIPE_DISTANCE || Math.abs(dx) < Math.abs(up.getY() - down.getY())
                        || Math.abs(velocityX) < SWIPE_VELOCITY) {
                    return false;
                }
                if (dx < 0) {
                    onSwipeNext();
                } else {
                    onSwipePrevious();
                }
                return true;
            }
        });
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // The detector does not claim the down event, so the view's own handling keeps taps
        // working.
        return detector.onTouchEvent(event);
    }

    public void onSwipeNext() {
    }

    public void onSwipePrevious() {
    }
}
