// Stand-in for MPAndroidChart's ChartData (not served): the data sets of a chart and the value range they span.
package com.github.mikephil.charting.data;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Keeps a chart's data sets and caches the x and y range of all their entries, which
 * notifyDataChanged recomputes after the constructor and each addDataSet.
 */
public abstract class ChartData<T extends DataSet<? extends Entry>> {
    private final List<T> dataSets = new ArrayList<>();
    private float xMin, xMax, yMin, yMax;

    @SafeVarargs
    ChartData(T... dataSets) {
        this.dataSets.addAll(Arrays.asList(dataSets));
        notifyDataChanged();
    }

    public void addDataSet(T dataSet) {
        dataSets.add(dataSet);
        notifyDataChanged();
    }

    public int getDataSetCount() { return dataSets.size(); }

    public T getDataSetByIndex(int index) { return dataSets.get(index); }

    public void setValueTextSize(float size) {
        for (T set : dataSets) set.valueTextSize = size;
    }

    public void setValueTextColor(int color) {
        for (T set : dataSets) set.valueTextColor = color;
    }

    // Recomputes the range of all entries; 0/0 when there are none.
    public void notifyDataChanged() {
        xMin = yMin = Float.MAX_VALUE;
        xMax = yMax = -Float.MAX_VALUE;
        for (T set : dataSets) {
            for (int i = 0; i < set.getEntryCount(); i++) {
                Entry e = set.getEntryForIndex(i);
                xMin = Math.min(xMin, e.getX());
                xMax = Math.max(xMax, e.getX());
                yMin = Math.min(yMin, e.getY());
                yMax = Math.max(yMax, e.getY());
            }
        }
        if (xMin > xMax) xMin = xMax = yMin = yMax = 0f;
    }

    public float getXMin() { return xMin; }

    public float getXMax() { return xMax; }

    public float getYMin() { return yMin; }

    public float getYMax() { return yMax; }
}
