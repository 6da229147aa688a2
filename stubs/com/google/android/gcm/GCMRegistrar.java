/*
 * Stand-in for the GCM client's GCMRegistrar: keeps this device's registration state in the
 * shared preferences "com.google.android.gcm": "regId" (the registration id, "" when none),
 * "onServer" (whether the app server holds it) and "onServerExpirationTime" (when that flag
 * lapses, in ms since the epoch). register answers as the GCM service does: a REGISTRATION
 * broadcast with a new registration id to the app's GCM receiver, which hands it to its service.
 */
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.UUID;

public final class GCMRegistrar {

    /** How long the app server is taken to keep a registration: one week. */
    private static final long ON_SERVER_LIFESPAN_MS = 7L * 24 * 60 * 60 * 1000;

    private GCMRegistrar() {
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("com.google.android.gcm", Context.MODE_PRIVATE);
    }

    public static void setRegisteredOnServer(Context context, boolean flag) {
        prefs(context).edit().putBoolean("onServer", flag)
                .putLong("onServerExpirationTime", System.currentTimeMillis() + ON_SERVER_LIFESPAN_MS)
                .commit();
    }

    public static void register(Context context, String... senderIds) {
        Intent answer = new Intent("com.google.android.c2dm.intent.REGISTRATION")
                .setPackage(context.getPackageName()).addCategory(context.getPackageName())
                .putExtra("registration_id", "APA91" + UUID.randomUUID().toString().replace("-", ""));
        context.sendBroadcast(answer);
    }

    public static String getRegistrationId(Context context) {
        return prefs(context).getString("regId", "");
    }

    static void setRegistrationId(Context context, String regId) {
        prefs(context).edit().putString("regId", regId).commit();
    }
}
