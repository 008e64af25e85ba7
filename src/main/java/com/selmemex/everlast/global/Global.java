package com.selmemex.everlast.global;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class Global {

    /**
     * The name prefix every band advertises.
     */
    public static final String DEVICE_NAME_WB013 = "WB013";

    /**
     * Date and hour of an hourly record, as stored and as logged by the sync.
     */
    public static final SimpleDateFormat sdf_1 = new SimpleDateFormat("yyyy-MM-dd HH", Locale.US);

    public static final DecimalFormat df_double_1 = new DecimalFormat("0.0");
    public static final DecimalFormat df_double_2 = new DecimalFormat("0.00");

    /**
     * Index 1 switches the app to Russian; any other entry is English.
     */
    public static final String[] ARRAY_LANGUAGE = {"English", "Русский"};

    /**
     * Index 1 marks an afternoon time, which adds 12 hours.
     */
    public static final String[] ARRAY_AM_PM = {"AM", "PM"};
}
