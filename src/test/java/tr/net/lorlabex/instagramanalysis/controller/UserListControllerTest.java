/*
 * Uses the relation lists as a person would after login. Each test starts on the
 * not-following-back list opened in setUp, selects rows or opens the bulk-operation popup, and
 * answers the confirm dialog. It then checks the server's follows, the result dialog, the
 * white-list history in AnalysisDatabase, or the follow queue. The activity and list fields are
 * set again before every test, and adapter() reads the list's current adapter on each call.
 */
package tr.net.lorlabex.instagramanalysis.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.support.v7.widget.RecyclerView;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.TextView;

import com.mts.unf.R;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import tr.net.lorlabex.instagramanalysis.Browser;
import tr.net.lorlabex.instagramanalysis.StandIn;
import tr.net.lorlabex.instagramanalysis.Screens;
import tr.net.lorlabex.instagramanalysis.activity.MaterialActivity;
import tr.net.lorlabex.instagramanalysis.adapter.BaseUserAdapter;
import tr.net.lorlabex.instagramanalysis.database.AnalysisDatabase;
import tr.net.lorlabex.instagramanalysis.fragment.BulkOperationDialog;
import tr.net.lorlabex.instagramanalysis.fragment.FollowQueueTest;
import tr.net.lorlabex.instagramanalysis.fragment.UserActionResultDialog;

/** Relation lists with their per-user and bulk actions, as a person uses them. */
@RunWith(RobolectricTestRunner.class)
public class UserListControllerTest {

    @Rule
    public final StandIn standIn = new StandIn();
    private MaterialActivity activity;
    private RecyclerView list;

    /**
     * Logs in and opens the not-following-back list; every test below relies on it showing the ten
     * one-sided follows, 1001 to 1010.
     */
    @Before
    public void setUp() throws Exception {
        activity = Screens.logIn();
        // The "not following back" card.
        activity.findViewById(R.id.cvHomeFollowsNotFollowedBy).performClick();
        ShadowLooper.idleMainLooper();
        list = (RecyclerView) activity.findViewById(R.id.rvUserList);
    }


    /**
     * Casts whatever adapter the list holds at the moment of the call instead of keeping one, so a
     * test sees the adapter in place after a search or a menu click.
     */
    private BaseUserAdapter<?> adapter() {
        return (BaseUserAdapter<?>) list.getAdapter();
    }

    @Test
    public void notFollowingBackListsTheOneSidedFollowsAndUnfollowsTheChosen() throws Exception {
        // Collects the shown pks into a set, so the comparison ignores the order of the rows.
        Set<String> shown = new HashSet<>();
        for (int i = 0; i < adapter().getItemCount(); i++) {
            shown.add(adapter().getItem(i).getPk());
        }
        Set<String> oneSided = new HashSet<>();
        for (int pk = 1001; pk <= 1010; pk++) {
            oneSided.add(String.valueOf(pk));
        }
        assertEquals(oneSided, shown);

        String first = adapter().getItem(0).getPk();
        String second = adapter().getItem(1).getPk();
        // Rows 0 and 1 of the RecyclerView are taken to be adapter items 0 and 1, which holds
        // while the list has not been scrolled.
        list.getChildAt(0).performClick();
        list.getChildAt(1).performClick();
        activity.findViewById(R.id.btnUserListAction).performClick();
        Screens.choose(activity.getString(R.string.unfollowAction));
        Screens.confirm();
        Browser.settle();

        // Both unfollows reached the server, and the result dialog lists one row for each user
        // acted on, 2 in all.
        assertFalse(standIn.server().follows("1000", first));
        assertFalse(standIn.server().follows("1000", second));
        UserActionResultDialog result = (UserActionResultDialog) activity.getFragmentManager()
                .findFragmentByTag("USER_ACTION_RESULT_FRAGMENT");
        RecyclerView rows = (RecyclerView) result.getView().findViewById(R.id.rvUserActionList);
        assertEquals(2, rows.getAdapter().getItemCount());
    }

    @Test
    public void bulkWhiteListAddsTheChosenRange() throws Exception {
        activity.findViewById(R.id.btnUserListBulkOperation).performClick();
        Screens.choose(activity.getString(R.string.addToWhiteListAll));
        BulkOperationDialog dialog = (BulkOperationDialog) activity.getFragmentManager()
                .findFragmentByTag("BULK_OPERATION_RESULT_FRAGMENT");
        ((SeekBar) dialog.getView().findViewById(R.id.sbUntil)).setProgress(4);
        assertEquals("4", ((TextView) dialog.getView().findViewById(R.id.tvUntilSeekBarProgress)).getText().toString());
        dialog.getView().findViewById(R.id.btnBulkAction).performClick();
        ShadowLooper.idleMainLooper();
        Screens.confirm();

        // The message carries the count, 4, and the database's white-list history for account 1000
        // holds the same 4 users.
        assertEquals(activity.getString(R.string.bulkAddedToWhiteList, 4), Screens.latestMessage());
        AnalysisDatabase database = AnalysisDatabase.getInstance(activity);
        assertEquals(4, database.countHistoryUsers("1000", "white-list", 1));
        // An empty search refreshes the rows before the first row's white-list flag is read.
        adapter().setSearchText("");
        assertTrue(adapter().getItem(0).isInWhiteList());

        // Taking them off again leaves another account's white list as it is.
        database.updateHistoryEntries("2000", Arrays.asList("1001", "1002", "1003", "1004", "1005", "1006", "1007", "1008", "1009", "1010"),
                new ArrayList<String>(), "white-list");
        // Account 2000 was given entries for the same ten pks first, so this removal must touch
        // only account 1000's white list.
        activity.findViewById(R.id.btnUserListBulkOperation).performClick();
        Screens.choose(activity.getString(R.string.removeFromWhiteListAll));
        dialog = (BulkOperationDialog) activity.getFragmentManager().findFragmentByTag("BULK_OPERATION_RESULT_FRAGMENT");
        ((CheckBox) dialog.getView().findViewById(R.id.cbUnfollowAll)).setChecked(true);
        // With the box checked, the removal covers the whole list instead of a seek-bar range:
        // 1000 ends with none, and 2000 keeps all ten.
        dialog.getView().findViewById(R.id.btnBulkAction).performClick();
        ShadowLooper.idleMainLooper();
        Screens.confirm();
        assertEquals(0, database.countHistoryUsers("1000", "white-list", 1));
        for (int pk = 1001; pk <= 1010; pk++) {
            assertTrue(database.isInHistory("2000", String.valueOf(pk), "white-list"));
        }
    }

    @Test
    public void followAllOnAllFollowersQueuesTheOnesNotFollowedBack() throws Exception {
        // Menu item 16 opens all followers.
        shadowOf(activity).clickMenuItem(16);
        ShadowLooper.idleMainLooper();
        // Follow-all runs over the all-followers list with the whole-list box checked.
        activity.findViewById(R.id.btnUserListBulkOperation).performClick();
        Screens.choose(activity.getString(R.string.followAllAction));
        BulkOperationDialog dialog = (BulkOperationDialog) activity.getFragmentManager()
                .findFragmentByTag("BULK_OPERATION_RESULT_FRAGMENT");
        ((CheckBox) dialog.getView().findViewById(R.id.cbUnfollowAll)).setChecked(true);
        dialog.getView().findViewById(R.id.btnBulkAction).performClick();
        ShadowLooper.idleMainLooper();
        Screens.confirm();

        // Of the 20 followers, only 1021 to 1030 are queued, the ten the account does not follow
        // yet; the mutual followers 1011 to 1020 are left out.
        assertEquals(FollowQueueTest.pks("1021", "1022", "1023", "1024", "1025", "1026", "1027", "1028", "1029", "1030"),
                FollowQueueTest.queue(activity));
    }

    @Test
    public void actingWithNobodySelectedAsksForASelection() {
        // A new search drops the selection made in the list before it.
        list.getChildAt(0).performClick();
        adapter().setSearchText("");
        // Because the search dropped the selection, the unfollow action shows a dialog asking for
        // a selection instead of acting.
        activity.findViewById(R.id.btnUserListAction).performClick();
        Screens.choose(activity.getString(R.string.unfollowAction));

        assertEquals(activity.getString(R.string.selectAtLeastOneUser), Screens.latestMessage());
    }
}
