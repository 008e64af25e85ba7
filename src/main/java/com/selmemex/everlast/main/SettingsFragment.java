/*
 * Shows the settings menu and opens each sub-page as a new fragment. It keeps the band label and
 * the Unbind icon in step with the stored band through initBindState, which runs when the view is
 * created and again after an unbind. Sync, a confirmed unbind and a right swipe are not handled
 * here but passed to the host activity, which onAttach requires to implement
 * SettingsCheckListener. initUI must run before initBindState, because it sets the two view fields
 * that initBindState checks and changes.
 */
package com.selmemex.everlast.main;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.selmemex.everlast.been.Band;
import com.selmemex.everlast.helper.BindHelper;
import com.selmemex.everlast.helper.FragmentHelper;
import com.selmemex.everlast.main.settings.SettingsAboutUsFragment;
import com.selmemex.everlast.main.settings.SettingsAlarmFragment;
import com.selmemex.everlast.main.settings.SettingsGoalFragment;
import com.selmemex.everlast.main.settings.SettingsProfileFragment;
import com.selmemex.harperfit.R;

/**
 * The settings page: its sub-pages, the bound band with Sync and Unbind, and a right swipe back.
 */
public class SettingsFragment extends Fragment {

	private TextView text_band;
	private View image_unbound;

	/**
	 * The host activity, set in onAttach; Sync, a confirmed unbind and the swipe all go through
	 * it.
	 */
	private SettingsCheckListener mCallback;

	public interface SettingsCheckListener {
		public void showSettingsPreviousPage();
		public void clickSync();
		public void clickUnbindConfirm();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// A host without the interface fails here at attach time, with the activity named in
			// the message, rather than at its first click.
			mCallback = (SettingsCheckListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement SettingsCheckListener");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_settings, container, false);
		initUI(view);
		initBindState();
		return view;
	}

	/**
	 * Shows the bound band's name, and Unbind only while a band is bound.
	 */
	public void initBindState() {
		// The fields stay null until onCreateView has run, and getActivity is null once the
		// fragment is detached, so an outside call at either time does nothing.
		if (text_band == null || getActivity() == null) {
			return;
		}
		Band band = BindHelper.getLastSyncDevice(getActivity());
		text_band.setText(band != null ? band.getName() : "");
		// INVISIBLE keeps the icon's space in the layout, so the row does not shift when a band is
		// bound or unbound.
		image_unbound.setVisibility(band != null ? View.VISIBLE : View.INVISIBLE);
	}

	/**
	 * Each click builds a fresh sub-page instance and adds it under its own tag in the same
	 * manager this fragment uses.
	 */
	private void showPage(Fragment fragment, String tag) {
		FragmentManager fMgr = getFragmentManager();
		FragmentHelper.hideAllFragment(fMgr);
		FragmentHelper.addFragment(fMgr, fragment, tag);
	}

	private void actionClickUnbind() {
		new AlertDialog.Builder(getActivity()).setTitle(R.string.Notice).setMessage(R.string.notice_unbound)
				.setPositiveButton(R.string.Commit, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The stored band is removed first so that initBindState reads none,
						// clears the name and hides the icon; only then is the activity told.
						BindHelper.removeLastSyncDevice(getActivity());
						initBindState();
						Toast.makeText(getActivity(), R.string.Unbound_succeeded, Toast.LENGTH_SHORT).show();
						mCallback.clickUnbindConfirm();
					}
				}).setNegativeButton(R.string.Cancel, null).show();
	}

	private void initUI(View view) {
		Typeface face = Typeface.createFromAsset(getActivity().getAssets(), "fonts/EurostileExtended-Roman-DTC.ttf");
		for (int id : new int[]{R.id.text_title, R.id.text_profile, R.id.text_goal, R.id.text_alarm, R.id.text_about_us}) {
			((TextView) view.findViewById(id)).setTypeface(face);
		}
		text_band = (TextView) view.findViewById(R.id.text_show_info);
		image_unbound = view.findViewById(R.id.image_unbound);
		// image_unbound is both a click target here and the view whose visibility initBindState
		// toggles.
		for (int id : new int[]{R.id.layout_profile, R.id.layout_goal, R.id.layout_alarm, R.id.layout_about_us,
				R.id.button_sync, R.id.image_unbound, R.id.image_title_logo}) {
			view.findViewById(id).setOnClickListener(myOnClickListener);
		}
		view.findViewById(R.id.view_scroll).setOnTouchListener(mySlideOnTouchListener);
	}

	private View.OnClickListener myOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.layout_profile:
				showPage(new SettingsProfileFragment(), "FRAGMENT_SETTINGS_PROFILE");
				break;
			case R.id.layout_goal:
				showPage(new SettingsGoalFragment(), "FRAGMENT_SETTINGS_GOAL");
				break;
			case R.id.layout_alarm:
				showPage(new SettingsAlarmFragment(), "FRAGMENT_SETTINGS_ALARM");
				break;
			case R.id.layout_about_us:
				showPage(new SettingsAboutUsFragment(), "FRAGMENT_SETTINGS_ABOUT_US");
				break;
			case R.id.button_sync:
				mCallback.clickSync();
				break;
			case R.id.image_unbound:
				actionClickUnbind();
				break;
			case R.id.image_title_logo:
				ActivityFragment.actionClickLogo(getActivity());
				break;
			default:
				break;
			}
		}
	};

	private View.OnTouchListener mySlideOnTouchListener = new View.OnTouchListener() {
		// The x of the last ACTION_DOWN, which is the start point of the current swipe.
		float press_x;

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if (event.getAction() == MotionEvent.ACTION_MOVE) {
				// A move whose x is more than 200 pixels right of the press point asks the
				// activity for the previous page. For example, down at 100 and a move at 320 gives
				// 220, which triggers it; smaller or leftward moves do nothing.
				if (event.getX() - press_x > 200) {
					mCallback.showSettingsPreviousPage();
				}
			} else if (event.getAction() == MotionEvent.ACTION_DOWN) {
				press_x = event.getX();
			}
			// Returning true, also for ACTION_DOWN, keeps the MOVE events of the gesture coming to
			// this listener.
			return true;
		}
	};
}
