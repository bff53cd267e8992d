/*
 * Drives each background component directly under Robolectric, using the InstagramServer that the
 * StandIn rule provides. Each test then checks three things: the server's follow edges, the
 * AnalysisDatabase rows and the notifications that were posted. Every test starts logged in as
 * account 1000, with the running-process list emptied. Each service start is followed by
 * Browser.settle(), so the service's work is finished before the assertions run.
 */
package tr.net.lorlabex.instagramanalysis.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import tr.net.lorlabex.instagramanalysis.Browser;
import tr.net.lorlabex.instagramanalysis.StandIn;
import tr.net.lorlabex.instagramanalysis.Screens;
import tr.net.lorlabex.instagramanalysis.controller.FollowActions;
import tr.net.lorlabex.instagramanalysis.database.AnalysisDatabase;
import tr.net.lorlabex.instagramanalysis.receiver.BootCompletedReceiver;
import tr.net.lorlabex.instagramanalysis.util.ApiUtils;
import tr.net.lorlabex.instagramanalysis.util.AppPreferences;

/** The background services, the boot receiver and push messages. */
@RunWith(RobolectricTestRunner.class)
public class ServicesTest {

    /**
     * Supplies the server that the tests seed with setFollows(follower, followee, on) and read
     * back with follows(follower, followee).
     */
    @Rule
    public final StandIn standIn = new StandIn();
    private Context context;
    private AnalysisDatabase database;

    @Before
    public void setUp() throws Exception {
        Screens.logIn();
        context = RuntimeEnvironment.getApplication();
        // Uses the shared database instance, so rows the tests write here are the rows the
        // services read.
        database = AnalysisDatabase.getInstance(context);
        // The app goes to the background, where the services do their work.
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        shadowOf(manager).setProcesses(Collections.<ActivityManager.RunningAppProcessInfo>emptyList());
    }


    /**
     * Collects the EXTRA_TITLE of every notification the shadow NotificationManager holds;
     * String.valueOf turns a missing title into the text "null" instead of failing.
     */
    private List<String> notificationTitles() {
        List<String> titles = new ArrayList<>();
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification notification : shadowOf(manager).getAllNotifications()) {
            titles.add(String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TITLE)));
        }
        return titles;
    }

    @Test
    public void bulkServiceUnfollowsTheQueuedUsers() throws Exception {
        // Queues users 1001 to 1003 of account 1000 for unfollowing; 1004 is not queued, so it
        // must still be followed after the run.
        database.updateHistoryEntries("1000", Arrays.asList("1001", "1002", "1003"), new ArrayList<String>(), "waiting-to-be-unfollowed");

        // startCommand(0, 1) passes flags 0 and start id 1, as for a first start.
        Robolectric.buildService(BulkOperationsService.class).create().startCommand(0, 1);
        Browser.settle();

        assertFalse(standIn.server().follows("1000", "1001"));
        assertFalse(standIn.server().follows("1000", "1002"));
        assertFalse(standIn.server().follows("1000", "1003"));
        assertTrue(standIn.server().follows("1000", "1004"));
        // The queue must be empty once all three users have been unfollowed.
        assertEquals(0, database.countHistoryUsers("1000", "waiting-to-be-unfollowed", 1));
        assertTrue(notificationTitles().contains("3 users unfollowed"));
    }

    @Test
    public void lostFollowersAreNotified() throws Exception {
        // Followers 1011 and 1012 drop their edge to 1000, so the service's pass finds two lost
        // followers.
        standIn.server().setFollows("1011", "1000", false);
        standIn.server().setFollows("1012", "1000", false);

        runUnfollowersService();

        assertTrue(notificationTitles().contains("You lost 2 followers"));
        assertEquals(2, database.countHistoryUsers("1000", "followed-by", 0));
        // Without premium nobody is unfollowed back.
        assertTrue(standIn.server().follows("1000", "1011"));
    }

    @Test
    public void aFollowerLostAfterAPassThatOnlyGainedIsNotified() throws Exception {
        // In the first pass, 1000 only gains follower 1035, so no loss can be reported yet.
        standIn.server().setFollows("1035", "1000", true);
        runUnfollowersService();
        // An hour later, one follower leaves.
        AppPreferences.getInstance(context).setLastUnfollowServiceRunTime(null);
        standIn.server().setFollows("1011", "1000", false);

        runUnfollowersService();

        // The title counts only 1011, ignores the earlier gain of 1035, and keeps the plural
        // wording even for one.
        assertTrue(notificationTitles().contains("You lost 1 followers"));
    }

    /**
     * Creates a new unfollowers service, starts it once and waits for it to settle; each call uses
     * a fresh service instance.
     */
    private void runUnfollowersService() throws InterruptedException {
        Robolectric.buildService(UnfollowersNotificationService.class).create().startCommand(0, 1);
        Browser.settle();
    }

    @Test
    public void premiumAccountsUnfollowWhoLeftThem() throws Exception {
        // The two flags together put account 1000 in the premium auto-unfollow case, in which the
        // lost follower 1011 is unfollowed back.
        database.setCalculate("1000", true);
        database.setAutoUnfollowActive("1000", true);
        standIn.server().setFollows("1011", "1000", false);

        runUnfollowersService();

        assertFalse(standIn.server().follows("1000", "1011"));
        assertTrue(database.isInHistory("1000", "1011", "auto-unfollowed"));
    }

    @Test
    public void premiumAccountsGreetNewFollowers() throws Exception {
        database.setCalculate("1000", true);
        database.setUserParameter("1000", "MESSAGE_TO_FOLLOWERS", "true");
        // The activation date is the current timestamp, and MSG_TO_FOL_CONTENT is the text that is
        // sent.
        database.setUserParameter("1000", "MSG_TO_FOL_ACT_DATE", ApiUtils.currentTimestamp());
        database.setUserParameter("1000", "MSG_TO_FOL_CONTENT", "Welcome!");
        standIn.server().setFollows("1035", "1000", true);

        runUnfollowersService();

        List<String[]> messages = standIn.server().getMessages();
        assertEquals(1, messages.size());
        // Each recorded message is sender, recipient and text, so exactly one "Welcome!" went from
        // 1000 to 1035.
        assertEquals(Arrays.asList("1000", "1035", "Welcome!"), Arrays.asList(messages.get(0)));
    }

    @Test
    public void rateLimitedUpdateResumesFromItsCursor() throws Exception {
        // The second page of follows is refused, so the list stops with a cursor.
        standIn.server().setRequestsPerMinute(1);
        // With one request per minute allowed, fetchList returns 0 and a follows rate limit is
        // stored for account 1000.
        FollowActions actions = new FollowActions(database.loadUser("1000"), context, true);
        assertEquals(0, actions.fetchList("follows"));
        assertTrue(database.getFollowsUpdateRateLimit("1000"));
        // 1030 is added after the limit was hit, and the limit is then raised, so 1030 appears
        // only if the resumed run reads the server again.
        standIn.server().setFollows("1000", "1030", true);
        standIn.server().setRequestsPerMinute(600);
        // A running flag left by a process that was killed mid-run.
        AppPreferences.getInstance(context).setApiRateLimitServiceRunning(true);

        Robolectric.buildService(ApiRateLimitExceedService.class).create().startCommand(0, 1);
        Browser.settle();

        assertFalse(database.getFollowsUpdateRateLimit("1000"));
        // Account 1000 follows 20 users on the server, plus 1030 added above, which gives 21 rows
        // in its follows table.
        assertEquals(21, database.countRowsInTable("CUR_FOLLOWS_USER_LISTS_1000"));
        assertTrue(database.isInUserList("1000", "1030", "follows"));
    }

    @Test
    public void pushMessageWithALinkOpensIt() {
        // The data map carries the link, and the notification's title "News" is the one
        // notificationTitles must report.
        RemoteMessage message = new RemoteMessage("announcements", Collections.singletonMap("link", "https://example.org/news"),
                new RemoteMessage.Notification("News", "Read the news"));

        InstagramFirebaseMessagingService service = Robolectric.buildService(InstagramFirebaseMessagingService.class).create().get();
        service.onMessageReceived(message);

        // A message with a link opens it at once as an ACTION_VIEW activity, which the Application
        // shadow records.
        Intent opened = shadowOf((Application) context).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://example.org/news", opened.getDataString());
        assertTrue(notificationTitles().contains("News"));
        // A later message's notification opens its own target.
        service.onMessageReceived(new RemoteMessage("announcements", Collections.singletonMap("package_name", "org.example.app"),
                new RemoteMessage.Notification("App", "Try the app")));
        // Entry 0 is taken as the newest notification; its content intent must carry the second
        // message's package_name extra.
        Notification latest = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
        // getSavedIntent returns the Intent wrapped by the notification's PendingIntent.
        assertEquals("org.example.app", shadowOf(latest.contentIntent).getSavedIntent().getStringExtra("package_name"));
    }

    @Test
    public void bootStartsTheServices() {
        new BootCompletedReceiver().onReceive(context, new Intent(Intent.ACTION_BOOT_COMPLETED));

        List<String> started = new ArrayList<>();
        // Drains every service start the receiver queued; getNextStartedService returns null once
        // none remain, which ends the loop.
        for (Intent service; (service = shadowOf((Application) context).getNextStartedService()) != null; ) {
            started.add(service.getComponent().getClassName());
        }
        assertTrue(started.contains(UnfollowersNotificationService.class.getName()));
        assertTrue(started.contains(BulkOperationsService.class.getName()));
    }
}
