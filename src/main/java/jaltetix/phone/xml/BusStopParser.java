/*
 * Filters Stop elements from a SAX stream down to those near the device Location given to the
 * constructor. Each Stop's latitude and longitude attributes are compared with that location; a
 * stop inside the window has its attributes copied into a map added to nearbyStops, and the same
 * map is also added to goBackOneStops or goBackTwoStops when its GoBack attribute is "1" or "2".
 * Other elements are ignored, and the location must be set before parsing starts.
 */
package jaltetix.phone.xml;

import android.content.Context;
import android.location.Location;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * 公車到站站牌解析器
 */
public final class BusStopParser extends DefaultHandler {

	// Fields
	public List<Map<String, Object>> nearbyStops;
	private List<Map<String, Object>> goBackOneStops;
	/**
	 * Shares map objects with nearbyStops; a stop with a GoBack value other than "1" or "2"
	 * appears only in nearbyStops.
	 */
	public List<Map<String, Object>> goBackTwoStops;

	// Private members & constants
	protected Location location;
	private Context context;
	private StringBuilder textBuffer;
	private static String BUS_DYN_INFO_TAG = "BusDynInfo";
	private static String ESSENTIAL_INFO_TAG = "EssentialInfo";
	private static String LOCATION_TAG = "Location";
	private static String NAME_TAG = "name";
	private static String CENTER_NAME_TAG = "CenterName";
	private static String UPDATE_TIME_TAG = "UpdateTime";
	private static String COORDINATE_SYSTEM_TAG = "CoordinateSystem";
	private static String STOP_TAG = "Stop";
	private static String ID_TAG = "Id";
	private static String ROUTE_ID_TAG = "routeId";
	private static String NAME_ZH_TAG = "nameZh";
	private static String SEQ_NO_TAG = "seqNo";
	private static String PGP_TAG = "pgp";
	private static String TERMINAL_TAG = "terminal";
	private static String DISTRICT_ID_TAG = "districtId";
	private static String GO_BACK_TAG = "GoBack";
	private static String LATITUDE_TAG = "latitude";
	private static String LONGITUDE_TAG = "longitude";
	private static String EXT_VOICE_NO_TAG = "EXTVoiceNO";

	/**
	 * 建構子
	 */
	public BusStopParser(Context context, Location location) {
		this.context = context;
		this.location = location;
		nearbyStops = new ArrayList<Map<String, Object>>();
		goBackOneStops = new ArrayList<Map<String, Object>>();
		goBackTwoStops = new ArrayList<Map<String, Object>>();
	}

	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		textBuffer = new StringBuilder();
		Map<String, Object> entry = new HashMap<String, Object>();
		if (localName.equals(STOP_TAG)) {
			// Double.parseDouble throws when the attribute is absent or not numeric, so each Stop
			// needs numeric latitude and longitude attributes.
			double latitude = Double
					.parseDouble(attributes.getValue(LATITUDE_TAG));
			double longitude = Double
					.parseDouble(attributes.getValue(LONGITUDE_TAG));
			// Difference is the distance between the device coordinate and the stop's, either way.
			// For example, a device at latitude 25.0 and a stop at 24.0 or 26.0 give 1.0, which is
			// under the 1.5 limit.
			double latitudeDiff = Math.abs(this.location.getLatitude() - latitude);
			double longitudeDiff = Math.abs(this.location.getLongitude() - longitude);

			// 以站牌經緯度與自己的經緯度的差判斷附近的站牌
			if (latitudeDiff < 1.5 && longitudeDiff < 0.3) {
				entry.put(ID_TAG, attributes.getValue(ID_TAG));
				entry.put(ROUTE_ID_TAG, attributes.getValue(ROUTE_ID_TAG));
				entry.put(NAME_ZH_TAG, attributes.getValue(NAME_ZH_TAG));
				entry.put(SEQ_NO_TAG, attributes.getValue(SEQ_NO_TAG));
				entry.put(PGP_TAG, attributes.getValue(PGP_TAG));
				entry.put(TERMINAL_TAG, attributes.getValue(TERMINAL_TAG));
				entry.put(DISTRICT_ID_TAG, attributes.getValue(DISTRICT_ID_TAG));
				// Coordinates are stored as the original attribute strings, not the parsed
				// doubles.
				entry.put(LATITUDE_TAG, attributes.getValue(LATITUDE_TAG));
				entry.put(LONGITUDE_TAG, attributes.getValue(LONGITUDE_TAG));
				entry.put(EXT_VOICE_NO_TAG, attributes.getValue(EXT_VOICE_NO_TAG));
				entry.put(GO_BACK_TAG, attributes.getValue(GO_BACK_TAG));
				nearbyStops.add(entry);
				if (attributes.getValue(GO_BACK_TAG).equals("1"))
					goBackOneStops.add(entry);
				if (attributes.getValue(GO_BACK_TAG).equals("2"))
					goBackTwoStops.add(entry);
			}
		}
	}

	@Override
	public void characters(char[] ch, int start, int length) {
		textBuffer.append(ch, start, length);
	}

	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {
	}
}
