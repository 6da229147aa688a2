package jaltetix.phone.xml;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reply of the library service that lists records (e.g. the teacher's classes). Shape:
 * <pre>
 * &lt;Root status="success"&gt;
 *   &lt;Record scId="..." className="..." orgName="..." teacherName="..." count="3"/&gt;
 * &lt;/Root&gt;
 * </pre>
 * Each Record's attributes become one map of records.
 */
public final class ConfigXmlHandler extends DefaultHandler {

	public String status;
	public List<Map<String, String>> records = new ArrayList<Map<String, String>>();

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attrs) {
		if (localName.equals("Root")) {
			status = attrs.getValue("status");
		} else if (localName.equals("Record")) {
			records.add(AccountXmlHandler.strings(attrs));
		}
	}
}
