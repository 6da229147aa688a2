package jaltetix.phone.gip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;

import org.junit.Test;

import jaltetix.phone.AppTestBase;

public class LaunchTest extends AppTestBase {

    @Test
    public void launchOpensTheGridHomeThenTheTappedTab() {
        Intent next = launch();
        assertNotNull(next);
        assertEquals(IndexPage.class.getName(), next.getComponent().getClassName());
        IndexPage page = start(IndexPage.class, next);
        assertNotNull(page);
    }
}
