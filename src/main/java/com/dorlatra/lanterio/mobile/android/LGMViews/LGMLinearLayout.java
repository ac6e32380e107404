/*
 * A LinearLayout that can draw a state-dependent background defined by four color attributes from
 * the shared "custom" styleable, one pair for the enabled state and one for the focused state. The
 * three-argument constructor copies the attribute strings into fields, and initStyleProperties
 * passes them to AppHelper.getStateDrawable, skipping all of this in the layout editor's preview.
 */
package com.dorlatra.lanterio.mobile.android.LGMViews;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.lanterio.app.R;
import com.dorlatra.lanterio.mobile.android.helper.AppHelper;

public class LGMLinearLayout extends LinearLayout {

	private Context context;

	private String focusedBgColor;

	private String focusedBorderColor;

	private String enabledBgColor;

	private String enabledBorderColor;

	private String typeFace;

	/**
	 * Reads no attributes, so this keeps the default background.
	 */
	public LGMLinearLayout(Context context) {
		super(context);
	}

	public LGMLinearLayout(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public LGMLinearLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs);
		this.context = context;
		if (!isInEditMode()) {
			// defStyle goes only to obtainStyledAttributes, as the default style attribute to
			// resolve from the theme; the superclass constructor does not receive it.
			TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.custom, defStyle, 0);
			typeFace = typedArray.getString(R.styleable.custom_font);
			focusedBgColor = typedArray.getString(R.styleable.custom_focusedbgcolor);
			focusedBorderColor = typedArray.getString(R.styleable.custom_focusedbordercolor);
			enabledBgColor = typedArray.getString(R.styleable.custom_enabledbgcolor);
			enabledBorderColor = typedArray.getString(R.styleable.custom_enabledbordercolor);
			typedArray.recycle();
			initStyleProperties();
		}
	}

	private void initStyleProperties() {

		// Every one of the four colors has to be set, or nothing is changed; each is parsed with
		// Color.parseColor, which throws on a malformed value.
		if (focusedBgColor != null && enabledBgColor != null && enabledBorderColor != null && focusedBorderColor != null) {
			setBackgroundDrawable(AppHelper.getStateDrawable(Color.parseColor(enabledBgColor), Color.parseColor(enabledBorderColor),
				Color.parseColor(focusedBgColor), Color.parseColor(focusedBorderColor)));
		}
	}
}
