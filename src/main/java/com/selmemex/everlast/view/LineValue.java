/*
 * Draws a red marker for one chart point: a vertical line at x and a box at the top holding the
 * point's value and its x label. setDrawData sets the position and texts and triggers a redraw. An
 * x of 0 means nothing is drawn.
 */
package com.selmemex.everlast.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.selmemex.everlast.helper.ChartHelper;

public class LineValue extends View {

    /**
     * Static, so setSize on any instance changes the text size of every LineValue.
     */
    public static int TEXT_SIZE = 18;

    private float x = 0;
    private String value = "0";
    private String xLabel = "11:11";

    public LineValue(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDrawData(float x, String value, String xLabel) {

        this.x = x;
        this.value = value;
        this.xLabel = xLabel;

        invalidate();
    }


    public void setSize(int densityDPI) {
        // Uses integer division, e.g. 320 dpi gives 320/40 + 5 = 13; no redraw is requested, so it
        // applies on the next draw.
        TEXT_SIZE = densityDPI / 40 + 5;
    }

    /**
     * Paints are created on every draw, which this lint suppression allows.
     */
    @SuppressLint("DrawAllocation")
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int width = this.getWidth();
        int height = this.getHeight();
        // Box half-width is one of the chart's 24 equal hour slots.
        int interval = ChartHelper.getInterval(width);

        if (x != 0) {
            // Line
            Paint paint_line = new Paint();
            paint_line.setAntiAlias(true);
            paint_line.setStyle(Paint.Style.FILL_AND_STROKE);
            paint_line.setColor(Color.RED);
            // The line runs from one fifth above the bottom up to the top; e.g. height 500 draws
            // from y 400 to 0.
            canvas.drawLine(x, height - (height / 5), x, 0, paint_line);

            // Rect
            Paint paint_rect = new Paint();
            paint_rect.setAntiAlias(true);
            paint_rect.setStyle(Paint.Style.FILL_AND_STROKE);
            paint_rect.setColor(Color.RED);
            // The box spans interval plus 10 pixels on each side of x and the top 60 pixels; the
            // value sits at y 25 and the label at y 50, both centered on x.
            canvas.drawRect(x - interval - 10, 0, x + interval + 10, 60, paint_rect);
            // Text value
            Paint paint_text_value = new Paint();
            paint_text_value.setColor(Color.WHITE);
            paint_text_value.setTextSize(TEXT_SIZE);
            paint_text_value.setTextAlign(Paint.Align.CENTER);
            canvas.drawText(value, x, 25, paint_text_value);
            // Text label
            Paint paint_text_label = new Paint();
            paint_text_label.setColor(Color.WHITE);
            paint_text_label.setTextSize(TEXT_SIZE);
            paint_text_label.setTextAlign(Paint.Align.CENTER);
            canvas.drawText(xLabel, x, 50, paint_text_label);
        }
    }

}
