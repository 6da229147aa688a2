package jaltetix.phone.utils;

import java.util.ArrayList;
import java.util.Map;

/** One named action of a cp page's Actions block, with its short name and its entries. */
public final class ActionItem {
	public String name;
	public String shortName;
	public ArrayList<Map<String, String>> entries;
}
