// Stand-in for MPAndroidChart's Chart (not served): a view that keeps its data, description and legend, and draws the
// legend below the plot.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.data.ChartData;

import java.text.DecimalFormat;
import java.util.List;

public abstract class Chart<T extends ChartData<?>> extends View {
    private T data;
    private final Description description = new Description();
    private final Legend legend = new Legend();
    final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    Chart(Context context, AttributeSet attrs) { super(context, attrs); }

    public void setData(T data) {
        this.data = data;
        notifyDataSetChanged();
        invalidate();
    }

    public T getData() { return data; }

    public Description getDescription() { return description; }

    public Legend getLegend() { return legend; }

    public void notifyDataSetChanged() {
        if (data != null) data.notifyDataChanged();
    }

    float dp(float value) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }

    /**
     * Values always show up to two decimals with grouping here; MPAndroidChart picks the number of
     * decimals from the data's values.
     */
    static String format(float value) { return new DecimalFormat("#,##0.##").format(value); }

    // Draws a colour square and the label of each item along the bottom edge (in rows when vertical) and returns the
    // height it took.
    float drawLegend(Canvas canvas, List<String> labels, List<Integer> colors) {
        paint.setTextSize(dp(11f));
        float line = dp(11f) * 1.6f, box = dp(8f), x = dp(4f);
        boolean vertical = legend.getOrientation() == Legend.LegendOrientation.VERTICAL;
        float height = vertical ? line * labels.size() : line;
        float y = getHeight() - height;
        for (int i = 0; i < labels.size(); i++) {
            paint.setColor(colors.get(i));
            canvas.drawRect(x, y + (line - box) / 2, x + box, y + (line + box) / 2, paint);
            paint.setColor(Color.BLACK);
            String label = labels.get(i) == null ? "" : labels.get(i);
            canvas.drawText(label, x + box + dp(4f), y + line * 0.7f, paint);
            if (vertical) y += line;
            else x += box + dp(12f) + paint.measureText(label);
        }
        return height;
    }
}
