/*
 * Runs BluetoothActivity under Robolectric against StandInBand devices to check binding, scanning,
 * and syncing over Bluetooth LE and the audio jack. setUp stores Ann's profile, makes it the
 * current one, switches the shadow Bluetooth adapter on and registers the BLE service. A sync
 * starts either from a tap on image_circle, which scans and connects, or from plugging a band into
 * the activity. Tests then move time forward through RoboHost until a finish, timeout or failure
 * toast or dialog appears. Results are checked against the stored records and against the commands
 * each band heard, in the order it heard them.
 */
package com.selmemex.everlast.splash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.widget.ListView;

import com.selmemex.everlast.RoboHost;
import com.selmemex.everlast.band.StandInBand;
import com.selmemex.everlast.been.Band;
import com.selmemex.everlast.been.Profile;
import com.selmemex.everlast.database.DatabaseProvider_public;
import com.selmemex.everlast.database.DatabaseProvider_wb013;
import com.selmemex.everlast.been.DataRead;
import com.selmemex.everlast.been.HistoryHour;
import com.selmemex.everlast.global.Global;
import com.selmemex.everlast.helper.BindHelper;
import com.selmemex.everlast.helper.CalendarHelper;
import com.selmemex.everlast.helper.ParserHelper;
import com.selmemex.everlast.helper.ProfileHelper;
import com.selmemex.everlast.helper.SyncHelper;
import com.selmemex.harperfit.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class BluetoothSyncTest {

    /**
     * ID of the profile from setUp; records are stored and queried under it.
     */
    private int profileID;

    @Before
    public void setUp() {
        Profile profile = new Profile();
        profile.setName("Ann");
        profile.setHeight(170);
        profile.setLanguage("");
        DatabaseProvider_public.insertProfile(RuntimeEnvironment.getApplication(), profile);
        ProfileHelper.saveCurrentUseProfileName(RuntimeEnvironment.getApplication(), "Ann");
        profileID = profile.getID();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        RoboHost.registerBleService();
    }

    /**
     * Now minus the given number of hours; used both to load a band and to query what was stored
     * for that hour.
     */
    private static Calendar hoursAgo(int hours) {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.HOUR_OF_DAY, -hours);
        return calendar;
    }

    @Test
    public void firstSyncPicksFromTheListBindsTheBandAndStoresItsRecords() {
        // Three devices advertise. The list keeps only the two WB013 bands, with near (-40, the
        // stronger of the two) first; Headphones is left out even though its -30 is the strongest
        // signal.
        StandInBand far = new StandInBand("WB013-far", "00:11:22:33:44:01", -80);
        StandInBand near = new StandInBand("WB013-near", "00:11:22:33:44:02", -40);
        StandInBand other = new StandInBand("Headphones", "00:11:22:33:44:03", -30);
        near.putHour(hoursAgo(2), 1200, 60, 0);
        near.setToday(3400, 150, 2300);
        BluetoothActivity activity = Robolectric.buildActivity(BluetoothActivity.class).setup().get();

        activity.findViewById(R.id.image_circle).performClick();
        // The bands advertise only after the tap and a 300 ms run, and 100 ms more lets the list
        // fill.
        RoboHost.run(300);
        far.advertise();
        near.advertise();
        other.advertise();
        RoboHost.run(100);

        AlertDialog list = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ListView devices = list.findViewById(R.id.list_device);
        assertEquals(2, devices.getAdapter().getCount());
        assertEquals("WB013-near", ((Band) devices.getAdapter().getItem(0)).getName());

        // Picking near binds it and syncs. Afterwards near is the saved device, its hour from two
        // hours ago holds 1200 steps, and today's total is its 3400.
        shadowOf(devices).performItemClick(0);
        RoboHost.waitFor(() -> activity.getString(R.string.sync_finish).equals(ShadowToast.getTextOfLatestToast()), 15000);

        Band bound = BindHelper.getLastSyncDevice(activity);
        assertEquals(near.address, bound.getAddress());
        assertEquals(1200, DatabaseProvider_wb013.queryHistoryHour(activity, profileID, bound.getDeviceID(), hoursAgo(2)).getStep());
        assertEquals(3400, SyncHelper.getDayTotal(activity, profileID, bound.getDeviceID(), Calendar.getInstance()).getStep());
    }

    @Test
    public void leavingWithTheDeviceListOpenStopsItsRefresh() {
        StandInBand near = new StandInBand("WB013-near", "00:11:22:33:44:02", -40);
        // The controller is kept so the activity can be taken down while the device list dialog is
        // still open.
        ActivityController<BluetoothActivity> controller = Robolectric.buildActivity(BluetoothActivity.class).setup();
        controller.get().findViewById(R.id.image_circle).performClick();
        RoboHost.run(300);
        near.advertise();
        RoboHost.run(100);
        ListView devices = ((AlertDialog) ShadowAlertDialog.getLatestDialog()).findViewById(R.id.list_device);
        assertEquals(1, devices.getAdapter().getCount());

        // After pause, stop and destroy, 2500 ms more pass and the list still has exactly one
        // entry, so it is no longer being changed.
        controller.pause().stop().destroy();
        RoboHost.run(2500);

        assertEquals(1, devices.getAdapter().getCount());
    }

    /**
     * Saves a band as the last synced device without making it advertise; tests call advertise
     * when the band should be found.
     */
    private StandInBand bindBand() {
        StandInBand band = new StandInBand("WB013-mine", "00:11:22:33:44:10", -50);
        Band bound = new Band();
        bound.setName(band.name);
        bound.setAddress(band.address);
        BindHelper.saveLastSyncDevice(RuntimeEnvironment.getApplication(), bound);
        return band;
    }

    /**
     * Collects the hour label byte of each CMD_HOUR command the band heard, in the order the
     * commands were sent.
     */
    private static List<Integer> hoursAsked(StandInBand band) {
        List<Integer> labels = new ArrayList<Integer>();
        for (byte[] command : band.heard) {
            if (command[0] == ParserHelper.CMD_HOUR) {
                labels.add((int) command[1]);
            }
        }
        return labels;
    }

    @Test
    public void boundBandAroundConnectsAndTheSecondSyncAsksOnlyForMissingHours() {
        StandInBand band = bindBand();
        int deviceID = BindHelper.getLastSyncDevice(RuntimeEnvironment.getApplication()).getDeviceID();
        // Every hour in the 72-hour map is stored except keys 3 and 5, so those two are the only
        // hours missing.
        for (Map.Entry<Integer, Calendar> hour : CalendarHelper.get72HourMap().entrySet()) {
            if (hour.getKey() != 3 && hour.getKey() != 5) {
                HistoryHour stored = new HistoryHour();
                stored.setDatetime(Global.sdf_1.format(hour.getValue().getTime()));
                SyncHelper.saveHistoryHour(RuntimeEnvironment.getApplication(), stored, profileID, deviceID);
            }
        }
        band.putHour(hoursAgo(5), 700, 30, 0);
        band.advertise();
        BluetoothActivity activity = Robolectric.buildActivity(BluetoothActivity.class).setup().get();

        activity.findViewById(R.id.image_circle).performClick();
        RoboHost.waitFor(() -> activity.getString(R.string.sync_finish).equals(ShadowToast.getTextOfLatestToast()), 20000);

        // The sync asks for exactly hours 3 and then 5, and the band's 700 steps from five hours
        // ago are stored.
        assertEquals(Arrays.asList(3, 5), hoursAsked(band));
        assertEquals(700, DatabaseProvider_wb013.queryHistoryHour(activity, profileID, deviceID, hoursAgo(5)).getStep());
    }

    @Test
    public void boundBandAwayShowsTheScanTimeout() {
        // The band is bound but never advertises, so the scan started by the tap ends with a
        // dialog titled Timeout within 8000 ms.
        bindBand();
        BluetoothActivity activity = Robolectric.buildActivity(BluetoothActivity.class).setup().get();

        activity.findViewById(R.id.image_circle).performClick();
        RoboHost.waitFor(() -> activity.getString(R.string.Timeout).equals(
                shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getTitle()), 8000);
    }

    @Test
    public void powerDownMarkDropsTodaysRecordsAndEndsTheSync() {
        StandInBand band = bindBand();
        // With the band marked as powered down, the sync ends after one command and the 999-step
        // record stored for today is removed.
        band.powerDown = true;
        int deviceID = BindHelper.getLastSyncDevice(RuntimeEnvironment.getApplication()).getDeviceID();
        HistoryHour stored = new HistoryHour();
        stored.setDatetime(Global.sdf_1.format(Calendar.getInstance().getTime()));
        stored.setStep(999);
        SyncHelper.saveHistoryHour(RuntimeEnvironment.getApplication(), stored, profileID, deviceID);
        band.advertise();
        BluetoothActivity activity = Robolectric.buildActivity(BluetoothActivity.class).setup().get();

        activity.findViewById(R.id.image_circle).performClick();
        RoboHost.waitFor(() -> activity.getString(R.string.sync_finish).equals(ShadowToast.getTextOfLatestToast()), 15000);

        assertTrue(DatabaseProvider_wb013.queryHistoryHourOfDay(activity, profileID, deviceID, Calendar.getInstance()).isEmpty());
        assertEquals(1, band.heard.size());
    }

    @Test
    public void bluetoothOffAsksToSwitchItOn() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        BluetoothActivity activity = Robolectric.buildActivity(BluetoothActivity.class).setup().get();

        activity.findViewById(R.id.image_circle).performClick();
        // With Bluetooth off, the tap asks to enable it using request code 11. Cancelling gives a
        // toast; after Bluetooth is enabled, an OK result registers a scan callback within 100 ms.
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.intent.getAction());
        assertEquals(11, request.requestCode);

        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        assertEquals(activity.getString(R.string.Please_enable_bluetooth), ShadowToast.getTextOfLatestToast());

        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, null);
        RoboHost.run(100);
        assertFalse(shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks().isEmpty());
    }

    @Test
    public void audioJackSyncStoresTheDayAndTheScreen() {
        StandInBand band = new StandInBand("WB013-jack", "00:11:22:33:44:20", -50);
        // The jack band holds an hour at midnight today with 2500 steps, 90 calories and 45 sleep,
        // and reports 95 calories in its day total.
        Calendar today = Calendar.getInstance();
        today.set(Calendar.HOUR_OF_DAY, 0);
        band.putHour(today, 2500, 90, 45);
        band.setToday(2600, 95, 1800);
        BluetoothActivity activity = Robolectric.buildActivity(BluetoothActivity.class).setup().get();

        band.plugIn(activity);
        RoboHost.waitFor(() -> activity.getString(R.string.sync_finish).equals(ShadowToast.getTextOfLatestToast()), 15000);

        // The day record takes steps and sleep from the hour data, while the screen data, queried
        // with device -1, takes its calories from the day total.
        assertEquals(2500, DatabaseProvider_wb013.queryHistoryDate(activity, profileID, today).getStep());
        assertEquals(45, DatabaseProvider_wb013.queryHistoryDate(activity, profileID, today).getSleep());
        assertEquals(95, DatabaseProvider_wb013.queryScreenData(activity, profileID, -1, today).getCalorie());
    }

    @Test
    public void audioJackWithoutAnswerFailsAfterThreeTimeOuts() {
        StandInBand band = new StandInBand("WB013-jack", "00:11:22:33:44:20", -50);
        // The band never answers, so the jack sync sends three commands, one per timeout, and then
        // shows the light-up failure toast.
        band.asleep = true;
        BluetoothActivity activity = Robolectric.buildActivity(BluetoothActivity.class).setup().get();

        band.plugIn(activity);
        String fail = activity.getString(R.string.mm35_sync_fail_please_light_up_your_device_and_try_again);
        RoboHost.waitFor(() -> fail.equals(ShadowToast.getTextOfLatestToast()), 15000);

        assertEquals(3, band.heard.size());
    }

    @Test
    public void bandThatLeavesTheScreenRequestUnansweredTimesOut() {
        StandInBand band = bindBand();
        // The band stays silent only to CMD_SCREEN, so the sync ends with the timeout toast, and
        // CMD_SCREEN is the last command the band heard.
        band.silentTo = ParserHelper.CMD_SCREEN;
        band.advertise();
        BluetoothActivity activity = Robolectric.buildActivity(BluetoothActivity.class).setup().get();

        activity.findViewById(R.id.image_circle).performClick();
        RoboHost.waitFor(() -> activity.getString(R.string.sync_timeout).equals(ShadowToast.getTextOfLatestToast()), 20000);

        assertEquals(ParserHelper.CMD_SCREEN, band.heard.get(band.heard.size() - 1)[0]);
    }

    @Test
    public void audioJackPowerDownMarkDropsTodaysRecords() {
        StandInBand band = new StandInBand("WB013-jack", "00:11:22:33:44:20", -50);
        band.powerDown = true;
        // A day record of 777 steps stored for today is removed once the jack band reports a
        // power-down mark.
        DataRead read = new DataRead();
        read.setDate(DatabaseProvider_wb013.formatDay(Calendar.getInstance()));
        read.setStep(777);
        SyncHelper.saveHistoryDate(RuntimeEnvironment.getApplication(), read, profileID);
        BluetoothActivity activity = Robolectric.buildActivity(BluetoothActivity.class).setup().get();

        band.plugIn(activity);
        RoboHost.waitFor(() -> activity.getString(R.string.sync_finish).equals(ShadowToast.getTextOfLatestToast()), 15000);

        assertNull(DatabaseProvider_wb013.queryHistoryDate(activity, profileID, Calendar.getInstance()));
    }
}
