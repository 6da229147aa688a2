package jaltetix.phone.branch;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads the keep sites that hold a book on the shelf (BookSearchModel:GetAtLibHoldByBid):
 * <pre>
 * &lt;Root status="success"&gt;
 *   &lt;Branch&gt;&lt;KeepsiteId&gt;A01&lt;/KeepsiteId&gt;&lt;/Branch&gt; ...
 * &lt;/Root&gt;
 * </pre>
 * Each KeepsiteId text goes into ids, in document order. It matches on localName, so the SAX
 * parser must be namespace-aware.
 */
public final class BranchHoldingParser extends DefaultHandler {
    public List<String> ids = new ArrayList<String>();
    private StringBuilder builder = new StringBuilder();

    @Override
    public final void startElement(String uri, String localName, String qName, Attributes attributes)
            throws SAXException {
        builder = new StringBuilder();
    }

    @Override
    public final void characters(char[] ch, int start, int length) {
        builder.append(ch, start, length);
    }

    @Override
    public final void endElement(String uri, String localName, String qName) throws SAXException {
        if (localName.equals("KeepsiteId")) {
            ids.add(builder.toString().trim());
        }
    }
}
