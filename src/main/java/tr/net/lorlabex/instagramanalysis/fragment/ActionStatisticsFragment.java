/*
 * Shows a bar chart of how many relationship changes of the current user fall in six time windows,
 * from the last hour to the last three months. Two drop-downs pick the kind of change and whether
 * lost or gained entries are counted. Each pick updates the fields that buildChartData reads,
 * rebuilds the chart and folds the drop-down panel away. createView gathers views and preferences,
 * fills the drop-downs, wires the listeners and sets the default selection before setupChart, so
 * the first chart is drawn from those defaults. An expand icon and area show or hide the panel
 * with a short fade.
 */
package tr.net.lorlabex.instagramanalysis.fragment;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.formatter.XAxisValueFormatter;
import com.github.mikephil.charting.utils.ViewPortHandler;
import com.mts.unf.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import tr.net.lorlabex.instagramanalysis.chart.ChartValueFormatter;
import tr.net.lorlabex.instagramanalysis.database.AnalysisDatabase;
import tr.net.lorlabex.instagramanalysis.util.ApiUtils;
import tr.net.lorlabex.instagramanalysis.util.AppPreferences;
import tr.net.lorlabex.instagramanalysis.view.MaterialBetterSpinner;
import tr.net.lorlabex.instagramanalysis.view.StatisticsMarkerView;

public class ActionStatisticsFragment extends BaseAdFragment
{
    /**
     * Source of every count in buildChartData; it is fetched once in createView and queried again
     * on each rebuild.
     */
    private AnalysisDatabase statsRepository;

    /**
     * Holds 0 or 1, the position in historyTypes (lost, gained), and is passed to the count query
     * unchanged.
     */
    private int selectedHistoryIndex;
    /**
     * Key handed to the count query; selectActionType maps drop-down positions 0 to 3 onto its
     * four values.
     */
    private String selectedActionType;
    private String[] actionTypes;
    private String[] historyTypes;
    /**
     * Filled from the stored current user id, which is what the count query receives.
     */
    private String username;

    private MaterialBetterSpinner actionTypeSpinner;
    private MaterialBetterSpinner historyTypeSpinner;

    private ImageView expandIcon;
    private LinearLayout typesPanel;
    private RelativeLayout expandArea;
    private BarChart chart;

    /**
     * Stored colour preference; 0 means none was chosen, and setupChart then uses the primary
     * colour resource.
     */
    private int accentColor;
    private View rootView;

    @Override
    protected boolean shouldShowAds() {
        return true;
    }

    @Override
    protected int getAdViewId() {
        return R.id.avStatisticsFragment;
    }

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View v = inflater.inflate(R.layout.action_statistics_layout, container, false);
        this.rootView = v;

        this.statsRepository = AnalysisDatabase.getInstance(getActivity());
        this.username = AppPreferences.getInstance(getActivity()).getCurrentUserId();
        this.accentColor = AppPreferences.getInstance(getActivity()).getColor2();
        this.chart = (BarChart) v.findViewById(R.id.actionStatisticsBarChart);
        this.actionTypeSpinner = (MaterialBetterSpinner) v.findViewById(R.id.spinnerStatsActionType);
        this.historyTypeSpinner = (MaterialBetterSpinner) v.findViewById(R.id.spinnerStatsHistoryType);

        this.expandIcon = (ImageView) v.findViewById(R.id.ivStatisticsExpand);
        this.typesPanel = (LinearLayout) v.findViewById(R.id.llStatisticsTypes);
        this.expandArea = (RelativeLayout) v.findViewById(R.id.rlStatisticsExpand);

        this.actionTypeSpinner.setTextSize(13);
        this.historyTypeSpinner.setTextSize(13);

        populateSpinners();
        setupSpinnerListeners();
        bindListeners();

        // These defaults match position 0 of both drop-downs, whose texts populateSpinners has
        // just set. They must be in place before setupChart, which builds the first data set from
        // them.
        this.selectedActionType = "followed-by";
        this.selectedHistoryIndex = 0;

        setupChart();
        return v;
    }

    private void bindListeners()
    {
        expandIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleTypes();
            }
        });
        expandArea.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleTypes();
            }
        });

        // Returning false leaves the touch unconsumed, so the view's own click handling still runs
        // after handleTouch has acted on the press.
        expandArea.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                handleTouch(event);
                return false;
            }
        });

        // A tap on the chart folds the panel away.
        chart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                collapseTypes();
            }
        });
    }

    /**
     * Only ACTION_DOWN does anything: it expands the panel. Moves, releases and cancels are
     * ignored.
     */
    private void handleTouch(MotionEvent event)
    {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                expandTypes();
                break;

            default:
                break;
        }
    }

    /**
     * The current visibility picks the direction: VISIBLE collapses, while GONE or INVISIBLE
     * expands.
     */
    private void toggleTypes()
    {
        if(typesPanel.getVisibility() == View.VISIBLE)
            collapseTypes();
        else
            expandTypes();
    }

    /**
     * Fades the panel to transparent over 300 ms, with translationY(0) keeping it in place. It is
     * set to GONE and the icon swapped only when the fade ends, so the panel stays clickable
     * during the fade.
     */
    private void collapseTypes()
    {
        this.typesPanel.animate().translationY(0).alpha(0.0f).setDuration(300).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                typesPanel.setVisibility(View.GONE);
                expandIcon.setImageResource(R.drawable.ic_expand_more);
            }
        });
    }

    /**
     * Mirror of collapseTypes: the fade goes to full opacity over 300 ms, and the icon changes to
     * the "less" form only once it ends.
     */
    private void expandTypes()
    {
        // The panel becomes VISIBLE before the fade-in, which a GONE view would not show.
        this.typesPanel.setVisibility(View.VISIBLE);
        this.typesPanel.animate().translationY(0).alpha(1.0f).setDuration(300).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                expandIcon.setImageResource(R.drawable.ic_expand_less);
            }
        });
    }

    /**
     * Both handlers keep the same order: store the new selection first, because refreshChart reads
     * those fields, then rebuild, then fold the panel.
     */
    private void setupSpinnerListeners()
    {
        this.actionTypeSpinner.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                selectActionType(position);
                refreshChart();
                collapseTypes();
            }
        });
        this.historyTypeSpinner.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                selectHistoryType(position);
                refreshChart();
                collapseTypes();
            }
        });
    }

    /**
     * Positions follow the order of actionTypes in populateSpinners; any other position leaves the
     * previous key in place.
     */
    private void selectActionType(int pos)
    {
        if(pos == 0)
            this.selectedActionType = "followed-by";
        else if(pos == 1)
            this.selectedActionType = "follows";
        else if(pos == 2)
            this.selectedActionType = "block";
        else if(pos == 3)
            this.selectedActionType = "you-blocked";
    }

    /**
     * Positions 0 and 1 map straight to the same index; any other position keeps the current one.
     */
    private void selectHistoryType(int pos)
    {
        if(pos == 0)
            this.selectedHistoryIndex = 0;
        else if(pos == 1)
            this.selectedHistoryIndex = 1;
    }

    /**
     * The label order here defines the drop-down positions that selectActionType and
     * selectHistoryType translate, so reordering the labels changes what each pick queries.
     */
    private void populateSpinners()
    {
        this.actionTypes = new String[] {
                this.getString(R.string.yourFollowers),
                this.getString(R.string.youFollowings),
                this.getString(R.string.youAreBlockeds),
                this.getString(R.string.youBlockeds)
        };
        this.historyTypes = new String[] {
                this.getString(R.string.lost),
                this.getString(R.string.gained)
        };

        ArrayAdapter<String> adapter = new ArrayAdapter<>(this
                .getActivity(), android.R.layout.simple_dropdown_item_1line, this.actionTypes);
        this.actionTypeSpinner.setAdapter(adapter);

        adapter = new ArrayAdapter<>(this
                .getActivity(), android.R.layout.simple_dropdown_item_1line, this.historyTypes);
        this.historyTypeSpinner.setAdapter(adapter);

        // The first labels are shown as the initial text, matching the defaults createView sets.
        this.actionTypeSpinner.setText(this.actionTypes[0]);
        this.historyTypeSpinner.setText(this.historyTypes[0]);
    }

    private void setupChart()
    {
        // Fixed offsets for left, top, right and bottom replace the chart's automatically computed
        // margins.
        this.chart.setViewPortOffsets(50f, 40f, 20.0f, 40.0f);
        if (this.accentColor != 0) {
            this.chart.setBackgroundColor(this.accentColor);
        }
        else {
            this.chart.setBackgroundColor(ApiUtils.getColor(this.getActivity(), R.color.primary));
        }
        this.chart.setDescription("");
        this.chart.setTouchEnabled(true);
        this.chart.setDragEnabled(true);
        this.chart.setScaleEnabled(true);
        this.chart.setPinchZoom(false);
        this.chart.setDrawGridBackground(false);
        // Shown by the chart when it has no data.
        this.chart.setNoDataText(this.getString(R.string.noActionStatsYet));
        this.chart.setMarkerView(new StatisticsMarkerView(this.getActivity(), R.layout.action_statistics_markerview));

        XAxis xAxis = this.chart.getXAxis();
        xAxis.setDrawGridLines(false);
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM_INSIDE);
        xAxis.setLabelsToSkip(0);
        xAxis.setTextColor(Color.WHITE);
        // Labels are shown as they are
        xAxis.setValueFormatter(new XAxisValueFormatter() {
            @Override
            public String getXValue(String original, int index, ViewPortHandler viewPortHandler) {
                return original;
            }
        });

        YAxis axisLeft = this.chart.getAxisLeft();
        axisLeft.setTypeface(Typeface.createFromAsset(this.getActivity().getAssets(), "OpenSans-Regular.ttf"));
        // Asks for six left-axis labels without forcing exactly six.
        axisLeft.setLabelCount(6, false);
        axisLeft.setStartAtZero(true);
        axisLeft.setTextColor(Color.WHITE);
        axisLeft.setPosition(YAxis.YAxisLabelPosition.OUTSIDE_CHART);
        axisLeft.setDrawGridLines(false);
        axisLeft.setAxisLineColor(Color.WHITE);
        // Leaves 15 percent headroom above the tallest bar.
        axisLeft.setSpaceTop(15.0f);

        YAxis axisRight = this.chart.getAxisRight();
        axisRight.setEnabled(true);

        // The same three steps as refreshChart, run once after the styling above.
        this.chart.setData(this.buildChartData());
        this.chart.animateXY(2000, 2000);
        this.chart.invalidate();
    }

    /**
     * Rebuilds the data from the current selection, replays a two-second animation on both axes
     * and redraws.
     */
    private void refreshChart()
    {
        this.chart.setData(this.buildChartData());
        this.chart.animateXY(2000, 2000);
        this.chart.invalidate();
    }

    /**
     * Runs six count queries with the same user, change kind and history index, differing only in
     * the window text. Each result becomes one bar at x index 0 to 5, in the order of getXLabels.
     * For example, counts of 1, 3, 4, 9, 20 and 31 give six bars of those heights under the labels
     * from last hour to last three months.
     */
    private BarData buildChartData()
    {
        BarData d = new BarData(this.getXLabels());

        ArrayList<BarEntry> entries = new ArrayList<>();
        int lastHour = this.statsRepository.countRecentHistory(this.username,
                this.selectedActionType, this.selectedHistoryIndex, "-1 hour");
        int last6Hours = this.statsRepository.countRecentHistory(this.username,
                this.selectedActionType, this.selectedHistoryIndex, "-6 hours");
        int last1Day = this.statsRepository.countRecentHistory(this.username,
                this.selectedActionType, this.selectedHistoryIndex,"-1 day");
        int last1Week = this.statsRepository.countRecentHistory(this.username,
                this.selectedActionType, this.selectedHistoryIndex, "-7 days");
        int last1Month = this.statsRepository.countRecentHistory(this.username,
                this.selectedActionType, this.selectedHistoryIndex, "-1 month");
        int last3Months = this.statsRepository.countRecentHistory(this.username,
                this.selectedActionType, this.selectedHistoryIndex, "-3 months");
        // The first argument is the bar height (the count) and the second its slot among the six x
        // labels.
        entries.add(new BarEntry(lastHour, 0));
        entries.add(new BarEntry(last6Hours, 1));
        entries.add(new BarEntry(last1Day, 2));
        entries.add(new BarEntry(last1Week, 3));
        entries.add(new BarEntry(last1Month, 4));
        entries.add(new BarEntry(last3Months, 5));

        BarDataSet ds = new BarDataSet(entries, "");
        // Colour used when a bar is highlighted by touch.
        ds.setHighLightColor(Color.rgb(244, 117, 117));

        int barColor = AppPreferences.getInstance(this.getActivity()).getColor3();
        // A stored colour of 0 means none was chosen, and white is used instead.
        ds.setColor(barColor == 0 ? Color.WHITE : barColor);
        ds.setValueFormatter(new ChartValueFormatter());
        ds.setDrawValues(false);

        d.setValueTypeface(Typeface.createFromAsset(this.getActivity().getAssets(), "OpenSans-Regular.ttf"));
        d.setValueTextSize(9.0f);
        d.setDrawValues(false);
        d.addDataSet(ds);
        return d;
    }

    /**
     * The order must match x indices 0 to 5 in buildChartData; reordering one without the other
     * puts counts under the wrong labels.
     */
    private List<String> getXLabels()
    {
        return Arrays.asList(
                this.getString(R.string.last1Hour), this.getString(R.string.last6Hours),
                this.getString(R.string.last1Day), this.getString(R.string.last1Week),
                this.getString(R.string.last1Month),
                this.getString(R.string.last3Monthes)
        );
    }
}
