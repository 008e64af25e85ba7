/*
 * Shows the user manual as six images during setup, and moves back to the Bluetooth screen or on
 * to the main screen. The image set is chosen from the device language. Pressing Next also stores
 * a flag in shared preferences marking that the first start-up has been completed.
 */
package com.selmemex.everlast.splash;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.selmemex.everlast.main.MainActivity;
import com.selmemex.harperfit.R;

public class SettingsManualActivity extends Activity{
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings_user_manual);
		
		initUI();
	}
	
	@Override
	protected void onDestroy() 
	{
		super.onDestroy();
	}
	
	/**
	 * Returns to the Bluetooth step and finishes this screen so it is not kept on the back stack.
	 */
	private void actionClickBack()
	{
		Intent intent = new Intent(this, BluetoothActivity.class);
		startActivity(intent);
		finish();
	}
	
	private void actionClickNext()
	{
		Intent intent = new Intent(this, MainActivity.class);
		startActivity(intent);
		finish();
	}
	
	private void initUI() 
	{
		
		final Typeface face = Typeface.createFromAsset(getAssets(), "fonts/EurostileExtended-Roman-DTC.ttf");
		
		TextView button_back = (TextView)findViewById(R.id.button_back);
		button_back.setTypeface(face);
		button_back.setOnClickListener(myOnClickListener);
		
		TextView button_next = (TextView)findViewById(R.id.button_next);
		button_next.setTypeface(face);
		button_next.setOnClickListener(myOnClickListener);
    	
		TextView text_user_manual = (TextView)findViewById(R.id.text_user_manual);
		text_user_manual.setTypeface(face);
		
		ImageView image_manual_1 = (ImageView)findViewById(R.id.image_manual_1);
		ImageView image_manual_2 = (ImageView)findViewById(R.id.image_manual_2);
		ImageView image_manual_3 = (ImageView)findViewById(R.id.image_manual_3);
		ImageView image_manual_4 = (ImageView)findViewById(R.id.image_manual_4);
		ImageView image_manual_5 = (ImageView)findViewById(R.id.image_manual_5);
		ImageView image_manual_6 = (ImageView)findViewById(R.id.image_manual_6);
		
		// The images ending in _ru are used only when the configured locale language is exactly
		// "ru"; every other language gets the default set.
		if(getResources().getConfiguration().locale.getLanguage().
						equals("ru"))
		{
			image_manual_1.setImageResource(R.drawable.image_user_manual_1_ru);
			image_manual_2.setImageResource(R.drawable.image_user_manual_2_ru);
			image_manual_3.setImageResource(R.drawable.image_user_manual_3_ru);
			image_manual_4.setImageResource(R.drawable.image_user_manual_4_ru);
			image_manual_5.setImageResource(R.drawable.image_user_manual_5_1_ru);
			image_manual_6.setImageResource(R.drawable.image_user_manual_5_2_ru);
		}
		else
		{
			image_manual_1.setImageResource(R.drawable.image_user_manual_1);
			image_manual_2.setImageResource(R.drawable.image_user_manual_2);
			image_manual_3.setImageResource(R.drawable.image_user_manual_3);
			image_manual_4.setImageResource(R.drawable.image_user_manual_4);
			image_manual_5.setImageResource(R.drawable.image_user_manual_5_1);
			image_manual_6.setImageResource(R.drawable.image_user_manual_5_2);
		}
	}
	
	private View.OnClickListener myOnClickListener = new View.OnClickListener()
	{
		
		@Override
		public void onClick(View v) 
		{
			switch(v.getId())
			{
				case R.id.button_back:
				{
					actionClickBack();
					break;
				}
				case R.id.button_next:
				{
					actionClickNext();
					
					// Runs after actionClickNext has called finish(); the write still happens
					// because finish() only schedules the close. Setting KEY_IS_NEW_START_UP to
					// false in the KEY_EVER_LAST preferences records that setup is done. commit()
					// writes synchronously.
					SharedPreferences mPrefs; 
					mPrefs = getSharedPreferences("KEY_EVER_LAST", Context.MODE_PRIVATE);
					SharedPreferences.Editor editor = mPrefs.edit();
					editor.putBoolean("KEY_IS_NEW_START_UP", false);
				    editor.commit();
					
					break;
				}
			}
		}
	};
}
