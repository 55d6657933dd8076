/*
 * Feeds every touch event of the view into a GestureDetector and turns a single tap into
 * onSingleTap with its coordinates, and a mainly horizontal fling into onSwipeLeft or
 * onSwipeRight; subclasses override those empty hooks.
 */
package com.pellevan.xnblackcam;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/** Reports single taps and horizontal swipes (flings) on the view it is set on. */
public class OnSwipeTouchListener implements View.OnTouchListener {
	private static final int SWIPE_DISTANCE = 100, SWIPE_VELOCITY = 100;
	private final GestureDetector mDetector;

	public OnSwipeTouchListener(Context context) {
		mDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				return true;
			}

			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				onSingleTap(e.getX(), e.getY());
				return true;
			}

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float vx, float vy) {
				// Either event can be null when the detector did not see the whole gesture; such a
				// fling is ignored.
				if (e1 == null || e2 == null)
					return false;
				float dx = e2.getX() - e1.getX(), dy = e2.getY() - e1.getY();
				// A swipe needs more horizontal than vertical travel, at least 100 pixels of it
				// and at least 100 pixels per second across; for example dx -150, dy 40, vx -800
				// reports a left swipe.
				if (Math.abs(dx) <= Math.abs(dy) || Math.abs(dx) < SWIPE_DISTANCE || Math.abs(vx) < SWIPE_VELOCITY)
					return false;
				if (dx > 0)
					onSwipeRight();
				else
					onSwipeLeft();
				return true;
			}
		});
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		mDetector.onTouchEvent(event);
		// Returning true consumes every event, so the view's own touch handling never runs while
		// this listener is set.
		return true;
	}

	public void onSingleTap(float x, float y) {
	}

	public void onSwipeLeft() {
	}

	public void onSwipeRight() {
	}
}
