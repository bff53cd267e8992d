/*
 * Shows a single-page pager whose one page is a line chart built from a delimited string passed in
 * at construction. The string holds records separated by "=-=", and each record holds fields
 * separated by "&-&": field 0 is the x-axis label, and fields 1, 2 and 3 become the likes,
 * comments and average series. instantiateItem inflates the page and calls setupChart, which
 * styles the axes, marker and legend and installs the data from buildChartData and getLabels.
 * styleDataSet gives the three series one look in three colours. Colours come from AppPreferences
 * once, in the constructor.
 */
package tr.net.lorlabex.instagramanalysis.adapter;

import android.app.Activity;
import android.app.Fragment;
import android.graphics.Color;
import android.graphics.Typeface;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.Entry;
import com.mts.unf.R;

import java.util.ArrayList;
import java.util.List;

import tr.net.lorlabex.instagramanalysis.chart.ChartValueFormatter;
import tr.net.lorlabex.instagramanalysis.util.ApiUtils;
import tr.net.lorlabex.instagramanalysis.util.AppPreferences;
import tr.net.lorlabex.instagramanalysis.view.StatisticsMarkerView;

public class ChartPagerAdapter extends PagerAdapter
{
    private int accentColor;
    /**
     * Background colour from preferences; zero counts as unset, and setupChart then uses the
     * primary colour resource instead.
     */
    private int backgroundColor;
    /**
     * Raw delimited chart text; when null, buildChartData returns null instead of a data object.
     */
    private String data;
    private Activity activity;
    /**
     * Chart of the most recently instantiated page; since getCount is fixed at 1, there is only
     * one.
     */
    private LineChart chart;
    private String title;
    private final Fragment fragment;

    /**
     * The colours and the activity are read here only once, so a later preference change is not
     * picked up by this adapter.
     */
    public ChartPagerAdapter(String data, String title, Fragment fragment)
    {
        this.data = data;
        this.title = title;
        accentColor = AppPreferences.getInstance(fragment.getActivity()).getColor1();
        backgroundColor = AppPreferences.getInstance(fragment.getActivity()).getColor2();
        activity = fragment.getActivity();
        this.fragment = fragment;
    }

    @Override
    public int getCount()
    {
        // Always one page: the chart of the last posts.
        return 1;
    }

    @Override
    public boolean isViewFromObject(View view, Object object)
    {
        // instantiateItem returns the inflated view itself as the page key, so an identity check
        // is enough.
        return object == view;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position)
    {
        // With attachToRoot false, the explicit addView below attaches the page once; the chart
        // field must be set before setupChart reads it.
        View page = activity.getLayoutInflater().inflate(R.layout.statistics_layout, container, false);
        container.addView(page);
        chart = (LineChart) page.findViewById(R.id.combinedChart);
        setupChart();
        return page;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object)
    {
        container.removeView((View) object);
    }

    private void setupChart()
    {
        // Leaves a 10-unit gap on the left and no gap on the other three sides.
        chart.setViewPortOffsets(10f, 0f, 0f, 0f);
        if (backgroundColor != 0) {
            chart.setBackgroundColor(backgroundColor);
        } else {
            chart.setBackgroundColor(ApiUtils.getColor(activity, R.color.primary));
        }
        chart.setDescription("");
        chart.setTouchEnabled(true);
        chart.setDragEnabled(true);
        chart.setScaleEnabled(true);
        chart.setPinchZoom(false);
        chart.setDrawGridBackground(false);
        chart.setNoDataText(activity.getString(R.string.noChartData));
        StatisticsMarkerView mv = new StatisticsMarkerView(activity, R.layout.action_statistics_markerview);
        chart.setMarkerView(mv);
        com.github.mikephil.charting.components.XAxis xAxis = chart.getXAxis();
        xAxis.setDrawGridLines(false);
        xAxis.setPosition(com.github.mikephil.charting.components.XAxis.XAxisPosition.BOTTOM_INSIDE);
        // Skipping zero labels draws every x label, one per record.
        xAxis.setLabelsToSkip(0);
        xAxis.setTextColor(Color.WHITE);
        // Returns each label unchanged, so the strings from getLabels appear exactly as stored.
        xAxis.setValueFormatter(new com.github.mikephil.charting.formatter.XAxisValueFormatter()
        {
            @Override
            public String getXValue(String value, int index, com.github.mikephil.charting.utils.ViewPortHandler viewPortHandler)
            {
                return value;
            }
        });
        com.github.mikephil.charting.components.YAxis leftAxis = chart.getAxisLeft();
        leftAxis.setTypeface(Typeface.createFromAsset(activity.getAssets(), "OpenSans-Regular.ttf"));
        leftAxis.setLabelCount(6, false);
        // The value axis starts at zero, with six labels that are not forced and 15 percent of
        // headroom above the largest value.
        leftAxis.setStartAtZero(true);
        leftAxis.setTextColor(Color.WHITE);
        leftAxis.setPosition(com.github.mikephil.charting.components.YAxis.YAxisLabelPosition.INSIDE_CHART);
        leftAxis.setDrawGridLines(false);
        leftAxis.setAxisLineColor(Color.WHITE);
        leftAxis.setSpaceTop(15f);
        com.github.mikephil.charting.components.YAxis rightAxis = chart.getAxisRight();
        rightAxis.setEnabled(true);
        chart.setData(buildChartData());
        com.github.mikephil.charting.components.Legend l = chart.getLegend();
        l.setPosition(com.github.mikephil.charting.components.Legend.LegendPosition.RIGHT_OF_CHART_INSIDE);
        l.setTextSize(10f);
        l.setTextColor(Color.WHITE);
        l.setWordWrapEnabled(true);
        l.setForm(com.github.mikephil.charting.components.Legend.LegendForm.CIRCLE);
        // Animates both axes over 2000 ms, and invalidate redraws with the new data.
        chart.animateXY(2000, 2000);
        chart.invalidate();
    }

    @Override
    public CharSequence getPageTitle(int position)
    {
        // Falls back to an empty title when there is no activity.
        return activity != null ? activity.getString(R.string.lastSevenPostsStats) : "";
    }

    /**
     * Takes field 0 of every record as an x label; for example, "a&-&5&-&1&-&3=-=b&-&8&-&2&-&4"
     * gives ["a", "b"].
     */
    private List<String> getLabels()
    {
        String[] entries = data.split("=-=");
        List<String> labels = new ArrayList<String>();
        for(int i = 0; i < entries.length; i++)
        {
            String vals[] = entries[i].split("&-&");
            labels.add(vals[0]);
        }
        return labels;
    }

    /**
     * Builds three datasets by splitting the same records again for each series, using each
     * record's position as its x index. For the example string, likes are (5,0) and (8,1),
     * comments (1,0) and (2,1), and average (3,0) and (4,1). Every record needs at least four
     * fields, and fields 1 to 3 must be integers; otherwise the array index or Integer.parseInt
     * throws.
     */
    private com.github.mikephil.charting.data.LineData buildChartData()
    {
        if (data != null) {
            String[] entries = data.split("=-=");
            // From here on this local LineData shadows the data field; getLabels still reads the
            // string field.
            com.github.mikephil.charting.data.LineData data = new com.github.mikephil.charting.data.LineData(getLabels());
            ArrayList<Entry> yValsLike = new ArrayList<Entry>();
            for (int index = 0; index < entries.length; index++) {
                String vals[] = entries[index].split("&-&");
                yValsLike.add(new Entry(Integer.parseInt(vals[1]), index));
            }
            com.github.mikephil.charting.data.LineDataSet likeDataSet = new com.github.mikephil.charting.data.LineDataSet(yValsLike, activity.getString(R.string.likes));
            styleDataSet(likeDataSet, Color.WHITE);
            likeDataSet.setValueFormatter(new ChartValueFormatter());
            likeDataSet.setDrawValues(false);
            ArrayList<Entry> yValsComment = new ArrayList<Entry>();
            for (int index = 0; index < entries.length; index++) {
                String[] vals = entries[index].split("&-&");
                yValsComment.add(new Entry(Integer.parseInt(vals[2]), index));
            }
            com.github.mikephil.charting.data.LineDataSet commentDataSet = new com.github.mikephil.charting.data.LineDataSet(yValsComment, activity.getString(R.string.comments));
            styleDataSet(commentDataSet, Color.YELLOW);
            commentDataSet.setValueFormatter(new ChartValueFormatter());
            commentDataSet.setDrawValues(false);
            ArrayList<Entry> yValsAverage = new ArrayList<Entry>();
            for (int index = 0; index < entries.length; index++) {
                String vals[] = entries[index].split("&-&");
                yValsAverage.add(new Entry(Integer.parseInt(vals[3]), index));
            }
            com.github.mikephil.charting.data.LineDataSet averageDataSet = new com.github.mikephil.charting.data.LineDataSet(yValsAverage, activity.getString(R.string.average));
            styleDataSet(averageDataSet, Color.GREEN);
            averageDataSet.setValueFormatter(new ChartValueFormatter());
            averageDataSet.setDrawValues(false);
            // Value drawing is turned off for each set and for the whole data, so the
            // ChartValueFormatter, typeface and 9f size only show if values are drawn again.
            data.setValueTypeface(Typeface.createFromAsset(activity.getAssets(), "OpenSans-Regular.ttf"));
            data.setValueTextSize(9f);
            data.setDrawValues(false);
            // The order of addDataSet sets the series order: likes, comments, average.
            data.addDataSet(likeDataSet);
            data.addDataSet(commentDataSet);
            data.addDataSet(averageDataSet);
            return data;
        }
        return null;
    }

    /**
     * Gives a series straight segments, no circles, a 1.8 line width and a fill in its own colour
     * at alpha 100 of 255; the highlight colour is the same for every series.
     */
    private void styleDataSet(com.github.mikephil.charting.data.LineDataSet dataSet, int mainColor)
    {
        dataSet.setDrawCubic(false);
        dataSet.setCubicIntensity(0.8f);


        dataSet.setDrawCircles(false);

        dataSet.setLineWidth(1.8f);
        dataSet.setCircleRadius(4f);

        dataSet.setCircleColor(mainColor);
        dataSet.setHighLightColor(Color.rgb(244, 117, 117));
        dataSet.setColor(mainColor);
        dataSet.setFillColor(mainColor);
        dataSet.setFillAlpha(100);
        dataSet.setDrawFilled(true);

        // Fills each line down to -10 on the value axis, below the zero where the left axis
        // starts.
        dataSet.setFillFormatter(new com.github.mikephil.charting.formatter.FillFormatter()
        {
            @Override
            public float getFillLinePosition(com.github.mikephil.charting.interfaces.datasets.ILineDataSet dataSet, com.github.mikephil.charting.interfaces.dataprovider.LineDataProvider dataProvider)
            {
                return -10;
            }
        });
    }
}
