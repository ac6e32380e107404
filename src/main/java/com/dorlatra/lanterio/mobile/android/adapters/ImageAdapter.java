/*
 * Shows a list of image entries as pages of a ViewPager, building each page as a RelativeLayout in
 * instantiateItem and removing it in destroyItem. Each entry picks how its image is loaded: the
 * bundled banner, a bundled avatar chosen by page position, or a thumbnail loaded through
 * AppHelper. The from string, given at construction, controls whether AppHelper thumbnails use a
 * plain or a scalable image view, what a tap on an image does, and whether a tappable strip is
 * laid over the bottom of the page. The context must be a BaseActivity for the tap handlers, which
 * cast it.
 */
package com.dorlatra.lanterio.mobile.android.adapters;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.lanterio.app.R;
import com.dorlatra.lanterio.mobile.android.LGMViews.ScalableImageView;
import com.dorlatra.lanterio.mobile.android.application.BaseActivity;
import com.dorlatra.lanterio.mobile.android.fragment.DashboardFragment;
import com.dorlatra.lanterio.mobile.android.fragment.LanterioProgramsFragment;
import com.dorlatra.lanterio.mobile.android.global.Global;
import com.dorlatra.lanterio.mobile.android.helper.AppHelper;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

public class ImageAdapter extends PagerAdapter {
	
	private static final String tag = "ImageAdapter";
	
	private Context context;
	private String from;
	
	/**
	 * Shared by every instance; each constructor call appends the ten avatar drawable ids, and
	 * both the avatar entry and the avatar tap index it by page position.
	 */
	public static ArrayList<Integer> avatarIds = new ArrayList<Integer>();
	
	private ArrayList<String> images = new ArrayList<String>();
	private ArrayList<ImageView> imageViews = new ArrayList<ImageView>();
	
	/**
	 * The caller's list is kept as is, so getCount follows whatever it holds.
	 */
	public ImageAdapter(Context context, ArrayList<String> imageList, String from) {
		this.context = context;
		this.images = imageList;
		this.from = from;
		
		avatarIds.add(R.drawable.bob);
		avatarIds.add(R.drawable.jarry);
		avatarIds.add(R.drawable.jonathan);
		avatarIds.add(R.drawable.mike);
		avatarIds.add(R.drawable.suzanne);
		avatarIds.add(R.drawable.tom);
		avatarIds.add(R.drawable.avatar_female_1);
		avatarIds.add(R.drawable.avatar_female_2);
		avatarIds.add(R.drawable.avatar_male_1);
		avatarIds.add(R.drawable.avatar_male_2);
		
	}// constructor end!!
	
	@Override
	public int getCount() {
		// return the number of images
		return images.size();
	}// getCount() ends

	/**
	 * instantiateItem returns the page layout itself as the key object, so a page matches its key
	 * only by identity.
	 */
	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == ((RelativeLayout) object);
	}// isViewFromObject() ends
	
	@Override
	public Object instantiateItem(ViewGroup container, final int position) {
		
		RelativeLayout ll = new RelativeLayout(context);
		ll.setLayoutParams(new android.widget.LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
		ll.setGravity(Gravity.CENTER);
		
		ImageView imageView = new ImageView(context);
		// Any entry whose text contains the banner name shows the bundled drawable, whatever the
		// from value.
		if(images.get(position).contains("homepage_banner")) {
			imageView = new ImageView(context);
			imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
			
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
	        lp.addRule(RelativeLayout.CENTER_IN_PARENT);
	        imageView.setLayoutParams(lp);
			
			imageView.setImageDrawable(context.getResources().getDrawable(R.drawable.homepage_banner));
		} else if(images.get(position).equalsIgnoreCase("avatar_for_app")) {
			imageView.setScaleType(ImageView.ScaleType.FIT_XY);
			
			// A fixed 75dp square, converted to pixels for the current screen density.
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams((int) AppHelper.convertDpToPixel(75, context) , (int) AppHelper.convertDpToPixel(75, context));
	        imageView.setLayoutParams(lp);
	        
	        // Universal Image Loader reads the drawable scheme followed by a resource id as a
	        // bundled drawable.
	        Uri uri = Uri.parse("drawable://" + String.valueOf(avatarIds.get(position)));
	        ImageLoader.getInstance().displayImage(String.valueOf(uri), imageView);
			
		} else {
			if(from.equalsIgnoreCase("howitworks")) {
				imageView = new ImageView(context);
				imageView.setScaleType(ImageView.ScaleType.FIT_XY);
				
				RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		        lp.addRule(RelativeLayout.CENTER_IN_PARENT);
		        imageView.setLayoutParams(lp);
				
				AppHelper.loadSliderThumbnail(context, imageView, images.get(position));
			} else {
				// Outside the how-it-works screen, thumbnails go into a ScalableImageView fitted
				// to the centre of the page.
				imageView = new ScalableImageView(context);
				imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
				
				RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		        lp.addRule(RelativeLayout.CENTER_IN_PARENT);
		        imageView.setLayoutParams(lp);
				AppHelper.loadSliderThumbnail(context, imageView, images.get(position));
			}
		}
		// The position is stored as text so the tap handler can read it back; the dashboard branch
		// parses it with Integer.parseInt.
		imageView.setTag(position+"");
		ll.setTag(position+"");
		imageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ImageView iv = (ImageView) v;
				// On the avatar screen a tap records the chosen avatar resource id in the Global
				// singleton.
				if(from.equalsIgnoreCase("avatar")) {
					Global g = Global.getInstance();
					g.userAvatarId = avatarIds.get(position);
				} else if(from.equalsIgnoreCase("dashboard")) {
					// The slider is forwarded only while the dashboard is the active fragment, so
					// a tap arriving after navigation does nothing.
					if(((BaseActivity) context).getActiveFragment() instanceof DashboardFragment) {
						DashboardFragment df = (DashboardFragment) ((BaseActivity) context).getActiveFragment();
						df.processSlider(Integer.parseInt((String) iv.getTag()));
					}
				}
			}
		});
		
		ll.addView(imageView);
		
		// The strip is added after the image, so RelativeLayout draws it on top, and it takes taps
		// on the bottom 130dp of the page.
		if(from.equalsIgnoreCase("howitworks")) {
			// clickable strip along the bottom that opens the programs screen
			View v = new View(context);
			RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, (int)AppHelper.convertDpToPixel(130, context));
			rlp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			v.setLayoutParams(rlp);
			
			v.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Opens the programs screen and recolours the action bar with its title.
					LanterioProgramsFragment programsFragement = new LanterioProgramsFragment();
					((BaseActivity) context).pushFragment(programsFragement);
					((BaseActivity) context).getActionBarHelper().updateActionBarColor(new ColorDrawable(Color.parseColor("#8f39c5")), false, "LanteRio Programs");
				}
			});
			
			ll.addView(v);
		}
		
		((ViewPager) container).addView(ll, 0);
		// This layout is the object ViewPager passes back to isViewFromObject and destroyItem.
		return ll;
	}// instantiateItem() ends
	
	/**
	 * Removes the same RelativeLayout that instantiateItem added for this position.
	 */
	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		((ViewPager) container).removeView((RelativeLayout) object);
	}// destroyItem() ends
}
