package jaltetix.phone.gip;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.TabHost;

import java.util.HashMap;

/**
 * Puts the fragment of the selected tab into the container. Each switch empties the back stack
 * (every tab starts at its own root) and replaces whatever the container holds with a new
 * instance of the tab's fragment class, built with the tab's arguments.
 */
final class TabManager implements TabHost.OnTabChangeListener {
    private final FragmentActivity activity;
    private final TabHost tabHost;
    private final int containerId;
    private final HashMap<String, TabInfo> tabs = new HashMap<String, TabInfo>();

    private static final class TabInfo {
        final Class<?> clazz;
        final Bundle args;

        TabInfo(Class<?> clazz, Bundle args) {
            this.clazz = clazz;
            this.args = args;
        }
    }

    /** The tab's own content; the visible page is the fragment in the container. */
    private static final class EmptyTabFactory implements TabHost.TabContentFactory {
        private final Context context;

        EmptyTabFactory(Context context) {
            this.context = context;
        }

        @Override
        public View createTabContent(String tag) {
            View v = new View(context);
            v.setMinimumWidth(0);
            v.setMinimumHeight(0);
            return v;
        }
    }

    TabManager(FragmentActivity activity, TabHost tabHost, int containerId) {
        this.activity = activity;
        this.tabHost = tabHost;
        this.containerId = containerId;
        tabHost.setOnTabChangedListener(this);
    }

    /**
     * The first tab added is selected at once, so its entry is stored before addTab.
     */
    void addTab(TabHost.TabSpec tabSpec, Class<?> clazz, Bundle args) {
        tabSpec.setContent(new EmptyTabFactory(activity));
        tabs.put(tabSpec.getTag(), new TabInfo(clazz, args));
        tabHost.addTab(tabSpec);
    }

    /** Shows the current tab's root page again, built anew. */
    void reload() {
        onTabChanged(tabHost.getCurrentTabTag());
    }

    @Override
    public void onTabChanged(String tabId) {
        TabInfo info = tabs.get(tabId);
        if (info == null) {
            return;
        }
        FragmentManager fm = activity.getSupportFragmentManager();
        if (fm.isStateSaved()) {
            return;
        }
        if (fm.getBackStackEntryCount() > 0) {
            fm.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
        Fragment fragment = Fragment.instantiate(activity, info.clazz.getName(), info.args);
        fm.beginTransaction().replace(containerId, fragment, tabId).commitAllowingStateLoss();
    }
}
