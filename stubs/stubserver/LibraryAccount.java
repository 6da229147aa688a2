// Part of the stub server, the stand-in for the servers the app talks to.
package stubserver;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import stubserver.Library.Call;
import stubserver.StubServer.Response;

/**
 * The library service's answers read by the data layer's handlers: LoginXmlHandler (Root
 * attributes and Msg), AccountXmlHandler (Root attributes, Key, Row with Target, Param and
 * ItemAction, ItemGroup, MenuAction, BatchActions, SortOption, Form, Tabs, TargetItem ...),
 * ConfigXmlHandler (Record), NoAccountXmlHandler (Root status and Msg) and GuestResponseHandler
 * (List of Item with Target). Every Row is followed by its BatchNote (an empty one when the row
 * has no note), since the list adapter reads one note per row.
 */
final class LibraryAccount {
    private final Library lib;
    private final Data data;
    private final Call c;

    LibraryAccount(Library lib, Call c) {
        this.lib = lib;
        this.data = lib.data();
        this.c = c;
    }

    private static Response xml(Xml x) {
        return Response.xml(x.toString());
    }

    private static Xml root(String... attrs) {
        String[] all = new String[attrs.length + 2];
        all[0] = "status";
        all[1] = "success";
        System.arraycopy(attrs, 0, all, 2, attrs.length);
        return new Xml().open("Root", all);
    }

    private static Response fail(String msg) {
        return Response.xml(new Xml().open("Root", "status", "fail").el("Msg", msg, "messageType", "error")
                .close("Root").toString());
    }

    Response answer() {
        switch (c.method) {
            case "ReaderLogin":
                return login();
            case "BookQuery":
                return bookQuery();
            case "BookBarCode":
                return barcodes();
            case "GetBookDetail":
                return detail(c.param("id", ""), false);
            case "GetBookAndCheckCanLendUsingBarcode": {
                Map<String, String> cp = lib.copy(c.param("barcode", ""));
                return cp == null ? fail("查無此館藏條碼：" + c.param("barcode", "")) : detail(cp.get("bookId"), true);
            }
            case "GetHoldByBid":
                return holdings(c.param("id", ""), false);
            case "GetReserveHoldByMarcId":
                return holdings(c.param("id", ""), true);
            case "NewBookList":
                return newBooks(null);
            case "NewBookQuery":
                return newBooks(c.all("keepsite"));
            case "NewBookQueryItems":
                return newBookQueryItems();
            case "SpecialClassInfo":
                return specialClasses();
            case "ReaderRegistrationForm":
                return registrationForm();
            case "ReaderRegistration":
                return register();
            case "Borrow":
                return borrowText();
            case "LibraryCard":
                return cardText();
            case "openDigitalLibraryCard": {
                Map<String, String> r = data.find("readers", "id", c.id);
                return r == null ? fail("查無此讀者證號") : xml(root().el("Msg", r.get("name") + "，請於借書櫃台出示數位借閱證，條碼 "
                        + r.get("cardNo") + "，" + LocalDate.now() + " 當日有效").close("Root"));
            }
            case "LP":
                return nodes(c.param("nodeID", "1"));
            case "Questionnaire":
                return questionnaire();
            default:
                break;
        }
        // the rest needs a reader
        if (c.reader == null) {
            return fail("請先登入");
        }
        switch (c.method) {
            case "userInfoFunctions":
                return functions();
            case "LendQuery":
                return loans();
            case "ReserveQuery":
                return holds();
            case "EBookBorrowHistory":
                return ebookHistory();
            case "LendBook":
                return lend();
            case "MyCollectionQueryItems":
                return collectionForm();
            case "MyCollectionAdd":
                return addToCollection();
            case "ChangePickup":
                return changePickup();
            case "DueReminder":
                return dueReminder();
            case "MyCollection":
                return collection();
            case "Logout":
                return xml(root().el("Msg", "已登出").close("Root"));
            default:
                return fail("未知的方法：" + c.module + ":" + c.method);
        }
    }

    // ------------------------------------------------------------------ login

    /** LoginXmlHandler: Root status, token, userName, displayName, readerCode, displayReaderCode, userCount; Msg. */
    private Response login() {
        Map<String, String> r = c.reader;
        if (r == null) {
            return Response.xml(new Xml().open("Root", "status", "fail").el("Msg", data.find("readers", "id", c.id) == null
                    ? "查無此讀者證號" : "密碼錯誤").close("Root").toString());
        }
        int notices = 0;
        for (Map<String, String> l : lib.loansOf(r.get("id"))) {
            if (LocalDate.parse(l.get("dueDate")).isBefore(LocalDate.now().plusDays(7))) {
                notices++;
            }
        }
        for (Map<String, String> h : lib.holdsOf(r.get("id"))) {
            if (!"等待中".equals(h.get("status"))) {
                notices++;
            }
        }
        String card = r.get("cardNo");
        return Response.xml(new Xml().open("Root", "status", "success",
                "token", Integer.toHexString((r.get("id") + ":" + r.get("pw")).hashCode()),
                "userName", r.get("name"), "displayName", r.get("nickname"), "readerCode", card,
                "displayReaderCode", card.substring(0, 2) + "******" + card.substring(card.length() - 2),
                "userCount", Integer.toString(notices))
                .el("Msg", r.get("name") + " 您好，目前借閱 " + lib.loansOf(r.get("id")).size() + " 冊，預約 "
                        + lib.holdsOf(r.get("id")).size() + " 冊").close("Root").toString());
    }

    // ------------------------------------------------------------------ search and detail

    /**
     * Rows of books (with scId: only that course's books, course_reserves bookIds): Keys title,
     * author, year, holding; each Row opens GetBookDetail with Param id.
     */
    private Response bookQuery() {
        List<Map<String, String>> hits = lib.search(c.param("input", ""), c.param("field", "ALL"),
                c.param("ksCode", c.param("keepsite", "")), c.param("sortfield", null), c.param("sorttype", "0"));
        if (c.params.containsKey("scId")) {
            Map<String, String> course = data.find("course_reserves", "scId", c.param("scId", ""));
            List<String> ids = course == null ? new ArrayList<String>() : Arrays.asList(course.get("bookIds").split(","));
            hits.removeIf(b -> !ids.contains(b.get("id")));
        }
        int nowpage = c.intParam("nowpage", 1);
        int pagesize = c.intParam("pagesize", 10);
        Xml x = root("totalCount", Integer.toString(hits.size()), "resId", "Q" + Integer.toHexString(c.req.rawQuery.hashCode()));
        x.empty("Key", "name", "", "attribute", "cover", "type", "image");
        x.empty("Key", "name", "", "attribute", "title", "type", "title");
        x.empty("Key", "name", "作者", "attribute", "author", "type", "normal");
        x.empty("Key", "name", "出版年", "attribute", "year", "type", "normal");
        x.empty("Key", "name", "館藏", "attribute", "holding", "type", "notice");
        x.empty("SortOption", "name", "題名", "paramName", "sortfield:T");
        x.empty("SortOption", "name", "作者", "paramName", "sortfield:A");
        x.empty("SortOption", "name", "出版年", "paramName", "sortfield:P");
        x.open("Library", "name", "館藏地");
        x.empty("LibraryOption", "value", "ALL", "text", "全部館別");
        for (Map<String, String> b : data.table("branches")) {
            x.empty("LibraryOption", "value", b.get("keepsiteId"), "text", b.get("name"));
        }
        x.close("Library");
        for (Map<String, String> b : Library.page(hits, nowpage, pagesize)) {
            bookRow(x, b);
        }
        return xml(x.close("Root"));
    }

    private void bookRow(Xml x, Map<String, String> b) {
        int shelf = 0;
        List<Map<String, String>> copies = lib.copiesOf(b.get("id"));
        for (Map<String, String> cp : copies) {
            if (lib.loanOf(cp.get("barcode")) == null) {
                shelf++;
            }
        }
        x.open("Row", "id", b.get("id"), "sid", b.get("id"), "title", b.get("title"), "author", b.get("author"),
                "year", b.get("year"), "holding", "在架 " + shelf + " / 共 " + copies.size(),
                "cover", c.req.abs("/cover/" + b.get("id") + ".png"),
                "imgUrl", "Y".equals(b.get("noCover")) ? null : c.req.abs("/cover/" + b.get("id") + ".png"));
        x.empty("Target", "targetType", "hylib", "module", "BookSearchModel", "method", "GetBookDetail");
        x.empty("Param", "name", "id", "value", b.get("id"));
        x.close("Row").empty("BatchNote");
    }

    /** ItemsParser: items id="barcode", one item per copy (value barcode, text title). */
    private Response barcodes() {
        String only = c.param("barcode", c.param("input", null));
        Xml x = root().open("items", "id", "barcode");
        for (Map<String, String> cp : data.table("copies")) {
            if (only == null || only.equals(cp.get("barcode"))) {
                x.empty("item", "value", cp.get("barcode"), "text", lib.book(cp.get("bookId")).get("title"));
            }
        }
        return xml(x.close("items").close("Root"));
    }

    /**
     * Book detail: Keys and one Row with the book's fields, one ExtraRow per copy, and an
     * ItemGroup of actions (each Item: ItemAction + Param). For lending (forBorrow) the first
     * Item is LendBook for the scanned barcode, disabled with the reason when it can't be lent.
     */
    private Response detail(String bookId, boolean forBorrow) {
        Map<String, String> b = lib.book(bookId);
        if (b == null) {
            return fail("查無此書目：" + bookId);
        }
        Xml x = root("totalCount", "1");
        String[][] keys = {{"書名", "title", "title"}, {"作者", "author", "normal"}, {"出版者", "publisher", "normal"},
            {"出版年", "year", "normal"}, {"ISBN", "isbn", "normal"}, {"主題", "subject", "normal"},
            {"索書號", "callNo", "normal"}, {"摘要", "summary", "normal"}};
        for (String[] k : keys) {
            x.empty("Key", "name", k[0], "attribute", k[1], "type", k[2]);
        }
        x.open("Row", "id", b.get("id"), "title", b.get("title"), "author", b.get("author"),
                "publisher", b.get("publisher"), "year", b.get("year"), "isbn", b.get("isbn"),
                "subject", b.get("subject"), "callNo", b.get("callNo"), "summary", b.get("summary"),
                "cover", c.req.abs("/cover/" + b.get("id") + ".png")).close("Row").empty("BatchNote");
        List<Map<String, String>> copies = lib.copiesOf(bookId);
        int shelf = 0;
        for (Map<String, String> cp : copies) {
            String status = lib.status(cp.get("barcode"));
            shelf += status.equals("在架") ? 1 : 0;
            x.empty("ExtraRow", "barcode", cp.get("barcode"), "keepsite", lib.branchName(cp.get("keepsiteId")),
                    "location", cp.get("location"), "status", status);
        }
        x.open("ItemGroup");
        if (forBorrow) {
            String barcode = c.param("barcode", "");
            String why = lib.cannotLend(c.reader, barcode);
            item(x, "借閱", "ReaderOperationsModel", "LendBook", "true", why, "barcode", barcode);
        }
        item(x, "館藏 (" + shelf + "/" + copies.size() + ")", "BookSearchModel", "GetHoldByBid", "false", null, "id", bookId);
        item(x, "加入我的書房", "ReaderInfoModel", "MyCollectionQueryItems", "true", null, "id", bookId);
        item(x, "預約", "BookSearchModel", "GetReserveHoldByMarcId", "true", null, "id", bookId);
        item(x, "分享", "Share", "Share", "false", null, "url", c.req.abs("/book?id=" + bookId));
        x.close("ItemGroup");
        return xml(x.close("Root"));
    }

    private static void item(Xml x, String name, String module, String method, String needLogin, String disabledWhy,
            String param, String value) {
        x.open("Item").empty("ItemAction", "name", name, "module", module, "method", method, "type", "normal",
                "needLogin", needLogin, "disabled", disabledWhy == null ? null : "true", "disabledMessage", disabledWhy);
        x.empty("Param", "name", param, "value", value).close("Item");
    }

    /**
     * The copies of a book (of the branch ksCode, ALL: any), by branch or, with sortfield B,
     * by barcode (sorttype 1: reversed): Keys keepsite, location, barcode, status;
     * SortOptions and the Library filter options. For reserving (reserve), a
     * MenuAction 預約 (submit BookSearchModel:BookReserve) with Fields titleId (hidden), title and
     * anthor (read-only), pickupksCode (select, one Option per keep site; the default is the
     * reader's default pickup branch, or else the first) and itemId (the volumes to tick: one
     * Option per copy, values joined by multiValueSeperator).
     */
    private Response holdings(String bookId, boolean reserve) {
        Map<String, String> b = lib.book(bookId);
        if (b == null) {
            return fail("查無此書目：" + bookId);
        }
        List<Map<String, String>> copies = new ArrayList<Map<String, String>>();
        String ks = c.param("ksCode", "ALL");
        for (Map<String, String> cp : lib.copiesOf(bookId)) {
            if (ks.equals("ALL") || ks.equals(cp.get("keepsiteId"))) {
                copies.add(cp);
            }
        }
        String by = "B".equals(c.param("sortfield", "K")) ? "barcode" : "keepsiteId";
        copies.sort(java.util.Comparator.comparing((Map<String, String> m) -> m.get(by)));
        if ("1".equals(c.param("sorttype", "0"))) {
            java.util.Collections.reverse(copies);
        }
        Xml x = root("totalCount", Integer.toString(copies.size()));
        if (!reserve) {
            // the list's sort and library filter (ksCode)
            x.empty("SortOption", "name", "館別", "paramName", "sortfield:K");
            x.empty("SortOption", "name", "條碼", "paramName", "sortfield:B");
            x.open("Library", "name", "館藏地", "defaultValue", "ALL");
            x.empty("LibraryOption", "value", "ALL", "text", "全部館別");
            for (Map<String, String> br : data.table("branches")) {
                x.empty("LibraryOption", "value", br.get("keepsiteId"), "text", br.get("name"));
            }
            x.close("Library");
        }
        x.empty("Key", "name", "館別", "attribute", "keepsite", "type", "title");
        x.empty("Key", "name", "位置", "attribute", "location", "type", "normal");
        x.empty("Key", "name", "條碼", "attribute", "barcode", "type", "normal");
        x.empty("Key", "name", "狀態", "attribute", "status", "type", "notice");
        for (Map<String, String> cp : copies) {
            x.open("Row", "barcode", cp.get("barcode"), "keepsite", lib.branchName(cp.get("keepsiteId")),
                    "KeepSiteId", cp.get("keepsiteId"), "location", cp.get("location"),
                    "status", lib.status(cp.get("barcode"))).close("Row").empty("BatchNote");
        }
        if (reserve) {
            x.open("MenuAction", "name", "預約", "submitModule", "BookSearchModel", "submitMethod", "BookReserve");
            x.empty("Field", "type", "hidden", "name", "titleId", "text", "書目", "value", bookId, "defaultValue", bookId,
                    "required", "false", "readonly", "true");
            x.empty("Field", "type", "text", "name", "title", "text", "書名", "value", b.get("title"),
                    "defaultValue", b.get("title"), "required", "false", "readonly", "true");
            List<Map<String, String>> branches = data.table("branches");
            String pickup = c.reader == null ? null : c.reader.get("pickup");
            x.open("Field", "type", "select", "name", "pickupksCode", "text", "取書館", "required", "true",
                    "readonly", "false", "defaultValue", pickup != null ? pickup : branches.get(0).get("keepsiteId"));
            for (Map<String, String> br : branches) {
                x.empty("Option", "text", br.get("name"), "value", br.get("keepsiteId"));
            }
            x.close("Field");
            x.empty("Field", "type", "text", "name", "anthor", "text", "作者", "defaultValue", b.get("author"),
                    "required", "false", "readonly", "true");
            x.open("Field", "type", "checkbox", "name", "itemId", "text", "冊次", "multiValueSeperator", ",");
            for (Map<String, String> cp : copies) {
                x.empty("Option", "text", lib.branchName(cp.get("keepsiteId")) + " " + cp.get("barcode") + " "
                        + lib.status(cp.get("barcode")), "value", cp.get("barcode"));
            }
            x.close("Field");
            x.close("MenuAction");
        }
        return xml(x.close("Root"));
    }

    /** New books (newBook Y), optionally with a copy in one of the keep sites: Rows with sid, imgUrl, title. */
    private Response newBooks(String keepsite) {
        List<Map<String, String>> out = new ArrayList<Map<String, String>>();
        for (Map<String, String> b : lib.search("", "ALL", keepsite, null, null)) {
            if ("Y".equals(b.get("newBook"))) {
                out.add(b);
            }
        }
        Xml x = root("totalCount", Integer.toString(out.size()));
        x.empty("Key", "name", "", "attribute", "cover", "type", "image");
        x.empty("Key", "name", "", "attribute", "title", "type", "title");
        x.empty("Key", "name", "作者", "attribute", "author", "type", "normal");
        x.empty("Key", "name", "館藏", "attribute", "holding", "type", "notice");
        for (Map<String, String> b : Library.page(out, c.intParam("nowpage", 1), c.intParam("pagesize", 20))) {
            bookRow(x, b);
        }
        return xml(x.close("Root"));
    }

    /** Tabs for the new-book query (keep site, days) and the TargetItem that submits it. */
    private Response newBookQueryItems() {
        Xml x = root();
        x.open("Tabs", "name", "新到圖書", "text", "");
        x.open("Tab", "name", "新到圖書", "text", "新到圖書");
        x.empty("Field", "type", "keepSiteSelect", "name", "keepsite", "text", "館別", "required", "false",
                "readonly", "false");
        x.empty("Field", "type", "hidden", "name", "days", "text", "", "defaultValue", "30", "required", "false",
                "readonly", "true");
        x.close("Tab").close("Tabs");
        x.empty("TargetItem", "name", "NewBookQueryItem", "submitModule", "BookSearchModel",
                "submitMethod", "NewBookQuery", "submitType", "query");
        return xml(x.close("Root"));
    }

    /** ConfigXmlHandler: one Record per course (scId, className, orgName, teacherName, count). */
    private Response specialClasses() {
        Xml x = root();
        for (Map<String, String> s : data.table("course_reserves")) {
            x.empty("Record", "scId", s.get("scId"), "className", s.get("className"), "orgName", s.get("orgName"),
                    "teacherName", s.get("teacherName"), "count", Integer.toString(s.get("bookIds").split(",").length));
        }
        return xml(x.close("Root"));
    }

    /** The card application: a Form (submit BookSearchModel:ReaderRegistration) and Tabs of its Fields. */
    private Response registrationForm() {
        Xml x = root();
        x.empty("Form", "name", "線上申辦借閱證", "submitModule", "BookSearchModel", "submitMethod", "ReaderRegistration");
        x.open("Tabs", "name", "線上申辦借閱證", "text", "");
        x.open("Tab", "name", "基本資料", "text", "基本資料");
        x.empty("Field", "type", "text", "name", "name", "text", "姓名", "required", "true", "readonly", "false");
        x.empty("Field", "type", "text", "name", "email", "text", "電子郵件", "required", "true", "readonly", "false");
        x.empty("Field", "type", "text", "name", "password", "text", "密碼", "required", "true", "readonly", "false");
        x.close("Tab").close("Tabs");
        return xml(x.close("Root"));
    }

    /**
     * A questionnaire (hylibForm articles): without answers, its Form (a select, a ranged date, a
     * text) and the Insert that sends it back to this method; with answers, StatusParser thanks, or
     * refuses a comment over 50 characters.
     */
    private Response questionnaire() {
        if (c.param("comment", "").length() > 50) {
            return Response.xml(LibraryXml.status(false, "建議請在50字以內"));
        }
        if (!c.params.isEmpty()) {
            return Response.xml(LibraryXml.status(true, "感謝填寫：" + c.param("satisfaction", "")));
        }
        Xml x = root();
        x.open("Form", "name", "讀者滿意度調查");
        x.open("Field", "type", "select", "name", "satisfaction", "text", "整體滿意度", "required", "true",
                "readonly", "false", "defaultValue", "");
        x.empty("Option", "text", "請選擇", "value", "");
        x.empty("Option", "text", "滿意", "value", "5");
        x.empty("Option", "text", "普通", "value", "3");
        x.close("Field");
        x.empty("Field", "type", "date", "name", "visitDate", "text", "到館日期", "required", "true", "readonly", "false",
                "defaultValue", "2026-12-15", "minValue", "2026-12-01", "maxValue", "2026-12-31");
        x.empty("Field", "type", "text", "name", "comment", "text", "建議", "required", "false", "readonly", "false",
                "defaultValue", "");
        x.close("Form");
        x.empty("Insert", "submitModule", c.module, "submitMethod", "Questionnaire");
        return xml(x.close("Root"));
    }

    /** ReaderRegistration (StatusParser): adds a reader and tells the new reader id. */
    private Response register() {
        String name = c.param("name", "");
        String pw = c.param("password", "");
        if (name.isEmpty() || pw.isEmpty()) {
            return Response.xml(LibraryXml.status(false, "請填寫姓名與密碼"));
        }
        List<Map<String, String>> readers = data.table("readers");
        Map<String, String> r = new LinkedHashMap<String, String>();
        synchronized (readers) {
            r.put("id", String.format("R%03d", readers.size() + 1));
            r.put("pw", pw);
            r.put("name", name);
            r.put("nickname", name);
            r.put("email", c.param("email", ""));
            r.put("cardNo", String.format("23%08d", readers.size() + 1));
            r.put("type", "一般");
            readers.add(r);
        }
        return Response.xml(LibraryXml.status(true, "申辦成功，您的讀者證號為 " + r.get("id")));
    }

    /** BorrowModel:Borrow: ResultText with the lending rules. */
    private Response borrowText() {
        return xml(root().el("ResultText", "每人可借 " + Library.MAX_LOANS + " 冊，借期 " + Library.LOAN_DAYS
                + " 天。請掃描書背條碼，確認後即完成借閱。").close("Root"));
    }

    /** ReaderInfoModel:LibraryCard: ResultText for the card page. */
    private Response cardText() {
        return xml(root().el("ResultText", "請於借還書時出示此借閱證條碼；共 " + data.table("branches").size()
                + " 個館別通用。").close("Root"));
    }

    /**
     * GIPInfoModel:LP (GuestResponseHandler): titled as the lp node that opens nodeID, the nodes
     * under nodeID; lp nodes open their children.
     */
    private Response nodes(String nodeId) {
        Xml x = new Xml().open("List");
        List<Map<String, String>> nodes = data.where("nodes", "parentId", nodeId);
        Map<String, String> self = data.find("nodes", "targetId", nodeId);
        x.el("Title", self == null ? "" : self.get("title"));
        x.empty("Count", "allItemCount", Integer.toString(nodes.size()));
        for (Map<String, String> n : nodes) {
            x.open("Item").el("title", n.get("title")).el("subtitle", n.get("date"));
            x.empty("Target", "targetType", n.get("targetType"), "targetId", n.get("targetId"),
                    "targetUrl", c.req.abs(n.get("url")));
            x.close("Item");
        }
        return xml(x.close("List"));
    }

    // ------------------------------------------------------------------ the reader's own lists

    /** The reader's functions: one Row per function (functionName) opening a hylib list; Logout last. */
    private Response functions() {
        String[][] f = {{"我的借閱", "ReaderInfoModel", "LendQuery"}, {"我的預約", "ReaderInfoModel", "ReserveQuery"},
            {"我的書房", "ReaderInfoModel", "MyCollection"}, {"電子書借閱紀錄", "ReaderInfoModel", "EBookBorrowHistory"},
            {"帳號登出", "ReaderInfoModel", "Logout"}};
        Xml x = root("totalCount", Integer.toString(f.length));
        x.empty("Key", "name", "", "attribute", "functionName", "type", "title");
        x.empty("Key", "name", "", "attribute", "count", "type", "count");
        int[] counts = {lib.loansOf(c.reader.get("id")).size(), lib.holdsOf(c.reader.get("id")).size(),
            collectionOf(c.reader.get("id")).size(), data.where("ebook_history", "readerId", c.reader.get("id")).size(), 0};
        for (int i = 0; i < f.length; i++) {
            x.open("Row", "functionName", f[i][0], "count", i < 4 ? Integer.toString(counts[i]) : null);
            x.empty("Target", "targetType", "hylib", "module", f[i][1], "method", f[i][2], "needLogin", "true");
            x.close("Row").empty("BatchNote");
        }
        return xml(x.close("Root"));
    }

    /** The options of the loans list's reminder Setting, by value. */
    private static final String[] REMINDERS = {"不提醒", "到期前3天"};

    /** DueReminder (StatusParser): value, the chosen reminder option. */
    private Response dueReminder() {
        int v = c.intParam("value", -1);
        return Response.xml(v >= 0 && v < REMINDERS.length ? LibraryXml.status(true, "已設定提醒：" + REMINDERS[v])
                : LibraryXml.status(false, "無此選項"));
    }

    /** Loans: title, barcode, due date (warning when past); the reminder Setting, ItemAction 續借 and the batch 續借 action. */
    private Response loans() {
        List<Map<String, String>> loans = lib.loansOf(c.reader.get("id"));
        Xml x = root("totalCount", Integer.toString(loans.size()));
        x.empty("Key", "name", "", "attribute", "title", "type", "title");
        x.empty("Key", "name", "條碼", "attribute", "barcode", "type", "normal");
        x.empty("Key", "name", "借閱日", "attribute", "loanDate", "type", "normal");
        x.empty("Key", "name", "到期日", "attribute", "dueDate", "type", "notice");
        x.empty("Key", "name", "", "attribute", "overdue", "type", "warning");
        x.open("BatchActions", "disabled", "false");
        x.open("BatchAction").empty("ItemAction", "name", "續借", "submitModule", "ReaderInfoModel", "submitMethod", "Renew",
                "confirmText", "確定續借所選的書？").empty("Param", "name", "barcode").close("BatchAction");
        x.close("BatchActions");
        x.open("Setting", "name", "提醒", "defaultValue", "0", "submitModule", "ReaderInfoModel", "submitMethod", "DueReminder");
        for (int i = 0; i < REMINDERS.length; i++) {
            x.empty("Option", "name", REMINDERS[i], "value", Integer.toString(i));
        }
        x.close("Setting");
        for (Map<String, String> l : loans) {
            boolean overdue = LocalDate.parse(l.get("dueDate")).isBefore(LocalDate.now());
            x.open("Row", "title", lib.book(lib.copy(l.get("barcode")).get("bookId")).get("title"),
                    "barcode", l.get("barcode"), "loanDate", l.get("loanDate"), "dueDate", l.get("dueDate"),
                    "overdue", overdue ? "已逾期" : null);
            x.open("ItemAction", "name", "續借", "module", "ReaderInfoModel", "method", "Renew", "type", "normal")
                    .empty("Param", "name", "barcode", "value", l.get("barcode")).close("ItemAction");
            x.close("Row").empty("BatchNote", "disabled", "false", "disabledMessage", "");
        }
        return xml(x.close("Root"));
    }

    /**
     * Holds: title, pickup branch, date, status; ItemActions 取消預約 (type delete, confirmText) and
     * 變更取書館 (a form: Field pickupksCode, submit ReaderInfoModel:ChangePickup).
     */
    private Response holds() {
        List<Map<String, String>> holds = lib.holdsOf(c.reader.get("id"));
        Xml x = root("totalCount", Integer.toString(holds.size()));
        x.empty("Key", "name", "", "attribute", "title", "type", "title");
        x.empty("Key", "name", "取書館", "attribute", "pickup", "type", "normal");
        x.empty("Key", "name", "預約日", "attribute", "date", "type", "normal");
        x.empty("Key", "name", "狀態", "attribute", "status", "type", "notice");
        for (Map<String, String> h : holds) {
            x.open("Row", "title", lib.book(h.get("bookId")).get("title"), "titleId", h.get("bookId"),
                    "pickup", lib.branchName(h.get("pickup")), "date", h.get("date"), "status", h.get("status"));
            x.open("ItemAction", "name", "取消預約", "module", "ReaderInfoModel", "method", "CancelReserve",
                    "type", "delete", "confirmText", "確定取消預約《" + lib.book(h.get("bookId")).get("title") + "》？")
                    .empty("Param", "name", "titleId", "value", h.get("bookId")).close("ItemAction");
            x.open("ItemAction", "name", "變更取書館", "module", "ReaderInfoModel", "method", "ChangePickup",
                    "type", "normal", "confirmText", "確定變更取書館？").empty("Param", "name", "titleId", "value", h.get("bookId"));
            x.open("Field", "type", "select", "name", "pickupksCode", "text", "取書館", "required", "true",
                    "readonly", "false", "defaultValue", h.get("pickup"));
            for (Map<String, String> br : data.table("branches")) {
                x.empty("Option", "text", br.get("name"), "value", br.get("keepsiteId"));
            }
            x.close("Field").close("ItemAction");
            x.close("Row").empty("BatchNote");
        }
        return xml(x.close("Root"));
    }

    /** ChangePickup (StatusParser): titleId, pickupksCode; moves the reader's hold to another pickup branch. */
    private Response changePickup() {
        String bookId = c.param("titleId", "");
        String pickup = c.param("pickupksCode", "");
        if (lib.branch(pickup) == null) {
            return Response.xml(LibraryXml.status(false, "請選擇取書館"));
        }
        for (Map<String, String> h : lib.holdsOf(c.reader.get("id"))) {
            if (h.get("bookId").equals(bookId)) {
                h.put("pickup", pickup);
                return Response.xml(LibraryXml.status(true, "已將《" + lib.book(bookId).get("title") + "》的取書館改為 "
                        + lib.branchName(pickup)));
            }
        }
        return Response.xml(LibraryXml.status(false, "無此預約"));
    }

    /** E-book borrow history rows: title, platform, borrow and return dates, newest first. */
    private Response ebookHistory() {
        List<Map<String, String>> rows = data.where("ebook_history", "readerId", c.reader.get("id"));
        rows.sort((a, b) -> b.get("borrowDate").compareTo(a.get("borrowDate")));
        Xml x = root("totalCount", Integer.toString(rows.size()));
        x.empty("Key", "name", "", "attribute", "title", "type", "title");
        x.empty("Key", "name", "平台", "attribute", "platform", "type", "normal");
        x.empty("Key", "name", "借閱日", "attribute", "borrowDate", "type", "normal");
        x.empty("Key", "name", "歸還日", "attribute", "returnDate", "type", "normal");
        for (Map<String, String> r : Library.page(rows, c.intParam("nowpage", 1), c.intParam("pagesize", 10))) {
            x.open("Row", "title", r.get("title"), "platform", r.get("platform"), "borrowDate", r.get("borrowDate"),
                    "returnDate", r.get("returnDate")).close("Row").empty("BatchNote");
        }
        return xml(x.close("Root"));
    }

    /** LendBook: Root holdId (the new loan's number, -1 when refused), barcode, returnDate; Msg. */
    private Response lend() {
        String barcode = c.param("barcode", "");
        String why = lib.cannotLend(c.reader, barcode);
        if (why != null) {
            return Response.xml(new Xml().open("Root", "status", "fail", "holdId", "-1", "barcode", barcode)
                    .el("Msg", why).close("Root").toString());
        }
        Map<String, String> loan = lib.lend(c.reader, barcode);
        return Response.xml(new Xml().open("Root", "status", "success", "holdId", Integer.toString(data.loans.size()),
                "barcode", barcode, "returnDate", loan.get("dueDate"))
                .el("Msg", "借閱成功：《" + lib.book(lib.copy(barcode).get("bookId")).get("title") + "》").close("Root").toString());
    }

    private List<Map<String, String>> collectionOf(String readerId) {
        List<Map<String, String>> out = new ArrayList<Map<String, String>>();
        synchronized (data.collections) {
            for (Map<String, String> m : data.collections) {
                if (m.get("readerId").equals(readerId)) {
                    out.add(m);
                }
            }
        }
        return out;
    }

    /** The add-to-bookshelf form: Form (submit ReaderInfoModel:MyCollectionAdd) with Fields id, oldcate (shelf category) and note. */
    private Response collectionForm() {
        String bookId = c.param("id", "");
        Xml x = root();
        x.open("Form", "name", "加入我的書房", "submitModule", "ReaderInfoModel", "submitMethod", "MyCollectionAdd");
        x.empty("Field", "type", "hidden", "name", "id", "text", "", "value", bookId, "defaultValue", bookId,
                "required", "false", "readonly", "true");
        x.open("Field", "type", "select", "name", "oldcate", "text", "分類", "required", "false", "readonly", "false",
                "defaultValue", "reading");
        x.empty("Option", "text", "一般", "value", "general");
        x.empty("Option", "text", "閱讀清單", "value", "reading");
        x.close("Field");
        x.empty("Field", "type", "text", "name", "note", "text", "備註", "required", "false", "readonly", "false");
        x.close("Form");
        return xml(x.close("Root"));
    }

    /** MyCollectionAdd (StatusParser): keeps the book (and note) on the reader's bookshelf. */
    private Response addToCollection() {
        String bookId = c.param("id", "");
        if (lib.book(bookId) == null) {
            return Response.xml(LibraryXml.status(false, "查無此書目：" + bookId));
        }
        for (Map<String, String> m : collectionOf(c.reader.get("id"))) {
            if (m.get("bookId").equals(bookId)) {
                return Response.xml(LibraryXml.status(false, "此書已在我的書房"));
            }
        }
        Map<String, String> m = new LinkedHashMap<String, String>();
        m.put("readerId", c.reader.get("id"));
        m.put("bookId", bookId);
        m.put("note", c.param("note", ""));
        m.put("date", LocalDate.now().toString());
        data.collections.add(m);
        return Response.xml(LibraryXml.status(true, "已將《" + lib.book(bookId).get("title") + "》加入我的書房"));
    }

    /** The reader's bookshelf: book rows (opening the detail) with the note. */
    private Response collection() {
        List<Map<String, String>> rows = collectionOf(c.reader.get("id"));
        Xml x = root("totalCount", Integer.toString(rows.size()));
        x.empty("Key", "name", "", "attribute", "title", "type", "title");
        x.empty("Key", "name", "作者", "attribute", "author", "type", "normal");
        x.empty("Key", "name", "備註", "attribute", "note", "type", "notice");
        for (Map<String, String> m : rows) {
            Map<String, String> b = lib.book(m.get("bookId"));
            x.open("Row", "title", b.get("title"), "author", b.get("author"), "note", m.get("note"));
            x.empty("Target", "targetType", "hylib", "module", "BookSearchModel", "method", "GetBookDetail");
            x.empty("Param", "name", "id", "value", b.get("id"));
            x.close("Row").empty("BatchNote");
        }
        return xml(x.close("Root"));
    }
}
