/*
 * Works through the queued bulk follow and unfollow actions for every session user on a worker
 * thread, and re-arms an alarm seven minutes after each stop. A running flag in AppPreferences
 * keeps workers from overlapping; updateSyncTimestamp clears that flag first when the newest
 * stored run is more than 30 minutes old. For each user, processUnfollows and processFollows run
 * only after both an interval setting and a postponement value from ApiUtils have elapsed. Each
 * then sends friendship actions for a bounded batch from its queue and ends the batch early on a
 * block or limit response. It then updates history, list tables and FollowActions, posts an
 * inbox-style summary, and stamps its run time.
 */
package tr.net.lorlabex.instagramanalysis.service;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v4.content.IntentCompat;
import android.support.v7.app.NotificationCompat;

import com.mts.unf.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import tr.net.lorlabex.instagramanalysis.activity.MaterialActivity;
import tr.net.lorlabex.instagramanalysis.database.AnalysisDatabase;
import tr.net.lorlabex.instagramanalysis.entitygson.User;
import tr.net.lorlabex.instagramanalysis.exception.ApiException;
import tr.net.lorlabex.instagramanalysis.exception.ChallengeException;
import tr.net.lorlabex.instagramanalysis.exception.TimeoutException;
import tr.net.lorlabex.instagramanalysis.controller.FollowActions;
import tr.net.lorlabex.instagramanalysis.util.ApiRequester;
import tr.net.lorlabex.instagramanalysis.util.ApiUtils;
import tr.net.lorlabex.instagramanalysis.util.AppPreferences;

public class BulkOperationsService extends Service {

    /**
     * Both fields are assigned in onStartCommand before the worker thread starts, and the process
     * methods and updateSyncTimestamp read them from that thread.
     */
    private AnalysisDatabase database;
    private AppPreferences preferences;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        this.database = AnalysisDatabase.getInstance(this);
        this.preferences = AppPreferences.getInstance(this);

        new Thread(new Runnable() {
            @Override
            public void run() {
                // This runs before the flag is read, so a flag left set by a killed worker is
                // cleared first and this run can proceed.
                updateSyncTimestamp();

                if (!preferences.isBulkOperationsServiceRunning()) {
                    try {
                        // The finally block clears the flag even when an exception ends the loop.
                        // Such an exception still ends the thread, and the users after the failing
                        // one wait for the next run.
                        preferences.setBulkOperationsServiceRunning(true);

                        List<User> sessionUsers = database.loadSessionUsers();
                        ApiRequester requester = new ApiRequester();
                        for (User user : sessionUsers) {
                            // Unfollows run before follows for each user, and each is gated by its
                            // own interval and run time.
                            processUnfollows(user, requester);
                            processFollows(user, requester);
                        }
                    } finally {
                        preferences.setBulkOperationsServiceRunning(false);
                    }
                }
            }
        }).start();

        // The service stops at once, and onDestroy schedules the next start whether or not the
        // worker has finished.
        stopSelf();
        return START_NOT_STICKY;
    }

    private void processUnfollows(User user, ApiRequester requester) {
        // The interval defaults to 60 minutes when the user has no such setting.
        int bulkUnfollowInterval = ApiUtils.getIntSetting(database, user.getPk(), "BULK_UNFOLLOW_INTERVAL", 60);
        String lastRunTime = preferences.getBulkUnfollowOperationsServiceRunTime(user.getPk());

        // A user who has never run gets Integer.MAX_VALUE minutes, so both time checks pass.
        long minutesElapsed = Integer.MAX_VALUE;
        if (lastRunTime != null) {
            minutesElapsed = ApiUtils.minutesBetween(ApiUtils.parseDate(lastRunTime), new Date());
        }

        boolean timeExpired = minutesElapsed >= bulkUnfollowInterval;
        int incrementedInterval = ApiUtils.getUnfollowStatus(preferences, user.getPk());
        // Both minimums must have passed. For example, with a last run 70 minutes ago and an
        // interval of 60, a postponement value of 14 lets the batch run, while 112 makes it wait.
        if (timeExpired && minutesElapsed >= incrementedInterval) {
            List<String> notificationMessages = new ArrayList<>();
            FollowActions against = new FollowActions(user, this, true);

            int bulkAmount = getUnfollowAmount(user.getPk());
            // At most bulkAmount users are taken from the waiting-to-be-unfollowed history per
            // run.
            List<User> toBeUnfolloweds = database.loadHistoryUsers(user.getPk(), "waiting-to-be-unfollowed", 1, Integer.MAX_VALUE, bulkAmount, "", false);
            List<String> unFollowedUsers = new ArrayList<>();
            List<String> userListLimitedUsers = new ArrayList<>();
            List<String> alreadyNotFollowings = new ArrayList<>();
            for (User follower : toBeUnfolloweds) {
                // Users not in the follows list get no request and are later dropped from the
                // queue as already not followed.
                if (!database.isInUserList(user.getPk(), follower.getPk(), "follows")) {
                    alreadyNotFollowings.add(follower.getPk());
                    continue;
                }

                try {
                    JSONObject response = requester.friendshipAction(this, user, follower.getPk(), "unfollow");
                    boolean actionBlocked = ApiUtils.isTemporarilyBlocked(response);

                    boolean userListLimited = ApiUtils.isRequestLimited(response);
                    // A block or limit raises the stored postponement and stops the batch. The
                    // users not reached stay queued, because only succeeded and dropped ids are
                    // removed.
                    if (actionBlocked || userListLimited) {
                        postponeUnfollow(user.getPk());
                        break;
                    } else if (isNotFollowing(response)) {
                        unFollowedUsers.add(follower.getPk());
                        resetUnfollowTimer(user.getPk());
                    }
                } catch (TimeoutException e) {
                    // After a timeout or an API error the user stays queued and is tried again on
                    // a later run.
                    e.printStackTrace();
                } catch (ApiException e) {
                    e.printStackTrace();
                } catch (ChallengeException e) {
                    // Users that raise a challenge are dropped from the queue and reported with
                    // the not-existing message.
                    userListLimitedUsers.add(follower.getPk());
                }
            }

            notificationMessages.add("@" + user.getUsername() + ":");
            notificationMessages.add(getString(R.string.toBeUnfollowedListNotificationDesc));
            if (unFollowedUsers.size() > 0) {
                notificationMessages.add(getString(R.string.unfollowedInToBeUnfollowedList, unFollowedUsers.size()));
                // History and list tables are touched only when at least one unfollow succeeded.
                database.updateHistoryEntries(user.getPk(), new ArrayList<String>(), unFollowedUsers, "waiting-to-be-unfollowed");
                database.updateHistoryEntries(user.getPk(), unFollowedUsers, new ArrayList<String>(), "auto-unfollowed");

                boolean hasCurFollowsTable = database.hasTable("CUR_FOLLOWS_USER_LISTS_" + user.getPk());
                // Follow entries are removed, including those of challenged users, only when the
                // current follows table exists; after that FollowActions commits and then
                // refreshes.
                if (hasCurFollowsTable) {
                    database.removeFollowEntries(user.getPk(), unFollowedUsers);
                    database.removeFollowEntries(user.getPk(), userListLimitedUsers);
                    against.commit();
                    against.refresh();
                }
            }

            if (alreadyNotFollowings.size() > 0) {
                notificationMessages.add(getString(R.string.alreadyNotFollowingNotUnfollowed, alreadyNotFollowings.size()));
            }
            if (userListLimitedUsers.size() > 0) {
                notificationMessages.add(getString(R.string.notExistingUsersNotUnfollowed, userListLimitedUsers.size()));
            }

            List<String> deletableUsers = new ArrayList<>();
            deletableUsers.addAll(alreadyNotFollowings);
            deletableUsers.addAll(userListLimitedUsers);

            boolean isNotificationEnabled = database.getShowAutoUnfollowedsNotif(user.getPk());
            // A summary needs notifications enabled, a non-empty batch and something to report.
            // For example, a batch in which every request timed out posts nothing.
            boolean hasNotificationMaterials = !(unFollowedUsers.isEmpty() && alreadyNotFollowings.isEmpty() && userListLimitedUsers.isEmpty());
            boolean isOperationResultValid = !toBeUnfolloweds.isEmpty();
            if (isNotificationEnabled && isOperationResultValid && hasNotificationMaterials) {
                showSummaryNotification(user.getPk(), unFollowedUsers.size(), R.string.totalUnfollowed, notificationMessages);
            }

            // Already-not-followed and challenged users leave the waiting queue even when no
            // unfollow succeeded.
            database.updateHistoryEntries(user.getPk(), new ArrayList<String>(), deletableUsers, ("waiting-to-be-unfollowed"));
            // The run time is stamped even after a block ended the batch, so the next try waits
            // out both the interval and the postponement.
            preferences.setBulkUnfollowOperationsServiceRunTime(user.getPk(), ApiUtils.currentTimestamp());
        }
    }

    private void processFollows(User user, ApiRequester requester) {
        // The follow interval defaults to 65 minutes when the user has no such setting.
        int bulkFollowInterval = ApiUtils.getIntSetting(database, user.getPk(), "BULK_FOLLOW_INTERVAL", 65);
        String lastRunTime = preferences.getBulkOperationsServiceRunTime(user.getPk());

        long minutesSinceLastRun = Integer.MAX_VALUE;
        if (lastRunTime != null) {
            minutesSinceLastRun = ApiUtils.minutesBetween(ApiUtils.parseDate(lastRunTime), new Date());
        }

        boolean timeExpired = minutesSinceLastRun >= bulkFollowInterval;
        int postponedTimeInterval = ApiUtils.getFollowStatus(preferences, user.getPk());
        if (timeExpired && minutesSinceLastRun >= postponedTimeInterval) {
            List<String> notificationMessages = new ArrayList<>();

            int bulkFollowAmount = getFollowAmount(user.getPk());

            FollowActions against = new FollowActions(user, this, true);

            // At most bulkFollowAmount users are taken from the waiting-to-be-followed queue.
            List<User> toBeFolloweds = database.loadBulkWaitingUsers(user.getPk(), "waiting-to-be-followed",
                    Integer.MAX_VALUE, bulkFollowAmount, true, "", false);
            List<User> afterBulkFollowed = new ArrayList<>();
            List<User> notExistingUsers = new ArrayList<>();
            List<User> privateUsers = new ArrayList<>();
            List<User> alreadyFollowings = new ArrayList<>();
            for (User follow : toBeFolloweds) {
                // Users already in the follows list get no request and are removed from the queue
                // afterwards.
                if (database.isInUserList(user.getPk(), follow.getPk(), "follows")) {
                    alreadyFollowings.add(follow);
                    continue;
                }

                try {
                    JSONObject response = requester.friendshipAction(this, user, follow.getPk(), "follow");
                    boolean actionBlocked = ApiUtils.isTemporarilyBlocked(response);
                    boolean userListLimited = ApiUtils.isRequestLimited(response);
                    // On a block or limit, postponeFollow raises the backoff stored as the
                    // follow block time, and the rest of the batch stays queued.
                    if (actionBlocked || userListLimited) {
                        postponeFollow(user.getPk());
                        break;
                    } else if (isFollowing(response)) {
                        afterBulkFollowed.add(follow);
                        resetFollowTimer(user.getPk());
                    }

                    // This is checked separately from following, so an account answering with an
                    // outgoing request is reported as a request sent and taken off the queue.
                    if (isOutgoingRequest(response)) {
                        privateUsers.add(follow);
                    }
                } catch (TimeoutException e) {
                    e.printStackTrace();
                } catch (ApiException e) {
                    e.printStackTrace();
                } catch (ChallengeException e) {
                    notExistingUsers.add(follow);
                }
            }

            notificationMessages.add("@" + user.getUsername() + ":");
            notificationMessages.add(getString(R.string.toBeFollowedListNotificationDesc));
            if (afterBulkFollowed.size() > 0) {
                notificationMessages.add(getString(R.string.followedInToBeFollowedList, afterBulkFollowed.size()));
                // Followed users leave the queue, and entries are inserted only when both the
                // current follows table and the all-user-lists table exist.
                database.deleteBulkOperations(user.getPk(), "waiting-to-be-followed", afterBulkFollowed);

                boolean hasCurUserListTable = database.hasTable("CUR_FOLLOWS_USER_LISTS_" + user.getPk());
                boolean hasAllUserListTable = database.hasTable("ALL_USER_LISTS_" + user.getPk());
                if (hasCurUserListTable && hasAllUserListTable) {
                    database.insertFollowEntries(user.getPk(), "follows", afterBulkFollowed);
                    database.updateAllUserLists(user.getPk(), afterBulkFollowed);
                    against.commit();
                    against.refresh();
                }
            }

            if (privateUsers.size() > 0) {
                notificationMessages.add(getString(R.string.followedRequestSentToUsers, privateUsers.size()));
            }
            if (alreadyFollowings.size() > 0) {
                notificationMessages.add(getString(R.string.alreadyFollowingNotFollowed, alreadyFollowings.size()));
            }
            if (notExistingUsers.size() > 0) {
                notificationMessages.add(getString(R.string.notExistingUsersNotFollowed, notExistingUsers.size()));
            }

            boolean isNotificationEnabled = database.getShowAutoFollowedsNotif(user.getPk());
            boolean hasNotificationMaterials = !(afterBulkFollowed.isEmpty() && notExistingUsers.isEmpty()
                    && alreadyFollowings.isEmpty() && privateUsers.isEmpty());
            boolean isOperationResultValid = !toBeFolloweds.isEmpty();
            if (isNotificationEnabled && isOperationResultValid && hasNotificationMaterials) {
                showSummaryNotification(user.getPk(), afterBulkFollowed.size(), R.string.totalFollowed, notificationMessages);
            }

            // Challenged, already-followed and request-sent users are removed from the queue too.
            // Users whose request timed out or failed with an API error stay queued.
            List<User> toBeResetValues = new ArrayList<>();
            toBeResetValues.addAll(notExistingUsers);
            toBeResetValues.addAll(alreadyFollowings);
            toBeResetValues.addAll(privateUsers);
            database.deleteBulkOperations(user.getPk(), "waiting-to-be-followed", toBeResetValues);

            preferences.setBulkOperationsServiceRunTime(user.getPk(), ApiUtils.currentTimestamp());
        }
    }

    private int getUnfollowAmount(String username) {
        String amount = database.getParameter(username, "BULK_UNFOLLOW_AMOUNT");
        if (amount != null) {
            // A stored value that is not an integer throws NumberFormatException, which ends the
            // worker thread after the finally block clears the flag.
            return Integer.parseInt(amount);
        }

        // 180 is used when no BULK_UNFOLLOW_AMOUNT parameter is stored.
        return 180;
    }

    private void showSummaryNotification(String userPk, int count, int notificationTitle, List<String> notificationMessages) {
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(BulkOperationsService.this);
        mBuilder.setSmallIcon(R.drawable.followers_analyzer);
        mBuilder.setContentTitle(getString(notificationTitle, count));
        mBuilder.setDefaults(Notification.DEFAULT_ALL);
        mBuilder.setAutoCancel(true);

        int notificationId;
        // The user pk must parse as a long. The pk modulo a random fraction, scaled by half of
        // Integer.MAX_VALUE, gives an id of 8729 or more that usually changes each time, so
        // earlier summaries usually stay in place instead of being replaced.
        notificationId = (int) (Long.parseLong(userPk) % Math.random() * Integer.MAX_VALUE / 2.0) + 8729;
        postNotification(notificationMessages, mBuilder, notificationId);
    }

    private void postNotification(List<String> notificationMessages, NotificationCompat.Builder mBuilder, int notificationId) {
        // Inbox style notification
        android.support.v4.app.NotificationCompat.InboxStyle inboxStyle = new android.support.v4.app.NotificationCompat.InboxStyle();
        for (String message : notificationMessages) {
            // Each collected message becomes one line of the expanded inbox view, beginning with
            // the @username header.
            inboxStyle.addLine(message);
        }

        mBuilder.setStyle(inboxStyle);

        Intent resultIntent = new Intent(getApplicationContext(), MaterialActivity.class);
        // Tapping the summary restarts the task with MaterialActivity as its root.
        resultIntent = IntentCompat.makeRestartActivityTask(resultIntent.getComponent());
        PendingIntent resultPendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, resultIntent, 0);
        mBuilder.setContentIntent(resultPendingIntent);

        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        notificationManager.notify(notificationId, mBuilder.build());
    }

    private void resetFollowTimer(String userPk) {
        // The value -1 marks no postponement, and the postpone methods treat it as the first
        // block.
        preferences.setBulkOperationsFollowLastBlockTime(userPk, -1);
    }

    private void resetUnfollowTimer(String userPk) {
        preferences.setBulkOperationsUnfollowLastBlockTime(userPk, -1);
    }

    private void postponeFollow(String userPk) {
        int bulkOperationsFollowBlockTime = preferences.getBulkOperationsFollowLastBlockTime(userPk);
        int minutesReadyToOperate;
        if (bulkOperationsFollowBlockTime != -1) {
            // The value starts at 7 and doubles on each block while wrapping at 1440 minutes. The
            // sequence 7, 14, 28, 56, 112, 224, 448, 896 is followed by 1792 % 1440 = 352.
            minutesReadyToOperate = (bulkOperationsFollowBlockTime * 2) % (60 * 24);
        } else {
            minutesReadyToOperate = 7;
        }

        preferences.setBulkOperationsFollowLastBlockTime(userPk, minutesReadyToOperate);
    }

    private void postponeUnfollow(String userPk) {
        int bulkOperationsUnfollowBlockTime = preferences.getBulkOperationsUnfollowLastBlockTime(userPk);
        int minutesReadyToOperate;
        if (bulkOperationsUnfollowBlockTime != -1) {
            // This follows the same doubling as follows: 7 on the first block after a reset, then
            // double the stored value modulo 1440.
            minutesReadyToOperate = (bulkOperationsUnfollowBlockTime * 2) % (60 * 24);
        } else {
            minutesReadyToOperate = 7;
        }

        preferences.setBulkOperationsUnfollowLastBlockTime(userPk, minutesReadyToOperate);
    }

    private boolean isOutgoingRequest(JSONObject response) {
        return hasFriendshipFlag(response, "outgoing_request");
    }

    private boolean isFollowing(JSONObject response) {
        return hasFriendshipFlag(response, "following");
    }

    /**
     * The result is true only for an ok status with a friendship_status object whose given key is
     * true. A JSON error is logged and the result is false.
     */
    private boolean hasFriendshipFlag(JSONObject response, String key) {
        if (response != null && response.has("status")) {
            try {
                String status = response.getString("status");
                if (status != null && status.equals("ok") && response.has("friendship_status")) {
                    boolean result = response.getJSONObject("friendship_status").getBoolean(key);
                    if (result) {
                        return true;
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return false;
    }

    private boolean isNotFollowing(JSONObject response) {
        if (response != null && response.has("status")) {
            try {
                String status = response.getString("status");
                if (status != null && status.equals("ok")) {
                    // A missing friendship_status object throws JSONException, which is logged, so
                    // the result is then false.
                    boolean result = response.getJSONObject("friendship_status").getBoolean("following");
                    if (!result) {
                        return true;
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return false;
    }

    private int getFollowAmount(String username) {
        String amount = database.getParameter(username, "BULK_FOLLOW_AMOUNT");
        if (amount != null) {
            return Integer.parseInt(amount);
        }

        // 120 is used when no BULK_FOLLOW_AMOUNT parameter is stored.
        return 120;
    }

    private void updateSyncTimestamp() {
        if (database != null) {
            List<User> sessionUsers = database.loadSessionUsers();
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(new Date());
            // The search starts five years back, so when no user has a stored run time the
            // difference is large and the flag is cleared.
            calendar.add(Calendar.YEAR, -5);
            Date newestSyncTime = calendar.getTime();

            for (User user : sessionUsers) {
                newestSyncTime = latestDate(newestSyncTime, preferences.getBulkOperationsServiceRunTime(user.getPk()));
                newestSyncTime = latestDate(newestSyncTime, preferences.getBulkUnfollowOperationsServiceRunTime(user.getPk()));
            }

            Date now = new Date();
            // This is the minutes since the newest run. For example, 35 or 95 minutes clear the
            // flag, while 10 minutes do not.
            int diff = (int) ((now.getTime() - newestSyncTime.getTime()) / (1000 * 60));
            if (diff > 30) { // clears a running flag that was left set
                preferences.setBulkOperationsServiceRunning(false);
            }
        }
    }

    /**
     * This keeps the later of the two dates; a null string leaves the current newest date
     * unchanged.
     */
    private Date latestDate(Date newestSyncTime, String anyDateString) {
        if (anyDateString != null) {
            Date someDate = ApiUtils.parseDate(anyDateString);
            if (someDate.after(newestSyncTime)) {
                newestSyncTime = someDate;
            }
        }

        return newestSyncTime;
    }

    /**
     * Schedules the service to run after seven minutes
     */
    @Override
    public void onDestroy() {
        // Seven minutes is 420,000 ms from now.
        long startTime = System.currentTimeMillis() + 1000 * 60 * 7;

        AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
        Intent i = new Intent(this, BulkOperationsService.class); // explicit intent
        PendingIntent pendingIntent = PendingIntent.getService(this, 9747212, i, 0);
        // Cancelling the matching PendingIntent first leaves at most one pending alarm for this
        // service.
        alarmManager.cancel(pendingIntent);
        alarmManager.set(AlarmManager.RTC_WAKEUP, startTime, pendingIntent);
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
