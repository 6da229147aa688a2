// Part of the stub server, the stand-in for the servers the app talks to.
package stubserver;

import java.util.List;
import java.util.Map;

/** The lp list document, in the shape of the app's GuestResponseHandler. */
final class LpXml {
    private LpXml() {
    }

    /**
     * List: Title, Template default (left out when the list names none), Count allItemCount (the items that match before paging),
     * Search enabled and hint, one Category (title, CatCode, image) per category when asked for,
     * then one Item per item of the page: title, subtitle, image, CatCode and date as child
     * elements, and a Target (targetType, targetId, targetUrl: a cp page's web address, latitude, longitude).
     */
    static String write(StubServer.Request req, String id, String title, String template,
            List<Map<String, String>> categories, int total, List<Map<String, String>> page) {
        Xml x = new Xml().open("List", "id", id);
        x.el("Title", title);
        x.empty("Template", template.isEmpty() ? new String[0] : new String[] {"default", template});
        x.empty("Count", "allItemCount", Integer.toString(total));
        x.empty("Search", "enabled", "true", "hint", "搜尋" + title);
        if (categories != null) {
            for (Map<String, String> c : categories) {
                x.empty("Category", "title", c.get("catName"), "CatCode", c.get("catCode"),
                        "image", req.abs("/images/cat-" + c.get("catCode") + ".png"));
            }
        }
        for (Map<String, String> it : page) {
            x.open("Item").el("title", it.get("title")).el("subtitle", it.get("subtitle"))
                    .el("image", req.abs(it.get("image"))).el("CatCode", it.get("catCode")).el("date", it.get("date"));
            x.empty("Target", "targetType", it.get("targetType"), "targetId", it.get("targetId"),
                    "targetUrl", "cp".equals(it.get("targetType")) ? req.abs("/ct?id=" + it.get("targetId")) : "",
                    "latitude", it.get("latitude"), "longitude", it.get("longitude"));
            x.close("Item");
        }
        return x.close("List").toString();
    }
}
