package tr.net.lorlabex.instagramanalysis.service;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.mts.unf.R;

import java.util.Map;

import tr.net.lorlabex.instagramanalysis.activity.MainAuthenticatorActivity;
import tr.net.lorlabex.instagramanalysis.util.IntentRouter;

public class InstagramFirebaseMessagingService extends FirebaseMessagingService {

    private final static String TAG = "FCM Service";

    /**
     * Handles push notifications
     *
     * @param message message body
     */
    @Override
    public void onMessageReceived(final RemoteMessage message) {
        Log.d(TAG, "From: " + message.getFrom());

        // A data-only message is only logged here; nothing is shown or opened.
        if (message.getData().size() > 0) {
            Log.d(TAG, "Message data payload: " + message.getData());
        }

        if (message.getNotification() != null) {
            Log.d(TAG, "Message Notification Body: " + message.getNotification().getBody());

            Map<String, String> payload = message.getData();
            // When the payload has package_name or link, the target opens directly, and the
            // notification carries it too. package_name wins when both are present. Other
            // payloads are only shown.
            if (payload != null && payload.size() > 0) {
                if (payload.containsKey("package_name")) {
                    IntentRouter.openPackage(this, payload.get("package_name"));
                } else if (payload.containsKey("link")) {
                    IntentRouter.openLink(this, payload.get("link"));
                }
            }
            showNotification(message.getNotification().getTitle(), message.getNotification().getBody(), payload);
        }
    }

    /**
     * Display the notification
     *
     * @param title   the notification title
     * @param content the notification message
     * @param extra   if any additional
     */
    private void showNotification(String title, String content, Map<String, String> extra) {
        Intent intent = new Intent(this, MainAuthenticatorActivity.class);
        if (extra != null && extra.size() > 0) {
            if (extra.containsKey("package_name")) {
                intent.putExtra("package_name", extra.get("package_name"));
            } else if (extra.containsKey("link")) {
                intent.putExtra("link", extra.get("link"));
            }
        }

        // CLEAR_TOP reuses an existing MainAuthenticatorActivity instance and closes the
        // activities above it.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // FLAG_ONE_SHOT lets this PendingIntent be used only once; FLAG_UPDATE_CURRENT puts this
        // message's extras in place of those of an earlier one that is still untapped.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 355279 /* Request code */, intent,
                PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);

        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.followers_analyzer)
                .setContentTitle(title)
                .setContentText(content)
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setContentIntent(pendingIntent);

        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // The id is fixed, so each new push notification replaces the one before it.
        notificationManager.notify(1346 /* ID of notification */, notificationBuilder.build());
    }
}
