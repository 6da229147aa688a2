// Part of the stub server, the stand-in for the servers the app talks to.
package stubserver;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import stubserver.StubServer.Request;
import stubserver.StubServer.Response;

/**
 * Push server: device registration (token and user id), unregistration, favourite nodes, and the
 * messages kept for a token. Table messages (target, time, message): target "all", "node:ID",
 * "user:ID" or "token:TOKEN".
 */
final class Push {
    private final Data data;

    Push(Data data) {
        this.data = data;
    }

    Response handle(Request req) {
        String token = req.get("token", req.get("deviceToken", req.get("regId")));
        switch (req.path) {
            case "/push":
                return register(token, req);
            case "/push/unregister":
                return yes(data.devices.remove(token) != null);
            case "/push/favorite":
                return favorite(token, req);
            case "/push/messages":
                return messages(token, req.get("account"));
            default:
                return null;
        }
    }

    private static Response yes(boolean ok) {
        return Response.json("{\"success\":\"" + (ok ? "YES" : "NO") + "\"}");
    }

    /** Keeps token, userId and OS; answers {"success":"YES"} ({"success":"NO"} without a token). */
    private Response register(String token, Request req) {
        if (token == null || token.isEmpty()) {
            return yes(false);
        }
        synchronized (data.devices) {
            Map<String, String> d = data.devices.get(token);
            if (d == null) {
                d = new LinkedHashMap<String, String>();
                d.put("token", token);
                d.put("nodes", "");
                data.devices.put(token, d);
            }
            d.put("userId", req.get("userId", d.get("userId") == null ? "" : d.get("userId")));
            d.put("OS", req.get("OS", "Android"));
        }
        return yes(true);
    }

    /** Keeps the nodes[] fields for a registered token. */
    private Response favorite(String token, Request req) {
        Map<String, String> d = token == null ? null : data.devices.get(token);
        if (d == null) {
            return yes(false);
        }
        List<String> nodes = new ArrayList<String>(req.all("nodes[]"));
        nodes.removeIf(String::isEmpty);
        d.put("nodes", String.join(",", nodes));
        return yes(true);
    }

    /**
     * {"success":"YES","messages":[{"message","time","target"}...]}: the messages for all devices,
     * for the token's favourite nodes, for its user id (or the account sent) and for the token
     * itself, newest first. {"success":"NO","messages":[]} for a token never registered.
     */
    private Response messages(String token, String account) {
        Map<String, String> d = token == null ? null : data.devices.get(token);
        if (d == null) {
            return Response.json("{\"success\":\"NO\",\"messages\":[]}");
        }
        List<String> targets = new ArrayList<String>();
        targets.add("all");
        targets.add("token:" + token);
        for (String n : d.get("nodes").split(",")) {
            if (!n.isEmpty()) {
                targets.add("node:" + n);
            }
        }
        if (d.get("userId") != null && !d.get("userId").isEmpty()) {
            targets.add("user:" + d.get("userId"));
        }
        if (account != null && !account.isEmpty()) {
            targets.add("user:" + account);
        }
        List<Map<String, String>> out = new ArrayList<Map<String, String>>();
        for (Map<String, String> m : data.table("messages")) {
            if (targets.contains(m.get("target"))) {
                Map<String, String> o = new LinkedHashMap<String, String>();
                o.put("message", m.get("message"));
                o.put("time", m.get("time"));
                o.put("target", m.get("target"));
                out.add(o);
            }
        }
        out.sort((a, b) -> b.get("time").compareTo(a.get("time")));
        return Response.json("{\"success\":\"YES\",\"messages\":" + Json.array(out) + "}");
    }
}
