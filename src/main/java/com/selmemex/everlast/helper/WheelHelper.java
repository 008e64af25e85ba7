package com.selmemex.everlast.helper;

import android.view.View;

import kankan.wheel.widget.WheelView;

public class WheelHelper {

    public static void showWheel(View view_wheel) {
        if (view_wheel != null) {
            view_wheel.setVisibility(View.VISIBLE);
        }
    }

    public static void hideWheel(View view_wheel) {
        if (view_wheel != null) {
            view_wheel.setVisibility(View.GONE);
        }
    }

    /**
     * Moves the wheel to the item equal to text; with no such item the wheel stays where it is.
     */
    public static void setWheelCurrentItem(String text, String[] items, WheelView wheel) {
        for (int i = 0; i < items.length; i++) {
            if (items[i].equals(text)) {
                wheel.setCurrentItem(i);
                return;
            }
        }
    }
}
