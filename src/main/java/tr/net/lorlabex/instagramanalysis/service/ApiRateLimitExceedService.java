/*
 * Retries in the background the follows, followed-by and media updates that earlier hit the API
 * rate limit. Each start spawns one worker thread and calls stopSelf right away, so onDestroy runs
 * without waiting for the worker. onDestroy sets an alarm for two minutes later while the database
 * reports pending updates, so the service keeps coming back until none remain. The worker is gated
 * by a running flag and a stored run time in AppPreferences. For each session user it re-checks
 * the exceeded kinds through FollowActions and commits and refreshes only when every exceeded kind
 * was applied.
 */
package tr.net.lorlabex.instagramanalysis.service;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.annotation.Nullable;

import java.util.Date;
import java.util.List;

import tr.net.lorlabex.instagramanalysis.database.AnalysisDatabase;
import tr.net.lorlabex.instagramanalysis.entitygson.User;
import tr.net.lorlabex.instagramanalysis.controller.FollowActions;
import tr.net.lorlabex.instagramanalysis.util.ApiUtils;
import tr.net.lorlabex.instagramanalysis.util.AppPreferences;

/**
 * Retries the user list updates that were stopped by the api rate limit
 * while the application is in the background.
 */
public class ApiRateLimitExceedService extends Service {

    /**
     * Set on each onStartCommand and read again in onDestroy, so onDestroy relies on a start
     * having happened first.
     */
    private AnalysisDatabase database;
    /**
     * Being static, this lives only as long as the process, so a new process starts out false and
     * clears the persisted running flag once.
     */
    private static boolean startedInThisProcess;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        this.database = AnalysisDatabase.getInstance(this);
        // A running flag that a killed process left set is cleared at this process's first start;
        // no worker of that process can still be running.
        if (!startedInThisProcess) {
            startedInThisProcess = true;
            AppPreferences.getInstance(this).setApiRateLimitServiceRunning(false);
        }

        new Thread(new Runnable() {
            @Override
            public void run() {
                final List<User> sessionUsers = database.loadSessionUsers();

                AppPreferences appPreferences = AppPreferences.getInstance(ApiRateLimitExceedService.this);
                boolean validUsers = !sessionUsers.isEmpty();
                // If no run time is stored, the gap counts as expired. A run time stamped 2
                // minutes ago gives 2 < 3, so the worker does nothing, while 5 minutes ago lets it
                // proceed.
                boolean rateLimitResetTimeoutExpired = !(appPreferences.getApiRateLimitServiceRunTime() != null
                        && ApiUtils.minutesBetween(ApiUtils.parseDate(appPreferences.getApiRateLimitServiceRunTime()), new Date()) < 3);
                boolean serviceAlreadyRunning = appPreferences.isApiRateLimitServiceRunning();
                // The worker needs session users, a gap of at least three minutes and no other
                // worker marked as running.
                if (validUsers && rateLimitResetTimeoutExpired && !serviceAlreadyRunning) {
                    try {
                        // The flag is set before the loop and cleared both after the loop and in
                        // the catch, so an exception does not leave it set.
                        appPreferences.setApiRateLimitServiceRunning(true);
                        for (User user : sessionUsers) {
                            // Users whose list tables are not all present are skipped.
                            boolean firstLoginMade = database.hasAllListTables(user.getPk());
                            // This is checked again for every user, so once the app comes to the
                            // foreground the users still left in the loop are skipped.
                            boolean appInForeground = isAppInForeground();
                            boolean userListRateLimitExceeded = database.getFollowsUpdateRateLimit(user.getPk());
                            boolean userCollectionRateLimitExceeded = database.getFollowedBysUpdateRateLimit(user.getPk());
                            boolean userMediaRateLimitExceeded = database.getMediasUpdateRateLimit(user.getPk());

                            if (firstLoginMade && !appInForeground
                                    && (userCollectionRateLimitExceeded || userListRateLimitExceeded || userMediaRateLimitExceeded)) {

                                FollowActions actions = new FollowActions(user, ApiRateLimitExceedService.this, true);

                                boolean userListsApplied = false;
                                boolean userCollectionApplied = false;
                                boolean userMediasApplied = false;
                                // A kind counts as applied only if it was exceeded and its status
                                // check returns 1; kinds that were not exceeded are never checked.
                                if (userListRateLimitExceeded && actions.checkStatus("follows") == 1) {
                                    userListsApplied = true;
                                }
                                if (userCollectionRateLimitExceeded && actions.checkStatus("followed-by") == 1) {
                                    userCollectionApplied = true;
                                }
                                if (userMediaRateLimitExceeded && actions.checkMediaStatus() == 1) {
                                    userMediasApplied = true;
                                }

                                boolean isAtLeastOneOfTheListsLimitExceeded = userCollectionRateLimitExceeded || userListRateLimitExceeded
                                        || userMediaRateLimitExceeded;
                                // Each exceeded kind must also be applied. For example, follows
                                // exceeded and applied but media exceeded and not applied gives
                                // false, and nothing is committed for that user.
                                boolean isListLimitAppliedIfExceeded = !userCollectionRateLimitExceeded || userCollectionApplied;
                                isListLimitAppliedIfExceeded &= !userListRateLimitExceeded || userListsApplied;
                                isListLimitAppliedIfExceeded &= !userMediaRateLimitExceeded || userMediasApplied;
                                if (isAtLeastOneOfTheListsLimitExceeded && isListLimitAppliedIfExceeded) {
                                    if (!database.hasPendingUpdates()) { // if there are no more user updates left
                                        // The run time that starts the three-minute gap is stamped
                                        // only once the database has no pending updates left.
                                        appPreferences.setApiRateLimitServiceRunTime(ApiUtils.currentTimestamp());
                                    }

                                    if (!database.getUserFlag(user.getPk(), "FIRST_LOGIN_MADE")) {
                                        database.prepareUserTables(user.getPk());
                                    }

                                    actions.commit();
                                    actions.refresh();
                                }
                            }
                        }

                        appPreferences.setApiRateLimitServiceRunning(false);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        appPreferences.setApiRateLimitServiceRunning(false);
                    }
                }
            }
        }).start();

        stopSelf();
        return START_NOT_STICKY;
    }

    /**
     * Schedules the service to run after two minutes.
     */
    @Override
    public void onDestroy() {
        // Two minutes is 120,000 ms from now.
        long startTime = System.currentTimeMillis() + 1000 * 60 * 2;

        // schedule only if database has pending tasks
        if (database.hasPendingUpdates()) {
            AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
            Intent i = new Intent(this, ApiRateLimitExceedService.class); // explicit intent
            PendingIntent pendingIntent = PendingIntent.getService(this, 7870212, i, 0);
            // Cancelling the matching PendingIntent first leaves at most one pending alarm for
            // this service.
            alarmManager.cancel(pendingIntent);
            alarmManager.set(AlarmManager.RTC_WAKEUP, startTime, pendingIntent);
        }
    }

    /**
     * Controls if the application is visible by the user.
     *
     * @return true if the application is in the foreground
     */
    private boolean isAppInForeground() {
        // Only a process whose name equals the package name and whose importance is foreground
        // counts. A null process list is treated as not in the foreground.
        ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processInfos = am.getRunningAppProcesses();
        String packageName = getApplicationContext().getPackageName();
        if (processInfos != null) {
            for (ActivityManager.RunningAppProcessInfo processInfo : processInfos) {
                if (processInfo.processName.equals(packageName)
                        && processInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                    return true;
                }
            }
        }
        return false;
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
