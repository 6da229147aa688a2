/*
 * Turns each incoming Firebase message into a system notification that opens IndexCheck. When the
 * data payload yields both targetId and targetType, they travel as extras along with a
 * notification action. handleIntent runs before delivery: below Android O it reads a badge count
 * from resources, stores it and applies it to the launcher icon, and onMessageReceived then passes
 * the stored count to the notification. On O and later the count stays at its default of 0.
 */
package jaltetix.phone.fcm;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import jaltetix.phone.gip.R;
import jaltetix.phone.gip.IndexCheck;

import me.leolin.shortcutbadger.ShortcutBadger;

import org.json.JSONException;
import org.json.JSONObject;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    private String channelId = "channel1";
    private int badgeCount;

    @Override
    public final void onMessageReceived(RemoteMessage remoteMessage) {
        // Title and body come from the notification payload, so the message must carry one.
        String title = remoteMessage.getNotification().getTitle();
        String messageBody = remoteMessage.getNotification().getBody();
        // The JSON text is the data map's toString form. If parsing or either lookup throws
        // JSONException, any value already read stays and the other stays empty.
        String jsonString = remoteMessage.getData().toString();

        Intent intent = new Intent(this, IndexCheck.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        String targetId = "";
        String targetType = "";
        if (jsonString != null) {
            try {
                JSONObject json = new JSONObject(jsonString);
                targetId = json.getString("targetId");
                targetType = json.getString("targetType");
            } catch (JSONException e) {
            }
        }
        // Extras and the action are added only when both values are non-empty; otherwise the
        // notification just opens IndexCheck.
        if (targetType.length() > 0 && targetId.length() > 0) {
            intent.putExtra("TARGET_ID", targetId);
            intent.putExtra("TARGET_TYPE", targetType);
            intent.setAction("notification");
        }

        NotificationManager notificationManager = (NotificationManager) getSystemService(
            NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Notification channels exist only from Android O, and creating an existing channel id
            // again on each message does not reset it.
            NotificationChannel notificationChannel = new NotificationChannel(channelId, channelId,
                NotificationManager.IMPORTANCE_DEFAULT);

            notificationChannel.setShowBadge(true);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        // FLAG_ONE_SHOT lets this PendingIntent be sent only once. FLAG_UPDATE_CURRENT gives one
        // not yet sent this message's target.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent,
            PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);

        Uri notificationSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this,
            channelId).setSmallIcon(R.drawable.icon).setContentTitle(title)
            .setContentText(messageBody).setSound(notificationSound).setAutoCancel(true)
            .setContentIntent(pendingIntent).setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.icon))
            .setNumber(this.badgeCount).setBadgeIconType(NotificationCompat.BADGE_ICON_LARGE);
        
        // Every notification uses id 0, so a new message replaces one still on screen instead of
        // adding another.
        notificationManager.notify(0, notificationBuilder.build());
    }

    @Override
    public final void handleIntent(Intent intent) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            // The badge count is a fixed resource value, not a count of received messages.
            this.badgeCount = getApplicationContext().getResources().getInteger(R.integer.badgeCount);
            ShortcutBadger.applyCount(getApplicationContext(), this.badgeCount);
        }
        super.handleIntent(intent);
    }

    @Override
    public final void onSendError(String msgId, Exception exception) {
        super.onSendError(msgId, exception);
    }
  
}
