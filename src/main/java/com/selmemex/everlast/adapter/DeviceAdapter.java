/*
 * Builds the rows of a list of bands. Each row is inflated from item_device once and reused
 * whenever the list hands back a recycled view. It is then filled with the band's name and a line
 * holding its address and signal. The adapter holds the caller's list itself, not a copy, and
 * setDeviceList does not notify observers, so the caller calls notifyDataSetChanged after swapping
 * the list.
 */
package com.selmemex.everlast.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.selmemex.everlast.been.Band;
import com.selmemex.harperfit.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The device list: a row per band with its name, address and signal.
 */
public class DeviceAdapter extends BaseAdapter {

    private final Context context;
    /**
     * Starts empty, so getCount is 0 before the first setDeviceList.
     */
    private List<Band> deviceList = new ArrayList<Band>();

    public DeviceAdapter(Context context) {
        this.context = context;
    }

    public void setDeviceList(List<Band> deviceList) {
        this.deviceList = deviceList;
    }

    @Override
    public int getCount() {
        return deviceList.size();
    }

    @Override
    public Object getItem(int position) {
        return deviceList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so an id follows the row's place and not the band.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Inflating with attachToRoot false lets the parent's layout params apply while the list
        // attaches the row itself.
        View view = convertView != null ? convertView
                : LayoutInflater.from(context).inflate(R.layout.item_device, parent, false);
        Band band = deviceList.get(position);
        ((TextView) view.findViewById(R.id.text_name)).setText(band.getName());
        ((TextView) view.findViewById(R.id.text_show_info)).setText(band.getAddress() + "  " + band.getRssi() + " dBm");
        return view;
    }
}
