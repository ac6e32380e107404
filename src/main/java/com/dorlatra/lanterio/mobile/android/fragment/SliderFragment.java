package com.dorlatra.lanterio.mobile.android.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.lanterio.app.R;
import com.dorlatra.lanterio.mobile.android.helper.AppHelper;

/**
 * Shows one slider image whose path is read from the arguments bundle under "image_path".
 */
public class SliderFragment extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.screen_slide_fragment,
				container, false);

		ImageView ivSlider = (ImageView) rootView.findViewById(R.id.ivSlider);

		// With no arguments, no key or an empty path, the ImageView is left without an image.
		if (getArguments() != null
				&& getArguments().containsKey("image_path")
				&& getArguments().getString("image_path").length() > 0) {
			AppHelper.loadImageLoader(getActivity());
			AppHelper.loadSliderThumbnail(getActivity(), ivSlider,
					getArguments().getString("image_path"));
		}

		return rootView;
	}

}
