/*
 * Collects branch records from an XML document through SAX callbacks: the Root element's status
 * attribute goes into rootStatus, each Branch element opens a new BranchInfo, the text of its
 * child elements fills that record's fields, and the closing Branch tag appends it to branches.
 * The callbacks share builder and branch, so events must arrive in document order from one parse.
 */
package jaltetix.phone.branch;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public final class BranchListParser extends DefaultHandler
{
  private final String rootTag = "Root";
  private final String statusAttr = "status";
  String rootStatus;
  private final String branchTag = "Branch";
  List<BranchInfo> branches;
  private final String nameTag = "Name";
  private final String districtTag = "District";
  private final String strokeCountTag = "StrokeCount";
  private final String keepsiteIdTag = "KeepsiteId";
  private final String longitudeTag = "Longitude";
  private final String latitudeTag = "Latitude";
  private final String addressTag = "Address";
  private final String telTag = "Tel";
  private final String periodTag = "Period";
  private StringBuilder builder;
  private BranchInfo branch;
  
  public BranchListParser()
  {
    branches = new ArrayList();
  }
  
  @Override
  public final void startElement(String uri, String localName, String qName, Attributes attributes)
    throws SAXException
  {
    // builder is replaced at every start tag, so at an end tag it holds only the text since the
    // most recent opening tag, which for a leaf such as Name is exactly its content.
    builder = new StringBuilder();if (localName.equals("Root")) {
      rootStatus = attributes.getValue("status");
    } else if (localName.equals("Branch")) {
      branch = new BranchInfo();
    }
  }
  
  @Override
  public final void characters(char[] ch, int start, int length)
  {
    // A parser may split one text node over several calls, so chunks are appended rather than
    // assigned.
    builder.append(ch, start, length);
  }
  
  @Override
  public final void endElement(String uri, String localName, String qName) throws SAXException
  {
    String data = builder.toString();
    
    // Field tags write into branch, so they must sit inside a Branch element.
    if (localName.equals("Name")) {
      branch.name = data;
    } else if (localName.equals("District")) {
      branch.district = data;
    } else if (localName.equals("StrokeCount")) {
      branch.strokeCount = data;
    } else if (localName.equals("KeepsiteId")) {
      branch.keepsiteId = data;
    } else if (localName.equals("Longitude")) {
      branch.longitude = data;
    } else if (localName.equals("Latitude")) {
      branch.latitude = data;
    } else if (localName.equals("Address")) {
      branch.address = data;
    } else if (localName.equals("Tel")) {
      branch.tel = data;
    } else if (localName.equals("Period")) {
      branch.period = data;
    } else if (localName.equals("Branch")) {
      branches.add(branch);
    }
  }
}
