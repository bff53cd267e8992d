/*
 * Checks the statistics, engagement and settings screens after login, opening each by action bar
 * menu id through open(). The tests change relations on the server or write to AnalysisDatabase,
 * then read charts, lists and stored parameters for account 1000. The engagement test also runs
 * UserEngagementService by hand with startCommand, changing the network state and the server's
 * request limit between runs. bars() turns a bar chart's first data set into integers, and six()
 * builds the matching expected list.
 */
package tr.net.lorlabex.instagramanalysis.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.data.BarEntry;
import com.mts.unf.R;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

import tr.net.lorlabex.instagramanalysis.Browser;
import tr.net.lorlabex.instagramanalysis.StandIn;
import tr.net.lorlabex.instagramanalysis.Screens;
import tr.net.lorlabex.instagramanalysis.activity.MaterialActivity;
import tr.net.lorlabex.instagramanalysis.database.AnalysisDatabase;
import tr.net.lorlabex.instagramanalysis.entitygson.User;
import tr.net.lorlabex.instagramanalysis.service.UserEngagementService;
import tr.net.lorlabex.instagramanalysis.view.CustomEditText;
import tr.net.lorlabex.instagramanalysis.view.MaterialBetterSpinner;

/** Statistics, user engagement, settings and the message to new followers. */
@RunWith(RobolectricTestRunner.class)
public class StatisticsAndSettingsTest {

    @Rule
    public final StandIn standIn = new StandIn();
    private MaterialActivity activity;
    private AnalysisDatabase database;

    @Before
    public void setUp() throws Exception {
        activity = Screens.logIn();
        database = AnalysisDatabase.getInstance(activity);
    }


    // Opens a screen of the action bar menu: 1 settings, 2 actions, 3 media, 4 engagement, 8 message.
    private void open(int screen) {
        shadowOf(activity).clickMenuItem(screen);
        ShadowLooper.idleMainLooper();
    }

    /**
     * Reads the bar values of the chart's first data set in entry order, each cast to int.
     */
    private List<Integer> bars(BarChart chart) {
        List<Integer> values = new ArrayList<>();
        for (BarEntry entry : chart.getData().getDataSets().get(0).getEntries()) {
            values.add((int) entry.getVal());
        }
        return values;
    }

    /**
     * Expected values for a chart of six bars that all hold value.
     */
    private static List<Integer> six(int value) {
        List<Integer> values = new ArrayList<>();
        for (int i = 0; i < 6; i++) {
            values.add(value);
        }
        return values;
    }

    @Test
    public void actionChartCountsTheHistoryOfTheChosenType() throws Exception {
        // Two followers leave and one arrives, and the refresh records this in the history before
        // the chart is drawn.
        standIn.server().setFollows("1011", "1000", false);
        standIn.server().setFollows("1012", "1000", false);
        standIn.server().setFollows("1035", "1000", true);
        activity.getMainFragment().refreshData(true, database.loadUser("1000"));
        Browser.settle();
        open(2);
        BarChart chart = (BarChart) activity.findViewById(R.id.actionStatisticsBarChart);

        // Lost followers in each of the six windows, then the gained ones.
        assertEquals(six(2), bars(chart));
        MaterialBetterSpinner history = (MaterialBetterSpinner) activity.findViewById(R.id.spinnerStatsHistoryType);
        // The spinner's listener is called directly with position 1; only 1035 was gained, so each
        // of the six bars reads 1.
        history.getOnItemClickListener().onItemClick(null, null, 1, 1);
        assertEquals(six(1), bars(chart));
    }

    @Test
    public void mediaListFollowsLikesAndComments() {
        open(3);
        ViewPager pages = (ViewPager) activity.findViewById(R.id.vpMediaStats);
        // The first page of the media pager holds the list whose rows are read below.
        View page = pages.getChildAt(0);
        RecyclerView list = (RecyclerView) page.findViewById(R.id.rvMediaStats);

        // Rows come highest total first, 8 then 6, and pressing reverse puts the lowest, 1, at the
        // top.
        assertEquals("8", ((TextView) list.getChildAt(0).findViewById(R.id.tvMediaStatsTotal)).getText().toString());
        assertEquals("6", ((TextView) list.getChildAt(1).findViewById(R.id.tvMediaStatsTotal)).getText().toString());
        page.findViewById(R.id.btnMediaStatsReverse).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("1", ((TextView) list.getChildAt(0).findViewById(R.id.tvMediaStatsTotal)).getText().toString());
    }

    @Test
    public void engagementRanksFollowersByLikesAndCommentsOnlyForPremium() throws Exception {
        open(4);
        List<String> started = new ArrayList<>();
        // Drains every started service into a list, so the check does not depend on the order in
        // which they were started.
        for (Intent service; (service = shadowOf(activity).getNextStartedService()) != null; ) {
            started.add(service.getComponent().getClassName());
        }
        assertTrue(started.contains(UserEngagementService.class.getName()));
        // This run happens before calculation is switched on for 1000, and the ranking stays
        // empty.
        Robolectric.buildService(UserEngagementService.class).create().startCommand(0, 1);
        Browser.settle();
        assertTrue(database.loadUsersByStatistics("1000", 0, 25, 0, false, true).isEmpty());

        database.setCalculate("1000", true);
        // A run without network counts nothing and publishes nothing; one refused after the
        // likers of its first post resumes without counting them twice.
        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The active network is kept so it can be put back after the offline run.
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        Robolectric.buildService(UserEngagementService.class).create().startCommand(0, 2);
        Browser.settle();
        shadowOf(connectivity).setActiveNetworkInfo(network);
        // One request per minute lets the run start and then refuses it partway, and the empty
        // ranking shows that partial counts are not published.
        standIn.server().setRequestsPerMinute(1);
        Robolectric.buildService(UserEngagementService.class).create().startCommand(0, 3);
        Browser.settle();
        assertTrue(database.loadUsersByStatistics("1000", 0, 25, 0, false, true).isEmpty());
        // At 600 per minute the last run finishes; totals of exactly 3 below show that the first
        // post's likers were not counted twice.
        standIn.server().setRequestsPerMinute(600);
        Robolectric.buildService(UserEngagementService.class).create().startCommand(0, 4);
        Browser.settle();

        // In the top three, 1011 leads with 3 likes and 3 comments, 6 in all, and 1012 follows
        // with 3 likes and comments combined.
        List<User> ranking = database.loadUsersByStatistics("1000", 0, 3, 0, false, true);
        assertEquals("1011", ranking.get(0).getPk());
        assertEquals(Integer.valueOf(3), ranking.get(0).getTotalLikes());
        assertEquals(Integer.valueOf(3), ranking.get(0).getTotalComments());
        assertEquals("1012", ranking.get(1).getPk());
        assertEquals(Integer.valueOf(3), ranking.get(1).getTotalLikesAndComments());
    }

    @Test
    public void bulkSettingsAreStoredForTheBulkService() {
        open(1);
        ((ViewPager) activity.findViewById(R.id.vpSettings)).setCurrentItem(1);
        ShadowLooper.idleMainLooper();
        CustomEditText amount = (CustomEditText) activity.findViewById(R.id.etBulkUnfollowAmount);
        amount.setText("50");
        // The value is stored when the editor's done action fires, after the text is set.
        amount.onEditorAction(EditorInfo.IME_ACTION_DONE);

        assertEquals("50", database.getParameter("1000", "BULK_UNFOLLOW_AMOUNT"));
    }

    @Test
    public void bannerShowsUnlessAdsAreRemoved() {
        open(1);
        // A height above zero means the banner was laid out; after setRemoveAds, the screen is
        // opened again so it reads the flag anew.
        assertTrue(activity.findViewById(R.id.avSettings).getHeight() > 0);

        database.setRemoveAds("1000", true);
        open(1);
        assertEquals(0, activity.findViewById(R.id.avSettings).getHeight());
    }

    @Test
    public void deletingRemovesTheAccountsData() {
        open(1);
        // Another account's sent messages stay.
        database.saveSentMessage("2000", "1011");
        // The sent message for account 2000 saved above shows that deleting reaches only account
        // 1000's data.
        activity.findViewById(R.id.tvSettingsDeleteDatabase).performClick();
        Screens.confirm();
        assertTrue(database.hasSentMessage("2000", "1011"));

        // Account 1000's tables, named with its id, are emptied, and the activity finishes.
        assertEquals(0, database.countRowsInTable("CUR_FOLLOWED_BYS_USER_LISTS_1000"));
        assertEquals(0, database.countRowsInTable("CUR_MEDIA_LISTS_1000"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void messageToNewFollowersIsStoredWithItsSwitch() {
        // Menu item 8 opens the message screen, and saving stores the switch as the string true
        // and the text under separate parameters.
        open(8);
        ((Switch) activity.findViewById(R.id.swActivateAutoMessageToFollowers)).setChecked(true);
        ((EditText) activity.findViewById(R.id.etMessageContent)).setText("Thanks for following!");
        activity.findViewById(R.id.btnSaveMessage).performClick();

        assertEquals("true", database.getParameter("1000", "MESSAGE_TO_FOLLOWERS"));
        assertEquals("Thanks for following!", database.getParameter("1000", "MSG_TO_FOL_CONTENT"));
    }
}
