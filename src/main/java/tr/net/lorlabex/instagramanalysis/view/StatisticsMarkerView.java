/*
 * Marker shown over a selected chart entry. It gives the entry's value as a whole number and sits
 * centred above the touched point.
 */
package tr.net.lorlabex.instagramanalysis.view;

import android.content.Context;
import android.widget.TextView;

import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;
import com.mts.unf.R;

/**
 * Shows the selected value of a chart as a whole number.
 */
public class StatisticsMarkerView extends MarkerView {

    private final TextView content;

    public StatisticsMarkerView(Context context, int layoutResource) {
        super(context, layoutResource);
        content = (TextView) findViewById(R.id.tvMarkerContent);
    }

    @Override
    public void refreshContent(Entry e, Highlight highlight) {
        // The cast truncates toward zero, so 12.9 shows as 12 and -3.7 as -3.
        content.setText(String.valueOf((int) e.getVal()));
    }

    @Override
    public int getXOffset(float xpos) {
        // Shifting left by half the width and up by the full height puts the marker's bottom
        // centre on the point.
        return -(getWidth() / 2);
    }

    @Override
    public int getYOffset(float ypos) {
        return -getHeight();
    }
}
