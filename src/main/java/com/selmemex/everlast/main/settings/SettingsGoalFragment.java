/*
 * Lets the user pick daily step, burn and sleep goals on one wheel and saves them for the current
 * profile. onCreateView reads the profile ID and unit, builds the three value arrays and their
 * wheel adapters, then fills three buttons from the stored goal or from a new Goal's defaults.
 * Tapping a goal button records which goal is being edited in clickButton, loads the matching
 * adapter into the shared wheel and shows it. The commit button writes the wheel's choice back
 * into that button's text. Saving parses the numbers back out of the button texts, inserts or
 * updates the goal row and notifies the host through OnGoalListener.
 */
package com.selmemex.everlast.main.settings;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.selmemex.everlast.been.Goal;
import com.selmemex.everlast.database.DatabaseProvider_public;
import com.selmemex.everlast.global.Global;
import com.selmemex.everlast.helper.FragmentHelper;
import com.selmemex.everlast.helper.ProfileHelper;
import com.selmemex.everlast.helper.UnitHelper;
import com.selmemex.everlast.helper.WheelHelper;
import com.selmemex.everlast.main.ActivityFragment;
import com.selmemex.harperfit.R;

import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.adapters.ArrayWheelAdapter;

public class SettingsGoalFragment extends Fragment {
	
	// Views
	private View view_goal;
	/**
	 * One wheel serves all three goals; its adapter is swapped each time a goal button is tapped.
	 */
	private WheelView wheel_goal;
	private Button button_step;
	private Button button_burn;
	private Button button_sleep;
	
	// Adapters
	private ArrayWheelAdapter<String> adapter_goal_step;
	private ArrayWheelAdapter<String> adapter_goal_burn;
	private ArrayWheelAdapter<String> adapter_goal_sleep;
	
	// Variables
	private int clickButton = 0; 	// 1-消耗；2-步数；3-睡眠
	/**
	 * Stays -1 until onCreateView reads the real ID.
	 */
	private int profileID = -1;
	/**
	 * 0 labels burn values with kcals_per_day and any other value with cals_per_day; it is read
	 * before initUI because initArray puts the label into the burn array.
	 */
	private int unit = 0;
	
	// Callback
	private OnGoalListener mCallback;
	
	public SettingsGoalFragment() {}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The order below matters: unit must be set before initUI builds the burn labels.
		View view = inflater.inflate(R.layout.fragment_settings_goal, container, false);
		
		// 初始化Profile ID
		profileID = ProfileHelper.initProfileID(getActivity());
		
		// 初始化unit
		unit = UnitHelper.getUnit(getActivity());
		
		// 初始化：UI, Goal
		initUI(view);
		// Must follow initUI, because it writes into the buttons that initUI looks up.
		initGoal();
		
		return view;
	}
	
	// 删除所有App数据：数据表和SharedPreferences
	public static void deleteAllAppData(Context context) {
		// 删除数据表
		DatabaseProvider_public.deleteAllTable(context);
		
		// 删除SharedPreferences所有数据
		SharedPreferences mPrefs = context.getSharedPreferences("KEY_EVER_LAST", Context.MODE_PRIVATE);
		// Clears every key in the KEY_EVER_LAST preferences file; commit writes synchronously, so
		// the data is gone when this method returns.
		SharedPreferences.Editor mEditor = mPrefs.edit();
		mEditor.clear();
		mEditor.commit();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		
		// Check to see if the container Activity has implemented the callback interface
		try {
			// The host activity must implement OnGoalListener; otherwise attaching fails with a
			// ClassCastException naming the activity.
			mCallback = (OnGoalListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement OnGoalListener");
		}
		
	}
	
	private void actionBack() {
		FragmentHelper.actionBack(getActivity(), this);
	}
	
	/**
	 * Reads the goals from the button texts, not from the wheel, so a button the user never
	 * touched keeps its initial value. For example, 'GOAL = 8.5 H' loses its prefix and ' H' to
	 * give 8.5, and a comma decimal separator is turned into a dot so parseDouble accepts it.
	 */
	private void actionSave() {
		// 获取wheel选择结果
		String goalStr = getString(R.string.GOAL);
		String step = button_step.getText().toString();
		step = step.replace(goalStr + " = ", "");
		String burn = button_burn.getText().toString();
		burn = burn.replace(goalStr + " = ", "");
		String sleep = button_sleep.getText().toString();
		sleep = sleep.replace(goalStr + " = ", "");
		sleep = sleep.replace(" H", "");
		sleep = sleep.replace(",", ".");
		
		// 更改格式
		int goal_step = Integer.parseInt(step);
		double goal_burn = Double.parseDouble(burn);
		double goal_sleep = Double.parseDouble(sleep);
		
		// 设置goal对象
		Goal goal = new Goal();
		goal.setStep(goal_step);
		goal.setBurn(goal_burn);
		goal.setSleep(goal_sleep);

		// 如果目标值原本不存在，就插入，否则更新
		Goal temp_goal = DatabaseProvider_public.queryGoal(getActivity(), profileID);
		// One goal row per profile: the query decides between an insert the first time and an
		// update after that.
		if (temp_goal == null) {
			DatabaseProvider_public.insertGoal(getActivity(), profileID, goal);
		} else {
			DatabaseProvider_public.updateGoal(getActivity(), profileID, goal);
		}
		
		// 保存成功提示信息
		Toast.makeText(getActivity(), getString(R.string.Save_succeeded), Toast.LENGTH_SHORT).show();
		
		// Tells the host that the stored goal changed, after the row has been written.
		mCallback.onGoalUpdate();
	}
	
	/**
	 * Before showing the wheel, turns the button's current value back into the form of a wheel
	 * entry and passes it, with the matching array, to WheelHelper.setWheelCurrentItem. For
	 * example, step button 'GOAL = 8000' becomes '8000 ' plus steps_per_day, which is the form
	 * initArray gives index 12.
	 */
	private void actionClickGoalSelect() {
		WheelHelper.hideWheel(view_goal);
		
		String goalStr = getString(R.string.GOAL) + " = ";
		if (clickButton == 2) {
			wheel_goal.setViewAdapter(adapter_goal_step);
			
			String selectedStr = button_step.getText().toString().replaceAll(goalStr, "") + " " + getString(R.string.steps_per_day);
			WheelHelper.setWheelCurrentItem(selectedStr, ARRAY_GOAL_STEP, wheel_goal);
		} else if (clickButton == 1) {
			wheel_goal.setViewAdapter(adapter_goal_burn);
			
			if (unit == 0) {
				String selectedStr = button_burn.getText().toString().replaceAll(goalStr, "") + " " + getString(R.string.kcals_per_day);
				WheelHelper.setWheelCurrentItem(selectedStr, ARRAY_GOAL_BURN, wheel_goal);
			} else {
				String selectedStr = button_burn.getText().toString().replaceAll(goalStr, "") + " " + getString(R.string.cals_per_day);
				WheelHelper.setWheelCurrentItem(selectedStr, ARRAY_GOAL_BURN, wheel_goal);
			}
		} else if (clickButton == 3) {
			wheel_goal.setViewAdapter(adapter_goal_sleep);
			
			// Sleep also drops the ' H' suffix, so 'GOAL = 8.0 H' becomes '8.0 ' plus
			// hours_per_day.
			String temp = button_sleep.getText().toString().replaceAll(goalStr, "").replaceAll(" H", "");
			String selectedStr = temp + " " + getString(R.string.hours_per_day);
			WheelHelper.setWheelCurrentItem(selectedStr, ARRAY_GOAL_SLEEP, wheel_goal);
		}
		
		WheelHelper.showWheel(view_goal);
	}
	
	/**
	 * Copies the wheel's current entry into the button being edited, with the per-day label
	 * stripped, and adds ' H' back for sleep. For example, sleep index 16 is '8.5 ' plus
	 * hours_per_day and is shown as 'GOAL = 8.5 H'. Nothing is stored until actionSave runs.
	 */
	private void actionSelectCommit() {
		SettingsProfileFragment.hideWheel(view_goal);
		
		String goalStr = getString(R.string.GOAL);
		if (clickButton == 2) {
			String step = ARRAY_GOAL_STEP[wheel_goal.getCurrentItem()];
			step = step.replace(" " + getString(R.string.steps_per_day), "");
			
			button_step.setText(goalStr + " = " + step);
		} else if (clickButton == 3) {
			String sleep = ARRAY_GOAL_SLEEP[wheel_goal.getCurrentItem()];
			sleep = sleep.replace(" " + getString(R.string.hours_per_day), "");
			
			button_sleep.setText(goalStr + " = " + sleep + " H");
		} else if (clickButton == 1) {
			String burn = ARRAY_GOAL_BURN[wheel_goal.getCurrentItem()];
			// The label removed must be the one initArray chose for the same unit; otherwise it
			// stays in the text and actionSave's parseDouble fails on it.
			if (unit == 0) {
				burn = burn.replace(" " + getString(R.string.kcals_per_day), "");
			} else {
				burn = burn.replace(" " + getString(R.string.cals_per_day), "");
			}
			
			button_burn.setText(goalStr + " = " + burn);
		}
	}
	
	/**
	 * Falls back to a new Goal's defaults (10000 steps, 500 burn and 8 hours) when the profile has
	 * no stored goal, as the Progress and Activity pages do.
	 */
	private void initGoal() {
		Goal defaults = new Goal();
		int step = defaults.getStep();
		double burn = defaults.getBurn();
		double sleep = defaults.getSleep();
		// 如果目标值存在，使用数据库中存在的，否则使用默认值
		Goal goal = DatabaseProvider_public.queryGoal(getActivity(), profileID);
		if (goal != null) {
			step = goal.getStep();
			burn = goal.getBurn();
			sleep = goal.getSleep();
		}
		
		// 将需要设定的目标值显示到按钮上面
		button_step.setText(getString(R.string.GOAL) + " = " + step);
		// Burn is cut to a whole number, so 512.7 is shown as 512, in line with the whole-number
		// wheel entries.
		button_burn.setText(getString(R.string.GOAL) + " = " + String.valueOf((int)burn));
		// Any comma from the formatter becomes a dot so that actionSave can parse the value back.
		button_sleep.setText(getString(R.string.GOAL) + " = " + Global.df_double_1.format(sleep).replace(",", ".") + " H");
	}
	
	/**
	 * Built by initArray before the adapters that wrap them are created; null until then.
	 */
	private String[] ARRAY_GOAL_STEP = null;
	private String[] ARRAY_GOAL_BURN = null;
	private String[] ARRAY_GOAL_SLEEP = null;
	
	private void initArray() {
		// 设置Step目标值
		int step = 1500;
		// Each value is raised before it is stored, so the 48 entries run from 2000 to 25500 in
		// steps of 500.
		ARRAY_GOAL_STEP = new String[48];
		for (int i = 0; i < ARRAY_GOAL_STEP.length; i++) {
			step += 500;
			ARRAY_GOAL_STEP[i] = step + " " + getString(R.string.steps_per_day);
		}
		
		// 设置Burn目标值
		int kcal = 75;
		// Burn entries run from 100 to 1275 in steps of 25.
		ARRAY_GOAL_BURN = new String[48];
		for (int i = 0; i < ARRAY_GOAL_BURN.length; i++) {
			kcal += 25;
			
			// 根据Unit选择
			if (unit == 0) {
				ARRAY_GOAL_BURN[i] = kcal + " " + getString(R.string.kcals_per_day);
			} else {
				ARRAY_GOAL_BURN[i] = kcal + " " + getString(R.string.cals_per_day);
			}
		}
		
		// 设置Sleep目标值
		double hour = 0d;
		// Sleep entries run from 0.5 to 24.0 hours in half-hour steps; the double is concatenated
		// as it is, so whole hours appear as '8.0'.
		ARRAY_GOAL_SLEEP = new String[48];
		for (int i = 0; i < ARRAY_GOAL_SLEEP.length; i++) {
			hour += 0.5d;
			ARRAY_GOAL_SLEEP[i] = hour + " " + getString(R.string.hours_per_day);
		}
		
	}
	
	/**
	 * Calls initArray first because the adapters below are built from its arrays; the step adapter
	 * stays on the wheel until a goal button swaps it.
	 */
	private void initUI(View view) {
		// 初始化数组
		initArray();
		
		Typeface tf = Typeface.createFromAsset(getActivity().getAssets(), "fonts/EurostileExtended-Roman-DTC.ttf");
		
		// 初始化：Back, Save
		Button button_back = (Button) view.findViewById(R.id.button_back);
		button_back.setOnClickListener(myOnClickListener);
		Button button_save = (Button) view.findViewById(R.id.button_save);
		button_save.setTypeface(tf);
		button_save.setOnClickListener(myOnClickListener);
		
		// 初始化：view_goal, wheel_goal
		view_goal = view.findViewById(R.id.layout_wheel_goal);
		wheel_goal = (WheelView) view.findViewById(R.id.wheel_wheel);
		
		// 初始化&设置 adapter
		adapter_goal_step = new ArrayWheelAdapter<String>(getActivity(), ARRAY_GOAL_STEP);
		adapter_goal_burn = new ArrayWheelAdapter<String>(getActivity(), ARRAY_GOAL_BURN);
		adapter_goal_sleep = new ArrayWheelAdapter<String>(getActivity(), ARRAY_GOAL_SLEEP);
		
		// 设置默认adapter
		wheel_goal.setViewAdapter(adapter_goal_step);
		
		// 初始化：确认
		Button button_commit = (Button) view.findViewById(R.id.button_one_wheel_commit);
		button_commit.setOnClickListener(myOnClickListener);
		
		// 初始化：标题
		TextView text_title = (TextView) view.findViewById(R.id.text_title);
		text_title.setTypeface(tf);
		TextView text_set_goals = (TextView)view.findViewById(R.id.text_set_goals);
		text_set_goals.setTypeface(tf);
		
		// 初始化
		TextView text_label_step = (TextView) view.findViewById(R.id.text_label_step);
		text_label_step.setTypeface(tf);
		TextView text_label_burn = (TextView) view.findViewById(R.id.text_label_burn);
		text_label_burn.setTypeface(tf);
		TextView text_label_sleep = (TextView) view.findViewById(R.id.text_label_sleep);
		text_label_sleep.setTypeface(tf);
		TextView text_introduction = (TextView) view.findViewById(R.id.text_introduction);
		text_introduction.setTypeface(tf);
		
		// 初始化：Goal Button
		button_step = (Button) view.findViewById(R.id.button_step);
		button_step.setOnClickListener(myOnClickListener);
		button_step.setTypeface(tf);
		button_burn = (Button) view.findViewById(R.id.button_burn);
		button_burn.setOnClickListener(myOnClickListener);
		button_burn.setTypeface(tf);
		button_sleep = (Button) view.findViewById(R.id.button_sleep);
		button_sleep.setOnClickListener(myOnClickListener);
		button_sleep.setTypeface(tf);
		
		// Logo Button
		ImageView image_logo = (ImageView) view.findViewById(R.id.image_title_logo);
		image_logo.setOnClickListener(myOnClickListener);
		
		// 指定一个View来响应拖动事件（右滑返回上一页）
		View view_scroll = view.findViewById(R.id.view_scroll);
		// Touches on this view drive the swipe-right gesture that returns to the previous settings
		// page.
		view_scroll.setOnTouchListener(mySlideOnTouchListener);
	}
	
	// 点击监听事件
	private View.OnClickListener myOnClickListener = new View.OnClickListener() {
		// Each goal button sets clickButton before opening the wheel, so the shared commit button
		// knows which goal to write.
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.image_title_logo:
				ActivityFragment.actionClickLogo(getActivity());
				break;
			case R.id.button_back:
				actionBack();
				break;
			case R.id.button_save:
				actionSave();
				break;
			case R.id.button_step:
				clickButton = 2;
				actionClickGoalSelect();
				break;
			case R.id.button_burn:
				clickButton = 1;
				actionClickGoalSelect();
				break;
			case R.id.button_sleep:
				clickButton = 3;
				actionClickGoalSelect();
				break;
			case R.id.button_one_wheel_commit:
				actionSelectCommit();
				break;
				
			default:
				break;
			}
		}
	};
	
	/**
	 * Stores the x of the finger on ACTION_DOWN; any ACTION_MOVE more than 200 pixels to the right
	 * of it calls showSettingsPreviousPage. For example, pressing at 50 and moving to 260 triggers
	 * it.
	 */
	private View.OnTouchListener mySlideOnTouchListener = new View.OnTouchListener() {
		float press_x;
		
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			final int action = event.getAction();
			if (action == MotionEvent.ACTION_MOVE) {
				float move_x = event.getX();
				if (move_x - press_x > 200) {
					mCallback.showSettingsPreviousPage();
				}
			} else if (action == MotionEvent.ACTION_DOWN) {
				press_x = event.getX();
			}
			// Returning true consumes every event, so this view keeps receiving the moves that
			// follow ACTION_DOWN.
			return true;
		}
	};
	
	/**
	 * Implemented by the host activity, as checked in onAttach.
	 */
	public interface OnGoalListener {
		public void onGoalUpdate();
		public void showSettingsPreviousPage();
	}
	
}
