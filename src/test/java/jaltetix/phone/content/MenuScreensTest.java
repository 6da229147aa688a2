package jaltetix.phone.content;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import jaltetix.phone.AppTestBase;
import jaltetix.phone.gip.IndexPage;
import jaltetix.phone.gip.MainTabActivity;
import jaltetix.phone.gip.R;

@org.robolectric.annotation.Config(shadows = {RealTabHost.class, RealTabHost.RealTabSpec.class})
public class MenuScreensTest extends AppTestBase {
    static final String[] TABS = {"library", "info", "services", "links", "calendar", "notices", "login", "accounts", "eresources"};

    MainTabActivity openTab(String id) {
        Intent next = launch();
        IndexPage page = start(IndexPage.class, next);
        GridView grid = page.findViewById(R.id.inde_grid_view);
        int pos = java.util.Arrays.asList(TABS).indexOf(id);
        grid.performItemClick(null, pos, pos);
        Intent tab = shadowOf(page).getNextStartedActivity();
        return start(MainTabActivity.class, tab);
    }

    static void texts(View v, List<String> out) {
        if (v instanceof TextView && v.isShown()) out.add(((TextView) v).getText().toString());
        if (v instanceof AdapterView) {
            AdapterView<?> av = (AdapterView<?>) v;
            Adapter a = av.getAdapter();
            if (a != null) for (int i = 0; i < a.getCount(); i++) {
                List<String> row = new ArrayList<>();
                texts2(a.getView(i, null, (ViewGroup) av), row);
                out.add("ROW" + i + row);
            }
            return;
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) texts(g.getChildAt(i), out);
        }
    }
    static void texts2(View v, List<String> out) {
        if (v instanceof TextView && v.getVisibility() == View.VISIBLE) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) texts2(g.getChildAt(i), out);
        }
    }
    void dump(String label, MainTabActivity a) {
        idleFor(1000);
        List<String> out = new ArrayList<>();
        texts(a.findViewById(R.id.realtabcontent), out);
        List<String> frags = new ArrayList<>();
        for (Fragment f : a.getSupportFragmentManager().getFragments()) frags.add(f.getClass().getSimpleName());
        System.out.println("DUMP " + label + " frags=" + frags + " texts=" + out);
    }

    @Test
    public void explore() {
        ShadowLog.stream = System.out;
        for (String id : new String[]{"library", "info", "services", "links", "calendar", "notices"}) {
            try {
                MainTabActivity a = openTab(id);
                dump(id, a);
            } catch (Throwable t) {
                System.out.println("DUMP " + id + " FAILED " + t);
                android.widget.TabHost th = MainTabActivity.tabHost;
                System.out.println("DUMP th " + th.getTabWidget().getChildCount() + " cur=" + th.getCurrentTab() + " tag=" + th.getCurrentTabTag() + " tw=" + th.getTabWidget().getTabCount());
                t.printStackTrace(System.out);
            }
        }
    }
}
