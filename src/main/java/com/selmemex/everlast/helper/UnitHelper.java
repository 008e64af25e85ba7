/*
 * Reads and writes display settings in the same "KEY_EVER_LAST" preferences file that
 * DistanceHelper reads the profile name from.
 */
package com.selmemex.everlast.helper;

import android.content.Context;
import android.content.SharedPreferences;

public class UnitHelper {

    public static int getUnit(Context context) {
        SharedPreferences mSP = context.getSharedPreferences("KEY_EVER_LAST", Context.MODE_PRIVATE);
        // Returns 0 when no unit has been saved yet.
        return mSP.getInt("KEY_UNIT", 0);
    }

    public static void saveUnit(Context context, int type_unit) {
        SharedPreferences mSP = context.getSharedPreferences("KEY_EVER_LAST", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = mSP.edit();
        editor.putInt("KEY_UNIT", type_unit);
        // commit writes synchronously and its success result is ignored.
        editor.commit();
    }

    public static int getTimeDisplay(Context context) {
        SharedPreferences mSP = context.getSharedPreferences("KEY_EVER_LAST", Context.MODE_PRIVATE);
        // Returns 2 when no time display setting has been saved.
        return mSP.getInt("KEY_TIME_DISPLAY", 2);
    }
}
