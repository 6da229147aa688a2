package jaltetix.phone.xml;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reply of the library service to a request made without a reader login. Shape:
 * <pre>
 * &lt;Root status="success"&gt;&lt;Msg&gt;message&lt;/Msg&gt;&lt;/Root&gt;
 * </pre>
 */
public final class NoAccountXmlHandler extends DefaultHandler {

	public String status;
	public String message;

	private final StringBuilder text = new StringBuilder();

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attrs) {
		text.setLength(0);
		if (localName.equals("Root")) {
			status = attrs.getValue("status");
		}
	}

	@Override
	public void characters(char[] ch, int start, int length) {
		text.append(ch, start, length);
	}

	@Override
	public void endElement(String uri, String localName, String qName) {
		if (localName.equals("Msg")) {
			message = text.toString().trim();
		}
	}
}
