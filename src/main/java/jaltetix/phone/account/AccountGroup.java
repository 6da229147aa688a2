/*
 * Holds one group of account entries with per-language display names, an id, key, sort order and
 * expanded state; the group and each Item pick their name for AppConfig.currentLanguage and fall
 * back to the "zh" entry.
 */
package jaltetix.phone.account;

import jaltetix.phone.gip.AppConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public final class AccountGroup {
	public final class Item {
		public String key;
		public HashMap<String, String> names;
		public boolean enabled;

		public final String getLocalizedName() {
			String language = AppConfig.currentLanguage;
			String name = names.get(language);
			return name == null ? names.get("zh") : name;
		}
	}

	public HashMap<String, String> names;
	public String groupId;
	public String key;
	public boolean expanded;
	public List<Item> items;
	public int sortOrder;

	public AccountGroup() {
		items = new ArrayList<Item>();
	}

	public final String getLocalizedName() {
		String language = AppConfig.currentLanguage;
		String name = names.get(language);
		// Returns null when neither the current language nor "zh" has a name.
		return name == null ? names.get("zh") : name;
	}

	public final void addItem(String key, HashMap<String, String> names) {
		Item item = new Item();
		item.key = key;
		item.names = names;
		items.add(item);
	}
}
