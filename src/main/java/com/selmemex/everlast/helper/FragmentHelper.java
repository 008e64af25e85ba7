/*
 * Manages the fragments that fill the R.id.layout_content container by string tag. showFragment
 * first hides every fragment whose tag hideAllFragment knows and then shows the requested one, so
 * only one tagged screen is visible at a time. actionBack removes a settings sub-screen and
 * returns to the settings screen, reusing the existing one or adding a fresh SettingsFragment.
 * Each helper commits its own transaction, so a combined action runs as several commits in call
 * order.
 */
package com.selmemex.everlast.helper;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;

import com.selmemex.everlast.main.SettingsFragment;
import com.selmemex.harperfit.R;

public class FragmentHelper {

    /**
     * Does nothing if the manager or the fragment is null; the tag is what hideAllFragment and
     * actionBack later look up.
     */
    public static void addFragment(FragmentManager fMgr, Fragment fragment, String FRAGMENT_TAG) {

        if(fMgr != null) {
            FragmentTransaction ft = fMgr.beginTransaction();
            if(fragment != null) {
                ft.add(R.id.layout_content, fragment, FRAGMENT_TAG);
                ft.commit();
            }
        }
    }

    public static void showFragment(FragmentManager fMgr, Fragment fragment) {

        // Hiding runs and commits as its own transaction before the show transaction, so the
        // target stays visible even if it carries one of the hidden tags.
        hideAllFragment(fMgr);

        FragmentTransaction ft = fMgr.beginTransaction();
        // With a null fragment, the hide above has still been committed, which leaves every known
        // fragment hidden.
        if(fragment != null) {
            ft.show(fragment);
            ft.commit();
        }
    }

    public static void removeFragment(FragmentManager fMgr, Fragment fragment) {

        if(fragment != null) {
            FragmentTransaction ft = fMgr.beginTransaction();
            ft.remove(fragment);
            ft.commit();
        }
    }

    /**
     * Hides only fragments added under these exact tags; a fragment added under any other tag
     * stays visible. All hides share one transaction committed at the end.
     */
    public static void hideAllFragment(FragmentManager fMgr) {

        FragmentTransaction ft = fMgr.beginTransaction();

        Fragment fragment_progress = fMgr.findFragmentByTag("FRAGMENT_PROGRESS");
        if(fragment_progress != null) {
            ft.hide(fragment_progress);
        }

        Fragment fragment_activity = fMgr.findFragmentByTag("FRAGMENT_ACTIVITY");
        if(fragment_activity != null) {
            ft.hide(fragment_activity);
        }
        Fragment fragment_settings = fMgr.findFragmentByTag("FRAGMENT_SETTINGS");
        if(fragment_settings != null) {
            ft.hide(fragment_settings);
        }

        // Settings sub-fragments
        Fragment fragment_profile = fMgr.findFragmentByTag("FRAGMENT_SETTINGS_PROFILE");
        if(fragment_profile != null) {
            ft.hide(fragment_profile);
        }

        Fragment fragment_goal = fMgr.findFragmentByTag("FRAGMENT_SETTINGS_GOAL");
        if(fragment_goal != null) {
            ft.hide(fragment_goal);
        }

        Fragment fragment_reminder = fMgr.findFragmentByTag("FRAGMENT_SETTINGS_REMINDER");
        if(fragment_reminder != null) {
            ft.hide(fragment_reminder);
        }

        Fragment fragment_alarm = fMgr.findFragmentByTag("FRAGMENT_SETTINGS_ALARM");
        if(fragment_alarm != null) {
            ft.hide(fragment_alarm);
        }

        Fragment fragment_about_us = fMgr.findFragmentByTag("FRAGMENT_SETTINGS_ABOUT_US");
        if(fragment_about_us != null) {
            ft.hide(fragment_about_us);
        }

        Fragment fragment_manual = fMgr.findFragmentByTag("FRAGMENT_SETTINGS_USER_MANUAL");
        if(fragment_manual != null) {
            ft.hide(fragment_manual);
        }

        ft.commit();
    }

    /**
     * Removes the current sub-screen, then shows the settings screen if its tag is found, or
     * otherwise adds a new one under that tag so later lookups find it.
     */
    public static void actionBack(Activity activity, Fragment fragment_remove) {
        FragmentManager fMgr = activity.getFragmentManager();
        removeFragment(fMgr, fragment_remove);

        Fragment fragment_settings = fMgr.findFragmentByTag("FRAGMENT_SETTINGS");
        if (fragment_settings != null) {
            showFragment(fMgr, fragment_settings);
        } else {
            fragment_settings = new SettingsFragment();
            addFragment(fMgr, fragment_settings, "FRAGMENT_SETTINGS");
        }
    }
}
