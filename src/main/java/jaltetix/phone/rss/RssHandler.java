/*
 * A SAX handler that builds an RssFeed. startElement picks a state from the tag name, characters
 * stores the element's text in the current item or the feed header according to that state, and
 * endElement appends each finished item. With keepItems false, it throws a SAXException with
 * message "true" at the first item, so only channel-level fields are read.
 */
package jaltetix.phone.rss;

import android.content.Context;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import jaltetix.phone.gip.AppConfig;

public final class RssHandler extends DefaultHandler {
	public RssFeed feed;
	RssItem currentItem;
	String text = "";

	final int STATE_TITLE = 1;
	final int STATE_LINK = 2;
	final int STATE_DESCRIPTION = 3;
	final int STATE_CATEGORY = 4;
	final int STATE_PUB_DATE = 5;
	final int STATE_GUID = 6;
	final int STATE_LAST_BUILD_DATE = 7;
	final int STATE_PUBLISHER = 8;		
	
	
	boolean keepItems;
	int state = 0;	
	/**
	 * Collects the current element's text across several characters calls; each start tag empties
	 * it.
	 */
	private StringBuffer buffer = new StringBuffer();
	private Context context;
	
	public RssHandler(Context context, boolean keepItems) {
		this.context = context;
		this.keepItems = keepItems;
	}

	@Override	
	public final void startDocument() throws SAXException {
		feed = new RssFeed(context);
		// A placeholder item lets channel-level title and description be stored before any item
		// starts.
		currentItem = new RssItem();
	}

	@Override	
	public final void endDocument() throws SAXException {			
						
	}
	
	@Override
	public final void startElement(String namespaceURI, String localName, String qName, Attributes atts) throws SAXException {
		// Each start tag resets state, so text inside an unknown element is ignored.
		state = 0;
		buffer.setLength(0);
		if (localName.equals("channel")) {
			return;
		} 
		
		if (localName.equals("item")) {
			if (keepItems) {
				currentItem = new RssItem();
			} else {
				// Stops parsing at the first item when only the channel header is wanted
				throw new SAXException("true");
			}
		} else if (localName.equals("title")) {
			state = STATE_TITLE;
		} else if (localName.equals("description")) {
			state = STATE_DESCRIPTION;
		} else if (localName.equals("link")) {
			state = STATE_LINK;
		} else if (localName.equals("category")) {
			state = STATE_CATEGORY;
		} else if (localName.equals("pubDate")) {
			state = STATE_PUB_DATE;
		} else if (localName.equals("guid")) {
			state = STATE_GUID;
		} else if (localName.equals("lastBuildDate")) {
			state = STATE_LAST_BUILD_DATE;		
		} else if (localName.equals("MetaField")) {
			if (atts.getValue("name").equals("DC.Publisher")) {
				state = STATE_PUBLISHER;
			} else {
				state = 0;
			}
		} else {
			state = 0;
		}
	}

	@Override
	public final void endElement(String namespaceURI, String localName, String qName) throws SAXException {
		// The item is stored on its end tag and stays currentItem until the next item start
		// replaces it.
		if (localName.equals("item")) {
			feed.items.add(currentItem);
			feed.itemCount++;
		}
	}   

	@Override
	public final void characters(char ch[], int start, int length) {    	
		// SAX may split one element's text over several calls, so each call trims the whole buffer
		// and overwrites the field with the text so far. For example, chunks "Daily " and "News"
		// give "Daily" and then "Daily News".
		buffer.append(ch, start, length);
		String str = buffer.toString().trim();
		
		switch (state) {
			case STATE_TITLE:
				// Only the first title in document order sets feed.title; later titles go to the
				// current item only. A later chunk of that first title (feed.title is then the very
				// string its earlier chunk gave the current item) extends it. The same holds for the
				// description.
				if (feed.title == null || (feed.title == currentItem.title && buffer.length() > length)) {
					feed.title = str;
					AppConfig.logDebug(str);
				}
				currentItem.title = str;
				break;
			
			case STATE_LINK:
				currentItem.link = str;
				break;			
				
			case STATE_DESCRIPTION:			
				if (feed.description == null || (feed.description == currentItem.description && buffer.length() > length)) {
					feed.description = str;
				}
				currentItem.description = str;
				break;
			case STATE_CATEGORY:
				currentItem.category = str;
				break;
				
			case STATE_PUB_DATE:
				currentItem.pubDate = str;
				break;
				
			case STATE_GUID:
				currentItem.guid = str;
				break;
				
			case STATE_LAST_BUILD_DATE:			
				// lastBuildDate text is stored in feed.link, and only the first such element is
				// kept.
				if (feed.link == null) {
					feed.link = str;
				}			 
				break;
			
			case STATE_PUBLISHER:
				// Only the first DC.Publisher MetaField sets the publisher.
				if (feed.publisher == null) {
					feed.publisher = str;
				}
				break;
				
			default:
				break;
		}
	}
}
