/*
 * Reads today's total for the current profile and last synced band, plus the profile's goal, and
 * writes each figure, its goal text and its progress bar. initUI binds the views and listeners,
 * then initData fills them; the public update methods rerun initData whenever the host reports new
 * goals, profile or data. The host activity must implement ProgressCheckListener, since taps on
 * the circles and the swipe are passed on to it.
 */
package com.selmemex.everlast.main;

import android.app.Activity;
import android.app.Fragment;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.selmemex.everlast.been.Band;
import com.selmemex.everlast.been.Goal;
import com.selmemex.everlast.been.HistoryHour;
import com.selmemex.everlast.database.DatabaseProvider_public;
import com.selmemex.everlast.global.Global;
import com.selmemex.everlast.helper.BindHelper;
import com.selmemex.everlast.helper.ProfileHelper;
import com.selmemex.everlast.helper.ProgressHelper;
import com.selmemex.everlast.helper.SyncHelper;
import com.selmemex.everlast.helper.UnitHelper;
import com.selmemex.everlast.view.GoalProgressbar;
import com.selmemex.harperfit.R;

import java.util.Calendar;

/**
 * Today's steps, calories and sleep of the current profile and bound band, each against its goal.
 * Tapping a figure opens it on the Activity page; a left swipe goes to the next page.
 */
public class ProgressFragment extends Fragment {

	/**
	 * Filled by initData; text_value_steps also serves as the sign that the views exist.
	 */
	private TextView text_value_steps, text_value_burn, text_value_sleep;
	private TextView text_goal_steps, text_goal_burn, text_goal_sleep;
	private TextView text_label_cal;
	/**
	 * One bar per metric, each given the day's value against its goal.
	 */
	private GoalProgressbar progress_step, progress_burn, progress_sleep;

	/**
	 * The host activity, cast in onAttach; every tap and swipe goes through it.
	 */
	private ProgressCheckListener mCallback;

	/**
	 * Implemented by the host: the three check methods open a metric on the Activity page, and the
	 * last shows the next page.
	 */
	public interface ProgressCheckListener {
		public void onProgressCheckSteps();
		public void onProgressCheckBurn();
		public void onProgressCheckSleep();
		public void showProgressNextPage();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// A host without the interface fails here, at attach time, with a message naming the
			// activity.
			mCallback = (ProgressCheckListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement ProgressCheckListener");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_progress, container, false);
		// initUI must come first, because initData writes into the views it binds.
		initUI(view);
		initData();
		return view;
	}

	public void actionGoalUpdate() {
		// Goal, profile and data updates all refresh the whole page from the database.
		initData();
	}

	public void actionProfileUpdate() {
		initData();
	}

	public void receiveDataUpdate() {
		initData();
	}

	private void initData() {
		// Skips the refresh when the fragment is detached or its views are not built yet.
		if (getActivity() == null || text_value_steps == null) {
			return;
		}
		int profileID = ProfileHelper.initProfileID(getActivity());
		Band band = BindHelper.getLastSyncDevice(getActivity());
		// Today is the current moment, and -1 is passed as the device ID when no band has synced.
		HistoryHour today = SyncHelper.getDayTotal(getActivity(), profileID,
				band != null ? band.getDeviceID() : -1, Calendar.getInstance());
		Goal goal = DatabaseProvider_public.queryGoal(getActivity(), profileID);
		if (goal == null) {
			// With no stored goal, a default Goal is shown instead.
			goal = new Goal();
		}
		// Sleep is stored in minutes and the goal is in hours, so 450 minutes becomes 7.5 for both
		// the text and the progress bar.
		double sleepHours = today.getSleep() / 60d;

		String goalStr = getString(R.string.GOAL) + " ";
		text_value_steps.setText(String.valueOf(today.getStep()));
		text_goal_steps.setText(goalStr + goal.getStep());
		text_value_burn.setText(String.valueOf(today.getCalorie()));
		text_goal_burn.setText(goalStr + (int) goal.getBurn());
		// The calorie label follows the unit setting: kcals for metric, cals otherwise.
		text_label_cal.setText(UnitHelper.getUnit(getActivity()) == 0 ? R.string.kcals : R.string.cals);
		// A comma from the locale's number format is replaced by a point.
		text_value_sleep.setText(Global.df_double_1.format(sleepHours).replace(",", "."));
		text_goal_sleep.setText(goalStr + Global.df_double_1.format(goal.getSleep()).replace(",", "."));

		// Each bar gets the same value and goal as its text, sleep in hours.
		ProgressHelper.setProgress(today.getStep(), goal.getStep(), progress_step);
		ProgressHelper.setProgress(today.getCalorie(), goal.getBurn(), progress_burn);
		ProgressHelper.setProgress(sleepHours, goal.getSleep(), progress_sleep);
	}

	private void initUI(View view) {
		Typeface face = Typeface.createFromAsset(getActivity().getAssets(), "fonts/EurostileExtended-Roman-DTC.ttf");

		((TextView) view.findViewById(R.id.text_title)).setTypeface(face);
		text_value_steps = (TextView) view.findViewById(R.id.text_value_steps);
		text_value_burn = (TextView) view.findViewById(R.id.text_value_burn);
		text_value_sleep = (TextView) view.findViewById(R.id.text_value_sleep);
		text_goal_steps = (TextView) view.findViewById(R.id.text_label_step_daily);
		text_goal_burn = (TextView) view.findViewById(R.id.text_label_burn_daily);
		text_goal_sleep = (TextView) view.findViewById(R.id.text_label_sleep_daily);
		text_label_cal = (TextView) view.findViewById(R.id.text_label_cal);
		// Only the three value texts get the custom font; the goal texts keep the layout's.
		for (TextView text : new TextView[]{text_value_steps, text_value_burn, text_value_sleep}) {
			text.setTypeface(face);
		}
		progress_step = (GoalProgressbar) view.findViewById(R.id.progress_step);
		progress_burn = (GoalProgressbar) view.findViewById(R.id.progress_burn);
		progress_sleep = (GoalProgressbar) view.findViewById(R.id.progress_sleep);

		// Tapping a circle asks the host to open that metric on the Activity page.
		view.findViewById(R.id.image_circle_step).setOnClickListener(myOnClickListener);
		view.findViewById(R.id.image_circle_burn).setOnClickListener(myOnClickListener);
		view.findViewById(R.id.image_circle_sleep).setOnClickListener(myOnClickListener);
		view.findViewById(R.id.image_title_logo).setOnClickListener(myOnClickListener);
		view.findViewById(R.id.view_scroll).setOnTouchListener(mySlideOnTouchListener);
	}

	private View.OnClickListener myOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.image_circle_step:
				mCallback.onProgressCheckSteps();
				break;
			case R.id.image_circle_burn:
				mCallback.onProgressCheckBurn();
				break;
			case R.id.image_circle_sleep:
				mCallback.onProgressCheckSleep();
				break;
			case R.id.image_title_logo:
				// Uses the Activity page's logo action, so both pages return to Progress the same
				// way.
				ActivityFragment.actionClickLogo(getActivity());
				break;
			default:
				break;
			}
		}
	};

	/**
	 * A move of over 200 px to the left of the press point shows the next page.
	 */
	private View.OnTouchListener mySlideOnTouchListener = new View.OnTouchListener() {
		float press_x;

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if (event.getAction() == MotionEvent.ACTION_MOVE) {
				// Only a left swipe counts, and it is checked on every move, so the callback can
				// run more than once in one drag.
				if (press_x - event.getX() > 200) {
					mCallback.showProgressNextPage();
				}
			} else if (event.getAction() == MotionEvent.ACTION_DOWN) {
				press_x = event.getX();
			}
			// Consuming ACTION_DOWN is what makes the view deliver the later move events here.
			return true;
		}
	};
}
