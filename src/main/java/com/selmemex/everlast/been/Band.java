/*
 * Holds one band's advertised name, address and signal strength from a scan, plus the device ID
 * under which its records are stored.
 */
package com.selmemex.everlast.been;

/**
 * A band seen by the scan or bound to the app.
 */
public class Band {

    private String name;
    private String address;
    private int rssi;
    /**
     * -1 until BindHelper.saveLastSyncDevice assigns a non-negative ID.
     */
    private int deviceID = -1;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public int getRssi() {
        return rssi;
    }

    public void setRssi(int rssi) {
        this.rssi = rssi;
    }

    public int getDeviceID() {
        return deviceID;
    }

    public void setDeviceID(int deviceID) {
        this.deviceID = deviceID;
    }
}
