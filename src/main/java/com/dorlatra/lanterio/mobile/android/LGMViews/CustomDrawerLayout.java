/*
 * Wraps the support DrawerLayout so that, while a registered drawer is open, touch interception
 * depends on where the touch falls relative to that drawer. A caller registers the drawer through
 * setDrawerViewWithoutIntercepting, and onInterceptTouchEvent reads it on every touch; until then
 * the base behaviour is unchanged.
 */
package com.dorlatra.lanterio.mobile.android.LGMViews;

import android.content.Context;
import android.support.v4.widget.DrawerLayout;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

public class CustomDrawerLayout extends DrawerLayout {

	private RelativeLayout mDrawerView;
	private Context mContext;

	@Override
	public void closeDrawers() {
		super.closeDrawers();
	}

	public CustomDrawerLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.mContext = context;
	}

	public CustomDrawerLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.mContext = context;
	}

	public CustomDrawerLayout(Context context) {
		super(context);
		this.mContext = context;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		boolean result = super.onInterceptTouchEvent(event);
		// The rules apply only when a drawer has been registered and is open; otherwise the base
		// decision stands.
		if (mDrawerView != null && isDrawerOpen(mDrawerView)) {
			// Touches above the drawer's top edge are never intercepted, so views lying above it
			// keep receiving them.
			if (event.getY() < mDrawerView.getY()) {
				result = false;
			} else {
				DrawerLayout.LayoutParams layoutParams = (android.support.v4.widget.DrawerLayout.LayoutParams) mDrawerView.getLayoutParams();
				// Only exact RIGHT or LEFT gravity is checked; any other value keeps the base
				// result. For a right drawer at x=300, a touch at x=120 lies outside it and is
				// intercepted.
				if (layoutParams.gravity == Gravity.RIGHT) {
					if (event.getX() < mDrawerView.getX()) {
						result = true;
					}
				} else if (layoutParams.gravity == Gravity.LEFT) {
					if (event.getX() > mDrawerView.getX() + mDrawerView.getWidth()) {
						result = true;
					}
				}
			}
		}

		return result;
	}

	/**
	 * Stores the drawer that onInterceptTouchEvent measures against; passing null restores the
	 * base behaviour.
	 */
	public void setDrawerViewWithoutIntercepting(RelativeLayout mDrawerView) {
		this.mDrawerView = mDrawerView;
	}
}
