// Part of the stub server, the stand-in for the servers the app talks to.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

/**
 * Stand-in for the four servers the app talks to (library service, content service, city open
 * data, push server). It serves them all on 127.0.0.1 from one port and computes every answer
 * from the tables in its data folder (see {@link Data}) and the request.
 *
 * Start: {@code java -cp target/classes stubserver.StubServer <port> <data folder>}; in a test,
 * {@code StubServer.start(port, dataDir)} and {@code stop()}.
 */
public final class StubServer {

    private final HttpServer http;
    final Data data;

    private StubServer(HttpServer http, Data data) {
        this.http = http;
        this.data = data;
    }

    public static StubServer start(int port, File dataDir) throws IOException {
        Data data = new Data(dataDir);
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        StubServer server = new StubServer(http, data);
        Library library = new Library(data);
        Content content = new Content(data);
        City city = new City(data);
        Push push = new Push(data);
        http.createContext("/", exchange -> server.serve(exchange, library, content, city, push));
        http.setExecutor(Executors.newCachedThreadPool());
        http.start();
        return server;
    }

    /** The port the server listens on (useful when started on port 0). */
    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
        ((java.util.concurrent.ExecutorService) http.getExecutor()).shutdownNow();
    }

    public static void main(String[] args) throws IOException {
        if (args.length != 2) {
            System.err.println("usage: java -cp target/classes stubserver.StubServer <port> <data folder>");
            System.exit(2);
        }
        final StubServer server = start(Integer.parseInt(args[0]), new File(args[1]));
        Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
        System.out.println("stub server on http://127.0.0.1:" + server.port() + "/ (data " + args[1] + ")");
    }

    private void serve(HttpExchange ex, Library library, Content content, City city, Push push) throws IOException {
        try {
            Request req = new Request(ex);
            Response res;
            String p = req.path;
            if (p.equals("/hylib")) {
                res = library.handle(req);
            } else if (p.startsWith("/city/")) {
                res = city.handle(req);
            } else if (p.equals("/push") || p.startsWith("/push/")) {
                res = push.handle(req);
            } else {
                res = content.handle(req);
            }
            if (res == null) {
                res = Response.text(404, "not found: " + p);
            }
            byte[] body = res.body;
            ex.getResponseHeaders().set("Content-Type", res.type);
            ex.sendResponseHeaders(res.status, body.length == 0 ? -1 : body.length);
            try (OutputStream os = ex.getResponseBody()) {
                os.write(body);
            }
        } catch (RuntimeException e) {
            byte[] body = ("error: " + e).getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(500, body.length);
            try (OutputStream os = ex.getResponseBody()) {
                os.write(body);
            }
        } finally {
            ex.close();
        }
    }

    /** A request: path, query and form fields (a field may repeat), JSON body if one was sent. */
    static final class Request {
        final String method;
        final String path;
        final String rawQuery;
        /** "http://host:port" as the client addressed this server. */
        final String base;
        final Map<String, List<String>> fields = new LinkedHashMap<String, List<String>>();
        String body = "";

        Request(HttpExchange ex) throws IOException {
            method = ex.getRequestMethod();
            path = ex.getRequestURI().getPath();
            rawQuery = ex.getRequestURI().getRawQuery() == null ? "" : ex.getRequestURI().getRawQuery();
            String host = ex.getRequestHeaders().getFirst("Host");
            base = "http://" + (host != null ? host : "127.0.0.1:" + ex.getLocalAddress().getPort());
            addPairs(rawQuery);
            if ("POST".equalsIgnoreCase(method)) {
                body = new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8);
                String ct = ex.getRequestHeaders().getFirst("Content-Type");
                String trimmed = body.trim();
                if (trimmed.startsWith("{")) {
                    for (Map.Entry<String, String> e : Json.parseFlatObject(trimmed).entrySet()) {
                        add(e.getKey(), e.getValue());
                    }
                } else if (ct == null || ct.contains("form") || trimmed.contains("=")) {
                    addPairs(trimmed);
                }
            }
        }

        private void addPairs(String s) {
            for (String pair : s.split("&")) {
                if (pair.isEmpty()) {
                    continue;
                }
                int eq = pair.indexOf('=');
                String k = eq < 0 ? pair : pair.substring(0, eq);
                String v = eq < 0 ? "" : pair.substring(eq + 1);
                add(decode(k), decode(v));
            }
        }

        private void add(String k, String v) {
            List<String> l = fields.get(k);
            if (l == null) {
                l = new ArrayList<String>();
                fields.put(k, l);
            }
            l.add(v);
        }

        /** A path on this server ("/x") made absolute; other values as they are. */
        String abs(String v) {
            return v != null && v.startsWith("/") ? base + v : v;
        }

        String get(String name) {
            List<String> l = fields.get(name);
            return l == null || l.isEmpty() ? null : l.get(0);
        }

        String get(String name, String def) {
            String v = get(name);
            return v == null || v.isEmpty() ? def : v;
        }

        List<String> all(String name) {
            List<String> l = fields.get(name);
            return l == null ? new ArrayList<String>() : l;
        }

        int getInt(String name, int def) {
            try {
                return Integer.parseInt(get(name).trim());
            } catch (RuntimeException e) {
                return def;
            }
        }
    }

    static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    /** A response: status, content type and body. */
    static final class Response {
        final int status;
        final String type;
        final byte[] body;

        Response(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }

        static Response xml(String xml) {
            return new Response(200, "text/xml; charset=UTF-8",
                    ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + xml).getBytes(StandardCharsets.UTF_8));
        }

        static Response json(String json) {
            return new Response(200, "application/json; charset=UTF-8", json.getBytes(StandardCharsets.UTF_8));
        }

        static Response html(String html) {
            return new Response(200, "text/html; charset=UTF-8", html.getBytes(StandardCharsets.UTF_8));
        }

        static Response text(int status, String text) {
            return new Response(status, "text/plain; charset=UTF-8", text.getBytes(StandardCharsets.UTF_8));
        }
    }
}
