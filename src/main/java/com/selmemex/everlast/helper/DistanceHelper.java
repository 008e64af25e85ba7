/*
 * Converts step counts into distances in kilometres, using a stride length derived from the saved
 * profile's height, and formats goal distances for display. calculateDistance reads the current
 * profile name from the "KEY_EVER_LAST" preferences, loads that profile, and passes its height to
 * calculateStepDistance before scaling steps to kilometres.
 */
package com.selmemex.everlast.helper;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.selmemex.everlast.been.Profile;
import com.selmemex.everlast.database.DatabaseProvider_public;
import com.selmemex.everlast.global.Global;

public class DistanceHelper {

    public static final int STEP_DISTANCE = 50;

    public static double calculateDistance(Context context, int steps) {
        // Default stride in centimetres, kept when no profile is found or its height is zero.
        int stepDistance = 65;

        SharedPreferences mSP = context.getSharedPreferences("KEY_EVER_LAST", Context.MODE_PRIVATE);
        String KEY_PROFILE_NAME = mSP.getString("KEY_PROFILE_NAME", "");

        Profile profile = DatabaseProvider_public.queryProfile(context, KEY_PROFILE_NAME);
        if(profile != null) {
            double heightCm = profile.getHeight();
            if(heightCm != 0) {
                stepDistance = calculateStepDistance(heightCm);
            }
        }

        // Centimetres to kilometres: 10000 steps at 65 cm give 650000 cm, which is 6.5 km.
        double km = (double) steps * stepDistance / 100.0 / 1000.0;
        Log.i("calculateDistance", "step:"+steps+", stepDistance:"+stepDistance+", km:"+km);
        return km;
    }

    /**
     * Calculate step distance(cm) through height(cm)
     */
    public static int calculateStepDistance(double heightCm) {
        // Height bands map to fixed strides, for example 170 cm falls in [165, 180) and yields 65
        // cm.
        if(heightCm < 145) {
            return 45;
        } else if(heightCm >= 145 && heightCm < 165){
            return 55;
        } else if(heightCm >= 165 && heightCm < 180){
            return 65;
        } else if(heightCm >= 180 && heightCm < 195){
            return 75;
        } else if(heightCm >= 195) {
            return 85;
        }
        // Reached only when no band matches, as with NaN, where every comparison is false.
        return 65;
    }

    public static String calculateGoalDistance(int goal, int stepDistance) {

        // Goal steps times stride in centimetres, for example 10000 * 65 = 650000 cm, which
        // becomes 6.5 km below.
        int distanceCM = goal * stepDistance;
        double distance = (double) distanceCM / 100f / 1000f;// km

        // Swapping commas for dots keeps a dot decimal separator when the formatter's locale uses
        // commas.
        return Global.df_double_1.format(distance).replace(",", ".");
    }
}
