// Part of the stub server, the stand-in for the servers the app talks to.
package stubserver;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import stubserver.StubServer.Request;
import stubserver.StubServer.Response;

/**
 * Library service: data_source + "Module:Method&amp;parameter=name:value...&amp;id=..&amp;pw=..".
 * Tables: readers, books, copies, branches, loans, holds, news. Loans and holds change in memory.
 */
final class Library {
    static final int LOAN_DAYS = 28;
    static final int MAX_LOANS = 10;

    private final Data data;

    Library(Data data) {
        this.data = data;
    }

    /** The call: method, its parameters (name to value) and the reader if id and pw match one. */
    static final class Call {
        final Request req;
        final String module;
        final String method;
        final Map<String, String> params = new LinkedHashMap<String, String>();
        final String id;
        final Map<String, String> reader;

        Call(Request req, Data data) {
            this.req = req;
            String m = req.get("method", "");
            int colon = m.indexOf(':');
            module = colon < 0 ? "" : m.substring(0, colon);
            method = colon < 0 ? m : m.substring(colon + 1);
            for (String p : req.all("parameter")) {
                int c = p.indexOf(':');
                if (c > 0) {
                    params.put(p.substring(0, c), p.substring(c + 1));
                } else if (!p.isEmpty()) {
                    // "&parameter=sortfield" written without a value
                    params.put(p, "");
                }
            }
            id = req.get("id");
            reader = data.reader(id, req.get("pw"));
        }

        /** Every value of a parameter sent once per value (keepsite), joined by commas; param gives the last. */
        String all(String name) {
            List<String> values = new ArrayList<String>();
            for (String p : req.all("parameter")) {
                if (p.startsWith(name + ":")) {
                    values.add(p.substring(name.length() + 1));
                }
            }
            return String.join(",", values);
        }

        String param(String name, String def) {
            String v = params.get(name);
            return v == null || v.isEmpty() ? def : v;
        }

        int intParam(String name, int def) {
            try {
                return Integer.parseInt(params.get(name).trim());
            } catch (RuntimeException e) {
                return def;
            }
        }
    }

    Response handle(Request req) {
        Call c = new Call(req, data);
        switch (c.method) {
            case "KeepsiteInfo":
                return Response.xml(LibraryXml.branches(data.table("branches")));
            case "GetAtLibHoldByBid":
                return Response.xml(LibraryXml.branchIds(shelfBranches(c.param("id", ""))));
            case "TPLibraryNewsList":
                return Response.xml(LibraryXml.newsRows(req, news(c.param("beginDate", null),
                        "Y".equals(c.param("ksFlag", "")) ? c.param("keepsiteId", "") : null)));
            case "GIPNewsLP":
                return Response.xml(LibraryXml.newsRows(req, news(null, null)));
            case "BookQueryItems":
                return Response.xml(LibraryXml.queryItems(data.table("branches")));
            case "BookReserve":
                return Response.xml(reserveAction(c));
            case "Renew":
                return Response.xml(renewAction(c));
            case "CancelReserve":
                return Response.xml(cancelAction(c));
            default:
                return LibraryXml.account(this, c);
        }
    }

    // ------------------------------------------------------------------ actions (StatusParser)

    /**
     * BookReserve: titleId, pickupksCode (itemId: the volumes, not kept apart); updateDefault T
     * makes the pickup branch the reader's default.
     */
    private String reserveAction(Call c) {
        if (c.reader == null) {
            return LibraryXml.status(false, "請先登入");
        }
        String bookId = c.param("titleId", c.param("id", ""));
        String pickup = c.param("pickupksCode", "");
        String why = cannotReserve(c.reader, bookId, pickup);
        if (why != null) {
            return LibraryXml.status(false, why);
        }
        Map<String, String> h = reserve(c.reader, bookId, pickup);
        if ("T".equals(c.param("updateDefault", ""))) {
            c.reader.put("pickup", pickup);
        }
        return LibraryXml.status(true, "預約成功：《" + book(bookId).get("title") + "》，取書館 " + branchName(pickup)
                + "，狀態 " + h.get("status"));
    }

    /** Renew: barcode (comma separated for several). */
    private String renewAction(Call c) {
        if (c.reader == null) {
            return LibraryXml.status(false, "請先登入");
        }
        StringBuilder msg = new StringBuilder();
        boolean all = true;
        for (String bc : c.param("barcode", "").split(",")) {
            Map<String, String> l = renew(c.reader, bc.trim());
            all &= l != null;
            msg.append(msg.length() > 0 ? "\n" : "").append(bc.trim())
                    .append(l == null ? " 無法續借" : " 續借成功，到期日 " + l.get("dueDate"));
        }
        return LibraryXml.status(all, msg.toString());
    }

    /** CancelReserve: titleId or id (comma separated for several). */
    private String cancelAction(Call c) {
        if (c.reader == null) {
            return LibraryXml.status(false, "請先登入");
        }
        StringBuilder msg = new StringBuilder();
        boolean all = true;
        for (String id : c.param("titleId", c.param("id", "")).split(",")) {
            boolean ok = cancelHold(c.reader, id.trim());
            all &= ok;
            Map<String, String> b = book(id.trim());
            msg.append(msg.length() > 0 ? "\n" : "").append(b == null ? id : "《" + b.get("title") + "》")
                    .append(ok ? " 已取消預約" : " 無此預約");
        }
        return LibraryXml.status(all, msg.toString());
    }

    // ------------------------------------------------------------------ the library's state

    Data data() {
        return data;
    }

    Map<String, String> book(String id) {
        return data.find("books", "id", id);
    }

    Map<String, String> copy(String barcode) {
        return data.find("copies", "barcode", barcode);
    }

    Map<String, String> branch(String keepsiteId) {
        return data.find("branches", "keepsiteId", keepsiteId);
    }

    String branchName(String keepsiteId) {
        Map<String, String> b = branch(keepsiteId);
        return b == null ? keepsiteId : b.get("name");
    }

    /** The loan of a copy, or null when it is on the shelf. */
    Map<String, String> loanOf(String barcode) {
        synchronized (data.loans) {
            for (Map<String, String> l : data.loans) {
                if (l.get("barcode").equals(barcode)) {
                    return l;
                }
            }
        }
        return null;
    }

    /** "在架" or "借出 (到期 yyyy-mm-dd)". */
    String status(String barcode) {
        Map<String, String> l = loanOf(barcode);
        return l == null ? "在架" : "借出 (到期 " + l.get("dueDate") + ")";
    }

    List<Map<String, String>> copiesOf(String bookId) {
        return data.where("copies", "bookId", bookId);
    }

    /** Branches (keepsite ids, in branch order) holding a copy of the book that is not on loan. */
    List<String> shelfBranches(String bookId) {
        List<String> ids = new ArrayList<String>();
        for (Map<String, String> b : data.table("branches")) {
            for (Map<String, String> cp : copiesOf(bookId)) {
                if (cp.get("keepsiteId").equals(b.get("keepsiteId")) && loanOf(cp.get("barcode")) == null) {
                    ids.add(b.get("keepsiteId"));
                    break;
                }
            }
        }
        return ids;
    }

    /**
     * News rows, newest first: from beginDate (yyyy/MM/dd or yyyy-MM-dd) on when given, of one
     * keep site when given.
     */
    List<Map<String, String>> news(String beginDate, String keepsiteId) {
        List<Map<String, String>> out = new ArrayList<Map<String, String>>();
        String from = beginDate == null ? null : beginDate.replace('/', '-');
        for (Map<String, String> n : data.table("news")) {
            if (from != null && n.get("date").compareTo(from) < 0) {
                continue;
            }
            if (keepsiteId != null && !keepsiteId.equals(n.get("keepsiteId"))) {
                continue;
            }
            out.add(n);
        }
        out.sort((a, b) -> b.get("date").compareTo(a.get("date")));
        return out;
    }

    /**
     * Book search: books whose field (ALL, TITLE, AUTHOR, SUBJECT, PUBLISHER, ISBN, ISSN, CALLNO)
     * holds the keyword (case ignored; ALL looks in all of them), having a copy in one of the keep
     * sites (comma separated; ALL or empty: any), sorted by sortfield (T title, A author, P year)
     * in sorttype order (0 ascending, 1 descending).
     */
    List<Map<String, String>> search(String input, String field, String keepsites, String sortField, String sortType) {
        String kw = input == null ? "" : input.trim().toLowerCase();
        String f = field == null ? "ALL" : field.toUpperCase();
        List<Map<String, String>> out = new ArrayList<Map<String, String>>();
        for (Map<String, String> b : data.table("books")) {
            if (!kw.isEmpty() && !matches(b, f, kw)) {
                continue;
            }
            if (keepsites != null && !keepsites.isEmpty() && !keepsites.equalsIgnoreCase("ALL")) {
                boolean held = false;
                for (Map<String, String> cp : copiesOf(b.get("id"))) {
                    for (String k : keepsites.split(",")) {
                        held |= k.trim().equals(cp.get("keepsiteId"));
                    }
                }
                if (!held) {
                    continue;
                }
            }
            out.add(b);
        }
        String key = "T".equalsIgnoreCase(sortField) ? "title" : "A".equalsIgnoreCase(sortField) ? "author"
                : "P".equalsIgnoreCase(sortField) ? "year" : null;
        if (key != null) {
            Comparator<Map<String, String>> cmp = Comparator.comparing(m -> m.get(key));
            out.sort("1".equals(sortType) ? cmp.reversed() : cmp);
        }
        return out;
    }

    private static boolean matches(Map<String, String> b, String field, String kw) {
        String[] cols;
        switch (field) {
            case "TITLE": cols = new String[] {"title"}; break;
            case "AUTHOR": cols = new String[] {"author"}; break;
            case "SUBJECT": cols = new String[] {"subject"}; break;
            case "PUBLISHER": cols = new String[] {"publisher"}; break;
            case "ISBN": case "ISSN": cols = new String[] {"isbn"}; break;
            case "CALLNO": cols = new String[] {"callNo"}; break;
            default: cols = new String[] {"title", "author", "subject", "publisher", "isbn", "callNo"};
        }
        for (String c : cols) {
            String v = b.get(c).toLowerCase();
            if (c.equals("isbn") ? v.replace("-", "").equals(kw.replace("-", "")) : v.contains(kw)) {
                return true;
            }
        }
        return false;
    }

    /** One page (1-based) of a list. */
    static <T> List<T> page(List<T> all, int nowpage, int pagesize) {
        int from = Math.max(0, (nowpage - 1) * pagesize);
        return new ArrayList<T>(all.subList(Math.min(from, all.size()), Math.min(from + pagesize, all.size())));
    }

    List<Map<String, String>> loansOf(String readerId) {
        List<Map<String, String>> out = new ArrayList<Map<String, String>>();
        synchronized (data.loans) {
            for (Map<String, String> l : data.loans) {
                if (l.get("readerId").equals(readerId)) {
                    out.add(l);
                }
            }
        }
        return out;
    }

    List<Map<String, String>> holdsOf(String readerId) {
        List<Map<String, String>> out = new ArrayList<Map<String, String>>();
        synchronized (data.holds) {
            for (Map<String, String> h : data.holds) {
                if (h.get("readerId").equals(readerId)) {
                    out.add(h);
                }
            }
        }
        return out;
    }

    /** Why the reader can't borrow the copy, or null when it can. */
    String cannotLend(Map<String, String> reader, String barcode) {
        Map<String, String> cp = copy(barcode);
        if (cp == null) {
            return "查無此館藏條碼：" + barcode;
        }
        if (loanOf(barcode) != null) {
            return "此館藏已借出";
        }
        if (reader != null && loansOf(reader.get("id")).size() >= MAX_LOANS) {
            return "已達借閱上限 " + MAX_LOANS + " 冊";
        }
        synchronized (data.holds) {
            for (Map<String, String> h : data.holds) {
                if (h.get("bookId").equals(cp.get("bookId")) && (reader == null || !h.get("readerId").equals(reader.get("id")))
                        && shelfCount(cp.get("bookId")) <= 1) {
                    return "此書已有其他讀者預約";
                }
            }
        }
        return null;
    }

    private int shelfCount(String bookId) {
        int n = 0;
        for (Map<String, String> cp : copiesOf(bookId)) {
            if (loanOf(cp.get("barcode")) == null) {
                n++;
            }
        }
        return n;
    }

    /** Lends the copy to the reader (its own hold on the book is filled); returns the loan. */
    Map<String, String> lend(Map<String, String> reader, String barcode) {
        Map<String, String> loan = new LinkedHashMap<String, String>();
        loan.put("barcode", barcode);
        loan.put("readerId", reader.get("id"));
        loan.put("loanDate", LocalDate.now().toString());
        loan.put("dueDate", LocalDate.now().plusDays(LOAN_DAYS).toString());
        data.loans.add(loan);
        String bookId = copy(barcode).get("bookId");
        synchronized (data.holds) {
            data.holds.removeIf(h -> h.get("bookId").equals(bookId) && h.get("readerId").equals(reader.get("id")));
        }
        return loan;
    }

    /** Why the reader can't reserve the book, or null when it can. */
    String cannotReserve(Map<String, String> reader, String bookId, String pickup) {
        if (book(bookId) == null) {
            return "查無此書目：" + bookId;
        }
        if (branch(pickup) == null) {
            return "請選擇取書館";
        }
        for (Map<String, String> h : holdsOf(reader.get("id"))) {
            if (h.get("bookId").equals(bookId)) {
                return "您已預約此書";
            }
        }
        for (Map<String, String> l : loansOf(reader.get("id"))) {
            if (copy(l.get("barcode")).get("bookId").equals(bookId)) {
                return "您已借閱此書";
            }
        }
        return null;
    }

    Map<String, String> reserve(Map<String, String> reader, String bookId, String pickup) {
        Map<String, String> h = new LinkedHashMap<String, String>();
        h.put("bookId", bookId);
        h.put("readerId", reader.get("id"));
        h.put("pickup", pickup);
        h.put("date", LocalDate.now().toString());
        h.put("status", shelfCount(bookId) > 0 ? "調閱中" : "等待中");
        data.holds.add(h);
        return h;
    }

    boolean cancelHold(Map<String, String> reader, String bookId) {
        synchronized (data.holds) {
            return data.holds.removeIf(h -> h.get("bookId").equals(bookId) && h.get("readerId").equals(reader.get("id")));
        }
    }

    /** Renews the reader's loan of the copy by LOAN_DAYS from today; null when it can't. */
    Map<String, String> renew(Map<String, String> reader, String barcode) {
        Map<String, String> l = loanOf(barcode);
        if (l == null || !l.get("readerId").equals(reader.get("id"))) {
            return null;
        }
        String bookId = copy(barcode).get("bookId");
        synchronized (data.holds) {
            for (Map<String, String> h : data.holds) {
                if (h.get("bookId").equals(bookId)) {
                    return null;
                }
            }
        }
        l.put("dueDate", LocalDate.now().plusDays(LOAN_DAYS).toString());
        return l;
    }
}
