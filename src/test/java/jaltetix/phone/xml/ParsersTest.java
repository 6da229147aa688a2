/*
 * Runs each XML handler over a literal document through the shared parse helper, then checks the
 * fields the handler filled while parsing. The helper returns the handler itself, so each test
 * reads results straight from its public lists and maps. Each test pins one behaviour a screen
 * relies on: order, filtering by place or direction, dropped values, table splitting and tolerance
 * of a stray element.
 */
package jaltetix.phone.xml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.location.Location;

import java.io.StringReader;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.SAXParserFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

/** The parsers as the tasks run them: a namespace-aware SAX parser over the server's XML. */
@RunWith(RobolectricTestRunner.class)
public class ParsersTest {

    /**
     * Generic so that each test gets its own handler type back with no cast; the handler is reused
     * as the result holder.
     */
    static <T extends DefaultHandler> T parse(T handler, String xml) throws Exception {
        SAXParserFactory factory = SAXParserFactory.newInstance();
        // SAX fills localName only when the factory is namespace-aware, so handlers that match on
        // it would see empty names otherwise.
        factory.setNamespaceAware(true);
        javax.xml.parsers.SAXParser parser = factory.newSAXParser();
        // Feeding a StringReader passes characters, not bytes, so the Chinese text needs no
        // encoding declaration.
        parser.parse(new InputSource(new StringReader(xml)), handler);
        return handler;
    }

    @Test
    public void itemsParserKeepsSectionsAndItemsInOrder() throws Exception {
        ItemsParser p = parse(new ItemsParser(), "<root><items id='lang' multiSection='true'>"
                + "<item value='zh' text='中文'/><item value='en' text='English'/></items>"
                + "<items id='x'/></root>");
        assertEquals(2, p.sections.size());
        Map<String, Object> first = p.sections.get(0);
        assertEquals("lang", first.get("id"));
        assertEquals("true", first.get("multiSection"));
        // An attribute absent from the element is absent from the section map (null), not an empty
        // string.
        assertEquals(null, first.get("multiValueSeperator"));
        @SuppressWarnings("unchecked")
        List<Map<String, String>> items = (List<Map<String, String>>) first.get("item");
        assertEquals("zh", items.get(0).get("value"));
        assertEquals("English", items.get(1).get("text"));
        // A section with no item children still gets an empty list under "item", not null.
        assertEquals(0, ((List<?>) p.sections.get(1).get("item")).size());
    }

    @Test
    public void busStopParserKeepsNearbyStopsByDirection() throws Exception {
        Location here = new Location("test");
        here.setLatitude(22.6);
        here.setLongitude(120.3);
        // Stop B lies 0.1 degree off in both axes and is kept, while stops 4 to 6 lie 2.4, 2.6 and
        // 0.7 degrees off and are dropped. The first constructor argument may be null here.
        BusStopParser p = parse(new BusStopParser(null, here), "<BusDynInfo>"
                + "<Stop Id='1' nameZh='A' GoBack='1' latitude='22.6' longitude='120.3'/>"
                + "<Stop Id='2' nameZh='B' GoBack='2' latitude='22.5' longitude='120.2'/>"
                + "<Stop Id='3' nameZh='C' GoBack='0' latitude='22.6' longitude='120.3'/>"
                + "<Stop Id='4' nameZh='far' GoBack='1' latitude='20.0' longitude='120.3'/>"
                + "<Stop Id='5' nameZh='far north' GoBack='1' latitude='25.0' longitude='120.3'/>"
                + "<Stop Id='6' nameZh='far east' GoBack='1' latitude='22.6' longitude='121.0'/>"
                + "</BusDynInfo>");
        // Three of the six: A, B and C; C's GoBack 0 still counts as nearby.
        assertEquals(3, p.nearbyStops.size());
        assertEquals("A", p.nearbyStops.get(0).get("nameZh"));
        assertEquals(1, p.goBackTwoStops.size());
        // The direction list holds the same map object as the nearby list, not a copy.
        assertSame(p.nearbyStops.get(1), p.goBackTwoStops.get(0));
    }

    @Test
    public void busDynInfoParserKeepsCarIdOnlyForArrivingBuses() throws Exception {
        // The id given to the constructor is stamped on every entry as "Id".
        BusDynInfoParser p = parse(new BusDynInfoParser("S9"), "<BusDynInfo><BusInfo>"
                + "<EstimateTime StopID='1' StopName='A' GoBack='1' Value='1' carId='KA-1'/>"
                + "<EstimateTime StopID='2' StopName='B' GoBack='2' Value='5' carId='KA-2'/>"
                + "</BusInfo></BusDynInfo>");
        assertEquals(2, p.entries.size());
        assertEquals("S9", p.entries.get(0).get("Id"));
        assertEquals("KA-1", p.entries.get(0).get("carId"));
        // With Value 5 the plate is blanked to "", while Value 1 keeps it.
        assertEquals("", p.entries.get(1).get("carId"));
        assertEquals("5", p.goBackTwoEntries.get(0).get("Value"));
        assertEquals(1, p.goBackOneEntries.size());
    }

    @Test
    public void tableParserKeepsEachTableApartWithoutItsHeaderRow() throws Exception {
        TableParser p = parse(new TableParser(), "<div>"
                + "<table><thead><tr><th>書名</th><th>館別</th></tr></thead>"
                + "<tbody><tr><td>Java</td><td>總館</td></tr><tr><td>C</td><td>新興分館</td></tr></tbody></table>"
                + "<table><thead><tr><th>日期</th></tr></thead><tbody><tr><td>2026/12/14</td></tr></tbody></table>"
                + "</div>");
        assertEquals(2, p.tables.size());
        Map<String, Object> first = p.tables.get(0);
        // Header cells go under "thListhead" and never into the numbered tdList rows, so row 0 is
        // the first body row.
        assertEquals(Arrays.asList("書名", "館別"), first.get("thListhead"));
        assertEquals(Arrays.asList("Java", "總館"), first.get("tdList0"));
        assertEquals(Arrays.asList("C", "新興分館"), first.get("tdList1"));
        // The count is stored as an Integer, which is why it equals the int literal.
        assertEquals(2, first.get("tdListCount"));
        Map<String, Object> second = p.tables.get(1);
        assertEquals(Arrays.asList("日期"), second.get("thListhead"));
        assertEquals(Arrays.asList("2026/12/14"), second.get("tdList0"));
        assertEquals(1, second.get("tdListCount"));
    }

    @Test
    public void pageParserReadsAPageWithAnActionNameOutsideItsActions() throws Exception {
        // The ActionName sits directly under Page, not inside Actions; the parse must still fill
        // the unit name and title around it.
        PageParser p = parse(new PageParser(), "<Page><UnitName>圖書館</UnitName>"
                + "<ActionName>加入收藏</ActionName><Title>開館時間</Title></Page>");
        assertEquals("圖書館", p.unitName);
        assertEquals("開館時間", p.contentItems.get(0).value);
    }
}
