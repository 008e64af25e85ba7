/*
 * Collects the user's height, weight and daily step goal during setup, shows them in the chosen
 * unit system, and saves them to the profile and goal tables when the user moves on. onCreate
 * wires the views, reads the unit setting once into unit, then fills the fields from the current
 * profile and its goal. Height and weight are entered in dialogs, and the step goal is picked from
 * a wheel popup; each updates only the on-screen text. actionSave later parses those texts back,
 * converting to centimetres and kilograms when unit is not 0. The field profileID, set by
 * initProfile, keys both the goal lookup in initGoal and the goal write in actionSave.
 */
package com.selmemex.everlast.splash;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.selmemex.everlast.been.Goal;
import com.selmemex.everlast.been.Profile;
import com.selmemex.everlast.database.DatabaseProvider_public;
import com.selmemex.everlast.global.Global;
import com.selmemex.everlast.helper.CalculateHelper;
import com.selmemex.everlast.helper.DistanceHelper;
import com.selmemex.everlast.helper.ProfileHelper;
import com.selmemex.everlast.helper.UnitHelper;
import com.selmemex.everlast.helper.WheelHelper;
import com.selmemex.harperfit.R;

import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.adapters.ArrayWheelAdapter;

public class SettingsDataActivity extends Activity{
	
	/**
	 * Row id of the current profile, or 1 when no profile exists; used as the key for every goal
	 * query and write.
	 */
	private int profileID;
	/**
	 * Unit setting read in onCreate; 0 shows height, weight and step length as stored, while any
	 * other value shows them converted to feet and pounds.
	 */
	private int unit;
	
	/**
	 * Wheel, popup, adapter and label array for the step goal, created on the first
	 * actionClickGoal and reused after that.
	 */
	private WheelView wheel_goal_step;
	private PopupWindow mPopupWindow_goal_step;
	private ArrayWheelAdapter<String> adapter_goal_step;
	private String[] array_goal_step;
	
	/**
	 * Displayed values; actionSave reads these texts back, so they must always hold parseable
	 * numbers or be empty.
	 */
	private TextView text_height;
	private TextView text_weight;
	private TextView text_length;
	private TextView text_goal;
	private TextView text_height_unit;
	private TextView text_weight_unit;
	private TextView text_length_unit;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings_data);
		
		// Must run first because it assigns every view field and builds array_goal_step that the
		// later steps use.
		initUI();
		
		// Read before the init calls, since each of them branches on unit; initGoal also depends
		// on profileID set by initProfile.
		unit = UnitHelper.getUnit(this);
		
		initProfile();
		initGoal();
		initUnitText();
	}
	
	@Override
	protected void onDestroy() 
	{
		super.onDestroy();
	}
	
	private void actionClickHeight()
	{
		// Numeric input that allows decimals; a comma typed by the user is turned into a dot
		// before parsing, so "1,75" is read as 1.75.
		final EditText inputServer = new EditText(this);
		inputServer.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		
		if(unit == 0)
		{
			builder.setTitle(R.string.Enter_your_height_cm);
		}
		else
		{
			builder.setTitle(R.string.Enter_your_height_feet);
		}
		
		builder.setView(inputServer)
			.setPositiveButton(R.string.Commit, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) 
				{
					
					String heightStr = inputServer.getText().toString();

					// Input that is not a number shows the same limit message as an out-of-range
					// value, and the shown height is left unchanged.
					if(CalculateHelper.isNumber(heightStr.replaceAll(",", ".")))
					{
						double height = Double.parseDouble(
								heightStr.replaceAll(",", "."));
						
						if(unit == 0)
						{
							// Accepts heights strictly between 0 and 300; 0 or 300 is rejected
							// with a toast.
							if(height > 0 && height < 300)
							{
								text_height.setText(String.valueOf(height));
								
								// Step length is derived from the height in centimetres and shown
								// as a whole number beside it.
								int length_cm = DistanceHelper.calculateStepDistance(height);
								text_length.setText(String.valueOf(length_cm));
								
							}
							else
							{
								Toast.makeText(SettingsDataActivity.this, 
									getString(R.string.height_limit_cm), 
									Toast.LENGTH_SHORT).show();
							}
						}
						else
						{
							// For feet, the range is 0 to 9.84, and the height is converted to
							// centimetres before the step length is computed. For example, 5.9 ft
							// is accepted, converted with feetToCm, and the resulting centimetre
							// length is converted back to feet for display.
							if(height > 0 && height < 9.84)
							{
								text_height.setText(String.valueOf(height));
								
								double height_cm = CalculateHelper.feetToCm(height);
								
								int length_cm = DistanceHelper.calculateStepDistance(height_cm);
								
			    				text_length.setText(
			    						String.valueOf(Global.df_double_2.format(
		    		    				CalculateHelper.cmToFeet(length_cm)).
		    		    				replaceAll(",", ".")));
			    				
							}
							else
							{
								Toast.makeText(SettingsDataActivity.this, 
										getString(R.string.height_limit_feet), 
										Toast.LENGTH_SHORT).show();
							}
						}
					}
					else
					{
						if(unit == 0)
						{
							Toast.makeText(SettingsDataActivity.this, 
									getString(R.string.height_limit_cm), 
									Toast.LENGTH_SHORT).show();
						}
						else
						{
							Toast.makeText(SettingsDataActivity.this, 
									getString(R.string.height_limit_feet), 
									Toast.LENGTH_SHORT).show();
						}
					}
					
					// Hides the keyboard that the dialog's EditText opened. The Cancel button does
					// the same, so the keyboard is cleared on either button.
					InputMethodManager imm = 
							(InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
					if (imm != null) 
					{
					    imm.hideSoftInputFromWindow(inputServer.getWindowToken(), 0);
					}
				}
			})
		.setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) 
			{
				InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
				if (imm != null) 
				{
				    imm.hideSoftInputFromWindow(inputServer.getWindowToken(), 0);
				}
			}
		})
		.show();
	}
	
	
	/**
	 * Works like actionClickHeight, but it only updates the weight text; no derived value depends
	 * on weight.
	 */
	private void actionClickWeight()
	{
		final EditText inputServer = new EditText(this);
		inputServer.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		
		if(unit == 0)
		{
			builder.setTitle(R.string.Enter_your_weight_kg);
		}
		else
		{
			builder.setTitle(R.string.Enter_your_weight_lbs);
		}
		
		builder.setView(inputServer)
			.setPositiveButton(R.string.Commit, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) 
				{
					String weightStr = inputServer.getText().toString();
					
					if(CalculateHelper.isNumber(weightStr.replaceAll(",", ".")))
					{
						double weight = Double.parseDouble(
								weightStr.replaceAll(",", "."));
						
						if(unit == 0)
						{
							// Kilograms must be strictly between 0 and 300. The pound branch uses
							// 661.38 as its upper bound.
							if(weight > 0 && weight < 300)
							{
								text_weight.setText(String.valueOf(weight));
							}
							else
							{
								Toast.makeText(SettingsDataActivity.this, 
									getString(R.string.weight_limit_kg), 
									Toast.LENGTH_SHORT).show();
							}
						}
						else
						{
							if(weight > 0 && weight < 661.38)
							{
								text_weight.setText(String.valueOf(weight));
							}
							else
							{
								Toast.makeText(SettingsDataActivity.this, 
										getString(R.string.weight_limit_lbs), 
										Toast.LENGTH_SHORT).show();
							}
						}
					}
					else
					{
						if(unit == 0)
						{
							Toast.makeText(SettingsDataActivity.this, 
									getString(R.string.weight_limit_kg), 
									Toast.LENGTH_SHORT).show();
						}
						else
						{
							Toast.makeText(SettingsDataActivity.this, 
									getString(R.string.weight_limit_lbs), 
									Toast.LENGTH_SHORT).show();
						}
					}
					
					InputMethodManager imm = 
							(InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
					if (imm != null) 
					{
					    imm.hideSoftInputFromWindow(inputServer.getWindowToken(), 0);
					}
				}
			})
		.setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) 
			{
				InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
				if (imm != null) 
				{
				    imm.hideSoftInputFromWindow(inputServer.getWindowToken(), 0);
				}
			}
		})
		.show();
	}
	
	private void actionClickGoal() 
	{
		// The popup is built once, on the first call. Later calls only show it again, so the wheel
		// keeps its adapter and its commit listener.
		if(mPopupWindow_goal_step == null)
		{
			final View popupView = getLayoutInflater().inflate(R.layout.dialog_wheel_one, null);
			mPopupWindow_goal_step = new PopupWindow(popupView, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, true);
			mPopupWindow_goal_step.setTouchable(true);
			mPopupWindow_goal_step.setOutsideTouchable(true);
			// Gives the popup a non-null background drawable. This is needed so that
			// setOutsideTouchable can dismiss the popup on earlier Android versions.
			mPopupWindow_goal_step.setBackgroundDrawable(new BitmapDrawable(getResources(), (Bitmap) null));
			
			wheel_goal_step = (WheelView) popupView.findViewById(R.id.wheel_wheel);
			adapter_goal_step = new ArrayWheelAdapter<String>(this, array_goal_step);
			wheel_goal_step.setViewAdapter(adapter_goal_step);
	    	
			Button button_commit = (Button)popupView.findViewById(R.id.button_one_wheel_commit);
			
	    	button_commit.setOnClickListener(new View.OnClickListener() 
	    	{
				@Override
				public void onClick(View v) 
				{
					
					// Removes the " steps per day" suffix from the chosen label, so text_goal
					// holds only the number. actionSave parses that number with Integer.parseInt.
					String steps = array_goal_step[wheel_goal_step.getCurrentItem()];
					steps = steps.replace(" " + getString(R.string.steps_per_day), "");
					text_goal.setText(steps);
					
					mPopupWindow_goal_step.dismiss();
				}
			});
	    	
			mPopupWindow_goal_step.showAtLocation((View) findViewById(R.id.layout_main), Gravity.BOTTOM, 0, 0);
		}
		else
		{
			mPopupWindow_goal_step.showAtLocation((View) findViewById(R.id.layout_main), Gravity.BOTTOM, 0, 0);
		}
		
		// Rebuilds the label in the same form as the array entries, so the current goal can be
		// matched against them and the wheel positioned on it.
		final String step = text_goal.getText().toString() + " " + getString(R.string.steps_per_day);
    	
    	if(step != null)
    	{
    		WheelHelper.setWheelCurrentItem(step, array_goal_step, wheel_goal_step);
    	}
	}
	
	/**
	 * Returns to the unit settings screen without saving, and finishes this screen so it is not
	 * kept on the back stack.
	 */
	private void actionClickBack()
	{
		Intent intent = new Intent(this, SettingsUnitActivity.class);
		startActivity(intent);
		finish();
	}
	
	/**
	 * Moves on to the Bluetooth screen. The click handler calls actionSave right after this; the
	 * save still runs because finish() only schedules the activity to close.
	 */
	private void actionClickNext()
	{
		Intent intent = new Intent(this, BluetoothActivity.class);
		startActivity(intent);
		finish();
	}
	
	/**
	 * Writes the displayed height and weight to the current profile, then writes the step goal to
	 * the goal row of profileID. Each record is inserted if it is missing and updated otherwise.
	 */
	private void actionSave() 
	{
		String usingName = ProfileHelper.getCurrentUseProfileName(this);
		
		Profile profile = DatabaseProvider_public.queryProfile(this, usingName);
		
		// When no profile exists, a blank one is created. It has an empty name, zero height and
		// weight, and a time range of 7 to 21.
		if(profile == null)
		{
			profile = new Profile();
			profile.setName("");
			profile.setLanguage("");
			profile.setHeight(0);
			profile.setWeight(0);
			profile.setDatetimeBegin(7);
			profile.setDatetimeEnd(21);
		}
		
		// Unit 0 stores the texts as they are. The else branch converts feet to centimetres and
		// pounds to kilograms, so the stored values are always in centimetres and kilograms.
		if(unit == 0)
    	{
			String heightStr = text_height.getText().toString().replaceAll(",", ".");
    		if(!heightStr.equals(""))
    		{
    			profile.setHeight(Double.parseDouble(heightStr));
    		}
    		else
    		{
    			profile.setHeight(0);
    		}
			
    		String weightStr = text_weight.getText().toString().replaceAll(",", ".");
    		if(!weightStr.equals(""))
    		{
    			profile.setWeight(Double.parseDouble(weightStr));
    		}
    		else
    		{
    			profile.setWeight(0);
    		}
    	}
    	else
    	{
    		String heightStr = text_height.getText().toString().replaceAll(",", ".");
    		if(!heightStr.equals(""))
    		{
    			double height_cm = CalculateHelper.feetToCm(
    					Double.parseDouble(heightStr));
    			profile.setHeight(height_cm);
    		}
    		else
    		{
    			profile.setHeight(0);
    		}
    		
    		String weightStr = text_weight.getText().toString().replaceAll(",", ".");
    		if(!weightStr.equals(""))
    		{
    			double weight_kg = CalculateHelper.LbsToKg(
    					Double.parseDouble(weightStr));
    			profile.setWeight(weight_kg);
    		}
    		else
    		{
    			profile.setWeight(0);
    		}
    	}
		
		// The profile is looked up again by its own name to decide between insert and update. A
		// new blank profile is inserted under the empty name.
		Profile temp = DatabaseProvider_public.queryProfile(this, profile.getName());
		if(temp == null)
		{
			DatabaseProvider_public.insertProfile(this, profile);
		}
		else
		{
			DatabaseProvider_public.updateProfile(this, profile.getName(), profile);
		}
		
		// Existing goal fields other than step are kept. A new goal starts with burn and sleep set
		// to 0.
		Goal goal = DatabaseProvider_public.queryGoal(this, profileID);
		if(goal == null)
		{
			goal = new Goal();
			goal.setBurn(0);
			goal.setSleep(0);
		}
		
		String goalStr = text_goal.getText().toString();
		if(!goalStr.equals(""))
		{
			// This parse relies on text_goal holding only digits, as set by initGoal or by the
			// wheel commit.
			int stepGoal = Integer.parseInt(goalStr);
			goal.setStep(stepGoal);
		}
		else
		{
			goal.setStep(0);
		}
		
		Goal temp_goal = DatabaseProvider_public.queryGoal(this, profileID);
		if(temp_goal == null)
		{
			DatabaseProvider_public.insertGoal(this, profileID, goal);
		}
		else
		{
			DatabaseProvider_public.updateGoal(this, profileID, goal);
		}
		
	}
	
	// Step goals from 2000 to 25500 in steps of 500
	private void initArray() 
	{
		// Entry i holds 2000 + 500*i. For example, index 0 is 2000, index 12 is 8000 and index 47
		// is 25500.
		array_goal_step = new String[48];
    	
    	for(int i = 0, step = 1500; i < array_goal_step.length; i ++)
    	{
    		step += 500;
    		array_goal_step[i] = step + " " + getString(R.string.steps_per_day);
    	}
	}
	
	/**
	 * Fills height, weight and step length from the current profile. The stored height is in
	 * centimetres, and the step length is always computed from centimetres.
	 */
	private void initProfile() 
	{
		String usingName = ProfileHelper.getCurrentUseProfileName(this);
		Profile profile = DatabaseProvider_public.queryProfile(this, usingName); 
    	if(profile != null)
	    {
    		profileID = profile.getID();
    		
    		if(unit == 0)
        	{
        		double height_cm = profile.getHeight();
        		text_height.setText(String.valueOf(height_cm));
        		text_weight.setText(String.valueOf(profile.getWeight()));
        		
        		int length_cm = DistanceHelper.calculateStepDistance(height_cm);
        		text_length.setText(String.valueOf(length_cm));
        	}
        	else
        	{
        		double height_cm = profile.getHeight();
        		
        		// In the non-zero unit, the stored centimetre and kilogram values are converted to
        		// feet and pounds. They are formatted with Global.df_double_2, and any comma is
        		// replaced by a dot so actionSave can parse the text back.
        		double height_feet = CalculateHelper.cmToFeet(height_cm);
        		
    			text_height.setText(
    					Global.df_double_2.format(height_feet).
    					replaceAll(",", "."));
    			
    			double weight_lbs = CalculateHelper.kgToLbs(profile.getWeight());
    			text_weight.setText(
    					Global.df_double_2.format(weight_lbs).
    					replaceAll(",", "."));
    			
    			int length_cm = DistanceHelper.calculateStepDistance(height_cm);
        		text_length.setText(
        				String.valueOf(Global.df_double_2.format(
				    		CalculateHelper.cmToFeet(length_cm)).
				    		replaceAll(",", ".")));
        	}
	    }
    	else
	    {
    		// Without a profile, goals are keyed to id 1, and height and weight show "0". The step
    		// length is computed from a height of 0.
    		profileID = 1;
    		text_height.setText("0");
    		text_weight.setText("0");
    		
    		if(unit == 0)
        	{
        		int length_cm = DistanceHelper.calculateStepDistance(0);
        		
        		text_length.setText(String.valueOf(length_cm));
        	}
        	else
        	{
        		int length_cm = DistanceHelper.calculateStepDistance(0);
        		
        		text_length.setText(
        				String.valueOf(Global.df_double_2.format(length_cm).
        						replaceAll(",", ".")));
        	}
	    }
	}
	
	private void initGoal() 
	{
		// Shows the stored step goal for profileID, or "0" if there is none. This must run after
		// initProfile has set profileID.
		Goal goal = DatabaseProvider_public.queryGoal(this, profileID);
		if(goal != null)
		{
			text_goal.setText(String.valueOf(goal.getStep()));
		}
		else
		{
			text_goal.setText("0");
		}
	}
	
	private void initUnitText() 
	{
		// Only the labels change here; the values are converted in initProfile.
		if(unit == 0)
		{
			text_height_unit.setText(getString(R.string.cm));
			text_weight_unit.setText(getString(R.string.kg));
			text_length_unit.setText(getString(R.string.cm));
		}
		else
		{
			text_height_unit.setText(getString(R.string.feet));
			text_weight_unit.setText(getString(R.string.lbs));
			text_length_unit.setText(getString(R.string.feet));
		}
	}
	
	private void initUI() 
	{
		initArray();
		
		// One typeface loaded from the app assets is applied to every text view on the screen.
		final Typeface face = Typeface.createFromAsset(getAssets(), "fonts/EurostileExtended-Roman-DTC.ttf");
		
		TextView text_title = (TextView)findViewById(R.id.text_title);
		text_title.setTypeface(face);
		
		TextView text_enter_data = (TextView)findViewById(R.id.text_enter_data);
		text_enter_data.setTypeface(face);
		
		TextView text_label_height = (TextView)findViewById(R.id.text_label_height);
		text_label_height.setTypeface(face);
		
		text_height = (TextView)findViewById(R.id.text_height);
		text_height.setTypeface(face);
		
		text_height_unit = (TextView)findViewById(R.id.text_height_unit);
		text_height_unit.setTypeface(face);
		
		TextView text_label_weight = (TextView)findViewById(R.id.text_label_weight);
		text_label_weight.setTypeface(face);
		
		text_weight = (TextView)findViewById(R.id.text_weight);
		text_weight.setTypeface(face);
		
		text_weight_unit = (TextView)findViewById(R.id.text_weight_unit);
		text_weight_unit.setTypeface(face);
		
		TextView text_label_length = (TextView)findViewById(R.id.text_label_length);
		text_label_length.setTypeface(face);
		
		text_length = (TextView)findViewById(R.id.text_length);
		text_length.setTypeface(face);
		
		text_length_unit = (TextView)findViewById(R.id.text_length_unit);
		text_length_unit.setTypeface(face);
		
		TextView text_label_goal = (TextView)findViewById(R.id.text_label_goal);
		text_label_goal.setTypeface(face);
		
		text_goal = (TextView)findViewById(R.id.text_goal);
		text_goal.setTypeface(face);
    	
    	// All clickable rows and buttons share myOnClickListener, which dispatches on the view id.
    	View view_height = findViewById(R.id.layout_height);
    	view_height.setOnClickListener(myOnClickListener);
    	
    	View view_weight = findViewById(R.id.layout_weight);
    	view_weight.setOnClickListener(myOnClickListener);
		
    	View view_length = findViewById(R.id.layout_length);
    	view_length.setOnClickListener(myOnClickListener);
    	
    	View view_goal = findViewById(R.id.layout_goal);
    	view_goal.setOnClickListener(myOnClickListener);
		
		TextView button_back = (TextView)findViewById(R.id.button_back);
		button_back.setTypeface(face);
		button_back.setOnClickListener(myOnClickListener);
		
		TextView button_next = (TextView)findViewById(R.id.button_next);
		button_next.setTypeface(face);
		button_next.setOnClickListener(myOnClickListener);
		
		
	}
	
	
	/**
	 * Routes clicks by view id to the matching action. Next both navigates and saves; the other
	 * cases only open a dialog or popup, or navigate.
	 */
	private View.OnClickListener myOnClickListener = new View.OnClickListener()
	{
		
		@Override
		public void onClick(View v) 
		{
			switch(v.getId())
			{
				case R.id.layout_height:
				{
					actionClickHeight();
					break;
				}
				case R.id.layout_weight:
				{
					actionClickWeight();
					break;
				}
				case R.id.layout_goal:
				{
					actionClickGoal();
					break;
				}
				case R.id.button_back:
				{
					actionClickBack();
					break;
				}
				case R.id.button_next:
				{
					actionClickNext();
					actionSave();
					break;
				}
			}
		}
	};
}
