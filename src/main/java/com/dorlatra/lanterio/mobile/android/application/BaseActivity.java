/*
 * Hosts the app's screens as fragments in one activity: a drawer layout with a custom action bar
 * frames a content view, pushFragment and popFragment swap fragments in it, and a back-stack
 * listener restyles the action bar and sets the shared text-to-speech flag for whichever fragment
 * ends up on top. Clicks forwarded from fragments reach handleFragment, which gates workout and
 * diet access on connectivity and on the availability flags that authenticate stores in the Global
 * singleton, then pushes the matching screen or shows a dialog. Analytics use a tracker fetched by
 * a background task started in onCreate, so tracking calls made before it arrives are skipped.
 * When the location client connects, the last fix is copied into Global and reverse-geocoded off
 * the main thread into Global.address.
 */
package com.dorlatra.lanterio.mobile.android.application;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.lanterio.app.R;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.gson.Gson;
import com.dorlatra.lanterio.mobile.android.LGMViews.CustomDrawerLayout;
import com.dorlatra.lanterio.mobile.android.LGMViews.LGMLoadingFrameLayout;
import com.dorlatra.lanterio.mobile.android.fragment.BaseFragment;
import com.dorlatra.lanterio.mobile.android.fragment.ChangeAvatarFragment;
import com.dorlatra.lanterio.mobile.android.fragment.ChangePasswordFragment;
import com.dorlatra.lanterio.mobile.android.fragment.CoachFragment;
import com.dorlatra.lanterio.mobile.android.fragment.CompleteDietProfileFragment;
import com.dorlatra.lanterio.mobile.android.fragment.CompleteWorkoutProfileFragment;
import com.dorlatra.lanterio.mobile.android.fragment.DashboardFragment;
import com.dorlatra.lanterio.mobile.android.fragment.DietPlanFragment;
import com.dorlatra.lanterio.mobile.android.fragment.ExerciseGifFragment;
import com.dorlatra.lanterio.mobile.android.fragment.LanterioProgramsFragment;
import com.dorlatra.lanterio.mobile.android.fragment.HowThisWorksFragment;
import com.dorlatra.lanterio.mobile.android.fragment.PlanCompleteDietProfileFragment;
import com.dorlatra.lanterio.mobile.android.fragment.PlanCompleteWorkoutProfileFragment;
import com.dorlatra.lanterio.mobile.android.fragment.ProfileFragment;
import com.dorlatra.lanterio.mobile.android.fragment.SelectPlanFragment;
import com.dorlatra.lanterio.mobile.android.fragment.UpdateWeightFragment;
import com.dorlatra.lanterio.mobile.android.fragment.WebViewFragment;
import com.dorlatra.lanterio.mobile.android.fragment.WorkoutCongratulationFragment;
import com.dorlatra.lanterio.mobile.android.fragment.WorkoutMainFragment;
import com.dorlatra.lanterio.mobile.android.fragment.WorkoutPerformFragment;
import com.dorlatra.lanterio.mobile.android.global.Global;
import com.dorlatra.lanterio.mobile.android.handler.TTSHandler;
import com.dorlatra.lanterio.mobile.android.helper.ActionBarHelper;
import com.dorlatra.lanterio.mobile.android.helper.AppHelper;
import com.dorlatra.lanterio.mobile.android.model.LanteRioUser;
import com.dorlatra.lanterio.mobile.android.model.UserModel;
import com.dorlatra.lanterio.mobile.android.network.NetworkQueueHandler;
import com.dorlatra.lanterio.mobile.android.network.NetworkWorker;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Besides being the fragment host, the activity is the weight-picker callback target and the
 * listener for location-client connection events and location updates.
 */
public class BaseActivity extends FragmentActivity  implements UpdateWeightFragment.WeightSelectedListener, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener {
	
	/**
	 * Progress dialog shared by loadHomeFragment and the weight update; hideDialog dismisses
	 * whichever one is current.
	 */
	private ProgressDialog pDialog;
	/**
	 * Process-wide state shared with the fragments: TTS flag, login credentials, user model, plan
	 * availability, location and address.
	 */
	private Global GLOBAL_INSTANCE = Global.getInstance();
	private static final String tag = "BaseActivity";
	/**
	 * Cached by contentLayoutId on first use so the content container is looked up only once.
	 */
	private LGMLoadingFrameLayout mMainLayout;
	/**
	 * Both user fields are refreshed from Global before navigation decisions, so they mirror what
	 * the last successful login stored.
	 */
	private UserModel user = new UserModel();
	private LanteRioUser fhUser = new LanteRioUser();
	/**
	 * Main-thread handler used to defer fragment pushes until the current click has finished being
	 * handled.
	 */
	private Handler handler = new Handler();
    private CustomDrawerLayout drawer;
    private ActionBarDrawerToggle actionbartoggle;
    private ActionBarHelper actionBarHelper;
    private ActionBar actionBar;
    private GoogleApiClient mGoogleApiClient;
    private Location mLocation;
    private LocationRequest mLocationRequest;
    /**
     * Consulted by onConnected and the start/stop location methods; it is not assigned anywhere in
     * this class.
     */
    private boolean mRequestingLocationUpdates;
    private Location mLastLocation;
    
    /**
     * Holds only the dialog built by showDialog; the other dialogs use local variables with the
     * same name.
     */
    private AlertDialog alertDialog;
    
    // Google analytics tracking variable
    private Tracker appTracker;
    /**
     * Assigned in onCreate before loadHomeFragment, which calls app.sendMessage, and read by the
     * tracker task's background work.
     */
    private MainApplication app;
    /**
     * Created lazily in onResume or manuallySetTTS when TTS is enabled, and released in onStop.
     */
    private TTSHandler ttsHandler;
    
    public TTSHandler getTtsHandler() {
		return ttsHandler;
	}

    @Override
    protected void onStart() {
		// Cleared here so onResume, which runs after onStart, decides from the top fragment
		// whether speech is needed.
		GLOBAL_INSTANCE.isTTSEnabled = false;
		
		// Start Analytics
    	GoogleAnalytics.getInstance(this).reportActivityStart(this);
    	
    	super.onStart();
	};
	
    @Override
	protected void onStop() {
    	// Speech resources are released only when the flag was on, i.e. a workout screen was
    	// active when the activity stopped.
    	if(!GLOBAL_INSTANCE.isTTSEnabled) {
    		//If Speaker cleanup not required.
    	} else {
    		if(ttsHandler != null) {
    			ttsHandler.clearTTSReference();
    		}
    	}
    	
    	//End Analytics
    	GoogleAnalytics.getInstance(this).reportActivityStop(this);
    	
    	// Global teardown runs on every stop, not only on exit, so state it clears must be rebuilt
    	// when the user returns.
    	Global.onTerminate(getApplicationContext());
    	
    	System.gc();
    	
    	super.onStop();
		
	};
    
    @Override
	protected void onResume() {
    	
    	// Only the workout main and perform screens need speech; the handler is created once and
    	// reused, and initTTS is repeated on each resume.
    	if(getActiveFragment() != null && (getActiveFragment()  instanceof WorkoutMainFragment || getActiveFragment() instanceof WorkoutPerformFragment)) {
    		GLOBAL_INSTANCE.isTTSEnabled = true;
    	} else {
    		GLOBAL_INSTANCE.isTTSEnabled = false;
    	}
    	
    	if(GLOBAL_INSTANCE.isTTSEnabled) {
    		try{
    			if(ttsHandler == null) {
    				ttsHandler = new TTSHandler(this , Locale.US);
    			}
    			ttsHandler.initTTS();   		
    		} catch(ActivityNotFoundException an) {
    			an.printStackTrace();
    		}
    	}
    	
		super.onResume();
		
	};
	
	@Override
	protected void onPause() {
		
		super.onPause();
		
	};
	
    /**
     * Same initialisation as onResume, for callers that turn isTTSEnabled on after the activity
     * has already resumed.
     */
    public void manuallySetTTS() {
    	if(GLOBAL_INSTANCE.isTTSEnabled) {
    		try{
    			if(ttsHandler == null) {
    				ttsHandler = new TTSHandler(this , Locale.US);
    			}
    			ttsHandler.initTTS();   		
    		} catch(ActivityNotFoundException an) {
    			an.printStackTrace();
    		}
    	}
    }
    
	@Override
	public void onBackPressed() {
		
		// popFragment returns false when only the first back-stack entry is left, so the exit
		// prompt appears only on the home screen; a fragment that refuses to go back also consumes
		// the press.
		if(!(popFragment())) {
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
			alertDialogBuilder.setTitle("LanteRio");
			alertDialogBuilder.setMessage("Are you sure you want to close the app?")
				.setCancelable(false)
				.setPositiveButton("Yes",new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,int id) {
						
						sendMessage("Activity", "Closing the app", "");
						
						// On confirmation the analytics event is sent and Global is torn down
						// before the task is backgrounded and the process is killed, so nothing
						// after killProcess is expected to run.
						Global.onTerminate(getApplicationContext());
						
						// Move task to background instead of calling finish()
						moveTaskToBack(true);
						android.os.Process.killProcess(android.os.Process.myPid());
						System.exit(1);
					}
				  })
				.setNegativeButton("No",new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,int id) {
						dialog.cancel();
					}
				});
	 
				// create alert dialog
				AlertDialog alertDialog = alertDialogBuilder.create();
		 
				// show it
				alertDialog.show();
		}
	}
	
    /**
     * Order matters: initActionBar creates actionBarHelper and the back-stack listener, and app
     * must be set, before loadHomeFragment pushes fragments and restyles the bar.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_base);
        
        initActionBar();
        
        app = (MainApplication) getApplication();
        
        // The tracker is fetched off the main thread; until it is assigned, every tracking call
        // here sees a null tracker and sends nothing.
        new AsyncTrackerTask().execute();
        
        loadHomeFragment();
    }
    
    /**
     * Sends a screen view for the given label and an event for the given key and value.
     */
    public void sendMessage(String key,String value, String label) {
    	// Each part is sent only when its strings are non-empty; for example
    	// sendMessage("Activity", "Closing the app", "") skips the screen view and sends only the
    	// event.
    	if(!isFinishing() && appTracker != null) {
			if(label != null && label.length() > 0) {
				appTracker.setScreenName(label);
				appTracker.send(new HitBuilders.ScreenViewBuilder().build());
			}
			
			if(key != null && key.length() > 0 && value != null && value.length() > 0) {
				appTracker.send(new HitBuilders.EventBuilder()
		        .set(key, value).build());
			}
		}
    }

	/**
	 * Always pushes the dashboard first, then uses Global.loadPlans as a one-time redirect:
	 * "plans" or "profile" pushes that screen on top and resets the flag to "home" so later calls
	 * land on the dashboard only.
	 */
	public void loadHomeFragment() {
		
		app.sendMessage("On", "DashboardFragment", "Dashboard");
		
		DashboardFragment df = new DashboardFragment();
        pushFragment(df);
        user = GLOBAL_INSTANCE.user;
        fhUser = GLOBAL_INSTANCE.lanterioUser;
        
        if(GLOBAL_INSTANCE.loadPlans != null && GLOBAL_INSTANCE.loadPlans.equalsIgnoreCase("plans")) {
        	// Indeterminate progress dialog shown while the programs screen is pushed; it is
        	// dismissed by a delayed hideDialog one second later.
        	pDialog  = ProgressDialog.show(this, "", "Loading plans...", true);
        	
        	GLOBAL_INSTANCE.loadPlans = "home";

        	app.sendMessage("Navigate", "After registration to LanterioPrograms", "BaseActivity");
    		
			LanterioProgramsFragment programsFragement = new LanterioProgramsFragment();
			pushFragment(programsFragement);
			actionBarHelper.updateActionBarColor(new ColorDrawable(Color.parseColor("#8f39c5")), false, "LanteRio Programs");
			
			Handler h = new Handler();
			h.postDelayed(new Runnable() {

				@Override
				public void run() {
					hideDialog();
				}}, 1000);
			
        } else if(GLOBAL_INSTANCE.loadPlans != null && GLOBAL_INSTANCE.loadPlans.equalsIgnoreCase("profile")) {
        	GLOBAL_INSTANCE.loadPlans = "home";

        	ProfileFragment pf = new ProfileFragment();
            pushFragment(pf);
            actionBarHelper.updateActionBarColor(new ColorDrawable(Color.parseColor("#5B95A6")), false, "Profile");
        }
	}
    
    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only the TTS engine check result is handled, and only when speech is enabled and a
		// handler exists; other request codes are ignored here.
		if (GLOBAL_INSTANCE.isTTSEnabled && ttsHandler != null && requestCode == TTSHandler.MY_TTS_CODE_CHECK){
			ttsHandler.onActivityResultForTTS(requestCode, resultCode, data);
			System.out.println("TTS INITIALISED");
		}
	}

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
    	
    	
    	return super.onMenuItemSelected(featureId, item);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

    	
        return super.onOptionsItemSelected(item);
    }

    /**
     * Must run after setContentView, since it looks up the drawer and main layout views.
     */
    private void initActionBar() {
    	
        drawer = (CustomDrawerLayout) this.findViewById(R.id.slidingDrawer);
        drawer.closeDrawer(Gravity.START);
        // Opening or closing the drawer invalidates the options menu so it is rebuilt for the new
        // drawer state.
        actionbartoggle = new ActionBarDrawerToggle(this, drawer,R.drawable.drawer_menu,R.drawable.drawer_menu,R.drawable.drawer_menu) {
            @Override
            public void onDrawerClosed(View view) {
                supportInvalidateOptionsMenu();
            }
             
            @Override
            public void onDrawerOpened(View drawerView) {
                supportInvalidateOptionsMenu();
            }
        };
        drawer.setDrawerListener(actionbartoggle);
        actionBar = getActionBar();
        actionBar.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#FFFFFF")));
        // The helper builds the custom bar view placed below and later recolours and retitles it
        // for each screen.
        actionBarHelper = new ActionBarHelper(this, (ViewGroup) this.findViewById(R.id.mainLayout), actionBar);
        
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayShowTitleEnabled(false);
        
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setCustomView(actionBarHelper.getActionBarView());
        
        // Every back-stack change, including pushes made by pushFragment, triggers the restyling
        // listener.
        getFragmentManager().addOnBackStackChangedListener(backStackChangedListenere);
    }
    
    public ActionBarHelper getActionBarHelper() {
    	return actionBarHelper;
    }

    /**
     * Returns this activity itself, for callers that need the concrete BaseActivity.
     */
    public BaseActivity getInstance(){
        return this;
    }

    /**
     * Unlike contentLayoutId, this looks the view up on every call rather than using the cached
     * field.
     */
    public LGMLoadingFrameLayout getMainLayout() {
        return (LGMLoadingFrameLayout)findViewById(R.id.main_layout);
    }

    /**
     * Convenience overloads: a null name becomes the fragment's simple class name, and the
     * transition defaults to the standard open animation.
     */
    public int pushFragment(BaseFragment fragment) {
        return pushFragment(fragment, null);
    }

    public int pushFragment(BaseFragment fragment, String name) {
        return pushFragment(fragment, name, FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
    }

    /**
     * Returns the transaction's commit identifier, or -33 when nothing was committed because the
     * top fragment already carries the same tag; for example pushing a second DashboardFragment
     * while the dashboard is on top returns -33.
     */
    public int pushFragment(BaseFragment fragment, String name, int animationType) {
        FragmentTransaction trans;
        int tempStack = -33;

        if(name==null || name.isEmpty()) {
            name = fragment.getClass().getSimpleName();
        }

        Fragment currentFragment = getActiveFragment();
        if (currentFragment==null) {
            trans = getFragmentManager().beginTransaction();
            trans.setTransition( animationType);
            // The same name is used as the fragment tag and the back-stack entry name, which lets
            // getActiveFragment and popFragment find the fragment from the top entry.
            trans.replace(contentLayoutId(), fragment, name);
            trans.addToBackStack(name);
            tempStack = trans.commit();
        } else if (!currentFragment.getTag().equals(name)) {
            trans = getFragmentManager().beginTransaction();
            trans.setTransition( animationType);
            trans.replace(contentLayoutId(), fragment, name);
            trans.addToBackStack(name);
            tempStack = trans.commit();
        }

        return tempStack;
    }

    /**
     * Pops entries above the first one through popFragment, then logs in again with the stored
     * credentials so Global's user data and availability flags are refreshed.
     */
    public void popAllFragments() {

        getFragmentManager().getBackStackEntryAt(0).getId();

        try {
            // Starts at 1 because popFragment never removes the bottom entry, which holds the home
            // screen.
            for (int i = 1; i < getFragmentManager().getBackStackEntryCount(); i++) {
                popFragment();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        authenticate(GLOBAL_INSTANCE.username, GLOBAL_INSTANCE.password);
    }

    /**
     * Returns true when an entry above the start index exists, even if the top BaseFragment vetoes
     * the pop through canGoBack; false means the caller may handle back itself.
     */
    public boolean popFragment() {
        boolean isPop = false;
        // With the start index of 1 the bottom entry is kept: with two entries one is popped, with
        // one entry nothing happens.
        if (getFragmentManager().getBackStackEntryCount() > getFragmentStackStartIndex()) {
            isPop = true;
            FragmentManager.BackStackEntry entry = getFragmentManager().getBackStackEntryAt(getFragmentManager().getBackStackEntryCount() - 1);
            Fragment fragment = getFragmentManager().findFragmentByTag(entry.getName());
            if (fragment instanceof BaseFragment) {
                BaseFragment baseFragment = (BaseFragment)fragment;
                if (!baseFragment.canGoBack()) {
                    return isPop;
                }
            }
            
            // The fragment is removed explicitly in a separate transaction in addition to popping
            // its back-stack entry.
            FragmentTransaction trans = getFragmentManager().beginTransaction();
            trans.remove(fragment);
        	
            getFragmentManager().popBackStack();
            trans.commit();
        }
        return isPop;
    }

    /**
     * Subclasses can raise this to keep more entries at the bottom of the stack that popFragment
     * will not remove.
     */
    protected int getFragmentStackStartIndex()
    {
        return 1;
    }
    
    /**
     * Container id that fragments are placed into: the content view inside the loading frame
     * layout.
     */
    private int contentLayoutId()
    {
        if(mMainLayout==null)
            mMainLayout =  (LGMLoadingFrameLayout) findViewById(R.id.main_layout);
        return mMainLayout.getContentView().getId();
    }
    
    /**
     * The message is shown with a fixed title; "Okay" resets the stack to the home screen and
     * opens the matching profile form, "Later" just closes the dialog.
     */
    public void showDialog(final String message, final String type) {
    	
    	final String t = type;
    	
    	AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		alertDialogBuilder.setTitle("LanteRio");
		alertDialogBuilder.setMessage(message)
			.setCancelable(false)
			.setPositiveButton("Okay",new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,int id) {
					
					popAllFragments();
					
					// Any type other than "workout", including null, leads to the diet profile
					// form.
					if(t != null  && t.equalsIgnoreCase("workout")) {
		    			PlanCompleteWorkoutProfileFragment pcwpf = new PlanCompleteWorkoutProfileFragment();
		    			pushFragment(pcwpf);
		    			actionBarHelper.updateActionBarColor(new ColorDrawable(Color.parseColor("#F57711")), false, "Workout Profile");
		    		} else {
		    			PlanCompleteDietProfileFragment pcdpf = new PlanCompleteDietProfileFragment();
		    			pushFragment(pcdpf);
		    			actionBarHelper.updateActionBarColor(new ColorDrawable(Color.parseColor("#89C539")), false, "Diet Profile");
		    		}

				}
			  })
			.setNegativeButton("Later",new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,int id) {
					dialog.cancel();
				}
			});

			// create alert dialog
			alertDialog = alertDialogBuilder.create();
	 
			// show it
			alertDialog.show();
	 
    }
    
    /**
     * Gates, in order: connectivity, workout availability in the plan, then whether the workout
     * profile is complete; a workoutRegisterComplete of "0" asks for the profile first, any other
     * value or a missing user goes straight to the workout.
     */
    public void processWorkout() {
    	
    	fhUser = GLOBAL_INSTANCE.lanterioUser;
    	user = GLOBAL_INSTANCE.user;
		
		if(AppHelper.isConnectedToInternet(this)) {
			if(GLOBAL_INSTANCE.isWorkoutAvailable) {
				if(user != null  && user.getWorkoutRegisterComplete() != null && user.getWorkoutRegisterComplete().equalsIgnoreCase("0")) {
					if(!isFinishing() && getAppTracker() != null) {
			    		AppHelper.sendAnalytics(getAppTracker(), getClass().getName(), "Home", "Notification", "Workout Profile completion pending");
					}
					
					showDialog("Please complete your profile to access the plan.", "workout");
					
				} else {
					// Navigate to Workout
					
					GLOBAL_INSTANCE.isTTSEnabled = true;
					
					if(!isFinishing() && getAppTracker() != null) {
			    		AppHelper.sendAnalytics(getAppTracker(), getClass().getName(), "Home", "Navigate", "Workout screen");
					}
					
					WorkoutMainFragment wmf = new WorkoutMainFragment();
					pushFragment(wmf);
					actionBarHelper.updateActionBarColor(new ColorDrawable(Color.parseColor("#F57711")), false, "Workout");
				}
			} else {
				// Ask to upgrade
				
				if(!isFinishing() && getAppTracker() != null) {
		    		AppHelper.sendAnalytics(getAppTracker(), getClass().getName(), "Home", "Notification", "Workout not available.");
				}
				
				// Plans without workout get an upgrade offer; accepting pushes the programs
				// screen.
				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
				alertDialogBuilder.setTitle("LanteRio");
				alertDialogBuilder.setMessage("Your plan doesn't have Workout. Please signup for a new plan.")
					.setCancelable(false)
					.setPositiveButton("Upgrade",new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,int id) {
							// Navigate to Lanterio Programs
							LanterioProgramsFragment programsFragement = new LanterioProgramsFragment();
							pushFragment(programsFragement);
							actionBarHelper.updateActionBarColor(new ColorDrawable(Color.parseColor("#8f39c5")), false, "LanteRio Programs");
						}
					  })
					.setNegativeButton("No",new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,int id) {
							dialog.cancel();
						}
					});
		 
					// create alert dialog
					AlertDialog alertDialog = alertDialogBuilder.create();
			 
					// show it
					alertDialog.show();
			}
		} else {
			// Offline taps produce only a toast; no state changes.
			Toast.makeText(this, "Please check your internet connection.", Toast.LENGTH_SHORT).show();
		}
    }
    
    /**
     * Mirrors processWorkout for the diet plan, checking the diet availability flag and
     * dietRegisterComplete, and pushing under the explicit tag "DietPlan".
     */
    public void processDiet() {
    	
    	fhUser = GLOBAL_INSTANCE.lanterioUser;
    	user = GLOBAL_INSTANCE.user;
    	
    	if(AppHelper.isConnectedToInternet(this)) {
			if(GLOBAL_INSTANCE.isDietAvailable) {
				if(user != null && user.getDietRegisterComplete() != null && user.getDietRegisterComplete().equalsIgnoreCase("0")) {
					if(!isFinishing() && getAppTracker() != null) {
			    		AppHelper.sendAnalytics(getAppTracker(), getClass().getName(), "Home", "Notification", "Diet Profile completion pending");
					}
					
					showDialog("Please complete your profile to access the plan.", "diet");
					
				} else {
					// Navigate to Diet plan
					
					if(!isFinishing() && getAppTracker() != null) {
			    		AppHelper.sendAnalytics(getAppTracker(), getClass().getName(), "Home", "Navigate", "Diet plan screen");
					}
					
					DietPlanFragment dpf = new DietPlanFragment();
					pushFragment(dpf,"DietPlan");
					actionBarHelper.updateActionBarColor(new ColorDrawable(Color.parseColor("#88C53E")), false, "Diet Plan");
				}
			} else {
				// Ask to upgrade
				if(!isFinishing() && getAppTracker() != null) {
		    		AppHelper.sendAnalytics(getAppTracker(), getClass().getName(), "Home", "Notification", "Diet not available");
				}
				
				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
				alertDialogBuilder.setTitle("LanteRio");
				alertDialogBuilder.setMessage("Your plan doesn't have Diet. Please signup for a new plan.")
					.setCancelable(false)
					.setPositiveButton("Upgrade",new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,int id) {
							// Navigate to Lanterio Programs
							LanterioProgramsFragment programsFragement = new LanterioProgramsFragment();
							pushFragment(programsFragement);
							actionBarHelper.updateActionBarColor(new ColorDrawable(Color.parseColor("#8f39c5")), false, "LanteRio Programs");
						}
					  })
					.setNegativeButton("No",new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,int id) {
							dialog.cancel();
						}
					});
		 
					// create alert dialog
					AlertDialog alertDialog = alertDialogBuilder.create();
			 
					// show it
					alertDialog.show();
			}
		} else {
			Toast.makeText(this, "Please check your internet connection.", Toast.LENGTH_SHORT).show();
		}
    }
    
    /**
     * Each change first shows the action bar and turns speech off, then restyles for the new top
     * fragment; only workout screens turn speech back on and only the how-it-works screen hides
     * the bar again.
     */
    private FragmentManager.OnBackStackChangedListener backStackChangedListenere = new FragmentManager.OnBackStackChangedListener() {
		
		@Override
		public void onBackStackChanged() {
			
			actionBar.show();
			GLOBAL_INSTANCE.isTTSEnabled = false;
    		
			if(getActiveFragment() instanceof SelectPlanFragment || getActiveFragment() instanceof LanterioProgramsFragment) {
    			actionBarHelper.updateActionBarColor(new ColorDrawable(Color.parseColor("#8f39c5")), false, "LanteRio Programs");
			} else if(getActiveFragment()  instanceof ProfileFragment) {
    			actionBarHelper.updateActionBarColor(new ColorDrawable(Color.parseColor("#5B95A6")), false, "Profile");
    			ProfileFragment fragment = (ProfileFragment) getActiveFragment();
    			// Refreshes the profile picture from the avatar id kept in Global, so a change
    			// made while another screen was on top appears on return.
    			fragment.ivUserImage.setImageDrawable(getResources().getDrawable(GLOBAL_INSTANCE.userAvatarId));
    		} else if(getActiveFragment()  instanceof WorkoutMainFragment || getActiveFragment()  instanceof WorkoutPerformFragment || getActiveFragment() instanceof WorkoutCongratulationFragment) {
    			GLOBAL_INSTANCE.isTTSEnabled = true;
    			actionBarHelper.updateActionBarColor(new ColorDrawable(Color.parseColor("#F57711")), false, "Workout");
    		} else if(getActiveFragment() instanceof DietPlanFragment) {
    			actionBarHelper.updateActionBarColor(new ColorDrawable(Color.parseColor("#88C53E")), false, "Diet Plan");
    		} else if(getActiveFragment() instanceof CompleteDietProfileFragment) {
    			actionBarHelper.updateActionBarColor(new ColorDrawable(Color.parseColor("#88C53E")), false, "Diet Profile");
    		} else if(getActiveFragment() instanceof WebViewFragment) {
    			actionBarHelper.updateActionBarColor(new ColorDrawable(Color.parseColor("#ffffff")), true, "FAQ");
    		} else if(getActiveFragment() instanceof CoachFragment) {
    			actionBarHelper.updateActionBarColor(new ColorDrawable(Color.parseColor("#32b9eb")), false, "Health Coach");
    		} else if(getActiveFragment() instanceof HowThisWorksFragment) {
    			actionBarHelper.updateActionBarColor(new ColorDrawable(Color.parseColor("#32b9eb")), false, "How It Works");
    			actionBar.hide();
    		}
			
		}
	};
	
	/**
	 * Finds the top fragment by taking the name of the last back-stack entry and looking it up as
	 * a tag; returns null when the stack is empty.
	 */
	public BaseFragment getActiveFragment() {
        if(getFragmentManager().getBackStackEntryCount() == 0) {
            return null;
        }
        
        String tag = getFragmentManager().getBackStackEntryAt(getFragmentManager().getBackStackEntryCount()-1).getName();
        // The cast assumes every fragment pushed with a back-stack entry is a BaseFragment, which
        // pushFragment's parameter type ensures for its own pushes.
        return (BaseFragment) getFragmentManager().findFragmentByTag(tag);
    }

    /**
     * Handling All Fragments Here..
     * @param viewId id of the clicked view
     */
	public void handleFragment(int viewId) {
		Bundle bundle = new Bundle();
		
		GLOBAL_INSTANCE.isTTSEnabled = false;
		
		// FRAGMENT HANDLING //
		if(viewId ==R.id.ivWorkout || viewId ==R.id.tvWorkOut) {
			
			processWorkout();
			
		} else if(viewId ==R.id.ivDietPlan || viewId ==R.id.tvDietPlan) {
			
			processDiet();
			
		} else if(viewId ==R.id.ivUpdateWeight || viewId ==R.id.tvUpdateWeight) {
			
			if(!isFinishing() && getAppTracker() != null) {
	    		AppHelper.sendAnalytics(getAppTracker(), getClass().getName(), "Home", "Navigate", "Update weight");
			}
			
			// The activity passes itself as the listener so the chosen weight comes back through
			// onWeightSpinnerSelected.
			DialogFragment newFragment = new UpdateWeightFragment(this);
			newFragment.show(getFragmentManager(), "dialog");
			
		} else if(viewId ==R.id.ivProfile || viewId ==R.id.tvProfile) {
			
			if(!isFinishing() && getAppTracker() != null) {
	    		AppHelper.sendAnalytics(getAppTracker(), getClass().getName(), "Home", "Navigate", "Coach screen");
			}
			
			actionBarHelper.updateActionBarColor(new ColorDrawable(Color.parseColor("#32b9eb")), false, "Health Coach");
			CoachFragment coachFragment = new CoachFragment();
			pushFragment(coachFragment);
			
		} else if(viewId ==R.id.ivMyTracks || viewId ==R.id.tvMyTracks) {
			
			if(!isFinishing() && getAppTracker() != null) {
	    		AppHelper.sendAnalytics(getAppTracker(), getClass().getName(), "Home", "Navigate", "My tracks");
			}
			
			UserModel user = Global.getInstance().user;
			HashMap<String, String> urlData = new HashMap<String, String>();
			urlData.put("uid", user.getId());
			String url = NetworkWorker.urlBuilder(AppHelper.getProperty("APP.API.FITNESSTRACKER"), urlData);
			// The tracker page URL is built from the configured endpoint with the current user's
			// id as the uid parameter.
			WebViewFragment wvf = new WebViewFragment(url, null, "Fitness Tracker");
			wvf.canGoBack();
			pushFragment(wvf, "FitnessTracker");
			actionBarHelper.updateActionBarColor(new ColorDrawable(Color.parseColor("#ffffff")), true, "Tracker");
			
		} else if(viewId ==R.id.ivLanterioProgram || viewId ==R.id.tvLanterioProgram || viewId ==R.id.tvPlanRenew
				|| viewId ==R.id.rlMakeMyDay || viewId ==R.id.llUpdateProgram || viewId ==R.id.tvNoCoach) {
			
			if(!isFinishing() && getAppTracker() != null) {
	    		AppHelper.sendAnalytics(getAppTracker(), getClass().getName(), "Home", "Navigate", "Lanterio Programs");
			}
			
			LanterioProgramsFragment programsFragement = new LanterioProgramsFragment();
			pushFragment(programsFragement);
			actionBarHelper.updateActionBarColor(new ColorDrawable(Color.parseColor("#8f39c5")), false, "LanteRio Programs");
			
		} else if(viewId ==R.id.btnStart) {
			
			GLOBAL_INSTANCE.isTTSEnabled = true;
			
			if(!isFinishing() && getAppTracker() != null) {
	    		AppHelper.sendAnalytics(getAppTracker(), getClass().getName(), "Home", "Navigate", "Workout Perform screen");
			}
			
			GLOBAL_INSTANCE.isContentLoaded = false;
			GLOBAL_INSTANCE.isTimerRunning = false;
			// Posting defers the push to a later pass of the main message loop; the content-loaded
			// and timer flags are reset first so the perform screen starts fresh.
			handler.post(new Runnable() {

				@Override
				public void run() {
					WorkoutPerformFragment wpf = new WorkoutPerformFragment();
					pushFragment(wpf ,"Perform Workout");
				}});
			
		} else if(viewId ==R.id.llDone) {
			
			if(!isFinishing() && getAppTracker() != null) {
	    		AppHelper.sendAnalytics(getAppTracker(), getClass().getName(), "Home", "Navigate", "Workout completed");
			}
			if(!isFinishing() && getAppTracker() != null) {
	    		AppHelper.sendAnalytics(getAppTracker(), getClass().getName(), "Home", "Navigate", "Workout Completion screen");
			}
			
			// The stack is cut back to the home screen before the congratulation screen is pushed
			// in a posted runnable, so it sits directly above home.
			popAllFragments();
			
			handler.post(new Runnable() {

				@Override
				public void run() {
					WorkoutCongratulationFragment congratulationFragment = new WorkoutCongratulationFragment();
					pushFragment(congratulationFragment );
				}});
			 
			
		} else if(viewId ==R.id.rlDietOnly) {
			
			if(!isFinishing() && getAppTracker() != null) {
	    		AppHelper.sendAnalytics(getAppTracker(), getClass().getName(), "Home", "Navigate", "To Diet Only plans");
			}
			
			SelectPlanFragment spf = new SelectPlanFragment();
			// The bundle's type string is what the plan screen receives as an argument, while
			// Global.planType holds a separate value; they differ in spelling, for example "diet +
			// workout" versus "diet+workout".
			bundle.putString("type", "diet");
			GLOBAL_INSTANCE.planType = "diet";
			spf.setArguments(bundle);
			
			pushFragment(spf, "Select Plans");
			actionBarHelper.updateActionBarColor(new ColorDrawable(Color.parseColor("#8f39c5")), false, "Diet Plans");
			
		} else if(viewId ==R.id.rlWorkoutOnly) {
			
			if(!isFinishing() && getAppTracker() != null) {
	    		AppHelper.sendAnalytics(getAppTracker(), getClass().getName(), "Home", "Navigate", "To Workout Only plans");
			}
			
			SelectPlanFragment spf = new SelectPlanFragment();
			bundle.putString("type", "workout");
			GLOBAL_INSTANCE.planType = "workout";
			spf.setArguments(bundle);
			
			pushFragment(spf, "Select Plans");
			actionBarHelper.updateActionBarColor(new ColorDrawable(Color.parseColor("#8f39c5")), false, "Workout Plans");
			
		} else if(viewId ==R.id.rlDietPlusWorkout) {
			
			if(!isFinishing() && getAppTracker() != null) {
	    		AppHelper.sendAnalytics(getAppTracker(), getClass().getName(), "Home", "Navigate", "To Workout+Diet plans");
			}
			
			SelectPlanFragment spf = new SelectPlanFragment();
			bundle.putString("type", "diet + workout");
			GLOBAL_INSTANCE.planType = "diet+workout";
			spf.setArguments(bundle);
			
			pushFragment(spf, "Select Plans");
			actionBarHelper.updateActionBarColor(new ColorDrawable(Color.parseColor("#8f39c5")), false, "Diet + Workout");
			
		} else if(viewId ==R.id.rlDietPlusWorkoutPlusCoach) {
			
			if(!isFinishing() && getAppTracker() != null) {
	    		AppHelper.sendAnalytics(getAppTracker(), getClass().getName(), "Home", "Navigate", "To Diet+Workout+Coach plans");
			}
			
			SelectPlanFragment spf = new SelectPlanFragment();
			bundle.putString("type", "diet + workout + coach");
			GLOBAL_INSTANCE.planType = "coach";
			spf.setArguments(bundle);
			
			pushFragment(spf, "Select Plans");
			actionBarHelper.updateActionBarColor(new ColorDrawable(Color.parseColor("#8f39c5")), false, "Diet + Workout + Coach");
			
		} else if(viewId ==R.id.rlSelectedPlansForYou) {
			
			SelectPlanFragment spf = new SelectPlanFragment();
			bundle.putString("type", "special");
			GLOBAL_INSTANCE.planType = "healthconditions";
			spf.setArguments(bundle);
			
			pushFragment(spf, "Select Plans");
			actionBarHelper.updateActionBarColor(new ColorDrawable(Color.parseColor("#8f39c5")), false, "Special Plans");
			
		} else if(viewId ==R.id.llProfileDietPlan) {
			
			if(!isFinishing() && getAppTracker() != null) {
	    		AppHelper.sendAnalytics(getAppTracker(), getClass().getName(), "Home", "Navigate", "To ProfileDiet screen");
			}
			
			CompleteDietProfileFragment cdpf = new CompleteDietProfileFragment();
			pushFragment(cdpf, "Complete Diet Profile");
			actionBarHelper.updateActionBarColor(new ColorDrawable(Color.parseColor("#89C539")), false, "Diet Profile");
			
		} else if(viewId ==R.id.llProfileWorkout || viewId ==R.id.ivEditSettings) {
			
			if(!isFinishing() && getAppTracker() != null) {
	    		AppHelper.sendAnalytics(getAppTracker(), getClass().getName(), "Home", "Navigate", "To ProfileWorkout screen");
			}
			
			CompleteWorkoutProfileFragment cwpf = new CompleteWorkoutProfileFragment();
			pushFragment(cwpf, "Complete Workout Profile");
			actionBarHelper.updateActionBarColor(new ColorDrawable(Color.parseColor("#F57711")), false, "Workout Profile");
			
		} else if(viewId ==R.id.ivCamera || viewId ==R.id.ivUserImage) {
			
			if(!isFinishing() && getAppTracker() != null) {
	    		AppHelper.sendAnalytics(getAppTracker(), getClass().getName(), "Home", "Navigate", "To Avatar screen");
			}
			
			DialogFragment df = new ChangeAvatarFragment();
			// The avatar picker targets the current fragment, so its result goes back to that
			// fragment with this request code.
			df.setTargetFragment(getActiveFragment() , 12345);
			df.show(getFragmentManager() , "dialog");
			
		} else if(viewId ==R.id.rlChangePassword) {
			
			if(!isFinishing() && getAppTracker() != null) {
	    		AppHelper.sendAnalytics(getAppTracker(), getClass().getName(), "Home", "Navigate", "To Password screen");
			}
			
			DialogFragment df = new ChangePasswordFragment();
			df.show(getFragmentManager() , "dialog");
			
		} else if(viewId ==R.id.ivWorkoutItemArrow) {
			
			if(!isFinishing() && getAppTracker() != null) {
	    		AppHelper.sendAnalytics(getAppTracker(), getClass().getName(), "Home", "Navigate", "To Play Exercise screen");
			}
			
			DialogFragment df = new ExerciseGifFragment();
			df.show(getFragmentManager() , "dialog");
			
		}
	}

	// Update Weight
	@Override
	public void onWeightSpinnerSelected(String weight) {
		 
		// Sends the configured API key, the user's id and the chosen weight to the update
		// endpoint; offline the request is not made and only a toast is shown.
		UserModel user = Global.getInstance().user;
		HashMap<String, String> updateData = new HashMap<String, String>();
		updateData.put("key", AppHelper.getProperty("APP.API.KEY"));
		updateData.put("uid", user.getId());
		updateData.put("weight",weight);
		final String mWeight = weight;
		JSONObject json = new JSONObject();

		if (AppHelper.isConnectedToInternet(getApplicationContext())) {
			
			// The progress dialog is dismissed first in both the success and error callbacks,
			// before the response is parsed.
			pDialog = ProgressDialog.show(this, "", "Updating user settings...", true);
			
			NetworkQueueHandler.initContext(getApplicationContext());
			NetworkWorker.authPost(getApplicationContext(),AppHelper.getProperty("APP.API.UPDATE"), "UpdateUserSettings" ,  updateData, json,
				new Response.Listener<JSONObject>() {
						@Override
						public void onResponse(JSONObject myResponse) {
							hideDialog();
							try {
								Boolean apiSuccess = myResponse.getBoolean("api_success");
								if (apiSuccess) {
									// On api_success the new weight is stored locally even when
									// the server reports it as a duplicate for today.
									GLOBAL_INSTANCE.userWeight = Float.parseFloat(mWeight);
									// A non-null error_reason is expected to hold a weight object
									// whose is_error flag chooses between the already-saved and
									// saved toasts; if that shape is missing, the JSONException is
									// only printed.
									if(!myResponse.isNull("error_reason")) {
										JSONObject weight = myResponse.getJSONObject("error_reason").getJSONObject("weight");
										Boolean isError = weight.getBoolean("is_error");
										if(isError) {
											weight.getJSONObject("error_reason").getString("reason");
											
											Toast.makeText(BaseActivity.this, "Today's weight is already saved with us.", Toast.LENGTH_SHORT).show();
											
										} else {
											Toast.makeText(BaseActivity.this, "User settings saved successfully.", Toast.LENGTH_SHORT).show();
										}
									} else {
										Toast.makeText(BaseActivity.this, "User settings saved successfully.", Toast.LENGTH_SHORT).show();
									}
								} else {
									Toast.makeText(BaseActivity.this, "User settings can't be saved at this time. Please try again later.", Toast.LENGTH_SHORT).show();
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
				}, new Response.ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError error) {
							Log.i(tag, error.toString());
							hideDialog();
						}
				});
		} else {
			Toast.makeText(this, "Please check your internet connection.",Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * Dismisses only a dialog that exists, is showing, and belongs to an activity that is not
	 * finishing.
	 */
	private void hideDialog() {
		if (pDialog != null) { 
			if (pDialog.isShowing()) {
				if(!isFinishing()) {
			        pDialog.dismiss();
				}
			}
		}
	}
	
	public void updateProfileAvatar(int avatarId) {
		getActionBarHelper().ivUserImage.setImageDrawable(getResources().getDrawable(avatarId));
	}
	
	/**
     * Builds a GoogleApiClient. Uses the {@code #addApi} method to request the LocationServices API
     */
    protected synchronized void buildGoogleApiClient() {
        // The activity registers itself for both connection outcomes; location calls need this
        // client connected first.
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();
    }
    
    
    /**
     * Creates a LocationRequest
     */
    protected void createLocationRequest() {
        mLocationRequest = new LocationRequest();
        // Updates are requested every 10 seconds, accepted as often as every 5 seconds, at high
        // accuracy.
        mLocationRequest.setInterval(10000);
        mLocationRequest.setFastestInterval(5000);
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
    }
    
    /**
     * Requests location updates
     */
    protected void startLocationUpdates() {
        // Both start and stop act only while the client is connected and
        // mRequestingLocationUpdates is false.
        if(mGoogleApiClient.isConnected() && !mRequestingLocationUpdates) {
        	LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, this);
        }
    }
    
    /**
     * Removes location updates
     */
    protected void stopLocationUpdates() {
    	if(mGoogleApiClient.isConnected() && !mRequestingLocationUpdates) {
    		LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);
    	}
    }

	@Override
	public void onConnectionFailed(ConnectionResult result) {
		
	}

	@Override
	public void onConnected(Bundle connectionHint) {
		// startLocationUpdates is attempted only when the flag is set; the last known fix is read
		// regardless.
		if (mRequestingLocationUpdates) {
			startLocationUpdates();
	    }
		
		// The last fix may be null, in which case Global's coordinates keep their previous values
		// and getAddress does nothing.
		mLastLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
		if(mLastLocation != null) {
			GLOBAL_INSTANCE.latitude = mLastLocation.getLatitude();
        	GLOBAL_INSTANCE.longitude = mLastLocation.getLongitude();
		}
		
		getAddress();
	}

	@Override
	public void onConnectionSuspended(int cause) {}

	@Override
	public void onLocationChanged(Location location) {}
	
	/**
	 * Reverse-geocodes one location on a background thread and hands the resulting text, or an
	 * error text, to the main thread.
	 */
	private class GetAddressTask extends AsyncTask<Location, Void, String> {
	    Context mContext;

	    public GetAddressTask(Context context) {
	        super();
	        mContext = context;
	    }

	    /**
	     * Get a Geocoder instance, get the latitude and longitude
	     * look up the address, and return it
	     *
	     * @params params One or more Location objects
	     * @return A string containing the address of the current
	     * location, "No address found" if no address can be found,
	     * or an error message
	     */
	    @Override
	    protected String doInBackground(Location... params) {
	        // Uses the device's default locale for the returned address wording.
	        Geocoder geocoder =
	                new Geocoder(mContext, Locale.getDefault());
	        // Get the current location from the input parameter list
	        Location loc = params[0];
	        // Create a list to contain the result address
	        List <Address> addresses = null;
	        try {
	        /*
	         * Return 1 address.
	         */
	            addresses = geocoder.getFromLocation(loc.getLatitude(),
	                    loc.getLongitude(), 1);
	        } catch (IOException e1) {
	        Log.e("LocationSampleActivity",
	                "IO Exception in getFromLocation()");
	            e1.printStackTrace();
	            // Error texts are returned as the result, so they end up stored in Global.address
	            // like a real address.
	            return ("IO Exception trying to get address");
	        } catch (IllegalArgumentException e2) {
	        // Error message to post in the log
	        String errorString = "Illegal arguments " +
	                Double.toString(loc.getLatitude()) +
	                " , " +
	                Double.toString(loc.getLongitude()) +
	                " passed to address service";
	        Log.e("LocationSampleActivity", errorString);
	            e2.printStackTrace();
	            return errorString;
	        }
	        // If the reverse geocode returned an address
	        if (addresses != null && addresses.size() > 0) {
	        // Get the first address
	        Address address = addresses.get(0);
	        /*
	         * Format the first line of address (if available),
	         * city, country name and postal code.
	         */
	            String addressText = String.format(
	                    "%s, %s, %s, %s",
	                    // If there's a street address, add it
	                    address.getMaxAddressLineIndex() >= 0 ?
	                            address.getAddressLine(0) : "",
	                    // Locality is usually a city
	                address.getLocality(),
	                    // The country of the address
	                address.getCountryName(),
	                    // The postal code
	                address.getPostalCode());
	        // Return the text
	        return addressText;
	        } else {
	            // Same for an empty result: Global.address becomes this fixed text.
	            return "No address found";
	        }
	    }

	    /**
	     * A method that's called once doInBackground() completes. Stores the
	     * address in the global state. This method runs on the UI thread.
	     */
	    @Override
	    protected void onPostExecute(String address) {
	    	
	    	// Runs on the main thread, so Global.address is written there rather than from the
	    	// background thread.
	    	GLOBAL_INSTANCE.address = address;
	    	
	    }
	};
	
	public void getAddress() {
		// Geocoding runs only with a known last location, on API level 9 or later, and when a
		// geocoder backend is present on the device.
		if (mLastLocation != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD && Geocoder.isPresent()) {
			// Start the reverse geocode AsyncTask
			new GetAddressTask(getApplicationContext()).execute(mLastLocation);
			
		}
	}
	
	/**
	 * Logs in with the given credentials and rebuilds Global's user model and plan flags; empty
	 * credentials or no connectivity mean no request is made and Global is left unchanged.
	 */
	public void authenticate(String userName, String password) {
		
		if(!isFinishing() && getAppTracker() != null) {
    		AppHelper.sendAnalytics(getAppTracker(), getClass().getName(), "Home", "Loading", "User data");
		}

		final String username = userName;
		final String password1 = password;
		// Note that the empty check uses the parameter password while the callbacks use its final
		// copy password1; both hold the same value.
		if (username != null && username.length() > 0 && password != null && password.length() > 0)  {

			HashMap<String, String> loginData = new HashMap<String, String>();
			loginData.put("key", AppHelper.getProperty("APP.API.KEY"));
			loginData.put("uid", userName);
			loginData.put("pass", password);
			JSONObject json = new JSONObject();

			if (AppHelper.isConnectedToInternet(getApplicationContext())) {
			
				NetworkQueueHandler.initContext(getApplicationContext());
				NetworkWorker.authGet(getApplicationContext(), AppHelper.getProperty("APP.API.LOGIN"),
					"Login", loginData, json, 
					new Response.Listener<JSONObject>() {
							@Override
							public void onResponse(JSONObject response) {
								UserModel user = new UserModel();
								// Parser (starts)
								try {
										Boolean apiSuccess = response.getBoolean("api_success");
										// Requires error_reason to be a JSON array; if it is
										// missing or of another type, getJSONArray throws and the
										// catch below skips the whole update.
										response.getJSONArray("error_reason");
										if(apiSuccess){
												JSONObject login = response.getJSONObject("logintry");
													// Credentials are saved to Global as soon as
													// api_success is true, before checking that the
													// login object carries an id.
													GLOBAL_INSTANCE.username = username;
													GLOBAL_INSTANCE.password = password1;
													// A null id leaves Global.user and the availability
													// flags from before the call.
													if (!login.isNull("id")) {
														user.setId(login.getString("id"));
														user.setValid(login.getBoolean("valid"));
														user.setUserNumber(login.getString("user_number"));
														user.setLname(login.getString("lname"));
														user.setChallenge(login.getString("challenge"));
														user.setActivityLevel(login.getString("activity_level"));
														user.setGender(login.getString("gender"));
														user.setHeightInches(login.getInt("height_inches"));
														user.setHeightFeet(login.getInt("height_feet"));
														user.setFoodWeakness(login.getString("food_weakness"));
														user.setEatingStyle(login.getString("eating_style"));
														user.setUserEmail(login.getString("user_email"));
														user.setFoodPreference(login.getString("food_peference"));
														user.setFname(login.getString("fname"));
														user.setPlanName(login.getString("plan_name"));
														user.setPlanStartDate(login.getString("plan_start_date"));
														user.setPlanEndDate(login.getString("plan_end_date"));
														user.setUserRegisterComplete(login.getString("user_register_complete"));
														user.setDietRegisterComplete(login.getString("diet_registration_complete"));
														user.setWorkoutRegisterComplete(login.getString("workout_registration_complete"));
														user.setCartId(login.getString("cartid"));
														user.setReferralCode(login.getString("referral_code"));
														user.setCountryName(login.getString("country_name"));
														user.setCountry_id(login.getString("country_id"));
														user.setState(login.getString("state"));
														user.setCity(login.getString("city"));
														user.setCreditPoints(login.getInt("credit_points"));
														user.setPlanActivateTime(login.getString("plan_activate_time"));
														user.setRenewClient(login.getInt("is_renew_client"));
														user.setPassword(password1);
														// Read before the weight block but used after it; a
														// missing key throws and abandons the rest of the
														// parse.
														String workoutAvailable = login.getString("is_workout_available");
														
														try {
															String l_weight = login.getString("weight");
															// The server can send the text "null" for weight, so
															// that string is excluded before parsing; any parse
															// failure is caught and the weight stays unset.
															if(l_weight != null && !l_weight.equalsIgnoreCase("null")) {
																GLOBAL_INSTANCE.userWeight = Float.parseFloat(l_weight);
																user.setWeight(GLOBAL_INSTANCE.userWeight);
															}
														} catch(Exception e) {
															e.printStackTrace();
														}
														
														// Availability arrives as strings: "1" means
														// available, any other value means not, and each
														// result is mirrored into Global for processWorkout
														// and processDiet.
														if(workoutAvailable.equalsIgnoreCase("1")) {
															user.setWorkoutAvailable(true);
															GLOBAL_INSTANCE.isWorkoutAvailable = true;
														} else {
															user.setWorkoutAvailable(false);
															GLOBAL_INSTANCE.isWorkoutAvailable = false;
														}
														String dietAvailable = login.getString("is_diet_available");
														if(dietAvailable.equalsIgnoreCase("1")) {
															user.setDietAvailable(true);
															GLOBAL_INSTANCE.isDietAvailable = true;
														} else {
															user.setDietAvailable(false);
															GLOBAL_INSTANCE.isDietAvailable = false;
														}
														
														GLOBAL_INSTANCE.user = user;
														
														// Workout preferences are reset to fixed defaults on
														// every successful login.
														GLOBAL_INSTANCE.fitnessLevel = "beginner";
														GLOBAL_INSTANCE.equipment = "mat";
														GLOBAL_INSTANCE.workoutTime = "30 minutes";
														GLOBAL_INSTANCE.frequency = "2/week";
														
														//STORING DATA TO PREF (START)
														 Gson gson = new Gson();
														String userData = gson.toJson(user);
														
														// The full user model, including the password copied
														// in above, is serialised to JSON and saved under
														// the key "user".
														AppHelper.setSystemValue("user", userData, getApplicationContext());
														//STORING DATA TO PREF(ENDS)
														
													}

											}
									} catch (JSONException e) {
											e.printStackTrace();
									}
									// Parser (Ends)
								}
						}, new Response.ErrorListener() {
							@Override
								public void onErrorResponse(VolleyError error) {
									// Network errors are only logged; no dialog was shown for this
									// request, so nothing needs dismissing.
									Log.i(tag, error.toString());
								}
						});
			}

		}

	}
	
	public Tracker getAppTracker() {
		return appTracker;
	}

	public void setAppTracker(Tracker appTracker) {
		this.appTracker = appTracker;
	}

	public MainApplication getApp() {
		return app;
	}

	public void setApp(MainApplication app) {
		this.app = app;
	}

	/**
	 * Fetches the app tracker in the background, then reports the home load on the main thread
	 * once it is available.
	 */
	private class AsyncTrackerTask extends AsyncTask<Void, Void, Void> {
		
		@Override
		protected Void doInBackground(Void... params) {
			// Writes the activity's tracker field from the background thread; main-thread readers
			// see it only after this assignment.
			appTracker = app.getTracker(MainApplication.TrackerName.APP_TRACKER);
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// Skips the report when the activity is finishing or no tracker was returned.
			if(!isFinishing() && getAppTracker() != null) {
				AppHelper.sendAnalytics(getAppTracker(), BaseActivity.class.getSimpleName(), "Home", "Loading", "App Home");
			}
		}
	};
}
