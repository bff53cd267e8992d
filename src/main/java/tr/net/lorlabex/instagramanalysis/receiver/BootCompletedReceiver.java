/*
 * Runs on a boot broadcast: it clears the stored bulk-operations running flag and then starts the
 * unfollowers-notification service and the bulk-operations service.
 */
package tr.net.lorlabex.instagramanalysis.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import tr.net.lorlabex.instagramanalysis.service.BulkOperationsService;
import tr.net.lorlabex.instagramanalysis.service.UnfollowersNotificationService;
import tr.net.lorlabex.instagramanalysis.util.AppPreferences;

/**
 * Starts the services that should begin running on boot.
 */
public class BootCompletedReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        AppPreferences appPreferences = AppPreferences.getInstance(context);
        // No worker from before the reboot can still be running, so the flag is cleared before
        // BulkOperationsService starts, because that service skips its work while the flag is set.
        appPreferences.setBulkOperationsServiceRunning(false);

        // start services that should run on boot
        context.startService(new Intent(context, UnfollowersNotificationService.class));
        context.startService(new Intent(context, BulkOperationsService.class));
    }
}
