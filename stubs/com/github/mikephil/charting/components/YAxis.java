// Stand-in for MPAndroidChart's YAxis (not served): a value axis beside the bars, labelled with the lowest and highest
// value.
package com.github.mikephil.charting.components;

public class YAxis extends AxisBase {
}
