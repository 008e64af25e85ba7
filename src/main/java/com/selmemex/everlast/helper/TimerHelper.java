/*
 * Cancels a Timer and tolerates a null reference.
 */
package com.selmemex.everlast.helper;

import java.util.Timer;

public class TimerHelper {

    public static void cancelTimer(Timer time) {
        if(time != null) {
            time.cancel();
        }
    }
}
