/*
 * Holds a parsed feed's channel fields and items, filled in by RssHandler. getItems flattens each
 * item into a map of title, description, link, guid and pubdate for list display.
 */
package jaltetix.phone.rss;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

public final class RssFeed {
	
	public String title = null;
	public String description = null;
	public String link = null;
	public String publisher = null;
	int itemCount = 0;
	
	FeedDatabaseHelper feedDatabaseHelper;
	SQLiteDatabase db;
	List<RssItem> items;
	
	public RssFeed(Context context){
		this.items = new Vector<RssItem>(0);		
		feedDatabaseHelper = new FeedDatabaseHelper(context);
		db = null;
	}
	
	public final List getItems() {
		List list  = new ArrayList();
		for (int i=0; i < items.size(); i++) {
			HashMap map = new HashMap();
			map.put("title", items.get(i).title);
			map.put("description", items.get(i).description);
			map.put("link", items.get(i).link);
			// Items without a guid use their link as guid, so every map has a guid whenever the
			// item has a link.
			if (items.get(i).guid != null) {
				map.put("guid", items.get(i).guid);
			} else {
				map.put("guid", items.get(i).link);
			}

			map.put("pubdate", items.get(i).pubDate);
			list.add(map);
		}
		return list;
	}
}
