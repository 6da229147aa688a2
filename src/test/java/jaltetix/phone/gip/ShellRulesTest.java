package jaltetix.phone.gip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.os.Environment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import jaltetix.phone.AppTestBase;
import jaltetix.phone.adapter.ActionAdapter;

/** App-shell rules: where the config is read from, what initialize takes from it, which list adapter a template gets. */
public class ShellRulesTest extends AppTestBase {
    private File copy;

    @Before
    public void noCopyYet() {
        copy = new File(Environment.getExternalStorageDirectory(), "gip/menu.xml");
        copy.delete();
        AppConfig.initialize(app());
    }

    @After
    public void dropCopy() {
        copy.delete();
    }

    private static String name(org.w3c.dom.Element root) {
        return root.getElementsByTagName("Name").item(0).getTextContent();
    }

    @Test
    public void configIsReadFromTheCopyOnExternalStorageOnceCopiedElseFromTheAsset() throws Exception {
        assertEquals("示範市立圖書館", name(ConfigLoader.getInstance().getRootElement(app())));

        copy.getParentFile().mkdirs();
        Files.write(copy.toPath(), ("<Config><Metadata><Name>copied</Name></Metadata>"
                + "<NavigationBar displayGridHome=\"false\" useFirstLevelMenu=\"no\"/></Config>").getBytes(StandardCharsets.UTF_8));
        // a copy IndexCheck hasn't marked done may still be being written
        assertEquals("示範市立圖書館", name(ConfigLoader.getInstance().getRootElement(app())));
        app().getSharedPreferences("USER_SETTING", 0).edit().putBoolean("COPY_FILE_STATE", false).commit();
        assertEquals("copied", name(ConfigLoader.getInstance().getRootElement(app())));

        // only the exact "false" turns a flag off; a missing columnsPerRow gives 3
        AppConfig.initialize(app());
        MenuConfig nav = MenuConfig.getInstance();
        assertFalse(nav.displayGridHome);
        assertTrue(nav.useFirstLevelMenu);
        assertEquals(3, nav.columnsPerRow);
        assertEquals("", nav.backgroundColor);
    }

    @Test
    public void initializeFillsMenuConfigFromTheShippedNavigationBar() {
        MenuConfig nav = MenuConfig.getInstance();
        assertEquals("#2E6DA4", nav.backgroundColor);
        assertEquals("#1B4F7C", nav.backgroundColorEnd);
        assertEquals("images/topbar_bg.png", nav.backgroundImage);
        assertTrue(nav.displayGridHome);
        assertTrue(nav.useFirstLevelMenu);
        assertEquals(3, nav.columnsPerRow);
    }

    @Test
    public void createTabViewPicksTheAdapterOfTheTemplate() {
        String[][] picks = {{"t1", "ItemAdapter"}, {"t2", "TitleListAdapter"}, {"t3", "Template3Adapter"},
            {"t4", "Template4Adapter"}, {"t5", "Template5Adapter"}, {"t6", "Template6Adapter"},
            {"t8", "CellListAdapter"}, {"food", "FoodsAdapter"}};
        Bundle args = new Bundle();
        args.putSerializable("bundleItem", new HashMap<Integer, Object>());
        for (String[] pick : picks) {
            ActionAdapter adapter = AppConfig.createTabView(app(), pick[0], new ArrayList<>(), args);
            assertEquals(pick[0], pick[1], adapter.getClass().getSimpleName());
        }
        assertNull(AppConfig.createTabView(app(), "t7", new ArrayList<>(), args));
    }
}
