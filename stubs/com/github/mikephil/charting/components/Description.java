// Stand-in for MPAndroidChart's Description (not served): whether the chart's description is shown. No caller sets a
// description text, so the stand-in charts draw none.
package com.github.mikephil.charting.components;

public class Description {
    /**
     * An enabled description draws nothing here, unlike MPAndroidChart, which draws its default
     * description label.
     */
    private boolean enabled = true;

    public void setEnabled(boolean enabled) { this.enabled = enabled; }
}
