// Stand-in for MPAndroidChart (a chart renderer, not served here): charts keep the data they are
// given and draw it plainly.
package com.github.mikephil.charting.components;

public class Legend extends AxisBase {
    public enum LegendForm { SQUARE, CIRCLE, LINE }

    public enum LegendPosition { RIGHT_OF_CHART, RIGHT_OF_CHART_CENTER, RIGHT_OF_CHART_INSIDE, BELOW_CHART_LEFT }

    public void setPosition(LegendPosition position) {
    }

    public void setForm(LegendForm form) {
    }

    public void setWordWrapEnabled(boolean enabled) {
    }
}
