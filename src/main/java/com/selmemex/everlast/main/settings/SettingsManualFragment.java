/*
 * Shows a user manual as six images and returns to the about-us page on back. onCreateView looks
 * up the image views first and only then picks drawables by the device language: Russian images
 * for 'ru' and the default set for any other language. Back removes this fragment and then shows
 * the about-us fragment found by its tag, creating and adding it under that tag when none exists.
 * The host activity must implement NewStartFinishListener, which is checked when the fragment
 * attaches.
 */
package com.selmemex.everlast.main.settings;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.selmemex.everlast.helper.FragmentHelper;
import com.selmemex.everlast.main.ActivityFragment;
import com.selmemex.harperfit.R;

public class SettingsManualFragment extends Fragment {
	
	// Views
	private ImageView image_manual_1;
	private ImageView image_manual_2;
	private ImageView image_manual_3;
	private ImageView image_manual_4;
	private ImageView image_manual_5;
	private ImageView image_manual_6;
	
	// Variables
	private FragmentManager fMgr;
	
	// Callback
	private NewStartFinishListener mCallback;
	
	public SettingsManualFragment() {}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_settings_user_manual, container, false);
		
		initUI(view);
		// Must follow initUI, which assigns the image fields this method fills.
		setImageAccordingLanguage();
		
		return view;
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		
		try {
			// Attaching to an activity that does not implement NewStartFinishListener throws a
			// ClassCastException naming that activity.
			mCallback = (NewStartFinishListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement NewStartFinishListener");
		}
	}
	
	private void actionBack() {
		// The fragment manager is fetched on the first back press and reused after that.
		if (fMgr == null) {
			fMgr = getFragmentManager();
		}
		
		FragmentHelper.removeFragment(fMgr, this);
		
		// Looked up only after this fragment is removed. The same tag is used when adding, so a
		// later back press finds and reshows the existing instance instead of creating another.
		Fragment fragment_about_us = fMgr.findFragmentByTag("FRAGMENT_SETTINGS_ABOUT_US");
		if (fragment_about_us == null) {
			fragment_about_us = new SettingsAboutUsFragment();
			FragmentHelper.addFragment(fMgr, fragment_about_us, "FRAGMENT_SETTINGS_ABOUT_US");
		} else {
			FragmentHelper.showFragment(fMgr, fragment_about_us);
		}
	}
	
	private void setImageAccordingLanguage() {
		// Compares only the locale's language code, so Russian in any region gets the 'ru'
		// drawables and every other language gets the default ones.
		String language = getResources().getConfiguration().locale.getLanguage();
		
		if (language.equals("ru")) {
			image_manual_1.setImageResource(R.drawable.image_user_manual_1_ru);
			image_manual_2.setImageResource(R.drawable.image_user_manual_2_ru);
			image_manual_3.setImageResource(R.drawable.image_user_manual_3_ru);
			image_manual_4.setImageResource(R.drawable.image_user_manual_4_ru);
			image_manual_5.setImageResource(R.drawable.image_user_manual_5_1_ru);
			image_manual_6.setImageResource(R.drawable.image_user_manual_5_2_ru);
		} else {
			image_manual_1.setImageResource(R.drawable.image_user_manual_1);
			image_manual_2.setImageResource(R.drawable.image_user_manual_2);
			image_manual_3.setImageResource(R.drawable.image_user_manual_3);
			image_manual_4.setImageResource(R.drawable.image_user_manual_4);
			image_manual_5.setImageResource(R.drawable.image_user_manual_5_1);
			image_manual_6.setImageResource(R.drawable.image_user_manual_5_2);
		}
	}
	
	private void initUI(View view) {
		Typeface tf = Typeface.createFromAsset(getActivity().getAssets(), "fonts/EurostileExtended-Roman-DTC.ttf");
		
		// Logo Button
		ImageView image_logo = (ImageView) view.findViewById(R.id.image_title_logo);
		image_logo.setOnClickListener(myOnClickListener);
		
		// Back Button
		Button button_back = (Button) view.findViewById(R.id.button_back);
		button_back.setOnClickListener(myOnClickListener);
		
		// Title
		TextView text_user_manual = (TextView) view.findViewById(R.id.text_user_manual);
		text_user_manual.setTypeface(tf);
		
		image_manual_1 = (ImageView) view.findViewById(R.id.image_manual_1);
		image_manual_2 = (ImageView) view.findViewById(R.id.image_manual_2);
		image_manual_3 = (ImageView) view.findViewById(R.id.image_manual_3);
		image_manual_4 = (ImageView) view.findViewById(R.id.image_manual_4);
		image_manual_5 = (ImageView) view.findViewById(R.id.image_manual_5);
		image_manual_6 = (ImageView) view.findViewById(R.id.image_manual_6);
	}
	
	private View.OnClickListener myOnClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// Only the logo and the back button use this listener; any other id falls through to
			// default and does nothing.
			switch (v.getId()) {
			case R.id.image_title_logo:
				ActivityFragment.actionClickLogo(getActivity());
				break;
			case R.id.button_back:
				actionBack();
				break;
				
			default:
				break;
			}
		}
	};
	
	public interface NewStartFinishListener {
		public void onNewStartFinish();
	}

}
