/*
 * Loads the alarm switch, hour and minute from the KEY_EVER_LAST preferences, with 7:00 and off
 * when none are stored. The time is edited on a wheel picker, and Save writes all three values
 * back before calling the host's onAlarmUpdate. hour and minute hold a 24-hour time; is12Hour only
 * decides which wheel set is shown and how the label reads, with formatTime and toHourOfDay
 * converting in each direction. A time change stays in the fields only and is not stored until
 * Save.
 */
package com.selmemex.everlast.main.settings;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import com.selmemex.everlast.global.Global;
import com.selmemex.everlast.helper.FragmentHelper;
import com.selmemex.everlast.helper.UnitHelper;
import com.selmemex.everlast.helper.WheelHelper;
import com.selmemex.everlast.main.ActivityFragment;
import com.selmemex.harperfit.R;

import java.util.Locale;

import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.adapters.ArrayWheelAdapter;

/**
 * The band's alarm: on or off and its time, picked on 12- or 24-hour wheels as the time display
 * setting says. Save stores it in the preferences; the next sync sends it to the band.
 */
public class SettingsAlarmFragment extends Fragment {

	private CompoundButton button_alarm_switch;
	private TextView text_time;
	private View view_wheel_12, view_wheel_24;
	private WheelView wheel_3_hour, wheel_3_minute, wheel_am_pm, wheel_hour, wheel_minute;

	/**
	 * Defaults for an empty store; onCreateView replaces them with the stored values.
	 */
	private int hour = 7, minute = 0;
	/**
	 * True when UnitHelper.getTimeDisplay returns 1; any other value gives the 24-hour wheels.
	 */
	private boolean is12Hour;

	private OnAlarmListener mCallback;

	public interface OnAlarmListener {
		public void onAlarmUpdate();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			mCallback = (OnAlarmListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement OnAlarmListener");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_settings_alarm, container, false);
		is12Hour = UnitHelper.getTimeDisplay(getActivity()) == 1;
		SharedPreferences mPrefs = getActivity().getSharedPreferences("KEY_EVER_LAST", Context.MODE_PRIVATE);
		hour = mPrefs.getInt("KEY_ALARM_HOUR", 7);
		minute = mPrefs.getInt("KEY_ALARM_MINUTE", 0);
		// initUI must come before the next two lines, because it assigns button_alarm_switch and
		// text_time.
		initUI(view);
		button_alarm_switch.setChecked(mPrefs.getBoolean("KEY_ALARM_SWITCH", false));
		text_time.setText(formatTime(hour, minute, is12Hour));
		return view;
	}

	/**
	 * "07:05" on 24-hour display, "07:05 AM" on 12-hour display, where 0 h is 12 AM and 12 h 12 PM.
	 */
	public static String formatTime(int hour, int minute, boolean is12Hour) {
		if (!is12Hour) {
			return String.format(Locale.US, "%02d:%02d", hour, minute);
		}
		// Both 0 and 12 give 12 rather than 0, so 0 h shows as 12 AM and 19 h as 07 PM.
		int hour12 = hour % 12 == 0 ? 12 : hour % 12;
		// Locale.US keeps ASCII digits in the padded fields whatever the device language is.
		return String.format(Locale.US, "%02d:%02d %s", hour12, minute, Global.ARRAY_AM_PM[hour < 12 ? 0 : 1]);
	}

	/**
	 * The hour of the day for a 12-hour wheel's hour (1 to 12) and its AM/PM index.
	 */
	public static int toHourOfDay(int hour12, int amPm) {
		// 12 % 12 folds 12 to 0 before the PM offset is added, so 12 AM gives 0, 12 PM gives 12
		// and 7 PM gives 19. amPm is the AM/PM wheel index, so 1 is the second entry of
		// Global.ARRAY_AM_PM.
		return hour12 % 12 + (amPm == 1 ? 12 : 0);
	}

	private void actionClickTime() {
		if (is12Hour) {
			// The 12-hour wheel holds "01" to "12", so its index is that hour minus 1; 19 h
			// becomes 7, which is index 6.
			wheel_3_hour.setCurrentItem((hour % 12 == 0 ? 12 : hour % 12) - 1);
			wheel_3_minute.setCurrentItem(minute);
			wheel_am_pm.setCurrentItem(hour < 12 ? 0 : 1);
			WheelHelper.showWheel(view_wheel_12);
		} else {
			// Here the wheel index equals the value, because the 24-hour and minute wheels start
			// at 00.
			wheel_hour.setCurrentItem(hour);
			wheel_minute.setCurrentItem(minute);
			WheelHelper.showWheel(view_wheel_24);
		}
	}

	/**
	 * Both commit buttons land here; which wheels are read depends on is12Hour, not on the button
	 * pressed.
	 */
	private void actionWheelCommit() {
		if (is12Hour) {
			// Reverses actionClickTime: index 6 plus 1 is 7, and with AM/PM index 1 that becomes
			// 19.
			hour = toHourOfDay(wheel_3_hour.getCurrentItem() + 1, wheel_am_pm.getCurrentItem());
			minute = wheel_3_minute.getCurrentItem();
			WheelHelper.hideWheel(view_wheel_12);
		} else {
			hour = wheel_hour.getCurrentItem();
			minute = wheel_minute.getCurrentItem();
			WheelHelper.hideWheel(view_wheel_24);
		}
		text_time.setText(formatTime(hour, minute, is12Hour));
	}

	private void actionSave() {
		// commit writes synchronously, so the values are stored before onAlarmUpdate lets the host
		// act on them.
		getActivity().getSharedPreferences("KEY_EVER_LAST", Context.MODE_PRIVATE).edit()
				.putBoolean("KEY_ALARM_SWITCH", button_alarm_switch.isChecked())
				.putInt("KEY_ALARM_HOUR", hour)
				.putInt("KEY_ALARM_MINUTE", minute)
				.commit();
		Toast.makeText(getActivity(), getString(R.string.Save_succeeded), Toast.LENGTH_SHORT).show();
		mCallback.onAlarmUpdate();
	}

	/**
	 * Both ends are included and each item is zero-padded: numbers(1, 12) gives 12 items, "01" to
	 * "12", and index i holds from + i.
	 */
	private static String[] numbers(int from, int to) {
		String[] array = new String[to - from + 1];
		for (int i = 0; i < array.length; i++) {
			array[i] = String.format(Locale.US, "%02d", from + i);
		}
		return array;
	}

	/**
	 * Looks up the wheel by id and gives it a string adapter over items.
	 */
	private WheelView initWheel(View view, int id, String[] items) {
		WheelView wheel = (WheelView) view.findViewById(id);
		wheel.setViewAdapter(new ArrayWheelAdapter<String>(getActivity(), items));
		return wheel;
	}

	private void initUI(View view) {
		Typeface face = Typeface.createFromAsset(getActivity().getAssets(), "fonts/EurostileExtended-Roman-DTC.ttf");
		((TextView) view.findViewById(R.id.text_title)).setTypeface(face);
		((TextView) view.findViewById(R.id.text_label_clock)).setTypeface(face);
		((TextView) view.findViewById(R.id.text_label_time)).setTypeface(face);

		button_alarm_switch = (CompoundButton) view.findViewById(R.id.button_alarm_switch);
		text_time = (TextView) view.findViewById(R.id.text_time);
		text_time.setTypeface(face);
		view_wheel_12 = view.findViewById(R.id.layout_wheel_time_12);
		view_wheel_24 = view.findViewById(R.id.layout_wheel_time_24);
		wheel_3_hour = initWheel(view, R.id.wheel_3_hour, numbers(1, 12));
		wheel_3_minute = initWheel(view, R.id.wheel_3_minute, numbers(0, 59));
		wheel_am_pm = initWheel(view, R.id.wheel_am_pm, Global.ARRAY_AM_PM);
		wheel_hour = initWheel(view, R.id.wheel_hour, numbers(0, 23));
		wheel_minute = initWheel(view, R.id.wheel_minute, numbers(0, 59));

		for (int id : new int[]{R.id.text_time, R.id.button_three_wheel_commit, R.id.button_two_wheel_commit,
				R.id.button_save, R.id.button_back, R.id.image_title_logo}) {
			view.findViewById(id).setOnClickListener(myOnClickListener);
		}
	}

	private View.OnClickListener myOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.text_time:
				actionClickTime();
				break;
			case R.id.button_three_wheel_commit:
			case R.id.button_two_wheel_commit:
				actionWheelCommit();
				break;
			case R.id.button_save:
				actionSave();
				break;
			case R.id.button_back:
				FragmentHelper.actionBack(getActivity(), SettingsAlarmFragment.this);
				break;
			case R.id.image_title_logo:
				ActivityFragment.actionClickLogo(getActivity());
				break;
			default:
				break;
			}
		}
	};
}
