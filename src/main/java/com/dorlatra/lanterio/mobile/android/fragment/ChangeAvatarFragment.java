/*
 * Dialog that lets the user page through avatars and apply the chosen one to the profile.
 * onCreateView inflates the layout, finds the views, preselects the first ImageAdapter.avatarIds
 * entry and wires the page listener and buttons. onViewCreated then fills the page list and
 * attaches the adapter. The current choice lives in Global.userAvatarId and is updated on each
 * page selection. The update button reads it to set the target ProfileFragment's image and to call
 * BaseActivity.updateProfileAvatar; cancel and the close icon dismiss without applying it, though
 * Global keeps the last selected id.
 */
package com.dorlatra.lanterio.mobile.android.fragment;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.lanterio.app.R;
import com.dorlatra.lanterio.mobile.android.LGMViews.LGMButtonType;
import com.dorlatra.lanterio.mobile.android.LGMViews.LGMTextView;
import com.dorlatra.lanterio.mobile.android.adapters.ImageAdapter;
import com.dorlatra.lanterio.mobile.android.application.BaseActivity;
import com.dorlatra.lanterio.mobile.android.global.Global;
import com.dorlatra.lanterio.mobile.android.handler.FontHandler;
import com.dorlatra.lanterio.mobile.android.helper.AppHelper;

import java.util.ArrayList;

public class ChangeAvatarFragment extends DialogFragment {

	private Context context;
	private Global GLOBAL_INSTANCE;
	private static final String tag = "ChangeAvatarFragment";
	private ImageView ivCancelDialog;
	private View vwSep, vwSep2;
	private ViewPager pgAvatar;
	private LGMTextView tvUpdateAvatarHeader;
	private LGMButtonType btnCancel, btnUpdate;
	private ArrayList<String> images = new ArrayList<String>();

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Sets a dialog with no title bar and the Holo light dialog theme; onCreateDialog relies
		// on this styling.
		setStyle(DialogFragment.STYLE_NO_TITLE, android.R.style.Theme_Holo_Light_Dialog);
		GLOBAL_INSTANCE = Global.getInstance();
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);
		context = getActivity();
		// Analytics is sent only while the host activity exists, is not finishing and has a
		// tracker; the cast assumes the host is a BaseActivity.
		if (getActivity() != null && !getActivity().isFinishing() && ((BaseActivity)getActivity()).getAppTracker() != null)
		{
			AppHelper.sendAnalytics(((BaseActivity)getActivity()).getAppTracker(), getClass().getName(), "Profile", "On", "Avatar Screen");
		}

		// Ten identical entries give the pager ten pages. Each page position is later used as an
		// index into ImageAdapter.avatarIds, so that list needs at least ten entries. The field is
		// never cleared, so a second onViewCreated on the same instance appends ten more.
		for (int i = 0; i < 10; i++)
		{
			images.add("avatar_for_app");
		}

		ImageAdapter adapter = new ImageAdapter(context, images, "avatar");
		pgAvatar.setAdapter(adapter);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View v = inflater.inflate(R.layout.change_avatar, container, false);

		tvUpdateAvatarHeader = (LGMTextView) v.findViewById(R.id.tvUpdateAvatarHeader);
		ivCancelDialog = (ImageView) v.findViewById(R.id.ivCancelDialog);
		vwSep = v.findViewById(R.id.vwSep);
		pgAvatar = (ViewPager) v.findViewById(R.id.pgAvatar);
		vwSep2 = v.findViewById(R.id.vwSep2);
		btnCancel = (LGMButtonType) v.findViewById(R.id.btnCancel);
		btnCancel.setTypeface(FontHandler.getTypeface(context, "roboto_medium"));
		btnUpdate = (LGMButtonType) v.findViewById(R.id.btnUpdate);
		btnUpdate.setTypeface(FontHandler.getTypeface(context, "roboto_medium"));

		// Preselects index 0 because ViewPager does not call onPageSelected for the page shown
		// first. Without this, Global would keep whatever id was left from earlier.
		GLOBAL_INSTANCE.userAvatarId = ImageAdapter.avatarIds.get(0);

		pgAvatar.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageScrollStateChanged(int state)
			{

			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
			{

			}

			@Override
			public void onPageSelected(int position)
			{
				// Example: swiping to the third page, position 2, stores avatarIds.get(2) as the
				// pending choice.
				GLOBAL_INSTANCE.userAvatarId = ImageAdapter.avatarIds.get(position);
			}
		});

		btnCancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v)
			{
				System.gc();
				dismiss();
			}
		});

		ivCancelDialog.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v)
			{
				System.gc();
				dismiss();
			}
		});

		btnUpdate.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v)
			{
				if (getActivity() != null && !getActivity().isFinishing() && ((BaseActivity)getActivity()).getAppTracker() != null)
				{
					AppHelper.sendAnalytics(((BaseActivity)getActivity()).getAppTracker(), getClass().getName(), "Profile", "Activity", "Avatar changed.");
				}
				// Requires the dialog to have been shown with a ProfileFragment set as its target
				// fragment. That fragment's image view is updated directly, and its host
				// BaseActivity is given the new id.
				ProfileFragment pf = (ProfileFragment) getTargetFragment();
				pf.ivUserImage.setImageDrawable(getResources().getDrawable(GLOBAL_INSTANCE.userAvatarId));
				((BaseActivity)pf.getActivity()).updateProfileAvatar(GLOBAL_INSTANCE.userAvatarId);
				System.gc();
				dismiss();
			}
		});
		return v;
	}

	/**
	 * Returns the default dialog, styled by the setStyle call in onCreate.
	 */
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		return super.onCreateDialog(savedInstanceState);
	}

	@Override
	public void onDestroyView()
	{
		super.onDestroyView();
	}

}
