/*
 * Stand-in for Fabric (the SDK that starts Crashlytics): with() accepts the kits and starts
 * nothing, so the app starts without crash reporting.
 */
package io.fabric.sdk.android;

import android.content.Context;

public final class Fabric {

    private Fabric() {
    }

    public static void with(Context context, Kit... kits) {
    }
}
