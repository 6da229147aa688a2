// Part of the stub server, the stand-in for the servers the app talks to.
package stubserver;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The data folder: every NAME.tsv file is a table, its first line the column names, one row a
 * line, fields separated by tabs (lines starting with # are skipped). Tables are read once at
 * start; loans, holds, the readers' default pickup branches, device registrations and favourite
 * nodes then change in memory. Files under files/ are served as they are.
 */
final class Data {

    /** The data folder. */
    final File dir;
    private final Map<String, List<Map<String, String>>> tables = new HashMap<String, List<Map<String, String>>>();

    /** Loans and holds as read from loans.tsv and holds.tsv, changed by borrow, reserve and cancel. */
    final List<Map<String, String>> loans;
    final List<Map<String, String>> holds;
    /** The readers' bookshelves (readerId, bookId, note, date), filled by MyCollectionAdd. */
    final List<Map<String, String>> collections = Collections.synchronizedList(new ArrayList<Map<String, String>>());
    /** Device token to registration (token, userId, OS, nodes). */
    final Map<String, Map<String, String>> devices = Collections.synchronizedMap(new LinkedHashMap<String, Map<String, String>>());

    Data(File dir) throws IOException {
        this.dir = dir;
        File[] files = dir.listFiles();
        if (files == null) {
            throw new IOException("no data folder: " + dir);
        }
        for (File f : files) {
            if (f.getName().endsWith(".tsv")) {
                tables.put(f.getName().substring(0, f.getName().length() - 4), read(f));
            }
        }
        loans = Collections.synchronizedList(new ArrayList<Map<String, String>>(table("loans")));
        holds = Collections.synchronizedList(new ArrayList<Map<String, String>>(table("holds")));
    }

    private static List<Map<String, String>> read(File f) throws IOException {
        List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
        String[] cols = null;
        for (String line : Files.readAllLines(f.toPath(), StandardCharsets.UTF_8)) {
            if (line.trim().isEmpty() || line.startsWith("#")) {
                continue;
            }
            String[] cells = line.split("\t", -1);
            if (cols == null) {
                cols = cells;
                continue;
            }
            Map<String, String> row = new LinkedHashMap<String, String>();
            for (int i = 0; i < cols.length; i++) {
                row.put(cols[i].trim(), i < cells.length ? cells[i].trim() : "");
            }
            rows.add(row);
        }
        return rows;
    }

    /** A table's rows (empty if the folder has no such file). */
    List<Map<String, String>> table(String name) {
        List<Map<String, String>> t = tables.get(name);
        return t == null ? new ArrayList<Map<String, String>>() : t;
    }

    /** The rows of a table whose column equals the value. */
    List<Map<String, String>> where(String table, String column, String value) {
        List<Map<String, String>> out = new ArrayList<Map<String, String>>();
        for (Map<String, String> r : table(table)) {
            if (value != null && value.equals(r.get(column))) {
                out.add(r);
            }
        }
        return out;
    }

    /** The first row of a table whose column equals the value, or null. */
    Map<String, String> find(String table, String column, String value) {
        List<Map<String, String>> l = where(table, column, value);
        return l.isEmpty() ? null : l.get(0);
    }

    /** The reader with this id and password, or null. */
    Map<String, String> reader(String id, String pw) {
        Map<String, String> r = find("readers", "id", id);
        return r != null && pw != null && pw.equals(r.get("pw")) ? r : null;
    }
}
