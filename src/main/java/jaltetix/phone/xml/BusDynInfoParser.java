/*
 * Collects bus arrival estimates from a SAX stream for the stop id given to the constructor. Only
 * EstimateTime elements are read: each becomes a map of its attributes, keyed by the attribute
 * names, plus the constructor's stop id under "Id". Every such map goes into entries, and the same
 * map object is also added to goBackOneEntries or goBackTwoEntries when its GoBack attribute is
 * "1" or "2", so a change to a map through one list shows in the other.
 */
package jaltetix.phone.xml;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * 公車到站資訊解析器
 */
public final class BusDynInfoParser extends DefaultHandler {

	// Fields
	public List<Map<String, Object>> entries;
	/**
	 * Subsets of entries split by GoBack value; an estimate with any other GoBack value appears
	 * only in entries.
	 */
	public List<Map<String, Object>> goBackOneEntries;
	public List<Map<String, Object>> goBackTwoEntries;

	// Private members & constants
	private String stopId;
	private StringBuilder textBuffer;
	private static String BUS_DYN_INFO_TAG = "BusDynInfo";
	private static String ESSENTIAL_INFO_TAG = "EssentialInfo";
	private static String LOCATION_TAG = "Location";
	private static String NAME_TAG = "name";
	private static String CENTER_NAME_TAG = "CenterName";
	private static String UPDATE_TIME_TAG = "UpdateTime";
	private static String COORDINATE_SYSTEM_TAG = "CoordinateSystem";
	private static String STOP_TAG = "Stop";
	private static String BUS_INFO_TAG = "BusInfo";
	private static String ROUTE_TAG = "Route";
	private static String ESTIMATE_TIME_TAG = "EstimateTime";
	private static String ID_TAG = "Id";
	private static String STOP_ID_TAG = "StopID";
	private static String SID_TAG = "SID";
	private static String STOP_NAME_TAG = "StopName";
	private static String GO_BACK_TAG = "GoBack";
	private static String SEQ_NO_TAG = "seqNo";
	private static String VALUE_TAG = "Value";
	private static String COME_TIME_TAG = "comeTime";
	private static String IVR_NO_TAG = "IVRNO";
	private static String CAR_ID_TAG = "carId";
	private static String EXT_VOICE_NO_TAG = "EXTVoiceNo";

	/**
	 * 建構子，傳入stopId值
	 */
	public BusDynInfoParser(String stopId) {
		this.stopId = stopId;
		entries = new ArrayList<Map<String, Object>>();
		goBackOneEntries = new ArrayList<Map<String, Object>>();
		goBackTwoEntries = new ArrayList<Map<String, Object>>();
	}

	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		textBuffer = new StringBuilder();
		Map<String, Object> entry = new HashMap<String, Object>();
		if (localName.equals(ESTIMATE_TIME_TAG)) {
			entry.put(ID_TAG, stopId);
			entry.put(STOP_ID_TAG, attributes.getValue(STOP_ID_TAG));
			entry.put(SID_TAG, attributes.getValue(SID_TAG));
			entry.put(STOP_NAME_TAG, attributes.getValue(STOP_NAME_TAG));
			entry.put(GO_BACK_TAG, attributes.getValue(GO_BACK_TAG));
			entry.put(SEQ_NO_TAG, attributes.getValue(SEQ_NO_TAG));
			entry.put(VALUE_TAG, attributes.getValue(VALUE_TAG));
			entry.put(COME_TIME_TAG, attributes.getValue(COME_TIME_TAG));
			entry.put(IVR_NO_TAG, attributes.getValue(IVR_NO_TAG));
			// carId is kept only when Value is "0" or "1"; for any other Value, such as "5", carId
			// is stored as an empty string. Attributes absent from the element are stored as null,
			// since Attributes.getValue returns null for them.
			if(attributes.getValue(VALUE_TAG).equals("0") || attributes.getValue(VALUE_TAG).equals("1")){
				entry.put(CAR_ID_TAG, attributes.getValue(CAR_ID_TAG));
			} else {
				entry.put(CAR_ID_TAG, "");
			}
			entry.put(EXT_VOICE_NO_TAG, attributes.getValue(EXT_VOICE_NO_TAG));
			entries.add(entry);
			// The two checks are independent, but a single GoBack value can match at most one of
			// them.
			if (attributes.getValue(GO_BACK_TAG).equals("1")) {
				goBackOneEntries.add(entry);
			}
			if (attributes.getValue(GO_BACK_TAG).equals("2")) {
				goBackTwoEntries.add(entry);
			}
		}
	}

	@Override
	public void characters(char[] ch, int start, int length) {
		textBuffer.append(ch, start, length);
	}
}
