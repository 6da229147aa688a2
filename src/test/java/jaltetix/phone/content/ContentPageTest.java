package jaltetix.phone.content;

import static org.junit.Assert.*;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import jaltetix.phone.gip.MainTabActivity;

public class ContentPageTest extends LinksTabTestBase {

    @Test
    public void probe() {
        ShadowLog.stream = System.out;
        for (int row = 0; row <= 6; row++) {
            MainTabActivity tabs = openRow(row);
            System.out.println("ROW " + row + " -> " + current(tabs).getClass().getName());
            System.out.println(texts(current(tabs).getView()));
        }
    }
}
