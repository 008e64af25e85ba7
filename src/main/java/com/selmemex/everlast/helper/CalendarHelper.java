package com.selmemex.everlast.helper;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

public class CalendarHelper {

    /**
     * The 72 whole hours before the current one: label 1 is the last hour, 72 the earliest, each
     * mapped to the start of its hour.
     */
    public static Map<Integer, Calendar> get72HourMap() {
        Map<Integer, Calendar> map = new HashMap<Integer, Calendar>();
        Calendar current = Calendar.getInstance();
        current.set(Calendar.MINUTE, 0);
        current.set(Calendar.SECOND, 0);
        current.set(Calendar.MILLISECOND, 0);
        for (int label = 1; label <= 72; label++) {
            Calendar hour = (Calendar) current.clone();
            hour.add(Calendar.HOUR_OF_DAY, -label);
            map.put(label, hour);
        }
        return map;
    }
}
