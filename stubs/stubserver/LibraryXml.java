// Part of the stub server, the stand-in for the servers the app talks to.
package stubserver;

import java.util.List;
import java.util.Map;

import stubserver.Library.Call;
import stubserver.StubServer.Request;
import stubserver.StubServer.Response;

/** The library service's answers, each in the shape of the app's parser named. */
final class LibraryXml {
    private LibraryXml() {
    }

    /** BranchListParser: Root status, one Branch per keep site with its fields as child elements. */
    static String branches(List<Map<String, String>> branches) {
        Xml x = new Xml().open("Root", "status", "success");
        for (Map<String, String> b : branches) {
            x.open("Branch").el("KeepsiteId", b.get("keepsiteId")).el("Name", b.get("name"))
                    .el("District", b.get("district")).el("StrokeCount", b.get("strokes"))
                    .el("Latitude", b.get("latitude")).el("Longitude", b.get("longitude"))
                    .el("Address", b.get("address")).el("Tel", b.get("tel")).el("Period", b.get("period"))
                    .close("Branch");
        }
        return x.close("Root").toString();
    }

    /** BranchHoldingParser: Root status, one Branch/KeepsiteId per keep site. */
    static String branchIds(List<String> ids) {
        Xml x = new Xml().open("Root", "status", "success");
        for (String id : ids) {
            x.open("Branch").el("KeepsiteId", id).close("Branch");
        }
        return x.close("Root").toString();
    }

    /**
     * LibraryRowParser: Root, one Row (targetUrl, targetType) with title, devisionName, postDate
     * (yyyy/MM/dd, as the calendar list splits it) and tabName.
     */
    static String newsRows(Request req, List<Map<String, String>> news) {
        Xml x = new Xml().open("Root", "status", "success");
        for (Map<String, String> n : news) {
            x.open("Row", "targetUrl", req.abs("/ct?id=" + n.get("targetId")), "targetType", n.get("targetType"))
                    .el("title", n.get("title")).el("devisionName", n.get("division"))
                    .el("postDate", n.get("date").replace('-', '/')).el("tabName", n.get("tabName")).close("Row");
        }
        return x.close("Root").toString();
    }

    /**
     * ItemsParser: Root with items id="field" (the search fields) and items id="keepsite"
     * multiSection="true" (ALL, then the keep sites).
     */
    static String queryItems(List<Map<String, String>> branches) {
        Xml x = new Xml().open("Root", "status", "success");
        x.open("items", "id", "field");
        String[][] fields = {{"ALL", "全部欄位"}, {"TITLE", "題名"}, {"AUTHOR", "作者"}, {"SUBJECT", "主題"},
            {"PUBLISHER", "出版者"}, {"ISBN", "ISBN"}, {"CALLNO", "索書號"}};
        for (String[] f : fields) {
            x.empty("item", "value", f[0], "text", f[1]);
        }
        x.close("items");
        x.open("items", "id", "keepsite", "multiSection", "true", "multiValueSeperator", ",");
        x.empty("item", "value", "ALL", "text", "全部館別");
        for (Map<String, String> b : branches) {
            x.empty("item", "value", b.get("keepsiteId"), "text", b.get("name"));
        }
        x.close("items");
        return x.close("Root").toString();
    }

    /** StatusParser: Root status success or fail, Msg (messageType error when it failed). */
    static String status(boolean ok, String msg) {
        return new Xml().open("Root", "status", ok ? "success" : "fail")
                .el("Msg", msg, "messageType", ok ? "normal" : "error").close("Root").toString();
    }

    /** The answers read by the data layer's handlers (see LibraryAccount). */
    static Response account(Library lib, Call c) {
        return new LibraryAccount(lib, c).answer();
    }
}
