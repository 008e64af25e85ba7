/*
 * Checks the helpers' rules under Robolectric, each test on a fresh application and store. It
 * covers unit conversion, goal distance and progress, profile storage by name, hourly and daily
 * step totals, the alarm time format, the bound band, the audio jack coding, and the band
 * protocol's command and answer bytes. Several tests save through one helper and read back through
 * another, so they check each pair together.
 */
package com.selmemex.everlast.helper;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import com.selmemex.everlast.audio.AudioTrackManager;
import com.selmemex.everlast.audio.RecordTask;
import com.selmemex.everlast.been.Band;
import com.selmemex.everlast.been.DataRead;
import com.selmemex.everlast.been.HistoryHour;
import com.selmemex.everlast.been.Profile;
import com.selmemex.everlast.been.ScreenData;
import com.selmemex.everlast.database.DatabaseProvider_public;
import com.selmemex.everlast.database.DatabaseProvider_wb013;
import com.selmemex.everlast.global.Global;
import com.selmemex.everlast.main.settings.SettingsAlarmFragment;
import com.selmemex.everlast.view.GoalProgressbar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void unitsConvertBothWays() {
        // The 1e-9 tolerance needs the exact factors: 6 ft times 30.48 is 182.88 cm, 100 kg gives
        // 220.46 lbs, and the reverse calls return the inputs.
        assertEquals(182.88, CalculateHelper.feetToCm(6), 1e-9);
        assertEquals(6, CalculateHelper.cmToFeet(182.88), 1e-9);
        assertEquals(220.46, CalculateHelper.kgToLbs(100), 1e-9);
        assertEquals(100, CalculateHelper.LbsToKg(220.46), 1e-9);
        // getASCsort orders the values numerically ascending.
        assertEquals(Arrays.asList(1, 3, 5, 72), CalculateHelper.getASCsort(Arrays.asList(72, 3, 1, 5)));
    }

    @Test
    public void stepGoalDistanceIsInKilometres() {
        // 10000 and 65 must give the string "6.5", with one decimal place.
        assertEquals("6.5", DistanceHelper.calculateGoalDistance(10000, 65));
    }

    @Test
    public void profilesAreInsertedByNewNameAndUpdatedByKnownName() {
        Profile ann = new Profile();
        ann.setName("Ann");
        ann.setHeight(160);
        DatabaseProvider_public.insertProfile(context, ann);
        Profile bob = new Profile();
        bob.setName("Bob");
        DatabaseProvider_public.insertProfile(context, bob);
        // Insert sets the IDs on the passed objects in insert order, starting at 1 in the empty
        // store.
        assertEquals(1, ann.getID());
        assertEquals(2, bob.getID());

        Profile changed = new Profile();
        changed.setName("Ann");
        changed.setHeight(175);
        // Update finds the row by the old name, so Ann keeps ID 1, her height becomes 175 and the
        // profile count stays 2.
        DatabaseProvider_public.updateProfile(context, "Ann", changed);

        assertEquals(175, DatabaseProvider_public.queryProfile(context, "Ann").getHeight(), 0);
        assertEquals(1, DatabaseProvider_public.queryProfile(context, "Ann").getID());
        assertEquals(2, DatabaseProvider_public.queryProfile(context).size());
        assertNull(DatabaseProvider_public.queryProfile(context, "Cy"));
        assertEquals(-1, ProfileHelper.initProfileID(context));
    }

    @Test
    public void progressIsTheShareOfTheGoalCappedAt100() {
        GoalProgressbar bar = new GoalProgressbar(context, null);
        // 4500 of 6000 is 75, 9000 of 6000 is capped at 100, and a goal of 0 gives 0 rather than
        // failing on the division.
        ProgressHelper.setProgress(4500, 6000, bar);
        assertEquals(75, bar.getProgress());
        ProgressHelper.setProgress(9000, 6000, bar);
        assertEquals(100, bar.getProgress());
        ProgressHelper.setProgress(9000, 0, bar);
        assertEquals(0, bar.getProgress());
    }

    /**
     * Today shifted by dayOffset days at the given hour, keeping the minutes and seconds of the
     * current time.
     */
    private static Calendar at(int dayOffset, int hour) {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DAY_OF_MONTH, dayOffset);
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        return calendar;
    }

    private void hour(Calendar at, int step) {
        HistoryHour record = new HistoryHour();
        record.setDatetime(Global.sdf_1.format(at.getTime()));
        record.setStep(step);
        // Saved with the same 1 and 7 that every getDayTotal call here passes.
        SyncHelper.saveHistoryHour(context, record, 1, 7);
    }

    @Test
    public void dayTotalsSumTheDaysHoursOrFallBackToTheDayRecord() {
        hour(at(-1, 23), 500);
        hour(at(0, 0), 100);
        hour(at(0, 23), 200);
        hour(at(0, 23), 250);
        // Today has 100 at 0 h and two saves at 23 h. The total 350 = 100 + 250 shows the second
        // save replaced 200 rather than adding to it, and yesterday's 500 at 23 h does not count
        // toward today.
        assertEquals(350, SyncHelper.getDayTotal(context, 1, 7, at(0, 12)).getStep());
        assertEquals(500, SyncHelper.getDayTotal(context, 1, 7, at(-1, 12)).getStep());

        DataRead read = new DataRead();
        read.setDate(DatabaseProvider_wb013.formatDay(at(-2, 0)));
        read.setStep(4000);
        SyncHelper.saveHistoryDate(context, read, 1);
        // Two days ago has no hourly records, so the total comes from the saved day record, 4000.
        assertEquals(4000, SyncHelper.getDayTotal(context, 1, 7, at(-2, 5)).getStep());

        ScreenData screen = new ScreenData();
        screen.setStep(900);
        SyncHelper.saveScreenData(context, screen, 1, 7);
        // A screen reading of 900 then takes the place of today's hourly sum of 350, while
        // yesterday still sums to 500.
        assertEquals(900, SyncHelper.getDayTotal(context, 1, 7, at(0, 12)).getStep());
        assertEquals(500, SyncHelper.getDayTotal(context, 1, 7, at(-1, 12)).getStep());

        hour(at(1, 1), 50);
        DatabaseProvider_wb013.deleteHistoryAfterNow(context);
        // A record for tomorrow at 1 h lies after now and is removed.
        assertNull(DatabaseProvider_wb013.queryHistoryHour(context, 1, 7, at(1, 1)));
    }

    @Test
    public void alarmTimeOnTwelveAndTwentyFourHourDisplays() {
        // Midnight and noon both read 12, 19 h reads 07 PM, and the reverse conversion gives 0, 12
        // and 19.
        assertEquals("12:05 AM", SettingsAlarmFragment.formatTime(0, 5, true));
        assertEquals("12:00 PM", SettingsAlarmFragment.formatTime(12, 0, true));
        assertEquals("07:30 PM", SettingsAlarmFragment.formatTime(19, 30, true));
        assertEquals("19:30", SettingsAlarmFragment.formatTime(19, 30, false));
        assertEquals(0, SettingsAlarmFragment.toHourOfDay(12, 0));
        assertEquals(12, SettingsAlarmFragment.toHourOfDay(12, 1));
        assertEquals(19, SettingsAlarmFragment.toHourOfDay(7, 1));
    }

    private static Band band(String address, int rssi) {
        Band band = new Band();
        band.setName("WB013");
        band.setAddress(address);
        band.setRssi(rssi);
        return band;
    }

    @Test
    public void bindingKeepsTheBandByAddressAndUnbindingForgetsIt() {
        Map<String, Band> found = new HashMap<String, Band>();
        assertNull(BindHelper.getNearestDevice(found));
        found.put("A", band("A", -70));
        found.put("B", band("B", -40));
        found.put("C", band("C", -90));
        // The nearest band is the one with the highest RSSI, so -40 beats -70 and -90; an empty
        // map gives null.
        assertEquals("B", BindHelper.getNearestDevice(found).getAddress());

        BindHelper.saveLastSyncDevice(context, found.get("B"));
        int deviceID = BindHelper.getLastSyncDevice(context).getDeviceID();
        // Saving the same address again keeps the device ID even with a new RSSI, while a new
        // address gets another ID.
        BindHelper.saveLastSyncDevice(context, band("B", -10));
        assertEquals(deviceID, BindHelper.getLastSyncDevice(context).getDeviceID());
        BindHelper.saveLastSyncDevice(context, band("A", -10));
        assertNotEquals(deviceID, BindHelper.getLastSyncDevice(context).getDeviceID());

        // Removing clears both the stored address and the stored band.
        BindHelper.removeLastSyncDevice(context);
        assertNull(BindHelper.getLastSyncDeviceAddress(context));
        assertNull(BindHelper.getLastSyncDevice(context));
    }

    @Test
    public void audioJackModulationRoundTrips() {
        byte[] data = {0, 1, (byte) 0xFF, 0x55, (byte) 0xAA, 0x7F, (byte) 0x80};
        short[] samples = AudioTrackManager.modulate(data);
        short[] recorded = new short[samples.length + 3000];
        // The samples are placed after 1000 silent ones with 2000 more after them, so demodulate
        // must find where the data starts; 5000 zero samples give no bytes.
        System.arraycopy(samples, 0, recorded, 1000, samples.length);
        assertArrayEquals(data, RecordTask.demodulate(recorded));
        assertEquals(0, RecordTask.demodulate(new short[5000]).length);
    }

    @Test
    public void protocolCommandsCarryTheSettingsAndAnswersParseBack() {
        // Unit 1, 12-hour display and the alarm on at 19:45; setUnitData must copy these in that
        // order after CMD_SETTINGS.
        context.getSharedPreferences("KEY_EVER_LAST", Context.MODE_PRIVATE).edit().putInt("KEY_UNIT", 1).putInt("KEY_TIME_DISPLAY", 1)
                .putBoolean("KEY_ALARM_SWITCH", true).putInt("KEY_ALARM_HOUR", 19).putInt("KEY_ALARM_MINUTE", 45).commit();
        byte[] settings = ParserHelper.setUnitData(context);
        assertArrayEquals(new byte[]{ParserHelper.CMD_SETTINGS, 1, 1, 1, 19, 45}, Arrays.copyOf(settings, 6));
        assertEquals(ParserHelper.CMD_HOUR, ParserHelper.request1HourData(7)[0]);
        assertEquals(7, ParserHelper.request1HourData(7)[1]);
        byte[] all = ParserHelper.requestAllData(context, 0);
        // Index 5 of the all-data request is the current hour of day.
        assertEquals(Calendar.getInstance().get(Calendar.HOUR_OF_DAY), all[5]);
        assertEquals(65, all[8]);

        byte[] hour = new byte[20];
        hour[2] = 26; hour[3] = 12; hour[4] = 16; hour[5] = 9;
        // Steps take width 3 because 70000 is above 65535, the most two bytes hold; the calories
        // of 300 fit width 2.
        ParserHelper.put(hour, 6, 3, 70000);
        ParserHelper.put(hour, 9, 2, 300);
        hour[14] = 40;
        HistoryHour parsed = ParserHelper.parserBLEValue(hour);
        // Bytes 2 to 5 are the two-digit year, month, day and hour, read back as 2026-12-16 hour
        // 09.
        assertEquals("2026-12-16 09", parsed.getDatetime());
        assertEquals(70000, parsed.getStep());
        assertEquals(300, parsed.getCalorie());
        assertEquals(40, parsed.getSleep());

        byte[] day = new byte[20];
        day[1] = 26; day[2] = 1; day[3] = 2;
        ParserHelper.put(day, 12, 2, 480);
        // In the day answer the date is at bytes 1 to 3 and the sleep value at byte 12.
        assertEquals("2026-01-02", ParserHelper.parser35mmValue(day).getDate());
        assertEquals(480, ParserHelper.parser35mmValue(day).getSleep());

        byte[] screen = new byte[20];
        ParserHelper.put(screen, 6, 3, 1000);
        screen[9] = 55;
        // The distance is worked out from the 1000 steps with this context, and byte 9 is read as
        // the battery level.
        assertEquals(914, ParserHelper.parserScreenValue(context, screen).getDistance());
        assertEquals(55, ParserHelper.parserScreenValue(context, screen).getBattery());
    }
}
