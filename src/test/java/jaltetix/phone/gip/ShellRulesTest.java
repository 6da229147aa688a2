/*
 * Checks where ConfigLoader takes its root element from and what AppConfig.initialize reads from
 * the navigation bar. Setup deletes the copy on external storage and initialises again, so the
 * test starts from the bundled asset; teardown deletes any copy the test wrote. A written copy is
 * read only after the USER_SETTING preference COPY_FILE_STATE is set to false; until then the
 * asset is still used.
 */
package jaltetix.phone.gip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import jaltetix.phone.AppTestBase;

/** App-shell rules: where the config is read from and what initialize takes from it. */
public class ShellRulesTest extends AppTestBase {
    /**
     * Setup, teardown and the test share this field, so all three touch the same file.
     */
    private File copy;

    @Before
    public void noCopyYet() {
        copy = new File(Environment.getExternalStorageDirectory(), "gip/menu.xml");
        copy.delete();
        // Initialising after the delete replaces any state an earlier test left with the asset's
        // values.
        AppConfig.initialize(app());
    }

    @After
    public void dropCopy() {
        copy.delete();
    }

    private static String name(org.w3c.dom.Element root) {
        // Returns the text of the first Name element anywhere under root; item(0) is null when no
        // such element exists, and the call then throws.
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
        // commit writes synchronously, so the flag is stored before the next read; false here is
        // the value that makes the loader use the copy.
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
}
