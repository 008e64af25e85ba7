/*
 * Drives MainActivity under Robolectric through its three tabs, the settings subpages, unbinding,
 * alarm saving and syncing, and checks what each page shows. setUp writes a profile for Ann and
 * saves a band as the last synced device before start() builds the activity, so the pages load
 * that state when they are created. Data comes in through the database and sync helpers, or from a
 * StandInBand that advertises or is plugged in. Tests read it back from views found by fragment
 * tag. The main looper is idled after clicks and touches so that posted fragment changes and UI
 * updates have run before the assertions.
 */
package com.selmemex.everlast.main;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Fragment;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RadioButton;
import android.widget.TextView;

import com.selmemex.everlast.RoboHost;
import com.selmemex.everlast.band.StandInBand;
import com.selmemex.everlast.been.Band;
import com.selmemex.everlast.been.Goal;
import com.selmemex.everlast.been.HistoryHour;
import com.selmemex.everlast.been.Profile;
import com.selmemex.everlast.database.DatabaseProvider_public;
import com.selmemex.everlast.database.DatabaseProvider_wb013;
import com.selmemex.everlast.global.Global;
import com.selmemex.everlast.helper.BindHelper;
import com.selmemex.everlast.helper.ChartHelper;
import com.selmemex.everlast.helper.ProfileHelper;
import com.selmemex.everlast.helper.SyncHelper;
import com.selmemex.everlast.view.GoalProgressbar;
import com.selmemex.everlast.view.LineValue;
import com.selmemex.harperfit.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Application context used by setUp and the store helpers; the activity reads the same
     * databases and preferences through it.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * ID that insertProfile gives Ann in setUp; every stored hour and goal is filed under it.
     */
    private int profileID;
    /**
     * Device ID read back from the band saved in setUp; stored hours are filed under it together
     * with profileID, so the pages treat them as that band's records.
     */
    private int deviceID;
    /**
     * Has the same name and address as the band saved as last synced in setUp, so when it
     * advertises or is plugged in it acts as the bound device; -50 is its signal strength.
     */
    private StandInBand band = new StandInBand("WB013-mine", "00:11:22:33:44:10", -50);
    private MainActivity activity;

    @Before
    public void setUp() {
        Profile profile = new Profile();
        profile.setName("Ann");
        profile.setHeight(170);
        profile.setLanguage("");
        DatabaseProvider_public.insertProfile(context, profile);
        ProfileHelper.saveCurrentUseProfileName(context, "Ann");
        profileID = profile.getID();
        Band bound = new Band();
        bound.setName(band.name);
        bound.setAddress(band.address);
        BindHelper.saveLastSyncDevice(context, bound);
        deviceID = bound.getDeviceID();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        RoboHost.registerBleService();
    }

    private void start() {
        // setup() takes the activity through create, start and resume; idle then runs whatever
        // those steps posted to the main looper.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
    }

    /**
     * Runs the tasks posted to the main looper so far, so fragment transactions and posted view
     * updates have taken effect before the next check.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Stores one hour record for Ann and the saved band. Calorie is step / 20, so 3000 steps give
     * 150, and sleep is fixed at 30.
     */
    private void storeHour(Calendar hour, int step) {
        HistoryHour record = new HistoryHour();
        record.setDatetime(Global.sdf_1.format(hour.getTime()));
        record.setStep(step);
        record.setCalorie(step / 20);
        record.setSleep(30);
        SyncHelper.saveHistoryHour(context, record, profileID, deviceID);
    }

    /**
     * Inserts a goal row for Ann with the given step count. Burn 500 and sleep 8 are the same
     * figures the pages show as defaults when no goal row exists.
     */
    private void setGoal(int step) {
        Goal goal = new Goal();
        goal.setStep(step);
        goal.setBurn(500);
        goal.setSleep(8);
        DatabaseProvider_public.insertGoal(context, profileID, goal);
    }

    /**
     * Returns null both for a fragment that was never added and for one that is added but hidden,
     * so assertNull passes whether a page was replaced or only hidden.
     */
    private View page(String tag) {
        Fragment fragment = activity.getFragmentManager().findFragmentByTag(tag);
        return fragment != null && !fragment.isHidden() ? fragment.getView() : null;
    }

    /**
     * When the page is missing or hidden this throws a NullPointerException rather than failing an
     * assertion.
     */
    private String text(String tag, int id) {
        return ((TextView) page(tag).findViewById(id)).getText().toString();
    }

    /**
     * Sends a horizontal drag at a fixed y of 10: down at from, a move to to after 50 ms, then up
     * 10 ms later. The first test shows that from < to (a rightward drag) moves one tab to the
     * left and from > to moves one tab to the right.
     */
    private static void swipe(View view, float from, float to) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, from, 10, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, to, 10, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 60, MotionEvent.ACTION_UP, to, 10, 0));
        idle();
    }

    /**
     * Reads the checked state of a tab radio button in the activity layout.
     */
    private boolean checked(int id) {
        return ((RadioButton) activity.findViewById(id)).isChecked();
    }

    @Test
    public void tabsSwapThePagesAndSwipesMoveBetweenThem() {
        start();
        // Progress is the page shown right after start.
        assertTrue(page("FRAGMENT_PROGRESS") != null);

        // The settings tab shows its page, and the progress page is then either removed or hidden.
        activity.findViewById(R.id.radio_settings).performClick();
        idle();
        assertTrue(page("FRAGMENT_SETTINGS") != null);
        assertNull(page("FRAGMENT_PROGRESS"));

        // The tab order is progress, activity, settings. Dragging 50 to 400 moves one tab left and
        // 400 to 50 moves one tab right, and each swipe goes to the scroll view of the page now
        // visible.
        swipe(page("FRAGMENT_SETTINGS").findViewById(R.id.view_scroll), 50, 400);
        assertTrue(checked(R.id.radio_activity));
        swipe(page("FRAGMENT_ACTIVITY").findViewById(R.id.view_scroll), 50, 400);
        assertTrue(checked(R.id.radio_progress));
        swipe(page("FRAGMENT_PROGRESS").findViewById(R.id.view_scroll), 400, 50);
        assertTrue(checked(R.id.radio_activity));
        swipe(page("FRAGMENT_ACTIVITY").findViewById(R.id.view_scroll), 400, 50);
        assertTrue(checked(R.id.radio_settings));
    }

    @Test
    public void progressShowsTodayAgainstTheGoalsOrTheWorkoutGoalDefaultsWithoutThem() {
        // Only one hour of 3000 steps is stored and there is no goal row, so the pages compare it
        // with the default goals of 10000 steps, 500 burn and 8.0 sleep.
        storeHour(Calendar.getInstance(), 3000);
        start();
        String goal = activity.getString(R.string.GOAL) + " ";
        assertEquals("3000", text("FRAGMENT_PROGRESS", R.id.text_value_steps));
        assertEquals(goal + "10000", text("FRAGMENT_PROGRESS", R.id.text_label_step_daily));
        assertEquals(goal + "500", text("FRAGMENT_PROGRESS", R.id.text_label_burn_daily));
        assertEquals(goal + "8.0", text("FRAGMENT_PROGRESS", R.id.text_label_sleep_daily));
        // The bar holds a percentage: 3000 of 10000 gives 30.
        assertEquals(30, ((GoalProgressbar) page("FRAGMENT_PROGRESS").findViewById(R.id.progress_step)).getProgress());
        activity.findViewById(R.id.radio_activity).performClick();
        idle();
        // The step label on the activity page shows the same default goal.
        page("FRAGMENT_ACTIVITY").findViewById(R.id.radio_step).performClick();
        assertEquals(goal + "10000", text("FRAGMENT_ACTIVITY", R.id.text_big_circle_label));

        // The goal row is written without the activity knowing, so onGoalUpdate is called directly
        // to make the pages pick it up.
        setGoal(20000);
        activity.onGoalUpdate();
        activity.findViewById(R.id.radio_progress).performClick();
        idle();
        assertEquals(goal + "20000", text("FRAGMENT_PROGRESS", R.id.text_label_step_daily));
        // 3000 of 20000 steps gives 15 percent.
        assertEquals(15, ((GoalProgressbar) page("FRAGMENT_PROGRESS").findViewById(R.id.progress_step)).getProgress());
        // The single stored hour with sleep 30 is shown as 0.5.
        assertEquals("0.5", text("FRAGMENT_PROGRESS", R.id.text_value_sleep));
    }

    @Test
    public void tappingAProgressFigureOpensItForTodayOnTheActivityPage() {
        // Yesterday holds 4000 steps and today 3000, so the figure shown tells which day the
        // activity page is on.
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DAY_OF_MONTH, -1);
        storeHour(Calendar.getInstance(), 3000);
        storeHour(yesterday, 4000);
        start();
        activity.findViewById(R.id.radio_activity).performClick();
        idle();
        // Moves the activity page back to yesterday before going back to progress.
        page("FRAGMENT_ACTIVITY").findViewById(R.id.button_date_left).performClick();
        activity.findViewById(R.id.radio_progress).performClick();
        idle();
        // Tapping the step circle switches to the activity tab, selects steps and resets the day
        // to today, so 3000 appears rather than yesterday's 4000.
        page("FRAGMENT_PROGRESS").findViewById(R.id.image_circle_step).performClick();
        idle();

        assertTrue(checked(R.id.radio_activity));
        assertTrue(((RadioButton) page("FRAGMENT_ACTIVITY").findViewById(R.id.radio_step)).isChecked());
        assertEquals("3000", text("FRAGMENT_ACTIVITY", R.id.text_big_circle_value));
        assertEquals(DatabaseProvider_wb013.formatDay(Calendar.getInstance()), text("FRAGMENT_ACTIVITY", R.id.text_date));

        activity.findViewById(R.id.radio_progress).performClick();
        idle();
        // The burn circle likewise selects burn on the activity page and leaves its data layout
        // visible.
        page("FRAGMENT_PROGRESS").findViewById(R.id.image_circle_burn).performClick();
        idle();
        assertTrue(((RadioButton) page("FRAGMENT_ACTIVITY").findViewById(R.id.radio_burn)).isChecked());
        assertEquals(View.VISIBLE, page("FRAGMENT_ACTIVITY").findViewById(R.id.layout_data).getVisibility());
    }

    @Test
    public void activityMovesByDayAndShowsTheTouchedHour() {
        // Both days store their record at hour 9, so the chart touch later lands on an hour that
        // has data.
        Calendar today = Calendar.getInstance();
        today.set(Calendar.HOUR_OF_DAY, 9);
        Calendar yesterday = (Calendar) today.clone();
        yesterday.add(Calendar.DAY_OF_MONTH, -1);
        storeHour(today, 1500);
        storeHour(yesterday, 4000);
        setGoal(8000);
        start();
        activity.findViewById(R.id.radio_activity).performClick();
        idle();
        View view = page("FRAGMENT_ACTIVITY");
        view.findViewById(R.id.radio_step).performClick();
        assertEquals("1500", text("FRAGMENT_ACTIVITY", R.id.text_big_circle_value));

        // Left shows yesterday's 4000 and one right returns to today. The second right still shows
        // 1500, so the page does not move past today.
        view.findViewById(R.id.button_date_left).performClick();
        assertEquals("4000", text("FRAGMENT_ACTIVITY", R.id.text_big_circle_value));
        view.findViewById(R.id.button_date_right).performClick();
        view.findViewById(R.id.button_date_right).performClick();
        assertEquals("1500", text("FRAGMENT_ACTIVITY", R.id.text_big_circle_value));

        // The chart is measured and laid out by hand at 720 by 400 before it is touched;
        // ChartHelper.getHourX gives the x of hour 9 at that width.
        View chart = view.findViewById(R.id.layout_chart);
        chart.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        chart.layout(0, 0, 720, 400);
        float x = ChartHelper.getHourX(9, 720);
        long now = SystemClock.uptimeMillis();
        // The touch lands 3 px right of hour 9. The line marker snaps back to that hour's x
        // (within 0.01), and its private fields, read by reflection, hold the hour's 1500 steps
        // and the label 09:00.
        chart.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x + 3, 200, 0));
        LineValue line = view.findViewById(R.id.linevalue);
        assertEquals("1500", ReflectionHelpers.getField(line, "value"));
        assertEquals("09:00", ReflectionHelpers.getField(line, "xLabel"));
        assertEquals(x, (float) ReflectionHelpers.getField(line, "x"), 0.01);
    }

    @Test
    public void settingsRowsOpenTheirPagesAndBackReturns() {
        start();
        activity.findViewById(R.id.radio_settings).performClick();
        idle();
        // rows and tags pair up by index: each settings row opens the page with the matching tag.
        int[] rows = {R.id.layout_profile, R.id.layout_goal, R.id.layout_alarm, R.id.layout_about_us};
        String[] tags = {"FRAGMENT_SETTINGS_PROFILE", "FRAGMENT_SETTINGS_GOAL", "FRAGMENT_SETTINGS_ALARM",
                "FRAGMENT_SETTINGS_ABOUT_US"};
        for (int i = 0; i < rows.length; i++) {
            page("FRAGMENT_SETTINGS").findViewById(rows[i]).performClick();
            idle();
            // While a subpage is open the settings page is hidden or gone. The subpage's back
            // button removes its fragment completely and shows settings again.
            assertNull(page("FRAGMENT_SETTINGS"));
            page(tags[i]).findViewById(R.id.button_back).performClick();
            idle();
            assertNull(activity.getFragmentManager().findFragmentByTag(tags[i]));
            assertTrue(page("FRAGMENT_SETTINGS") != null);
        }

        // The text_settings view in the activity layout also closes an open subpage and shows the
        // settings page again.
        page("FRAGMENT_SETTINGS").findViewById(R.id.layout_goal).performClick();
        idle();
        activity.findViewById(R.id.text_settings).performClick();
        idle();
        assertNull(activity.getFragmentManager().findFragmentByTag("FRAGMENT_SETTINGS_GOAL"));
        assertTrue(page("FRAGMENT_SETTINGS") != null);
    }

    @Test
    public void unbindForgetsTheBandAndItsDataLeavesThePages() {
        storeHour(Calendar.getInstance(), 3000);
        start();
        activity.findViewById(R.id.radio_settings).performClick();
        idle();
        // The settings page shows the bound band's name.
        assertEquals(band.name, text("FRAGMENT_SETTINGS", R.id.text_show_info));

        // Unbinding asks for confirmation first; only the positive button makes the app forget the
        // band.
        page("FRAGMENT_SETTINGS").findViewById(R.id.image_unbound).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.notice_unbound), shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();

        // After confirming, the saved device address is null, a success toast appears, the name
        // text is empty, and progress shows 0 even though 3000 steps are stored for the old band.
        assertNull(BindHelper.getLastSyncDeviceAddress(activity));
        assertEquals(activity.getString(R.string.Unbound_succeeded), ShadowToast.getTextOfLatestToast());
        assertEquals("", text("FRAGMENT_SETTINGS", R.id.text_show_info));
        activity.findViewById(R.id.radio_progress).performClick();
        idle();
        assertEquals("0", text("FRAGMENT_PROGRESS", R.id.text_value_steps));

        // A plugged-in band syncs with no binding. waitFor keeps running until the finish toast,
        // for up to 15000 ms, and progress then shows the band's 1234 steps.
        band.setToday(1234, 60, 900);
        band.plugIn(activity);
        RoboHost.waitFor(() -> activity.getString(R.string.sync_finish).equals(ShadowToast.getTextOfLatestToast()), 15000);
        assertEquals("1234", text("FRAGMENT_PROGRESS", R.id.text_value_steps));
    }

    @Test
    public void savedAlarmReachesTheBandWithTheNextSyncAndThePagesShowTheNewData() {
        // The band holds one hour from an hour ago and a day total of 5000 steps; nothing is
        // stored locally beforehand.
        Calendar hour = Calendar.getInstance();
        hour.add(Calendar.HOUR_OF_DAY, -1);
        band.putHour(hour, 800, 40, 0);
        band.setToday(5000, 210, 3500);
        start();
        activity.findViewById(R.id.radio_settings).performClick();
        idle();
        page("FRAGMENT_SETTINGS").findViewById(R.id.layout_alarm).performClick();
        idle();
        View alarm = page("FRAGMENT_SETTINGS_ALARM");
        // Switches the alarm on and opens the two-wheel time picker; wheel items 6 and 30 are
        // committed as 06:30.
        alarm.findViewById(R.id.button_alarm_switch).performClick();
        alarm.findViewById(R.id.text_time).performClick();
        ((kankan.wheel.widget.WheelView) alarm.findViewById(R.id.wheel_hour)).setCurrentItem(6);
        ((kankan.wheel.widget.WheelView) alarm.findViewById(R.id.wheel_minute)).setCurrentItem(30);
        alarm.findViewById(R.id.button_two_wheel_commit).performClick();
        assertEquals("06:30", text("FRAGMENT_SETTINGS_ALARM", R.id.text_time));
        alarm.findViewById(R.id.button_save).performClick();
        alarm.findViewById(R.id.button_back).performClick();
        idle();

        // The band starts advertising only after the alarm is saved, and then the sync button on
        // the settings page starts the sync.
        band.advertise();
        page("FRAGMENT_SETTINGS").findViewById(R.id.button_sync).performClick();
        RoboHost.waitFor(() -> activity.getString(R.string.sync_finish).equals(ShadowToast.getTextOfLatestToast()), 20000);
        // A further 200 ms runs after the finish toast before the settings the band received are
        // read.
        RoboHost.run(200);

        // The last two values, 6 and 30, are the hour and minute picked above.
        assertArrayEquals(new int[]{0, 2, 1, 6, 30}, band.settings);
        activity.findViewById(R.id.radio_progress).performClick();
        idle();
        assertEquals("5000", text("FRAGMENT_PROGRESS", R.id.text_value_steps));
    }

    @Test
    public void audioJackSyncOnTheMainScreen() {
        // Plugging in while the main screen is showing also syncs, and progress shows the band's
        // 4200 steps.
        band.setToday(4200, 180, 3000);
        start();

        band.plugIn(activity);
        RoboHost.waitFor(() -> activity.getString(R.string.sync_finish).equals(ShadowToast.getTextOfLatestToast()), 15000);

        assertEquals("4200", text("FRAGMENT_PROGRESS", R.id.text_value_steps));
    }

    @Test
    public void logoReturnsToProgressAndBackAsksBeforeQuitting() {
        start();
        activity.findViewById(R.id.radio_settings).performClick();
        idle();
        // The title logo switches back to the progress tab.
        page("FRAGMENT_SETTINGS").findViewById(R.id.image_title_logo).performClick();
        idle();
        assertTrue(checked(R.id.radio_progress));

        // Back does not quit at once: it shows an exit dialog, and the activity finishes only
        // after the positive button is clicked.
        activity.onBackPressed();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.exit_application), shadowOf(dialog).getMessage().toString());
        assertFalse(activity.isFinishing());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(activity.isFinishing());
    }
}
