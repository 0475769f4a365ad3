// Stand-in for MPAndroidChart's Legend (not served): how the chart lays out its legend items.
package com.github.mikephil.charting.components;

public class Legend {

    public enum LegendOrientation { HORIZONTAL, VERTICAL }

    private LegendOrientation orientation = LegendOrientation.HORIZONTAL;

    public void setOrientation(LegendOrientation orientation) { this.orientation = orientation; }

    public LegendOrientation getOrientation() { return orientation; }
}
