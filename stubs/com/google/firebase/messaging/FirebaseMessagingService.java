/*
 * Stand-in for Firebase Cloud Messaging's FirebaseMessagingService: a service started with a
 * message intent (action com.google.firebase.MESSAGING_EVENT) hands the intent to handleIntent,
 * which turns the intent's extras into a RemoteMessage and calls onMessageReceived, or
 * onSendError for a message of type "send_error" (its "error" extra becomes the exception).
 * RemoteMessage describes the extras a message intent carries.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            handleIntent(intent);
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    public void handleIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        RemoteMessage message = new RemoteMessage(extras != null ? extras : new Bundle());
        if ("send_error".equals(message.getMessageType())) {
            onSendError(message.getMessageId(), new Exception(intent.getStringExtra("error")));
        } else {
            onMessageReceived(message);
        }
    }

    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    public void onSendError(String msgId, Exception exception) {
    }
}
