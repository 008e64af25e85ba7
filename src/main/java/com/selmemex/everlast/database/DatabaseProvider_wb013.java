/*
 * Reads and writes the band's hourly, day and screen rows in the database opened by
 * DatabaseProvider_public. Rows are keyed by profile ID, and hour and screen rows also by the
 * band's device ID. Days are written as yyyy-MM-dd and hours in Global.sdf_1's yyyy-MM-dd HH, so
 * an hour's text is its day, a space and the hour. That lets a day's hours be matched with LIKE
 * and compared as text against now. Writes replace on the tables' unique keys, so storing the same
 * key twice keeps only the latest values.
 */
package com.selmemex.everlast.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.selmemex.everlast.been.DataRead;
import com.selmemex.everlast.been.HistoryHour;
import com.selmemex.everlast.been.ScreenData;
import com.selmemex.everlast.global.Global;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * The band's records: an hourly record per profile, band and hour, the band's screen totals per
 * profile and band, and the audio jack's day record per profile and day.
 */
public class DatabaseProvider_wb013 {

    private static final String T_HOUR = DatabaseProvider_public.TABLE_HISTORY_HOUR;
    private static final String T_DATE = DatabaseProvider_public.TABLE_HISTORY_DATE;
    private static final String T_SCREEN = DatabaseProvider_public.TABLE_SCREEN;

    public static String formatDay(Calendar calendar) {
        // A new formatter per call because SimpleDateFormat keeps mutable state; Locale.US keeps
        // ASCII digits so stored text compares and matches consistently.
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(calendar.getTime());
    }

    private static String formatHour(Calendar calendar) {
        // Global.sdf_1 is one shared instance, so formatting here locks on it.
        synchronized (Global.sdf_1) {
            return Global.sdf_1.format(calendar.getTime());
        }
    }

    public static HistoryHour queryHistoryHour(Context context, int profileID, int deviceID, Calendar calendar) {
        // Matches the exact hour text, so the calendar's minutes and seconds are ignored; null
        // when no row matches.
        List<HistoryHour> list = queryHours(context, "profile_id = ? AND device_id = ? AND datetime = ?",
                new String[]{String.valueOf(profileID), String.valueOf(deviceID), formatHour(calendar)});
        return list.isEmpty() ? null : list.get(0);
    }

    /**
     * The hourly records of the calendar's day, in hour order.
     */
    public static List<HistoryHour> queryHistoryHourOfDay(Context context, int profileID, int deviceID, Calendar calendar) {
        return queryHours(context, "profile_id = ? AND device_id = ? AND datetime LIKE ?",
                new String[]{String.valueOf(profileID), String.valueOf(deviceID), formatDay(calendar) + " %"});
    }

    private static List<HistoryHour> queryHours(Context context, String selection, String[] args) {
        List<HistoryHour> list = new ArrayList<HistoryHour>();
        Cursor c = DatabaseProvider_public.getDatabase(context).query(T_HOUR, null, selection, args,
                null, null, "datetime");
        try {
            while (c.moveToNext()) {
                HistoryHour hour = new HistoryHour();
                hour.setDatetime(c.getString(c.getColumnIndexOrThrow("datetime")));
                hour.setStep(c.getInt(c.getColumnIndexOrThrow("step")));
                hour.setCalorie(c.getInt(c.getColumnIndexOrThrow("calorie")));
                hour.setDistance(c.getInt(c.getColumnIndexOrThrow("distance")));
                hour.setSleep(c.getInt(c.getColumnIndexOrThrow("sleep")));
                list.add(hour);
            }
        } finally {
            c.close();
        }
        return list;
    }

    /**
     * Stores the hour, replacing what was stored for the same profile, band and hour.
     */
    public static void replaceHistoryHour(Context context, HistoryHour hour, int profileID, int deviceID) {
        ContentValues values = new ContentValues();
        values.put("profile_id", profileID);
        values.put("device_id", deviceID);
        values.put("datetime", hour.getDatetime());
        values.put("step", hour.getStep());
        values.put("calorie", hour.getCalorie());
        values.put("distance", hour.getDistance());
        values.put("sleep", hour.getSleep());
        // CONFLICT_REPLACE removes the row with the same profile, band and hour and inserts this
        // one.
        DatabaseProvider_public.getDatabase(context).insertWithOnConflict(T_HOUR, null, values,
                SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * Drops the hourly and day records dated after now.
     */
    public static void deleteHistoryAfterNow(Context context) {
        Calendar now = Calendar.getInstance();
        SQLiteDatabase db = DatabaseProvider_public.getDatabase(context);
        // A text comparison with now's hour: rows of the current hour stay and later hours go, for
        // every profile and band.
        db.delete(T_HOUR, "datetime > ?", new String[]{formatHour(now)});
        // Today's day record stays; only later days are removed.
        db.delete(T_DATE, "date > ?", new String[]{formatDay(now)});
    }

    /**
     * Drops the band's hourly records of the calendar's day and the profile's day record.
     */
    public static void deleteHistoryOfDay(Context context, int profileID, int deviceID, Calendar calendar) {
        SQLiteDatabase db = DatabaseProvider_public.getDatabase(context);
        String day = formatDay(calendar);
        // Only this band's hours go, but day records have no device column, so the profile's day
        // record goes whichever band wrote it.
        db.delete(T_HOUR, "profile_id = ? AND device_id = ? AND datetime LIKE ?",
                new String[]{String.valueOf(profileID), String.valueOf(deviceID), day + " %"});
        db.delete(T_DATE, "profile_id = ? AND date = ?", new String[]{String.valueOf(profileID), day});
    }

    public static void replaceScreenData(Context context, ScreenData screen, int profileID, int deviceID, Calendar day) {
        ContentValues values = new ContentValues();
        values.put("profile_id", profileID);
        values.put("device_id", deviceID);
        // One screen row per profile and band, so a new day's totals replace the previous day's;
        // the date records which day they belong to.
        values.put("date", formatDay(day));
        values.put("step", screen.getStep());
        values.put("calorie", screen.getCalorie());
        values.put("distance", screen.getDistance());
        values.put("battery", screen.getBattery());
        DatabaseProvider_public.getDatabase(context).insertWithOnConflict(T_SCREEN, null, values,
                SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * The band's screen totals when they were taken on the calendar's day, else null.
     */
    public static ScreenData queryScreenData(Context context, int profileID, int deviceID, Calendar day) {
        // Matching the date as well makes an older day's totals read as null rather than as
        // today's.
        Cursor c = DatabaseProvider_public.getDatabase(context).query(T_SCREEN, null,
                "profile_id = ? AND device_id = ? AND date = ?",
                new String[]{String.valueOf(profileID), String.valueOf(deviceID), formatDay(day)}, null, null, null);
        try {
            if (!c.moveToFirst()) {
                return null;
            }
            ScreenData screen = new ScreenData();
            screen.setStep(c.getInt(c.getColumnIndexOrThrow("step")));
            screen.setCalorie(c.getInt(c.getColumnIndexOrThrow("calorie")));
            screen.setDistance(c.getInt(c.getColumnIndexOrThrow("distance")));
            screen.setBattery(c.getInt(c.getColumnIndexOrThrow("battery")));
            return screen;
        } finally {
            c.close();
        }
    }

    public static void replaceHistoryDate(Context context, DataRead read, int profileID) {
        ContentValues values = new ContentValues();
        values.put("profile_id", profileID);
        // The date is stored as given, so it must be yyyy-MM-dd for queryHistoryDate and
        // deleteHistoryOfDay to match it.
        values.put("date", read.getDate());
        values.put("step", read.getStep());
        values.put("calorie", read.getCalorie());
        values.put("distance", read.getDistance());
        values.put("sleep", read.getSleep());
        DatabaseProvider_public.getDatabase(context).insertWithOnConflict(T_DATE, null, values,
                SQLiteDatabase.CONFLICT_REPLACE);
    }

    public static DataRead queryHistoryDate(Context context, int profileID, Calendar day) {
        Cursor c = DatabaseProvider_public.getDatabase(context).query(T_DATE, null, "profile_id = ? AND date = ?",
                new String[]{String.valueOf(profileID), formatDay(day)}, null, null, null);
        try {
            if (!c.moveToFirst()) {
                return null;
            }
            DataRead read = new DataRead();
            read.setDate(c.getString(c.getColumnIndexOrThrow("date")));
            read.setStep(c.getInt(c.getColumnIndexOrThrow("step")));
            read.setCalorie(c.getInt(c.getColumnIndexOrThrow("calorie")));
            read.setDistance(c.getInt(c.getColumnIndexOrThrow("distance")));
            read.setSleep(c.getInt(c.getColumnIndexOrThrow("sleep")));
            return read;
        } finally {
            c.close();
        }
    }
}
