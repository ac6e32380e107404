/*
 * A ViewPager that, once a drag turns out to be mostly horizontal, stops its parent from
 * intercepting touches until the finger lifts. A GestureDetector with XScrollDetector judges each
 * scroll, and onTouchEvent keeps a lock flag and passes it to the parent on every event.
 */
package com.dorlatra.lanterio.mobile.android.LGMViews;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;

import com.lanterio.app.R;

public class LGMViewPager extends ViewPager {

	private Context context;

	private String typeFace;

	private class XScrollDetector extends GestureDetector.SimpleOnGestureListener {
		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			// Reports true when horizontal movement exceeds vertical; a step with distanceX 12 and
			// distanceY 5 counts as horizontal, while an exact tie does not.
			return Math.abs(distanceX) > Math.abs(distanceY);
		}
	}

	private GestureDetector mGestureDetector;

	/**
	 * Set once a horizontal scroll is detected and held until ACTION_UP, so a gesture that later
	 * drifts vertically stays with the pager.
	 */
	private boolean mIsLockOnHorizontalAxis = false;

	public LGMViewPager(Context context) {
		super(context);
		mGestureDetector = new GestureDetector(context, new XScrollDetector());
	}

	public LGMViewPager(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs);
		this.context = context;
		mGestureDetector = new GestureDetector(context, new XScrollDetector());
		TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.custom, defStyle, 0);
		typedArray.getString(R.styleable.custom_font);
		typedArray.recycle();
		initStyleProperties();
	}

	public LGMViewPager(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
		mGestureDetector = new GestureDetector(context, new XScrollDetector());
	}

	private void initStyleProperties() {

	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// Once locked, the detector is no longer consulted for the rest of the gesture.
		if (!mIsLockOnHorizontalAxis) {
			mIsLockOnHorizontalAxis = mGestureDetector.onTouchEvent(ev);
		}
		if (ev.getAction() == MotionEvent.ACTION_UP) {
			mIsLockOnHorizontalAxis = false;
		}
		// Sent on every event, so releasing the finger also gives the parent back its ability to
		// intercept.
		getParent().requestDisallowInterceptTouchEvent(mIsLockOnHorizontalAxis);

		return super.onTouchEvent(ev);
	}
}
