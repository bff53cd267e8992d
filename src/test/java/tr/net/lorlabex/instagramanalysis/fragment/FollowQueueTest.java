/*
 * Checks the ways the app finds users to queue for following: a listed user's followers, a keyword
 * search, a hashtag and a place. Each test reads back the to-be-followed queue from
 * AnalysisDatabase through queue(). The tests log in first, open a finder screen by menu item id,
 * type a keyword and press its button, then wait with Browser.settle for the search to end. queue
 * and pks are public static so that other tests can compare the same queue as sets of pks.
 */
package tr.net.lorlabex.instagramanalysis.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.widget.CheckBox;
import android.widget.EditText;

import com.mts.unf.R;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import tr.net.lorlabex.instagramanalysis.Browser;
import tr.net.lorlabex.instagramanalysis.StandIn;
import tr.net.lorlabex.instagramanalysis.Screens;
import tr.net.lorlabex.instagramanalysis.activity.MaterialActivity;
import tr.net.lorlabex.instagramanalysis.adapter.BaseUserAdapter;
import tr.net.lorlabex.instagramanalysis.database.AnalysisDatabase;
import tr.net.lorlabex.instagramanalysis.entitygson.User;

/** Finding users to follow: each finder fills the to-be-followed queue from the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class FollowQueueTest {

    @Rule
    public final StandIn standIn = new StandIn();
    private MaterialActivity activity;

    @Before
    public void setUp() throws Exception {
        activity = Screens.logIn();
    }


    /** The users the account's to-be-followed queue holds. */
    public static Set<String> queue(Context context) {
        // Gathers the pks of account 1000's waiting-to-be-followed users into a set, so order and
        // duplicates do not affect comparisons.
        Set<String> pks = new HashSet<>();
        for (User user : AnalysisDatabase.getInstance(context).loadBulkWaitingUsers("1000", "waiting-to-be-followed",
                Integer.MAX_VALUE, 100, false, "", false)) {
            pks.add(user.getPk());
        }
        return pks;
    }

    /**
     * Builds an expected set to compare with queue(); repeated pks collapse into one.
     */
    public static Set<String> pks(String... pks) {
        return new HashSet<>(Arrays.asList(pks));
    }

    // Opens a screen of the action bar menu: 5 search, 6 hashtag, 7 location.
    private void open(int screen) {
        shadowOf(activity).clickMenuItem(screen);
        ShadowLooper.idleMainLooper();
    }

    private void follow(String keyword, int button) throws InterruptedException {
        // btnSearchFollow uses the search field, and any other button uses the location field that
        // the hashtag and place screens share.
        EditText input = (EditText) activity.findViewById(button == R.id.btnSearchFollow ? R.id.etSearchKeyword : R.id.etLocationKeyword);
        input.setText(keyword);
        activity.findViewById(button).performClick();
        Browser.settle();
    }

    @Test
    public void followersOfAListedUserAreQueued() throws Exception {
        activity.findViewById(R.id.cvHomeFans).performClick();
        ShadowLooper.idleMainLooper();
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.rvUserList);
        BaseUserAdapter<?> adapter = (BaseUserAdapter<?>) list.getAdapter();
        int row = 0;
        // Walks the adapter until it finds 1021; the loop has no upper bound, so 1021 must be in
        // the fans list.
        while (!adapter.getItem(row).getPk().equals("1021")) {
            row++;
        }
        // Scrolls first because findViewHolderForAdapterPosition returns null for a row that has
        // not been laid out.
        list.scrollToPosition(row);
        ShadowLooper.idleMainLooper();
        list.findViewHolderForAdapterPosition(row).itemView.performClick();
        // Closed before the user's counts arrive, the dialog lets the answer go.
        List<Throwable> crashes = new ArrayList<>();
        // Sends exceptions from any thread into crashes, so a late answer that reaches the closed
        // dialog shows up here instead of passing unseen.
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        // Opening and dismissing the dialog while holding the server's lock is what keeps the
        // user's counts from arriving before the dismiss.
        synchronized (standIn.server()) {
            activity.findViewById(R.id.btnUserListBulkOperation).performClick();
            Screens.choose(activity.getString(R.string.followAllOfUsersFollowers));
            ((BulkFollowDialog) activity.getFragmentManager().findFragmentByTag("BULK_FOLLOW_FRAGMENT")).dismiss();
            ShadowLooper.idleMainLooper();
        }
        Browser.settle();
        // The earlier handler is restored before the assertion, so later code sees the usual
        // handler again.
        Thread.setDefaultUncaughtExceptionHandler(handler);
        assertTrue(crashes.isEmpty());
        // On the second run the dialog stays open, the follow-all box is checked, and the action
        // is confirmed.
        activity.findViewById(R.id.btnUserListBulkOperation).performClick();
        Screens.choose(activity.getString(R.string.followAllOfUsersFollowers));
        Browser.settle();
        BulkFollowDialog dialog = (BulkFollowDialog) activity.getFragmentManager().findFragmentByTag("BULK_FOLLOW_FRAGMENT");
        ((CheckBox) dialog.getView().findViewById(R.id.cbFollowAll)).setChecked(true);
        dialog.getView().findViewById(R.id.btnBulkFollowAction).performClick();
        ShadowLooper.idleMainLooper();
        Screens.confirm();
        Browser.settle();

        assertEquals(pks("1022", "1023", "1024", "1025", "1026", "1027", "1028"), queue(activity));
    }

    @Test
    public void usersFoundByAKeywordAreQueued() throws Exception {
        // Menu item 5 is the search screen, and the keyword private yields 1031 and 1032 in the
        // queue.
        open(5);
        follow("private", R.id.btnSearchFollow);

        assertEquals(pks("1031", "1032"), queue(activity));
        // A refused search ends at once.
        standIn.server().setRequestsPerMinute(0);
        // At zero requests per minute the search is refused, and the toast reports 0 users added.
        follow("private", R.id.btnSearchFollow);
        assertEquals(activity.getString(R.string.bulkAddedToBeFollowedList, 0), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void ownersOfAHashtagsPostsAreQueued() throws Exception {
        open(6);
        follow("sunset", R.id.btnLocationFollow);

        assertEquals(pks("1034", "1035", "1036"), queue(activity));
        // A refused page ends the search at once.
        standIn.server().setRequestsPerMinute(0);
        // The same limit on the hashtag screen also ends the search with 0 added.
        follow("sunset", R.id.btnLocationFollow);
        assertEquals(activity.getString(R.string.bulkAddedToBeFollowedList, 0), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void ownersOfAPlacesPostsAreQueued() throws Exception {
        open(7);
        // The place screen shares the location field and button, and harbour yields only 1034 and
        // 1036.
        follow("harbour", R.id.btnLocationFollow);

        assertEquals(pks("1034", "1036"), queue(activity));
    }

    @Test
    public void anEmptyKeywordAsksForOneAndQueuesNobody() throws Exception {
        open(6);
        // An empty keyword shows a toast naming the hashtag screen and leaves the queue empty.
        follow("", R.id.btnLocationFollow);

        assertEquals(activity.getString(R.string.locationSearchEnterOneCharacter, activity.getString(R.string.hashtag)),
                ShadowToast.getTextOfLatestToast());
        assertTrue(queue(activity).isEmpty());
    }
}
