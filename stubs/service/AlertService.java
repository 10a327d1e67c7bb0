/*
 * Replacement for the alert service (www.alert-service.example and www.alertsvc.example), which
 * can't be had: a small working server on the JDK alone, listening on port 80. It keeps the
 * drivers' alerts, their votes, the settings and the push registrations in memory; the admin
 * news, the LTA news and the banned device ids come from data.txt, read on each request.
 * Start it with stubs/service/start; the hosts file beside it points both host names here.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class AlertService {

    static final List<Map<String, String>> alerts = new ArrayList<>();
    static final Map<String, Map<String, String>> settings = new HashMap<>();
    static final Map<String, Map<String, String>> registrations = new HashMap<>();
    static Path data;

    public static void main(String[] args) throws IOException {
        data = Path.of(args[0]);
        HttpServer server = HttpServer.create(new InetSocketAddress(80), 0);
        server.createContext("/traffic/android_getalllocations144.php", ex -> reply(ex, locations()));
        server.createContext("/traffic/android_readadminmsg.php", ex -> reply(ex, news("admin")));
        server.createContext("/traffic/lta.php", ex -> reply(ex, news("lta")));
        server.createContext("/traffic/android_updatelocation.php", ex -> reply(ex, submit(form(ex))));
        server.createContext("/traffic/android_ratealert.php", ex -> reply(ex, rate(form(ex))));
        server.createContext("/traffic/android_updatesettings.php", ex -> reply(ex, store(settings, "id", ex)));
        server.createContext("/gcm_server_php/register.php", ex -> reply(ex, store(registrations, "imei", ex)));
        server.start();
    }

    /** The drivers' alerts, police (type 1) before jam (type 2), device last in each record. */
    static String locations() {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><APNS>");
        List<Map<String, String>> sorted = new ArrayList<>(alerts);
        sorted.sort(Comparator.comparing(alert -> alert.get("type")));
        for (Map<String, String> alert : sorted) {
            xml.append("<loc>");
            for (String tag : new String[] {"type", "UDID", "road", "towards", "at", "datetime", "lat", "long",
                    "positive", "negative", "device"}) {
                xml.append('<').append(tag).append('>').append(escape(alert.get(tag))).append("</").append(tag).append('>');
            }
            xml.append("</loc>");
        }
        return xml.append("</APNS>").toString();
    }

    /** The news of one kind from the data file: lines "kind, sno, icon, date, info", tab-separated. */
    static String news(String kind) throws IOException {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><newslist>");
        for (String[] item : data(kind)) {
            xml.append("<news><sno>").append(escape(item[1])).append("</sno><icon>").append(escape(item[2]))
                    .append("</icon><date>").append(escape(item[3])).append("</date><info>").append(escape(item[4]))
                    .append("</info></news>");
        }
        return xml.append("</newslist>").toString();
    }

    static String submit(Map<String, String> form) throws IOException {
        if (banned(form.get("id"))) return "BANNED";
        Map<String, String> alert = new HashMap<>();
        alert.put("type", form.get("type"));
        alert.put("UDID", form.get("id"));
        alert.put("road", form.get("road"));
        alert.put("towards", form.getOrDefault("towards", ""));
        alert.put("at", form.getOrDefault("at", ""));
        alert.put("datetime", String.valueOf(System.currentTimeMillis() / 1000L));
        alert.put("lat", "0");
        alert.put("long", "0");
        alert.put("positive", "0");
        alert.put("negative", "0");
        alert.put("device", form.get("device"));
        alerts.add(alert);
        return "OK";
    }

    /** A vote on the alert of the votee posted at datetime: type 2 still valid, 1 no longer valid. */
    static String rate(Map<String, String> form) throws IOException {
        if (banned(form.get("voter"))) return "BANNED";
        String count = "2".equals(form.get("type")) ? "positive" : "negative";
        for (Map<String, String> alert : alerts) {
            if (alert.get("UDID").equals(form.get("votee")) && alert.get("datetime").equals(form.get("datetime"))) {
                alert.put(count, String.valueOf(Integer.parseInt(alert.get(count)) + 1));
                return "OK";
            }
        }
        return "NOT FOUND";
    }

    /** POST keeps the form under the device that it names; GET answers what is kept for that device. */
    static String store(Map<String, Map<String, String>> kept, String key, HttpExchange ex) throws IOException {
        Map<String, String> form = form(ex);
        if (ex.getRequestMethod().equals("GET")) {
            StringBuilder answer = new StringBuilder();
            kept.getOrDefault(form.get(key), Map.of()).forEach((name, value) -> answer.append(answer.length() > 0 ? "&" : "")
                    .append(name).append('=').append(URLEncoder.encode(value, StandardCharsets.UTF_8)));
            return answer.toString();
        }
        kept.put(form.get(key), form);
        return "OK";
    }

    static boolean banned(String device) throws IOException {
        for (String[] line : data("banned")) {
            if (line[1].equals(device)) return true;
        }
        return false;
    }

    static List<String[]> data(String kind) throws IOException {
        List<String[]> lines = new ArrayList<>();
        for (String line : Files.readAllLines(data, StandardCharsets.UTF_8)) {
            String[] fields = line.split("\t");
            if (fields[0].equals(kind)) lines.add(fields);
        }
        return lines;
    }

    /** The query of a GET or the form of a POST, decoded with the charset that the request names. */
    static Map<String, String> form(HttpExchange ex) throws IOException {
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        String charset = type != null && type.contains("charset=") ? type.substring(type.indexOf("charset=") + 8) : "UTF-8";
        String text = ex.getRequestMethod().equals("POST")
                ? new String(ex.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1)
                : ex.getRequestURI().getRawQuery();
        Map<String, String> form = new LinkedHashMap<>();
        for (String pair : text == null ? new String[0] : text.split("&")) {
            String[] nameValue = pair.split("=", 2);
            form.put(URLDecoder.decode(nameValue[0], charset), nameValue.length > 1 ? URLDecoder.decode(nameValue[1], charset) : "");
        }
        return form;
    }

    static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    static void reply(HttpExchange ex, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", body.startsWith("<?xml") ? "text/xml; charset=UTF-8" : "text/plain; charset=UTF-8");
        ex.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
