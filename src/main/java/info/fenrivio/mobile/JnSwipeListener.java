/*
 * Touch listener that feeds each touch event to a gesture detector and forwards the detected left
 * and right swipes to its own abstract callbacks, for a subclass to handle.
 */
package info.fenrivio.mobile;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

public abstract class JnSwipeListener implements View.OnTouchListener {
	/**
	 * Holds the outer listener so that the anonymous gesture handler, whose own onLeftSwipe and
	 * onRightSwipe shadow these names, can forward calls to it.
	 */
	private JnSwipeListener parent = this;
	private GestureDetector gestureDetector;

	public JnSwipeListener(Context context) {
		super();
		gestureDetector = new GestureDetector(context, new JnGestureHandler() {

			@Override
			public void onLeftSwipe() {
				parent.onLeftSwipe();
			}

			@Override
			public void onRightSwipe() {
				parent.onRightSwipe();
			}

		});
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		return gestureDetector.onTouchEvent(event);
	}

	public abstract void onLeftSwipe();

	public abstract void onRightSwipe();

}
