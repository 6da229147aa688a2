package stubserver;

import java.util.List;
import java.util.Map;

/** The lp list document (read by the app's GuestResponseHandler and ListXmlHandler). */
final class LpXml {
    private LpXml() {
    }

    /**
     * categories: null when the request did not ask for them; total: the number of items that
     * match before paging; page: the items of the requested page.
     */
    static String write(StubServer.Request req, String id, String title, List<Map<String, String>> categories, int total,
            List<Map<String, String>> page) {
        Xml x = new Xml().open("Root", "id", id);
        x.el("Title", title);
        x.empty("Template", "default", "tmpl");
        x.empty("Count", "allItemCount", Integer.toString(total));
        x.empty("Search", "enabled", "true", "hint", "搜尋" + title);
        if (categories != null) {
            x.open("Categories");
            for (Map<String, String> c : categories) {
                x.empty("Category", "CatCode", c.get("catCode"), "title", c.get("catName"));
            }
            x.close("Categories");
        }
        x.open("Items");
        for (Map<String, String> it : page) {
            x.empty("Item", "id", it.get("id"), "CatCode", it.get("catCode"), "title", it.get("title"),
                    "subtitle", it.get("subtitle"), "date", it.get("date"), "image", req.abs(it.get("image")),
                    "targetType", it.get("targetType"), "targetId", it.get("targetId"),
                    "latitude", it.get("latitude"), "longitude", it.get("longitude"));
        }
        x.close("Items").close("Root");
        return x.toString();
    }
}
