package jaltetix.phone.targettype.bus;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

import jaltetix.phone.gip.AppConfig;
import jaltetix.phone.utils.ResponseCallback;

/**
 * 二層式列表的資料 (AppConfig.websiteLp + listId)。下載結果交給 onResponse 剖析，完成後通知 listener。
 *
 * XML shape:
 * <pre>
 * &lt;list id="L1" style="list|sections"&gt;
 *   &lt;column key="title" color="#000000"/&gt;            (one per shown column, in order)
 *   &lt;section id="S1" title="..." url="http://..."&gt;   (url may be empty)
 *     &lt;article id="A1" targetType="cp" targetId="123" title="..." subtitle="..." image="http://..."&gt;
 *       &lt;param name="k" value="v"/&gt;                   (handed on when the article is opened)
 *       &lt;formParam name="module" value="m"/&gt;          (hylibForm articles: module and method)
 *     &lt;/article&gt;
 *   &lt;/section&gt;
 * &lt;/list&gt;
 * </pre>
 * Every column has a colour, every article a targetType.
 * style "sections" shows each section as a pager; anything else shows a list with category buttons.
 */
public final class ArticleContent implements ResponseCallback {

	public enum LoadState {
		LIST, SECTIONS
	}

	/** One column of the list rows: the article value shown and its colour. */
	public static final class ColumnDefinition {
		public String key;
		public String color;
	}

	public static final class Section {
		public String id;
		public String title;
		public String url;
		List<ArticleItem> articles = new ArrayList<ArticleItem>();
	}

	public static final class ArticleItem {
		public String id;
		public String targetId;
		public String targetType;
		/** the article element's attributes */
		public Map<String, String> attributes = new HashMap<String, String>();
		/** the same attributes, looked up by column key */
		public Map<String, String> values = attributes;
		public Map<String, String> params = new LinkedHashMap<String, String>();
		public Map<String, String> formParams = new LinkedHashMap<String, String>();
	}

	public String listId;
	public ListDataListener listener;
	/** articles whose title holds this text are the only ones returned; empty or null returns all */
	public String keyword;
	public LoadState loadState;
	public List<ColumnDefinition> columns = new ArrayList<ColumnDefinition>();
	public Map<String, Section> sections = new HashMap<String, Section>();
	public List<String> sectionKeys = new ArrayList<String>();

	public ArticleContent(String listId) {
		this.listId = listId;
	}

	/** The articles of the index-th section, filtered by keyword, as a new list. */
	public List<ArticleItem> getArticlesByIndex(int index) {
		if (index < 0 || index >= sectionKeys.size()) {
			return new ArrayList<ArticleItem>();
		}
		return getArticlesById(sectionKeys.get(index));
	}

	/** The articles of the section with this id, filtered by keyword, as a new list. */
	public List<ArticleItem> getArticlesById(String sectionId) {
		List<ArticleItem> result = new ArrayList<ArticleItem>();
		Section section = sections.get(sectionId);
		if (section == null) {
			return result;
		}
		for (ArticleItem item : section.articles) {
			String title = item.values.get("title");
			if (keyword == null || keyword.length() == 0
					|| (title != null && title.contains(keyword))) {
				result.add(item);
			}
		}
		return result;
	}

	/** response: the XML body as a String (null when the download failed). */
	@Override
	public void onResponse(Object response) {
		if (response != null) {
			try {
				SAXParserFactory spf = SAXParserFactory.newInstance();
				spf.setNamespaceAware(true);
				SAXParser sp = spf.newSAXParser();
				sp.parse(new InputSource(new StringReader(response.toString())), new ListHandler());
			} catch (Exception e) {
				AppConfig.logDebug("ArticleContent parse error: " + e);
			}
		}
		if (listener != null) {
			listener.onListDataGotten(listId);
		}
	}

	private final class ListHandler extends DefaultHandler {
		private Section section;
		private ArticleItem article;

		@Override
		public void startElement(String uri, String localName, String qName, Attributes attrs) {
			if (localName.equals("list")) {
				loadState = "sections".equalsIgnoreCase(attrs.getValue("style")) ? LoadState.SECTIONS : LoadState.LIST;
			} else if (localName.equals("column")) {
				ColumnDefinition column = new ColumnDefinition();
				column.key = attrs.getValue("key");
				column.color = attrs.getValue("color");
				columns.add(column);
			} else if (localName.equals("section")) {
				section = new Section();
				section.id = attrs.getValue("id");
				section.title = attrs.getValue("title");
				section.url = attrs.getValue("url");
				sections.put(section.id, section);
				sectionKeys.add(section.id);
			} else if (localName.equals("article") && section != null) {
				article = new ArticleItem();
				for (int i = 0; i < attrs.getLength(); i++) {
					article.attributes.put(attrs.getLocalName(i), attrs.getValue(i));
				}
				article.id = attrs.getValue("id");
				article.targetId = attrs.getValue("targetId");
				article.targetType = attrs.getValue("targetType");
				section.articles.add(article);
			} else if (localName.equals("param") && article != null) {
				article.params.put(attrs.getValue("name"), attrs.getValue("value"));
			} else if (localName.equals("formParam") && article != null) {
				article.formParams.put(attrs.getValue("name"), attrs.getValue("value"));
			}
		}

		@Override
		public void endElement(String uri, String localName, String qName) {
			if (localName.equals("article")) {
				article = null;
			} else if (localName.equals("section")) {
				section = null;
			}
		}
	}
}
