/*
 * Runs a periodic background pass that refreshes each session user's follows and followed-by
 * lists, checks how many followers were lost, and reports the result in a notification.
 * onStartCommand starts a worker thread and calls stopSelf at once; onDestroy then sets an alarm
 * 20 minutes ahead, while the pass itself only proceeds if at least 57 minutes have passed since
 * the last successful run. For each eligible user the thread fetches and stores both lists,
 * compares them, confirms the loss through verifyFollowedByCount, may unfollow pending users
 * through autoUnfollowUsers, sends direct messages and follow requests when the user's parameters
 * enable them, and then refreshes the stored totals. Text lines collected per user feed
 * showNotification, which posts one inbox-style notification per user.
 */
package tr.net.lorlabex.instagramanalysis.service;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v4.content.IntentCompat;
import android.support.v7.app.NotificationCompat;

import com.mts.unf.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import tr.net.lorlabex.instagramanalysis.activity.MaterialActivity;
import tr.net.lorlabex.instagramanalysis.database.AnalysisDatabase;
import tr.net.lorlabex.instagramanalysis.entity.ListDifference;
import tr.net.lorlabex.instagramanalysis.entity.UserEntry;
import tr.net.lorlabex.instagramanalysis.entity.EngagementCounts;
import tr.net.lorlabex.instagramanalysis.entitygson.User;
import tr.net.lorlabex.instagramanalysis.controller.FollowActions;
import tr.net.lorlabex.instagramanalysis.util.ApiRequester;
import tr.net.lorlabex.instagramanalysis.util.ApiUtils;
import tr.net.lorlabex.instagramanalysis.util.AppPreferences;

public class UnfollowersNotificationService extends Service {

    private Handler handler;
    /**
     * Assigned on the worker thread before any helper runs; sendFollowNotifications,
     * sendFollowerMessages, verifyFollowedByCount and autoUnfollowUsers all read it, so they may
     * only be called from inside that run.
     */
    private AnalysisDatabase database;

    /**
     * Returns START_NOT_STICKY right after starting the thread, so the system does not restart the
     * service; the next run comes only from the alarm that onDestroy sets.
     */
    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        final AppPreferences prefs = AppPreferences.getInstance(this);
        handler = new Handler();
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                database = AnalysisDatabase.getInstance(UnfollowersNotificationService.this);
                List<User> users = database.loadSessionUsers();
                // A null stored time means no run has succeeded yet. Example: last success at
                // 10:00 and the alarm fires at 10:40, so 40 < 57 and nothing happens; at 11:00 the
                // gap is 60 and the pass runs.
                boolean shouldRun = !users.isEmpty() && (prefs.getLastUnfollowServiceRunTime() == null ||
                        ApiUtils.minutesBetween(ApiUtils.parseDate(prefs.getLastUnfollowServiceRunTime()), new Date()) >= 57);
                if (shouldRun) {
                    // Set once at least one user's two lists were fetched; if none were, no time
                    // is stored and the next alarm tries again without the 57-minute wait.
                    boolean success = false;
                    for (User user : users) {
                        // Collects this user's notification lines, filled by the branches below
                        // and by autoUnfollowUsers.
                        List<String> unfollowedUsernames = new ArrayList<>();
                        boolean hasAllListTables = database.hasAllListTables(user.getPk());
                        boolean foreground = isAppInForeground();
                        // Users lacking a list table, users who have not completed a first login,
                        // or any user while the app is in the foreground are skipped entirely and
                        // get no notification.
                        if (hasAllListTables && !foreground && user.isFirstLoginMade()) {
                            FollowActions followActions = new FollowActions(user, UnfollowersNotificationService.this, true);
                            boolean missingFollowedBys = false;
                            int missingFollowedByCount = 0, autoUnfollowedCount = 0;
                            try {
                                int followsListId = followActions.fetchList("follows");
                                int followedByListId = followActions.fetchList("followed-by");
                                // Only a result of 1 from both fetches goes on to storing and
                                // comparing; any other result skips straight to cleanUp.
                                if (followsListId == 1 && followedByListId == 1) {
                                    followActions.storeLists();
                                    // Prepares the user's tables when the FIRST_LOGIN_MADE flag is
                                    // not set, so the comparisons below have tables to work on.
                                    if (!database.getUserFlag(user.getPk(), "FIRST_LOGIN_MADE"))
                                        database.prepareUserTables(user.getPk());
                                    followActions.compareFollows();
                                    followActions.compareFollowedBys();
                                    ListDifference followedByCount = database.loadListDifference(user.getPk(),
                                            "followed-by");
                                    // A positive lost-follower count takes this branch; a null
                                    // difference, a null count or zero goes to the else branch
                                    // below.
                                    if (followedByCount != null && followedByCount.getCount() != null && followedByCount.getCount() > 0) {
                                        // When the check fails, nothing is reported for the loss
                                        // and missingFollowedBys stays false.
                                        if (!verifyFollowedByCount(user, followedByCount.getCount())) {
                                            // Lost followed by detection failed.
                                        } else {
                                            // When auto-unfollow is off, two lines are added: the
                                            // lost count and a notice that auto-unfollow is not
                                            // active.
                                            if (user.isCalculate() && user.isAutoUnfollowActive() &&
                                                    user.getAutoUnfollowActivateDate() != null) {
                                                List<UserEntry> userEntries = database.loadPendingUsers(user.getPk(),
                                                        user.getAutoUnfollowActivateDate());
                                                autoUnfollowedCount += autoUnfollowUsers(unfollowedUsernames, user, followedByCount, userEntries);
                                            } else {
                                                unfollowedUsernames.add("@" + user.getUsername() + ": " +
                                                        followedByCount.getCount() + " " + getString(R.string.lostFollowedBy));
                                                unfollowedUsernames.add(getString(R.string.autoUnfollowNotActivated));
                                            }
                                            // Only a verified count reaches this line, so the
                                            // notification title never shows an unverified loss.
                                            missingFollowedByCount += followedByCount.getCount();
                                            missingFollowedBys = true;
                                        }
                                    } else {
                                        // With no lost followers, auto-unfollow still works
                                        // through pending entries, but only if there are any, so
                                        // an empty list adds no notification lines.
                                        if (user.isCalculate() && user.isAutoUnfollowActive() &&
                                                user.getAutoUnfollowActivateDate() != null) {
                                            List<UserEntry> userEntries = database.loadPendingUsers(user.getPk(),
                                                    user.getAutoUnfollowActivateDate());
                                            if (userEntries.size() > 0)
                                                autoUnfollowedCount += autoUnfollowUsers(unfollowedUsernames, user, followedByCount, userEntries);
                                        }
                                    }
                                    // Messages and follows run after both comparisons and before
                                    // refresh, so they work from this pass's comparison results.
                                    sendFollowerMessages(user);
                                    sendFollowNotifications(user);
                                    // The next pass compares with this one's totals.
                                    followActions.refresh();
                                    success = true;
                                }
                                // Runs after a failed fetch as well, but not when an exception is
                                // thrown earlier in the try block.
                                followActions.cleanUp();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            // Runs even after an exception, so lines and counts gathered before
                            // the failure can still be shown.
                            if (database.getShowLostFollowedBysNotif(user.getPk())) {
                                showNotification(user.getPk(), missingFollowedBys, missingFollowedByCount, autoUnfollowedCount, unfollowedUsernames);
                            }
                        }
                    }
                    // The stored time that the 57-minute gate above reads.
                    if (success) prefs.setLastUnfollowServiceRunTime(ApiUtils.currentTimestamp());
                }
            }
        });
        thread.start();
        // Stopping right away triggers onDestroy, which schedules the next start while the thread
        // keeps working.
        stopSelf();
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Every destroy, including the one caused by stopSelf, cancels the alarm that uses the
        // same request code and intent, then sets a new one 20 minutes ahead that wakes the
        // device.
        AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
        long unfollowServiceTriggerTime = System.currentTimeMillis() + 20 * 60000L;
        PendingIntent unfollowServicePendingIntent =
                PendingIntent.getService(UnfollowersNotificationService.this, 1258312, new Intent(UnfollowersNotificationService.this,
                        UnfollowersNotificationService.class), 0);
        alarmManager.cancel(unfollowServicePendingIntent);
        alarmManager.set(AlarmManager.RTC_WAKEUP, unfollowServiceTriggerTime, unfollowServicePendingIntent);
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void sendFollowNotifications(User user) {
        if (user.isCalculate()) {
            // The parameter is stored as text; null or any value other than "true" (case ignored)
            // leaves the feature off.
            String followNewFollowersOn = database.getParameter(user.getPk(), "FOLLOW_NEW_FOLLOWERS");
            boolean followNewFollowers = followNewFollowersOn != null && Boolean.valueOf(followNewFollowersOn);
            if (followNewFollowers) {
                try {
                    // Any exception while parsing the date or loading the IDs reaches the outer
                    // catch and skips every follow request for this user.
                    Date followNewFollowersActivateDate = ApiUtils.parseDate(database.getParameter(user.getPk(),
                            "FOLLOW_NEW_FLW_ACT_DATE"));
                    List<String> userIds = database.loadUnfollowCandidates(user.getPk(), followNewFollowersActivateDate);
                    ApiRequester apiRequester = new ApiRequester();
                    for (String userId : userIds) {
                        // Each request has its own try, so one failing ID does not stop the rest.
                        try {
                            apiRequester.friendshipAction(
                                    UnfollowersNotificationService.this,
                                    user,
                                    userId,
                                    "follow");
                        } catch (Exception e1) {
                            e1.printStackTrace();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private void sendFollowerMessages(User user) {
        if (user.isCalculate()) {
            String messageToFollowersOn = database.getParameter(user.getPk(), "MESSAGE_TO_FOLLOWERS");
            boolean messageToFollowers = messageToFollowersOn != null && Boolean.valueOf(messageToFollowersOn);
            if (messageToFollowers) {
                // Only messages to IDs returned for this activation date and not yet saved as sent
                // are attempted.
                String messageToFollowerActivateDateStr = database.getParameter(user.getPk(), "MSG_TO_FOL_ACT_DATE");
                try {
                    Date messageToFollowersActivateDate = ApiUtils.parseDate(messageToFollowerActivateDateStr);
                    String messageContent = database.getParameter(user.getPk(), "MSG_TO_FOL_CONTENT");
                    List<String> userIds = database.loadUnsentMessageIds(user.getPk(), messageToFollowersActivateDate);
                    ApiRequester apiRequester = new ApiRequester();
                    for (String userId : userIds) {
                        try {
                            apiRequester.sendDirectMessage(
                                    UnfollowersNotificationService.this,
                                    user,
                                    userId,
                                    messageContent);
                            // Recorded only after sendDirectMessage returns without throwing, so a
                            // failed send is never marked as sent.
                            database.saveSentMessage(user.getPk(), userId);
                        } catch (Exception e1) {
                            e1.printStackTrace();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Accepts a lost-follower count only if the current list is non-empty, current + count equals
     * getFollowedBys() of the stored totals, and the loss is small. Example: getFollowedBys() 200,
     * current 180, count 20 passes (20 <= 30). At 10 or fewer, at most 2 may be lost. On success
     * the stored counts are moved by -count.
     */
    private boolean verifyFollowedByCount(User user, int count) {
        boolean verified = true;
        // The live follower count for the check is the number of rows in the user's current
        // followed-by table.
        int curFollowedByCount = database.countRowsInTable("CUR_FOLLOWED_BYS_USER_LISTS_" + user.getPk());
        verified = verified && curFollowedByCount != 0;
        EngagementCounts userTotals = database.loadTotals(user.getPk());
        // The stored total must equal current plus lost exactly. Example: stored 200, current 185,
        // count 20 gives 205, which is not 200, so the check fails.
        verified = verified && curFollowedByCount + count == userTotals.getFollowedBys();
        if (userTotals.getFollowedBys() > 10) {
            // The cast truncates: a stored total of 19 gives (int) 2.85 = 2 allowed losses.
            verified = verified && count <= (int) (userTotals.getFollowedBys() * 0.15);
        } else {
            verified = verified && count <= 2;
        }
        if (verified)
            database.updateFollowedByCounts(user.getPk(), curFollowedByCount, -count);
        return verified;
    }

    private void showNotification(String pk, boolean missingFollowedBys, int missingFollowedByCount, int autoUnfollowedCount, List<String> unfollowedUsernames) {
        // Nothing is posted unless a verified loss exists or at least one user was
        // auto-unfollowed.
        if (missingFollowedBys || autoUnfollowedCount > 0) {
            android.support.v7.app.NotificationCompat.Builder mBuilder =
                    new android.support.v7.app.NotificationCompat.Builder(this);
            mBuilder.setSmallIcon(R.drawable.followers_analyzer);
            // A verified loss sets the title to the lost count; otherwise the title says
            // auto-unfollow resumed and the text gives how many were unfollowed.
            if (missingFollowedBys) {
                mBuilder.setContentTitle(getString(R.string.youHaveLostFollowedBysTitle, missingFollowedByCount));
                if (autoUnfollowedCount > 0) {
                    mBuilder.setContentText(getString(R.string.autoUnfollowed, autoUnfollowedCount));
                } else
                    mBuilder.setContentText(getString(R.string.youHaveLostFollowedBys));
            } else {
                mBuilder.setContentTitle(getString(R.string.autoUnfollowResumed));
                mBuilder.setContentText(getString(R.string.autoUnfollowed, autoUnfollowedCount));
            }
            mBuilder.setDefaults(Notification.DEFAULT_ALL);
            mBuilder.setAutoCancel(true);
            // Gives each pk a stable ID, so a newer notification for the same user replaces the
            // older one. Example: pk 4000000000 % 2147483647 = 1852516353, halved to 926258176,
            // plus 12329 gives 926270505. A pk that is not numeric makes parseLong throw.
            int notifId = (int) (Long.parseLong(pk) % Integer.MAX_VALUE / 2) + 12329;
            postNotification(unfollowedUsernames, mBuilder, notifId);
        }
    }

    /**
     * Adds each collected line as one inbox line; tapping the notification opens MaterialActivity
     * in a new task that replaces the existing one.
     */
    private void postNotification(List<String> unfollowedUsernames, android.support.v7.app.NotificationCompat.Builder mBuilder, int notifId) {
        android.support.v4.app.NotificationCompat.InboxStyle inboxStyle =
                new android.support.v4.app.NotificationCompat.InboxStyle();
        for (String log : unfollowedUsernames) {
            inboxStyle.addLine(log);
        }
        mBuilder.setStyle(inboxStyle);
        Intent intent = new Intent(getApplicationContext(), MaterialActivity.class);
        Intent resultIntent = IntentCompat.makeRestartActivityTask(intent.getComponent());
        PendingIntent contentIntent = PendingIntent.getActivity(getApplicationContext(), 0, resultIntent, 0);
        mBuilder.setContentIntent(contentIntent);
        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(notifId, mBuilder.build());
    }

    /**
     * Returns how many unfollows succeeded and appends a headline plus a summary line to the
     * caller's list.
     */
    private int autoUnfollowUsers(List<String> unfollowedUsernames, User user, ListDifference lostFbs, List<UserEntry> userEntries) {
        int autoUnfollowedCount = 0;
        StringBuilder autoUnfollowedNames = new StringBuilder();
        List<String> unfollowedIds = new ArrayList<>();
        for (int i = 0; i < userEntries.size(); i++) {
            UserEntry userEntry = userEntries.get(i);
            // Entries whose unfollow returns false are not counted, not named and not written to
            // history.
            boolean unfollowUser = ApiUtils.unfollowUser(UnfollowersNotificationService.this, user, userEntry.getId());
            if (unfollowUser) {
                autoUnfollowedCount++;
                // Commas go between the names of users actually unfollowed.
                if (autoUnfollowedNames.length() > 0) autoUnfollowedNames.append(",");
                autoUnfollowedNames.append(userEntry.getName());
                unfollowedIds.add(userEntry.getId());
            }
        }
        // Only successful IDs are marked "auto-unfollowed" in the history, together with an empty
        // second list.
        if (unfollowedIds.size() > 0)
            database.updateHistoryEntries(user.getPk(), unfollowedIds, new ArrayList<String>(),
                    "auto-unfollowed");
        // lostFbs can be null here when called from the no-loss branch, which yields the "resumed"
        // headline.
        if (lostFbs != null && lostFbs.getCount() != null && lostFbs.getCount() > 0) {
            unfollowedUsernames.add("@" + user.getUsername() + ": " +
                    lostFbs.getCount() + " " + getString(R.string.lostFollowedBy));
            addUnfollowSummary(unfollowedUsernames, autoUnfollowedCount, autoUnfollowedNames);
        } else {
            unfollowedUsernames.add("@" + user.getUsername() + ": " +
                    getString(R.string.autoUnfollowResumed));
            addUnfollowSummary(unfollowedUsernames, autoUnfollowedCount, autoUnfollowedNames);
        }
        return autoUnfollowedCount;
    }

    private void addUnfollowSummary(List<String> unfollowedUsernames, int autoUnfollowedCount, StringBuilder autoUnfollowedNames) {
        // Example: three users unfollowed gives a line with 3 and the names "a,b,c"; zero gives
        // the "nobody unfollowed" text.
        if (autoUnfollowedCount > 0) {
            unfollowedUsernames.add(getString(R.string.unfollowed, autoUnfollowedCount,
                    autoUnfollowedNames.toString()));
        } else {
            unfollowedUsernames.add(getString(R.string.nobodyUnfollowed));
        }
    }

    /**
     * True only if a process named exactly as the package has foreground importance; a null
     * process list counts as background.
     */
    private boolean isAppInForeground() {
        ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> l = am.getRunningAppProcesses();
        final String myPackage = getApplicationContext().getPackageName();
        if (l != null) {
            for (ActivityManager.RunningAppProcessInfo info : l) {
                if (info.processName.equals(myPackage) &&
                        info.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                    return true;
                }
            }
        }
        return false;
    }
}
