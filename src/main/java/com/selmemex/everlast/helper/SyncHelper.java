package com.selmemex.everlast.helper;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;

import com.selmemex.everlast.been.DataRead;
import com.selmemex.everlast.been.HistoryHour;
import com.selmemex.everlast.been.ScreenData;
import com.selmemex.everlast.database.DatabaseProvider_wb013;

import java.util.Calendar;
import java.util.List;

public class SyncHelper {

    /**
     * The Bluetooth adapter, or null without Bluetooth. When it is off the user is asked to switch
     * it on, with request code 11.
     */
    public static BluetoothAdapter initBluetooth_manual(Activity activity) {
        BluetoothManager manager = (BluetoothManager) activity.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter adapter = manager != null ? manager.getAdapter() : null;
        if (adapter != null && !adapter.isEnabled()) {
            activity.startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), 11);
        }
        return adapter;
    }

    public static void saveHistoryHour(Context context, HistoryHour historyHour, int profileID, int deviceID) {
        DatabaseProvider_wb013.replaceHistoryHour(context, historyHour, profileID, deviceID);
    }

    /**
     * Today's totals as the band's screen shows them.
     */
    public static void saveScreenData(Context context, ScreenData screen, int profileID, int deviceID) {
        DatabaseProvider_wb013.replaceScreenData(context, screen, profileID, deviceID, Calendar.getInstance());
    }

    public static void saveHistoryDate(Context context, DataRead read, int profileID) {
        DatabaseProvider_wb013.replaceHistoryDate(context, read, profileID);
    }

    public static void deleteAllHistoryToday(Context context, int profileID, int deviceID, Calendar calendar) {
        DatabaseProvider_wb013.deleteHistoryOfDay(context, profileID, deviceID, calendar);
    }

    /**
     * The day's totals for the profile and band: the sum of its hourly records, or the jack's day
     * record when there are none, raised to the band's screen totals when they are of that day.
     * The datetime holds the day.
     */
    public static HistoryHour getDayTotal(Context context, int profileID, int deviceID, Calendar day) {
        HistoryHour total = new HistoryHour();
        total.setDatetime(DatabaseProvider_wb013.formatDay(day));
        List<HistoryHour> hours = DatabaseProvider_wb013.queryHistoryHourOfDay(context, profileID, deviceID, day);
        DataRead read = DatabaseProvider_wb013.queryHistoryDate(context, profileID, day);
        if (!hours.isEmpty()) {
            for (HistoryHour hour : hours) {
                total.setStep(total.getStep() + hour.getStep());
                total.setCalorie(total.getCalorie() + hour.getCalorie());
                total.setDistance(total.getDistance() + hour.getDistance());
                total.setSleep(total.getSleep() + hour.getSleep());
            }
        } else if (read != null) {
            total.setStep(read.getStep());
            total.setCalorie(read.getCalorie());
            total.setDistance(read.getDistance());
            total.setSleep(read.getSleep());
        }
        ScreenData screen = DatabaseProvider_wb013.queryScreenData(context, profileID, deviceID, day);
        if (screen != null) {
            total.setStep(Math.max(total.getStep(), screen.getStep()));
            total.setCalorie(Math.max(total.getCalorie(), screen.getCalorie()));
            total.setDistance(Math.max(total.getDistance(), screen.getDistance()));
        }
        return total;
    }
}
