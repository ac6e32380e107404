/*
 * An ArrayAdapter for spinners that can apply a typeface, put a one-time custom text on the
 * selected item, and colour drop-down rows by a type string. getView shows the closed spinner and
 * getDropDownView shows each open row; both read the standard text1 TextView, so the layout used
 * must contain one. The setters change state read on the next call to either method.
 */
package com.dorlatra.lanterio.mobile.android.adapters;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.lanterio.app.R;

import java.util.List;

public class SpinnerAdapter extends ArrayAdapter {

  /**
   * Together with mCustomText, decides whether the next getView call shows the custom text instead
   * of the item's own text.
   */
  private boolean isFirst = true;
  private Typeface typeface;
  private String mCustomText = "";
  /**
   * Set only by the constructor that takes a layout; the other constructors leave it empty, so no
   * drop-down colours are applied.
   */
  private String type = "";

  /**
   * Uses the app's lgm_simple_spinner_item layout for every item.
   */
  public SpinnerAdapter(Context context, List listItems) {
    super(context, R.layout.lgm_simple_spinner_item, listItems);
  }
  
  /**
   * The layout given here must contain a text1 TextView, which both view methods look up.
   */
  public SpinnerAdapter(Context context, List listItems, int layout, String type) {
	    super(context, layout, listItems);
	    this.type = type;
	  }
  
  /**
   * Uses the simple_spinner_item layout.
   */
  public SpinnerAdapter(Context context, List listItems, String whiteOrBlack) {
    super(context, R.layout.simple_spinner_item, listItems);
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    View view = super.getView(position, convertView, parent);
    TextView tv = (TextView) view.findViewById(android.R.id.text1);
    
    tv.setTypeface(typeface);

    // the custom text replaces the first displayed item only once
    if (isFirst && mCustomText.length() > 0) {
      tv.setText(mCustomText);
      isFirst = false;
    }
    return view;
  }

  @Override
  public View getDropDownView(int position, View convertView, ViewGroup parent) {
    View view = super.getDropDownView(position, convertView, parent);
    // Without a typeface, drop-down rows keep the font from the layout.
    if (typeface != null) {
      ((TextView) view.findViewById(android.R.id.text1)).setTypeface(typeface);
    }
    
	    if(type != null) {
	    	// Workout and diet rows share grey text on white, country uses a darker grey and
	    	// signup a blue; any other type leaves the layout's colours.
	    	if(type.equalsIgnoreCase("workout")) {
	    		((TextView) view.findViewById(android.R.id.text1)).setTextColor(Color.parseColor("#A8A8A8"));
				((TextView) view.findViewById(android.R.id.text1)).setBackgroundColor(Color.WHITE);
	    	} else if(type.equalsIgnoreCase("diet")) {
	    		((TextView) view.findViewById(android.R.id.text1)).setTextColor(Color.parseColor("#A8A8A8"));
				((TextView) view.findViewById(android.R.id.text1)).setBackgroundColor(Color.WHITE);
	    	} else if(type.equalsIgnoreCase("country")) {
	    		((TextView) view.findViewById(android.R.id.text1)).setTextColor(Color.parseColor("#545454"));
				((TextView) view.findViewById(android.R.id.text1)).setBackgroundColor(Color.WHITE);
	    	} else if(type.equalsIgnoreCase("signup")) {
	    		((TextView) view.findViewById(android.R.id.text1)).setTextColor(Color.parseColor("#35B8EA"));
				((TextView) view.findViewById(android.R.id.text1)).setBackgroundColor(Color.WHITE);
	    	} 
    }
    
    return view;
  }

  /**
   * Setting this back to true makes the next getView call show the custom text again.
   */
  public void setFirst(boolean isFirst) {
    this.isFirst = isFirst;
  }

  public void setmCustomText(String mCustomText) {
    this.mCustomText = mCustomText;
  }

  public void setTypeface(Typeface typeface) {
    this.typeface = typeface;
  }
}
