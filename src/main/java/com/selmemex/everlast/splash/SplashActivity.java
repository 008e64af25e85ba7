package com.selmemex.everlast.splash;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;

import com.selmemex.everlast.global.Global;
import com.selmemex.everlast.main.MainActivity;
import com.selmemex.harperfit.R;

import java.util.Locale;

/**
 * The launcher: applies the chosen language, then opens the setup on a new start and the main
 * screen once the setup's last Next has been taken.
 */
public class SplashActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SharedPreferences mPrefs = getSharedPreferences("KEY_EVER_LAST", Context.MODE_PRIVATE);
		initLanguage(mPrefs.getString("KEY_SELECT_LANGUAGE", null));
		setContentView(R.layout.activity_splash);

		boolean isNewStartUp = mPrefs.getBoolean("KEY_IS_NEW_START_UP", true);
		startActivity(new Intent(this, isNewStartUp ? SettingsUnitActivity.class : MainActivity.class));
		finish();
	}

	/**
	 * As the profile page does: the second language is Russian, any other English. With no
	 * choice stored the device's language stays.
	 */
	private void initLanguage(String language) {
		if (language == null) {
			return;
		}
		Resources resources = getApplicationContext().getResources();
		Configuration config = resources.getConfiguration();
		config.locale = language.equals(Global.ARRAY_LANGUAGE[1]) ? new Locale("ru") : Locale.ENGLISH;
		resources.updateConfiguration(config, resources.getDisplayMetrics());
	}
}
