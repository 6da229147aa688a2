/*
 * Builds a list of sections from a SAX stream: each items element opens a section map holding its
 * id, multiSection and multiValueSeperator attributes, each item element adds a value/text map to
 * that section's list, and closing items stores the list under the key "item" and appends the
 * section to sections.
 */
package jaltetix.phone.xml;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public final class ItemsParser extends DefaultHandler {

	// Private constant
	private final String ITEMS_TAG = "items";
	private final String ID_ATTR = "id";
	private final String MULTI_SECTION_ATTR = "multiSection";
	private final String MULTI_VALUE_SEPARATOR_ATTR = "multiValueSeperator";
	private final String ITEM_TAG = "item";
	private final String VALUE_ATTR = "value";
	private final String TEXT_ATTR = "text";
	

	public List<Map<String,Object>> sections;
	/**
	 * Holds the list of the section being built; after parsing it still refers to the last
	 * section's list.
	 */
	public List<Map<String,String>> currentItems;
	private StringBuilder textBuffer;
	private HashMap<String,Object> currentSection;
	private Map<String,String> currentItem;

    public ItemsParser() {
        sections = new ArrayList<Map<String,Object>>();
    }

    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
        textBuffer = new StringBuilder();
        if(localName.equals(ITEMS_TAG)) {
            currentSection = new HashMap<String,Object>();
            currentSection.put(ID_ATTR, attributes.getValue(ID_ATTR));
            currentSection.put(MULTI_SECTION_ATTR, attributes.getValue(MULTI_SECTION_ATTR));
            currentSection.put(MULTI_VALUE_SEPARATOR_ATTR, attributes.getValue(MULTI_VALUE_SEPARATOR_ATTR));
            currentItems = new ArrayList<Map<String,String>>();
        }
        else if(localName.equals(ITEM_TAG)) {
            currentItem = new HashMap<String,String>();
            currentItem.put(VALUE_ATTR, attributes.getValue(VALUE_ATTR));
            currentItem.put(TEXT_ATTR, attributes.getValue(TEXT_ATTR));
            // An item must follow an opening items element, because it is appended to the list
            // that element created.
            currentItems.add(currentItem);
        }
    }

    public void characters(char[] ch, int start, int length) {
        textBuffer.append(ch, start, length);
    }

    public void endElement(String uri, String localName, String qName) throws SAXException {
        // A section is added only when its items element closes, so an unclosed section never
        // reaches sections.
        if(localName.equals(ITEMS_TAG)) {
            currentSection.put(ITEM_TAG, currentItems);
            sections.add(currentSection);
        }
    }

}
