/*
 * Shows one day's figure for the selected metric with its goal, a distance row on the calories
 * tab, and an hourly bar chart with a touch marker. Two fields drive it: tab picks the metric and
 * day picks the date; initData reads both, queries the day's total, the goal and the hourly
 * records, and rebuilds every view. Tab changes go through the radio buttons, whose listener sets
 * tab and calls initData, while the date arrows move day through moveDay. The host activity must
 * implement ActivityCheckListener.
 */
package com.selmemex.everlast.main;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.selmemex.everlast.been.Band;
import com.selmemex.everlast.been.Goal;
import com.selmemex.everlast.been.HistoryHour;
import com.selmemex.everlast.database.DatabaseProvider_public;
import com.selmemex.everlast.database.DatabaseProvider_wb013;
import com.selmemex.everlast.global.Global;
import com.selmemex.everlast.helper.BindHelper;
import com.selmemex.everlast.helper.ChartHelper;
import com.selmemex.everlast.helper.DistanceHelper;
import com.selmemex.everlast.helper.ProfileHelper;
import com.selmemex.everlast.helper.SyncHelper;
import com.selmemex.everlast.helper.UnitHelper;
import com.selmemex.everlast.view.LineValue;
import com.selmemex.harperfit.R;

import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * One day of calories (tab 1), steps (tab 2) or sleep (tab 3): the day's total against its goal and
 * a chart of its 24 hours. Swipes of over 200 px go to the next or previous page.
 */
public class ActivityFragment extends Fragment {

	/**
	 * Divides kilometres into miles: 8 km gives about 4.97 miles.
	 */
	private static final double KM_PER_MILE = 1.609344;

	/**
	 * 1 calories, 2 steps, 3 sleep; read by initData and by the chart touch listener.
	 */
	private int tab = 1;
	/**
	 * Keeps the time of day it was created with; moveDay shifts it by whole days and the
	 * clickProgress methods reset it to now.
	 */
	private Calendar day = Calendar.getInstance();
	/**
	 * Indexed by hour of day 0 to 23 for the current tab and day, so the touch popup shows the
	 * same numbers the bars were drawn from.
	 */
	private double[] hourValues = new double[24];

	private RadioButton radio_burn, radio_step, radio_sleep;
	private TextView text_date, text_value, text_goal;
	private TextView text_distance, text_distance_measure;
	private View layout_distance;
	private FrameLayout layout_chart;
	private LineValue linevalue;

	/**
	 * Set in onAttach; the swipe listener calls it.
	 */
	private ActivityCheckListener mCallback;

	public interface ActivityCheckListener {
		public void showActivityNextPage();
		public void showActivityPreviousPage();
	}

	/**
	 * Every page's title logo: back to the Progress tab.
	 */
	public static void actionClickLogo(Activity activity) {
		activity.sendBroadcast(new Intent("ACTION_SHOW_PROGRESS"));
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// A host without the interface fails here, at attach time, with a message naming the
			// activity.
			mCallback = (ActivityCheckListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement ActivityCheckListener");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_activity, container, false);
		if (getArguments() != null) {
			// The KEY_TAB argument chooses the starting metric, 1 when absent.
			tab = getArguments().getInt("KEY_TAB", 1);
		}
		// initUI must run first, because checkTab uses the radio buttons and initData uses the
		// text and chart views.
		initUI(view);
		checkTab();
		return view;
	}

	public void clickProgressCalories() {
		tab = 1;
		day = Calendar.getInstance();
		// Opens the calories tab on today; the steps and sleep methods below do the same for their
		// tabs.
		checkTab();
	}

	public void clickProgressStep() {
		tab = 2;
		day = Calendar.getInstance();
		checkTab();
	}

	public void clickProgressSleep() {
		tab = 3;
		day = Calendar.getInstance();
		checkTab();
	}

	public void actionGoalUpdate() {
		// Goal, profile and data updates all refresh the page by rereading everything for the
		// current tab and day.
		initData();
	}

	public void actionProfileUpdate() {
		initData();
	}

	public void receiveDataUpdate() {
		initData();
	}

	private void checkTab() {
		RadioButton radio = tab == 2 ? radio_step : tab == 3 ? radio_sleep : radio_burn;
		// Checking a radio that is already checked reports no change, so initData is called
		// directly; otherwise setChecked fires the listener, which calls it.
		if (radio.isChecked()) {
			initData();
		} else {
			radio.setChecked(true);
		}
	}

	private void initData() {
		// Skips the refresh when the fragment is detached or its views are not built yet, as
		// happens when the host calls an update method early.
		if (getActivity() == null || text_value == null) {
			return;
		}
		int profileID = ProfileHelper.initProfileID(getActivity());
		Band band = BindHelper.getLastSyncDevice(getActivity());
		// -1 is passed as the device ID when no band has synced.
		int deviceID = band != null ? band.getDeviceID() : -1;
		HistoryHour total = SyncHelper.getDayTotal(getActivity(), profileID, deviceID, day);
		Goal goal = DatabaseProvider_public.queryGoal(getActivity(), profileID);
		// With no stored goal, a default Goal is shown instead.
		if (goal == null) {
			goal = new Goal();
		}

		text_date.setText(DatabaseProvider_wb013.formatDay(day));
		String goalStr = getString(R.string.GOAL) + " ";
		if (tab == 1) {
			text_value.setText(String.valueOf(total.getCalorie()));
			text_goal.setText(goalStr + (int) goal.getBurn());
		} else if (tab == 2) {
			text_value.setText(String.valueOf(total.getStep()));
			text_goal.setText(goalStr + goal.getStep());
		} else {
			// Sleep totals are in minutes and are shown in hours, so 90 minutes becomes 1.5 before
			// formatting; a comma from the locale's number format becomes a point.
			text_value.setText(Global.df_double_1.format(total.getSleep() / 60d).replace(",", "."));
			text_goal.setText(goalStr + Global.df_double_1.format(goal.getSleep()).replace(",", "."));
		}

		// The distance row is shown only on the calories tab, though its text is set on every
		// refresh.
		layout_distance.setVisibility(tab == 1 ? View.VISIBLE : View.GONE);
		double km = DistanceHelper.calculateDistance(getActivity(), total.getStep());
		boolean metric = UnitHelper.getUnit(getActivity()) == 0;
		// The distance is derived from the step total, not from the band's own distance; for
		// imperial the kilometres are divided by KM_PER_MILE.
		text_distance.setText(Global.df_double_2.format(metric ? km : km / KM_PER_MILE).replace(",", "."));
		text_distance_measure.setText(metric ? R.string.km : R.string.mile);

		// A fresh array keeps hours without records at 0 and drops values left from the previous
		// tab or day.
		hourValues = new double[24];
		List<HistoryHour> hours = DatabaseProvider_wb013.queryHistoryHourOfDay(getActivity(), profileID, deviceID, day);
		for (HistoryHour hour : hours) {
			// Takes the hour from characters 11 and 12 of the stored datetime, as in the
			// "yyyy-MM-dd HH" form the BLE parser builds; two records of one hour leave the later
			// one.
			int index = Integer.parseInt(hour.getDatetime().substring(11, 13));
			hourValues[index] = tab == 1 ? hour.getCalorie() : tab == 2 ? hour.getStep() : hour.getSleep();
		}
		// Removing all views also detaches linevalue, which is added back after the new chart so
		// it draws above the bars; setDrawData then clears the old marker.
		layout_chart.removeAllViews();
		layout_chart.addView(ChartHelper.createChart(getActivity(), hourValues));
		layout_chart.addView(linevalue);
		linevalue.setDrawData(0, "0", "");
	}

	/**
	 * The day moves back freely and forward up to today.
	 */
	private void moveDay(int amount) {
		// Works on a copy so that day is left unchanged when the move is refused.
		Calendar next = (Calendar) day.clone();
		next.add(Calendar.DAY_OF_MONTH, amount);
		// Compares with the current moment: moving forward onto today is allowed because day keeps
		// an earlier time of day, while a move from today to tomorrow lands after now and is
		// refused.
		if (!next.after(Calendar.getInstance())) {
			day = next;
			initData();
		}
	}

	private void initUI(View view) {
		Typeface face = Typeface.createFromAsset(getActivity().getAssets(), "fonts/EurostileExtended-Roman-DTC.ttf");

		((TextView) view.findViewById(R.id.text_title)).setTypeface(face);
		radio_burn = (RadioButton) view.findViewById(R.id.radio_burn);
		radio_step = (RadioButton) view.findViewById(R.id.radio_step);
		radio_sleep = (RadioButton) view.findViewById(R.id.radio_sleep);
		// All three radios share one listener, which tells them apart by view ID.
		for (RadioButton radio : new RadioButton[]{radio_burn, radio_step, radio_sleep}) {
			radio.setTypeface(face);
			radio.setOnCheckedChangeListener(myOnCheckedChangeListener);
		}
		text_date = (TextView) view.findViewById(R.id.text_date);
		text_value = (TextView) view.findViewById(R.id.text_big_circle_value);
		text_value.setTypeface(face);
		text_goal = (TextView) view.findViewById(R.id.text_big_circle_label);
		layout_distance = view.findViewById(R.id.layout_data);
		text_distance = (TextView) view.findViewById(R.id.text_small_circle_1_value);
		text_distance_measure = (TextView) view.findViewById(R.id.text_small_circle_1_measure);
		layout_chart = (FrameLayout) view.findViewById(R.id.layout_chart);
		linevalue = (LineValue) view.findViewById(R.id.linevalue);
		// LineValue receives the screen density in dpi.
		linevalue.setSize(getResources().getDisplayMetrics().densityDpi);
		layout_chart.setOnTouchListener(myChartOnTouchListener);

		view.findViewById(R.id.button_date_left).setOnClickListener(myOnClickListener);
		view.findViewById(R.id.button_date_right).setOnClickListener(myOnClickListener);
		view.findViewById(R.id.image_title_logo).setOnClickListener(myOnClickListener);
		// Swipes are read on the scroll view, chart touches on the chart frame.
		view.findViewById(R.id.view_scroll).setOnTouchListener(mySlideOnTouchListener);
	}

	private CompoundButton.OnCheckedChangeListener myOnCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			// Unchecked events return early, so only the radio being checked sets tab and
			// refreshes.
			if (!isChecked) {
				return;
			}
			switch (buttonView.getId()) {
			case R.id.radio_burn:
				tab = 1;
				break;
			case R.id.radio_step:
				tab = 2;
				break;
			case R.id.radio_sleep:
				tab = 3;
				break;
			}
			initData();
		}
	};

	private View.OnClickListener myOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.button_date_left:
				moveDay(-1);
				break;
			case R.id.button_date_right:
				moveDay(1);
				break;
			case R.id.image_title_logo:
				actionClickLogo(getActivity());
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Touching an hour of the chart shows its value and label over it.
	 */
	private View.OnTouchListener myChartOnTouchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// -1 for a touch left of, right of, or beyond the last slot, and nothing is drawn
			// then.
			int hour = ChartHelper.getHour(event.getX(), v.getWidth());
			if (hour >= 0) {
				// Sleep values get the minutes label; the others are shown as bare numbers, with
				// any fraction cut off by the int cast.
				String value = tab == 3 ? (int) hourValues[hour] + " " + getString(R.string.mins)
						: String.valueOf((int) hourValues[hour]);
				// With a width of 790 the slots are (790 - 70) / 24 = 30 px wide, so hour 5 puts
				// the marker at 40 + 150 + 15 = 205.
				linevalue.setDrawData(ChartHelper.getHourX(hour, v.getWidth()), value,
						String.format(Locale.US, "%02d:00", hour));
			}
			// Consuming every event keeps the moves of a drag coming to this listener, so the
			// marker follows the finger.
			return true;
		}
	};

	private View.OnTouchListener mySlideOnTouchListener = new View.OnTouchListener() {
		// The x of the last ACTION_DOWN, the point each move is measured from.
		float press_x;

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if (event.getAction() == MotionEvent.ACTION_MOVE) {
				float move_x = event.getX();
				// Checked on every move event, so a finger held more than 200 px to the left calls
				// the callback again on each further move.
				if (press_x - move_x > 200) {
					mCallback.showActivityNextPage();
				} else if (move_x - press_x > 200) {
					mCallback.showActivityPreviousPage();
				}
			} else if (event.getAction() == MotionEvent.ACTION_DOWN) {
				press_x = event.getX();
			}
			// Returning true, above all for ACTION_DOWN, is what makes the view deliver the later
			// move events here.
			return true;
		}
	};
}
