/*
 * Shows a diet plan for one day of the week in an ExpandableListView. Each meal in the SparseArray
 * is a group, and every non-null meal other than mealId 9 has one child that lists up to four food
 * items for that day. getGroupView draws the meal header and tags it with its DietModel, which
 * getChildView later reads to set an arrow and the list background. In editable mode the child has
 * two buttons that post a tracking request; on success they append to the Global dietTrack strings
 * and dietTracker models, which later renders read to replace the buttons with a tracked message.
 * The single pDialog field holds the progress dialog of the most recently started request, and
 * hideDialog closes it when a response or error arrives.
 */
package com.dorlatra.lanterio.mobile.android.adapters;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.SpannableStringBuilder;
import android.util.Log;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.lanterio.app.R;
import com.dorlatra.lanterio.mobile.android.LGMViews.LGMButtonType;
import com.dorlatra.lanterio.mobile.android.LGMViews.LGMEditText;
import com.dorlatra.lanterio.mobile.android.LGMViews.LGMTextView;
import com.dorlatra.lanterio.mobile.android.global.Global;
import com.dorlatra.lanterio.mobile.android.handler.FontHandler;
import com.dorlatra.lanterio.mobile.android.helper.AppHelper;
import com.dorlatra.lanterio.mobile.android.model.DietModel;
import com.dorlatra.lanterio.mobile.android.model.DietTrackModel;
import com.dorlatra.lanterio.mobile.android.model.UserModel;
import com.dorlatra.lanterio.mobile.android.network.NetworkQueueHandler;
import com.dorlatra.lanterio.mobile.android.network.NetworkWorker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class DietExpandableListAdapter extends BaseExpandableListAdapter 
{
	/**
	 * Log tag used by both network callbacks.
	 */
	private static final String tag 		= "DietExpandableListAdapter";
	private Context _context;
	/**
	 * Global instance whose dietTrack and dietTracker lists are read while rendering and appended
	 * to after a successful save.
	 */
	private Global GLOBAL_INSTANCE = Global.getInstance();
	/**
	 * Keyed by group position, so the code expects keys 0 to size-1 with no gaps.
	 */
	private SparseArray<DietModel> dietPlan = new SparseArray<DietModel>();
	private int[] keys = null;
	/**
	 * Group position to meal id, filled once in the constructor and returned by getGroupId.
	 */
	private SparseIntArray mealIds = new SparseIntArray();
	private int totalMeals = 7;
	/**
	 * Key into each DietModel's meal map, and the day sent to the server and stored in local
	 * tracking records.
	 */
	private int dayOfWeek;
	/**
	 * When true the child shows the tracking buttons and the divider above them.
	 */
	private boolean isEditable;
	/**
	 * Only "current", in any letter case, enables the tracked-state checks in getChildView.
	 */
	private String week;
	/**
	 * Shared by both save requests; a second request started before the first answers replaces
	 * this reference.
	 */
	private ProgressDialog pDialog;
	
	/**
	 * Reads dPlan.get(i) for each i from 0 to size-1, so every such key must hold a non-null
	 * model. With keys 0 and 2, size is 2 and get(1) returns null, so getMealId throws a
	 * NullPointerException.
	 */
	public DietExpandableListAdapter(Context context, SparseArray<DietModel> dPlan, int dayOfWeek, boolean isEditable,String week) 
	{
		this._context = context;
		this.dietPlan = dPlan;
		this.dayOfWeek = dayOfWeek;
		this.isEditable = isEditable;
		this.week = week;
		this.mealIds = new SparseIntArray();
		for(int i=0; i<dPlan.size(); i++)
		{
			this.mealIds.put(i,dPlan.get(i).getMealId());
		}
	}

	/**
	 * Each group has at most one child, so the child's data is the group's own model and
	 * childPosition is ignored.
	 */
	@Override
	public DietModel getChild(int groupPosition, int childPosition) 
	{
		return this.dietPlan.get(groupPosition);
	}

	/**
	 * Constant id is enough here because there is at most one child and hasStableIds returns
	 * false.
	 */
	@Override
	public long getChildId(int groupPosition, int childPosition) 
	{
		return 0;
	}

	/**
	 * Builds the single child row. A null or mealId 9 entry skips all of this, and convertView is
	 * returned as passed. Otherwise the method reuses or inflates the row and hides everything. It
	 * then decides between the tracking buttons and a tracked message, splits the day's meal text
	 * into up to four rows, and wires the two buttons. In every case it ends by adjusting the
	 * first visible header's arrow and the list background.
	 */
	@Override
	public View getChildView(final int groupPosition, final int childPosition,
			final boolean isLastChild, View convertView, ViewGroup parent) 
	{
		View v = convertView;
		// Captured by the click listeners, which look the model up again in dietPlan when clicked.
		final int cPosition  = groupPosition;
		
		// Same test as getChildrenCount, so a group that reports no children never builds a row
		// here.
		if(this.dietPlan.get(groupPosition) != null && this.dietPlan.get(groupPosition).getMealId() != 9)
		{
			if(v==null)
			{
				LayoutInflater inflater = (LayoutInflater) this._context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = inflater.inflate(R.layout.diet_plan_item, parent, false);
			}
			
			final RelativeLayout rlItemOne 		= (RelativeLayout) v.findViewById(R.id.rlItemOne);
			final LGMTextView tvItemOne			= (LGMTextView) v.findViewById(R.id.tvItemOne);
			final ImageView ivItemOne			= (ImageView) v.findViewById(R.id.ivItemOne);
			final View vwItemOne				= (View) v.findViewById(R.id.vwItemOne);
			
			final RelativeLayout rlItemTwo	 	= (RelativeLayout) v.findViewById(R.id.rlItemTwo);
			final LGMTextView tvItemTwo			= (LGMTextView) v.findViewById(R.id.tvItemTwo);
			final ImageView ivItemTwo			= (ImageView) v.findViewById(R.id.ivItemTwo);
			final View vwItemTwo				= (View) v.findViewById(R.id.vwItemTwo);
			
			final RelativeLayout rlItemThree 	= (RelativeLayout) v.findViewById(R.id.rlItemThree);
			final LGMTextView tvItemThree		= (LGMTextView) v.findViewById(R.id.tvItemThree);
			final ImageView ivItemThree			= (ImageView) v.findViewById(R.id.ivItemThree);
			final View vwItemThree				= (View) v.findViewById(R.id.vwItemThree);
			
			final RelativeLayout rlItemFour 	= (RelativeLayout) v.findViewById(R.id.rlItemFour);
			final LGMTextView tvItemFour		= (LGMTextView) v.findViewById(R.id.tvItemFour);
			final ImageView ivItemFour			= (ImageView) v.findViewById(R.id.ivItemFour);
			final View vwItemFour				= (View) v.findViewById(R.id.vwItemFour);
			
			final LinearLayout llDietPreferences = (LinearLayout) v.findViewById(R.id.llDietPreferences);
			final LinearLayout llAteThis		= (LinearLayout) v.findViewById(R.id.llAteThis);
			final ImageView ivAteThis			= (ImageView) v.findViewById(R.id.ivAteThis);
			final LGMTextView tvAteThis			= (LGMTextView) v.findViewById(R.id.tvAteThis);
			final LinearLayout llCheatMeal		= (LinearLayout) v.findViewById(R.id.llCheatMeal);
			final ImageView ivCheatMeal			= (ImageView) v.findViewById(R.id.ivCheatMeal);
			final LGMTextView tvCheatMeal		= (LGMTextView) v.findViewById(R.id.tvCheatMeal); 
			final LGMTextView tvTrackedMealMessage = (LGMTextView) v.findViewById(R.id.tvTrackedMealMessage);
			
			// The view may be recycled from another group, so every row, icon, divider and the
			// tracking buttons start hidden. Each one is shown again below only when toShow has an
			// entry for it, and the buttons only in editable mode.
			ivItemOne.setVisibility(View.GONE);
			vwItemOne.setVisibility(View.GONE);
			rlItemOne.setVisibility(View.GONE);
			
			ivItemTwo.setVisibility(View.GONE);
			vwItemTwo.setVisibility(View.GONE);
			rlItemTwo.setVisibility(View.GONE);
			
			ivItemThree.setVisibility(View.GONE);
			vwItemThree.setVisibility(View.GONE);
			rlItemThree.setVisibility(View.GONE);
			
			ivItemFour.setVisibility(View.GONE);
			vwItemFour.setVisibility(View.GONE);
			rlItemFour.setVisibility(View.GONE);
			
			tvTrackedMealMessage.setVisibility(View.GONE);
			llDietPreferences.setVisibility(View.GONE);
			
			// Compared with the last field of each dietTrack record, which is stored in this same
			// unstripped form, so only records made today match.
			String todaysDate = AppHelper.getTodaysDate();
			new SpannableStringBuilder();
			
			// Without an entry for dayOfWeek, the row keeps everything hidden by the reset above.
			if(this.dietPlan.get(groupPosition) != null
				&& this.dietPlan.get(groupPosition).getMeal() != null
				&& this.dietPlan.get(groupPosition).getMeal().containsKey(this.dayOfWeek))
			{
				if(this.isEditable)
				{
					// vwItemFour is the divider above the buttons here, but the row-four code
					// below can overwrite its visibility.
					llDietPreferences.setVisibility(View.VISIBLE);
					vwItemFour.setVisibility(View.VISIBLE);
				}
				else
				{
					llDietPreferences.setVisibility(View.GONE);
					vwItemFour.setVisibility(View.GONE);
				}
				
				
				// The dietTrack loop is nested inside this check, so it runs here only when
				// dietTracker is non-empty. The later pass does not have that requirement.
				if(GLOBAL_INSTANCE.dietTracker != null
						&& GLOBAL_INSTANCE.dietTracker.size() > 0)
				{
					if(week.equalsIgnoreCase("current"))
					{
						// The first model matching day, meal and the current dietWeekId hides the
						// buttons and shows the message view. Its text is left as it was and is
						// set by the string records below.
						for(int a=0; a<GLOBAL_INSTANCE.dietTracker.size(); a++)
						{
							DietTrackModel dtm = GLOBAL_INSTANCE.dietTracker.get(a);
							if(dtm != null && dtm.getDayOfWeek() == this.dayOfWeek
									&& dtm.getMealId() == this.dietPlan.get(groupPosition).getMealId()
									&& dtm.getWeekId().equalsIgnoreCase(Global.getInstance().dietWeekId))
							{
								llDietPreferences.setVisibility(View.GONE);
								tvTrackedMealMessage.setVisibility(View.VISIBLE);
								break;
							}
						}
						
						// Each record is "meal!@#day!@#flag!@#date". For example, "2!@#3!@#1!@#D"
						// splits to ["2","3","1","D"] and marks meal 2 on day 3 as "Ate this meal"
						// when D is today's date. A second field that is not a number makes
						// Integer.parseInt throw out of getChildView.
						for(int d=0; d<GLOBAL_INSTANCE.dietTrack.size(); d++)
						{
							String[] dTrack = GLOBAL_INSTANCE.dietTrack.get(d).split("!@#");
							if(dTrack != null && dTrack.length > 0 )
							{
								if(dTrack[dTrack.length - 1] != null
										&& dTrack[dTrack.length - 1].equalsIgnoreCase(todaysDate)
										&& dTrack[0].equalsIgnoreCase(this.dietPlan.get(groupPosition).getMealId()+"")
										&& Integer.parseInt(dTrack[1])==this.dayOfWeek
										)
								{
									if(dTrack[2].equalsIgnoreCase("1"))
									{
										llDietPreferences.setVisibility(View.GONE);
										vwItemFour.setVisibility(View.GONE);
										tvTrackedMealMessage.setVisibility(View.VISIBLE);
										tvTrackedMealMessage.setText("Ate this meal");
										
									}
									else
									{
										llDietPreferences.setVisibility(View.GONE);
										vwItemFour.setVisibility(View.GONE);
										tvTrackedMealMessage.setVisibility(View.VISIBLE);
										tvTrackedMealMessage.setText("Ate something else");
									}
								}
							}
						}
					}
				}
				

				// Splits the day's meal text on "#". Text without "#" becomes a single entry, and
				// split drops trailing empty pieces.
				String[] toShow = null;
				if(this.dietPlan.get(groupPosition).getMeal().get(this.dayOfWeek).contains("#"))
				{
					toShow = this.dietPlan.get(groupPosition).getMeal().get(this.dayOfWeek).split("#");
				}
				else
				{
					toShow = new String[1];
					toShow[0] = this.dietPlan.get(groupPosition).getMeal().get(this.dayOfWeek);
				}
				
				// Join an item with a following "[...]" part into one entry
				if(toShow != null && toShow.length > 0)
				{
					int m = 0;
					ArrayList<String> ts = new ArrayList<String>();
					// Only the piece after the current one is checked. "Oats#[200g]#Milk" becomes
					// "Oats [200g]" and "Milk". A leading "[x]" piece stays on its own because
					// nothing is merged backwards.
					while(m < toShow.length)
					{
						String first = toShow[m];
						if((m+1) < toShow.length)
						{
							String second = toShow[(m+1)];
							if(second.contains("["))
							{
								ts.add(first+" "+second);
								m+=2;
							}
							else
							{
								ts.add(first);
								m+=1;
							}
						}
						else
						{
							ts.add(first);
							m+=1;
						}
					}

					toShow = new String[ts.size()];
					toShow = ts.toArray(toShow);
				}
				
				if(toShow != null && toShow.length > 0)
				{
					// Only indices 0 to 3 have rows, so a fifth entry and any after it are not
					// shown.
					for(int i=0; i<toShow.length; i++)
					{
						if(i==0)
						{
							rlItemOne.setVisibility(View.VISIBLE);
							
							// A divider appears only when another row follows. On the last row it
							// is INVISIBLE, which keeps its space. With three entries, dividers
							// one and two show and divider three is invisible.
							if((toShow.length - 1) > i)
								vwItemOne.setVisibility(View.VISIBLE);
							else
								vwItemOne.setVisibility(View.INVISIBLE);
							
							final String item = toShow[i];
							// A bracketed item first shows only the text before the bracket, and
							// its icon toggles between that short form and the full item.
							if(item.contains("[") && item.contains("]"))
							{
								try
								{
									final int sPos = item.indexOf("[");
									final int ePos = item.indexOf("]");
									
									ivItemOne.setVisibility(View.VISIBLE);
									ivItemOne.setTag(item);
									ivItemOne.setOnClickListener(new View.OnClickListener() {
										
										@Override
										public void onClick(View v) {
											try
											{
												// If the full form is showing, this goes back to the
												// short form. Otherwise it shows the whole item with
												// any "#" turned into spaces. Cutting at sPos leaves
												// the joining space, which trim removes.
												if(tvItemOne.getText().toString().contains("["))
													tvItemOne.setText(item.substring(0, (sPos)).trim());
												else
													tvItemOne.setText(item.replace("#", " ").trim());
											}
											catch(Exception e)
											{
												e.printStackTrace();
												tvItemOne.setText(item.trim());
											}
										}
									});
									
									// For "Oats [200g]", sPos is 5 and substring(0, 4) gives
									// "Oats". If "[" is at index 0, sPos-1 is -1, substring
									// throws, and the catch shows the whole item.
									tvItemOne.setText(item.substring(0, (sPos-1)).trim());
								}
								catch(Exception e)
								{
									e.printStackTrace();
									tvItemOne.setText(item.trim());
								}
							}
							else
							{
								ivItemOne.setVisibility(View.GONE);
								tvItemOne.setText(item.trim());
							}
						}
						else if(i==1)
						{
							// Row two repeats row one's pattern, cutting one character before the
							// bracket in both the initial text and the toggle.
							rlItemTwo.setVisibility(View.VISIBLE);
							
							if((toShow.length-1) > i)
								vwItemTwo.setVisibility(View.VISIBLE);
							else 
								vwItemTwo.setVisibility(View.INVISIBLE);
							
							final String item = toShow[i];
							if(item.contains("[") && item.contains("]"))
							{
								try
								{
									final int sPos = item.indexOf("[");
									final int ePos = item.indexOf("]");
									
									ivItemTwo.setVisibility(View.VISIBLE);
									ivItemTwo.setTag(item);
									ivItemTwo.setOnClickListener(new View.OnClickListener() {
										
										@Override
										public void onClick(View v) {
											try
											{
												if(tvItemTwo.getText().toString().contains("["))
													tvItemTwo.setText(item.substring(0, (sPos-1)).trim());
												else
													tvItemTwo.setText(item.replace("#", " ").trim());
											}
											catch(Exception e)
											{
												e.printStackTrace();
												tvItemTwo.setText(item.trim());
											}
										}
									});
									
									tvItemTwo.setText(item.substring(0, (sPos-1)).trim());
								}
								catch(Exception e)
								{
									e.printStackTrace();
									tvItemTwo.setText(item.trim());
								}
							}
							else
							{
								ivItemTwo.setVisibility(View.GONE);
								tvItemTwo.setText(item.trim());
							}
						}
						else if(i==2)
						{
							// Row three, same pattern as row two.
							rlItemThree.setVisibility(View.VISIBLE);
							
							if((toShow.length-1) > i)
								vwItemThree.setVisibility(View.VISIBLE);
							else
								vwItemThree.setVisibility(View.INVISIBLE);
							
							final String item = toShow[i];
							if(item.contains("[") && item.contains("]"))
							{
								try
								{
									final int sPos = item.indexOf("[");
									final int ePos = item.indexOf("]");
									
									ivItemThree.setVisibility(View.VISIBLE);
									ivItemThree.setTag(item);
									ivItemThree.setOnClickListener(new View.OnClickListener() {
										
										@Override
										public void onClick(View v) {
											try
											{
												if(tvItemThree.getText().toString().contains("["))
													tvItemThree.setText(item.substring(0, (sPos-1)).trim());
												else
													tvItemThree.setText(item.replace("#", " ").trim());
											}
											catch(Exception e)
											{
												e.printStackTrace();
												tvItemThree.setText(item.trim());
											}
										}
									});
									
									tvItemThree.setText(item.substring(0, (sPos-1)).trim());
								}
								catch(Exception e)
								{
									e.printStackTrace();
									tvItemThree.setText(item.trim());
								}
							}
							else
							{
								ivItemThree.setVisibility(View.GONE);
								tvItemThree.setText(item.trim());
							}
						}
						else if(i==3)
						{
							// Row four, same pattern. Its divider is also the one above the
							// buttons, so this choice replaces the editable-mode setting made
							// earlier.
							rlItemFour.setVisibility(View.VISIBLE);
							
							if((toShow.length-1) > i)
								vwItemFour.setVisibility(View.VISIBLE);
							else
								vwItemFour.setVisibility(View.INVISIBLE);
							
							final String item = toShow[i];
							if(item.contains("[") && item.contains("]"))
							{
								try
								{
									final int sPos = item.indexOf("[");
									final int ePos = item.indexOf("]");
									
									ivItemFour.setVisibility(View.VISIBLE);
									ivItemFour.setTag(item);
									ivItemFour.setOnClickListener(new View.OnClickListener() {
										
										@Override
										public void onClick(View v) {
											try
											{
												if(tvItemFour.getText().toString().contains("["))
													tvItemFour.setText(item.substring(0, (sPos-1)).trim());
												else
													tvItemFour.setText(item.replace("#", " ").trim());
											}
											catch(Exception e)
											{
												e.printStackTrace();
												tvItemFour.setText(item.trim());
											}
										}
									});
									
									tvItemFour.setText(item.substring(0, (sPos-1)).trim());
								}
								catch(Exception e)
								{
									e.printStackTrace();
									tvItemFour.setText(item.trim());
								}
							}
							else
							{
								ivItemFour.setVisibility(View.GONE);
								tvItemFour.setText(item.trim());
							}
						}
					}
				}
				
				// Repeats the record check after the rows are filled, because the row-four branch
				// may have shown vwItemFour again. This pass hides it for a meal tracked today.
				// Unlike the first pass, it runs even when dietTracker is empty.
				if(week.equalsIgnoreCase("current")
						&& GLOBAL_INSTANCE.dietTrack != null
						&& GLOBAL_INSTANCE.dietTrack.size() > 0)
				{

					for(int d=0; d<GLOBAL_INSTANCE.dietTrack.size(); d++)
					{
						String[] dTrack = GLOBAL_INSTANCE.dietTrack.get(d).split("!@#");
						if(dTrack != null && dTrack.length > 0 )
						{
							if(dTrack[dTrack.length - 1] != null
									&& dTrack[dTrack.length - 1].equalsIgnoreCase(todaysDate)
									&& dTrack[0].equalsIgnoreCase(this.dietPlan.get(groupPosition).getMealId()+"")
									&& Integer.parseInt(dTrack[1])==this.dayOfWeek
									)
							{
								if(dTrack[2].equalsIgnoreCase("1"))
								{
									llDietPreferences.setVisibility(View.GONE);
									vwItemFour.setVisibility(View.GONE);
									tvTrackedMealMessage.setVisibility(View.VISIBLE);
									tvTrackedMealMessage.setText("Ate this meal");
									
								}
								else
								{
									llDietPreferences.setVisibility(View.GONE);
									vwItemFour.setVisibility(View.GONE);
									tvTrackedMealMessage.setVisibility(View.VISIBLE);
									tvTrackedMealMessage.setText("Ate something else");
								}
							}
						}
					}
				}
				
				// Saves the meal as eaten as planned. The model is fetched at click time through
				// cPosition.
				llAteThis.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						UserModel user = Global.getInstance().user;
						final DietModel dm = dietPlan.get(cPosition);
						String todaysDate = AppHelper.getTodaysDate();
						// Hyphens are removed only for the request's date parameter. The local
						// record below keeps the unstripped form so the render check can still
						// match it.
						todaysDate = todaysDate.replace("-", "");
						
						// Offline, only a toast is shown; no dialog opens and no request is sent.
						if (AppHelper.isConnectedToInternet(_context)) 
						{
							pDialog = ProgressDialog.show(_context, "", "Saving...", true);
							JSONObject json = new JSONObject();
							Map<String, String> params = new HashMap<String, String>();
							params.put("key",AppHelper.getProperty("APP.API.KEY"));
							params.put("uid", user.getId());
							params.put("weekid", Global.getInstance().dietWeekId);
							params.put("meal", dm.getMealId()+"");
							params.put("day", dayOfWeek+"");
							params.put("date", todaysDate);
							params.put("trackval", "1");

							
							NetworkQueueHandler.initContext(_context);
							NetworkWorker.authPost(_context,AppHelper.getProperty("APP.API.DIETTRACK"), "TrackDiet", params, json,
									new Response.Listener<JSONObject>() {
										@Override
										public void onResponse(JSONObject myResponse) {
											Log.i(tag,myResponse.toString());
											// Closed before parsing so the dialog goes away even
											// if a read below throws.
											hideDialog();
											try 
											{
												// These reads throw if a key is absent. That jumps
												// to the catch and skips the tracked mark, the toast,
												// the local records and the share prompt.
												Boolean success = myResponse.getBoolean("api_success");
												JSONArray errorReason = myResponse.getJSONArray("error_reason");
												// A rejected save leaves the meal untracked and shows the server's reason.
												if(!success)
												{
													// Shows the first reason entry from the server.
													Toast.makeText(_context, errorReason.getJSONObject(0).getString("reason"), Toast.LENGTH_SHORT).show();
													return;
												}
												// These views were captured when the row was
												// rendered.
												llDietPreferences.setVisibility(View.GONE);
												tvTrackedMealMessage.setVisibility(View.VISIBLE);
												tvTrackedMealMessage.setText("Ate this meal");
												
												Toast.makeText(_context, "Thank you, your diet data has been saved successfully.", Toast.LENGTH_SHORT).show();
												
												// A missing share_text, tid or notification_text
												// throws after the mark and toast but before the
												// local records, so a later render shows the buttons
												// again.
												String shareText = myResponse.getString("share_text");
												int tid = myResponse.getInt("tid");
												final String notificationText = myResponse.getString("notification_text");
												
												// Both the model and the string record are added, so
												// both render checks see the meal as tracked. Flag
												// "1" means ate this.
												DietTrackModel dtm = new DietTrackModel();
								    			dtm.setWeekId(Global.getInstance().dietWeekId);
								    			dtm.setDayOfWeek(dayOfWeek);
								    			dtm.setMealId(dm.getMealId());
								    			
								    			GLOBAL_INSTANCE.dietTrack.add(dm.getMealId()+"!@#"+dayOfWeek+"!@#"+"1"+"!@#"+AppHelper.getTodaysDate());
								    			
								    			// A null or empty list is replaced by a new one
								    			// before the model is added.
								    			if(GLOBAL_INSTANCE.dietTracker == null || GLOBAL_INSTANCE.dietTracker.size() == 0)
								    				GLOBAL_INSTANCE.dietTracker = new ArrayList<DietTrackModel>();
								    			
								    			GLOBAL_INSTANCE.dietTracker.add(dtm);
								    			
								    			final String share_text = shareText;
								    			
								    			// The literal text "null" counts as absent, and then
								    			// no share prompt appears.
								    			if(shareText != null && shareText.length() > 0 && !shareText.equalsIgnoreCase("null")
								    					&& notificationText != null && notificationText.length() > 0 && !notificationText.equalsIgnoreCase("null")
								    					)
								    			{
								    				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(_context);
								    				alertDialogBuilder.setTitle("LanteRio");
								    				alertDialogBuilder
								    					.setMessage(notificationText)
								    					.setCancelable(false)
								    					.setPositiveButton("Share",new DialogInterface.OnClickListener() {
								    						public void onClick(DialogInterface dialog,int id) {
								    							// Shares a fixed link followed by the server's share
								    							// text.
								    							AppHelper.shareOnIntent(_context, "http://www.fitness-app.example "+share_text);
								    							dialog.cancel();
								    						}
								    					  })
								    					.setNegativeButton("No Thanks",new DialogInterface.OnClickListener() {
								    						public void onClick(DialogInterface dialog,int id) {
								    							dialog.cancel();
								    						}
								    					});
								     
								    				// create alert dialog
								    				AlertDialog alertDialog = alertDialogBuilder.create();
								     
								    				// show it
								    				alertDialog.show();
								    			}
												
											} catch (Exception e) {
												e.printStackTrace();
											}
										}
									}, new Response.ErrorListener() {
										@Override
										public void onErrorResponse(
												VolleyError error) {
											Log.i(tag,error.toString());
											hideDialog();
										}
									});
						} else 
						{
							Toast.makeText(_context,"Please check your internet connection.",Toast.LENGTH_SHORT).show();
						}
					}
					
				});
				
				// Opens a non-cancelable dialog that asks what was eaten instead; the close icon
				// and Cancel only dismiss it.
				llCheatMeal.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						final Dialog dialog = new Dialog(_context);
						dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
						dialog.setCancelable(false);
						dialog.setContentView(R.layout.diet_deviation_dialog);
						LGMTextView tvWhatDidYouEat = (LGMTextView) dialog.findViewById(R.id.tvWhatDidYouEat);
						ImageView ivCancelDialog = (ImageView) dialog.findViewById(R.id.ivCancelDialog);
						final LGMEditText etWhatDidYouEat = (LGMEditText) dialog.findViewById(R.id.etWhatDidYouEat);
						LGMButtonType btnCancel = (LGMButtonType) dialog.findViewById(R.id.btnCancel);
						btnCancel.setTypeface(FontHandler.getTypeface(_context, "roboto_medium"));
						LGMButtonType btnConfirm = (LGMButtonType) dialog.findViewById(R.id.btnConfirm);
						btnConfirm.setTypeface(FontHandler.getTypeface(_context, "roboto_medium"));
						
						// Focus is requested so typing can start right away.
						etWhatDidYouEat.setFocusable(true);
						etWhatDidYouEat.setFocusableInTouchMode(true);
						etWhatDidYouEat.requestFocus();
						ivCancelDialog.setOnClickListener(new View.OnClickListener() {
							
							@Override
							public void onClick(View v) {
								dialog.dismiss();
							}
						});
						
						btnCancel.setOnClickListener(new View.OnClickListener() {
							
							@Override
							public void onClick(View v) {
								dialog.dismiss();
							}
						});
						
						btnConfirm.setOnClickListener(new View.OnClickListener() {
							
							@Override
							public void onClick(View v) {
								UserModel user = Global.getInstance().user;
								final DietModel dm = dietPlan.get(cPosition);
								String todaysDate = AppHelper.getTodaysDate();
								todaysDate = todaysDate.replace("-", "");
								
								String deviate = etWhatDidYouEat.getText().toString();
								// Empty input leaves the dialog open and shows a toast.
								if(deviate != null && deviate.length() > 0)
								{
									// The dialog and soft keyboard close before the connectivity
									// check, so they are gone even when offline.
									dialog.dismiss();
									InputMethodManager imm = (InputMethodManager) _context.getSystemService(Context.INPUT_METHOD_SERVICE);
									imm.hideSoftInputFromWindow(etWhatDidYouEat.getWindowToken(), InputMethodManager.HIDE_IMPLICIT_ONLY | InputMethodManager.HIDE_NOT_ALWAYS);
									
									if (AppHelper.isConnectedToInternet(_context)) 
									{
										pDialog = ProgressDialog.show(_context, "", "Saving...", true);
										JSONObject json = new JSONObject();
										Map<String, String> params = new HashMap<String, String>();
										params.put("key",AppHelper.getProperty("APP.API.KEY"));
										params.put("uid", user.getId());
										params.put("weekid", Global.getInstance().dietWeekId);
										params.put("meal", dm.getMealId()+"");
										params.put("day", dayOfWeek+"");
										params.put("date", todaysDate);
										// Same request shape as the ate-this save, with the
										// deviation flag set instead of trackval.
										params.put("deviation", "1");
										
										NetworkQueueHandler.initContext(_context);
										NetworkWorker.authPost(_context,AppHelper.getProperty("APP.API.DIETDEVIATION"), "DietDeviation", params, json,
												new Response.Listener<JSONObject>() {
													@Override
													public void onResponse(JSONObject myResponse) {
														Log.i(tag,myResponse.toString());
														hideDialog();
														try 
														{
															Boolean success = myResponse.getBoolean("api_success");
															JSONArray errorReason = myResponse.getJSONArray("error_reason");
															if(!success)
															{
																Toast.makeText(_context, errorReason.getJSONObject(0).getString("reason"), Toast.LENGTH_SHORT).show();
																return;
															}
															// Unlike the ate-this path, no share prompt follows.
															llDietPreferences.setVisibility(View.GONE);
															tvTrackedMealMessage.setVisibility(View.VISIBLE);
															tvTrackedMealMessage.setText("Ate something else");
															
															Toast.makeText(_context, "Thank you, your diet data has been saved successfully.", Toast.LENGTH_SHORT).show();
															
															String shareText = myResponse.getString("share_text");
															int tid = myResponse.getInt("tid");
															String notificationText = myResponse.getString("notification_text");
															
															DietTrackModel dtm = new DietTrackModel();
											    			dtm.setWeekId(Global.getInstance().dietWeekId);
											    			dtm.setDayOfWeek(dayOfWeek);
											    			dtm.setMealId(dm.getMealId());
											    			
											    			// Flag "0" makes later renders show "Ate something
											    			// else".
											    			GLOBAL_INSTANCE.dietTrack.add(dm.getMealId()+"!@#"+dayOfWeek+"!@#"+"0"+"!@#"+AppHelper.getTodaysDate());
											    			
											    			if(GLOBAL_INSTANCE.dietTracker == null || GLOBAL_INSTANCE.dietTracker.size() == 0)
											    				GLOBAL_INSTANCE.dietTracker = new ArrayList<DietTrackModel>();
											    			
											    			GLOBAL_INSTANCE.dietTracker.add(dtm);
											    			
														} 
														catch (Exception e) 
														{
															e.printStackTrace();
														}
													}
												}, new Response.ErrorListener() {
													@Override
													public void onErrorResponse(
															VolleyError error) {
														Log.i(tag,error.toString());
														hideDialog();
													}
												});
									} 
									else 
									{
										Toast.makeText(_context,"Please check your internet connection.",Toast.LENGTH_SHORT).show();
									}
								}
								else
									Toast.makeText(_context,"Please enter your meal details.",Toast.LENGTH_SHORT).show();
							}
						});
						
						dialog.show();
					}
				});
				
			}
		}
		
		
		// Runs for every child render, including null or mealId 9 entries.
		if(parent != null)
		{
			ExpandableListView elv = (ExpandableListView) parent;
			
			// getChildAt(0) is the first visible row, not group 0. A RelativeLayout there is
			// handled as a group header, and its arrow is set from whether group cPosition is
			// expanded.
			if(elv.getChildAt(0) instanceof RelativeLayout)
			{
				RelativeLayout rl = (RelativeLayout) elv.getChildAt(0);
				if(rl != null)
				{
					if(rl.getChildCount() > 0)
					{
						for(int l=0; l<rl.getChildCount(); l++)
						{
							if(rl.getChildAt(l) instanceof ImageView)
							{
								if(rl.getChildAt(l).getId() == R.id.ivDietGroupArrow)
								{
									ImageView iv = (ImageView) rl.getChildAt(l);
									if (elv.isGroupExpanded(cPosition))
									{
										iv.setImageDrawable(_context.getResources().getDrawable(R.drawable.down_arrow_green));
									}
									else
									{
										iv.setImageDrawable(_context.getResources().getDrawable(R.drawable.arrow_grey));
									}
								}
							}
						}
					}
					
					// The tag is the DietModel set in getGroupView. When it is meal 4 or 5, the
					// list background is set to the opposite of the header color: a #E7E7E7
					// header, as getGroupView gives those meals, makes the parent white.
					DietModel dm = (DietModel) rl.getTag();
					ColorDrawable cd = (ColorDrawable) rl.getBackground();
					if (cd != null && (dm.getMealId() == 4 || dm.getMealId() == 5) )
					{
						int c = cd.getColor();
						if(c == Color.parseColor("#E7E7E7"))
							parent.setBackgroundColor(Color.parseColor("#ffffff"));
						else
							parent.setBackgroundColor(Color.parseColor("#E7E7E7"));
					}
				}
			}
		}
		
		// For a null or mealId 9 entry this is convertView unchanged.
		return v;
	}

	/**
	 * Meal 9 and null entries have no child, so they cannot expand; getGroupView hides meal 9's
	 * arrow to match.
	 */
	@Override
	public int getChildrenCount(int groupPosition) 
	{
		int ret = 0;
		if(this.dietPlan.get(groupPosition) != null && this.dietPlan.get(groupPosition).getMealId() != 9)
			ret = 1;
		return ret;
	}

	@Override
	public DietModel getGroup(int groupPosition) 
	{
		return this.dietPlan.get(groupPosition);
	}

	@Override
	public int getGroupCount() 
	{
		return this.dietPlan.size();
	}

	/**
	 * SparseIntArray returns 0 for a position the constructor did not fill.
	 */
	@Override
	public long getGroupId(int groupPosition) 
	{
		return this.mealIds.get(groupPosition);
	}

	/**
	 * Draws a meal header and tags it with its model for getChildView.
	 */
	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) 
	{
		View v = convertView;
		
		if(v==null)
		{
			LayoutInflater inflater = (LayoutInflater) this._context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = inflater.inflate(R.layout.diet_plan_group, parent, false);
		}
		
		ImageView ivDiet 					= (ImageView) v.findViewById(R.id.ivDiet);
		ImageView ivDietGroupArrow 			= (ImageView) v.findViewById(R.id.ivDietGroupArrow);
		LGMTextView tvItemHeader 			= (LGMTextView) v.findViewById(R.id.tvItemHeader);
		tvItemHeader.setTypeface(FontHandler.getTypeface(this._context, "roboto_medium"));
		
		LGMTextView tvItemSubTitle 			= (LGMTextView) v.findViewById(R.id.tvItemSubTitle);
		tvItemSubTitle.setTypeface(FontHandler.getTypeface(this._context, "roboto_medium"));
		LGMTextView tvItemSubtitleBelow 	= (LGMTextView) v.findViewById(R.id.tvItemSubtitleBelow);
		
		// A null entry throws here, so every group position must hold a model.
		DietModel dm = this.dietPlan.get(groupPosition);
		
		// Meal ids other than 1, 2, 3, 4, 5 and 9 take no branch, so a recycled view keeps its
		// previous background and icons.
		if(dm.getMealId() == 1)
		{
			ivDiet.setVisibility(View.VISIBLE);
			v.setBackgroundColor(Color.parseColor("#ffffff"));
			ivDiet.setImageDrawable(this._context.getResources().getDrawable(R.drawable.breakfast));
			ivDietGroupArrow.setVisibility(View.VISIBLE);
		}
		else if(dm.getMealId() == 2)
		{
			ivDiet.setVisibility(View.VISIBLE);
			v.setBackgroundColor(Color.parseColor("#ffffff"));
			ivDiet.setImageDrawable(this._context.getResources().getDrawable(R.drawable.lunch));
			ivDietGroupArrow.setVisibility(View.VISIBLE);
		}
		else if(dm.getMealId() == 3)
		{
			ivDiet.setVisibility(View.VISIBLE);
			v.setBackgroundColor(Color.parseColor("#ffffff"));
			ivDiet.setImageDrawable(this._context.getResources().getDrawable(R.drawable.dinner));
			ivDietGroupArrow.setVisibility(View.VISIBLE);
		}
		else if(dm.getMealId() == 4)
		{
			v.setBackgroundColor(Color.parseColor("#E7E7E7"));
			// INVISIBLE keeps the icon's space so the header text lines up with meals that have an
			// icon.
			ivDiet.setVisibility(View.INVISIBLE);
			ivDietGroupArrow.setVisibility(View.VISIBLE);
		}
		else if(dm.getMealId() == 5)
		{
			v.setBackgroundColor(Color.parseColor("#E7E7E7"));
			ivDiet.setVisibility(View.INVISIBLE);
			ivDietGroupArrow.setVisibility(View.VISIBLE);
		}
		else if(dm.getMealId() == 9)
		{
			v.setBackgroundColor(Color.parseColor("#E7E7E7"));
			ivDiet.setVisibility(View.INVISIBLE);
			// Meal 9 has no child, so its arrow is removed.
			ivDietGroupArrow.setVisibility(View.GONE);
		}
		
		String item_header = "";
		String item_sub_title = "";
		// Meal 4 uses an empty header when the name is null or empty, and a fixed time range
		// instead of getTimings.
		if(dm.getMealId() == 4)
		{
			item_header = (dm.getMealName() != null && dm.getMealName().length() > 0)? dm.getMealName() : "";
			item_sub_title = "10am - 12pm";
		}
		else
		{
			item_header = dm.getMealName();
			item_sub_title = dm.getTimings();
		}
		
		tvItemHeader.setText(item_header);
		tvItemSubTitle.setText(item_sub_title);
		
		
		// Green when expanded, grey otherwise. getChildView uses a different grey drawable when it
		// sets the arrow.
		if (isExpanded)
			ivDietGroupArrow.setImageDrawable(this._context.getResources().getDrawable(R.drawable.down_arrow_green));
		else 
			ivDietGroupArrow.setImageDrawable(this._context.getResources().getDrawable(R.drawable.down_arrow_grey));

		// getChildView reads this tag to pick the list background.
		v.setTag(dm);
		
		return v;
	}

	@Override
	public boolean hasStableIds() 
	{
		return false;
	}

	/**
	 * Rows are not selectable; taps are handled by the listeners set inside getChildView.
	 */
	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) 
	{
		return false;
	}
	
	/**
	 * Called from every response and error callback. It only dismisses when a dialog exists and is
	 * still showing.
	 */
	private void hideDialog() {
		if (pDialog != null && pDialog.isShowing())
			pDialog.dismiss();
	}

}
