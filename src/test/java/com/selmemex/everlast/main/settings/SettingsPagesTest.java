/*
 * Opens each settings subpage of MainActivity under Robolectric and checks what it shows, how it
 * converts units, and what it saves to the database and the preferences. setUp stores a metric
 * profile for Ann (gender 0, 170, 65) and unit 0 before building the activity, so every page loads
 * from that state. open() reaches a page through the settings tab. pick() makes single-wheel
 * choices by setting the wheel item directly and committing it. Results are read back from the
 * views, from DatabaseProvider_public queries and from the KEY_EVER_LAST preferences.
 */
package com.selmemex.everlast.main.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RadioButton;
import android.widget.TextView;

import com.selmemex.everlast.RoboHost;
import com.selmemex.everlast.been.Goal;
import com.selmemex.everlast.been.HistoryHour;
import com.selmemex.everlast.been.Profile;
import com.selmemex.everlast.database.DatabaseProvider_public;
import com.selmemex.everlast.database.DatabaseProvider_wb013;
import com.selmemex.everlast.global.Global;
import com.selmemex.everlast.helper.ProfileHelper;
import com.selmemex.everlast.helper.SyncHelper;
import com.selmemex.everlast.main.MainActivity;
import com.selmemex.harperfit.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;

import kankan.wheel.widget.WheelView;

@RunWith(RobolectricTestRunner.class)
public class SettingsPagesTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Preferences where the pages keep KEY_UNIT, KEY_TIME_DISPLAY and KEY_SELECT_LANGUAGE; after
     * deleteAllAppData the last test finds it empty.
     */
    private final SharedPreferences prefs = context.getSharedPreferences("KEY_EVER_LAST", Context.MODE_PRIVATE);
    private Profile profile;
    private MainActivity activity;

    @Before
    public void setUp() {
        profile = new Profile();
        profile.setName("Ann");
        profile.setGender(0);
        profile.setHeight(170);
        profile.setWeight(65);
        profile.setLanguage("");
        DatabaseProvider_public.insertProfile(context, profile);
        ProfileHelper.saveCurrentUseProfileName(context, "Ann");
        // commit writes synchronously, so unit 0 is in place before the activity is built and the
        // profile page shows metric values.
        prefs.edit().putInt("KEY_UNIT", 0).commit();
        RoboHost.registerBleService();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Returns null for a fragment that is missing or hidden.
     */
    private View page(String tag) {
        Fragment fragment = activity.getFragmentManager().findFragmentByTag(tag);
        return fragment != null && !fragment.isHidden() ? fragment.getView() : null;
    }

    private String text(String tag, int id) {
        return ((TextView) page(tag).findViewById(id)).getText().toString();
    }

    /**
     * Switches to the settings tab, clicks the given row and returns the view of the page opened,
     * or null if no visible fragment has that tag.
     */
    private View open(int row, String tag) {
        activity.findViewById(R.id.radio_settings).performClick();
        idle();
        page("FRAGMENT_SETTINGS").findViewById(row).performClick();
        idle();
        return page(tag);
    }

    /**
     * Clicks the row to open its one-wheel picker, sets the wheel item directly and commits. Every
     * single-wheel picker used here shares the same wheel and commit ids.
     */
    private static void pick(View page, int row, int item) {
        page.findViewById(row).performClick();
        ((WheelView) page.findViewById(R.id.wheel_wheel)).setCurrentItem(item);
        page.findViewById(R.id.button_one_wheel_commit).performClick();
    }

    @Test
    public void profilePageShowsConvertsAndSavesTheProfile() {
        // Visiting the activity tab first creates that page, so its measure label can be checked
        // after the save.
        activity.findViewById(R.id.radio_activity).performClick();
        idle();
        View view = open(R.id.layout_profile, "FRAGMENT_SETTINGS_PROFILE");
        String tag = "FRAGMENT_SETTINGS_PROFILE";
        assertEquals("Ann", text(tag, R.id.text_name));
        // Gender 0 shows as the woman radio button. Metric values are printed with one decimal.
        assertTrue(((RadioButton) view.findViewById(R.id.radio_woman)).isChecked());
        assertEquals("170.0", text(tag, R.id.edit_height));
        assertEquals("65.0", text(tag, R.id.edit_weight));

        // Unit item 1 converts the shown values: 170 / 30.48 = 5.577 is shown as 5.58, and 65 *
        // 2.2046 = 143.299 as 143.30.
        pick(view, R.id.layout_units, 1);
        assertEquals("5.58", text(tag, R.id.edit_height));
        assertEquals("143.30", text(tag, R.id.edit_weight));
        ((RadioButton) view.findViewById(R.id.radio_man)).setChecked(true);
        // Time display item 0 is saved as preference value 1.
        pick(view, R.id.layout_time_dispaly, 0);
        view.findViewById(R.id.button_save).performClick();

        // The profile is updated under the same ID, with gender 1 for the man radio button. Height
        // and weight are converted back from the rounded numbers on screen, 5.58 * 30.48 and
        // 143.30 / 2.2046, so they do not come back exactly as 170 and 65.
        Profile saved = DatabaseProvider_public.queryProfile(context, "Ann");
        assertEquals(profile.getID(), saved.getID());
        assertEquals(1, saved.getGender());
        assertEquals(5.58 * 30.48, saved.getHeight(), 0.001);
        assertEquals(143.30 / 2.2046, saved.getWeight(), 0.001);
        assertEquals(1, prefs.getInt("KEY_UNIT", 0));
        assertEquals(1, prefs.getInt("KEY_TIME_DISPLAY", 0));
        assertEquals(activity.getString(R.string.Save_succeeded), ShadowToast.getTextOfLatestToast());
        // The activity fragment is looked up directly because it is hidden and page() would return
        // null. After saving with unit 1 its distance label reads mile.
        Fragment activityPage = activity.getFragmentManager().findFragmentByTag("FRAGMENT_ACTIVITY");
        assertEquals(activity.getString(R.string.mile),
                ((TextView) activityPage.getView().findViewById(R.id.text_small_circle_1_measure)).getText().toString());
    }

    @Test
    public void profilePageKeepsTextThatIsNoNumberOutOfTheConversionAndTheSavedProfile() {
        View view = open(R.id.layout_profile, "FRAGMENT_SETTINGS_PROFILE");
        // A lone dot is not a number. The unit switch leaves it unchanged while the weight is
        // still converted, and the save stores height 0 and still shows the success toast.
        String tag = "FRAGMENT_SETTINGS_PROFILE";
        ((TextView) view.findViewById(R.id.edit_height)).setText(".");

        pick(view, R.id.layout_units, 1);
        assertEquals(".", text(tag, R.id.edit_height));
        assertEquals("143.30", text(tag, R.id.edit_weight));
        view.findViewById(R.id.button_save).performClick();

        Profile saved = DatabaseProvider_public.queryProfile(context, "Ann");
        assertEquals(0, saved.getHeight(), 0);
        assertEquals(143.30 / 2.2046, saved.getWeight(), 0.001);
        assertEquals(activity.getString(R.string.Save_succeeded), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void choosingTheSecondLanguageSwitchesToRussianAndRebuildsThePages() {
        View view = open(R.id.layout_profile, "FRAGMENT_SETTINGS_PROFILE");
        // Kept so the test can show that the profile fragment is replaced by a new instance when
        // the language changes.
        Fragment before = activity.getFragmentManager().findFragmentByTag("FRAGMENT_SETTINGS_PROFILE");

        // Language item 1 sets the locale to ru and stores Global.ARRAY_LANGUAGE[1] both in the
        // preference and in Ann's profile. It also rebuilds the pages: the progress fragment is
        // gone, and titles and tabs come back in Russian.
        pick(view, R.id.layout_language, 1);
        idle();

        assertEquals("ru", activity.getResources().getConfiguration().locale.getLanguage());
        assertEquals(Global.ARRAY_LANGUAGE[1], prefs.getString("KEY_SELECT_LANGUAGE", null));
        assertEquals(Global.ARRAY_LANGUAGE[1], DatabaseProvider_public.queryProfile(context, "Ann").getLanguage());
        assertNotSame(before, activity.getFragmentManager().findFragmentByTag("FRAGMENT_SETTINGS_PROFILE"));
        assertNull(activity.getFragmentManager().findFragmentByTag("FRAGMENT_PROGRESS"));
        assertEquals("Мой профиль", text("FRAGMENT_SETTINGS_PROFILE", R.id.text_title));
        assertEquals("Сохранить", text("FRAGMENT_SETTINGS_PROFILE", R.id.button_save));
        assertEquals("Прогресс", ((TextView) activity.findViewById(R.id.radio_progress)).getText().toString());
    }

    @Test
    public void goalPageShowsDefaultsAndSavesEachWheelsGoal() {
        View view = open(R.id.layout_goal, "FRAGMENT_SETTINGS_GOAL");
        String tag = "FRAGMENT_SETTINGS_GOAL";
        // Goal page labels use "GOAL = " while the progress page uses "GOAL " with no equals sign.
        String goal = activity.getString(R.string.GOAL) + " = ";
        assertEquals(goal + "10000", text(tag, R.id.button_step));
        assertEquals(goal + "500", text(tag, R.id.button_burn));
        // With no goal row the page shows the defaults: 10000 steps, 500 burn and 8.0 hours.
        assertEquals(goal + "8.0 H", text(tag, R.id.button_sleep));

        // Step item 20 saves 12000 and, later, item 0 saves 2000. Burn item 0 saves 100, and sleep
        // item 14 shows and saves 7.5 hours.
        pick(view, R.id.button_step, 20);
        pick(view, R.id.button_burn, 0);
        pick(view, R.id.button_sleep, 14);
        assertEquals(goal + "7.5 H", text(tag, R.id.button_sleep));
        view.findViewById(R.id.button_save).performClick();

        Goal saved = DatabaseProvider_public.queryGoal(context, profile.getID());
        assertEquals(12000, saved.getStep());
        assertEquals(100, saved.getBurn(), 0.001);
        assertEquals(7.5, saved.getSleep(), 0.001);
        activity.findViewById(R.id.radio_progress).performClick();
        idle();
        // The saved step goal reaches the progress page without any explicit reload call.
        assertEquals(activity.getString(R.string.GOAL) + " 12000", text("FRAGMENT_PROGRESS", R.id.text_label_step_daily));

        // Going back to the settings tab finds the goal page still open, so its back button is
        // clicked before the page is opened again.
        activity.findViewById(R.id.radio_settings).performClick();
        idle();
        page(tag).findViewById(R.id.button_back).performClick();
        idle();
        view = open(R.id.layout_goal, tag);
        assertEquals(goal + "12000", text(tag, R.id.button_step));
        // Changing only the step wheel keeps the earlier sleep goal of 7.5 in the saved row.
        pick(view, R.id.button_step, 0);
        view.findViewById(R.id.button_save).performClick();
        assertEquals(2000, DatabaseProvider_public.queryGoal(context, profile.getID()).getStep());
        assertEquals(7.5, DatabaseProvider_public.queryGoal(context, profile.getID()).getSleep(), 0.001);
    }

    @Test
    public void aboutPageShowsTheVersionAndTheManualAndLeaves() {
        View view = open(R.id.layout_about_us, "FRAGMENT_SETTINGS_ABOUT_US");
        assertEquals("v 1.0", text("FRAGMENT_SETTINGS_ABOUT_US", R.id.text_version_code));

        // The manual replaces the about page. The manual's back button removes it and brings the
        // about page back, and the about page's back button then shows settings.
        view.findViewById(R.id.button_manual).performClick();
        idle();
        assertNull(activity.getFragmentManager().findFragmentByTag("FRAGMENT_SETTINGS_ABOUT_US"));
        page("FRAGMENT_SETTINGS_USER_MANUAL").findViewById(R.id.button_back).performClick();
        idle();
        assertNull(activity.getFragmentManager().findFragmentByTag("FRAGMENT_SETTINGS_USER_MANUAL"));
        page("FRAGMENT_SETTINGS_ABOUT_US").findViewById(R.id.button_back).performClick();
        idle();
        assertTrue(page("FRAGMENT_SETTINGS") != null);

        view = open(R.id.layout_about_us, "FRAGMENT_SETTINGS_ABOUT_US");
        // Only down and move events are sent, with no up: a rightward drag from 20 to 300 is
        // enough to switch from settings to the activity tab.
        View content = view.findViewById(R.id.layout_content);
        long now = SystemClock.uptimeMillis();
        content.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 20, 10, 0));
        content.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, 300, 10, 0));
        idle();
        assertTrue(((RadioButton) activity.findViewById(R.id.radio_activity)).isChecked());
    }

    @Test
    public void deleteAllAppDataEmptiesTheTablesAndPreferences() {
        // A goal and an hour record for device 5 exist beforehand, along with the profile and
        // preferences from setUp.
        Goal goal = new Goal();
        DatabaseProvider_public.insertGoal(context, profile.getID(), goal);
        HistoryHour hour = new HistoryHour();
        hour.setDatetime(Global.sdf_1.format(Calendar.getInstance().getTime()));
        SyncHelper.saveHistoryHour(context, hour, profile.getID(), 5);

        SettingsGoalFragment.deleteAllAppData(context);

        // Profiles, goals, hour records and all preferences are gone. The next profile inserted
        // gets ID 1, so profile IDs start over from the beginning.
        assertTrue(DatabaseProvider_public.queryProfile(context).isEmpty());
        assertNull(DatabaseProvider_public.queryGoal(context, profile.getID()));
        assertNull(DatabaseProvider_wb013.queryHistoryHour(context, profile.getID(), 5, Calendar.getInstance()));
        assertTrue(prefs.getAll().isEmpty());
        Profile again = new Profile();
        again.setName("Bob");
        DatabaseProvider_public.insertProfile(context, again);
        assertEquals(1, again.getID());
    }
}
