/*
 * Binds an array of Plans to list rows inflated from the selected_offer_item layout, one row per
 * array element. getView inflates a row only when no recycled view is offered, caches its child
 * views in a ViewHolder stored as the view tag, and then fills in the plan's image, name,
 * duration, price, focus and description.
 */
package com.dorlatra.lanterio.mobile.android.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.lanterio.app.R;
import com.dorlatra.lanterio.mobile.android.LGMViews.LGMTextView;
import com.dorlatra.lanterio.mobile.android.helper.AppHelper;
import com.dorlatra.lanterio.mobile.android.model.Plans;


public class ProductPlanAdapter extends BaseAdapter {
	
	/**
	 * Holds the row's child views so a recycled row skips the findViewById lookups.
	 */
	static class ViewHolder {
		private ImageView ivSelectedOffer;
		private LGMTextView tvOfferName;
		private LGMTextView tvOfferRate;
		private LGMTextView tvOfferDetail1;
		private LGMTextView tvOfferDetail2;
		private LGMTextView tvOfferWeeks;
		private int position;
	}
	
	private static final String tag = "ProductPlanAdapter";
	
	private Context context;
	private Plans[] plans;
	
	
	public ProductPlanAdapter(Context c, Plans[] plans) {
		context = c;
		this.plans = plans;
	}
	
	@Override
	public int getCount() {
		return plans.length;
	}
	
	@Override
	public Plans getItem(int position) {
		return plans[position];
	}
	
	/**
	 * Every row reports the same id of 0.
	 */
	@Override
	public long getItemId(int position) {
		return 0;
	}
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		
		ViewHolder viewHolder;
		View v = convertView;
		// A null convertView means no row can be reused, so a new one is inflated and its holder
		// attached as the tag; otherwise the holder comes back from that tag.
		if(v == null) {
			LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = li.inflate(R.layout.selected_offer_item, parent, false);
			
			viewHolder = new ViewHolder();
			
			viewHolder.ivSelectedOffer = (ImageView) v.findViewById(R.id.ivSelectedOffer);
			
			viewHolder.tvOfferName = (LGMTextView) v.findViewById(R.id.tvOfferName);
			viewHolder.tvOfferRate = (LGMTextView) v.findViewById(R.id.tvOfferRate);
			viewHolder.tvOfferDetail1 = (LGMTextView) v.findViewById(R.id.tvOfferDetail1);
			viewHolder.tvOfferDetail2 = (LGMTextView) v.findViewById(R.id.tvOfferDetail2);
			viewHolder.tvOfferWeeks = (LGMTextView) v.findViewById(R.id.tvOfferWeeks);
			
			v.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) v.getTag();
		}
		
		// Rows past the end of the array or for a null plan keep whatever text and image the
		// recycled view already showed.
		if(plans != null && position < plans.length) {
			Plans p = plans[position];
			if(p != null) {
				// The image address reaches the loader as the server gave it.
				String planImage = p.getPlan_image();
				AppHelper.loadSliderThumbnail(context, viewHolder.ivSelectedOffer, planImage);
				// Name, focus and description are trimmed before display and must be non-null for
				// trim to succeed.
				viewHolder.tvOfferName.setText(p.getMonth_plan_name().trim());
				
				// plans of 4 weeks or more are shown in months
				String weeks = "";
				// Weeks must be integer text; under 4 they show as weeks, otherwise integer
				// division gives months, so "3" becomes "(3 weeks)" and "10" becomes "(2 months)".
				if(Integer.parseInt(p.getWeeks())<4){
					weeks = ("("+p.getWeeks()+ " weeks)").trim();
				}else {
					weeks = ("("+((Integer.parseInt(p.getWeeks()))/4)+ " months)").trim(); 
				}
				
				viewHolder.tvOfferWeeks.setText(weeks);
				// The price is shown as given, followed by "/-".
				viewHolder.tvOfferRate.setText(p.getPlan_price()+"/-");
				viewHolder.tvOfferDetail1.setText(p.getFocus().trim());
				viewHolder.tvOfferDetail2.setText(p.getDescription().trim());			
			}
		}
		
		return v;
	}// getView() ends
}
