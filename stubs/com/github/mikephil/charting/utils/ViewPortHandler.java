// Stand-in for MPAndroidChart (a chart renderer, not served here): charts keep the data they are
// given and draw it plainly.
package com.github.mikephil.charting.utils;

/** The chart's drawing area, handed to formatters. */
public class ViewPortHandler {
}
