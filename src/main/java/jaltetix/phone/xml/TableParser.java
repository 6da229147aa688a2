package jaltetix.phone.xml;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Collects each table's data into a map: headers under "thListhead", rows under "tdList0",
 * "tdList1" and so on, and the row count under "tdListCount". The header row is not counted. The
 * map is added to tables once, when the table's first tbody closes.
 */
public final class TableParser extends DefaultHandler {
	public List<Map<String, Object>> tables;

	private Map<String, Object> currentTable;
	private List<String> headerCells;
	private List<String> rowCells;
	private StringBuilder textBuffer;
	private String currentTag;
	private static String TABLE_TAG = "table";
	private static String THEAD_TAG = "thead";
	private static String TR_TAG = "tr";
	private static String TH_TAG = "th";
	private static String TD_TAG = "td";
	private static String TBODY_TAG = "tbody";

	String text = "";
	int rowCount = 0;
	private boolean inHead;

	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		// The buffer is reset at every start tag, so a parent's text before its first child is
		// dropped.
		textBuffer = new StringBuilder();
		currentTag = localName;
		if (localName.equals(TR_TAG)) {
			// Each tr gets a fresh list, so each row key holds only its own cells.
			rowCells = new ArrayList<String>();
		}
		if (localName.equals(THEAD_TAG)) {
			inHead = true;
		}
		if (localName.equals(TABLE_TAG)) {
			// Each table starts its own map, headers and row numbering.
			currentTable = new HashMap<String, Object>();
			headerCells = new ArrayList<String>();
			rowCount = 0;
		}
	}

	@Override
	public void startDocument() throws SAXException {
		headerCells = new ArrayList<String>();
		rowCells = new ArrayList<String>();
		tables = new ArrayList<Map<String, Object>>();
		currentTable = new HashMap<String, Object>();
	}

	@Override
	public void endDocument() throws SAXException {

	}

	@Override
	public void endElement(String uri, String localName, String qName) {
		String theString = textBuffer.toString().trim();
		currentTag = null;
		if (localName.equals(TH_TAG)) {
			headerCells.add(theString);
		}
		if (localName.equals(THEAD_TAG)) {
			currentTable.put("thListhead", headerCells);
			inHead = false;
		}
		if (localName.equals(TD_TAG)) {
			rowCells.add(theString);
		}
		if (localName.equals(TR_TAG) && !inHead) {
			// Row numbering continues across the tbody elements of one table.
			currentTable.put("tdList" + Integer.toString(rowCount), rowCells);
			rowCount++;
		}
		if (localName.equals(TBODY_TAG)) {
			currentTable.put("tdListCount", rowCount);
			if (tables.isEmpty() || tables.get(tables.size() - 1) != currentTable) {
				tables.add(currentTable);
			}
		}
	}

	@Override
	public void characters(char[] ch, int start, int length) {
		textBuffer.append(ch, start, length);
		text = textBuffer.toString().trim();
	}

}
