/*
 * Handles the callbacks of the GCM client library for this app. A new registration id goes to
 * ServerUtilities.register, and an unregistration reaches ServerUtilities.unregister only while a
 * stored on-server flag is set and not expired. A push message becomes one notification that opens
 * the app's launch activity, tagged with a target id and type when the JSON extra carries both. An
 * error clears the on-server flag, so the device counts as unregistered on the server until a
 * later post succeeds.
 */
package jaltetix.phone.gcm;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;

import com.google.android.gcm.GCMBaseIntentService;
import com.google.android.gcm.GCMRegistrar;

import jaltetix.phone.gip.AppConfig;
import jaltetix.phone.gip.R;

import org.json.JSONException;
import org.json.JSONObject;

public class GCMIntentService extends GCMBaseIntentService
{
	
    public GCMIntentService()
    {
    	super("YOUR_GCM_SENDER_ID");
    }

    @Override
    protected final void onRegistered(Context context, String registrationId) {
        ServerUtilities.register(context, registrationId);
    }

    @Override
    protected final void onUnregistered(Context context, String registrationId) {
    	// The flag and its expiry are read straight from shared preferences. A set flag counts
    	// only while the current time has not passed the expiration time, so a missing expiration
    	// (-1) always turns it off.
    	SharedPreferences prefs = context.getSharedPreferences("com.google.android.gcm", Context.MODE_PRIVATE);
	      boolean onServer = prefs.getBoolean("onServer", false);
	
	      if (onServer) {
	          long expirationTime = prefs.getLong("onServerExpirationTime", -1);
	          
	          if (System.currentTimeMillis() > expirationTime) {
	            onServer = false;
	          }
	      }    	
        if (onServer) {
            ServerUtilities.unregister(context, registrationId);
        }
    }

    @Override
    protected final void onMessage(Context context, Intent intent) {
    	AppConfig.initialize(context);
        String message = intent.getStringExtra("message");
        String targetId = "", targetType = "";
	    try {
	    	// If either key is absent, getString throws and the catch leaves that field empty. For
	    	// example, {"targetId":"5"} sets targetId to "5" but leaves targetType as "", so no
	    	// extras are added below.
	    	if (intent.getStringExtra("additionalData") != null) {
	    		JSONObject additionalData = new JSONObject(intent.getStringExtra("additionalData"));
	    		targetId = additionalData.getString("targetId");
	    		targetType = additionalData.getString("targetType");
	    	}
		} catch (JSONException e) {
		}
	    Intent launchIntent = getPackageManager().getLaunchIntentForPackage(context.getPackageName());
	    // Both values must be non-empty before the launch intent gets the target extras and the
	    // "notification" action.
	    if (targetType.length() >0 && targetId.length() > 0) {
	        launchIntent.putExtra("TARGET_ID", targetId);
	        launchIntent.putExtra("TARGET_TYPE", targetType);
	        launchIntent.setAction("notification");
	    }
        // A message without a "message" extra posts nothing.
        if (message != null) {
        	String title = message.toString();
        	Notification.Builder notificationBuilder;
            notificationBuilder = new Notification.Builder(context)
            .setContentTitle(title).setContentText(title)
            .setSmallIcon(R.drawable.icon)
            .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), 
                    R.drawable.icon));

            
            // With request code 0 and FLAG_UPDATE_CURRENT, every notification shares one pending
            // intent, and each new one overwrites its extras.
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, launchIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            notificationBuilder.setContentIntent(pendingIntent);

            Notification n = notificationBuilder.build();
            // Assigning flags replaces any set by the builder, leaving only auto-cancel, so a tap
            // dismisses the notification.
            n.flags = Notification.FLAG_AUTO_CANCEL;
            n.defaults |= Notification.DEFAULT_SOUND;
            n.defaults |= Notification.DEFAULT_VIBRATE;
	    
	        NotificationManager notificationManager = (NotificationManager) context
	                .getSystemService(Context.NOTIFICATION_SERVICE);
	        
	        // The fixed id 0 makes each message replace the previous notification instead of
	        // adding another.
	        notificationManager.notify(0, n);
        }
    }

    @Override
    protected final void onDeletedMessages(Context context, int total) {
    }

    @Override
    protected final void onError(Context context, String errorId) {
    	GCMRegistrar.setRegisteredOnServer(getApplicationContext(), false);
    }

    @Override
    protected final boolean onRecoverableError(Context context, String errorId) {
		return super.onRecoverableError(context, errorId);
    }
}
