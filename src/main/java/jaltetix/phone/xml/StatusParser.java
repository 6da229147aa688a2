/*
 * Reads a result document: the status attribute of Root, the optional messageType attribute of Msg
 * (default "normal") and the untrimmed text of Msg, logging status and message through
 * AppConfig.logDebug. A later Msg overwrites the message.
 */
package jaltetix.phone.xml;

import jaltetix.phone.gip.AppConfig;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * 解析結果status與msg字串的解析器
 */
public final class StatusParser extends DefaultHandler {
	public String status;
	public String message;
	public String messageType;
	private StringBuilder textBuffer;
	
	// Private constants
	private final String ROOT_TAG = "Root";
	private final String STATUS_ATTR = "status";
	private final String MSG_TAG = "Msg";

	public StatusParser() {
		messageType = "normal";
	}

	public void startDocument() throws SAXException {
		
	}

	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {		
		if(ROOT_TAG.equals(localName)) {
			status = attributes.getValue(STATUS_ATTR);
			AppConfig.logDebug("attributes.getValue(TAG_ROOT_ATTR_STATUS)=" + attributes.getValue(STATUS_ATTR));
		} else if (MSG_TAG.equals(localName)) {
			if(attributes.getValue("messageType") != null)
				messageType = attributes.getValue("messageType");
		}
		// Reset after the attribute checks at every start tag, so Msg text means only the
		// characters after the last start tag inside it; for <Msg>a<b/>c</Msg>, message becomes
		// "c".
		textBuffer = new StringBuilder();
	}

	@Override
	public void characters(char[] ch, int start, int length) {
		textBuffer.append(ch, start, length);
	}

	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		String theString = textBuffer.toString();
		if (MSG_TAG.equals(localName)) {
			message = theString;
			AppConfig.logDebug("msg=" + message);
		}
	}
}
