/*
 * Keeps the current profile's name in the app's shared preferences and turns it into a database
 * ID. The name links the three methods: the save method stores it, the get method reads it back,
 * and the ID lookup queries the profile table by it.
 */
package com.selmemex.everlast.helper;

import android.content.Context;
import android.content.SharedPreferences;

import com.selmemex.everlast.been.Profile;
import com.selmemex.everlast.database.DatabaseProvider_public;

public class ProfileHelper {

    public static String getCurrentUseProfileName(Context context) {
        SharedPreferences mSP = context.getSharedPreferences("KEY_EVER_LAST", Context.MODE_PRIVATE);
        // An empty string comes back when no name has been saved yet.
        return mSP.getString("KEY_PROFILE_NAME", "");
    }

    public static void saveCurrentUseProfileName(Context context, String name) {
        SharedPreferences mSP = context.getSharedPreferences("KEY_EVER_LAST", Context.MODE_PRIVATE);
        // commit() writes the preference to storage before returning.
        mSP.edit().putString("KEY_PROFILE_NAME", name).commit();
    }

    /**
     * The current profile's ID, or -1 when no profile is stored under the current name.
     */
    public static int initProfileID(Context context) {
        Profile profile = DatabaseProvider_public.queryProfile(context, getCurrentUseProfileName(context));
        return profile != null ? profile.getID() : -1;
    }
}
