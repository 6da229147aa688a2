/*
 * Turns a page document from a SAX stream into public fields for the unit name, content URL, field
 * types, content items, tabs and actions, plus private maps of background, promotion, template and
 * page attributes. startElement records attributes and opens containers such as tabs, fields and
 * actions, while endElement turns the trimmed text gathered since the last start tag into values.
 * Title, HTML, Text and Image text becomes a ContentItem, added to the newest tab once any Tab has
 * opened and to contentItems before that. An open Action element captures the text of all its
 * child elements, ahead of every other end-tag rule.
 */
package jaltetix.phone.xml;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public final class PageParser extends DefaultHandler {
    /**
     * One Tab element's name and its content items in document order; items is created when the
     * tab opens.
     */
    public final class Tab {
        public String name;
        public ArrayList<PageParser.ContentItem> items;
    }

    public final class ContentItem {
        public String key;
        public String value;
        /**
         * Set only for Text items whose urlType attribute is non-empty; other items keep null.
         */
        public String urlType;

        public ContentItem(String theKey, String theValue) {
            this.key = theKey;
            this.value = theValue;
        }
    }

    /**
     * True between the start and end of an Action element; while set, endElement stores child text
     * in currentAction instead of applying the other rules.
     */
    private boolean inAction;
    public String unitName;
    public String contentUrl;

    public ArrayList<String> fieldTypes;
    public ArrayList<ContentItem> contentItems;
    public ArrayList<Tab> tabs;
    public ArrayList<HashMap<String, Object>> actions;
    private Map<String, String> currentField;
    private HashMap<String, Object> currentAction;
    private StringBuilder textBuffer;
    private String urlType;
    private String title;
    private jaltetix.phone.utils.ActionItem currentActionItem;
    private ArrayList<jaltetix.phone.utils.ActionItem> actionList;
    /**
     * Index into tabs of the most recent Tab element; -1 until the first one opens.
     */
    private int currentTabIndex;

    // Private constants
    private final String UNIT_NAME_TAG = "UnitName";
    private final String BACKGROUND_TAG = "Background";
    private final String TITLE_TAG = "Title";
    private final String PAGE_TITLE_TAG = "PageTitle";
    private final String CONTENT_TAG = "Content";
    private final String PROMOTION_TAG = "Promotion";
    private final String TEMPLATE_TAG = "Template";
    private final String FIELD_LIST_TAG = "FieldList";
    private final String FIELD_TAG = "Field";
    private final String TAB_TAG = "Tab";
    private final String TAB_NAME_TAG = "TabName";
    private final String HTML_TAG = "HTML";
    private final String TEXT_TAG = "Text";
    private final String IMAGE_TAG = "Image";
    private final String ACTIONS_TAG = "Actions";
    private final String ACTION_TAG = "Action";
    private final String SHORT_ACTION_NAME_TAG = "ShortActionName";
    private final String ACTION_NAME_TAG = "ActionName";
    private final String IMAGE_ATTR = "image";
    private final String COLOR_ATTR = "color";
    private final String CELL_IMAGE_ATTR = "cellImage";
    private final String CELL_COLOR_ATTR = "cellColor";
    private final String COUNT_ATTR = "count";
    private final String DEFAULT_ATTR = "default";
    private final String TYPE_ATTR = "type";
    private final String ITEM_TYPE_ATTR = "type";
    private final String TARGET_URL_ATTR = "targetUrl";
    private final String OPEN_WITH_BROWSER_ATTR = "openWithBrowser";

    private Map<String, String> backgroundAttrs;
    private Map<String, String> promotionAttrs;
    private Map<String, String> templateAttrs;
    private Map<String, String> pageInfo;
    /**
     * fieldTypes gets the text of every Field element, while fields gets the type attribute only
     * of Field elements inside a FieldList, so their indexes line up only when all Fields sit in
     * FieldLists.
     */
    public ArrayList<Map<String, String>> fields;
    private ArrayList<Map<String, String>> actionNames;
    private boolean inFieldList;

    public PageParser() {
        backgroundAttrs = new HashMap<String, String>();
        promotionAttrs = new HashMap<String, String>();
        templateAttrs = new HashMap<String, String>();
        fieldTypes = new ArrayList<String>();
        contentItems = new ArrayList<ContentItem>();
        // tabs and actions stay null until the first Tab or Actions element.
        currentTabIndex = -1;
        fields = new ArrayList<Map<String, String>>();
        pageInfo = new HashMap<String, String>();
        inFieldList = false;
        actionList = new ArrayList<jaltetix.phone.utils.ActionItem>();
    }

    public void startElement(String uri, String localName, String qName,
            Attributes attributes) throws SAXException {
        // Cleared at every start tag, so a Text's urlType only survives to its end tag when no
        // child element starts inside it.
        urlType = "";
        textBuffer = new StringBuilder();
        if (localName.equals(BACKGROUND_TAG)) {
            backgroundAttrs.put(IMAGE_ATTR, attributes.getValue(IMAGE_ATTR));
            backgroundAttrs.put(COLOR_ATTR, attributes.getValue(COLOR_ATTR));
            backgroundAttrs.put(CELL_IMAGE_ATTR,
                    attributes.getValue(CELL_IMAGE_ATTR));
            backgroundAttrs.put(CELL_COLOR_ATTR,
                    attributes.getValue(CELL_COLOR_ATTR));
        } else if (localName.equals(CONTENT_TAG)) {
            if (attributes.getValue("xURL") != null) {
                // contentUrl keeps its earlier value when a later Content has no xURL attribute.
                contentUrl = attributes.getValue("xURL");
            }
        } else if (localName.equals(PROMOTION_TAG)) {
            promotionAttrs.put(COUNT_ATTR, attributes.getValue(COUNT_ATTR));
        } else if (localName.equals(TEMPLATE_TAG)) {
            templateAttrs.put(DEFAULT_ATTR, attributes.getValue(DEFAULT_ATTR));
        } else if (localName.equals(FIELD_LIST_TAG)) {
            inFieldList = true;
        } else if (inFieldList && localName.equals(FIELD_TAG)) {
            currentField = new HashMap<String, String>();
            currentField.put(TYPE_ATTR, attributes.getValue(TYPE_ATTR));
            fields.add(currentField);
        } else if (localName.equalsIgnoreCase(TAB_TAG)) {
            // Tab matches case-insensitively; tabs get indexes 0, 1, 2 in document order, and each
            // becomes the target of the content items that follow it.
            currentTabIndex++;
            Tab tab = new Tab();
            tab.items = new ArrayList<ContentItem>();
            if (tabs == null) {
                tabs = new ArrayList<PageParser.Tab>();
            }
            tabs.add(tab);
        } else if (localName.equalsIgnoreCase(TEXT_TAG)) {
            if (attributes.getValue("urlType") != null) {
                urlType = attributes.getValue("urlType");
            }
        } else if (localName.equals(ACTIONS_TAG)) {
            // Each Actions element starts new actions and actionList, discarding earlier ones.
            actionList = new ArrayList<jaltetix.phone.utils.ActionItem>();
            actions = new ArrayList<HashMap<String, Object>>();
        } else if (localName.equals(ACTION_TAG)) {
            inAction = true;
            currentAction = new HashMap<String, Object>();
            actionType = attributes.getValue(TYPE_ATTR);

            // Copies every attribute, including type, keyed by its qualified name.
            for (int i = 0; i < attributes.getLength(); i++) {
                final String attrKey = attributes.getQName(i);
                currentAction.put(attrKey, attributes.getValue(attrKey));
            }

        }
    }

    public void characters(char[] ch, int start, int length) {
        textBuffer.append(ch, start, length);
    }

    private String actionType;

    public void endElement(String uri, String localName, String qName)
            throws SAXException {
        String theString = textBuffer.toString().trim();
        // Checked first, so a Title or Text inside an Action goes into currentAction under its
        // local name, for example "Title", and not into the page content.
        if (inAction && !localName.equalsIgnoreCase(ACTION_TAG)) {
            if (currentAction != null) {
                currentAction.put(localName, theString);
            }
        } else if (localName.equals(UNIT_NAME_TAG)) {
            unitName = theString;
        }  else if (localName.equalsIgnoreCase(TITLE_TAG)) {

            // Only the first Title or PageTitle sets the page title; every Title still becomes a
            // content item.
            if (title == null) {
                title = theString;
                pageInfo.put(TITLE_TAG, theString);
            }

            if (currentTabIndex >= 0) {
                tabs.get(currentTabIndex).items.add(new ContentItem(
                        TITLE_TAG.toLowerCase(), theString));
            } else {
                contentItems.add(new ContentItem(TITLE_TAG.toLowerCase(),
                        theString));
            }

        } else if (localName.equals(PAGE_TITLE_TAG)) {
            if (title == null) {
                title = theString;
                pageInfo.put(TITLE_TAG, theString);
            }
        }  else if (localName.equals(FIELD_LIST_TAG)) {
            inFieldList = false;
        } else if (localName.equals(FIELD_TAG)) {
            fieldTypes.add(theString);
        }  else if (localName.equalsIgnoreCase(TAB_NAME_TAG)) {
            // TabName must come after a Tab has opened, since it names the tab at currentTabIndex.
            tabs.get(currentTabIndex).name = theString;
        } else if (localName.equalsIgnoreCase(HTML_TAG)) {
            // pageInfo keeps only the last HTML, while each HTML still becomes a content item.
            pageInfo.put(HTML_TAG, theString); // set page html

            if (currentTabIndex >= 0) {
                tabs.get(currentTabIndex).items.add(new ContentItem(
                        HTML_TAG.toLowerCase(), theString));
            } else {
                contentItems.add(new ContentItem(HTML_TAG.toLowerCase(),
                        theString));
            }

        } else if (localName.equalsIgnoreCase(TEXT_TAG)) {
            // pageInfo keeps only the last Text, even one skipped as an iTunes link.
            pageInfo.put(TEXT_TAG, theString); // set page text
            // iTunes links are skipped
            if (urlType == null || !urlType.equalsIgnoreCase("iTunes")) {
                ContentItem contentItem = new ContentItem(TEXT_TAG.toLowerCase(),
                        theString);
                if (urlType != null && urlType.length() > 0) {
                    contentItem.urlType = urlType;
                }
                if (currentTabIndex >= 0) {
                    tabs.get(currentTabIndex).items.add(contentItem);
                } else {
                    contentItems.add(contentItem);
                }
            }
        } else if (localName.equalsIgnoreCase(IMAGE_TAG)) {
            if (currentTabIndex >= 0) {
                tabs.get(currentTabIndex).items.add(new ContentItem(
                        IMAGE_TAG.toLowerCase(), theString));
            } else {
                contentItems.add(new ContentItem(IMAGE_TAG.toLowerCase(),
                        theString));
            }
        } else if (localName.equalsIgnoreCase(ACTION_TAG)) {
            inAction = false;
            if (currentAction != null) {
                actions.add(currentAction);
            }
        } else if (localName.equalsIgnoreCase(ACTION_NAME_TAG)) {
            // ActionName and ShortActionName build ActionItem entries only outside an Action
            // element, because inside one the first branch takes them. A ShortActionName must
            // precede its ActionName, which completes the pending item, attaches actionNames and
            // clears both for the next item.
            if (currentActionItem == null) {
                currentActionItem = new jaltetix.phone.utils.ActionItem();
            }
            currentActionItem.name = theString;
            currentActionItem.entries = actionNames;
            actionNames = null;
            actionList.add(currentActionItem);
            currentActionItem = null;
        } else if (localName.equalsIgnoreCase(SHORT_ACTION_NAME_TAG)) {
            if (currentActionItem == null) {
                currentActionItem = new jaltetix.phone.utils.ActionItem();
            }
            currentActionItem.shortName = theString;
        }
    }
}
