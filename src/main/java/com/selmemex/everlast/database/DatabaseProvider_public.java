/*
 * Opens the single SQLite file holding all five tables and offers static reads and writes for
 * profiles and their goals. Every method goes through getDatabase, which keeps one open helper per
 * application context and returns its writable database. The helper creates all tables on first
 * open, including the history and screen tables that DatabaseProvider_wb013 reaches through the
 * package-private names. Profiles are found by name and goals by profile ID. A goal row must be
 * inserted once before updateGoal has a row to change.
 */
package com.selmemex.everlast.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.selmemex.everlast.been.Goal;
import com.selmemex.everlast.been.Profile;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's one database: profiles and their goals here, the band's records in
 * DatabaseProvider_wb013.
 */
public class DatabaseProvider_public {

    /**
     * Package-private so DatabaseProvider_wb013 uses the same table names that onCreate creates.
     */
    static final String TABLE_PROFILE = "profile";
    static final String TABLE_GOAL = "goal";
    static final String TABLE_HISTORY_HOUR = "history_hour";
    static final String TABLE_HISTORY_DATE = "history_date";
    static final String TABLE_SCREEN = "screen";

    private static DatabaseHelper helper;
    private static Context helperContext;

    /**
     * One open helper for the application, so every thread shares its connection.
     */
    static synchronized SQLiteDatabase getDatabase(Context context) {
        Context app = context.getApplicationContext();
        // A reference comparison: the helper is rebuilt only when a different application context
        // object arrives.
        if (helper == null || helperContext != app) {
            helper = new DatabaseHelper(app);
            helperContext = app;
        }
        // The first call creates the file and runs onCreate; later calls return the already open
        // database.
        return helper.getWritableDatabase();
    }

    private static class DatabaseHelper extends SQLiteOpenHelper {

        DatabaseHelper(Context context) {
            // Version 1; raising this number runs onUpgrade, which has no statements.
            super(context, "everlast.db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE " + TABLE_PROFILE + " (ID INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "name TEXT, gender INTEGER, height REAL, weight REAL, language TEXT, "
                    + "datetime_begin INTEGER, datetime_end INTEGER)");
            // Keyed by profile_id, one goal row per profile, so a second insertGoal for the same
            // profile fails and insert returns -1.
            db.execSQL("CREATE TABLE " + TABLE_GOAL + " (profile_id INTEGER PRIMARY KEY, "
                    + "step INTEGER, burn REAL, sleep REAL)");
            // The UNIQUE keys make the CONFLICT_REPLACE writes in DatabaseProvider_wb013
            // overwrite: one row per profile, band and hour here, per profile and day for day
            // records, and per profile and band for the screen row.
            db.execSQL("CREATE TABLE " + TABLE_HISTORY_HOUR + " (profile_id INTEGER, device_id INTEGER, "
                    + "datetime TEXT, step INTEGER, calorie INTEGER, distance INTEGER, sleep INTEGER, "
                    + "UNIQUE (profile_id, device_id, datetime))");
            db.execSQL("CREATE TABLE " + TABLE_HISTORY_DATE + " (profile_id INTEGER, date TEXT, "
                    + "step INTEGER, calorie INTEGER, distance INTEGER, sleep INTEGER, "
                    + "UNIQUE (profile_id, date))");
            db.execSQL("CREATE TABLE " + TABLE_SCREEN + " (profile_id INTEGER, device_id INTEGER, "
                    + "date TEXT, step INTEGER, calorie INTEGER, distance INTEGER, battery INTEGER, "
                    + "UNIQUE (profile_id, device_id))");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    /**
     * The profile stored under this name, or null.
     */
    public static Profile queryProfile(Context context, String name) {
        Cursor c = getDatabase(context).query(TABLE_PROFILE, null, "name = ?",
                new String[]{name == null ? "" : name}, null, null, "ID");
        try {
            return c.moveToFirst() ? readProfile(c) : null;
        } finally {
            c.close();
        }
    }

    public static List<Profile> queryProfile(Context context) {
        List<Profile> list = new ArrayList<Profile>();
        // All profiles in ID order; an empty list when there are none.
        Cursor c = getDatabase(context).query(TABLE_PROFILE, null, null, null, null, null, "ID");
        try {
            while (c.moveToNext()) {
                list.add(readProfile(c));
            }
        } finally {
            c.close();
        }
        return list;
    }

    public static void insertProfile(Context context, Profile profile) {
        // insert returns the new AUTOINCREMENT row id, or -1 on failure, and that value becomes
        // the profile's ID.
        long id = getDatabase(context).insert(TABLE_PROFILE, null, profileValues(profile));
        profile.setID((int) id);
    }

    /**
     * Overwrites the row stored under name with the profile's values.
     */
    public static void updateProfile(Context context, String name, Profile profile) {
        // The old name selects the row, so passing a former name renames the profile; every row
        // with that name is changed.
        getDatabase(context).update(TABLE_PROFILE, profileValues(profile), "name = ?", new String[]{name});
    }

    public static Goal queryGoal(Context context, int profileID) {
        Cursor c = getDatabase(context).query(TABLE_GOAL, null, "profile_id = ?",
                new String[]{String.valueOf(profileID)}, null, null, null);
        try {
            // Null when no goal row exists for the profile.
            if (!c.moveToFirst()) {
                return null;
            }
            Goal goal = new Goal();
            goal.setStep(c.getInt(c.getColumnIndexOrThrow("step")));
            goal.setBurn(c.getDouble(c.getColumnIndexOrThrow("burn")));
            goal.setSleep(c.getDouble(c.getColumnIndexOrThrow("sleep")));
            return goal;
        } finally {
            c.close();
        }
    }

    public static void insertGoal(Context context, int profileID, Goal goal) {
        ContentValues values = goalValues(goal);
        values.put("profile_id", profileID);
        getDatabase(context).insert(TABLE_GOAL, null, values);
    }

    public static void updateGoal(Context context, int profileID, Goal goal) {
        // Changes no row if insertGoal was never called for this profile.
        getDatabase(context).update(TABLE_GOAL, goalValues(goal), "profile_id = ?",
                new String[]{String.valueOf(profileID)});
    }

    /**
     * Empties every table the app keeps; profile IDs start from 1 again.
     */
    public static void deleteAllTable(Context context) {
        SQLiteDatabase db = getDatabase(context);
        for (String table : new String[]{TABLE_PROFILE, TABLE_GOAL, TABLE_HISTORY_HOUR, TABLE_HISTORY_DATE, TABLE_SCREEN}) {
            db.delete(table, null, null);
        }
        // sqlite_sequence holds the AUTOINCREMENT counters, so clearing it is what resets the IDs.
        db.delete("sqlite_sequence", null, null);
    }

    private static Profile readProfile(Cursor c) {
        Profile profile = new Profile();
        // Columns are looked up by name, so their order in the table does not matter; a missing
        // column throws.
        profile.setID(c.getInt(c.getColumnIndexOrThrow("ID")));
        profile.setName(c.getString(c.getColumnIndexOrThrow("name")));
        profile.setGender(c.getInt(c.getColumnIndexOrThrow("gender")));
        profile.setHeight(c.getDouble(c.getColumnIndexOrThrow("height")));
        profile.setWeight(c.getDouble(c.getColumnIndexOrThrow("weight")));
        profile.setLanguage(c.getString(c.getColumnIndexOrThrow("language")));
        profile.setDatetimeBegin(c.getInt(c.getColumnIndexOrThrow("datetime_begin")));
        profile.setDatetimeEnd(c.getInt(c.getColumnIndexOrThrow("datetime_end")));
        return profile;
    }

    private static ContentValues profileValues(Profile profile) {
        ContentValues values = new ContentValues();
        values.put("name", profile.getName());
        // Ints and doubles go to the INTEGER and REAL columns; ID is left out, so insert lets the
        // database assign it and update keeps it.
        values.put("gender", profile.getGender());
        values.put("height", profile.getHeight());
        values.put("weight", profile.getWeight());
        values.put("language", profile.getLanguage());
        values.put("datetime_begin", profile.getDatetimeBegin());
        values.put("datetime_end", profile.getDatetimeEnd());
        return values;
    }

    private static ContentValues goalValues(Goal goal) {
        ContentValues values = new ContentValues();
        // profile_id is not among these values; insertGoal adds it, and updateGoal selects by it
        // instead.
        values.put("step", goal.getStep());
        values.put("burn", goal.getBurn());
        values.put("sleep", goal.getSleep());
        return values;
    }
}
