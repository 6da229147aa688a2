package jaltetix.phone.utils;

import android.content.Context;
import android.content.SharedPreferences;

import jaltetix.phone.account.AccountGroup;
import jaltetix.phone.gip.AppConfig;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * The user's option groups (languages, notification nodes...). They are defined in the asset
 * "<assetsFolder>/settings.xml":
 * <pre>
 * &lt;Settings&gt;
 *   &lt;Group key="supports_languages" multiple="false" default="zh" zh="語言" en="Language"&gt;
 *     &lt;Item key="zh" zh="中文" en="Chinese"/&gt;
 *     &lt;Item key="en" zh="英文" en="English" enabled="false"/&gt;
 *   &lt;/Group&gt;
 * &lt;/Settings&gt;
 * </pre>
 * Every attribute other than key, multiple, default and enabled is a name in that language.
 * multiple="true" lets several items be enabled (AccountGroup.expanded); otherwise one item is
 * chosen (groupId, at index sortOrder). The choices are saved in the preferences file "settings2":
 * "&lt;group key&gt;" holds the chosen item key and "&lt;group key&gt;.&lt;item key&gt;" whether an item is enabled.
 */
public final class Settings2 {

	public static final String LANGUAGE_GROUP = "supports_languages";

	public static List<AccountGroup> groups = new ArrayList<AccountGroup>();

	private static Context appContext;

	private Settings2() {
	}

	public static void init(Context context) {
		load(context);
	}

	/** Reads the groups from the asset and applies the saved choices. */
	public static void load(Context context) {
		appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
		final List<AccountGroup> loaded = new ArrayList<AccountGroup>();
		final HashMap<String, Boolean> enabledDefaults = new HashMap<String, Boolean>();
		final HashMap<String, String> chosenDefaults = new HashMap<String, String>();
		try {
			InputStream in = context.getAssets().open(AppConfig.assetsFolder + "/settings.xml");
			SAXParserFactory factory = SAXParserFactory.newInstance();
			factory.setNamespaceAware(true);
			SAXParser parser = factory.newSAXParser();
			parser.parse(in, new DefaultHandler() {
				private AccountGroup group;

				@Override
				public void startElement(String uri, String localName, String qName, Attributes attrs) {
					if (localName.equals("Group")) {
						group = new AccountGroup();
						group.key = attrs.getValue("key");
						group.expanded = "true".equals(attrs.getValue("multiple"));
						group.names = names(attrs);
						chosenDefaults.put(group.key, attrs.getValue("default"));
						loaded.add(group);
					} else if (localName.equals("Item") && group != null) {
						String key = attrs.getValue("key");
						group.addItem(key, names(attrs));
						enabledDefaults.put(group.key + "." + key, !"false".equals(attrs.getValue("enabled")));
					}
				}
			});
			in.close();
		} catch (Exception e) {
			AppConfig.logDebug("Settings2.load: " + e);
		}
		SharedPreferences prefs = appContext.getSharedPreferences("settings2", Context.MODE_PRIVATE);
		for (AccountGroup group : loaded) {
			String chosen = prefs.getString(group.key, chosenDefaults.get(group.key));
			group.sortOrder = 0;
			for (int i = 0; i < group.items.size(); i++) {
				AccountGroup.Item item = group.items.get(i);
				String itemPref = group.key + "." + item.key;
				item.enabled = prefs.getBoolean(itemPref, enabledDefaults.get(itemPref));
				if (item.key.equals(chosen)) {
					group.sortOrder = i;
				}
			}
			if (!group.items.isEmpty()) {
				group.groupId = group.items.get(group.sortOrder).key;
			}
		}
		groups = loaded;
	}

	/** Saves the chosen item and the enabled items of groups.get(index). */
	public static void saveGroup(int index) {
		AccountGroup group = groups.get(index);
		SharedPreferences.Editor editor = appContext.getSharedPreferences("settings2", Context.MODE_PRIVATE).edit();
		editor.putString(group.key, group.groupId);
		for (AccountGroup.Item item : group.items) {
			editor.putBoolean(group.key + "." + item.key, item.enabled);
		}
		editor.apply();
	}

	/** The chosen item of the language group, or "zh" when there is none. */
	public static String getCurrentLanguage() {
		for (AccountGroup group : groups) {
			if (LANGUAGE_GROUP.equals(group.key) && group.groupId != null) {
				return group.groupId;
			}
		}
		return "zh";
	}

	private static HashMap<String, String> names(Attributes attrs) {
		HashMap<String, String> names = new HashMap<String, String>();
		for (int i = 0; i < attrs.getLength(); i++) {
			String name = attrs.getLocalName(i);
			if (!name.equals("key") && !name.equals("multiple") && !name.equals("default")
					&& !name.equals("enabled")) {
				names.put(name, attrs.getValue(i));
			}
		}
		return names;
	}
}
