package com.selmemex.everlast.helper;

import android.content.Context;
import android.content.SharedPreferences;

import com.selmemex.everlast.been.DataRead;
import com.selmemex.everlast.been.HistoryHour;
import com.selmemex.everlast.been.Profile;
import com.selmemex.everlast.been.ScreenData;
import com.selmemex.everlast.database.DatabaseProvider_public;

import java.util.Calendar;
import java.util.Locale;

/**
 * The band's byte protocol, the same over Bluetooth LE and the audio jack. Every command and
 * answer is 20 bytes; byte 0 names the command and numbers are unsigned, big-endian.
 *
 * Commands: CMD_ALL_DATA [1] day (0 today) [2..7] the phone's clock (year - 2000, month, day,
 * hour, minute, second) [8] stride in cm; CMD_HOUR [1] label, the hours before the current one;
 * CMD_SCREEN; CMD_SETTINGS [1] unit (0 metric) [2] time display (1 12-hour, 2 24-hour) [3] alarm on
 * [4] alarm hour (0-23) [5] alarm minute.
 *
 * Answers over LE to CMD_ALL_DATA (the current hour) and CMD_HOUR: [1] label [2..5] year - 2000,
 * month, day, hour [6..8] steps [9..10] kcal [11..13] metres [14] minutes asleep [19] power-down
 * mark. Over the jack CMD_ALL_DATA is answered with the day: [1..3] year - 2000, month, day [4..6]
 * steps [7..8] kcal [9..11] metres [12..13] minutes asleep [18] power-down mark. CMD_SCREEN:
 * [1..3] steps [4..5] kcal [6..8] distance in metres, or yards in imperial, [9] battery.
 * CMD_SETTINGS is acknowledged with its own code.
 */
public class ParserHelper {

    public static final int LENGTH = 20;
    public static final byte CMD_ALL_DATA = 0x01;
    public static final byte CMD_HOUR = 0x02;
    public static final byte CMD_SCREEN = 0x03;
    public static final byte CMD_SETTINGS = 0x04;

    private static final double METRES_PER_YARD = 0.9144;

    public static byte[] requestAllData(Context context, int day) {
        byte[] value = new byte[LENGTH];
        value[0] = CMD_ALL_DATA;
        value[1] = (byte) day;
        Calendar now = Calendar.getInstance();
        value[2] = (byte) (now.get(Calendar.YEAR) - 2000);
        value[3] = (byte) (now.get(Calendar.MONTH) + 1);
        value[4] = (byte) now.get(Calendar.DAY_OF_MONTH);
        value[5] = (byte) now.get(Calendar.HOUR_OF_DAY);
        value[6] = (byte) now.get(Calendar.MINUTE);
        value[7] = (byte) now.get(Calendar.SECOND);
        Profile profile = DatabaseProvider_public.queryProfile(context, ProfileHelper.getCurrentUseProfileName(context));
        double height = profile != null ? profile.getHeight() : 0;
        value[8] = (byte) (height != 0 ? DistanceHelper.calculateStepDistance(height) : 65);
        return value;
    }

    public static byte[] request1HourData(int label) {
        byte[] value = new byte[LENGTH];
        value[0] = CMD_HOUR;
        value[1] = (byte) label;
        return value;
    }

    public static byte[] requestScreenData() {
        byte[] value = new byte[LENGTH];
        value[0] = CMD_SCREEN;
        return value;
    }

    /**
     * The unit, the time display and the stored alarm.
     */
    public static byte[] setUnitData(Context context) {
        SharedPreferences mSP = context.getSharedPreferences("KEY_EVER_LAST", Context.MODE_PRIVATE);
        byte[] value = new byte[LENGTH];
        value[0] = CMD_SETTINGS;
        value[1] = (byte) UnitHelper.getUnit(context);
        value[2] = (byte) UnitHelper.getTimeDisplay(context);
        value[3] = (byte) (mSP.getBoolean("KEY_ALARM_SWITCH", false) ? 1 : 0);
        value[4] = (byte) mSP.getInt("KEY_ALARM_HOUR", 7);
        value[5] = (byte) mSP.getInt("KEY_ALARM_MINUTE", 0);
        return value;
    }

    public static HistoryHour parserBLEValue(byte[] value) {
        HistoryHour hour = new HistoryHour();
        hour.setDatetime(String.format(Locale.US, "%04d-%02d-%02d %02d",
                2000 + getNumber(value, 2, 1), getNumber(value, 3, 1), getNumber(value, 4, 1),
                getNumber(value, 5, 1)));
        hour.setStep(getNumber(value, 6, 3));
        hour.setCalorie(getNumber(value, 9, 2));
        hour.setDistance(getNumber(value, 11, 3));
        hour.setSleep(getNumber(value, 14, 1));
        return hour;
    }

    public static DataRead parser35mmValue(byte[] value) {
        DataRead read = new DataRead();
        read.setDate(String.format(Locale.US, "%04d-%02d-%02d", 2000 + getNumber(value, 1, 1),
                getNumber(value, 2, 1), getNumber(value, 3, 1)));
        read.setStep(getNumber(value, 4, 3));
        read.setCalorie(getNumber(value, 7, 2));
        read.setDistance(getNumber(value, 9, 3));
        read.setSleep(getNumber(value, 12, 2));
        return read;
    }

    /**
     * The band counts distance in the unit it was set to; the result is in metres.
     */
    public static ScreenData parserScreenValue(Context context, byte[] value) {
        ScreenData screen = new ScreenData();
        screen.setStep(getNumber(value, 1, 3));
        screen.setCalorie(getNumber(value, 4, 2));
        int distance = getNumber(value, 6, 3);
        screen.setDistance(UnitHelper.getUnit(context) == 0 ? distance : (int) Math.round(distance * METRES_PER_YARD));
        screen.setBattery(getNumber(value, 9, 1));
        return screen;
    }

    /**
     * Writes number into length bytes from index, big-endian.
     */
    public static void put(byte[] value, int index, int length, int number) {
        for (int i = length - 1; i >= 0; i--) {
            value[index + i] = (byte) number;
            number >>= 8;
        }
    }

    /**
     * Reads the number in length bytes from index, big-endian and unsigned.
     */
    private static int getNumber(byte[] value, int index, int length) {
        int number = 0;
        for (int i = 0; i < length; i++) {
            number = (number << 8) | (value[index + i] & 0xFF);
        }
        return number;
    }
}
