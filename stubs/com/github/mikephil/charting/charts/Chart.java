// Stand-in for MPAndroidChart (a chart renderer, not served here): charts keep the data they are
// given and draw it plainly.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.data.DataSet;
import com.github.mikephil.charting.data.Entry;

import java.util.List;

/** Draws its data as lines or bars over the x labels, or its no-data text. */
public abstract class Chart<T extends ChartData<? extends DataSet<? extends Entry>>> extends View {
    private final XAxis xAxis = new XAxis();
    private final YAxis axisLeft = new YAxis();
    private final YAxis axisRight = new YAxis();
    private final Legend legend = new Legend();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private T data;
    /**
     * Empty by default here, whereas the library shows its own no-data message when none is set.
     */
    private String noDataText = "";
    private float offsetLeft, offsetTop, offsetRight, offsetBottom;

    public Chart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
        invalidate();
    }

    public XAxis getXAxis() {
        return xAxis;
    }

    public YAxis getAxisLeft() {
        return axisLeft;
    }

    public YAxis getAxisRight() {
        return axisRight;
    }

    public Legend getLegend() {
        return legend;
    }

    public void setNoDataText(String text) {
        noDataText = text;
    }

    public void setViewPortOffsets(float left, float top, float right, float bottom) {
        offsetLeft = left;
        offsetTop = top;
        offsetRight = right;
        offsetBottom = bottom;
    }

    /**
     * Ignored here, whereas the library draws the description text on the chart.
     */
    public void setDescription(String description) {
    }

    /**
     * Touch, drag, scale, pinch zoom, grid background and marker settings are all ignored by this
     * stub.
     */
    public void setTouchEnabled(boolean enabled) {
    }

    public void setDragEnabled(boolean enabled) {
    }

    public void setScaleEnabled(boolean enabled) {
    }

    public void setPinchZoom(boolean enabled) {
    }

    public void setDrawGridBackground(boolean enabled) {
    }

    public void setMarkerView(MarkerView markerView) {
    }

    /**
     * No animation runs here; the chart is only redrawn, whereas the library animates the values
     * in over the given durations.
     */
    public void animateXY(int durationX, int durationY) {
        invalidate();
    }

    protected abstract boolean drawsBars();

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float density = getResources().getDisplayMetrics().density;
        paint.setTextSize(12 * density);
        paint.setColor(xAxis.getTextColor());
        if (data == null || data.getXVals().isEmpty()) {
            canvas.drawText(noDataText, getWidth() / 4f, getHeight() / 2f, paint);
            return;
        }
        List<String> labels = data.getXVals();
        float left = offsetLeft, right = getWidth() - offsetRight;
        float top = offsetTop + 20 * density, bottom = getHeight() - offsetBottom - 16 * density;
        float max = 1;
        for (DataSet<? extends Entry> set : data.getDataSets()) {
            for (Entry e : set.getEntries()) {
                max = Math.max(max, e.getVal());
            }
        }
        float step = (right - left) / labels.size();
        for (int i = 0; i < labels.size(); i++) {
            canvas.drawText(xAxis.getLabel(labels.get(i), i), left + i * step + 2, bottom + 14 * density, paint);
        }
        int setIndex = 0;
        for (DataSet<? extends Entry> set : data.getDataSets()) {
            drawSet(canvas, set, left, top, bottom, step, max, density);
            if (!set.getLabel().isEmpty()) {
                canvas.drawText(set.getLabel(), left + 4 + setIndex * 90 * density, top - 6 * density, paint);
            }
            setIndex++;
        }
        paint.setColor(Color.argb(80, 255, 255, 255));
        canvas.drawLine(left, bottom, right, bottom, paint);
    }

    private <E extends Entry> void drawSet(Canvas canvas, DataSet<E> set, float left, float top, float bottom,
                                           float step, float max, float density) {
        paint.setColor(set.getColor());
        paint.setStrokeWidth(2 * density);
        float prevX = -1, prevY = -1;
        for (E e : set.getEntries()) {
            float x = left + e.getXIndex() * step + step / 2;
            float y = bottom - (bottom - top) * e.getVal() / max;
            if (drawsBars()) {
                canvas.drawRect(x - step / 4, y, x + step / 4, bottom, paint);
            } else if (prevX >= 0) {
                canvas.drawLine(prevX, prevY, x, y, paint);
            }
            if (set.isDrawValuesEnabled()) {
                canvas.drawText(set.format(e), x - 4 * density, y - 4, paint);
            }
            prevX = x;
            prevY = y;
        }
    }
}
