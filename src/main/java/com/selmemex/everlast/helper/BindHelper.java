/*
 * Keeps one bound band in private shared preferences as three entries: name, address and device
 * ID. saveLastSyncDevice writes all three and removeLastSyncDevice clears them. getLastSyncDevice
 * rebuilds a Band from them, treating a stored address as the sign that a band is bound. The map
 * helpers pick from scan results keyed by address.
 */
package com.selmemex.everlast.helper;

import android.content.Context;
import android.content.SharedPreferences;

import com.selmemex.everlast.been.Band;

import java.util.Map;

/**
 * The last synced band, kept in the "KEY_EVER_LAST" preferences.
 */
public class BindHelper {

    public static String getLastSyncDeviceAddress(Context context) {
        // Null when no band is bound.
        return context.getSharedPreferences("KEY_EVER_LAST", Context.MODE_PRIVATE)
                .getString("KEY_LAST_SYNC_ADDRESS", null);
    }

    public static Band getLastSyncDevice(Context context) {
        SharedPreferences mSP = context.getSharedPreferences("KEY_EVER_LAST", Context.MODE_PRIVATE);
        String address = mSP.getString("KEY_LAST_SYNC_ADDRESS", null);
        if (address == null) {
            return null;
        }
        Band band = new Band();
        // Signal strength is not stored, so the returned band's rssi is 0.
        band.setName(mSP.getString("KEY_LAST_SYNC_NAME", ""));
        band.setAddress(address);
        band.setDeviceID(mSP.getInt("KEY_LAST_SYNC_DEVICE_ID", -1));
        return band;
    }

    /**
     * Binds the band; its deviceID follows from its address, so the same band keeps its records.
     */
    public static void saveLastSyncDevice(Context context, Band band) {
        // Masking the sign bit keeps the ID non-negative and apart from the -1 default: a hash of
        // 2081 stays 2081, and -5 becomes 2147483643. A null address throws here, before anything
        // is stored.
        band.setDeviceID(band.getAddress().hashCode() & 0x7FFFFFFF);
        context.getSharedPreferences("KEY_EVER_LAST", Context.MODE_PRIVATE).edit()
                .putString("KEY_LAST_SYNC_NAME", band.getName())
                .putString("KEY_LAST_SYNC_ADDRESS", band.getAddress())
                .putInt("KEY_LAST_SYNC_DEVICE_ID", band.getDeviceID())
                .commit();
    }

    public static void removeLastSyncDevice(Context context) {
        context.getSharedPreferences("KEY_EVER_LAST", Context.MODE_PRIVATE).edit()
                .remove("KEY_LAST_SYNC_NAME")
                .remove("KEY_LAST_SYNC_ADDRESS")
                .remove("KEY_LAST_SYNC_DEVICE_ID")
                .commit();
    }

    public static boolean isContainBoundDevice(Map<String, Band> deviceMap, String address) {
        // The map is keyed by address, so this is a key lookup.
        return deviceMap.containsKey(address);
    }

    /**
     * The band with the strongest signal, or null for an empty map.
     */
    public static Band getNearestDevice(Map<String, Band> deviceMap) {
        Band nearest = null;
        for (Band band : deviceMap.values()) {
            // Strictly greater keeps the first band met on a tie, in the map's iteration order;
            // bands at -70 and -55 give the -55 one.
            if (nearest == null || band.getRssi() > nearest.getRssi()) {
                nearest = band;
            }
        }
        return nearest;
    }
}
