package jaltetix.phone.gip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.TabWidget;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import jaltetix.phone.AppTestBase;
import jaltetix.phone.targettype.bus.BusStopFragment;

/**
 * S1 to S4: the app started as the launcher starts it. Also the README's start command: it prints
 * the tab names and saves a picture of the first screen to target/first-screen.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchTest extends AppTestBase {

    @Test
    public void launchOpensTheGridHomeAndATapOpensThatTab() throws Exception {
        Intent next = launch();
        assertEquals(IndexPage.class.getName(), next.getComponent().getClassName());
        // the config folder is copied to shared storage, where ConfigLoader reads it from then on
        assertTrue(copyDone());
        assertTrue(new File(Environment.getExternalStorageDirectory(), "gip/menu.xml").isFile());
        IndexPage page = start(IndexPage.class, next);
        // a volume key is left to the system
        assertFalse(page.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
        GridView grid = page.findViewById(R.id.inde_grid_view);
        assertTrue(grid.getCount() > 1);
        grid.performItemClick(grid.getChildAt(1), 1, grid.getItemIdAtPosition(1));
        Intent tabs = shadowOf(page).getNextStartedActivity();
        assertEquals(MainTabActivity.class.getName(), tabs.getComponent().getClassName());

        MainTabActivity main = start(MainTabActivity.class, tabs);
        TabWidget widget = main.tabHost.getTabWidget();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < widget.getTabCount(); i++) {
            names.add(((TextView) widget.getChildTabViewAt(i).findViewById(R.id.tab_text)).getText().toString());
        }
        System.out.println("tabs: " + names);
        // the home tab and one tab per Menu child; the tapped cell's tab is the current one
        assertEquals(main.getResources().getString(R.string.index), names.get(0));
        assertEquals(tabs.getExtras().getString("id"), main.tabHost.getCurrentTabTag());
        // the strip shows more than the home tab: each tab takes the width the code gives it
        int onScreen = 0;
        for (int i = 0; i < widget.getTabCount(); i++) {
            int[] at = new int[2];
            widget.getChildTabViewAt(i).getLocationInWindow(at);
            if (at[0] + widget.getChildTabViewAt(i).getWidth() <= main.getWindow().getDecorView().getWidth()) onScreen++;
        }
        assertTrue("tabs on screen: " + onScreen, onScreen > 1);
        saveScreen(main.getWindow().getDecorView(), new File("target/first-screen.png"));
    }

    @Test
    public void guideShowsEachStartGuidePageAndSkipOpensTheTabs() {
        launch(); // the first run copies the config folder
        // then a tapped notification starts the app on its way to the tabs
        Intent tapped = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName())
                .setAction("notification").putExtra("TARGET_ID", "P001").putExtra("TARGET_TYPE", "cp");
        Intent fromIndexCheck = launch(tapped);
        assertEquals(Guide.class.getName(), fromIndexCheck.getComponent().getClassName());
        Guide guide = start(Guide.class, fromIndexCheck);
        ViewPager pager = guide.findViewById(R.id.main_pager);
        assertEquals(2, pager.getAdapter().getCount());
        pager.setCurrentItem(1);
        idleFor(100);
        assertEquals(1, pager.getCurrentItem());
        guide.findViewById(R.id.btn_skip).performClick();
        Intent next = shadowOf(guide).getNextStartedActivity();
        assertEquals(MainTabActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("library", next.getStringExtra("id"));
        assertEquals("P001", next.getStringExtra("TARGET_ID"));
        assertTrue(guide.isFinishing());
    }

    @Test
    public void theFirstStartFromANotificationShowsTheGuide() {
        AppConfig.showGuide = false; // a new process: no guide shown yet
        Intent tapped = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName())
                .setAction("notification").putExtra("TARGET_ID", "P001").putExtra("TARGET_TYPE", "cp");
        assertEquals(Guide.class.getName(), launch(tapped).getComponent().getClassName());
    }

    @Test
    public void aModuleTabOpensItsSubmodule() throws Exception {
        IndexPage home = start(IndexPage.class, launch());
        File copy = new File(Environment.getExternalStorageDirectory(), "gip/menu.xml");
        String config = new String(Files.readAllBytes(copy.toPath()), StandardCharsets.UTF_8);
        Files.write(copy.toPath(), config.replace("</Menu>", "<item id=\"stops\" text=\"附近站牌\" targetType=\"module\""
                + " targetModule=\"KaohsiungBusNearestStop\" /></Menu>").getBytes(StandardCharsets.UTF_8));
        ((GridView) home.findViewById(R.id.inde_grid_view)).performItemClick(null, 0, 0);
        MainTabActivity main = start(MainTabActivity.class, shadowOf(home).getNextStartedActivity());
        main.tabHost.setCurrentTabByTag("stops");
        idleFor(1000);
        assertTrue(String.valueOf(current(main)), current(main) instanceof BusStopFragment);
    }

    static void saveScreen(View root, File file) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new android.graphics.Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
