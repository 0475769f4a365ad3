// Stand-in for MPAndroidChart's XAxis (not served): the axis below the bars, labelled with their x values.
package com.github.mikephil.charting.components;

public class XAxis extends AxisBase {
}
