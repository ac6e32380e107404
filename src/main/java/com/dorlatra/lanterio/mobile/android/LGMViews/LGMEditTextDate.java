/*
 * An EditText that the user fills by picking a date in a DatePickerDialog rather than by typing.
 * The XML constructors style it from the shared "custom" attributes, make it non-focusable and
 * build a dialog limited to the past seventy years. setDateTimeProperly can rebuild the dialog
 * with a range running from yesterday to ten years ahead instead. In both cases the chosen date is
 * written back as text in the dd-MM-yyyy pattern.
 */
package com.dorlatra.lanterio.mobile.android.LGMViews;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;

import com.lanterio.app.R;
import com.dorlatra.lanterio.mobile.android.handler.FontHandler;
import com.dorlatra.lanterio.mobile.android.helper.AppHelper;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

public class LGMEditTextDate extends EditText implements View.OnClickListener {

	private Context context;

	private String focusedBgColor;

	private String focusedBorderColor;

	private String enabledBgColor;

	private String enabledBorderColor;

	private String typeFace;

	/**
	 * Holds this view so that the dialog's listener has a field through which it writes the
	 * formatted date.
	 */
	private EditText thisEditText;

	private DatePickerDialog datePickerDialog;

	private SimpleDateFormat dateFormatter;

	/**
	 * Registers no click listener and builds no dialog, so taps do nothing until
	 * setDateTimeProperly is called.
	 */
	public LGMEditTextDate(Context context) {
		super(context);
		this.context = context;
		dateFormatter = new SimpleDateFormat("dd-MM-yyyy", Locale.US);
		thisEditText = this;
	}

	public LGMEditTextDate(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public LGMEditTextDate(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs);
		this.context = context;
		if (!isInEditMode()) {
			TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.custom, defStyle, 0);
			typeFace = typedArray.getString(R.styleable.custom_font);
			focusedBgColor = typedArray.getString(R.styleable.custom_focusedbgcolor);
			focusedBorderColor = typedArray.getString(R.styleable.custom_focusedbordercolor);
			enabledBgColor = typedArray.getString(R.styleable.custom_enabledbgcolor);
			enabledBorderColor = typedArray.getString(R.styleable.custom_enabledbordercolor);
			dateFormatter = new SimpleDateFormat("dd-MM-yyyy", Locale.US);
			thisEditText = this;
			// Turning off focus and long-click stops the keyboard and the text selection menu from
			// opening, so a tap reaches onClick and the text changes only through the dialog.
			setLongClickable(false);
			setFocusable(false);
			typedArray.recycle();
			initStyleProperties();
			setDateTimeField();
		}
	}

	private void initStyleProperties() {
		if (typeFace != null) {
			setTypeface(FontHandler.getTypeface(context, typeFace));
		}
		if (focusedBgColor != null && enabledBgColor != null && enabledBorderColor != null && focusedBorderColor != null) {
			setBackgroundDrawable(AppHelper.getStateDrawable(Color.parseColor(enabledBgColor), Color.parseColor(enabledBorderColor),
				Color.parseColor(focusedBgColor), Color.parseColor(focusedBorderColor)));
		}
	}

	/**
	 * Registers the click listener and builds a new dialog, replacing any earlier one.
	 */
	private void setDateTimeField() {
		this.setOnClickListener(this);

		Calendar newCalendar = Calendar.getInstance();
		// The dialog opens on year 1987, with today's month and day.
		datePickerDialog = new DatePickerDialog(context, new DatePickerDialog.OnDateSetListener() {

			public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
				Calendar newDate = Calendar.getInstance();
				newDate.set(year, monthOfYear, dayOfMonth);
				// monthOfYear is zero-based, which matches what Calendar.set expects. Choosing day
				// 5, month 0 of year 2001 produces the text "05-01-2001".
				thisEditText.setText(dateFormatter.format(newDate.getTime()));
			}

		}, 1987, newCalendar.get(Calendar.MONTH), newCalendar.get(Calendar.DAY_OF_MONTH));
		datePickerDialog.getDatePicker().setMaxDate(new Date().getTime());
		// earliest selectable date is 70 years back from today
		Calendar c = Calendar.getInstance();
		// The earliest date keeps today's month and day and only moves the year back by seventy.
		int mYear = c.get(Calendar.YEAR) - 70;
		int mMonth = c.get(Calendar.MONTH); // current month
		int mDay = c.get(Calendar.DAY_OF_MONTH); // current day
		datePickerDialog.getDatePicker().setMinDate(new GregorianCalendar(mYear, mMonth, mDay).getTimeInMillis());
	}

	/**
	 * Builds the alternative dialog, which opens on tomorrow and accepts dates from yesterday up
	 * to the same day ten years on.
	 */
	private void setDateTimeFieldOrder() {
		this.setOnClickListener(this);

		Calendar newCalendar = Calendar.getInstance();
		datePickerDialog = new DatePickerDialog(context, new DatePickerDialog.OnDateSetListener() {

			public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
				Calendar newDate = Calendar.getInstance();
				newDate.set(year, monthOfYear, dayOfMonth);
				thisEditText.setText(dateFormatter.format(newDate.getTime()));
			}

		}, newCalendar.get(Calendar.YEAR), newCalendar.get(Calendar.MONTH), newCalendar.get(Calendar.DAY_OF_MONTH) + 1);

		Calendar minC = Calendar.getInstance();
		int mYear = minC.get(Calendar.YEAR); // current year
		int mMonth = minC.get(Calendar.MONTH); // current month
		// On the first of a month this gives day 0, which the default lenient GregorianCalendar
		// rolls back to the last day of the previous month.
		int mDay = minC.get(Calendar.DAY_OF_MONTH) - 1; // the day before today
		datePickerDialog.getDatePicker().setMinDate(new GregorianCalendar(mYear, mMonth, mDay).getTimeInMillis());
		Calendar c = Calendar.getInstance();
		mYear = c.get(Calendar.YEAR) + 10; // ten years ahead
		mMonth = c.get(Calendar.MONTH); // current month
		mDay = c.get(Calendar.DAY_OF_MONTH); // current day
		datePickerDialog.getDatePicker().setMaxDate(new GregorianCalendar(mYear, mMonth, mDay).getTimeInMillis());
	}

	/**
	 * The range depends on the value passed in: "confirm_order", in any letter case, selects the
	 * yesterday-to-ten-years range, while null, an empty string or any other value selects the
	 * seventy-years-back range.
	 */
	public void setDateTimeProperly(String from) {
		if (from != null && from.length() > 0) {
			if (from.equalsIgnoreCase("confirm_order")) {
				setDateTimeFieldOrder();
			} else {
				setDateTimeField();
			}
		} else {
			setDateTimeField();
		}
	}

	/**
	 * The listener is registered only by the methods that also build the dialog, so by the time a
	 * click arrives the dialog exists.
	 */
	@Override
	public void onClick(View v) {
		datePickerDialog.show();
	}

}
