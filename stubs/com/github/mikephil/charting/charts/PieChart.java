// Stand-in for MPAndroidChart's PieChart (not served): draws each entry as a slice in the set's colour with its label
// and value, and a legend of the entries below. No caller sets a centre text, so its colour and size are only kept.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;

import java.util.ArrayList;
import java.util.List;

public class PieChart extends Chart<PieData> {
    private int centerTextColor;
    private float centerTextSize;
    private int entryLabelColor = android.graphics.Color.WHITE;
    private float entryLabelTextSize = 13f;

    public PieChart(Context context, AttributeSet attrs) { super(context, attrs); }

    public void setCenterTextColor(int color) { centerTextColor = color; }

    public void setCenterTextSize(float size) { centerTextSize = size; }

    public void setEntryLabelColor(int color) { entryLabelColor = color; }

    public void setEntryLabelTextSize(float size) { entryLabelTextSize = size; }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        PieData data = getData();
        if (data == null || data.getDataSetCount() == 0) return;
        PieDataSet set = data.getDataSetByIndex(0);
        List<String> labels = new ArrayList<>();
        List<Integer> colors = new ArrayList<>();
        float total = 0f;
        for (int i = 0; i < set.getEntryCount(); i++) {
            labels.add(set.getEntryForIndex(i).getLabel());
            colors.add(set.getColor(i));
            total += set.getEntryForIndex(i).getValue();
        }
        float bottom = getHeight() - drawLegend(canvas, labels, colors);
        float radius = Math.min(getWidth(), bottom) / 2f - dp(4f), cx = getWidth() / 2f, cy = bottom / 2f;
        if (total <= 0f || radius <= 0f) return;
        RectF oval = new RectF(cx - radius, cy - radius, cx + radius, cy + radius);
        paint.setTextAlign(Paint.Align.CENTER);
        float angle = 270f;
        for (int i = 0; i < set.getEntryCount(); i++) {
            PieEntry e = set.getEntryForIndex(i);
            float sweep = e.getValue() / total * 360f;
            paint.setColor(set.getColor(i));
            // Slices fill the whole circle in this stub, while MPAndroidChart cuts a centre hole
            // into the pie by default.
            canvas.drawArc(oval, angle, sweep, true, paint);
            double middle = Math.toRadians(angle + sweep / 2f);
            float x = cx + (float) Math.cos(middle) * radius * 0.65f, y = cy + (float) Math.sin(middle) * radius * 0.65f;
            if (e.getLabel() != null) {
                paint.setColor(entryLabelColor);
                paint.setTextSize(dp(entryLabelTextSize));
                canvas.drawText(e.getLabel(), x, y, paint);
            }
            paint.setColor(set.getValueTextColor());
            paint.setTextSize(dp(set.getValueTextSize()));
            canvas.drawText(format(e.getValue()), x, y + paint.getTextSize(), paint);
            angle += sweep;
        }
        paint.setTextAlign(Paint.Align.LEFT);
    }
}
