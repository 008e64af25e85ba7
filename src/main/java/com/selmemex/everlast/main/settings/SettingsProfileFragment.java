/*
 * Shows and edits the current profile's settings page: name, gender, height, weight, language,
 * unit system and 12/24-hour time display. onCreateView first runs initUI, which builds the unit
 * and time-display arrays, the views and the wheel adapters. It then runs initProfileData, which
 * fills the page from the "KEY_EVER_LAST" preferences and from the profile row stored under the
 * current profile name. One wheel panel serves three choices: the clicked row sets
 * clickSelectType, and the commit button uses that value to decide which text view receives the
 * picked entry. Saving writes the profile row and the preference keys, then tells the host
 * activity through OnProfileListener.
 */
package com.selmemex.everlast.main.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.selmemex.everlast.been.Profile;
import com.selmemex.everlast.database.DatabaseProvider_public;
import com.selmemex.everlast.global.Global;
import com.selmemex.everlast.helper.CalculateHelper;
import com.selmemex.everlast.helper.FragmentHelper;
import com.selmemex.everlast.helper.KeyBoardHelper;
import com.selmemex.everlast.helper.ProfileHelper;
import com.selmemex.everlast.helper.WheelHelper;
import com.selmemex.everlast.main.ActivityFragment;
import com.selmemex.harperfit.R;

import java.util.List;
import java.util.Locale;

import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.adapters.ArrayWheelAdapter;

public class SettingsProfileFragment extends Fragment {

	/**
	 * The host activity, cast in onAttach. It is told after a save and after a language change so
	 * it can refresh what depends on the profile.
	 */
	private OnProfileListener mCallback; 
	/**
	 * The preference file shared with other code through the keys KEY_UNIT, KEY_TIME_DISPLAY,
	 * KEY_PROFILE_NAME and KEY_SELECT_LANGUAGE. Each method that writes it reloads it first if it
	 * is still null.
	 */
	private SharedPreferences mPrefs=null;
	
	private RadioButton radio_man, radio_woman;
	
	private EditText edit_height;
	private TextView text_label_height;
	private EditText edit_weight;
	private TextView text_label_weight;
	private TextView text_name;
	private TextView text_language;
	private TextView text_unit;
	private TextView text_time_display;
	/**
	 * Placeholder rows shown while a setting has no stored value. Whenever one is shown, the
	 * matching text view is gone, and the reverse.
	 */
	private View view_label_language;	
	private View view_label_unit;
	private View view_label_time_display;
	/**
	 * view_select is the one wheel panel shared by the language, unit and time-display choices.
	 */
	private View view_select, view_time;
	private WheelView wheel_select;
	
	private ArrayWheelAdapter<String> adapter_language;
	private ArrayWheelAdapter<String> adapter_unit;
	private ArrayWheelAdapter<String> adapter_time_display;	
	/**
	 * Which choice the open wheel belongs to: 1 language, 2 unit, 3 time display. The click
	 * listener sets it before the wheel opens, and actionClickSelectCommit reads it when the
	 * commit button is pressed.
	 */
	private int clickSelectType = 0;
	
	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		
		// attachToRoot is false because the fragment framework adds the returned view to the
		// container itself.
		View view = inflater.inflate(R.layout.fragment_settings_profile_, container,
				false);
		mPrefs = getActivity().getSharedPreferences("KEY_EVER_LAST", 
					Context.MODE_PRIVATE);
		
		// initUI must run first, because initProfileData reads ARRAY_UNIT, ARRAY_TIME_DISPLAY and
		// the views that initUI assigns.
		initUI(view);
		initProfileData();	
		
		return view;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	/**
	 * The hosting activity must implement this, or onAttach throws.
	 */
	public interface OnProfileListener {
		public void showSettingsPreviousPage();
		public void onProfileUpdate();
		public void onLanguageUpdate();
    }

	@Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        
        try {
        	// A failed cast is thrown again with a message that names the activity, so the failure
        	// points at the host class.
        	mCallback = (OnProfileListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnProfileListener");
        }
    }
	
	private void actionBack() {
		FragmentHelper.actionBack(getActivity(), this);
	}
	
	/**
	 * The database and preferences are written before the callback fires, so a listener that reads
	 * the profile or the unit sees the new values.
	 */
	private void actionSave() {
		saveProfileToDB();
		saveMeasureData();
		Toast.makeText(getActivity(), getString(R.string.Save_succeeded), 
				Toast.LENGTH_SHORT).show();
		mCallback.onProfileUpdate();
	}
	
	/**
	 * The database always holds height in cm and weight in kg. Imperial input is converted here
	 * before it is stored. An empty field, or text that is no number such as a lone ".", leaves
	 * that value unset on the new Profile.
	 */
	private void saveProfileToDB() {
		Profile profile = new Profile();
		
		// 1 is stored for man and 0 for woman. If neither button is checked, the gender keeps
		// whatever default Profile has.
		if(radio_man.isChecked()) {
			profile.setGender(1);
		} else if(radio_woman.isChecked()) {
			profile.setGender(0);
		}
		
		// The placeholder text shown for an unnamed profile is stored as an empty name, so the
		// prompt never becomes a real name. initProfileData turns an empty name back into the
		// placeholder.
		String name = text_name.getText().toString();
		if(name.equals(getString(R.string.NAME))) {
			name = "";
		}
		profile.setName(name);
		
		// The language is stored as the displayed text, which after a wheel pick is an entry of
		// Global.ARRAY_LANGUAGE.
		profile.setLanguage(text_language.getText().toString());
		
		// Only the imperial entry counts as imperial. Any other text, including the empty text of
		// a unit never chosen, is treated as metric and stored as typed.
		String unit = text_unit.getText().toString();
		String heightStr = edit_height.getText().toString();
		if(heightStr!=null && CalculateHelper.isNumber(heightStr.replaceAll(",", "."))) {
			// A comma is turned into a dot so that values typed or formatted with a comma decimal
			// separator still parse, for example "1,75" becomes 1.75.
			double height = Double.parseDouble(heightStr.replaceAll(",", "."));
			// Feet are converted to cm here. With metric, the typed number is stored unchanged as
			// cm.
			if(unit.equals(ARRAY_UNIT[1])) {
				double height_cm = CalculateHelper.feetToCm(height);
				profile.setHeight(height_cm);
			} else {
				profile.setHeight(height);
			}			
		}
		String weightStr = edit_weight.getText().toString();
		if(weightStr!=null && CalculateHelper.isNumber(weightStr.replaceAll(",", "."))) {
			double weight = Double.parseDouble(weightStr.replaceAll(",", "."));
			if(unit.equals(ARRAY_UNIT[1])) {
				double weight_kg = CalculateHelper.LbsToKg(weight);
				profile.setWeight(weight_kg);
			} else {
				profile.setWeight(weight);
			}
		}
		// Every save sets the begin and end values to 7 and 21, whatever the profile held before.
		profile.setDatetimeBegin(7);
		profile.setDatetimeEnd(21);
		
		// The row is looked up under the name the page shows the profile of, so a renamed profile
		// keeps its row, ID and goals, and the new name becomes the current one.
		String currentName = ProfileHelper.getCurrentUseProfileName(getActivity());
		Profile temp = DatabaseProvider_public.queryProfile(getActivity(), currentName);
		System.out.println("text name:"+text_name.getText().toString());
		// No row under the current name means this is a first save, so a new row is inserted.
		// Otherwise the existing row is rewritten.
		if(temp==null) {
			System.out.println("insert");
			DatabaseProvider_public.insertProfile(getActivity(), profile);
		} else {
			System.out.println("update");
			DatabaseProvider_public.updateProfile(getActivity(), currentName, profile);
		}
		// The current-profile pointer moves to the saved name. For example, renaming "A" to "B"
		// updates the row found under "A" and makes "B" current, so the next queryProfile finds
		// the row under "B".
		ProfileHelper.saveCurrentUseProfileName(getActivity(), name);
	}
	
	/**
	 * Stores the unit as 1 for imperial and 0 otherwise. It stores the time display as 1 for the
	 * first entry of ARRAY_TIME_DISPLAY and 2 for anything else; initTimeDisplay reads these back
	 * the same way.
	 */
	private void saveMeasureData() {
		if(mPrefs==null) {
			mPrefs = getActivity().getSharedPreferences("KEY_EVER_LAST", 
					Context.MODE_PRIVATE);
		}
		
		Editor editor = mPrefs.edit();
		String name = text_name.getText().toString();
		if(name.equals(getString(R.string.NAME))) {
			name = "";
		}
		editor.putString("KEY_PROFILE_NAME", name);
		
		String unit = text_unit.getText().toString();
		
		if(unit.equals(ARRAY_UNIT[1])) {
			editor.putInt("KEY_UNIT", 1);
			Log.i(getTag(), "save UNIT_IMPERIAL");
		} else {
			editor.putInt("KEY_UNIT", 0);
			Log.i(getTag(), "save UNIT_METRIC");
		}
		
		String time_display = text_time_display.getText().toString();
		if(time_display.equals(ARRAY_TIME_DISPLAY[0])) {
			editor.putInt("KEY_TIME_DISPLAY", 1);
		} else {
			editor.putInt("KEY_TIME_DISPLAY", 2);
		}
		
		// commit writes synchronously, so the values are already on disk when actionSave fires
		// onProfileUpdate.
		editor.commit();
	}

	/**
	 * Opens a dialog with a new, empty EditText. The shown name changes only on Commit, and only
	 * to the new text. Both buttons hide the soft keyboard through KeyBoardHelper and through
	 * InputMethodManager with the dialog field's window token, because that field sits in the
	 * dialog's own window.
	 */
	private void actionClickName() {
		
		
		final EditText inputServer = new EditText(getActivity());
		Builder builder = new AlertDialog.Builder(getActivity()).setTitle(R.string.Enter_your_name)
			.setView(inputServer).setPositiveButton(R.string.Commit,
					new DialogInterface.OnClickListener() 
			{
				@Override
				public void onClick(DialogInterface dialog, int which) {
					KeyBoardHelper.hideKeyboard(getActivity());
					
					
					Editable editable = inputServer.getEditableText();
					String name = editable.toString();
					// Only the exactly empty string is refused, so a name of spaces is accepted.
					if(!name.equals("")) {				
						text_name.setText(name);
					} else {
						Toast.makeText(getActivity(), R.string.name_can_not_be_empty, 
								Toast.LENGTH_SHORT).show();
					}
					InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
							Context.INPUT_METHOD_SERVICE);
					if(imm!=null) {
						imm.hideSoftInputFromWindow(inputServer.getWindowToken(), 0);    
					}
				}
				
			}).setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					KeyBoardHelper.hideKeyboard(getActivity());
					InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
							Context.INPUT_METHOD_SERVICE);
					if(imm!=null) {
						imm.hideSoftInputFromWindow(inputServer.getWindowToken(), 0);    
					}
				}
			});
			builder.show();		
	}	
	
	/**
	 * Each of the three open-wheel actions works the same way: hide view_time, give the shared
	 * wheel its adapter, preselect the entry equal to the current text, then show the panel.
	 */
	private void actionClickLanguage() {
		hideWheel(view_time);
		wheel_select.setViewAdapter(adapter_language);
		String language = text_language.getText().toString();
		WheelHelper.setWheelCurrentItem(language, Global.ARRAY_LANGUAGE, wheel_select);
		WheelHelper.showWheel(view_select);
	}
	
	private void actionClickUnit() {
		hideWheel(view_time);
		wheel_select.setViewAdapter(adapter_unit);
		String unit = text_unit.getText().toString();
		WheelHelper.setWheelCurrentItem(unit, ARRAY_UNIT, wheel_select);
		WheelHelper.showWheel(view_select);
	}
	
	
	
	private void actionClickTimeDisplay() {
		hideWheel(view_time);
		wheel_select.setViewAdapter(adapter_time_display);
		String timeDisplay = text_time_display.getText().toString();
		WheelHelper.setWheelCurrentItem(timeDisplay, ARRAY_TIME_DISPLAY, wheel_select);
		WheelHelper.showWheel(view_select);
	}
	
	
	/**
	 * The panel is always hidden. If clickSelectType is still 0, nothing else happens.
	 */
	private void actionClickSelectCommit() {
		hideWheel(view_select);
		if(clickSelectType==1) {
			actionClickLanguageCommit();
		} else if(clickSelectType==2) {
			actionClickUnitCommit();
		} else if(clickSelectType==3) {
			actionClickTimeDisplayCommit();
		}
	}
	
	private void actionClickLanguageCommit() {
		view_label_language.setVisibility(View.GONE);
		text_language.setVisibility(View.VISIBLE);
		
		// The wheel index points into Global.ARRAY_LANGUAGE, the same array adapter_language was
		// built from, so index and text match.
		String language = Global.ARRAY_LANGUAGE[wheel_select.getCurrentItem()];
		text_language.setText(language);
		
		Resources resources = getResources();//获得res资源对象  
        Configuration config = resources.getConfiguration();//获得设置对象  
        DisplayMetrics dm = resources.getDisplayMetrics();//获得屏幕参数：主要是分辨率，像素等。  
        // The second language entry switches the resources to a Russian locale, and every other
        // entry switches them to English. updateConfiguration applies this to the Resources object
        // in use.
        if(language.equals(Global.ARRAY_LANGUAGE[1])) {
        	config.locale = new Locale("ru");  
        } else {
        	config.locale = Locale.ENGLISH;  
        }
        resources.updateConfiguration(config, dm); 
		
        // A language pick takes effect at once, without the Save button. It is saved to
        // preferences, and the whole profile is saved with whatever the other fields currently
        // show. Only then is the activity asked to reload.
        saveLanguage(language);
        saveProfileToDB();
        
        mCallback.onLanguageUpdate();
	}
	
	private void saveLanguage(String language) {
		if(mPrefs==null) {
			mPrefs = getActivity().getSharedPreferences("KEY_EVER_LAST", 
					Context.MODE_PRIVATE);
		}
		Editor editor = mPrefs.edit();
		editor.putString("KEY_SELECT_LANGUAGE", language);
		editor.commit();
	}
	
	/**
	 * Localized names of the two unit systems, [0] metric and [1] imperial, built in initUI. Other
	 * methods compare the displayed unit text against these entries, so the text must equal one of
	 * them exactly to count.
	 */
	private String[] ARRAY_UNIT = null;
	private void actionClickUnitCommit() {
		view_label_unit.setVisibility(View.GONE);
		text_unit.setVisibility(View.VISIBLE);
		
		// Read before setText below, so it still holds the unit the fields are written in.
		String orignalUnit = text_unit.getText().toString();
		
		String unit = ARRAY_UNIT[wheel_select.getCurrentItem()];
		text_unit.setText(unit);
		
		// Labels and hints follow the new unit even when it equals the old one.
		if(unit.equals(ARRAY_UNIT[0])) {
			text_label_height.setText(getString(R.string.height_cm));
			text_label_weight.setText(getString(R.string.Weight_kg));
			
			edit_height.setHint(getString(R.string.height_example_cm));
			edit_weight.setHint(getString(R.string.weight_example_kg));
			
		} else if(unit.equals(ARRAY_UNIT[1])) {
			text_label_height.setText(getString(R.string.height_feet));
			text_label_weight.setText(getString(R.string.Weight_lbs));
			
			edit_height.setHint(getString(R.string.height_example_feet));
			edit_weight.setHint(getString(R.string.weight_example_lbs));
		}
		
		// Values are converted only when the unit really changed. Picking the same unit again
		// leaves the fields as they are, and so does text that is no number. Feet and lbs are
		// shown with df_double_2, and cm and kg with df_double_1.
		if(orignalUnit!=null && unit!=null && !orignalUnit.equals(unit)) {
			// Commas become dots before the number check, and the formatted result has its commas
			// turned into dots, so the field always holds dot-decimal text that this code can
			// parse again. An old unit text matching neither entry, such as the empty text before
			// any unit was chosen, triggers no conversion.
			if(orignalUnit.equals(ARRAY_UNIT[0])) {
				String height = edit_height.getText().toString().replaceAll(",", ".");
				if(height!=null && CalculateHelper.isNumber(height)) {
					double height_cm = Double.parseDouble(height);
					double height_feet = CalculateHelper.cmToFeet(height_cm);
					edit_height.setText((Global.df_double_2.format(height_feet).replaceAll(",", ".")));
				}
				
				String weight = edit_weight.getText().toString().replaceAll(",", ".");
				if(weight!=null && CalculateHelper.isNumber(weight)) {
					double weight_kg = Double.parseDouble(weight);
					double weight_lbs = CalculateHelper.kgToLbs(weight_kg);
					edit_weight.setText((Global.df_double_2.format(weight_lbs)).replaceAll(",", "."));
				}
			
			} else if(orignalUnit.equals(ARRAY_UNIT[1])) {
				String height = edit_height.getText().toString().replaceAll(",", ".");
				if(height!=null && CalculateHelper.isNumber(height)) {
					double height_feet = Double.parseDouble(height);
					double height_cm = CalculateHelper.feetToCm(height_feet);
					edit_height.setText(Global.df_double_1.format(height_cm).replaceAll(",", "."));
				}
				
				String weight = edit_weight.getText().toString().replaceAll(",", ".");
				if(weight!=null && CalculateHelper.isNumber(weight)) {
					double weight_lbs = Double.parseDouble(weight);
					double weight_kg = CalculateHelper.LbsToKg(weight_lbs);
					edit_weight.setText(Global.df_double_1.format(weight_kg).replaceAll(",", "."));
				}
			}
		}		
	}
	
	/**
	 * Only the shown text changes here. The time display is written to preferences when the user
	 * presses Save.
	 */
	private void actionClickTimeDisplayCommit() {
		view_label_time_display.setVisibility(View.GONE);
		text_time_display.setVisibility(View.VISIBLE);
		
		String timeDisplay = ARRAY_TIME_DISPLAY[wheel_select.getCurrentItem()];
		text_time_display.setText(timeDisplay);
	}
	
	/**
	 * Does nothing for a null view or one not on screen.
	 */
	public static void hideWheel(View view_wheel) {
		if(view_wheel!=null && view_wheel.isShown()) {
			view_wheel.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Takes the first two characters as the hour and adds 12 when the string contains
	 * Global.ARRAY_AM_PM[1]. It returns true only if the end hour is strictly later; a null
	 * argument gives false. For example, "07…" as begin and "09…" with the marker as end give 7
	 * and 21, so the result is true. A string shorter than two characters throws
	 * StringIndexOutOfBoundsException, and two non-digits throw NumberFormatException.
	 */
	public static boolean checkDatatime(String datetime_begin, String datetime_end) {
		boolean result = true;
		if(datetime_begin!=null && datetime_end!=null ) {
			String hour_begin = datetime_begin.substring(0, 2);
			String hour_end = datetime_end.substring(0, 2);
			int begin = Integer.parseInt(hour_begin);
			if(datetime_begin.contains(Global.ARRAY_AM_PM[1])) {
				begin += 12;
			}
			int end = Integer.parseInt(hour_end);
			if(datetime_end.contains(Global.ARRAY_AM_PM[1])) {
				end += 12;
			}
			if(end>begin) {
			} else {
				return false;
			}
		} else {
			return false;
		}
		
		return result;
	}
	
	private void initProfileData() {
		
		// Process the different units format
		if(mPrefs==null) {
			mPrefs = getActivity().getSharedPreferences("KEY_EVER_LAST",
					Context.MODE_PRIVATE);
		}		
		// The unit is read before the profile, because stored values are in cm and kg and must be
		// converted to match the unit shown.
		int unit = initUnit(mPrefs);
		initTimeDisplay(mPrefs);
		
		String nameQuery = ProfileHelper.getCurrentUseProfileName(getActivity());
		Profile profile = DatabaseProvider_public.queryProfile(getActivity(),nameQuery);
		if(profile!=null) {
			System.out.println(profile.getID()+","+profile.getName()
					+", "+profile.getGender()+", "+profile.getHeight()+", "
					+profile.getWeight()+", "+profile.getLanguage());			
			String name = profile.getName();
			// An empty stored name shows the placeholder, which saveProfileToDB turns back into an
			// empty name.
			if(name.equals("")) {			
				text_name.setText(getString(R.string.NAME));
			} else {
				text_name.setText(name);
			}
		
			String language = profile.getLanguage();
			if(language!=null && !language.equals("")) {
				view_label_language.setVisibility(View.GONE);
				text_language.setVisibility(View.VISIBLE);
				text_language.setText(profile.getLanguage());
			} else {
				view_label_language.setVisibility(View.VISIBLE);
				text_language.setVisibility(View.GONE);
			}
			
			int gender = profile.getGender();
			if(gender==1) {
				radio_man.setChecked(true);
			} else {
				radio_woman.setChecked(true);
			}
			
			double height = profile.getHeight();
			// A height of 0 counts as unset: the field stays empty and shows only the hint. A
			// stored 180 cm is shown as "180.0"-style text with df_double_1 under metric, or
			// converted by cmToFeet and shown with df_double_2 under imperial.
			if(height!=0) {
				if(unit==0)  {
					edit_height.setText((Global.df_double_1.format(height)).replaceAll(",", "."));
					edit_height.setHint(getString(R.string.height_example_cm));
				} else {
					double height_feet = CalculateHelper.cmToFeet(height);
					edit_height.setText((Global.df_double_2.format(height_feet)).replaceAll(",", "."));
					edit_height.setHint(getString(R.string.height_example_feet));
				}
				
			} else {
				if(unit==0) 
					edit_height.setHint(getString(R.string.height_example_cm));
				else
					edit_height.setHint(getString(R.string.height_example_feet));
			}			
			double weight = profile.getWeight();
			if(weight!=0) {
				if(unit==0) {
					edit_weight.setText((Global.df_double_1.format(weight)).replaceAll(",", "."));
					edit_weight.setHint(getString(R.string.weight_example_kg));
				} else {
					double weight_lbs = CalculateHelper.kgToLbs(weight);
					edit_weight.setText((Global.df_double_2.format(weight_lbs)).replaceAll(",", "."));
					edit_weight.setHint(getString(R.string.weight_example_lbs));
				}
				
			} else {
				if(unit==0) 
					edit_weight.setHint(getString(R.string.weight_example_kg));
				else
					edit_weight.setHint(getString(R.string.weight_example_lbs));
			}
		} else {
			// With no row under the current name, the page shows defaults: the placeholder name,
			// man checked, empty height and weight with unit-specific hints, and the unset
			// language row.
			text_name.setText(getString(R.string.NAME));
			radio_man.setChecked(true);
			
			edit_height.setText("");
			if(unit==0) 
				edit_height.setHint(getString(R.string.height_example_cm));
			else
				edit_height.setHint(getString(R.string.height_example_feet));
				
			edit_weight.setText("");
			if(unit==0) 
				edit_weight.setHint(getString(R.string.weight_example_kg));
			else
				edit_weight.setHint(getString(R.string.weight_example_lbs));
			
			view_label_language.setVisibility(View.VISIBLE);
			text_language.setVisibility(View.GONE);
		}
		
		List<Profile> profileList = DatabaseProvider_public.queryProfile(getActivity());
		for(Profile test:profileList) {
			System.out.println(test.getID()+","+test.getName()+"==");			
		}
		
		
	}
	
	// Return: metric 0 or imperial 1 
	private int initUnit(SharedPreferences mPrefs) {
		if(mPrefs!=null) {
			// 100 marks a missing key. Any value other than 0 or 1 shows the unset row with metric
			// labels and returns 0, so stored values are shown in cm and kg.
			final int unitType = mPrefs.getInt("KEY_UNIT", 100);
			if(unitType==0) {
				view_label_unit.setVisibility(View.GONE);
				text_unit.setVisibility(View.VISIBLE);
				text_unit.setText(ARRAY_UNIT[0]);
				text_label_height.setText(getString(R.string.height_cm));
				text_label_weight.setText(getString(R.string.Weight_kg));
				return unitType;
			} else if(unitType==1) {
				view_label_unit.setVisibility(View.GONE);
				text_unit.setVisibility(View.VISIBLE);
				text_unit.setText(ARRAY_UNIT[1]);
				text_label_height.setText(getString(R.string.height_feet));
				text_label_weight.setText(getString(R.string.Weight_lbs));
				return unitType;
			} else {
				view_label_unit.setVisibility(View.VISIBLE);
				text_unit.setVisibility(View.GONE);
				text_label_height.setText(getString(R.string.height_cm));
				text_label_weight.setText(getString(R.string.Weight_kg));
			}
		}
		return 0;
	}
	
	private int initTimeDisplay(SharedPreferences mPrefs) {
		// Returns 1 only for a stored 1. A stored 2, a missing key or any other value gives 2; in
		// those last two cases the unset row is shown instead of a value.
		int result = 2;
		if(mPrefs!=null) {
			final int timeDisplay = mPrefs.getInt("KEY_TIME_DISPLAY", 100);
			if(timeDisplay==1) {
				view_label_time_display.setVisibility(View.GONE);
				text_time_display.setVisibility(View.VISIBLE);
				text_time_display.setText(ARRAY_TIME_DISPLAY[0]);
				result = 1;
				
			} else if(timeDisplay==2) {
				view_label_time_display.setVisibility(View.GONE);
				text_time_display.setVisibility(View.VISIBLE);
				text_time_display.setText(ARRAY_TIME_DISPLAY[1]);
				result = 2;
				
			} else {
				view_label_time_display.setVisibility(View.VISIBLE);
				text_time_display.setVisibility(View.GONE);
				result = 2;
			}
		}
		return result;
	}
	
	/**
	 * Localized names of the 12-hour entry [0] and the 24-hour entry [1], stored in preferences as
	 * 1 and 2.
	 */
	private String[] ARRAY_TIME_DISPLAY = null;
	
	private void initUI(View view) {
		
		// Both arrays come from string resources and must exist before the adapters below and
		// before initUnit and initTimeDisplay index into them.
		ARRAY_UNIT = new String[]{getString(R.string.METRIC_UNITS), 
				getString(R.string.IMPERIAL_UNITS)};
		
		ARRAY_TIME_DISPLAY = new String[]{getString(R.string.HOUR_DISPLAY_12), 
				getString(R.string.HOUR_DISPLAY_24)};		
		
		Typeface face = Typeface.createFromAsset(getActivity().getAssets(), 
    			"fonts/EurostileExtended-Roman-DTC.ttf");
		
		TextView text_title = (TextView) view.findViewById(R.id.text_title);
		text_title.setTypeface(face);
		
		TextView text_male = (TextView) view.findViewById(R.id.text_male);
		text_male.setTypeface(face);
		
		TextView text_female = (TextView) view.findViewById(R.id.text_female);
		text_female.setTypeface(face);
		
		TextView text_languge_select = (TextView) view.findViewById(R.id.text_language_select);
		text_languge_select.setTypeface(face);
		
		TextView text_language_label = (TextView) view.findViewById(R.id.text_language_label);
		text_language_label.setTypeface(face);
		
		TextView text_time_display_select = (TextView) view.findViewById(R.id.text_time_select);
		text_time_display_select.setTypeface(face);
		
		TextView text_time_display_label = (TextView) view.findViewById(R.id.text_time_label);
		text_time_display_label.setTypeface(face);
		
		TextView text_unit_select = (TextView) view.findViewById(R.id.text_unit_select);
		text_unit_select.setTypeface(face);
		
		TextView text_unit_label = (TextView) view.findViewById(R.id.text_unit_label);
		text_unit_label.setTypeface(face);
		
		Button button_back = (Button) view.findViewById(R.id.button_back);
		button_back.setOnClickListener(myOnClickListener);
		
		Button button_save = (Button) view.findViewById(R.id.button_save);
		button_save.setTypeface(face);
		button_save.setOnClickListener(myOnClickListener);
		
		radio_man = (RadioButton) view.findViewById(R.id.radio_man);
		// Man is checked by default; initProfileData changes this if the stored gender is not 1.
		radio_man.setChecked(true);
		
		radio_woman = (RadioButton) view.findViewById(R.id.radio_woman);
		
		edit_height = (EditText) view.findViewById(R.id.edit_height);		
		edit_height.setTypeface(face);
		
		edit_weight = (EditText) view.findViewById(R.id.edit_weight);
		edit_weight.setTypeface(face);
		
		text_name = (TextView) view.findViewById(R.id.text_name);
		text_name.setTypeface(face);
		
		text_language = (TextView) view.findViewById(R.id.text_language);
		text_language.setTypeface(face);
		
		text_unit = (TextView) view.findViewById(R.id.text_unit);
		text_unit.setTypeface(face);
		
		text_time_display = (TextView) view.findViewById(R.id.text_time_dispaly);
		text_time_display.setTypeface(face);
		
		view_label_language = view.findViewById(R.id.layout_label_language);
		view_label_unit = view.findViewById(R.id.layout_label_unit);
		view_label_time_display = view.findViewById(R.id.layout_label_time_display);
		
		View view_name = view.findViewById(R.id.layout_name);
		view_name.setOnClickListener(myOnClickListener);
		
		View view_language = view.findViewById(R.id.layout_language);
		view_language.setOnClickListener(myOnClickListener);
		
		View view_unit = view.findViewById(R.id.layout_units);
		view_unit.setOnClickListener(myOnClickListener);
		
		View view_time_display = view.findViewById(R.id.layout_time_dispaly);
		view_time_display.setOnClickListener(myOnClickListener);
		
		ImageView image_logo = (ImageView) view.findViewById(R.id.image_title_logo);
		image_logo.setOnClickListener(myOnClickListener);
		
		// Initial the language select wheel (one)
		view_select = view.findViewById(R.id.layout_wheel_language);
		Button button_select_commit = (Button) view.findViewById(R.id.button_one_wheel_commit);
		button_select_commit.setOnClickListener(myOnClickListener);
		// The three adapters are built once and swapped into the single wheel. The wheel starts
		// with the language adapter.
		adapter_language = new ArrayWheelAdapter<String>(getActivity(), Global.ARRAY_LANGUAGE);
		adapter_unit = new ArrayWheelAdapter<String>(getActivity(), ARRAY_UNIT);
		adapter_time_display = new ArrayWheelAdapter<String>(getActivity(), ARRAY_TIME_DISPLAY);
		wheel_select = (WheelView) view.findViewById(R.id.wheel_wheel);		
		wheel_select.setViewAdapter(adapter_language);
		
		text_label_height = (TextView) view.findViewById(R.id.text_height_label);
		text_label_height.setTypeface(face);
		text_label_weight = (TextView) view.findViewById(R.id.text_weight_label);
		text_label_weight.setTypeface(face);
	}
	
	/**
	 * One listener serves every clickable view on the page. The selection rows set clickSelectType
	 * before opening the wheel, so the commit button later knows which setting to fill. Back, save
	 * and the selection rows hide the keyboard first.
	 */
	private View.OnClickListener myOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch(v.getId()) {
			case R.id.image_title_logo:
				ActivityFragment.actionClickLogo(getActivity());
				break;
			case R.id.button_back:
				KeyBoardHelper.hideKeyboard(getActivity());
				actionBack();
				break;				
			case R.id.button_save:
				KeyBoardHelper.hideKeyboard(getActivity());
				actionSave();
				break;
			case R.id.layout_name:			
				actionClickName();
				break;
			case R.id.layout_language: 
				KeyBoardHelper.hideKeyboard(getActivity());
				clickSelectType = 1;
				actionClickLanguage();
				break;
			case R.id.layout_units:
				KeyBoardHelper.hideKeyboard(getActivity());
				clickSelectType = 2;
				actionClickUnit();
				break;
			case R.id.layout_time_dispaly:
				KeyBoardHelper.hideKeyboard(getActivity());
				clickSelectType = 3;
				actionClickTimeDisplay();
				break;
			case R.id.button_one_wheel_commit:
				actionClickSelectCommit();
				break;
			default:
				break;
			}			
		}		
	};

}
