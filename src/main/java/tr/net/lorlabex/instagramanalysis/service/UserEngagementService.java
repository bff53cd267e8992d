/*
 * Computes how often each other user liked or commented on a session user's stored media, at most
 * one new run per calendar day, and keeps partial results across runs. onStartCommand starts a
 * worker thread and stops itself, and onDestroy schedules the next start two hours later. For each
 * user with calculation on, the thread clears an in-progress flag older than 30 minutes, loads up
 * to 3000 media from the saved offset, and counts likers and commenters through the API. Merged
 * counts are written to TMP_USER_STATISTICS with the new offset every 30 media and at the end.
 * Once the offset reaches the media table's row count, the temporary statistics become current,
 * the temporary table is emptied and the offset returns to zero.
 */
package tr.net.lorlabex.instagramanalysis.service;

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

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tr.net.lorlabex.instagramanalysis.activity.MaterialActivity;
import tr.net.lorlabex.instagramanalysis.database.AnalysisDatabase;
import tr.net.lorlabex.instagramanalysis.entity.EngagementState;
import tr.net.lorlabex.instagramanalysis.entity.UserEngagement;
import tr.net.lorlabex.instagramanalysis.entity.MediaDetail;
import tr.net.lorlabex.instagramanalysis.entitygson.User;
import tr.net.lorlabex.instagramanalysis.exception.ApiException;
import tr.net.lorlabex.instagramanalysis.exception.ParseFailureException;
import tr.net.lorlabex.instagramanalysis.util.ApiRequester;
import tr.net.lorlabex.instagramanalysis.util.ApiUtils;

public class UserEngagementService extends Service {

    private Handler handler;

    /**
     * Unlike the follower service, the database is fetched on the calling thread before the worker
     * starts.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        handler = new Handler();
        final AnalysisDatabase database = AnalysisDatabase.getInstance(this);
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                List<User> users = database.loadSessionUsers();
                for (final User user : users) {
                    // Each user has their own try, so one user's failure does not stop the rest.
                    try {
                        if (user.isCalculate()) {
                            EngagementState engagementState = database.loadEngagementState(user.getPk());
                            // Runs only when the last finished run fell on a different calendar
                            // day, or there was none yet.
                            if (user.getPk() != null && (engagementState.getLastSuccessfulRunTime() == null || getCalendarDay(engagementState.getLastSuccessfulRunTime()) !=
                                    getCalendarDay(new Date()))) {
                                // Runs before the in-progress check, so a flag left by a run that
                                // died more than 30 minutes ago does not block every later run.
                                resetStaleEngagement(engagementState, database, user.getPk());
                                // The total row count is the target used below to decide that
                                // every media has been processed.
                                int mediaLength = database.countRowsInTable("CUR_MEDIA_LISTS_" + user.getPk());
                                // Skips users with no media and users whose run is still marked as
                                // in progress.
                                if (mediaLength > 0 && !engagementState.isInProgress()) {
                                    database.setUserEngagementInProgress(user.getPk(), true);
                                    HashMap<String, UserEngagement> userEngagementHashMap =
                                            database.loadTmpStatistics(user.getPk());
                                    int userIndex = engagementState.getProcessedMediaCount();
                                    // Reads at most 3000 media from the saved offset; a longer
                                    // list needs further runs to finish.
                                    List<MediaDetail> media = database.loadCurMedia(user.getPk(), userIndex, 3000);
                                    int processedCount = 0;
                                    try {
                                        for (int i = 0; i < media.size(); i++) {
                                            MediaDetail post = media.get(i);
                                            // A media's counts join the totals only once its likers
                                            // and commenters are both counted, so a failure between
                                            // them leaves nothing to count again on resume.
                                            HashMap<String, UserEngagement> mediaCounts = new HashMap<>();
                                            countLikers(user, post, mediaCounts);
                                            countCommenters(user, post, mediaCounts);
                                            for (String key : mediaCounts.keySet()) {
                                                UserEngagement counts = mediaCounts.get(key);
                                                // A key seen for the first time takes this media's
                                                // counts object as is; otherwise its likes and
                                                // comments are added to the running total.
                                                UserEngagement total = userEngagementHashMap.get(key);
                                                if (total == null) {
                                                    userEngagementHashMap.put(key, counts);
                                                } else {
                                                    total.setLikesCount(total.getLikesCount() + counts.getLikesCount());
                                                    total.setCommentsCount(total.getCommentsCount() + counts.getCommentsCount());
                                                }
                                            }
                                            processedCount++;
                                            // Checkpoints after 30, 60, 90 media and so on, so a
                                            // failure loses at most 29 media of work, and those
                                            // are counted again next run.
                                            if (processedCount > 0 && processedCount % 30 == 0) {
                                                saveEngagementProgress(userIndex + processedCount, userEngagementHashMap, database,
                                                        user.getPk());
                                                database.setUserEngagementInProgress(user.getPk(), true);
                                            }
                                        }
                                        // Saves the final offset even for a partial batch, so the
                                        // next run resumes where this one stopped.
                                        saveEngagementProgress(userIndex + processedCount, userEngagementHashMap, database, user.getPk());
                                        // All media processed: publish the statistics.
                                        if (userIndex + processedCount == mediaLength) {
                                            database.setProcessedMediaCount(user.getPk(), 0, true);
                                            database.copyTmpStatisticsToCur(user.getPk());
                                            database.resetStatisticsTable(user.getPk(), "TMP_USER_STATISTICS");
                                            if (database.getShowUserEngagementsNotif(user.getPk())) {
                                                showEngagementNotification(user.getUsername());
                                            }
                                        }
                                        // The flag is cleared on both the normal and the failure
                                        // path so a later run can proceed.
                                        database.setUserEngagementInProgress(user.getPk(), false);
                                    } catch (Exception e) {
                                        database.setUserEngagementInProgress(user.getPk(), false);
                                        e.printStackTrace();
                                        // Saves the totals and offset up to the last fully counted
                                        // media, so the media that failed is the first one
                                        // retried.
                                        saveEngagementProgress(userIndex + processedCount, userEngagementHashMap, database, user.getPk());
                                    }
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        thread.start();
        stopSelf();
        return START_NOT_STICKY;
    }

    /**
     * Uses the fixed ID 165629, so a newer finish notice replaces any earlier one, even one for
     * another user.
     */
    private void showEngagementNotification(String username) {
        android.support.v7.app.NotificationCompat.Builder mBuilder =
                new android.support.v7.app.NotificationCompat.Builder(this);
        mBuilder.setSmallIcon(R.drawable.followers_analyzer);
        mBuilder.setContentTitle(getString(R.string.userEngagementFinished));
        mBuilder.setDefaults(Notification.DEFAULT_ALL);
        mBuilder.setAutoCancel(true);
        android.support.v4.app.NotificationCompat.InboxStyle inboxStyle =
                new android.support.v4.app.NotificationCompat.InboxStyle();
        inboxStyle.addLine("@" + username);
        mBuilder.setStyle(inboxStyle);
        Intent intent = new Intent(getApplicationContext(), MaterialActivity.class);
        Intent resultIntent = IntentCompat.makeRestartActivityTask(intent.getComponent());
        PendingIntent contentIntent = PendingIntent.getActivity(getApplicationContext(), 0, resultIntent, 0);
        mBuilder.setContentIntent(contentIntent);
        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(165629, mBuilder.build());
    }

    private void resetStaleEngagement(EngagementState engagementState, AnalysisDatabase database, String pk) {
        // With no last update time the flag is left as it is.
        if (engagementState.getLastUpdateTime() != null) {
            long dateDiff = new Date().getTime() - engagementState.getLastUpdateTime().getTime();
            long minutesPassed = dateDiff / (60 * 1000);
            // Integer division drops seconds: 30 minutes 59 seconds counts as 30 and keeps the
            // flag, while 31 minutes clears it.
            boolean resetEngagement = minutesPassed > 30;
            if (resetEngagement) {
                database.setUserEngagementInProgress(pk, false);
                engagementState.setInProgress(false);
            }
        }
    }

    /**
     * Writes the offset, then empties the temporary table and writes the whole map again, so the
     * table always holds running totals rather than increments.
     */
    private void saveEngagementProgress(int size, HashMap<String, UserEngagement> userEngagementHashMap,
                                        AnalysisDatabase database, String pk) {
        database.setProcessedMediaCount(pk, size, false);
        database.resetStatisticsTable(pk, "TMP_USER_STATISTICS");
        database.saveTmpStatistics(pk, userEngagementHashMap);
    }

    // The year and the day of the year, e.g. 2026350 for the 16th of December 2026.
    private int getCalendarDay(Date date) {
        Calendar cal = Calendar.getInstance(); // locale-specific
        cal.setTime(date);
        // Two dates on the same local day give equal values, and multiplying by 1000 keeps years
        // apart since DAY_OF_YEAR never exceeds 366.
        return cal.get(Calendar.YEAR) * 1000 + cal.get(Calendar.DAY_OF_YEAR);
    }

    /**
     * Adds one like per user in a single likers response (no paging), skipping the session user's
     * own pk; without network it throws ApiException, which ends the whole batch.
     */
    private void countLikers(User user, MediaDetail post,
                             HashMap<String, UserEngagement> userEngagementMap) throws JSONException, ApiException, ParseFailureException {
        ApiRequester requester = new ApiRequester();
        // Without network the run stops here, and the media is counted on the next run.
        boolean isNetworkAvailable = ApiUtils.isNetworkAvailable(UserEngagementService.this);
        if (isNetworkAvailable) {
            JSONObject info = requester.getMediaLikers(UserEngagementService.this, user, post.getMediaId());
            // A response without "users" throws JSONException, which also ends the batch and
            // triggers the progress save.
            JSONArray likers = info.getJSONArray("users");
            for (int k = 0; k < likers.length(); k++) {
                JSONObject other = likers.getJSONObject(k);
                String fKey = other.getString("pk");
                if (!fKey.equals(user.getPk())) {
                    UserEngagement userEngagement = userEngagementMap.get(fKey);
                    if (userEngagement == null) {
                        userEngagement = new UserEngagement();
                        userEngagement.setLikesCount(1);
                        userEngagementMap.put(fKey, userEngagement);
                    } else {
                        userEngagement.setLikesCount(userEngagement.getLikesCount() + 1);
                        userEngagementMap.put(fKey, userEngagement);
                    }
                }
            }
        } else {
            throw new ApiException();
        }
    }

    /**
     * Counts each comment separately, so a user who commented three times on one media adds 3;
     * pages are requested until getNextMaxId returns null.
     */
    private void countCommenters(User user, MediaDetail post,
                                 HashMap<String, UserEngagement> userEngagementMap) throws JSONException, ApiException, ParseFailureException {
        ApiRequester requester = new ApiRequester();
        boolean isNetworkAvailable = ApiUtils.isNetworkAvailable(UserEngagementService.this);
        if (isNetworkAvailable) {
            String maxId = null;
            do {
                JSONObject commentInfo = requester.getMediaComments(UserEngagementService.this, user, post.getMediaId(),
                        maxId);
                JSONArray commenters = commentInfo.getJSONArray("comments");
                for (int k = 0; k < commenters.length(); k++) {
                    JSONObject other = commenters.getJSONObject(k);
                    JSONObject commenter = other.getJSONObject("user");
                    String pk = commenter.getString("pk");
                    if (!pk.equals(user.getPk())) {
                        UserEngagement userEngagement = userEngagementMap.get(pk);
                        if (userEngagement == null) {
                            userEngagement = new UserEngagement();
                            userEngagement.setCommentsCount(1);
                            userEngagementMap.put(pk, userEngagement);
                        } else {
                            userEngagement.setCommentsCount(userEngagement.getCommentsCount() + 1);
                            userEngagementMap.put(pk, userEngagement);
                        }
                    }
                }
                // The next page's cursor; null ends the loop.
                maxId = getNextMaxId(commentInfo);
            } while (maxId != null);
        } else {
            throw new ApiException();
        }
    }

    /**
     * Returns null when next_max_id is missing or is the text "null", or when has_more_comments is
     * false even if a cursor is present; a JSON error is printed and whatever cursor was read so
     * far is returned.
     */
    private String getNextMaxId(JSONObject commentInfo) {
        String maxId = null;
        try {
            boolean nextMaxIdExist = commentInfo.has("next_max_id");
            if (nextMaxIdExist) {
                maxId = commentInfo.getString("next_max_id");
                if (maxId.equals("null")) maxId = null;
            }
            boolean hasMoreComments = commentInfo.has("has_more_comments");
            if (hasMoreComments && !commentInfo.getBoolean("has_more_comments")) {
                return null;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return maxId;
    }

    @Override
    public void onDestroy() {
        // 7200000 ms is two hours; setting an alarm with an equal PendingIntent replaces any
        // earlier alarm for this service.
        AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
        long userEngagementServiceTriggerTime = System.currentTimeMillis() + 7200000L;
        PendingIntent userEngagementServicePendingIntent =
                PendingIntent.getService(UserEngagementService.this, 568912, new Intent(UserEngagementService.this,
                        UserEngagementService.class), 0);
        alarmManager.set(AlarmManager.RTC_WAKEUP, userEngagementServiceTriggerTime, userEngagementServicePendingIntent);
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
