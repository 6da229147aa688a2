// Part of the stub server, the stand-in for the servers the app talks to.
package stubserver;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

import stubserver.StubServer.Request;
import stubserver.StubServer.Response;

/**
 * Content service: content pages (cp, and ct as the web page), lists with categories, paging and
 * keyword (lp, and lt as the web page), two-level lists, RSS feeds, images, the files under the
 * data folder's files/, the forgotten-password page and the copy-query sample pages.
 * Tables: pages, page_tabs, lists, list_categories, list_items, feeds, feed_items, copy_samples.
 */
final class Content {
    private final Data data;

    Content(Data data) {
        this.data = data;
    }

    Response handle(Request req) {
        String p = req.path;
        if (p.equals("/cp")) {
            return page(req, req.get("id"));
        } else if (p.equals("/ct")) {
            return pageHtml(req.get("id"));
        } else if (p.equals("/book")) {
            return bookHtml(req, req.get("id"));
        } else if (p.equals("/lt")) {
            return listHtml(req.get("id"));
        } else if (p.equals("/lp") && req.get("id", "").startsWith("twolevel/")) {
            // the two-level screen asks website_lp + its list id
            return twoLevel(req, req.get("id").substring("twolevel/".length()));
        } else if (p.equals("/lp")) {
            String id = req.get("id");
            Map<String, String> l = data.find("lists", "id", id);
            return listPage(req, data.where("list_items", "listId", id), data.where("list_categories", "listId", id),
                    id, l == null ? "" : l.get("title"), l == null ? "t1" : l.get("template"));
        } else if (p.startsWith("/rss/")) {
            return rss(req, p.substring("/rss/".length()));
        } else if (p.endsWith(".png")) {
            return png(p);
        } else if (p.startsWith("/files/")) {
            return file(p.substring("/files/".length()));
        } else if (p.equals("/forgetpw")) {
            return forgetPassword(req.get("id"));
        } else if (p.startsWith("/copyquery/")) {
            return copySample(p.substring("/copyquery/".length()));
        }
        return null;
    }

    /**
     * cp.xml (PageParser): Root with UnitName, Content (xURL) holding Title, Text (the date),
     * HTML and Image, or one Tab (TabName, HTML) per row of page_tabs; then Actions: addToCalendar
     * (ActionName, EventTitle, EventTime) when the page has an event date, myFavorite (ActionName,
     * NodeType) when it has a node type, url (attribute targetUrl, ActionName) when it has a link.
     */
    private Response page(Request req, String id) {
        Map<String, String> pg = data.find("pages", "id", id);
        if (pg == null) {
            return Response.text(404, "no page " + id);
        }
        Xml x = new Xml().open("Root");
        x.el("UnitName", pg.get("unit"));
        x.open("Content", "xURL", req.abs("/ct?id=" + id));
        x.el("Title", pg.get("title"));
        List<Map<String, String>> tabs = data.where("page_tabs", "pageId", id);
        if (tabs.isEmpty()) {
            x.el("Text", pg.get("date"));
            x.cdata("HTML", pg.get("html"));
            if (!pg.get("image").isEmpty()) {
                x.el("Image", req.abs(pg.get("image")));
            }
        }
        x.close("Content");
        for (Map<String, String> t : tabs) {
            x.open("Tab").el("TabName", t.get("tabName")).cdata("HTML", t.get("html")).close("Tab");
        }
        x.open("Actions");
        if (!pg.get("eventDate").isEmpty()) {
            x.open("Action", "type", "addToCalendar").el("ActionName", "加入行事曆")
                    .el("EventTitle", pg.get("title")).el("EventTime", pg.get("eventDate")).close("Action");
        }
        if (!pg.get("nodeType").isEmpty()) {
            x.open("Action", "type", "myFavorite").el("ActionName", "加入收藏")
                    .el("NodeType", pg.get("nodeType")).close("Action");
        }
        if (!pg.get("url").isEmpty()) {
            x.open("Action", "type", "url", "targetUrl", req.abs(pg.get("url"))).el("ActionName", "開啟網頁")
                    .close("Action");
        }
        x.close("Actions").close("Root");
        return Response.xml(x.toString());
    }

    /** The content page as an HTML page (for a browser or a share link). */
    private Response pageHtml(String id) {
        Map<String, String> pg = data.find("pages", "id", id);
        if (pg == null) {
            return Response.text(404, "no page " + id);
        }
        StringBuilder h = new StringBuilder("<html><head><meta charset=\"utf-8\"><title>")
                .append(Xml.esc(pg.get("title"))).append("</title></head><body><h3>")
                .append(Xml.esc(pg.get("title"))).append("</h3><p>").append(Xml.esc(pg.get("date"))).append("</p>")
                .append(pg.get("html"));
        for (Map<String, String> t : data.where("page_tabs", "pageId", id)) {
            h.append("<h4>").append(Xml.esc(t.get("tabName"))).append("</h4>").append(t.get("html"));
        }
        return Response.html(h.append("</body></html>").toString());
    }

    /** An lp list as an HTML page (a two-level section's link): its items newest first, cp items linked. */
    private Response listHtml(String id) {
        Map<String, String> l = data.find("lists", "id", id);
        if (l == null) {
            return Response.text(404, "no list " + id);
        }
        List<Map<String, String>> items = data.where("list_items", "listId", id);
        items.sort((a, b) -> b.get("date").compareTo(a.get("date")));
        StringBuilder h = new StringBuilder("<html><head><meta charset=\"utf-8\"><title>").append(Xml.esc(l.get("title")))
                .append("</title></head><body><h3>").append(Xml.esc(l.get("title"))).append("</h3><ul>");
        for (Map<String, String> it : items) {
            String title = Xml.esc(it.get("title"));
            h.append("<li>").append("cp".equals(it.get("targetType"))
                    ? "<a href=\"/ct?id=" + it.get("targetId") + "\">" + title + "</a>" : title)
                    .append(" ").append(Xml.esc(it.get("date"))).append("</li>");
        }
        return Response.html(h.append("</ul></body></html>").toString());
    }

    /** A book as an HTML page (the detail's share link): cover, title, author, publisher, summary. */
    private Response bookHtml(Request req, String id) {
        Map<String, String> b = data.find("books", "id", id);
        if (b == null) {
            return Response.text(404, "no book " + id);
        }
        return Response.html("<html><head><meta charset=\"utf-8\"><title>" + Xml.esc(b.get("title"))
                + "</title></head><body><img src=\"" + req.abs("/cover/" + id + ".png") + "\"/><h3>"
                + Xml.esc(b.get("title")) + "</h3><p>" + Xml.esc(b.get("author")) + "，" + Xml.esc(b.get("publisher"))
                + "，" + Xml.esc(b.get("year")) + "</p><p>" + Xml.esc(b.get("summary")) + "</p></body></html>");
    }

    /**
     * An lp list: the items of the list (xCat: of that category; curKeyword: whose title or
     * subtitle holds it), from fromItemIndex (1-based), pageSize of them, newest first.
     */
    static Response listPage(Request req, List<Map<String, String>> items,
            List<Map<String, String>> categories, String id, String title, String template) {
        String cat = req.get("xCat");
        String keyword = req.get("curKeyword");
        List<Map<String, String>> hits = new ArrayList<Map<String, String>>();
        for (Map<String, String> it : items) {
            if (cat != null && !cat.isEmpty() && !cat.equals(it.get("catCode"))) {
                continue;
            }
            if (keyword != null && !keyword.isEmpty()
                    && !(it.get("title").contains(keyword) || it.get("subtitle").contains(keyword))) {
                continue;
            }
            hits.add(it);
        }
        hits.sort((a, b) -> b.get("date").compareTo(a.get("date")));
        int from = Math.max(1, req.getInt("fromItemIndex", 1));
        int size = Math.max(1, req.getInt("pageSize", 10));
        List<Map<String, String>> page = hits.subList(Math.min(from - 1, hits.size()),
                Math.min(from - 1 + size, hits.size()));
        return Response.xml(LpXml.write(req, id, title, template, "Y".equals(req.get("showXCat")) ? categories : null,
                hits.size(), page));
    }

    /**
     * Two-level list (ArticleContent): list (style) with columns title and subtitle, one section
     * per category of the list (id, title, url), one article per item (id, targetType, targetId,
     * title, subtitle, image, date).
     */
    private Response twoLevel(Request req, String id) {
        Map<String, String> l = data.find("lists", "id", id);
        if (l == null) {
            return Response.text(404, "no list " + id);
        }
        Xml x = new Xml().open("list", "id", id, "style", l.get("style"));
        x.empty("column", "key", "title", "color", "#000000");
        x.empty("column", "key", "subtitle", "color", "#666666");
        for (Map<String, String> c : data.where("list_categories", "listId", id)) {
            x.open("section", "id", c.get("catCode"), "title", c.get("catName"), "url", req.abs(c.get("url")));
            for (Map<String, String> it : data.where("list_items", "listId", id)) {
                if (c.get("catCode").equals(it.get("catCode"))) {
                    x.open("article", "id", it.get("id"), "targetType", it.get("targetType"),
                            "targetId", it.get("targetId"), "title", it.get("title"),
                            "subtitle", it.get("subtitle"), "image", req.abs(it.get("image")), "date", it.get("date"));
                    if ("hylibForm".equals(it.get("targetType"))) { // targetId "Module:Method"
                        String[] form = it.get("targetId").split(":");
                        x.empty("formParam", "name", "module", "value", form[0]);
                        x.empty("formParam", "name", "method", "value", form[1]);
                    }
                    x.close("article");
                }
            }
            x.close("section");
        }
        x.close("list");
        return Response.xml(x.toString());
    }

    /** RSS 2.0: channel title, description, lastBuildDate, then items newest first (guid: the link). */
    private Response rss(Request req, String id) {
        Map<String, String> f = data.find("feeds", "id", id);
        if (f == null) {
            return Response.text(404, "no feed " + id);
        }
        List<Map<String, String>> items = data.where("feed_items", "feedId", id);
        items.sort((a, b) -> b.get("date").compareTo(a.get("date")));
        Xml x = new Xml().open("rss", "version", "2.0").open("channel");
        x.el("title", f.get("title")).el("description", f.get("description"))
                .el("lastBuildDate", items.isEmpty() ? "" : rfc822(items.get(0).get("date")));
        for (Map<String, String> it : items) {
            x.open("item").el("title", it.get("title")).el("link", req.abs(it.get("link")))
                    .el("description", it.get("description")).el("category", it.get("category"))
                    .el("pubDate", rfc822(it.get("date"))).el("guid", req.abs(it.get("link"))).close("item");
        }
        x.close("channel").close("rss");
        return Response.xml(x.toString());
    }

    /** The forgotten-password page: a form; given a reader id, says where the reset mail went. */
    private Response forgetPassword(String id) {
        StringBuilder h = new StringBuilder("<html><head><meta charset=\"utf-8\"><title>忘記密碼</title></head><body>");
        if (id == null) {
            h.append("<form method=\"get\" action=\"/forgetpw\">讀者證號 <input name=\"id\"/>"
                    + "<input type=\"submit\" value=\"送出\"/></form>");
        } else {
            Map<String, String> r = data.find("readers", "id", id);
            h.append(r == null ? "<p>查無此讀者：" + Xml.esc(id) + "</p>"
                    : "<p>密碼重設信已寄至 " + Xml.esc(mask(r.get("email"))) + "</p>");
        }
        return Response.html(h.append("</body></html>").toString());
    }

    private static String mask(String email) {
        int at = email.indexOf('@');
        return at <= 1 ? email : email.charAt(0) + "***" + email.substring(at);
    }

    /** A copy-query sample page: its title and body from copy_samples. */
    private Response copySample(String name) {
        Map<String, String> s = data.find("copy_samples", "name", name);
        if (s == null) {
            return Response.text(404, "no sample " + name);
        }
        return Response.html("<html><head><meta charset=\"utf-8\"><title>" + Xml.esc(s.get("title"))
                + "</title></head><body><h3>" + Xml.esc(s.get("title")) + "</h3>" + s.get("body") + "</body></html>");
    }

    /** A file of the data folder's files/ (a page's download), its type from its name. */
    private Response file(String name) {
        String type = java.net.URLConnection.guessContentTypeFromName(name);
        try {
            return new Response(200, type == null ? "application/octet-stream" : type,
                    java.nio.file.Files.readAllBytes(new java.io.File(data.dir, "files/" + name).toPath()));
        } catch (java.io.IOException e) {
            return Response.text(404, "no file " + name);
        }
    }

    /** "yyyy-MM-dd HH:mm" (Taipei time) as an RFC 822 date. */
    private static String rfc822(String date) {
        return java.time.LocalDateTime.parse(date.replace(' ', 'T')).atZone(java.time.ZoneId.of("Asia/Taipei"))
                .format(java.time.format.DateTimeFormatter.RFC_1123_DATE_TIME);
    }

    /** A 60x80 one-colour PNG whose colour comes from the path (covers, pictures). */
    static Response png(String path) {
        int w = 60, h = 80;
        int rgb = path.hashCode() & 0xFFFFFF;
        try {
            ByteArrayOutputStream raw = new ByteArrayOutputStream();
            for (int y = 0; y < h; y++) {
                raw.write(0);
                for (int x = 0; x < w; x++) {
                    raw.write(rgb >> 16);
                    raw.write((rgb >> 8) & 0xFF);
                    raw.write(rgb & 0xFF);
                }
            }
            Deflater d = new Deflater();
            d.setInput(raw.toByteArray());
            d.finish();
            ByteArrayOutputStream z = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            while (!d.finished()) {
                z.write(buf, 0, d.deflate(buf));
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
            ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
            int32(ihdr, w);
            int32(ihdr, h);
            ihdr.write(new byte[] {8, 2, 0, 0, 0});
            chunk(out, "IHDR", ihdr.toByteArray());
            chunk(out, "IDAT", z.toByteArray());
            chunk(out, "IEND", new byte[0]);
            return new Response(200, "image/png", out.toByteArray());
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void int32(ByteArrayOutputStream o, int v) {
        o.write(v >>> 24);
        o.write((v >>> 16) & 0xFF);
        o.write((v >>> 8) & 0xFF);
        o.write(v & 0xFF);
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] body) throws java.io.IOException {
        int32(out, body.length);
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        out.write(t);
        out.write(body);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(body);
        int32(out, (int) crc.getValue());
    }
}
