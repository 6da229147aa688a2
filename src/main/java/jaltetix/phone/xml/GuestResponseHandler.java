package jaltetix.phone.xml;

import jaltetix.phone.gip.model.CategoryItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * A content list: the content service's lp pages (website_lp + id), the library service's
 * no-account lists and the list files of the assets folder. Shape (every element optional):
 * <pre>
 * &lt;List&gt;
 *   &lt;Title&gt;list title&lt;/Title&gt;
 *   &lt;Template default="t1"/&gt;
 *   &lt;Background color="#FFFFFF" image="" cellColor="" cellImage=""/&gt;
 *   &lt;Count allItemCount="20"/&gt;
 *   &lt;Search enabled="true" hint="..."/&gt;
 *   &lt;TextStyle key="date" textcolor="#888888" prefix="..."/&gt;
 *   &lt;Category title="..." CatCode="..." image="images/a.png"/&gt;
 *   &lt;Item&gt;
 *     &lt;title&gt;...&lt;/title&gt;&lt;subtitle&gt;...&lt;/subtitle&gt;&lt;image&gt;...&lt;/image&gt;&lt;CatCode&gt;...&lt;/CatCode&gt;
 *     &lt;Target targetType="cp" targetId="..." targetUrl="..." latitude="" longitude="" .../&gt;
 *   &lt;/Item&gt;
 * &lt;/List&gt;
 * </pre>
 * Each child element of an Item other than Target is a field (its name, its text); the Target's
 * attributes are the item's target, at the same index as the item. getCategories is null when
 * there is no Category.
 */
public class GuestResponseHandler extends DefaultHandler {

	private String title;
	private final Map<String, String> templateAttributes = new HashMap<String, String>();
	private final Map<String, String> backgroundAttributes = new HashMap<String, String>();
	private final Map<String, String> countAttributes = new HashMap<String, String>();
	private final Map<String, String> searchAttributes = new HashMap<String, String>();
	private final Map<String, Map<String, String>> textStyles = new HashMap<String, Map<String, String>>();
	private List<Map<String, Object>> categories;
	private final ArrayList<Map<String, Object>> items = new ArrayList<Map<String, Object>>();
	private final List<Map<String, String>> itemAttributes = new ArrayList<Map<String, String>>();

	private final StringBuilder text = new StringBuilder();
	private Map<String, Object> item;

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attrs) {
		text.setLength(0);
		if (localName.equals("Template")) {
			templateAttributes.putAll(AccountXmlHandler.strings(attrs));
		} else if (localName.equals("Background")) {
			backgroundAttributes.putAll(AccountXmlHandler.strings(attrs));
		} else if (localName.equals("Count")) {
			countAttributes.putAll(AccountXmlHandler.strings(attrs));
		} else if (localName.equals("Search")) {
			searchAttributes.putAll(AccountXmlHandler.strings(attrs));
		} else if (localName.equals("TextStyle")) {
			textStyles.put(attrs.getValue("key"), AccountXmlHandler.strings(attrs));
		} else if (localName.equals("Category")) {
			if (categories == null) {
				categories = new ArrayList<Map<String, Object>>();
			}
			categories.add(AccountXmlHandler.objects(attrs));
		} else if (localName.equals("Item")) {
			item = new HashMap<String, Object>();
			items.add(item);
			itemAttributes.add(new HashMap<String, String>());
		} else if (item != null && localName.equals("Target")) {
			itemAttributes.get(itemAttributes.size() - 1).putAll(AccountXmlHandler.strings(attrs));
		}
	}

	@Override
	public void characters(char[] ch, int start, int length) {
		text.append(ch, start, length);
	}

	@Override
	public void endElement(String uri, String localName, String qName) {
		String value = text.toString().trim();
		if (localName.equals("Item")) {
			item = null;
		} else if (item != null && !localName.equals("Target")) {
			item.put(localName, value);
		} else if (localName.equals("Title")) {
			title = value;
		}
		text.setLength(0);
	}

	public String getTitle() {
		return title;
	}

	public Map<String, String> getTemplateAttributes() {
		return templateAttributes;
	}

	public Map<String, String> getBackgroundAttributes() {
		return backgroundAttributes;
	}

	public Map<String, String> getCountAttributes() {
		return countAttributes;
	}

	public Map<String, String> getSearchAttributes() {
		return searchAttributes;
	}

	public Map<String, Map<String, String>> getTextStyles() {
		return textStyles;
	}

	public List<Map<String, Object>> getCategories() {
		return categories;
	}

	/** The categories for the image grid: name = title, code = CatCode, the image as its path. */
	public List<CategoryItem> getCategoryItems() {
		List<CategoryItem> result = new ArrayList<CategoryItem>();
		if (categories != null) {
			for (Map<String, Object> category : categories) {
				CategoryItem categoryItem = new CategoryItem();
				categoryItem.name = (String) category.get("title");
				categoryItem.code = (String) category.get("CatCode");
				if (category.get("image") != null) {
					categoryItem.imagePaths.add((String) category.get("image"));
				}
				result.add(categoryItem);
			}
		}
		return result;
	}

	public ArrayList<Map<String, Object>> getItems() {
		return items;
	}

	public List<Map<String, String>> getItemAttributes() {
		return itemAttributes;
	}
}
