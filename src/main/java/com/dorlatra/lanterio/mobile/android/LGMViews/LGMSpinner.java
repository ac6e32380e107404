/*
 * A Spinner styled from the shared "custom" attributes that passes a font and a prompt text to the
 * project's SpinnerAdapter. The XML constructor reads the background colors, font and initial
 * message, sets the background, and makes the dropdown popup white. The font and message are
 * handed to the adapter only when setAdapter is called with that adapter type, so whatever values
 * the fields hold at that moment are the ones used.
 */
package com.dorlatra.lanterio.mobile.android.LGMViews;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.Spinner;

import com.lanterio.app.R;
import com.dorlatra.lanterio.mobile.android.adapters.SpinnerAdapter;
import com.dorlatra.lanterio.mobile.android.handler.FontHandler;
import com.dorlatra.lanterio.mobile.android.helper.AppHelper;

public class LGMSpinner extends Spinner {

	private Context context;

	private String focusedBgColor;

	private String focusedBorderColor;

	private String enabledBgColor;

	private String enabledBorderColor;

	private String typeFace;

	/**
	 * Starts empty and is replaced by the initialMsg attribute when the layout sets one, so the
	 * adapter never receives null from the constructor path.
	 */
	private String initialMsg = "";

	public LGMSpinner(Context context) {
		super(context);
	}

	public LGMSpinner(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs);
		this.context = context;
		if (!isInEditMode()) {
			TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.custom, defStyle, 0);
			typeFace = typedArray.getString(R.styleable.custom_font);
			focusedBgColor = typedArray.getString(R.styleable.custom_focusedbgcolor);
			focusedBorderColor = typedArray.getString(R.styleable.custom_focusedbordercolor);
			enabledBgColor = typedArray.getString(R.styleable.custom_enabledbgcolor);
			enabledBorderColor = typedArray.getString(R.styleable.custom_enabledbordercolor);
			String temp = typedArray.getString(R.styleable.custom_initialMsg);
			if (temp != null) {
				initialMsg = temp;
			}
			typedArray.recycle();
			initStyleProperties();
			setpopupBackgroundCall();
		}
	}

	public LGMSpinner(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	/**
	 * Applies only on API level 16 and above; any exception from setting the popup background is
	 * printed and otherwise ignored, so construction continues.
	 */
	@SuppressLint("NewApi")
	public void setpopupBackgroundCall() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			try {
				setPopupBackgroundDrawable(new ColorDrawable(Color.WHITE));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Takes the project's adapter type, so it overloads rather than overrides Spinner.setAdapter.
	 * Only calls made with that static type pass through here; others go straight to the base
	 * method without the font or message.
	 */
	public void setAdapter(SpinnerAdapter adapter) {

		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		// The message is copied at this point, so calling setInitialMsg after setAdapter does not
		// reach an adapter that is already attached.
		adapter.setmCustomText(initialMsg);
		if (typeFace != null) {
			adapter.setTypeface(FontHandler.getTypeface(context, typeFace));
		}

		super.setAdapter(adapter);
	}

	private void initStyleProperties() {
		// The state background needs all four colors; if any one is missing, the spinner keeps its
		// default background.
		if (focusedBgColor != null && enabledBgColor != null && enabledBorderColor != null && focusedBorderColor != null) {
			setBackgroundDrawable(AppHelper.getStateDrawable(Color.parseColor(enabledBgColor), Color.parseColor(enabledBorderColor),
				Color.parseColor(focusedBgColor), Color.parseColor(focusedBorderColor)));
		}
	}

	/**
	 * Affects only adapters attached later through setAdapter.
	 */
	public void setInitialMsg(String initialMsg) {
		this.initialMsg = initialMsg;
	}

}
