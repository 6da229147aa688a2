// Part of the stub server, the stand-in for the servers the app talks to.
package stubserver;

import java.time.LocalTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import stubserver.StubServer.Request;
import stubserver.StubServer.Response;

/**
 * City open data: bus routes (JSON), stops (XML), arrival estimates (XML), foods, class lists.
 * Tables: bus_providers, bus_routes, bus_stops, foods_lists, foods, foods_categories, student_classes,
 * teacher_classes.
 */
final class City {
    private final Data data;

    City(Data data) {
        this.data = data;
    }

    Response handle(Request req) {
        switch (req.path) {
            case "/city/bus/routes":
                return routes();
            case "/city/bus/stops":
                return stops(req, null);
            case "/city/bus/stopstatic":
                return stops(req, req.get("routeId"));
            case "/city/bus/estimate":
                return estimate(req.get("routeId"), LocalTime.now());
            case "/city/foods": {
                Map<String, String> l = data.find("foods_lists", "id", req.get("id"));
                return Content.listPage(req, data.table("foods"), data.table("foods_categories"),
                        req.get("id", "foods"), l == null ? "" : l.get("title"), "food");
            }
            case "/city/studentclass":
                return classes(req, "student_classes");
            case "/city/teacherclass":
                return classes(req, "teacher_classes");
            default:
                return null;
        }
    }

    /** JSON array of routes: ID, ProviderId, nameZh, gxcode, ddesc, departureZh, destinationZh. */
    private Response routes() {
        return Response.json(Json.array(data.table("bus_routes")));
    }

    /**
     * BusDynInfo XML with one Stop element (attributes Id, routeId, nameZh, seqNo, pgp, terminal,
     * districtId, GoBack, latitude, longitude, EXTVoiceNO) per stop; routeId is the route's nameZh.
     * Given lat and lon (and range, degrees, default 0.02), only the stops within range; given
     * routeId (a route's ID or nameZh), only that route's stops. EssentialInfo is of the first
     * stop's route.
     */
    private Response stops(Request req, String routeId) {
        String lat = req.get("lat");
        String lon = req.get("lon", req.get("lng"));
        double range = Double.parseDouble(req.get("range", "0.02"));
        List<Map<String, String>> stops = new ArrayList<Map<String, String>>();
        for (Map<String, String> s : data.table("bus_stops")) {
            if (routeId != null && !routeId.equals(s.get("routeId")) && !routeId.equals(routeIdOfName(s.get("routeId")))) {
                continue;
            }
            if (lat != null && lon != null
                    && (Math.abs(Double.parseDouble(lat) - Double.parseDouble(s.get("latitude"))) > range
                    || Math.abs(Double.parseDouble(lon) - Double.parseDouble(s.get("longitude"))) > range)) {
                continue;
            }
            stops.add(s);
        }
        Xml x = new Xml().open("BusDynInfo");
        essentialInfo(x, stops.isEmpty() ? null : data.find("bus_routes", "nameZh", stops.get(0).get("routeId")));
        x.open("BusInfo");
        for (Map<String, String> s : stops) {
            x.empty("Stop", "Id", s.get("Id"), "routeId", s.get("routeId"), "nameZh", s.get("nameZh"),
                    "seqNo", s.get("seqNo"), "pgp", s.get("pgp"), "terminal", s.get("terminal"),
                    "districtId", s.get("districtId"), "GoBack", s.get("GoBack"),
                    "latitude", s.get("latitude"), "longitude", s.get("longitude"),
                    "EXTVoiceNO", s.get("Id"));
        }
        x.close("BusInfo").close("BusDynInfo");
        return Response.xml(x.toString());
    }

    /** The ID of the route with this nameZh (stops name their route by nameZh). */
    private String routeIdOfName(String nameZh) {
        Map<String, String> r = data.find("bus_routes", "nameZh", nameZh);
        return r == null ? null : r.get("ID");
    }

    /** EssentialInfo: the city and data centre of the route's provider (bus_providers); empty without one. */
    private void essentialInfo(Xml x, Map<String, String> route) {
        Map<String, String> p = route == null ? null : data.find("bus_providers", "ProviderId", route.get("ProviderId"));
        x.open("EssentialInfo").empty("Location", "name", p == null ? "" : p.get("city"))
                .el("CenterName", p == null ? "" : p.get("name"))
                .el("UpdateTime", java.time.LocalDateTime.now().withNano(0).toString().replace('T', ' '))
                .el("CoordinateSystem", "WGS84").close("EssentialInfo");
    }

    /**
     * BusDynInfo XML with one EstimateTime per stop of the route (attributes StopID, SID, StopName,
     * GoBack, seqNo, Value, comeTime, IVRNO, carId, EXTVoiceNo). Buses leave each end every
     * headway minutes from first to last and take minutesPerStop per stop: Value is the minutes
     * until the next bus reaches the stop, comeTime its time (HH:mm), carId the bus's plate; Value
     * is -3 and comeTime empty once the last bus has passed.
     */
    Response estimate(String routeId, LocalTime now) {
        Map<String, String> route = data.find("bus_routes", "ID", routeId);
        Xml x = new Xml().open("BusDynInfo");
        essentialInfo(x, route);
        x.open("BusInfo");
        if (route != null) {
            x.open("Route", "ID", route.get("ID"), "nameZh", route.get("nameZh"));
            int first = minutes(route.get("first"));
            int last = minutes(route.get("last"));
            int headway = Integer.parseInt(route.get("headway"));
            int perStop = Integer.parseInt(route.get("minutesPerStop"));
            int nowMin = now.getHour() * 60 + now.getMinute();
            // a stop names its route by the route's nameZh
            for (Map<String, String> s : data.where("bus_stops", "routeId", route.get("nameZh"))) {
                int offset = (Integer.parseInt(s.get("seqNo")) - 1) * perStop;
                // first departure from the terminal whose arrival here is not yet past
                int k = Math.max(0, (int) Math.ceil((nowMin - offset - first) / (double) headway));
                int depart = first + k * headway;
                String value;
                String comeTime;
                String carId;
                if (depart > last) {
                    value = "-3";
                    comeTime = "";
                    carId = "";
                } else {
                    int arrive = depart + offset;
                    value = Integer.toString(arrive - nowMin);
                    comeTime = String.format("%02d:%02d", (arrive / 60) % 24, arrive % 60);
                    carId = route.get("ID") + "-" + (100 + k % 900) + "-FV";
                }
                x.empty("EstimateTime", "StopID", s.get("Id"), "SID", s.get("Id"), "StopName", s.get("nameZh"),
                        "GoBack", s.get("GoBack"), "seqNo", s.get("seqNo"), "Value", value,
                        "comeTime", comeTime, "IVRNO", s.get("Id"), "carId", carId, "EXTVoiceNo", s.get("Id"));
            }
            x.close("Route");
        }
        x.close("BusInfo").close("BusDynInfo");
        return Response.xml(x.toString());
    }

    private static int minutes(String hhmm) {
        String[] p = hhmm.split(":");
        return Integer.parseInt(p[0]) * 60 + Integer.parseInt(p[1]);
    }

    /**
     * StudentClassFragment: JSON {"success":"YES","classes":[{id, semester, className, teacher,
     * dateAndSection, room}]} with the rows of the table for the student or teacher id (account,
     * or id), optionally of one semester; success "NO" and no classes when there are none.
     */
    private Response classes(Request req, String table) {
        String id = req.get("id", req.get("account"));
        String semester = req.get("semester");
        List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
        for (Map<String, String> r : data.where(table, "id", id)) {
            if (semester == null || semester.equals(r.get("semester"))) {
                rows.add(r);
            }
        }
        return Response.json("{\"success\":\"" + (rows.isEmpty() ? "NO" : "YES") + "\",\"classes\":"
                + Json.array(rows) + "}");
    }
}
