/*
 * Backend stand-in for the Juicer app (stubs/): a small working replacement of the server at
 * StaticMethods.serverUrl, on the JDK's HTTP server at 127.0.0.1:4806, with its state in memory.
 * Every reply is computed from what the clients sent: registrations, presence, devices, sales
 * rolls, group chat, inventories and a shared product catalogue. The outlets' survey
 * questionnaire is the one this stand-in is set up with (stubs/questionnaire.json). Announcements
 * and messages come from its operator: a POST of "ann&userID&text&title" or
 * "msg&userID&body&title&..." queues the record for that company's devices.
 * Run: java -cp <jackson-databind, -core, -annotations> stubs/Backend.java
 */

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

public class Backend {

    static final ObjectMapper JSON = new ObjectMapper();
    static final Pattern RECORDS = Pattern.compile("\\*\\*(?=(pen|syn|syi|grp|new|ref|tmr|stsu|stso|ann|msg)&|$)");
    static final int CHAT_SHOWN = 30;

    static class Registration {
        String user, companyName, code, email, address, name, contact, clientType, promo;
        long registeredAt, updatedAt;
    }

    static class Presence {
        String lat = "0.0", lon = "0.0", stats;
        long at;
    }

    static class Device {
        String id, lat = "0.0", lon = "0.0", salesName = "no name", salesContact = "no contact";
        long firstSeen, lastSeen;
    }

    final Map<String, Registration> registrations = new LinkedHashMap<>();
    final Map<String, Presence> presence = new HashMap<>();
    final Map<String, LinkedHashMap<String, Device>> devices = new HashMap<>();
    final Map<String, LinkedHashMap<String, JsonNode>> rolls = new HashMap<>();
    final Map<String, List<String[]>> chats = new HashMap<>();
    final Map<String, ObjectNode> catalogue = new LinkedHashMap<>();
    /** Company, barcode, then the newest copy of the product that each device sent. */
    final Map<String, LinkedHashMap<String, LinkedHashMap<String, ObjectNode>>> inventories = new HashMap<>();
    /** The operator's announcements and messages per company, and how many each device has had. */
    final Map<String, List<String>> queued = new HashMap<>();
    final Map<String, Integer> delivered = new HashMap<>();
    final Map<String, Long> lastTmr = new HashMap<>();
    final JsonNode questionnaire;
    String newestVersion = "1.0";

    Backend(JsonNode questionnaire) {
        this.questionnaire = questionnaire;
    }

    public static void main(String[] args) throws IOException {
        Path dataFile = Paths.get(args.length > 0 ? args[0] : "stubs/questionnaire.json");
        Backend backend = new Backend(JSON.readTree(Files.readAllBytes(dataFile)));
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 4806), 0);
        server.createContext("/", exchange -> backend.serve(exchange));
        server.setExecutor(Executors.newFixedThreadPool(4));
        server.start();
        System.out.println("Backend stand-in listening on 127.0.0.1:4806");
    }

    void serve(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String reply;
        try {
            reply = handle(body);
        } catch (RuntimeException e) {
            e.printStackTrace();
            reply = "0**";
        }
        System.out.println("> " + body + "\n< " + reply);
        byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** One POST body: records joined by "**"; the reply's records are joined and ended by "**". */
    synchronized String handle(String body) {
        List<String> records = new ArrayList<>();
        for (String record : RECORDS.split(body)) {
            if (!record.isEmpty()) {
                records.add(record);
            }
        }
        boolean listRequest = false;
        for (String record : records) {
            listRequest |= record.startsWith("stsu&") || record.startsWith("stso&");
        }
        List<String> replies = new ArrayList<>();
        for (String record : records) {
            String[] f = record.split("&", -1);
            for (int i = 1; i < f.length; i++) {
                f[i] = f[i].replace("*amp*", "&");
            }
            long now = System.currentTimeMillis();
            switch (f[0]) {
                case "pen":
                    pen(f, now, replies, listRequest);
                    break;
                case "grp":
                    chats.computeIfAbsent(field(f, 1), k -> new ArrayList<>())
                            .add(new String[]{field(f, 3), field(f, 2), Long.toString(now)});
                    replies.add("1");
                    replies.addAll(chatRecords(field(f, 1)));
                    break;
                case "syn":
                    replies.add(syn(f, now));
                    break;
                case "syi":
                    replies.add(syi(f, now));
                    break;
                case "ref":
                    String ref = ref(f);
                    if (ref.equals("Nothing")) {
                        return ref;
                    }
                    replies.add(ref);
                    break;
                case "tmr":
                    mergeInventory(field(f, 1), "tmr", parseList(field(f, 2)));
                    lastTmr.put(field(f, 1), now);
                    replies.add("tmr");
                    break;
                case "new":
                    replies.add(register(f, now));
                    break;
                case "ann":
                case "msg":
                    StringBuilder queuedRecord = new StringBuilder(f[0]);
                    for (int i = 2; i < f.length; i++) {
                        queuedRecord.append('&').append(text(f[i]));
                    }
                    queued.computeIfAbsent(field(f, 1), k -> new ArrayList<>()).add(queuedRecord.toString());
                    replies.add("1");
                    break;
                case "stsu":
                case "stso":
                    device(field(f, 1), field(f, 2), field(f, 3), field(f, 4), now, field(f, 6), field(f, 7));
                    if (!registrations.containsKey(field(f, 1)) && !replies.contains("9")) {
                        replies.add("9");
                    }
                    replies.add(f[0].equals("stsu") ? "usrstat&" + json(reps(field(f, 1)))
                            : "outstat&" + json(outlets(field(f, 1))));
                    break;
                default:
                    replies.add("0");
            }
        }
        if (replies.isEmpty()) {
            replies.add("0");
        }
        return String.join("**", replies) + "**";
    }

    static String field(String[] f, int i) {
        return i < f.length ? f[i] : "";
    }

    void pen(String[] f, long now, List<String> replies, boolean listRequest) {
        String user = field(f, 1);
        // A second "pen&D&lat&lon&ver" may be glued onto the last field of the first one
        int glued = -1;
        for (int i = 4; i < f.length; i++) {
            if (f[i].endsWith("pen")) {
                glued = i;
                break;
            }
        }
        Presence p = presence.computeIfAbsent(user, k -> new Presence());
        p.lat = field(f, 2);
        p.lon = field(f, 3);
        p.at = now;
        version(glued == 4 ? f[4].substring(0, f[4].length() - 3) : field(f, 4));
        if (glued > 4) {
            p.stats = f[glued].substring(0, f[glued].length() - 3);
        } else if (glued < 0 && f.length > 5) {
            p.stats = f[5];
        }
        if (glued >= 0) {
            device(user, field(f, glued + 1), field(f, glued + 2), field(f, glued + 3), now, "", "");
            version(field(f, glued + 4));
        }
        if (!registrations.containsKey(user) && !replies.contains("9")) {
            replies.add("9");
        }
        replies.add("1");
        if (!listRequest) {
            replies.addAll(chatRecords(user));
            List<String> records = queued.getOrDefault(user, new ArrayList<>());
            String device = user + "|" + (glued >= 0 ? field(f, glued + 1) : "");
            replies.addAll(records.subList(delivered.getOrDefault(device, 0), records.size()));
            delivered.put(device, records.size());
        }
    }

    void version(String ver) {
        try {
            if (Double.parseDouble(ver) > Double.parseDouble(newestVersion)) {
                newestVersion = ver;
            }
        } catch (NumberFormatException ignore) {
        }
    }

    void device(String user, String id, String lat, String lon, long now, String salesName, String salesContact) {
        if (id.isEmpty()) {
            return;
        }
        Device d = devices.computeIfAbsent(user, k -> new LinkedHashMap<>()).computeIfAbsent(id, k -> {
            Device nd = new Device();
            nd.id = id;
            nd.firstSeen = now;
            return nd;
        });
        if (!lat.isEmpty()) {
            d.lat = lat;
        }
        if (!lon.isEmpty()) {
            d.lon = lon;
        }
        if (!salesName.isEmpty()) {
            d.salesName = salesName;
        }
        if (!salesContact.isEmpty()) {
            d.salesContact = salesContact;
        }
        d.lastSeen = now;
    }

    /** The company's last chat messages, oldest first: grp&text&sender&at&ver. */
    List<String> chatRecords(String user) {
        List<String> out = new ArrayList<>();
        List<String[]> chat = chats.getOrDefault(user, new ArrayList<>());
        for (String[] m : chat.subList(Math.max(0, chat.size() - CHAT_SHOWN), chat.size())) {
            if (!m[0].isEmpty() && !m[1].isEmpty()) {
                out.add("grp&" + text(m[0]) + "&" + text(m[1]) + "&" + m[2] + "&" + newestVersion);
            }
        }
        return out;
    }

    /** Plain text in a reply field: no field or record separators, no offline words. */
    static String text(String s) {
        return s.replace("&", "\uFF06").replace("*", "\u2217")
                .replace("Nothing", "N\u200Bothing").replace("Error", "E\u200Brror").replace("error", "e\u200Brror")
                .replace("!doctype html", "!\u200Bdoctype html");
    }

    String syn(String[] f, long now) {
        String user = field(f, 1);
        JsonNode roll = parse(field(f, 3));
        if (roll != null && roll.isObject()) {
            String id = field(f, 2).isEmpty() ? roll.path("deviceID").asText() : field(f, 2);
            rolls.computeIfAbsent(user, k -> new LinkedHashMap<>()).put(id, roll);
            device(user, id, "", "", now, "", "");
        }
        ArrayNode all = JSON.createArrayNode();
        all.addAll(rolls.getOrDefault(user, new LinkedHashMap<>()).values());
        return "syr&" + json(all);
    }

    String syi(String[] f, long now) {
        String user = field(f, 1);
        device(user, field(f, 2), "", "", now, "", "");
        mergeInventory(user, field(f, 2), parseList(field(f, 3)));
        ArrayNode all = JSON.createArrayNode();
        for (LinkedHashMap<String, ObjectNode> copies : inventories.getOrDefault(user, new LinkedHashMap<>()).values()) {
            // newest fields last, and the logs of every device's newest copy joined
            List<ObjectNode> byAge = new ArrayList<>(copies.values());
            byAge.sort((x, y) -> Long.compare(x.path("lastUpdated").asLong(), y.path("lastUpdated").asLong()));
            ObjectNode product = all.addObject();
            ArrayNode logs = JSON.createArrayNode();
            for (ObjectNode copy : byAge) {
                product.setAll(copy);
                logs = unionLogs(logs, copy.path("logs"));
            }
            product.set("logs", logs);
        }
        return "syu&" + json(all);
    }

    /** Products (or product logs) into the company's inventory, as the device's newest copies, and the catalogue. */
    void mergeInventory(String user, String device, List<ObjectNode> products) {
        LinkedHashMap<String, LinkedHashMap<String, ObjectNode>> inventory = inventories.computeIfAbsent(user, k -> new LinkedHashMap<>());
        for (ObjectNode product : products) {
            String barcode = product.path("barcode").asText();
            if (barcode.isEmpty()) {
                continue;
            }
            LinkedHashMap<String, ObjectNode> copies = inventory.computeIfAbsent(barcode, k -> new LinkedHashMap<>());
            ObjectNode known = copies.get(device);
            if (known == null || product.path("lastUpdated").asLong() >= known.path("lastUpdated").asLong()) {
                copies.put(device, product.deepCopy());
            }
            catalogue(product);
        }
    }

    static ArrayNode unionLogs(JsonNode a, JsonNode b) {
        Map<String, JsonNode> byKey = new LinkedHashMap<>();
        for (JsonNode logs : new JsonNode[]{a, b}) {
            for (JsonNode log : logs) {
                byKey.putIfAbsent(log.path("timestamp").asLong() + "|" + log.path("tags"), log);
            }
        }
        List<JsonNode> sorted = new ArrayList<>(byKey.values());
        sorted.sort((x, y) -> Long.compare(x.path("timestamp").asLong(), y.path("timestamp").asLong()));
        ArrayNode out = JSON.createArrayNode();
        out.addAll(sorted);
        return out;
    }

    static final String[] DESCRIPTIVE = {"barcode", "brand", "description", "size", "suppliers", "lastUpdated"};

    void catalogue(JsonNode product) {
        String barcode = product.path("barcode").asText();
        ObjectNode known = catalogue.get(barcode);
        if (known != null && known.path("lastUpdated").asLong() >= product.path("lastUpdated").asLong()) {
            return;
        }
        ObjectNode entry = JSON.createObjectNode();
        for (String name : DESCRIPTIVE) {
            if (product.hasNonNull(name)) {
                entry.set(name, product.get(name));
            }
        }
        catalogue.put(barcode, entry);
    }

    /** What the device's product database lacks, or "Nothing" when it lacks nothing and is small. */
    String ref(String[] f) {
        List<ObjectNode> products = parseList(field(f, 2));
        Map<String, Long> sent = new HashMap<>();
        for (ObjectNode product : products) {
            sent.put(product.path("barcode").asText(), product.path("lastUpdated").asLong());
            catalogue(product);
        }
        ArrayNode delta = JSON.createArrayNode();
        for (ObjectNode entry : catalogue.values()) {
            Long theirs = sent.get(entry.path("barcode").asText());
            if (valid(entry) && (theirs == null || entry.path("lastUpdated").asLong() > theirs)) {
                delta.add(entry);
            }
        }
        if (delta.size() == 0 && products.size() < 5) {
            return "Nothing";
        }
        return "tms&" + lastTmr.getOrDefault(field(f, 1), 0L) + "&" + json(delta);
    }

    static boolean valid(JsonNode p) {
        try {
            return p.path("barcode").asText().length() > 3 && Long.parseLong(p.path("barcode").asText()) / 2 > 0
                    && p.path("brand").asText().length() > 1 && p.path("description").asText().length() > 3
                    && p.path("size").asText().length() > 1;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    String register(String[] f, long now) {
        String user = field(f, 1);
        Registration r = registrations.get(user);
        boolean first = r == null;
        if (first) {
            r = new Registration();
            r.user = user;
            r.registeredAt = now;
            registrations.put(user, r);
        }
        r.companyName = field(f, 2);
        r.code = field(f, 3);
        r.email = field(f, 4);
        r.address = field(f, 5);
        r.name = field(f, 6);
        r.contact = field(f, 7);
        r.clientType = field(f, 8);
        r.promo = field(f, 9);
        r.updatedAt = now;
        return first ? "1" : "UAE";
    }

    String code(String user) {
        Registration r = registrations.get(user);
        if (r != null && !r.code.isEmpty()) {
            return r.code;
        }
        return user.substring(user.lastIndexOf('-') + 1);
    }

    static boolean numeric(String contact) {
        return contact != null && contact.matches("\\+?[0-9]{1,17}");
    }

    /** The client's User id of a contact number. */
    static String contactId(String c) {
        return Long.toHexString(Long.toHexString(Long.parseLong("1" + c.replace("+", "00"))).hashCode() & 0x7fffffff);
    }

    /** One rep (User) per device the company has used. */
    ArrayNode reps(String user) {
        ArrayNode out = JSON.createArrayNode();
        Registration r = registrations.get(user);
        for (Device d : devices.getOrDefault(user, new LinkedHashMap<>()).values()) {
            boolean firstDevice = r != null && d.id.equals(r.code);
            ObjectNode rep = out.addObject();
            rep.put("name", !d.salesName.equals("no name") ? d.salesName : firstDevice && !r.name.isEmpty() ? r.name : d.id);
            String contact = numeric(d.salesContact) ? d.salesContact : firstDevice && numeric(r.contact) ? r.contact : null;
            if (contact != null) {
                rep.put("contact", contact);
                rep.put("id", contactId(contact));
            } else {
                rep.put("id", d.id);
            }
            rep.putArray("location").add(number(d.lat)).add(number(d.lon));
            JsonNode roll = rolls.getOrDefault(user, new LinkedHashMap<>()).get(d.id);
            rep.set("tellerSales", roll != null && roll.has("productSaleList") ? roll.get("productSaleList") : JSON.createArrayNode());
            rep.putArray("stores");
            rep.put("lastUpdated", contact != null ? d.lastSeen : d.firstSeen);
        }
        return out;
    }

    /** One outlet (Business) per registration whose referral code names this company. */
    ArrayNode outlets(String user) {
        ArrayNode out = JSON.createArrayNode();
        String code = code(user).toLowerCase();
        for (Registration r : registrations.values()) {
            String promo = r.promo.trim().toLowerCase();
            if (r.user.equals(user) || promo.isEmpty()
                    || !(promo.equals(code) || promo.equals(user.toLowerCase()) || promo.endsWith("-" + code))) {
                continue;
            }
            Presence p = presence.get(r.user);
            ObjectNode outlet = out.addObject();
            outlet.put("code", r.code);
            outlet.put("name", r.companyName);
            outlet.put("contact", r.contact);
            outlet.put("email", r.email);
            outlet.put("type", r.clientType);
            outlet.put("address", r.address);
            if (p != null && p.stats != null) {
                outlet.put("statspack", p.stats);
            }
            if (p != null) {
                outlet.putArray("location").add(number(p.lat)).add(number(p.lon));
            }
            outlet.putArray("tags");
            outlet.put("creationDate", r.registeredAt);
            outlet.put("renewalDate", r.registeredAt);
            outlet.put("prefix", r.code + "_");
            outlet.set("questionare", questionnaire);
            outlet.put("lastUpdated", Math.max(Math.max(r.registeredAt, r.updatedAt), p != null ? p.at : 0));
        }
        return out;
    }

    static double number(String s) {
        try {
            return Double.parseDouble(s);
        } catch (NumberFormatException e) {
            return 0.0;
        }
    }

    static JsonNode parse(String text) {
        try {
            return JSON.readTree(text);
        } catch (IOException e) {
            return null;
        }
    }

    /** A JSON list of objects; a list of lists is flattened one level. */
    static List<ObjectNode> parseList(String text) {
        List<ObjectNode> out = new ArrayList<>();
        JsonNode node = parse(text);
        if (node == null) {
            return out;
        }
        for (JsonNode item : node.isArray() ? node : JSON.createArrayNode().add(node)) {
            if (item.isArray()) {
                for (JsonNode inner : item) {
                    if (inner.isObject()) {
                        out.add((ObjectNode) inner);
                    }
                }
            } else if (item.isObject()) {
                out.add((ObjectNode) item);
            }
        }
        return out;
    }

    /** JSON for a reply field: no '&', '*' or '!', and no offline words, as the client reads it. */
    static String json(JsonNode node) {
        try {
            return JSON.writeValueAsString(node).replace("&", "\\u0026").replace("*", "\\u002a").replace("!", "\\u0021")
                    .replace("Error", "\\u0045rror").replace("error", "\\u0065rror").replace("Nothing", "\\u004eothing");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
