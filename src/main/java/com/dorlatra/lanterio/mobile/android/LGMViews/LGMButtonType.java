/*
 * A Button that styles itself from the shared "custom" XML attributes, with a font name and four
 * color strings for the enabled and focused background and border. The three-argument constructor
 * reads the attributes into fields, and initStyleProperties then turns them into a typeface from
 * FontHandler and a state background from AppHelper.
 */
package com.dorlatra.lanterio.mobile.android.LGMViews;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.Button;

import com.lanterio.app.R;
import com.dorlatra.lanterio.mobile.android.handler.FontHandler;
import com.dorlatra.lanterio.mobile.android.helper.AppHelper;

public class LGMButtonType extends Button {

	private Context context;

	private String focusedBgColor;

	private String focusedBorderColor;

	private String enabledBgColor;

	private String enabledBorderColor;

	private String typeFace;

	/**
	 * Reads no attributes, so a button built in code gets no custom font or background.
	 */
	public LGMButtonType(Context context) {
		super(context);
	}

	public LGMButtonType(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public LGMButtonType(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs);
		this.context = context;
		// Attribute parsing and the helper calls are skipped in the layout editor's preview.
		if (!isInEditMode()) {
			TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.custom, defStyle, 0);
			typeFace = typedArray.getString(R.styleable.custom_font);
			focusedBgColor = typedArray.getString(R.styleable.custom_focusedbgcolor);
			focusedBorderColor = typedArray.getString(R.styleable.custom_focusedbordercolor);
			enabledBgColor = typedArray.getString(R.styleable.custom_enabledbgcolor);
			enabledBorderColor = typedArray.getString(R.styleable.custom_enabledbordercolor);
			// The array is recycled only after every value has been copied into a field, because
			// it cannot be read once recycled.
			typedArray.recycle();
			initStyleProperties();
		}
	}

	private void initStyleProperties() {
		if (typeFace != null) {
			setTypeface(FontHandler.getTypeface(context, typeFace));
		}
		// The background is replaced only when all four colors are given; with any one missing,
		// the default background stays. Each value goes through Color.parseColor, which throws
		// IllegalArgumentException for a string it cannot parse, such as a misspelled color name.
		if (focusedBgColor != null && enabledBgColor != null && enabledBorderColor != null && focusedBorderColor != null) {
			setBackgroundDrawable(AppHelper.getStateDrawable(Color.parseColor(enabledBgColor), Color.parseColor(enabledBorderColor),
				Color.parseColor(focusedBgColor), Color.parseColor(focusedBorderColor)));
		}
	}
}
