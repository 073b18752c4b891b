/*
 * Turns fling gestures into left or right swipe callbacks. A fling counts only if it moves at most
 * 250 pixels vertically and more than 120 pixels horizontally, with a horizontal speed above 200
 * pixels per second.
 */
package info.fenrivio.mobile;

import android.view.GestureDetector;
import android.view.MotionEvent;

public abstract class JnGestureHandler extends GestureDetector.SimpleOnGestureListener {
	private static final int SWIPE_MIN_DISTANCE = 120;
	private static final int SWIPE_MAX_OFF_PATH = 250;
	private static final int SWIPE_THRESHOLD_VELOCITY = 200;

	public JnGestureHandler() {
		super();
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		try {
			if (Math.abs(e1.getY() - e2.getY()) > SWIPE_MAX_OFF_PATH)
				return false;

			// Left swipe
			if (e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
				// A left swipe means the finger moved leftward, e.g. from x 400 to x 250: 150 is
				// more than 120.
				onLeftSwipe();
			}

			// Right swipe
			else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
				onRightSwipe();
			}
		} catch (Exception e) {
		}
		// Returning false leaves the fling unconsumed even after a swipe callback has run. Any
		// exception from the checks or the callbacks is swallowed.
		return false;
	}

	public abstract void onLeftSwipe();

	public abstract void onRightSwipe();
}
