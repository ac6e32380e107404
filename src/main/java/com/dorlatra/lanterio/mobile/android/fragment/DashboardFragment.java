/*
 * Drives the home dashboard: it loads slider images from the slider API into a ViewPager with a
 * row of page indicators, greets the user, summarises the current plan and routes taps on the
 * tiles to other screens. onCreateView inflates the layout and binds the views, which installs an
 * adapter over the still-empty slider list; loadContent later refills the sliders and sliderList
 * fields from the response and installs a new adapter. onViewCreated reads the shared user from
 * the Global singleton and fills the greeting and plan panel from it. When global.isPlanPurchased
 * is set, onViewCreated clears that flag and refreshes the profile through loadProfile, which
 * writes availability and plan data back into the user, the fhUser field and Global.
 */
package com.dorlatra.lanterio.mobile.android.fragment;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.lanterio.app.R;
import com.google.android.gms.analytics.HitBuilders;
import com.dorlatra.lanterio.mobile.android.LGMViews.LGMTextView;
import com.dorlatra.lanterio.mobile.android.adapters.ImageAdapter;
import com.dorlatra.lanterio.mobile.android.application.BaseActivity;
import com.dorlatra.lanterio.mobile.android.global.Global;
import com.dorlatra.lanterio.mobile.android.helper.AppHelper;
import com.dorlatra.lanterio.mobile.android.model.LanteRioUser;
import com.dorlatra.lanterio.mobile.android.model.SliderModel;
import com.dorlatra.lanterio.mobile.android.model.TrackWeight;
import com.dorlatra.lanterio.mobile.android.model.UserModel;
import com.dorlatra.lanterio.mobile.android.model.WorkoutModel;
import com.dorlatra.lanterio.mobile.android.network.NetworkQueueHandler;
import com.dorlatra.lanterio.mobile.android.network.NetworkWorker;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the single click listener for every tile, label and the plan panel; onClick tells them
 * apart by comparing the clicked view with the bound fields.
 */
public class DashboardFragment extends BaseFragment implements View.OnClickListener {

	private static final String tag = "DashboardFragment";
    private ViewGroup mRootView;
    private ViewPager pager;
    private PagerAdapter mPagerAdapter;
	private LinearLayout llViewPagerPointer;
    /**
     * Process-wide state from Global.getInstance(), assigned in onCreateView; the user,
     * lanterioUser, the availability flags and the plan-purchased flag are all read and written
     * through it.
     */
    private Global global;
    private ImageView ivWorkout, ivDietPlan, ivUpdateWeight, ivProfile, ivMyTracks, ivLanterioProgram;
	private LGMTextView tvUsername, tvPlanName, tvPlanWeek, tvPlanExpires, tvPlanRenew;
    private LGMTextView tvWorkOut, tvDietPlan, tvUpdateWeight, tvProfile, tvMyTracks, tvLanterioProgram;
    /**
     * Copied from global.user in onViewCreated and null until then; loadProfile calls getId() on
     * it, so it must be set before that method runs.
     */
    private UserModel user;
    /**
     * Filled by loadProfile and then stored as global.lanterioUser, so after one successful load
     * both refer to the same object, and the next load writes into that shared object field by
     * field before its assignment line runs.
     */
    private LanteRioUser fhUser = new LanteRioUser();
	/**
	 * Image paths handed to ImageAdapter; built in the same loop as sliderList, so index i in both
	 * lists comes from the same sliderdata entry.
	 */
	private ArrayList<String> sliders = new ArrayList<String>();
	/**
	 * Slider entries with link type and optional pid, looked up by page index in the pager click
	 * listener and in processSlider.
	 */
	private ArrayList<SliderModel> sliderList = new ArrayList<SliderModel>();
	private AlertDialog alertDialog;
	/**
	 * One indicator image per slider page, in page order; rebuilt by loadSliderPointers and
	 * restyled by onPageSelected.
	 */
	private ArrayList<ImageView> ivPointers = new ArrayList<ImageView>();
	private int NUM_PAGES = 0;
	private Bitmap bm;
	/**
	 * Last page reported by onPageSelected, starting at 0; the pager click listener uses it as the
	 * index into sliderList.
	 */
	private int sliderPosition = 0;
	private ArrayList<WorkoutModel> workouts = new ArrayList<WorkoutModel>();
	private ProgressDialog pDialog;
    private RelativeLayout rlPlanDetails;
	
	@Override
	protected int getLayoutId() {
		return R.layout.dashboard_fragment;
	}

	@Override
	protected void initializeComponents() {

	}
	
	@Override
	protected boolean loadContent() {
        // Query parameters for the slider request: the API key always, the user id only when user
        // has already been set.
        HashMap<String, String> sliderData = new HashMap<String, String>();
        sliderData.put("key", AppHelper.getProperty("APP.API.KEY"));
        if (user != null) {
            sliderData.put("uid", user.getId());
        }
        JSONObject json = new JSONObject();
        // Without a connection no request is sent and only a toast appears.
        if(AppHelper.isConnectedToInternet(getActivity().getApplicationContext())) {
            NetworkQueueHandler.initContext(getActivity().getApplicationContext());
            NetworkWorker.authGet(getActivity().getApplicationContext(), AppHelper.getProperty("APP.API.SLIDER"), "Slider", sliderData, json, new Response.Listener<JSONObject>() {

                @Override
                public void onResponse(JSONObject response) {

                    try {
                        // api_success is required; if it is absent getBoolean throws and the catch
                        // below leaves both slider lists as they were.
                        Boolean api_success = response.getBoolean("api_success");
                        // sliderList is replaced before api_success is checked, so a false result
                        // leaves it empty while sliders keeps its previous paths.
                        sliderList = new ArrayList<SliderModel>();
                        if(api_success){

                            JSONArray sliderJson = response.getJSONArray("sliderdata");

                            // A fresh list each time, so paths from an earlier load are not kept;
                            // setSliderAdapter hands this new instance to ImageAdapter.
                            sliders = new ArrayList<String>();
                            for(int i = 0 ; i < sliderJson.length() ; i ++){

                                SliderModel sm = new SliderModel();
                                JSONObject jsonobject = sliderJson.getJSONObject(i);
                                // imgpath and linktype are required in every entry; getString
                                // throws when either key is absent, which ends the loop early.
                                String ipath = jsonobject.getString("imgpath");
                                String ltype = jsonobject.getString("linktype");

                                sliders.add(ipath);

                                sm.setImgpath(ipath);
                                sm.setLinktype(ltype);
                                // pid is optional: an absent key or a JSON null leaves the model's
                                // default pid.
                                if(jsonobject.isNull("pid") != true)
                                    sm.setPid(jsonobject.getInt("pid"));

                                sliderList.add(sm);

                            }

                            // Rebuilds the pager adapter and indicator row from the new sliders
                            // list before completion is reported.
                            setSliderAdapter();
                            notifyContentLoaded();
                        }else if(getActivity() != null){
                            // A screen the user has already left shows no message.
                            Toast.makeText(getActivity().getApplicationContext(), "No information available" , Toast.LENGTH_SHORT).show();
                        }
                    } catch (JSONException e) {
                        // Parse failures are only printed; the pager keeps its old adapter while
                        // sliders and sliderList may already hold new, partial entries.
                        e.printStackTrace();
                    }
                }
            }, new Response.ErrorListener() {

                @Override
                public void onErrorResponse(VolleyError error) {
                    // Network errors are only logged; the pager keeps whatever adapter it had.
                    Log.i(tag, error.toString());
                }
            });

        } else {
            Toast.makeText(getActivity().getApplicationContext(), "Please check your internet connection." , Toast.LENGTH_SHORT).show();
        }
		
		// Returns true whether or not a request was sent; the slider result is applied later by
		// the response listener.
		return true;

	}

	@Override
	protected void bindViews() {
        // pager is looked up first because setSliderAdapter on the next line sets its adapter and
        // listeners.
        pager = (ViewPager) mRootView.findViewById(R.id.pager);
        // On a first binding sliders is still the empty list from its declaration and
        // llViewPagerPointer is only found on the next line, so loadSliderPointers gets a count of
        // 0 and adds no indicator.
        setSliderAdapter();
		llViewPagerPointer = (LinearLayout) mRootView.findViewById(R.id.llViewPagerPointer);
        ivWorkout = (ImageView) mRootView.findViewById(R.id.ivWorkout);
        tvWorkOut = (LGMTextView) mRootView.findViewById(R.id.tvWorkOut);
        ivDietPlan = (ImageView) mRootView.findViewById(R.id.ivDietPlan);
        tvDietPlan = (LGMTextView) mRootView.findViewById(R.id.tvDietPlan);
        ivUpdateWeight = (ImageView) mRootView.findViewById(R.id.ivUpdateWeight);
        tvUpdateWeight = (LGMTextView) mRootView.findViewById(R.id.tvUpdateWeight);
        ivProfile = (ImageView) mRootView.findViewById(R.id.ivProfile);
        tvProfile = (LGMTextView) mRootView.findViewById(R.id.tvProfile);
        ivMyTracks = (ImageView) mRootView.findViewById(R.id.ivMyTracks);
        tvMyTracks = (LGMTextView) mRootView.findViewById(R.id.tvMyTracks);
        ivLanterioProgram = (ImageView) mRootView.findViewById(R.id.ivLanterioProgram);
        tvLanterioProgram = (LGMTextView) mRootView.findViewById(R.id.tvLanterioProgram);
        tvUsername = (LGMTextView) mRootView.findViewById(R.id.tvUsername);
		rlPlanDetails = (RelativeLayout) mRootView.findViewById(R.id.rlPlanDetails);
		tvPlanExpires = (LGMTextView) mRootView.findViewById(R.id.tvPlanExpires);
		tvPlanRenew = (LGMTextView) mRootView.findViewById(R.id.tvPlanRenew);
        tvPlanName = (LGMTextView) mRootView.findViewById(R.id.tvPlanName);
        tvPlanWeek = (LGMTextView) mRootView.findViewById(R.id.tvPlanWeek);

        // Each tile image and its label, plus the renew label and the plan panel, share this
        // fragment as listener so onClick can route them.
        ivWorkout.setOnClickListener(this);
        tvWorkOut.setOnClickListener(this);
        ivDietPlan.setOnClickListener(this);
        tvDietPlan.setOnClickListener(this);
        ivUpdateWeight.setOnClickListener(this);
        tvUpdateWeight.setOnClickListener(this);
        ivProfile.setOnClickListener(this);
        tvProfile.setOnClickListener(this);
        ivMyTracks.setOnClickListener(this);
        tvMyTracks.setOnClickListener(this);
        ivLanterioProgram.setOnClickListener(this);
        tvLanterioProgram.setOnClickListener(this);
        tvPlanRenew.setOnClickListener(this);
        rlPlanDetails.setOnClickListener(this);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {		
		// attachToRoot is false because the fragment framework adds the returned view to container
		// itself.
		mRootView = (ViewGroup) inflater.inflate(getLayoutId(), container , false);
        // global is assigned here so it is ready when onViewCreated reads the user and flags from
        // it.
        global = Global.getInstance();			
		bindViews();
        ((BaseActivity)getActivity()).getActionBarHelper().updateActionBarColor(new ColorDrawable(Color.WHITE), true, " ");
		return mRootView;
	}


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
	    ((BaseActivity) getActivity()).sendMessage("On", "Home screen", "DashboardFragment");
        // Taken from global once per view creation; when global holds no user this stays null,
        // which selects the no-plan panel further down.
        user =  global.user;
        // Availability flags are only raised here: a true value is copied into global, while a
        // false value leaves whatever global already held. lanterioUser is checked after user, so
        // either source can raise a flag.
        if(user != null) {
            if(user.isWorkoutAvailable()) {
                global.isWorkoutAvailable = user.isWorkoutAvailable();
            }

            if(user.isDietAvailable()) {
                global.isDietAvailable = user.isDietAvailable();
            }
        }

	    if(global.lanterioUser != null) {
		    if(global.lanterioUser.isWorkoutAvailable()) {
			    global.isWorkoutAvailable = global.lanterioUser.isWorkoutAvailable();
		    }

		    if(global.lanterioUser.isDietAvailable()) {
			    global.isDietAvailable = global.lanterioUser.isDietAvailable();
		    }
	    }


	    if(user != null){
		    String uname = user.getFname();
		    // The name comes from user's first name first, then from global.lanterioUser. An empty
		    // value or the text "null" counts as missing at both steps.
		    if((uname == null || uname.equalsIgnoreCase("null") || uname.length() == 0) && global.lanterioUser != null && global.lanterioUser.getName() != null && global.lanterioUser.getName().length() > 0 && !global.lanterioUser.getName().equalsIgnoreCase("null")) {
			    uname = global.lanterioUser.getName();
		    }

		    // When neither source yields a usable name, the greeting is just "Hi " with nothing
		    // after it.
		    if(uname != null && uname.length() != 0 && !uname.equalsIgnoreCase("null")) {
			    tvUsername.setText("Hi " + uname);
		    } else {
			    tvUsername.setText("Hi ");
		    }

		    // The full panel needs plan name, start date and end date all non-null and not the
		    // text "null"; otherwise the else branch shows the plan name as stored.
		    if(user.getPlanName() != null && !user.getPlanName().equalsIgnoreCase("null")
				    && user.getPlanStartDate() != null && !user.getPlanStartDate().equalsIgnoreCase("null")
				    && user.getPlanEndDate() != null && !user.getPlanEndDate().equalsIgnoreCase("null"))
		    {
			    // Drop the leading "... Months" / "... Weeks" part of the plan name
			    String name = user.getPlanName();
			    // "Months" is checked before "Weeks" and the cut falls after the first match. For
			    // "3 Months Weight Loss", "onths" starts at index 3, so pos is 8 and
			    // substring(8).trim() gives "Weight Loss"; "12 Weeks Plan" gives pos 4 + 4 = 8 and
			    // "Plan". A name with neither word is shown unchanged.
			    if(name.contains("onths")) {
				    int pos = name.indexOf("onths") + 5;
					name = name.substring(pos, name.length()).trim();
			    } else if (name.contains("eeks")) {
				    int pos = name.indexOf("eeks") + 4;
					name = name.substring(pos, name.length()).trim();
				}

			    // Duration covers the plan start to its end; a null or empty result leaves
			    // tvPlanWeek with its earlier text.
			    String duration = AppHelper.calculateDifferenceOfDate(user.getPlanStartDate(), user.getPlanEndDate(), "yyyy-MM-dd hh:mm:sss");
			    tvPlanName.setText(name);
			    if(duration != null && duration.length() > 0) {
				    tvPlanWeek.setText("Duration : " + duration);
			    }

			    // Today is taken at midnight, so a plan ending at any later time today still
			    // counts as running.
			    long today = AppHelper.getDateFromString(AppHelper.getTodaysDate() + " 00:00:00").getTime();
			    long expiryDate = AppHelper.getDateFromString(user.getPlanEndDate()).getTime();

			    Log.i(tag, "Todays Date : " + AppHelper.getTodaysDate() + " End Date : " + user.getPlanEndDate());
			    // An end time equal to today's midnight falls into the expired branch; there the
			    // arguments are swapped so the difference runs from the end date to today and
			    // reads as "Expired ... ago".
			    if(today < expiryDate) {
				    String expires = AppHelper.calculateDifferenceOfDate(AppHelper.getTodaysDate() + " 00:00:00", user.getPlanEndDate(), "yyyy-MM-dd hh:mm:sss");
				    if(expires != null && expires.length() > 0) {
					    tvPlanExpires.setText("Expires in " + expires);
				    }
			    } else {
				    String expires = AppHelper.calculateDifferenceOfDate(user.getPlanEndDate(), AppHelper.getTodaysDate() + " 00:00:00", "yyyy-MM-dd hh:mm:sss");
				    if(expires != null && expires.length() > 0) {
					    tvPlanExpires.setText("Expired " + expires + " ago");
				    }
			    }

			    rlPlanDetails.setVisibility(View.VISIBLE);
		    } else {
			    // The panel is visible in all three branches; here only the stored plan name is
			    // set and the duration and expiry labels are not touched.
			    rlPlanDetails.setVisibility(View.VISIBLE);
			    tvPlanName.setText(user.getPlanName());
		    }
	    } else {
		    rlPlanDetails.setVisibility(View.VISIBLE);
		    // Cleared so no duration text shows beside the no-plan message.
		    tvPlanWeek.setText("");
		    // onClick compares the panel text with this exact string to send a panel tap to
		    // HowThisWorksFragment, so both strings must change together.
		    tvPlanName.setText("No Plan Currently. Take the Tour. Sign Up Now");
	    }

        // The purchase flag is consumed once: it is cleared before loadProfile runs, so later view
        // creations do not refresh again unless it is set anew. loadProfile dereferences user, so
        // this path relies on global.user being set whenever the flag is.
        if(global.isPlanPurchased) {
            global.isPlanPurchased = false;
            loadProfile();
        }
    }

	/**
	 * Only a link type of "product", compared ignoring case, opens the programs list with a purple
	 * action bar; any other type, a null type, an empty list or a position at or past the list
	 * size does nothing. Unlike the pager click listener, position 0 is accepted here.
	 */
	public void processSlider(int position) {
		if(sliderList != null && sliderList.size() > 0 && position < sliderList.size() ) {
			SliderModel sm = sliderList.get(position);
			if(sm.getLinktype() != null) {
				Log.i(tag, "Linktype : " + sm.getLinktype() + " Position : " + position);
				if (sm.getLinktype().equalsIgnoreCase("product")) {
					LanterioProgramsFragment programsFragement = new LanterioProgramsFragment();
					((BaseActivity) getActivity()).pushFragment(programsFragement);
					((BaseActivity) getActivity()).getActionBarHelper().updateActionBarColor(new ColorDrawable(Color.parseColor("#8f39c5")), false, "LanteRio Programs");
				}
			}
		}
	}

    /**
     * Installs a new ImageAdapter over the current sliders list, rebuilds the indicators for the
     * pager's current item and registers the page, touch and click listeners again. Nothing
     * happens once the activity is gone or finishing, so a slider response arriving after the
     * screen was left leaves the pager untouched.
     */
    private void setSliderAdapter() {
        if(getActivity() != null && !getActivity().isFinishing()) {
            ImageAdapter adapter = new ImageAdapter(getActivity(), sliders, "dashboard");
            pager.setAdapter(adapter);
	        loadSliderPointers(sliders.size(), pager.getCurrentItem());
            pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                public void onPageScrollStateChanged(int pos) {

                }

                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                }

                @Override
                public void onPageSelected(int pos) {
	                // sliderPosition is kept for the click listener; every indicator is then
	                // redrawn, active only at the selected index.
	                sliderPosition = pos;
	                for(int i = 0 ; i < ivPointers.size() ; i ++) {
		                if(pos == i) {
			                ivPointers.get(i).setImageDrawable(getActivity().getResources().getDrawable(R.drawable.slider_active));
		                } else {
			                ivPointers.get(i).setImageDrawable(getActivity().getResources().getDrawable(R.drawable.slider_normal));
		                }
	                }
                }
            });

	        // A touch that ends without movement counts as a click on the pager
	        pager.setOnTouchListener(new View.OnTouchListener() {
		        // Set by any ACTION_MOVE between a down and an up, however small; reset on each
		        // ACTION_DOWN so every gesture starts clean.
		        private boolean moved;

		        @Override
		        public boolean onTouch(View view, MotionEvent motionEvent) {
			        if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
				        moved = false;
			        }

			        if (motionEvent.getAction() == MotionEvent.ACTION_MOVE) {
				        moved = true;
			        }

			        if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
				        if (!moved) {
					        view.performClick();
				        }
			        }
			        // The event is never consumed, so the ViewPager still receives every touch and
			        // swiping keeps working alongside the click detection.
			        return false;
		        }
	        });
	        pager.setOnClickListener(new View.OnClickListener() {
		        @Override
		        public void onClick(View v) {
			        // A tap while the first slide (sliderPosition 0) is selected opens nothing;
			        // other slides navigate only for link type "product". The size check covers a
			        // sliderList shorter than the pages shown.
			        if(sliderPosition != 0 && sliderList != null && sliderPosition < sliderList.size()) {
				        SliderModel sm = sliderList.get(sliderPosition);
				        if (sm.getLinktype() != null) {
					        if (sm.getLinktype().equalsIgnoreCase("product")) {
						        LanterioProgramsFragment programsFragement = new LanterioProgramsFragment();
						        ((BaseActivity) getActivity()).pushFragment(programsFragement);
						        ((BaseActivity) getActivity()).getActionBarHelper().updateActionBarColor(new ColorDrawable(Color.parseColor("#8f39c5")), false, "LanteRio Programs");
					        }
				        }
			        }
		        }
	        });
        }
    }

	/**
	 * Replaces the indicator row with count images, each 20 dp wide and 5 dp high with a 2 dp
	 * right margin, and marks currentPos as active. For count 3 and currentPos 0 the row reads
	 * active, normal, normal; a count of 0 clears any existing row and leaves ivPointers empty.
	 */
	private void loadSliderPointers(int count, int currentPos) {
		if(llViewPagerPointer != null && llViewPagerPointer.getChildCount() > 0) {
			llViewPagerPointer.removeAllViews();
		}
		ivPointers = new ArrayList<ImageView>();
		for(int i = 0 ; i < count ; i++) {
			ImageView iv = new ImageView(getActivity());
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams((int)AppHelper.convertDpToPixel(20, getActivity()), (int)AppHelper.convertDpToPixel(5, getActivity()));
			lp.rightMargin = (int)AppHelper.convertDpToPixel(2, getActivity());
			iv.setLayoutParams(lp);
			// FIT_XY stretches each drawable to fill exactly the 20 by 5 dp box set above.
			iv.setScaleType(ImageView.ScaleType.FIT_XY);
			if(currentPos == i) {
				iv.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.slider_active));
			} else {
				iv.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.slider_normal));
			}
			ivPointers.add(iv);
			llViewPagerPointer.addView(iv);
		}
	}
	
	/**
	 * Dismisses pDialog only while it is showing and the activity is alive, so the network
	 * callbacks can call it whether or not a dialog was ever shown.
	 */
	private void hideDialog() {
		if(pDialog != null && pDialog.isShowing() && getActivity()!=null && !getActivity().isFinishing()) {
			pDialog.dismiss();
		}
	}

    /**
     * Weight, tracks, program and renew taps reach the last branch, which leaves the choice of
     * screen to the activity by view id.
     */
    @Override
    public void onClick(View v) {

        // Every tap is gated on connectivity; offline, nothing navigates and only a toast is
        // shown.
        if(AppHelper.isConnectedToInternet(getActivity().getApplicationContext())) {
			// The plan panel leads to the how-it-works screen while it shows the no-plan text from
			// onViewCreated; otherwise the activity picks the screen from the panel's view id.
			if(rlPlanDetails == v) {
				if(tvPlanName.getText().toString().equalsIgnoreCase("No Plan Currently. Take the Tour. Sign Up Now")) {
					HowThisWorksFragment fragment = new HowThisWorksFragment();
					((BaseActivity) getActivity()).getActionBarHelper().updateActionBarColor(new ColorDrawable(Color.parseColor("#32b9eb")), false, "How It Works");
					((BaseActivity) getActivity()).pushFragment(fragment);
				} else {
					((BaseActivity) getActivity()).handleFragment(v.getId());
				}
			} else if( ivWorkout == v || tvWorkOut == v) {
                ((BaseActivity) getActivity()).handleFragment(v.getId());
            } else if(ivDietPlan == v || tvDietPlan == v){
                ((BaseActivity) getActivity()).handleFragment(v.getId());
            } else if(ivProfile == v || tvProfile == v) {
				// Profile is blocked only when user_register_complete parses to 0; a null user or
				// a null value goes straight through. The value must be numeric text, because
				// Integer.parseInt throws NumberFormatException on anything else.
				if(user != null && user.getUserRegisterComplete() != null && Integer.parseInt(user.getUserRegisterComplete()) == 0) {
					showDialog("Please signup for a LanteRio Program");
				} else {
					((BaseActivity) getActivity()).handleFragment(v.getId());
				}
			} else {
				((BaseActivity) getActivity()).handleFragment(v.getId());
			}
        } else {
            Toast.makeText(getActivity(), "Please check your internet connection." , Toast.LENGTH_SHORT).show();
        }

    }

	/**
	 * The dialog cannot be cancelled by back or outside taps, so the user must choose Select Plan,
	 * which opens the programs list, or Later, which just closes it.
	 */
	public void showDialog(String message) {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
		alertDialogBuilder.setTitle("LanteRio");
		alertDialogBuilder.setMessage(message).setCancelable(false).setPositiveButton("Select Plan", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				LanterioProgramsFragment programsFragement = new LanterioProgramsFragment();
				((BaseActivity) getActivity()).pushFragment(programsFragement);
				((BaseActivity) getActivity()).getActionBarHelper().updateActionBarColor(new ColorDrawable(Color.parseColor("#8f39c5")), false, "LanteRio Programs");
			}
		}).setNegativeButton("Later", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});

		// Each call builds and shows a new dialog and replaces the reference kept in alertDialog.
		alertDialog = alertDialogBuilder.create();
		alertDialog.show();
	}

    /**
     * Fetches the profile and copies credit points, plan activation time and availability into
     * user, fhUser and global, then the core details and weight history into fhUser. user must be
     * non-null, as its id is the uid parameter and also the key into core_details and
     * weight_details.
     */
    private void loadProfile() {
        HashMap<String, String> userProfileData = new HashMap<String, String>();
        userProfileData.put("key", AppHelper.getProperty("APP.API.KEY"));
        userProfileData.put("uid", user.getId());
        JSONObject json = new JSONObject();
        // Offline, no request is sent and only a toast is shown.
        if(AppHelper.isConnectedToInternet(getActivity())) {
            NetworkQueueHandler.initContext(getActivity());
            NetworkWorker.authGet(getActivity().getApplicationContext(), AppHelper.getProperty("APP.API.PROFILE"), "UserProfile", userProfileData, json, new Response.Listener<JSONObject>() {

                @Override
                public void onResponse(JSONObject response) {
                    // The dialog is closed before parsing starts, so it goes away on every
                    // response, including ones that fail to parse.
                    hideDialog();

                    try {
                        Boolean api_success = response.getBoolean("api_success");
                        // error_reason is read before api_success is acted on, so a response
                        // without an error_reason array throws here and nothing is updated, even
                        // when api_success is true.
                        JSONArray error_reason = response.getJSONArray("error_reason");

                        if(api_success){
	                        // The top-level fields and both availability flags are written to user
	                        // and global before the nested userdata is parsed. If a later nested
	                        // lookup throws, those earlier updates stay, but global.lanterioUser is
	                        // not replaced.
	                        fhUser.setCreditPoints(response.getInt("credit_points"));
	                        fhUser.setPlanActivateTime(response.getString("plan_activate_time"));
	                        fhUser.setReferralSharedText(response.getString("referral_shared_txt"));
	                        fhUser.setRenewClient(response.getInt("is_renew_client"));
                            user.setCreditPoints(fhUser.getCreditPoints());
                            user.setPlanActivateTime(fhUser.getPlanActivateTime());
                            // Availability arrives as text and only "1" (case ignored) enables it;
                            // any other value, "0" included, disables it in fhUser, user and
                            // global alike. Unlike onViewCreated, this path can lower the global
                            // flags.
                            if(response.getString("is_workout_available").equalsIgnoreCase("1")) {
                                fhUser.setWorkoutAvailable(true);
                                user.setWorkoutAvailable(true);
                                global.isWorkoutAvailable = true;
                            } else {
                                fhUser.setWorkoutAvailable(false);
                                user.setWorkoutAvailable(false);
                                global.isWorkoutAvailable = false;
                            }

	                        String dietAvailable = response.getString("is_diet_available");
                            if(dietAvailable.equalsIgnoreCase("1")) {
                                fhUser.setDietAvailable(true);
                                user.setDietAvailable(true);
                                global.isDietAvailable = true;
                            } else {
                                fhUser.setDietAvailable(false);
                                user.setDietAvailable(false);
                                global.isDietAvailable = false;
                            }
                            global.user = user;

	                        JSONObject userData = response.getJSONObject("userdata");
                            JSONObject coreData = userData.getJSONObject("core_details");
                            JSONObject weightData = userData.getJSONObject("weight_details");
                            // core_details is an object keyed by user id, so the entry for this
                            // user is found by user.getId() rather than by position.
                            JSONObject lanterioUser = coreData.getJSONObject(user.getId());
	                        fhUser.setUserId(lanterioUser.getString("user_id"));
	                        fhUser.setUserEmail(lanterioUser.getString("user_email"));
	                        fhUser.setUserPassword(lanterioUser.getString("user_password"));
	                        fhUser.setUserGroup(lanterioUser.getString("user_group"));
	                        fhUser.setUserSignupActivity(lanterioUser.getString("user_signup_activity"));
	                        fhUser.setLanterioUser(lanterioUser.getString("lanterio_user"));
	                        fhUser.setFirstName(lanterioUser.getString("first_name"));
	                        fhUser.setLastName(lanterioUser.getString("last_name"));
	                        fhUser.setGender(lanterioUser.getString("gender"));
	                        fhUser.setHeight(lanterioUser.getString("height"));
	                        fhUser.setUserNumber(lanterioUser.getString("user_number"));
	                        fhUser.setUserDob(lanterioUser.getString("user_dob"));
	                        fhUser.setCuisine(lanterioUser.getString("cuisine"));
	                        fhUser.setFoodWeakness(lanterioUser.getString("food_weakness"));
	                        fhUser.setEatingStyle(lanterioUser.getString("eating_style"));
	                        fhUser.setExerciseLevel(lanterioUser.getString("exercise_level"));
	                        fhUser.setChallenge(lanterioUser.getString("challenge"));
	                        fhUser.setFoodPreference(lanterioUser.getString("food_peference"));
	                        fhUser.setFoodConvenience(lanterioUser.getString("food_convenience"));
	                        fhUser.setExerciseType(lanterioUser.getString("exercise_type"));
	                        fhUser.setActivityLevel(lanterioUser.getString("activity_level"));
	                        fhUser.setUserUseWeightCalorie(lanterioUser.getString("user_use_weight_calorie"));
	                        fhUser.setUserCalorieGroup(lanterioUser.getString("user_calorie_group"));
	                        fhUser.setCity(lanterioUser.getString("city"));
	                        fhUser.setState(lanterioUser.getString("state"));
	                        fhUser.setCountry(lanterioUser.getString("country"));
	                        fhUser.setFoodAllergies(lanterioUser.getString("food_allergies"));
	                        fhUser.setTargetWeight(lanterioUser.getString("target_weight"));
	                        fhUser.setInitialLoginTime(lanterioUser.getString("initial_login_time"));
	                        fhUser.setSignupReason(lanterioUser.getString("signup_reason"));
	                        fhUser.setPreferredCommunicationMedium(lanterioUser.getString("preferred_communication_medium"));
	                        fhUser.setPreferredCommunicationTime(lanterioUser.getString("preferred_communication_time"));
	                        fhUser.setWelcomeEmailSent(lanterioUser.getString("welcome_email_sent"));
	                        fhUser.setGuidelineEmailSent(lanterioUser.getString("guideline_email_sent"));
	                        fhUser.setUserSmsEnable(lanterioUser.getString("user_sms_enable"));
	                        fhUser.setUserDietPlanMail(lanterioUser.getString("user_diet_plan_mail"));
	                        fhUser.setNewsletterSubscriptionStatus(lanterioUser.getString("newsletter_subscription_status"));
	                        fhUser.setUserExtra(lanterioUser.getString("user_extra"));
	                        fhUser.setUserMeals(lanterioUser.getString("user_meals"));
	                        fhUser.setPostWorkout(lanterioUser.getString("post_workout"));
	                        fhUser.setExerciseDays(lanterioUser.getString("exercise_days"));
	                        fhUser.setMealDays(lanterioUser.getString("meal_days"));
	                        fhUser.setPlanSeason(lanterioUser.getString("plan_season"));
	                        fhUser.setDeviceId(lanterioUser.getString("device_id"));
	                        fhUser.setTimezone(lanterioUser.getString("timezone"));
	                        fhUser.setUserRegistrationComplete(lanterioUser.getString("user_register_complete"));
	                        fhUser.setWorkoutRegistrationComplete(lanterioUser.getString("workout_registration_complete"));
	                        // Every core field is required; one absent key throws, and fhUser
	                        // keeps only the fields set before it.
	                        fhUser.setDietRegistrationComplete(lanterioUser.getString("diet_registration_complete"));

	                        ArrayList<Date> dateList = new ArrayList<Date>();
                            // weight_details is keyed by user id as well; tw gets one slot per
                            // entry, so index i matches the order of the JSON array.
                            JSONArray weightArray = weightData.getJSONArray(user.getId());
                            TrackWeight tw[] = new TrackWeight[weightArray.length()];
                            for(int i = 0 ; i < weightArray.length() ; i++) {
                                JSONObject wData = weightArray.getJSONObject(i);
                                TrackWeight t = new TrackWeight();
                                t.setWeightTrackId(wData.getString("weight_track_id"));
                                t.setUserId(wData.getString("user_id"));
                                t.setUserWeight(wData.getString("user_weight"));
                                t.setTrackDate(wData.getString("track_date"));
                                tw[i] = t;
	                            // Each track_date goes through AppHelper.getDateFromString and is
	                            // collected in dateList in response order.
	                            dateList.add(AppHelper.getDateFromString(t.getTrackDate()));
                            }
                            fhUser.setWeightDetails(tw);

	                        // global.lanterioUser is swapped in only after every core and weight
	                        // field has parsed without an exception.
	                        global.lanterioUser = fhUser;
	                        global.user = user;
	                        Collections.sort(dateList);
                        }else{
                            // With api_success false nothing is updated; only error_reason is
                            // logged.
                            Log.e(tag, "Some error occurred"+error_reason.toString());
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }, new Response.ErrorListener() {

                @Override
                public void onErrorResponse(VolleyError error) {
                    // On a network error the profile stays as it was; only a log line and the
                    // dialog dismissal follow.
                    Log.i(tag, error.toString());
                    hideDialog();
                }
            });
        } else {
            Toast.makeText(getActivity(), "Please check your internet connection." , Toast.LENGTH_SHORT).show();
        }
    }

	@Override
	public void onResume() {
		super.onResume();
		// Analytics go out only while the activity is alive and has a tracker; each resume sends
		// through AppHelper.sendAnalytics and then names the screen and sends an event built here.
		if(getActivity()!=null && !getActivity().isFinishing() && ((BaseActivity)getActivity()).getAppTracker() != null){
			AppHelper.sendAnalytics(((BaseActivity)getActivity()).getAppTracker(), this.getClass().getName(), "Dashboard", "On", "Dashboard");
			((BaseActivity)getActivity()).getAppTracker().setScreenName(this.getClass().getName());
			((BaseActivity)getActivity()).getAppTracker().send(new HitBuilders.EventBuilder().setAction("On").setLabel("Dashboard Screen").setCategory("Dashboard").build());
		}
	}
}
