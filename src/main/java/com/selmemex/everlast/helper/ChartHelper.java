package com.selmemex.everlast.helper;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

/**
 * The day chart: 24 hourly bars between LEFT px at the left and RIGHT px at the right, in equal
 * slots, as LineValue draws its marker over it.
 */
public class ChartHelper {

    public static final int LEFT = 40;
    public static final int RIGHT = 30;

    public static int getInterval(int width) {
        return (width - LEFT - RIGHT) / 24;
    }

    /**
     * The x of the middle of the hour's slot.
     */
    public static float getHourX(int hour, int width) {
        int interval = getInterval(width);
        return LEFT + hour * interval + interval / 2f;
    }

    /**
     * The hour whose slot holds x, or -1 outside the chart.
     */
    public static int getHour(float x, int width) {
        int interval = getInterval(width);
        if (interval <= 0 || x < LEFT || x >= LEFT + 24 * interval) {
            return -1;
        }
        return (int) ((x - LEFT) / interval);
    }

    /**
     * A view that draws the 24 values as bars scaled to the largest, above an axis at four fifths
     * of its height.
     */
    public static View createChart(Context context, final double[] values) {
        return new View(context) {
            private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

            @Override
            protected void onDraw(Canvas canvas) {
                int width = getWidth();
                float axis = getHeight() - getHeight() / 5f;
                double max = 0;
                for (double value : values) {
                    max = Math.max(max, value);
                }
                paint.setColor(Color.GRAY);
                canvas.drawLine(LEFT, axis, width - RIGHT, axis, paint);
                paint.setColor(Color.rgb(0x33, 0x99, 0xCC));
                int interval = getInterval(width);
                for (int hour = 0; hour < 24 && max > 0; hour++) {
                    float top = (float) (axis - values[hour] / max * (axis - 70));
                    float x = LEFT + hour * interval;
                    canvas.drawRect(x + 2, top, x + interval - 2, axis, paint);
                }
            }
        };
    }
}
