/*
 * A TextView that takes a font name from the shared "custom" attribute set and applies the
 * matching typeface from FontHandler. It does this only when inflated from XML and not in the
 * layout editor's preview.
 */
package com.dorlatra.lanterio.mobile.android.LGMViews;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.TextView;

import com.lanterio.app.R;
import com.dorlatra.lanterio.mobile.android.handler.FontHandler;

public class LGMTextView extends TextView {

	private Context context;

	private String typeFace;

	public LGMTextView(Context context) {
		super(context);
	}

	public LGMTextView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public LGMTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs);
		this.context = context;
		if (!isInEditMode()) {
			TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.custom, defStyle, 0);
			typeFace = typedArray.getString(R.styleable.custom_font);
			typedArray.recycle();
			initStyleProperties();
		}
	}

	private void initStyleProperties() {
		// If no font is named, the platform typeface stays in place.
		if (typeFace != null) {
			setTypeface(FontHandler.getTypeface(context, typeFace));
		}
	}
}
