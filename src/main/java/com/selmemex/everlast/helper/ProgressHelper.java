/*
 * Drives a GoalProgressbar with a whole-number percentage capped at 100, computed either from a
 * value and a goal or from a ready percentage.
 */
package com.selmemex.everlast.helper;

import com.selmemex.everlast.view.GoalProgressbar;

public class ProgressHelper {

    public static void setProgress(double value, double goal, GoalProgressbar progress_goal) {

        int progress = 0;
        // A zero goal leaves progress at 0 instead of dividing by zero.
        if (goal != 0) {
            // For example, 7500 of 10000 gives 75, and anything over the goal is capped at 100.
            progress = (int) (value / goal * 100);
            if (progress > 100) {
                progress = 100;
            }
        }

        progress_goal.setProgress(progress);
    }

    public static void setProgress(double progress, GoalProgressbar progress_goal) {

        int temp = 0;
        if (progress > 100) {
            temp = 100;
        } else {
            // The cast drops the fraction, so 99.9 shows as 99.
            temp = (int) progress;
        }
        progress_goal.setProgress(temp);
    }
}
