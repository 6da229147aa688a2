/*
 * Turns an XML list of rows into NewsItem objects with SAX: each Row or row element starts a new
 * item whose link comes from attributes, nested itemAction and param elements add action and
 * parameter attributes, and the text of leaf elements fills title, tab and date fields before the
 * closing row tag appends the item to rows.
 */
package jaltetix.phone.branch;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public final class LibraryRowParser
  extends DefaultHandler
{
  private final String rowTag = "Row";
  private final String rowLowerTag = "row";
  private final String tabNameTag = "tabName";
  private final String titleTag = "title";
  private final String divisionNameTag = "devisionName";
  private final String postDateTag = "postDate";
  private final String itemActionTag = "itemAction";
  private final String paramTag = "param";
  private final String targetUrlTag = "targetUrl";
  private final String targetTypeTag = "targetType";
  private final String xPostDateTag = "xpostdate";
  public List<NewsItem> rows;
  private NewsItem currentRow;
  private StringBuilder builder;
  
  public LibraryRowParser()
  {
    rows = new ArrayList();
  }
  
  @Override
  public final void startElement(String uri, String localName, String qName, Attributes attributes)
    throws SAXException
  {
    // Reset at each start tag, so an end tag sees only the text since the last opening tag.
    builder = new StringBuilder();
    
    if ((localName.equals("Row")) || (localName.equals("row"))) {
      currentRow = new NewsItem();
      currentRow.targetUrl = attributes.getValue("targetUrl");
      currentRow.targetType = attributes.getValue("targetType");
    }
    else if (localName.equals("itemAction")) {
      // itemAction and param write into currentRow, so they must appear inside a row element.
      currentRow.actionMethod = attributes.getValue("method");
      currentRow.actionModule = attributes.getValue("module");
      currentRow.actionName = attributes.getValue("name");
      currentRow.actionType = attributes.getValue("type");
    }
    else if (localName.equals("param")) {
      // Only one name/value pair is kept; a later param in the same row overwrites an earlier one.
      currentRow.paramValue = attributes.getValue("value");
      currentRow.paramName = attributes.getValue("name");
    }
  }
  
  @Override
  public final void characters(char[] ch, int start, int length)
  {
    builder.append(ch, start, length);
  }
  
  @Override
  public final void endElement(String uri, String localName, String qName) throws SAXException
  {
    String data = builder.toString();
    
    if (localName.equals("tabName")) {
      currentRow.tabName = data;
    } else if (localName.equals("title")) {
      currentRow.title = data;
    } else if (localName.equals("devisionName")) {
      currentRow.divisionName = data;
    } else if (localName.equals("postDate")) {
      currentRow.postDate = data;
    } else if (localName.equals("xpostdate")) {
      currentRow.postDate = data;
    } else if ((localName.equals("Row")) || (localName.equals("row")))
      rows.add(currentRow);
  }
}
