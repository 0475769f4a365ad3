// Stand-in for MPAndroidChart's BarChart (not served): draws each entry of each data set as a bar from zero in the
// set's colour, with its value above it, the value axes at the sides and a legend of the sets below.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;

import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;

import java.util.ArrayList;
import java.util.List;

public class BarChart extends Chart<BarData> {
    private final XAxis xAxis = new XAxis();
    private final YAxis axisRight = new YAxis();

    public BarChart(Context context, AttributeSet attrs) { super(context, attrs); }

    public XAxis getXAxis() { return xAxis; }

    public YAxis getAxisRight() { return axisRight; }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        BarData data = getData();
        // Without data this stub draws nothing, whereas MPAndroidChart shows its no-data text.
        if (data == null) return;
        List<String> labels = new ArrayList<>();
        List<Integer> colors = new ArrayList<>();
        for (int s = 0; s < data.getDataSetCount(); s++) {
            labels.add(data.getDataSetByIndex(s).getLabel());
            colors.add(data.getDataSetByIndex(s).getColor(0));
        }
        float bottom = getHeight() - drawLegend(canvas, labels, colors) - dp(4f);
        float yMin = Math.min(0f, data.getYMin()), yMax = Math.max(0f, data.getYMax());
        if (yMax == yMin) yMax = yMin + 1f;
        // Only the lowest and highest values get labels here; MPAndroidChart spaces several labels
        // and grid lines along each value axis.
        String minLabel = format(yMin), maxLabel = format(yMax);
        paint.setTextSize(dp(10f));
        float axisWidth = Math.max(paint.measureText(minLabel), paint.measureText(maxLabel)) + dp(4f);
        if (xAxis.isDrawLabelsEnabled()) bottom -= dp(14f);
        float left = axisWidth, right = getWidth() - (axisRight.isDrawLabelsEnabled() ? axisWidth : dp(4f)), top = dp(20f);
        paint.setColor(Color.DKGRAY);
        canvas.drawText(maxLabel, 0, top + dp(10f), paint);
        canvas.drawText(minLabel, 0, bottom, paint);
        if (axisRight.isDrawLabelsEnabled()) {
            canvas.drawText(maxLabel, right + dp(4f), top + dp(10f), paint);
            canvas.drawText(minLabel, right + dp(4f), bottom, paint);
        }
        float xMin = data.getXMin() - 0.5f, unit = (right - left) / (data.getXMax() + 0.5f - xMin);
        float scale = (bottom - top) / (yMax - yMin), zero = bottom + yMin * scale;
        canvas.drawLine(left, zero, right, zero, paint);
        for (int s = 0; s < data.getDataSetCount(); s++) {
            BarDataSet set = data.getDataSetByIndex(s);
            for (int i = 0; i < set.getEntryCount(); i++) {
                BarEntry e = set.getEntryForIndex(i);
                float center = left + (e.getX() - xMin) * unit, y = zero - e.getY() * scale;
                paint.setColor(set.getColor(i));
                canvas.drawRect(center - unit * 0.425f, Math.min(y, zero), center + unit * 0.425f, Math.max(y, zero), paint);
                paint.setColor(set.getValueTextColor());
                paint.setTextSize(dp(set.getValueTextSize()));
                paint.setTextAlign(Paint.Align.CENTER);
                canvas.drawText(format(e.getY()), center, e.getY() < 0 ? y + paint.getTextSize() : y - dp(2f), paint);
                if (xAxis.isDrawLabelsEnabled()) {
                    paint.setColor(Color.DKGRAY);
                    paint.setTextSize(dp(10f));
                    // The x labels go below the bars in this stub, while MPAndroidChart's x axis
                    // sits at the top by default.
                    canvas.drawText(format(e.getX()), center, bottom + dp(12f), paint);
                }
                paint.setTextAlign(Paint.Align.LEFT);
            }
        }
    }
}
