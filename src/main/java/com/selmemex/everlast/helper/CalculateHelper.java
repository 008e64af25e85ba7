/*
 * Static helpers that convert height between feet and centimetres and weight between kilograms and
 * pounds, check that text parses as a number, and sort integers.
 */
package com.selmemex.everlast.helper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class CalculateHelper {

    private static final double CM_PER_FOOT = 30.48;
    private static final double LBS_PER_KG = 2.2046;

    /**
     * 6 feet gives 182.88 cm; cmToFeet divides by the same factor, so the two undo each other.
     */
    public static double feetToCm(double feet) {
        return feet * CM_PER_FOOT;
    }

    public static double cmToFeet(double cm) {
        return cm / CM_PER_FOOT;
    }

    /**
     * 70 kg gives 154.322 lbs.
     */
    public static double kgToLbs(double kg) {
        return kg * LBS_PER_KG;
    }

    public static double LbsToKg(double lbs) {
        return lbs / LBS_PER_KG;
    }

    /**
     * True for text that Double.parseDouble reads, false for "" or a lone ".".
     */
    public static boolean isNumber(String text) {
        try {
            // parseDouble also accepts surrounding whitespace and "NaN"; a null text throws
            // NullPointerException, which this catch does not handle.
            Double.parseDouble(text);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * A new list with the same labels in ascending order.
     */
    public static List<Integer> getASCsort(List<Integer> list) {
        // The copy leaves the caller's list in its order; a null element makes the sort throw.
        List<Integer> sorted = new ArrayList<Integer>(list);
        Collections.sort(sorted);
        return sorted;
    }
}
