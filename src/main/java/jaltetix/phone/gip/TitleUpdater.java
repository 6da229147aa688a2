package jaltetix.phone.gip;

import android.content.Context;

import java.util.Map;

/**
 * Records which screen is shown and which actions are taken on it. No analytics service is on
 * the class path, so the records go to the debug log (AppConfig.logDebug).
 */
public final class TitleUpdater {
    private static String currentScreen;

    private TitleUpdater() {
    }

    /** Starts the records for this app; AppConfig.initialize calls this. */
    public static void update(Context context) {
        currentScreen = null;
        AppConfig.logDebug("tracking " + context.getPackageName());
    }

    public static void trackScreen(String screenName) {
        currentScreen = screenName;
        AppConfig.logDebug("screen: " + screenName);
    }

    public static void trackEvent(String eventName, Map<String, String> params) {
        AppConfig.logDebug("event: " + eventName + " on " + currentScreen + " " + params);
    }
}
