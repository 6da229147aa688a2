package jaltetix.phone.xml;

import jaltetix.phone.account.session.UserSession;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reply of the library service to a reader login (ReaderInfoModel:ReaderLogin). Shape:
 * <pre>
 * &lt;Root status="success" token="..." userName="..." displayName="..." readerCode="..."
 *       displayReaderCode="..." userCount="2"&gt;
 *   &lt;Msg&gt;message shown after the login, or why it failed&lt;/Msg&gt;
 * &lt;/Root&gt;
 * </pre>
 * status is "success" when the account and password are right; userCount is the reader's notice
 * count.
 */
public final class LoginXmlHandler extends DefaultHandler {

	public String status;
	public String message;
	public String token;
	public String userName;
	public String displayName;
	public String readerCode;
	public String displayReaderCode;
	public int userCount;

	private final StringBuilder text = new StringBuilder();

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attrs) {
		text.setLength(0);
		if (localName.equals("Root")) {
			status = attrs.getValue("status");
			token = attrs.getValue("token");
			userName = attrs.getValue("userName");
			displayName = attrs.getValue("displayName");
			readerCode = attrs.getValue("readerCode");
			displayReaderCode = attrs.getValue("displayReaderCode");
			String count = attrs.getValue("userCount");
			userCount = count == null || count.length() == 0 ? 0 : Integer.parseInt(count);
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

	/** Copies the reader's details of a successful login into the session. */
	public void fill(UserSession session) {
		session.token = token;
		session.userName = userName;
		session.displayName = displayName;
		session.readerCode = readerCode;
		session.displayReaderCode = displayReaderCode;
		session.userCount = userCount;
	}
}
