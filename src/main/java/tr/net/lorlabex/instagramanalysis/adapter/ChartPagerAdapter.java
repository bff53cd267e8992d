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

/**
 * Pager with a single page holding a line chart of likes, comments and average per entry, all
 * parsed from the `data` string.
 */
public class ChartPagerAdapter extends PagerAdapter
{
    private int accentColor;
    private int backgroundColor;
    private String data;
    private Activity activity;
    private LineChart chart;
    private String title;
    private final Fragment fragment;

    public ChartPagerAdapter(String data, String title, Fragment fragment)
    {
        this.data = data;
        this.title = title;
        // A stored color of 0 counts as unset; setupChart then falls back to the primary color
        // resource for the background.
        accentColor = AppPreferences.getInstance(fragment.getActivity()).getColor1();
        backgroundColor = AppPreferences.getInstance(fragment.getActivity()).getColor2();
        activity = fragment.getActivity();
        this.fragment = fragment;
    }

    @Override
    public int getCount()
    {
        // Always one page, so instantiateItem ignores its position argument.
        return 1;
    }

    @Override
    public boolean isViewFromObject(View view, Object object)
    {
        return object == view;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position)
    {
        View page = activity.getLayoutInflater().inflate(R.layout.statistics_layout, container, false);
        container.addView(page);
        // Overwritten on every instantiate, so `chart` always refers to the page built most
        // recently.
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
        chart.b(10f, 0f, 0f, 0f);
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
        com.github.mikephil.charting.c.f xAxis = chart.getXAxis();
        xAxis.a(false);
        xAxis.a(com.github.mikephil.charting.c.f.a_2.BOTTOM_INSIDE);
        xAxis.c(0);
        xAxis.b(Color.WHITE);
        xAxis.a(new com.github.mikephil.charting.d.g()
        {
            @Override
            public String a(String value, int index, com.github.mikephil.charting.i.g viewPortHandler)
            {
                return value;
            }
        });
        com.github.mikephil.charting.c.g leftAxis = chart.getAxisLeft();
        leftAxis.a(Typeface.createFromAsset(activity.getAssets(), "OpenSans-Regular.ttf"));
        leftAxis.a(6, false);
        leftAxis.b(true);
        leftAxis.b(Color.WHITE);
        leftAxis.a(com.github.mikephil.charting.c.g.b.INSIDE_CHART);
        leftAxis.a(false);
        leftAxis.a(Color.WHITE);
        leftAxis.b(15f);
        com.github.mikephil.charting.c.g rightAxis = chart.getAxisRight();
        rightAxis.c(true);
        // buildChartData returns null when `data` is null; the chart then shows the noChartData
        // text set above.
        chart.setData(buildChartData());
        com.github.mikephil.charting.c.c l = chart.getLegend();
        l.a(com.github.mikephil.charting.c.c.c_2.RIGHT_OF_CHART_INSIDE);
        l.a(10f);
        l.b(Color.WHITE);
        l.a(true);
        l.a(com.github.mikephil.charting.c.c.b.CIRCLE);
        chart.a(2000, 2000);
        chart.invalidate();
    }

    @Override
    public CharSequence getPageTitle(int position)
    {
        // The fragment's activity may be null when the adapter is built, so fall back to an empty
        // title.
        return activity != null ? activity.getString(R.string.lastSevenPostsStats) : "";
    }

    /**
     * Entries are separated by "=-=" and fields by "&-&"; field 0 is the x-axis label. Called only
     * after buildChartData's null check, since a null `data` would throw here.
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

    private com.github.mikephil.charting.data.i buildChartData()
    {
        // Each entry needs at least four fields, with fields 1 to 3 as integers. E.g.
        // "a&-&12&-&3&-&7=-=b&-&20&-&5&-&9" gives labels [a, b], likes [12, 20], comments [3, 5]
        // and average [7, 9]. A short entry or a non-numeric field throws out of instantiateItem.
        if (data != null) {
            String[] entries = data.split("=-=");
            // This local `data` shadows the string field. The field is not read again below, since
            // `entries` already holds its pieces.
            com.github.mikephil.charting.data.i data = new com.github.mikephil.charting.data.i(getLabels());
            ArrayList<Entry> yValsLike = new ArrayList<Entry>();
            for (int index = 0; index < entries.length; index++) {
                String vals[] = entries[index].split("&-&");
                // The x index is the entry's position, which lines it up with the label at the
                // same index from getLabels.
                yValsLike.add(new Entry(Integer.parseInt(vals[1]), index));
            }
            com.github.mikephil.charting.data.j likeDataSet = new com.github.mikephil.charting.data.j(yValsLike, activity.getString(R.string.likes));
            styleDataSet(likeDataSet, Color.WHITE);
            likeDataSet.a(new ChartValueFormatter());
            likeDataSet.a(false);
            ArrayList<Entry> yValsComment = new ArrayList<Entry>();
            for (int index = 0; index < entries.length; index++) {
                String[] vals = entries[index].split("&-&");
                yValsComment.add(new Entry(Integer.parseInt(vals[2]), index));
            }
            com.github.mikephil.charting.data.j commentDataSet = new com.github.mikephil.charting.data.j(yValsComment, activity.getString(R.string.comments));
            styleDataSet(commentDataSet, Color.YELLOW);
            commentDataSet.a(new ChartValueFormatter());
            commentDataSet.a(false);
            ArrayList<Entry> yValsAverage = new ArrayList<Entry>();
            for (int index = 0; index < entries.length; index++) {
                String vals[] = entries[index].split("&-&");
                yValsAverage.add(new Entry(Integer.parseInt(vals[3]), index));
            }
            com.github.mikephil.charting.data.j averageDataSet = new com.github.mikephil.charting.data.j(yValsAverage, activity.getString(R.string.average));
            styleDataSet(averageDataSet, Color.GREEN);
            averageDataSet.a(new ChartValueFormatter());
            averageDataSet.a(false);
            data.a(Typeface.createFromAsset(activity.getAssets(), "OpenSans-Regular.ttf"));
            data.a(9f);
            data.a(false);
            data.a(likeDataSet);
            data.a(commentDataSet);
            data.a(averageDataSet);
            return data;
        }
        return null;
    }

    /**
     * Styling shared by all three lines; only mainColor differs, giving white likes, yellow
     * comments and green average.
     */
    private void styleDataSet(com.github.mikephil.charting.data.j dataSet, int mainColor)
    {
        dataSet.c(false);
        dataSet.b(0.8f);


        dataSet.b(false);

        dataSet.d(1.8f);
        dataSet.c(4f);

        dataSet.i(mainColor);
        dataSet.a(Color.rgb(244, 117, 117));
        dataSet.c(mainColor);
        dataSet.j(mainColor);
        dataSet.k(100);
        dataSet.d(true);

        // The callback always returns -10, whatever its arguments.
        dataSet.a(new com.github.mikephil.charting.d.e()
        {
            @Override
            public float a(com.github.mikephil.charting.f.b.e dataSet, com.github.mikephil.charting.f.a.d dataProvider)
            {
                return -10;
            }
        });
    }
}
