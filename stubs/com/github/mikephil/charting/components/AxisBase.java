// Stand-in for MPAndroidChart's AxisBase (not served): whether an axis draws its labels.
package com.github.mikephil.charting.components;

public abstract class AxisBase {
    private boolean drawLabels = true;

    public void setDrawLabels(boolean enabled) { drawLabels = enabled; }

    public boolean isDrawLabelsEnabled() { return drawLabels; }
}
