package com.dorlatra.lanterio.mobile.android.LGMViews;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

/**
 * GridView that, once expanded, measures to the full height of all its rows, so it can sit inside
 * a scrolling form without scrolling on its own.
 */
public class LGMExpandableGridView extends GridView {

	private boolean expanded = false;

	public LGMExpandableGridView(Context context) {
		super(context);
	}

	public LGMExpandableGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public LGMExpandableGridView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setExpanded(boolean expanded) {
		this.expanded = expanded;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if (expanded) {
			// The largest AT_MOST height a measure spec can hold lets every row be measured.
			super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(MEASURED_SIZE_MASK, MeasureSpec.AT_MOST));
		} else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
}
