/*
 * Stand-in for the kankan wheel widget, which no package registry serves: a NumberPicker that
 * shows the items of an ArrayWheelAdapter and is scrolled to pick one. Only the members the app
 * calls are here.
 */
package kankan.wheel.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.NumberPicker;

import kankan.wheel.widget.adapters.ArrayWheelAdapter;

public class WheelView extends NumberPicker {

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setDescendantFocusability(FOCUS_BLOCK_DESCENDANTS);
    }

    /**
     * Shows the adapter's items; the wheel keeps its index while the new list is long enough.
     */
    public void setViewAdapter(ArrayWheelAdapter<?> adapter) {
        String[] items = new String[adapter.getItemsCount()];
        for (int i = 0; i < items.length; i++) {
            items[i] = String.valueOf(adapter.getItemText(i));
        }
        int current = getValue();
        setDisplayedValues(null);
        setMinValue(0);
        setMaxValue(Math.max(items.length - 1, 0));
        setDisplayedValues(items.length > 0 ? items : null);
        setValue(Math.min(current, getMaxValue()));
    }

    public int getCurrentItem() {
        return getValue();
    }

    public void setCurrentItem(int index) {
        setValue(index);
    }
}
