// Stand-in for the app's backend server (the company's tracking server commands the vehicles'
// units and can't be had here), with the address check and the analytics service the app also
// calls: a small HTTP server on this machine that answers every request the
// app makes, in the shapes its parsers read, from the plain data file data.json beside it. It keeps
// what requests change (passwords, terms, rules, contacts, sent commands, located cars) in memory
// only and reaches no other host.
package backend;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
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
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class BackendServer {
    public static final int PORT = 8089;
    static final File DATA = new File(System.getProperty("backend.data", "stubs/backend/data.json"));
    static final DateTimeFormatter MONTH_FIRST = DateTimeFormatter.ofPattern("yyyy-M-dd");
    static final DateTimeFormatter RECORD_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");

    private final HttpServer server;
    private JsonObject data;
    /** Every request as "path?name=value&..." with its decoded form values, oldest first. */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());

    public BackendServer() throws IOException {
        reset();
        // Bound to the loopback address only, so every caller is on this machine and the address
        // check always answers with a loopback address, where a public address check gives the
        // caller's public address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
        server.createContext("/", this::handle);
    }

    public static void main(String[] args) throws IOException {
        new BackendServer().start();
        System.out.println("Backend stand-in on http://localhost:" + PORT + "/");
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    /** Back to the data file as it is written, forgetting every change and request. */
    public synchronized void reset() throws IOException {
        data = JsonParser.parseString(new String(Files.readAllBytes(DATA.toPath()), StandardCharsets.UTF_8)).getAsJsonObject();
        requests.clear();
    }

    public synchronized JsonObject data() {
        return data;
    }

    // ---------------------------------------------------------------- transport

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> p = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        parseForm(exchange.getRequestURI().getRawQuery(), p);
        parseForm(new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8), p);
        String method = path.substring(path.lastIndexOf('/') + 1);
        if (!method.equals("i")) requests.add(path + (p.isEmpty() ? "" : "?" + p));
        String type = "text/xml; charset=utf-8";
        String body;
        int status = 200;
        synchronized (this) {
            try {
                // The address check answers with the caller's own address, as a public one would.
                body = method.equals("myip.asp") ? exchange.getRemoteAddress().getAddress().getHostAddress() : answer(method, p);
            } catch (RuntimeException bad) {
                body = "Bad request: " + bad;
                status = 500;
            }
        }
        if (body == null) {
            status = 404;
            body = "Not found";
        }
        if (body.startsWith("{")) type = "application/json; charset=utf-8";
        else if (body.startsWith("<html")) type = "text/html; charset=utf-8";
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        return out.toByteArray();
    }

    private static void parseForm(String form, Map<String, String> into) {
        if (form == null || form.isEmpty()) return;
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            if (eq <= 0) continue;
            into.put(decode(pair.substring(0, eq)), decode(pair.substring(eq + 1)));
        }
    }

    private static String decode(String value) {
        try {
            return URLDecoder.decode(value, "UTF-8");
        } catch (Exception notEncoded) {
            return value;
        }
    }

    // ---------------------------------------------------------------- XML

    static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /** An element per field of the object; arrays repeat the element, objects nest. */
    static void fields(StringBuilder xml, JsonObject object) {
        for (Map.Entry<String, JsonElement> field : object.entrySet()) {
            element(xml, field.getKey(), field.getValue());
        }
    }

    static void element(StringBuilder xml, String name, JsonElement value) {
        if (value.isJsonArray()) {
            for (JsonElement item : value.getAsJsonArray()) element(xml, name, item);
        } else if (value.isJsonObject()) {
            xml.append('<').append(name).append('>');
            fields(xml, value.getAsJsonObject());
            xml.append("</").append(name).append('>');
        } else if (!value.isJsonNull()) {
            xml.append('<').append(name).append('>').append(esc(value.getAsString())).append("</").append(name).append('>');
        }
    }

    static String xml(String root, String returnCode, String inner) {
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?><" + root + "><ReturnCode>" + esc(returnCode) + "</ReturnCode>" + inner + "</" + root + ">";
    }

    // ---------------------------------------------------------------- data helpers

    static String s(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    JsonArray list(String name) {
        return data.getAsJsonArray(name);
    }

    JsonObject find(String listName, String key, String value) {
        if (value == null) return null;
        for (JsonElement e : list(listName)) {
            if (value.equals(s(e.getAsJsonObject(), key))) return e.getAsJsonObject();
        }
        return null;
    }

    /** The user these credentials belong to; the one-time-password token counts as a password. */
    JsonObject user(Map<String, String> p) {
        String name = p.containsKey("UserName") ? p.get("UserName") : p.get("user_name");
        JsonObject user = find("users", "userName", name);
        if (user == null) return null;
        String password = p.containsKey("Password") ? p.get("Password") : p.get("CurrentPassword");
        if (password == null) password = p.get("password");
        return password != null && (password.equals(s(user, "password")) || password.equals(s(user, "token"))) ? user : null;
    }

    boolean owns(JsonObject user, String platformId) {
        for (JsonElement id : user.getAsJsonArray("vehicles")) {
            if (id.getAsString().equals(platformId)) return true;
        }
        return false;
    }

    JsonObject vehicle(JsonObject user, Map<String, String> p) {
        String id = p.get("Platformid");
        if (id == null) id = p.get("strPlatformId");
        if (id == null && p.get("Plate") != null) {
            JsonObject byPlate = find("vehicles", "Plate", p.get("Plate"));
            id = byPlate == null ? null : s(byPlate, "PlatformId");
        }
        return id != null && owns(user, id) ? find("vehicles", "PlatformId", id) : null;
    }

    static String passwordChange(JsonObject user) {
        return user != null && user.has("mustChangePassword") && user.get("mustChangePassword").getAsBoolean()
                ? "<HasToChangePassword>true</HasToChangePassword>" : "";
    }

    static LocalDate dayOf(JsonObject trip) {
        return LocalDate.now().plusDays(trip.get("dayOffset").getAsInt());
    }

    static LocalDateTime pointTime(JsonObject trip, JsonObject point) {
        return LocalDateTime.parse(dayOf(trip) + "T" + s(point, "time"));
    }

    static LocalDateTime parseTime(String text) {
        return LocalDateTime.parse(text.trim().replace(' ', 'T'));
    }

    /** The trips of a vehicle (by platform id) or of a driver, on one day. */
    List<JsonObject> trips(String key, String value, LocalDate day) {
        List<JsonObject> found = new ArrayList<>();
        for (JsonElement e : list("trips")) {
            JsonObject trip = e.getAsJsonObject();
            if (value.equals(s(trip, key)) && dayOf(trip).equals(day)) found.add(trip);
        }
        found.sort((a, b) -> s(a.getAsJsonArray("points").get(0).getAsJsonObject(), "time")
                .compareTo(s(b.getAsJsonArray("points").get(0).getAsJsonObject(), "time")));
        return found;
    }

    static void record(StringBuilder xml, JsonObject trip, JsonObject point, String ecm) {
        xml.append("<Record><Ecm>").append(ecm).append("</Ecm><Date>")
                .append(pointTime(trip, point).format(RECORD_TIME)).append("</Date>");
        for (String field : new String[]{"Address", "Lat", "Lon", "Speed", "Head"}) {
            element(xml, field, point.get(field));
        }
        if (point.has("statuses")) {
            for (JsonElement status : point.getAsJsonArray("statuses")) {
                JsonObject at = status.getAsJsonObject().deepCopy();
                at.addProperty("StatStartTime", pointTime(trip, point).format(RECORD_TIME));
                element(xml, "StatusData", at);
            }
        }
        xml.append("</Record>");
    }

    // ---------------------------------------------------------------- endpoints

    String answer(String method, Map<String, String> p) {
        JsonObject user = user(p);
        switch (method) {
            case "GetUserPlatforms": {
                if (user == null) return xml("UserPlatforms", "Bad UserName or Password", "");
                if (!user.get("termsAccepted").getAsBoolean()) return xml("UserPlatforms", "Terms And conditions were not accepted yet", "");
                StringBuilder cars = new StringBuilder(passwordChange(user));
                for (JsonElement id : user.getAsJsonArray("vehicles")) {
                    JsonObject car = find("vehicles", "PlatformId", id.getAsString()).deepCopy();
                    for (String inner : new String[]{"statuses", "commands", "locate"}) car.remove(inner);
                    element(cars, "Veh", car);
                }
                return xml("UserPlatforms", "OK", cars.toString());
            }
            case "TermsWereAccepted":
                if (user != null && "True".equalsIgnoreCase(p.get("Accepted"))) user.addProperty("termsAccepted", true);
                return xml("TermsResult", user == null ? "Bad UserName or Password" : "OK", "");
            case "GetUserpermissions": {
                if (user == null) return xml("UserPermissions", "Bad UserName or Password", "");
                StringBuilder perms = new StringBuilder();
                element(perms, "string", user.get("permissions"));
                return xml("UserPermissions", "OK", passwordChange(user) + "<Permissions>" + perms + "</Permissions>");
            }
            case "GetUserDrivers": {
                if (user == null) return xml("UserDrivers", "Bad UserName or Password", "");
                StringBuilder drivers = new StringBuilder();
                element(drivers, "DriverDetails", list("drivers"));
                return xml("UserDrivers", "OK", drivers.toString());
            }
            case "GetActiveStatusesbyUserPlatform": {
                JsonObject car = user == null ? null : vehicle(user, p);
                if (car == null) return xml("ActiveStatuses", "Error", "");
                StringBuilder statuses = new StringBuilder("<PlatformId>" + s(car, "PlatformId") + "</PlatformId>");
                element(statuses, "ActiveStatuse", car.get("statuses"));
                return xml("ActiveStatuses", "OK", statuses.toString());
            }
            case "PlatformSendLocationRequest": {
                JsonObject car = user == null ? null : vehicle(user, p);
                if (car == null) return xml("LocationRequest", "Error", "");
                if (!user.get("canLocate").getAsBoolean()) return xml("LocationRequest", "CanLocateRF not belong to the set of permission", "");
                car.getAsJsonObject("locate").addProperty("polls", 0);
                return xml("LocationRequest", "OK", "");
            }
            case "PlatformGetRequestResult": {
                JsonObject car = user == null ? null : vehicle(user, p);
                if (car == null) return xml("RequestResult", "Error", "");
                JsonObject locate = car.getAsJsonObject("locate");
                int polls = locate.has("polls") ? locate.get("polls").getAsInt() + 1 : 0;
                locate.addProperty("polls", polls);
                // The unit answers on the second poll; a located car moves to where it was found.
                String quality = polls < 2 ? "1" : s(locate, "result");
                if (polls == 2 && "2".equals(quality)) {
                    for (String field : new String[]{"Lat", "Lon", "Address"}) car.add(field, locate.get(field));
                    car.addProperty("Date", LocalDateTime.now().format(RECORD_TIME));
                }
                return xml("RequestResult", "OK", "<LastQwality>" + quality + "</LastQwality>");
            }
            case "GetVehicleCalendarTripsReport":
            case "GetReport": {
                JsonObject car = user == null ? null : vehicle(user, p);
                if (car == null) return xml("Report", "Error", passwordChange(user));
                LocalDate day = parseTime(p.get("Start")).toLocalDate();
                StringBuilder records = new StringBuilder();
                int max = p.containsKey("max_number_of_records") ? Integer.parseInt(p.get("max_number_of_records")) : Integer.MAX_VALUE;
                int count = 0;
                for (JsonObject trip : trips("platformId", s(car, "PlatformId"), day)) {
                    JsonArray points = trip.getAsJsonArray("points");
                    for (int i = 0; i < points.size() && count < max; i++) {
                        boolean edge = i == 0 || i == points.size() - 1;
                        if (method.equals("GetReport") || edge) {
                            record(records, trip, points.get(i).getAsJsonObject(), i == 0 ? "40" : i == points.size() - 1 ? "41" : "0");
                            count++;
                        }
                    }
                }
                return xml("Report", "OK", passwordChange(user) + records);
            }
            case "GetReportExtended": {
                JsonObject car = user == null ? null : vehicle(user, p);
                if (car == null) return xml("Report", "Error", passwordChange(user));
                LocalDateTime start = parseTime(p.get("Start")), end = parseTime(p.get("End"));
                StringBuilder records = new StringBuilder();
                for (JsonObject trip : trips("platformId", s(car, "PlatformId"), start.toLocalDate())) {
                    JsonArray points = trip.getAsJsonArray("points");
                    for (int i = 0; i < points.size(); i++) {
                        LocalDateTime at = pointTime(trip, points.get(i).getAsJsonObject());
                        if (!at.isBefore(start) && !at.isAfter(end)) {
                            record(records, trip, points.get(i).getAsJsonObject(), i == 0 ? "40" : i == points.size() - 1 ? "41" : "0");
                        }
                    }
                }
                return xml("Report", "OK", passwordChange(user) + records);
            }
            case "GetVehicleCalendarTrips":
            case "GetDriverCalendarTrips": {
                boolean byDriver = method.startsWith("GetDriver");
                String key = byDriver ? "driverId" : "platformId";
                String value = byDriver ? p.get("driverId") : null;
                if (!byDriver) {
                    JsonObject car = user == null ? null : vehicle(user, p);
                    value = car == null ? null : s(car, "PlatformId");
                }
                if (user == null || value == null) return xml("CalendarTrips", "Error", passwordChange(user));
                String prefix = byDriver ? "Driver_WeeklyCalendarReport_" : "Vehicle_WeeklyCalendarReport_";
                LocalDate from = LocalDate.parse(p.get("start"), MONTH_FIRST), to = LocalDate.parse(p.get("end"), MONTH_FIRST);
                StringBuilder days = new StringBuilder();
                int offset = 0;
                for (LocalDate day = from; !day.isAfter(to); day = day.plusDays(1), offset++) {
                    List<JsonObject> dayTrips = trips(key, value, day);
                    days.append("<").append(prefix).append("Day><dd_mm>").append(String.format("%02d/%02d", day.getDayOfMonth(), day.getMonthValue()))
                            .append("</dd_mm><weekday>").append(day.getDayOfWeek()).append("</weekday><color>")
                            .append(dayTrips.isEmpty() ? "white" : s(dayTrips.get(0), "color")).append("</color><day_offset>").append(offset)
                            .append("</day_offset><has_trip>").append(!dayTrips.isEmpty()).append("</has_trip>");
                    for (JsonObject trip : dayTrips) {
                        JsonArray points = trip.getAsJsonArray("points");
                        LocalDateTime start = pointTime(trip, points.get(0).getAsJsonObject());
                        LocalDateTime end = pointTime(trip, points.get(points.size() - 1).getAsJsonObject());
                        LocalDateTime slot = start.withMinute(start.getMinute() / 15 * 15).withSecond(0);
                        for (; !slot.isAfter(end); slot = slot.plusMinutes(15)) {
                            days.append("<").append(prefix).append("FifteenMinuteIntervals><time>").append(slot.toLocalTime())
                                    .append("</time><date>").append(day).append("</date><has_trip>true</has_trip><trip_id>")
                                    .append(s(trip, "trip_id")).append("</trip_id><color>").append(s(trip, "color"))
                                    .append("</color><trip_details>").append(esc(s(trip, "details"))).append("</trip_details></")
                                    .append(prefix).append("FifteenMinuteIntervals>");
                        }
                    }
                    days.append("</").append(prefix).append("Day>");
                }
                return xml("CalendarTrips", "OK", passwordChange(user) + days);
            }
            case "GetDriverEvaluationReport":
            case "GetVehicleEvaluationReport": {
                boolean byDriver = method.startsWith("GetDriver");
                if (user == null) return xml("Evaluation", "Error", "");
                LocalDate month = LocalDate.parse(p.get("start"), MONTH_FIRST).withDayOfMonth(1);
                long monthOffset = java.time.temporal.ChronoUnit.MONTHS.between(LocalDate.now().withDayOfMonth(1), month);
                for (JsonElement e : list("safety")) {
                    JsonObject report = e.getAsJsonObject();
                    boolean mine = byDriver ? p.get("driverId").equals(s(report, "driverId")) : p.get("Plate").equals(s(report, "Plate"));
                    if (mine && report.get("monthOffset").getAsLong() == monthOffset) {
                        StringBuilder grades = new StringBuilder();
                        for (String field : new String[]{"currSafetyGrade", "prevSafetyGrade", "currFuelGrade", "total_km"}) {
                            element(grades, field, report.get(field));
                        }
                        element(grades, byDriver ? "Driver_EvaluationReport_EventGroups" : "Vehicle_EvaluationReport_EventGroups", report.get("groups"));
                        return xml("Evaluation", "OK", passwordChange(user) + grades);
                    }
                }
                return xml("Evaluation", "Error", passwordChange(user));
            }
            case "GetUserPlatformRuleAlerts":
            case "GetUserRuleAlerts": {
                if (user == null) return xml("RuleAlerts", "Error", "");
                JsonObject car = vehicle(user, p);
                StringBuilder rules = new StringBuilder(passwordChange(user));
                for (JsonElement e : list("alerts")) {
                    JsonObject rule = e.getAsJsonObject();
                    if (car == null ? !owns(user, s(rule, "platformId")) : !s(car, "PlatformId").equals(s(rule, "platformId"))) continue;
                    rules.append("<RuleAlert>");
                    element(rules, "RuleContact", rule.get("contacts"));
                    for (String field : new String[]{"RuleID", "Rulename", "IsActive", "RuleType", "ImageId", "MapAction", "Description"}) {
                        element(rules, field, rule.get(field));
                    }
                    element(rules, "Rulesecm", rule.get("ecm"));
                    rules.append("</RuleAlert>");
                }
                if (car == null && method.equals("GetUserPlatformRuleAlerts")) return xml("RuleAlerts", "Error", "");
                return xml("RuleAlerts", "OK", rules.toString());
            }
            case "GetBasicRuleAlerts_WebService": {
                if (user == null) return xml("BasicRules", "Error", "");
                StringBuilder basic = new StringBuilder();
                for (JsonElement id : list("basicRules")) basic.append("<BasicRuleAlert_WebService><RuleID>").append(id.getAsString()).append("</RuleID></BasicRuleAlert_WebService>");
                return xml("BasicRules", "OK", basic.toString());
            }
            case "EnableDisableRuleAlert": {
                JsonObject rule = find("alerts", "RuleID", p.get("ruleId"));
                if (user == null || rule == null || !owns(user, s(rule, "platformId"))) return xml("RuleResult", "Error", passwordChange(user));
                rule.addProperty("IsActive", p.get("isActive"));
                return xml("RuleResult", "OK", passwordChange(user));
            }
            case "AppAlertContacts": {
                JsonObject rule = find("alerts", "RuleID", p.get("alertId"));
                if (user == null || rule == null || !owns(user, s(rule, "platformId"))) return "{\"errorCode\":\"1\",\"errorDescription\":\"Unknown rule\"}";
                JsonObject contact = null;
                for (JsonElement c : rule.getAsJsonArray("contacts")) {
                    if (s(c.getAsJsonObject(), "ContactID").equals(p.get("contactId"))) contact = c.getAsJsonObject();
                }
                if (contact == null) {
                    JsonObject known = find("contacts", "contactId", p.get("contactId"));
                    if (known == null) return "{\"errorCode\":\"2\",\"errorDescription\":\"Unknown contact\"}";
                    contact = new JsonObject();
                    contact.addProperty("ContactID", s(known, "contactId"));
                    contact.addProperty("Contactname", s(known, "firstName") + " " + s(known, "lastName"));
                    contact.addProperty("Contactemail", s(known, "email"));
                    contact.addProperty("Contactphone", s(known, "phone"));
                    contact.addProperty("IsActive", "true");
                    rule.getAsJsonArray("contacts").add(contact);
                }
                contact.addProperty("IsSms", p.get("isSendSMS"));
                contact.addProperty("IsEmail", p.get("isSendEmail"));
                contact.addProperty("IsPush", p.get("isSendPush"));
                return "{\"errorCode\":\"0\",\"errorDescription\":\"\"}";
            }
            case "ChangePasswordExtended": {
                if (user == null) return "<int xmlns=\"http://tempuri.org/\">3</int>";
                String newPassword = p.get("NewPassword");
                if (newPassword == null || newPassword.length() < 7) {
                    return "<string xmlns=\"http://tempuri.org/\">new password is not strong enough. use at least 7 characters</string>";
                }
                if (newPassword.equals(s(user, "password"))) return "<int xmlns=\"http://tempuri.org/\">-4</int>";
                user.addProperty("password", newPassword);
                user.addProperty("mustChangePassword", false);
                return "<int xmlns=\"http://tempuri.org/\">1</int>";
            }
            case "GetCustomerServiceCenters": {
                StringBuilder centers = new StringBuilder("<CustomerServiceCenters>");
                element(centers, "CustomerServiceCenter", list("centers"));
                return xml("CentersResult", "OK", centers + "</CustomerServiceCenters>");
            }
            case "GetPlatformCommands": {
                JsonObject car = user == null ? null : vehicle(user, p);
                if (car == null) return xml("Commands", "Error", passwordChange(user));
                StringBuilder commands = new StringBuilder(passwordChange(user));
                element(commands, "Command", car.get("commands"));
                return xml("Commands", "OK", commands.toString());
            }
            case "PlatformSendCommand": {
                if (user == null) return xml("CommandResult", "Bad UserName or Password", "");
                JsonObject car = vehicle(user, p);
                if (car == null) return xml("CommandResult", "Error", passwordChange(user));
                for (JsonElement c : car.getAsJsonArray("commands")) {
                    JsonObject command = c.getAsJsonObject();
                    if (!s(command, "MethodId").equals(p.get("MethodId"))) continue;
                    boolean needsValue = "2".equals(s(command, "MessageType"));
                    if (needsValue == p.getOrDefault("parameters", "").isEmpty()) return xml("CommandResult", "Error", passwordChange(user));
                    JsonObject sent = new JsonObject();
                    sent.addProperty("MethodId", p.get("MethodId"));
                    sent.addProperty("parameters", p.getOrDefault("parameters", ""));
                    if (!car.has("sent")) car.add("sent", new JsonArray());
                    car.getAsJsonArray("sent").add(sent);
                    return xml("CommandResult", "OK", passwordChange(user));
                }
                return xml("CommandResult", "Error", passwordChange(user));
            }
            case "GetTripEvents": {
                JsonObject trip = find("trips", "trip_id", p.get("trip_id"));
                if (user == null || trip == null || !owns(user, s(trip, "platformId"))) return xml("TripEvents", "Error", passwordChange(user));
                JsonArray points = trip.getAsJsonArray("points");
                JsonObject first = points.get(0).getAsJsonObject(), last = points.get(points.size() - 1).getAsJsonObject();
                StringBuilder xml = new StringBuilder(passwordChange(user) + "<EventsReport_Trip>");
                element(xml, "trip_id", trip.get("trip_id"));
                element(xml, "start_time", first.get("time"));
                element(xml, "end_time", last.get("time"));
                element(xml, "lat_start", first.get("Lat"));
                element(xml, "lon_start", first.get("Lon"));
                element(xml, "lat_end", last.get("Lat"));
                element(xml, "lon_end", last.get("Lon"));
                element(xml, "start_location", first.get("Address"));
                element(xml, "end_location", last.get("Address"));
                element(xml, "total_km", trip.get("total_km"));
                xml.append("<total_time>").append(java.time.Duration.between(pointTime(trip, first), pointTime(trip, last)).toMinutes()).append(" min</total_time>");
                element(xml, "EventsReport_Events", trip.get("events"));
                return xml("TripEvents", "OK", xml + "</EventsReport_Trip>");
            }
            case "GetUserPlatformGroups": {
                if (user == null) {
                    return "<ResponsePlatformTree><ReturnStatus>Error</ReturnStatus><ReturnErrorCode>1</ReturnErrorCode><ReturnMessage>IncorrectUserNameOrPassword</ReturnMessage></ResponsePlatformTree>";
                }
                if (user.get("mustChangePassword").getAsBoolean()) {
                    return "<ResponsePlatformTree><ReturnStatus>Error</ReturnStatus><ReturnErrorCode>3</ReturnErrorCode><ReturnMessage>UserMustChangePassword</ReturnMessage></ResponsePlatformTree>";
                }
                if (!user.has("groups")) {
                    return "<ResponsePlatformTree><ReturnStatus>Error</ReturnStatus><ReturnErrorCode>2</ReturnErrorCode><ReturnMessage>CanUseWebserviceApi not belong to the set of permission !!!</ReturnMessage></ResponsePlatformTree>";
                }
                StringBuilder tree = new StringBuilder();
                element(tree, "Group", user.get("groups"));
                return "<ResponsePlatformTree><ReturnStatus>OK</ReturnStatus><ReturnErrorCode></ReturnErrorCode><ReturnMessage></ReturnMessage><data>" + tree + "</data></ResponsePlatformTree>";
            }
            case "appactivation": {
                if (user == null) return "{\"errorCode\":\"2\",\"errorDescription\":\"Unknown user\",\"sentTo\":\"\"}";
                String phone = s(user, "phone");
                return "{\"errorCode\":\"0\",\"errorDescription\":\"sent\",\"sentTo\":\"***" + phone.substring(phone.length() - 4) + "\"}";
            }
            case "appserialization": {
                if (user == null) return "{\"errorCode\":\"2\",\"errorDescription\":\"Unknown user\"}";
                if (!s(user, "otp").equals(p.get("oTPcode")) || p.getOrDefault("mobileId", "").isEmpty()) {
                    return "{\"errorCode\":\"3\",\"errorDescription\":\"Wrong code\",\"token\":null,\"permissionNames\":[]}";
                }
                JsonObject answer = new JsonObject();
                answer.addProperty("errorCode", "0");
                answer.addProperty("errorDescription", "");
                answer.addProperty("token", s(user, "token"));
                answer.add("permissionNames", user.get("permissions"));
                return answer.toString();
            }
            case "AppContacts": {
                if (user == null) return "{\"errorCode\":\"1\",\"errorDescription\":\"Unknown user\",\"contacts\":[]}";
                JsonArray contacts = list("contacts");
                String action = p.get("action");
                JsonObject answer = new JsonObject();
                answer.addProperty("errorCode", "0");
                answer.addProperty("errorDescription", "");
                if ("4".equals(action)) {
                    answer.add("contacts", contacts);
                } else if ("1".equals(action) || "2".equals(action)) {
                    for (String field : new String[]{"firstName", "lastName", "phone", "email"}) {
                        if (p.getOrDefault(field, "").isEmpty()) return "{\"errorCode\":\"4\",\"errorDescription\":\"Missing " + field + "\"}";
                    }
                    JsonObject contact = "2".equals(action) ? find("contacts", "contactId", p.get("contactId")) : null;
                    if (contact == null && "2".equals(action)) return "{\"errorCode\":\"5\",\"errorDescription\":\"Unknown contact\"}";
                    if (contact == null) {
                        contact = new JsonObject();
                        contact.addProperty("contactId", String.valueOf(100 + contacts.size()));
                        contacts.add(contact);
                    }
                    for (String field : new String[]{"firstName", "lastName", "phone", "email", "pushId"}) contact.addProperty(field, p.get(field));
                    answer.addProperty("newContactId", s(contact, "contactId"));
                } else {
                    return "{\"errorCode\":\"3\",\"errorDescription\":\"Unknown action\"}";
                }
                return answer.toString();
            }
            case "api.php": {
                JsonObject pushUser = find("users", "userName", p.get("username"));
                if (pushUser == null || !"registerDevice".equals(p.get("action")) || p.getOrDefault("token", "").isEmpty()) return "ERROR";
                JsonObject device = new JsonObject();
                device.addProperty("uuid", p.get("uuid"));
                device.addProperty("token", p.get("token"));
                pushUser.add("device", device);
                return "OKOK";
            }
            case "i":
                // The analytics service is not rebuilt: its requests get the plain success answer
                // that lets the SDK go on, and nothing is kept, not even in the request log.
                return "{\"result\":\"Success\"}";
            case "no_safety.html":
                return "<html><body><h1>Safety</h1><p>Add the safety service to see your driving score.</p></body></html>";
            default:
                return null;
        }
    }
}
