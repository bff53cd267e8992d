/*
 * Checks the main screen after login. It covers the home cards' counts and stored totals, how they
 * change after relations are edited on the server and the screen is refreshed, the bulk-action
 * dialog a long press opens, and what list and summary each relation menu item shows. Card figures
 * are read from TextViews through count(), and menu items are clicked by numeric id.
 */
package tr.net.lorlabex.instagramanalysis.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.mts.unf.R;


import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import tr.net.lorlabex.instagramanalysis.Browser;
import tr.net.lorlabex.instagramanalysis.StandIn;
import tr.net.lorlabex.instagramanalysis.Screens;
import tr.net.lorlabex.instagramanalysis.database.AnalysisDatabase;
import tr.net.lorlabex.instagramanalysis.entity.EngagementCounts;
import tr.net.lorlabex.instagramanalysis.fragment.BulkOperationDialog;
import tr.net.lorlabex.instagramanalysis.fragment.HomeFragment;

@RunWith(RobolectricTestRunner.class)
public class MaterialActivityTest {

    @Rule
    public final StandIn standIn = new StandIn();



    /**
     * Parses a card's text as a whole number; any text that is not a number throws
     * NumberFormatException and fails the test.
     */
    private static int count(TextView view) {
        return Integer.parseInt(view.getText().toString());
    }

    @Test
    public void homeShowsTheAccountFromInstagramAndWhatChanged() throws Exception {
        MaterialActivity activity = Screens.logIn();
        HomeFragment home = activity.getMainFragment();

        // The 20 follows and 20 followers split as 10 one-sided each way plus 10 mutual, so each
        // of these three cards reads 10.
        assertEquals(10, count(home.getTextFollowsNotFollowedBy()));
        assertEquals(10, count(home.getTextFans()));
        assertEquals(10, count(home.getTextMutual()));
        EngagementCounts totals = AnalysisDatabase.getInstance(activity).loadTotals("1000");
        // Positions of the totals pager: comments, likes, followers, follows, posts.
        assertEquals(Integer.valueOf(6), totals.getCount(0));
        assertEquals(Integer.valueOf(13), totals.getCount(1));
        assertEquals(Integer.valueOf(20), totals.getCount(2));
        assertEquals(Integer.valueOf(20), totals.getCount(3));
        assertEquals(Integer.valueOf(4), totals.getCount(4));

        // On Instagram: two followers leave, another arrives, one follow is dropped and a mutual
        // friend blocks the account.
        standIn.server().setFollows("1011", "1000", false);
        standIn.server().setFollows("1021", "1000", false);
        standIn.server().setFollows("1035", "1000", true);
        standIn.server().setFollows("1000", "1001", false);
        standIn.server().block("1013", "1000");
        // Reloads user 1000 from the server with the edits above, and settle waits for that load
        // to finish.
        home.refreshData(true, AnalysisDatabase.getInstance(activity).loadUser("1000"));
        Browser.settle();

        // Lost followers are 3: 1011 and 1021 left, and the blocker 1013 no longer follows. Lost
        // follows are 2: the dropped 1001 and 1013. Mutual goes from 10 to 8 because 1011 and 1013
        // were both mutual, and the only new follower is 1035.
        assertEquals(3, count(home.getTextLostFollowedBysTotal()));
        assertEquals(1, count(home.getTextNewFollowedBysTotal()));
        assertEquals(2, count(home.getTextLostFollowsTotal()));
        assertEquals(0, count(home.getTextNewFollowsTotal()));
        assertEquals(8, count(home.getTextMutual()));
        assertEquals(1, count(home.getTextBlockers()));
        // Back from a list (Android pops the back stack; Robolectric's onBackPressed only
        // finishes), Home shows the same figures without loading again.
        activity.findViewById(R.id.cvHomeLostFollowedBys).performClick();
        ShadowLooper.idleMainLooper();
        activity.getFragmentManager().popBackStackImmediate();
        Browser.settle();
        // The card itself, not its total, is read after returning, and it still shows 3.
        assertEquals(3, count(home.getTextLostFollowedBys()));
    }

    @Test
    public void longPressOnACardOffersBulkActionsOnItsList() throws Exception {
        MaterialActivity activity = Screens.logIn();

        // A long press on the fans card opens the popup for that card's list, so the dialog is
        // built for the fans.
        activity.findViewById(R.id.cvHomeFans).performLongClick();
        Screens.choose(activity.getString(R.string.addToWhiteListAll));

        BulkOperationDialog dialog = (BulkOperationDialog) activity.getFragmentManager()
                .findFragmentByTag("BULK_OPERATION_RESULT_FRAGMENT");
        // The dialog's arguments carry the card's list type and the chosen action's label, and its
        // range seek bar tops out at the list's 10 users.
        assertEquals(5, dialog.getArguments().getInt("list_type"));
        assertEquals(activity.getString(R.string.addToWhiteList), dialog.getArguments().getString("action_type"));
        assertEquals(10, ((SeekBar) dialog.getView().findViewById(R.id.sbUntil)).getMax());
    }

    @Test
    public void relationListsOpenFromTheMenu() throws Exception {
        MaterialActivity activity = Screens.logIn();
        // Menu items 9 to 17 open list types 8 to 16; all follows and all followers hold 20 each.
        int[] sizes = {-1, 0, 0, 0, 0, 0, 20, 20, 0};
        for (int item = 9; item <= 17; item++) {
            shadowOf(activity).clickMenuItem(item);
            ShadowLooper.idleMainLooper();
            RecyclerView list = (RecyclerView) activity.findViewById(R.id.rvUserList);
            if (sizes[item - 9] >= 0) {
                assertEquals(sizes[item - 9], list.getAdapter().getItemCount());
            }
            // The queues show their service's last run.
            int summary = activity.findViewById(R.id.rlBulkOperationsSummary).getVisibility();
            // Only menu items 14 and 17 show the bulk-operations summary; every other list hides
            // it.
            assertEquals(item == 14 || item == 17 ? View.VISIBLE : View.GONE, summary);
        }
    }
}
