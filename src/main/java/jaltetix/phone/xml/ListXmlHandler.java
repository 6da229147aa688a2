package jaltetix.phone.xml;

import java.util.List;
import java.util.Map;

/**
 * The bus and cabinet lists: the same shape as GuestResponseHandler (see there), read through
 * the names TargetListFragment uses.
 */
public final class ListXmlHandler extends GuestResponseHandler {

	public Map<String, String> getDefaultAttrs() {
		return getTemplateAttributes();
	}

	public Map<String, String> getStyleAttrs() {
		return getBackgroundAttributes();
	}

	public Map<String, String> getCountAttrs() {
		return getCountAttributes();
	}

	public Map<String, String> getSearchAttrs() {
		return getSearchAttributes();
	}

	public List<Map<String, Object>> getTabItems() {
		return getCategories();
	}

	public List<Map<String, String>> getItemDetails() {
		return getItemAttributes();
	}
}
