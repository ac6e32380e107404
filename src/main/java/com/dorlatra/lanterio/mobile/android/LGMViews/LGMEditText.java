/*
 * An EditText that reads the shared "custom" attributes for a font name and four color strings. It
 * applies the font through FontHandler and builds a background through AppHelper that draws one
 * color and border when enabled and another when focused. The attributes are read only by the XML
 * constructors and only outside the layout editor's preview.
 */
package com.dorlatra.lanterio.mobile.android.LGMViews;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.EditText;

import com.lanterio.app.R;
import com.dorlatra.lanterio.mobile.android.handler.FontHandler;
import com.dorlatra.lanterio.mobile.android.helper.AppHelper;

public class LGMEditText extends EditText {

	private Context context;

	private String focusedBgColor;

	private String focusedBorderColor;

	private String enabledBgColor;

	private String enabledBorderColor;

	private String typeFace;

	/**
	 * Skips all attribute handling, so an instance built in code keeps the platform's default
	 * look.
	 */
	public LGMEditText(Context context) {
		super(context);
	}

	public LGMEditText(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public LGMEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs);
		this.context = context;
		if (!isInEditMode()) {
			// getString yields null for any attribute the layout leaves unset; initStyleProperties
			// relies on those nulls to decide what to apply.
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
		if (typeFace != null) {
			setTypeface(FontHandler.getTypeface(context, typeFace));
		}
		// All four colors must be present before the state background is built; a partial set
		// leaves the stock background unchanged.
		if (focusedBgColor != null && enabledBgColor != null && enabledBorderColor != null && focusedBorderColor != null) {

			setBackgroundDrawable(AppHelper.getStateDrawable(Color.parseColor(enabledBgColor), Color.parseColor(enabledBorderColor),
				Color.parseColor(focusedBgColor), Color.parseColor(focusedBorderColor)));
		}
	}
}
