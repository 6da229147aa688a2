/*
 * Tells the GCM broadcast receiver to hand its intents to GCMIntentService, named by full class
 * name.
 */
package jaltetix.phone.gcm;

import android.content.Context;

import com.google.android.gcm.GCMBroadcastReceiver;

public class GCMReceiver extends GCMBroadcastReceiver {

    @Override
    protected final String getGCMIntentServiceClassName(Context context) {
        return "jaltetix.phone.gcm.GCMIntentService";
    }
}
