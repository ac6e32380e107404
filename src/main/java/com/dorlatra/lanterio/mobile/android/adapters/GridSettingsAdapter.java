/*
 * Drives a grid of toggleable profile options, one category per adapter chosen by the type string,
 * and keeps the user's picks as integer ids in lists held by the Global singleton. The constructor
 * takes references to those shared id lists and to the id-to-name maps. Callers then hand in the
 * option list for their type through the matching setter before the grid asks for rows. getView
 * draws each row, marks it selected when its id is among the user's picks, and attaches a click
 * handler that flips both the row's look and the id list. The click handler reads the row's
 * background as the current selection state, so the look and the list must stay in step.
 */
package com.dorlatra.lanterio.mobile.android.adapters;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.lanterio.app.R;
import com.dorlatra.lanterio.mobile.android.LGMViews.LGMTextView;
import com.dorlatra.lanterio.mobile.android.global.Global;
import com.dorlatra.lanterio.mobile.android.model.FoodAllergy;
import com.dorlatra.lanterio.mobile.android.model.FoodWeakness;
import com.dorlatra.lanterio.mobile.android.model.MedicalCondition;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Serves both diet and workout screens. A profile of "diet" picks the diet row layout and
 * green/grey backgrounds; any other value, null included, picks the workout layout and orange/grey
 * ones.
 */
public class GridSettingsAdapter extends BaseAdapter {
	private Context context;
	private String profile;
	private String type;
	/**
	 * Read once here. The user id lists below end up as the same objects as those in Global, so
	 * picks made in this adapter are visible to other code holding Global without any copy step.
	 */
	private Global GLOBAL_INSTANCE = Global.getInstance();
	private ArrayList<MedicalCondition> medicalConditions=new ArrayList<MedicalCondition>();
	private ArrayList<FoodWeakness> foodWeaknesses=new ArrayList<FoodWeakness>();
	private ArrayList<FoodAllergy> foodAllergies=new ArrayList<FoodAllergy>();
	private ArrayList<String> workoutSettings=new ArrayList<String>();
	private ArrayList<String> frequencySettings=new ArrayList<String>();
	private ArrayList<String> goalSettings=new ArrayList<String>();
	private ArrayList<String> equipmentSettings=new ArrayList<String>();
	/**
	 * Maps from a numeric id held as a string key to the option's display name. The equipment,
	 * frequency and goal types use them to turn a row's text back into the id stored in the user
	 * lists. The constructor replaces them with Global's maps.
	 */
	private HashMap<String, String> woFrequency=new HashMap<String, String>();
	private HashMap<String, String> woGoals=new HashMap<String, String>();
	private HashMap<String, String> woEquipments=new HashMap<String, String>();
	/**
	 * The user's picked ids per category. The constructor points these at Global's lists. The
	 * medical, weakness and allergy drawing code reads these fields, while the other branches and
	 * every click go through GLOBAL_INSTANCE directly; both reach the same lists as assigned at
	 * construction.
	 */
	ArrayList<Integer> userMedicalConditions = new ArrayList<Integer>();
	ArrayList<Integer> userAllergies = new ArrayList<Integer>();
	ArrayList<Integer> userFoodWeakness = new ArrayList<Integer>();
	ArrayList<Integer> userEquipments = new ArrayList<Integer>();
	ArrayList<Integer> userFrequencies = new ArrayList<Integer>();
	ArrayList<Integer> userGoals = new ArrayList<Integer>();
	/**
	 * Scratch holders for the current row's or clicked row's text in the equipment, frequency and
	 * goal branches. Each getView call and each click overwrites them, so they carry nothing
	 * between rows.
	 */
	String equipmentItem=new String();
	String frequencyItem=new String();
	String goalItem=new String();
	private static final String tag = "GridSettingsAdapter";

	/**
	 * The methods below match type case-insensitively against "medical", "weakness", "allergy",
	 * "frequency", "equipments" and "goals".
	 */
	public GridSettingsAdapter(Context c, String profile, String type) {
		this.context = c;
		this.type=type;
		woFrequency=GLOBAL_INSTANCE.woFrequency;
		woEquipments=GLOBAL_INSTANCE.woEquipments;
		woGoals=GLOBAL_INSTANCE.woGoals;
		this.profile=profile;
		userMedicalConditions = GLOBAL_INSTANCE.userMedicalConditions;
		userAllergies = GLOBAL_INSTANCE.userAllergies;
		userFoodWeakness = GLOBAL_INSTANCE.userFoodWeakness;
		userFrequencies = GLOBAL_INSTANCE.userFrequencies;
		userEquipments = GLOBAL_INSTANCE.userEquipments;
		userGoals = GLOBAL_INSTANCE.userGoals;
	}

	/**
	 * Each setter swaps in the caller's list by reference, and only the list matching type is ever
	 * read. Lists that are never set stay empty, so getCount gives 0 and no rows are built. No
	 * notifyDataSetChanged call is made here, so a list set after the grid is shown appears only
	 * on the grid's next refresh.
	 */
	public void setMedicalConditions(ArrayList<MedicalCondition> list){
		medicalConditions=list;	
	}
	
	public void setFoodWeaknesses(ArrayList<FoodWeakness> list){
		foodWeaknesses=list;	
	}
	
	public void setFoodAllergies(ArrayList<FoodAllergy> list){
		foodAllergies=list;	
	}
	
	public void setWorkoutSettings(ArrayList<String> workoutSettingsData){
			workoutSettings=workoutSettingsData;	
	}
	
	public void setFrequencySettings(ArrayList<String> workoutSettingsData){
		frequencySettings=workoutSettingsData;	
	}
	
	public void setGoalSettings(ArrayList<String> workoutSettingsData){
		goalSettings=workoutSettingsData;	
	}
	
	public void setEquipmentSettings(ArrayList<String> workoutSettingsData){
		equipmentSettings=workoutSettingsData;	
	}

	/**
	 * Picks the size of the list for the type. Any type that matches none of the first five names
	 * falls through to the goals list.
	 */
	public int getCount() {
		return type.equalsIgnoreCase("medical") ? medicalConditions.size() : type.equalsIgnoreCase("weakness") ? foodWeaknesses.size() : type.equalsIgnoreCase("allergy") ? foodAllergies.size() : type.equalsIgnoreCase("frequency") ? frequencySettings.size() : type.equalsIgnoreCase("equipments") ? equipmentSettings.size() : goalSettings.size();
	}

	/**
	 * Makes the same choice as getCount. Medical, weakness and allergy rows return model objects;
	 * the other types return the option's display string.
	 */
	public Object getItem(int pos) {
		return type.equalsIgnoreCase("medical") ? medicalConditions.get(pos) : type.equalsIgnoreCase("weakness") ? foodWeaknesses.get(pos) : type.equalsIgnoreCase("allergy") ? foodAllergies.get(pos) : type.equalsIgnoreCase("frequency") ? frequencySettings.get(pos) : type.equalsIgnoreCase("equipments") ? equipmentSettings.get(pos) : goalSettings.get(pos);
	}

	/**
	 * Every row reports id 0. Selection is tracked by the ids in the Global lists, not by this
	 * value.
	 */
	public long getItemId(int position) {
		return 0;
	}

	public View getView(final int position, View v, ViewGroup parent) {
		// The click listener reads this final copy to look the tapped option up again.
		final int pos = position;
		// Placeholders only; the branch for the type replaces the one it uses with the list entry.
		MedicalCondition mc=new MedicalCondition();
		FoodWeakness fw=new FoodWeakness();
		FoodAllergy fa=new FoodAllergy();
		new String();
		
		// A new row is inflated only when no recycled view is offered; a recycled view is set back
		// to the unselected look below before this row's selection is applied.
		if (v == null) {
			LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			if(profile!=null && profile.equalsIgnoreCase("diet")){
				v = inflater.inflate(R.layout.diet_profile_item, parent, false);
			}else{
				v = inflater.inflate(R.layout.workout_profile_item, parent, false);
			}
		}

		// Both row layouts must contain these three view ids, since the lookups are used without a
		// null check.
		final RelativeLayout llProfileItem = (RelativeLayout)v.findViewById(R.id.llProfileItem);
		final LGMTextView tvItemName = (LGMTextView)v.findViewById(R.id.tvItemName);
		final ImageView ivItemSelection = (ImageView)v.findViewById(R.id.ivItemSelection);
		if(profile!=null && profile.equalsIgnoreCase("diet")){
			llProfileItem.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.rectangle_diet));
		}else{
			llProfileItem.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.rectangle_workout));
		}
		// Every row gets the unselected look first, so a recycled row that showed a pick does not
		// carry it over to an unpicked option.
		ivItemSelection.setImageDrawable(context.getResources().getDrawable(R.drawable.btn_cross_grey));
		tvItemName.setTextColor(Color.parseColor("#C8C8C8"));
	
		if(type.equalsIgnoreCase("medical")){
			 mc=medicalConditions.get(position);
			 tvItemName.setText(mc.getMedicalConditionName());
			if (userMedicalConditions != null && userMedicalConditions.size() > 0) {
				for (int i = 0; i < userMedicalConditions.size(); i++) {
					// The option's id string is parsed on each pass and compared as a number; int
					// == Integer unboxes, so values are compared, not references. A non-numeric or
					// empty id makes parseInt throw here. Example: id "12" with
					// userMedicalConditions [4, 12] matches on the second pass, and the loop
					// stops.
					if(Integer.parseInt(mc.getMedicalConditionId())==userMedicalConditions.get(i)){
						if(profile!=null && profile.equalsIgnoreCase("diet")){
							llProfileItem.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.rectangle_green));
						}else{
							llProfileItem.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.rectangle_orange));
						}
						ivItemSelection.setImageDrawable(context.getResources().getDrawable(R.drawable.btn_tick_white));
						tvItemName.setTextColor(Color.WHITE);
						break;
					}
				}
			}
			
		}else 
			if(type.equalsIgnoreCase("weakness")){
			 fw=foodWeaknesses.get(position);
			 tvItemName.setText(fw.getFoodWeaknessName());
			 if (userFoodWeakness != null && userFoodWeakness.size() > 0) {
					for (int i = 0; i < userFoodWeakness.size(); i++) {
						if(Integer.parseInt(fw.getFoodWeaknessId())==userFoodWeakness.get(i)){
							if(profile!=null && profile.equalsIgnoreCase("diet")){
								llProfileItem.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.rectangle_green));
							}else{
								llProfileItem.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.rectangle_orange));
							}
							ivItemSelection.setImageDrawable(context.getResources().getDrawable(R.drawable.btn_tick_white));
							tvItemName.setTextColor(Color.WHITE);
							break;
						}
					}
				}
		}else if(type.equalsIgnoreCase("allergy")){
			 fa=foodAllergies.get(position);
			 tvItemName.setText(fa.getFoodAllergy());
			 if (userAllergies != null && userAllergies.size() > 0) {
					for (int i = 0; i < userAllergies.size(); i++) {
						if(Integer.parseInt(fa.getFoodAllergyId())==userAllergies.get(i)){
							if(profile!=null && profile.equalsIgnoreCase("diet")){
								llProfileItem.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.rectangle_green));
							}else{
								llProfileItem.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.rectangle_orange));
							}
							ivItemSelection.setImageDrawable(context.getResources().getDrawable(R.drawable.btn_tick_white));
							tvItemName.setTextColor(Color.WHITE);
							break;
						}
					}
				}
		}else if(type.equalsIgnoreCase("equipments")){
			// Workout options are plain names, so a row counts as picked if any map entry has a
			// key in userEquipments and a name equal to the row text, ignoring case. Example:
			// woEquipments {"2"="Dumbbells"}, userEquipments [2] and row text "dumbbells" give the
			// selected look.
			equipmentItem=equipmentSettings.get(position);
			tvItemName.setText(equipmentItem);
			if(GLOBAL_INSTANCE.userEquipments!=null && GLOBAL_INSTANCE.userEquipments.size()>0){
				for (Map.Entry<String, String> entry : woEquipments.entrySet()) {
					if(GLOBAL_INSTANCE.userEquipments.contains(Integer.parseInt(entry.getKey())) && entry.getValue().equalsIgnoreCase(equipmentItem)){
						if(profile!=null && profile.equalsIgnoreCase("diet")){
							llProfileItem.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.rectangle_green));
						}else{
							llProfileItem.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.rectangle_orange));
						}
						
						ivItemSelection.setImageDrawable(context.getResources().getDrawable(R.drawable.btn_tick_white));
						tvItemName.setTextColor(Color.WHITE);
						break;
					}
				}
			}
		}else if(type.equalsIgnoreCase("frequency")){
			// Uses the same name-to-id lookup as the equipment branch, against woFrequency and
			// userFrequencies.
			frequencyItem=frequencySettings.get(position);
			tvItemName.setText(frequencyItem);
			if(GLOBAL_INSTANCE.userFrequencies!=null && GLOBAL_INSTANCE.userFrequencies.size()>0){
				for (Map.Entry<String, String> entry : woFrequency.entrySet()) {
					if(GLOBAL_INSTANCE.userFrequencies.contains(Integer.parseInt(entry.getKey())) && entry.getValue().equalsIgnoreCase(frequencyItem)){
						if(profile!=null && profile.equalsIgnoreCase("diet")){
							llProfileItem.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.rectangle_green));
						}else{
							llProfileItem.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.rectangle_orange));
						}
						ivItemSelection.setImageDrawable(context.getResources().getDrawable(R.drawable.btn_tick_white));
						tvItemName.setTextColor(Color.WHITE);
						break;
					}
				}
			}
		}else if(type.equalsIgnoreCase("goals")){
			goalItem=goalSettings.get(position);			
			tvItemName.setText(goalItem);
			if(GLOBAL_INSTANCE.userGoals!=null && GLOBAL_INSTANCE.userGoals.size()>0){
				for (Map.Entry<String, String> entry : woGoals.entrySet()) {
					if(GLOBAL_INSTANCE.userGoals.contains(Integer.parseInt(entry.getKey())) && entry.getValue().equalsIgnoreCase(goalItem)){
						if(profile!=null && profile.equalsIgnoreCase("diet")){
							llProfileItem.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.rectangle_green));
						}else{
							llProfileItem.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.rectangle_orange));
						}
						ivItemSelection.setImageDrawable(context.getResources().getDrawable(R.drawable.btn_tick_white));
						tvItemName.setTextColor(Color.WHITE);
						break;
					}
				}
			}
		}
		
		// A new listener replaces any one left on a recycled view. It holds final references to
		// this row's views and to pos, so it always acts on the option drawn here.
		llProfileItem.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Compares the background's ConstantState with that of a freshly loaded green or
				// orange drawable. Either match is taken as selected; anything else, including the
				// diet or workout grey, counts as unselected.
				if(llProfileItem.getBackground().getConstantState()==context.getResources().getDrawable(R.drawable.rectangle_green).getConstantState() 
						|| llProfileItem.getBackground().getConstantState()==context.getResources().getDrawable(R.drawable.rectangle_orange).getConstantState()){
					 // Already selected: deselect and remove the id
					if(profile!=null && profile.equalsIgnoreCase("diet")){
						llProfileItem.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.rectangle_diet));
					}else{
						llProfileItem.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.rectangle_workout));
					}
					ivItemSelection.setImageDrawable(context.getResources().getDrawable(R.drawable.btn_cross_grey));
					tvItemName.setTextColor(Color.parseColor("#C8C8C8"));
					if(type.equalsIgnoreCase("medical")){
						 final MedicalCondition userMC=medicalConditions.get(pos);
						 int id = 0;
						 // A row whose id is null or empty still changes look, but leaves the list
						 // untouched.
						 if(userMC!=null && !TextUtils.isEmpty(userMC.getMedicalConditionId())){
							 id = Integer.parseInt(userMC.getMedicalConditionId());
							 // remove(indexOf(id)) removes by position. Calling remove(id) with an
							 // int would pick the remove(int index) overload and treat the id as
							 // an index. The contains check keeps indexOf from returning -1.
							 if(GLOBAL_INSTANCE.userMedicalConditions.contains(id))
								 GLOBAL_INSTANCE.userMedicalConditions.remove(GLOBAL_INSTANCE.userMedicalConditions.indexOf(id));
						 }
					 }else if(type.equalsIgnoreCase("weakness")){
						 final FoodWeakness fw=foodWeaknesses.get(pos);
						 int id = 0;
						 if(fw!=null && !TextUtils.isEmpty(fw.getFoodWeaknessId())){
							 id = Integer.parseInt(fw.getFoodWeaknessId());
							 if(GLOBAL_INSTANCE.userFoodWeakness.contains(id))
								 GLOBAL_INSTANCE.userFoodWeakness.remove(GLOBAL_INSTANCE.userFoodWeakness.indexOf(id));
						 }
						
					}else if(type.equalsIgnoreCase("allergy")){
						final FoodAllergy fa=foodAllergies.get(pos);
						 int id = 0;
						 if(fa!=null && !TextUtils.isEmpty(fa.getFoodAllergyId())){
							 id = Integer.parseInt(fa.getFoodAllergyId());
						 if(GLOBAL_INSTANCE.userAllergies.contains(id))
								 GLOBAL_INSTANCE.userAllergies.remove(GLOBAL_INSTANCE.userAllergies.indexOf(id));
						 }
					}else if(type.equalsIgnoreCase("equipments")){
						equipmentItem=equipmentSettings.get(pos);
						int id=0;
						for (Map.Entry<String, String> entry : woEquipments.entrySet()) {
							// Deselecting matches names with case-sensitive equals, unlike the
							// equalsIgnoreCase used when drawing. The break sits inside the
							// contains check, so the scan passes over a matching key that is not
							// picked and stops after the first id removed. If two keys share the
							// name and both are picked, one click removes only one of them.
							if(entry.getValue().equals(equipmentItem)){
								id=Integer.parseInt(entry.getKey());
																
								if(GLOBAL_INSTANCE.userEquipments.contains(id)){
									GLOBAL_INSTANCE.userEquipments.remove(GLOBAL_INSTANCE.userEquipments.indexOf(id));
									break;
								}						
							}
						}
						
					}else if(type.equalsIgnoreCase("frequency")){
						// Logs the clicked frequency text and then each matching map entry under
						// tag.
						Log.i(tag, "FrequencyClickCross : "+frequencySettings.get(pos));
						frequencyItem=frequencySettings.get(pos);						
						int id=0;
						for (Map.Entry<String, String> entry : woFrequency.entrySet()) {
							if(entry.getValue().equals(frequencyItem)){
								Log.i(tag, "CrossFrequencyKey : "+ entry.getKey()+" Value : "+entry.getValue() + " Contains: " + (entry.getValue().equals(frequencyItem)) + " Frequency : " + frequencyItem);
									id=Integer.parseInt(entry.getKey());
															
									if(GLOBAL_INSTANCE.userFrequencies.contains(id)){
										GLOBAL_INSTANCE.userFrequencies.remove(GLOBAL_INSTANCE.userFrequencies.indexOf(id));
										break;
									}
								
							}
						}
					}else if(type.equalsIgnoreCase("goals")){
						goalItem=goalSettings.get(pos);
						int id=0;
						for (Map.Entry<String, String> entry : woGoals.entrySet()) {
							if(entry.getValue().equals(goalItem)){
								id=Integer.parseInt(entry.getKey());
								if(GLOBAL_INSTANCE.userGoals.contains(id)){
									GLOBAL_INSTANCE.userGoals.remove(GLOBAL_INSTANCE.userGoals.indexOf(id));
									break;
								}
							}
						}
					}
				}else{
					// Not selected yet: select and add the id
					if(profile!=null && profile.equalsIgnoreCase("diet")){
						// Selecting uses the profile's colour: green for diet, orange otherwise.
						// These are the same two drawables the click test above recognises as
						// selected.
						llProfileItem.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.rectangle_green));
					}else{
						llProfileItem.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.rectangle_orange));
					}
					ivItemSelection.setImageDrawable(context.getResources().getDrawable(R.drawable.btn_tick_white));
					
					tvItemName.setTextColor(Color.WHITE);
					if(type.equalsIgnoreCase("medical")){
						final MedicalCondition userMC=medicalConditions.get(pos);
						 int id = 0;
						 if(userMC!=null && !TextUtils.isEmpty(userMC.getMedicalConditionId())){
							 id = Integer.parseInt(userMC.getMedicalConditionId());					
							 // The contains check keeps each id in the list at most once, so the
							 // single remove(indexOf(id)) on deselect clears it fully.
							 if(!GLOBAL_INSTANCE.userMedicalConditions.contains(id))
								 GLOBAL_INSTANCE.userMedicalConditions.add(id);
						 }
					}else if(type.equalsIgnoreCase("weakness")){
						 final FoodWeakness fw=foodWeaknesses.get(pos);
						 int id = 0;
						 if(fw!=null && !TextUtils.isEmpty(fw.getFoodWeaknessId())){
							 id = Integer.parseInt(fw.getFoodWeaknessId());				
							 if(!GLOBAL_INSTANCE.userFoodWeakness.contains(id))
								 GLOBAL_INSTANCE.userFoodWeakness.add(id);
						 }
					}else if(type.equalsIgnoreCase("allergy")){
						final FoodAllergy fa=foodAllergies.get(pos);
						 int id = 0;
						 if(fa!=null && !TextUtils.isEmpty(fa.getFoodAllergyId())){
							 id = Integer.parseInt(fa.getFoodAllergyId());					
							 if(!GLOBAL_INSTANCE.userAllergies.contains(id))
								 GLOBAL_INSTANCE.userAllergies.add(id);
						 }
					}else if(type.equalsIgnoreCase("equipments")){
						equipmentItem=equipmentSettings.get(pos);
						int id=0;
						// Adds the id of the first entry with exactly this name that is not yet
						// picked, then stops. An entry already in the list is skipped, and the
						// scan goes on. Example: woEquipments {"1"="Bands", "5"="Bands"} with
						// userEquipments [1] adds 5, whichever order the HashMap yields them in.
						for (Map.Entry<String, String> entry : woEquipments.entrySet()) {						
							if(entry.getValue().equals(equipmentItem)){
								id=Integer.parseInt(entry.getKey());								
								if(!GLOBAL_INSTANCE.userEquipments.contains(id)){
									GLOBAL_INSTANCE.userEquipments.add(id);
									break;
								}
							}
						}
						
					}else if(type.equalsIgnoreCase("frequency")){
						 Log.i(tag, "FrequencyClickTick : "+frequencySettings.get(pos));
						frequencyItem=frequencySettings.get(pos);
						int id=0;
						for (Map.Entry<String, String> entry : woFrequency.entrySet()) {						
							if(entry.getValue().equals(frequencyItem)){	
								Log.i(tag, "TickFrequencyKey : "+ entry.getKey()+" Value : "+entry.getValue() + " Contains: " + (entry.getValue().equals(frequencyItem)) + " Frequency : " + frequencyItem);
								id=Integer.parseInt(entry.getKey());								
								Log.i(tag, "ID To Be Added : "+ id);
								if(!GLOBAL_INSTANCE.userFrequencies.contains(id)){
									GLOBAL_INSTANCE.userFrequencies.add(id);
									break;
								}
							}
						}
					}else if(type.equalsIgnoreCase("goals")){
						goalItem=goalSettings.get(pos);
						int id=0;
						for (Map.Entry<String, String> entry : woGoals.entrySet()) {
							if(entry.getValue().equals(goalItem)){
								id=Integer.parseInt(entry.getKey());								
								if(!GLOBAL_INSTANCE.userGoals.contains(id)){
									GLOBAL_INSTANCE.userGoals.add(id);
									break;
								}
							}
						}
					}	
				}
			}
		});
		
		// The same view object is returned whether inflated or recycled. The grid may hand it back
		// for another position, which is why the reset, the lookup and the listener are all redone
		// on each call.
		return v;
	}
}
