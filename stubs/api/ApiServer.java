// Stand-in for the sermons JSON API, JDK only. Answers /api/<query> from stubs/api/data.json and
// serves stubs/api/files/ under /files/. Times in the data are offsets from now (postedDays,
// liveHours; events by month and day or by days from today, hours in UTC), turned into Unix seconds
// when answering. "{base}" in answers and text files becomes this server's http://127.0.0.1:PORT.
// Run alone: java stubs/api/ApiServer.java [port] from the project root.
package api;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.YearMonth;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;

public class ApiServer {
    static final int PAGE = 10;
    private final HttpServer http;
    private final Path dir;
    private final Map<String, Object> data;
    private final List<String> log = Collections.synchronizedList(new ArrayList<String>());
    private final Map<String, List<Map<String, List<String>>>> received = new ConcurrentHashMap<>();
    private final Set<Long> blocked = ConcurrentHashMap.newKeySet();

    public static void main(String[] args) throws IOException {
        System.out.println("Sermons API stub listening on " + start(args.length > 0 ? Integer.parseInt(args[0]) : 0).url());
    }

    /** Starts on 127.0.0.1; port 0 picks a free port. */
    public static ApiServer start(int port) throws IOException {
        return new ApiServer(port);
    }

    @SuppressWarnings("unchecked")
    private ApiServer(int port) throws IOException {
        dir = findDir();
        data = (Map<String, Object>) new Json(new String(Files.readAllBytes(dir.resolve("data.json")), StandardCharsets.UTF_8)).value();
        http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        http.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "api-stub");
            t.setDaemon(true);
            return t;
        }));
        http.createContext("/", this::handle);
        http.start();
    }

    /** The base URL the app uses, e.g. http://127.0.0.1:8765/api */
    public String url() {
        return root() + "/api";
    }

    /** What "{base}" stands for, e.g. http://127.0.0.1:8765 */
    public String root() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    /** Test-facing: answers /api/{path} with the given handler instead of the data (e.g. other HTTP statuses). */
    public void handle(String path, com.sun.net.httpserver.HttpHandler handler) {
        try {
            http.removeContext("/api/" + path);
        } catch (IllegalArgumentException none) {
            // Not registered yet.
        }
        http.createContext("/api/" + path, handler);
    }

    /** Test-facing: holds each request to /api/{path} until the gate opens, then answers it from the data. */
    public void hold(String path, CountDownLatch gate) {
        handle(path, ex -> {
            try {
                gate.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            handle(ex);
        });
    }

    /** Every request so far as "METHOD path?query body" (body left out when empty). */
    public List<String> log() {
        synchronized (log) {
            return new ArrayList<>(log);
        }
    }

    /** The decoded parameters (query and form body) of each request to /api/{query}, oldest first. */
    public List<Map<String, List<String>>> received(String query) {
        List<Map<String, List<String>>> l = received.get(query);
        return l == null ? new ArrayList<Map<String, List<String>>>() : new ArrayList<>(l);
    }

    /** Makes a studio answer as blocked ({"error":302}) from now on, or no longer (for tests). */
    public void setBlocked(long studioId, boolean isBlocked) {
        if (isBlocked) blocked.add(studioId);
        else blocked.remove(studioId);
    }

    private static Path findDir() {
        for (Path p = Paths.get("").toAbsolutePath(); p != null; p = p.getParent()) {
            if (Files.exists(p.resolve("stubs/api/data.json"))) return p.resolve("stubs/api");
        }
        throw new IllegalStateException("stubs/api/data.json not found above " + Paths.get("").toAbsolutePath());
    }

    /** An error answer: HTTP 200 with {"error":code}, or HTTP 404 when code is 404. */
    static final class Fail extends RuntimeException {
        final int code;

        Fail(int code) {
            super(null, null, false, false);
            this.code = code;
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        String method = ex.getRequestMethod(), path = ex.getRequestURI().getPath(), query = ex.getRequestURI().getRawQuery();
        ByteArrayOutputStream in = new ByteArrayOutputStream();
        copy(ex.getRequestBody(), in);
        String body = in.toString("UTF-8");
        String line = method + " " + path + (query == null ? "" : "?" + query) + (body.isEmpty() ? "" : " " + body);
        log.add(line);
        System.out.println(line);
        int status = 200;
        String type = "application/json; charset=utf-8";
        byte[] out;
        try {
            if (path.startsWith("/api/")) {
                Map<String, List<String>> p = params(query);
                for (Map.Entry<String, List<String>> e : params(body).entrySet()) p.computeIfAbsent(e.getKey(), k -> new ArrayList<>()).addAll(e.getValue());
                String q = path.substring(5);
                received.computeIfAbsent(q, k -> Collections.synchronizedList(new ArrayList<>())).add(p);
                Map<String, Object> answer = new LinkedHashMap<>();
                answer.put("error", 0);
                answer.put("result", answer(q, p, ex.getRequestHeaders().getFirst("studioId")));
                out = write(answer).getBytes(StandardCharsets.UTF_8);
            } else if (path.startsWith("/files/")) {
                Path files = dir.resolve("files"), f = files.resolve(path.substring(7)).normalize();
                if (!f.startsWith(files) || !Files.isRegularFile(f)) throw new Fail(404);
                out = Files.readAllBytes(f);
                String name = f.getFileName().toString(), ext = name.substring(name.lastIndexOf('.') + 1);
                type = ext.equals("png") ? "image/png" : ext.equals("pdf") ? "application/pdf" : ext.equals("wav") ? "audio/wav"
                        : ext.equals("xml") ? "application/rss+xml; charset=utf-8" : ext.equals("m3u8") ? "application/vnd.apple.mpegurl"
                        : "text/html; charset=utf-8";
            } else {
                throw new Fail(404);
            }
        } catch (Fail f) {
            status = f.code == 404 ? 404 : 200;
            out = ("{\"error\":" + (f.code == 404 ? 402 : f.code) + "}").getBytes(StandardCharsets.UTF_8);
        } catch (RuntimeException e) {
            e.printStackTrace();
            status = 500;
            out = "{\"error\":500}".getBytes(StandardCharsets.UTF_8);
        }
        if (!type.startsWith("image") && !type.startsWith("audio") && !type.endsWith("pdf")) out = base(out);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    /** The text with each "{base}" replaced by root(). */
    private byte[] base(byte[] text) {
        return new String(text, StandardCharsets.UTF_8).replace("{base}", root()).getBytes(StandardCharsets.UTF_8);
    }

    private Object answer(String q, Map<String, List<String>> p, String headerStudio) {
        long now = System.currentTimeMillis() / 1000;
        String text = str(p, "query");
        switch (q) {
            case "getStudioInfo":
                return studio(num(p, "studioId", null));
            case "searchStudio": {
                List<Object> r = new ArrayList<>();
                for (Map<String, Object> s : list("studios"))
                    if (!isBlocked(s) && matches(text, s.get("organization"), s.get("description"))) r.add(s);
                return page(r, p);
            }
            case "getPlaylists": {
                long id = (Long) studio(num(p, "studioId", null)).get("id"), series = num(p, "series", 0L);
                List<Object> r = new ArrayList<>();
                for (Map<String, Object> pl : list("playlists")) {
                    if (lng(pl, "studioId") != id || lng(pl, "series") != series) continue;
                    Map<String, Object> o = new LinkedHashMap<>();
                    o.put("id", pl.get("id"));
                    o.put("title", pl.get("title"));
                    o.put("artwork", pl.get("artwork"));
                    o.put("episodesCount", select(now, "playlistId", (Long) pl.get("id"), null).size());
                    r.add(o);
                }
                return r;
            }
            case "getPlaylistPostings":
                return page(sorted(select(now, "playlistId", (Long) playlist(num(p, "playlistId", null)).get("id"), null), "posted", true), p);
            case "getPostingInfo": {
                Map<String, Object> e = find("episodes", num(p, "postingId", null));
                playlist(lng(e, "playlistId"));
                return episodeOut(e, now);
            }
            case "searchPosting":
                return page(sorted(select(now, "studioId", studioParam(p), text), "posted", true), p);
            case "getAbout": {
                Map<String, Object> s = studio(num(p, "studioId", headerStudio == null ? 101118L : Long.parseLong(headerStudio))), o = new LinkedHashMap<>();
                o.put("phone", s.get("phone"));
                o.put("mail", s.get("mail"));
                o.put("website", s.get("website"));
                o.put("links", s.get("customLinks"));
                return o;
            }
            case "getOnAirLiveBroadcasts":
            case "getUpcomingLiveBroadcasts":
            case "getFinishedLiveBroadcasts": {
                // On Air: onAir episodes. Upcoming: live start after now and on or after the day
                // "date" (local midnight, seconds) begins. Finished: started by now and before that
                // day ends.
                long date = num(p, "date", now);
                List<Map<String, Object>> r = new ArrayList<>();
                for (Map<String, Object> e : select(now, "studioId", studioParam(p), null)) {
                    boolean onAir = Boolean.TRUE.equals(e.get("onAir"));
                    Long start = (Long) e.get("liveStartTime");
                    if (q.startsWith("getOnAir") ? onAir : !onAir && start != null && (q.startsWith("getUpcoming")
                            ? start > now && start >= date : start <= now && start < date + 86400)) r.add(e);
                }
                return page(sorted(r, "liveStartTime", !q.startsWith("getUpcoming")), p);
            }
            case "getSubscriptionUpdates": {
                long last = num(p, "lastUpdate", 0L);
                List<Object> r = new ArrayList<>();
                for (String sid : all(p, "studioIds[]")) {
                    Map<String, Object> o = new LinkedHashMap<>();
                    List<Map<String, Object>> eps = new ArrayList<>();
                    long id = parse(sid);
                    o.put("studioId", id);
                    Map<String, Object> s = byId("studios", id);
                    o.put("isOnApp", s != null && !isBlocked(s));
                    if (s != null && !isBlocked(s))
                        for (Map<String, Object> e : select(now, "studioId", id, null))
                            if (e.get("posted") != null && lng(e, "posted") > last) eps.add(e);
                    o.put("total", eps.size());
                    o.put("episodes", page(sorted(eps, "posted", true), new LinkedHashMap<String, List<String>>()));
                    r.add(o);
                }
                return r;
            }
            case "saveDevice":
            case "deviceSubscription": {
                if (str(p, "device[token]") == null) throw new Fail(1);
                // A subscription's studios must exist and not be blocked; only the log keeps it.
                if (q.equals("deviceSubscription")) for (String sid : all(p, "studioIds[]")) studio(parse(sid));
                return true;
            }
            case "incrementMediaStats":
                if (p.containsKey("postingId")) find("episodes", num(p, "postingId", null));
                return true;
            case "getEventDays":
            case "getEvents": {
                // Without startDate, getEvents lists the events that have not ended yet.
                long id = (Long) studio(num(p, "studioId", null)).get("id");
                Long from = num(p, "startDate", q.equals("getEvents") ? -1L : null);
                long to = num(p, "endDate", from + 86399);
                List<Map<String, Object>> r = new ArrayList<>();
                for (Map<String, Object> ev : list("events")) {
                    Map<String, Object> o = eventOut(ev);
                    long start = lng(o, "startDate"), end = lng(o, "endDate");
                    if (lng(ev, "studioId") == id && (from < 0 ? end >= now : q.equals("getEvents") ? start <= to && end >= from : start >= from && start <= to)) r.add(o);
                }
                sorted(r, "startDate", false);
                if (q.equals("getEvents")) return page(r, p);
                List<Object> days = new ArrayList<>();
                for (Map<String, Object> o : r) {
                    Map<String, Object> d = new LinkedHashMap<>();
                    d.put("id", o.get("id"));
                    d.put("startDate", o.get("startDate"));
                    days.add(d);
                }
                return days;
            }
            default:
                throw new Fail(404);
        }
    }

    /** The studioId parameter, checked to exist and not be blocked; null when absent. */
    private Long studioParam(Map<String, List<String>> p) {
        Long id = num(p, "studioId", -1L);
        return id < 0 ? null : (Long) studio(id).get("id");
    }

    /**
     * Episodes of unblocked studios, as answered now, whose key equals value (any when value is
     * null) and whose title, description or speaker contains text (any when text is null).
     */
    private List<Map<String, Object>> select(long now, String key, Long value, String text) {
        List<Map<String, Object>> r = new ArrayList<>();
        for (Map<String, Object> e : list("episodes")) {
            Map<String, Object> o = episodeOut(e, now);
            Object speaker = o.get("speaker");
            if (speaker instanceof Map) speaker = ((Map<?, ?>) speaker).get("name");
            if (!isBlocked(byId("studios", lng(o, "studioId"))) && (value == null || value == lng(o, key))
                    && matches(text, o.get("title"), o.get("description"), speaker)) r.add(o);
        }
        return r;
    }

    private Map<String, Object> episodeOut(Map<String, Object> e, long now) {
        Map<String, Object> o = new LinkedHashMap<>(e), pl = byId("playlists", lng(e, "playlistId")), s = byId("studios", lng(pl, "studioId"));
        o.remove("postedDays");
        o.remove("liveHours");
        o.put("studioId", s.get("id"));
        o.put("organization", s.get("organization"));
        o.putIfAbsent("artwork", pl.get("artwork"));
        o.putIfAbsent("speaker", s.get("speaker"));
        o.putIfAbsent("scripture", new ArrayList<Object>());
        if (e.containsKey("postedDays")) o.put("posted", now + Math.round(((Number) e.get("postedDays")).doubleValue() * 86400));
        if (e.containsKey("liveHours")) o.put("liveStartTime", now + Math.round(((Number) e.get("liveHours")).doubleValue() * 3600));
        o.putIfAbsent("onAir", false);
        o.put("hasLive", e.containsKey("live"));
        o.put("hasAudio", e.containsKey("audio"));
        o.put("hasVideo", e.containsKey("video"));
        o.put("hasPdf", e.containsKey("pdf"));
        return o;
    }

    /** startDate and endDate in seconds, on the given UTC day ("days" from today, or "day" of this month + "month"). */
    private Map<String, Object> eventOut(Map<String, Object> ev) {
        Map<String, Object> o = new LinkedHashMap<>(ev);
        LocalDate today = LocalDate.now(ZoneOffset.UTC);
        YearMonth ym = YearMonth.from(today).plusMonths(lng(ev, "month"));
        LocalDate day = ev.containsKey("days") ? today.plusDays(lng(ev, "days")) : ym.atDay((int) Math.min(lng(ev, "day"), ym.lengthOfMonth()));
        long start = day.atStartOfDay(ZoneOffset.UTC).toEpochSecond() + lng(ev, "hour") * 3600;
        for (String k : new String[]{"month", "day", "days", "hour", "hours"}) o.remove(k);
        o.put("startDate", start);
        o.put("endDate", start + lng(ev, "hours") * 3600);
        return o;
    }

    private Map<String, Object> studio(long id) {
        Map<String, Object> s = find("studios", id);
        if (isBlocked(s)) throw new Fail(302);
        return s;
    }

    private Map<String, Object> playlist(long id) {
        Map<String, Object> pl = find("playlists", id);
        studio(lng(pl, "studioId"));
        return pl;
    }

    private boolean isBlocked(Map<String, Object> s) {
        return Boolean.TRUE.equals(s.get("blocked")) || blocked.contains(lng(s, "id"));
    }

    private Map<String, Object> find(String kind, long id) {
        Map<String, Object> m = byId(kind, id);
        if (m == null) throw new Fail(1);
        return m;
    }

    private Map<String, Object> byId(String kind, long id) {
        for (Map<String, Object> m : list(kind)) if (lng(m, "id") == id) return m;
        return null;
    }

    @SuppressWarnings("unchecked")
    private List<Map<String, Object>> list(String kind) {
        return (List<Map<String, Object>>) data.get(kind);
    }

    private static boolean matches(String text, Object... fields) {
        if (text == null || text.trim().isEmpty()) return true;
        for (Object f : fields) if (f != null && f.toString().toLowerCase().contains(text.trim().toLowerCase())) return true;
        return false;
    }

    private static List<Map<String, Object>> sorted(List<Map<String, Object>> l, String key, boolean newestFirst) {
        Comparator<Map<String, Object>> c = Comparator.comparingLong(m -> lng(m, key));
        l.sort(newestFirst ? c.reversed() : c);
        return l;
    }

    /** One 0-based page of PAGE items, by the "page" parameter. */
    private static <T> List<T> page(List<T> l, Map<String, List<String>> p) {
        long from = num(p, "page", 0L) * PAGE;
        return from >= l.size() || from < 0 ? new ArrayList<T>() : new ArrayList<>(l.subList((int) from, (int) Math.min(l.size(), from + PAGE)));
    }

    private static long lng(Map<String, Object> m, String k) {
        Object v = m.get(k);
        return v instanceof Number ? ((Number) v).longValue() : 0;
    }

    private static List<String> all(Map<String, List<String>> p, String k) {
        List<String> l = p.get(k);
        return l == null ? new ArrayList<String>() : l;
    }

    /** The last value given for k, as PHP reads a repeated key; null when absent. */
    private static String str(Map<String, List<String>> p, String k) {
        List<String> l = all(p, k);
        return l.isEmpty() ? null : l.get(l.size() - 1);
    }

    /** A numeric parameter; absent gives def, and absent without def or not a number gives {"error":1}. */
    private static Long num(Map<String, List<String>> p, String k, Long def) {
        String v = str(p, k);
        if (v == null && def != null) return def;
        return parse(v);
    }

    private static long parse(String v) {
        try {
            return Long.parseLong(v.trim());
        } catch (RuntimeException e) {
            throw new Fail(1);
        }
    }

    private static Map<String, List<String>> params(String s) throws UnsupportedEncodingException {
        Map<String, List<String>> p = new LinkedHashMap<>();
        if (s != null)
            for (String pair : s.split("&")) {
                if (pair.isEmpty()) continue;
                int eq = pair.indexOf('=');
                String k = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
                p.computeIfAbsent(k, x -> new ArrayList<>()).add(eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        return p;
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] b = new byte[8192];
        for (int n; (n = in.read(b)) > 0; ) out.write(b, 0, n);
    }

    /** JSON text from maps, lists, strings, numbers, booleans and null. */
    static String write(Object v) {
        StringBuilder b = new StringBuilder();
        write(v, b);
        return b.toString();
    }

    private static void write(Object v, StringBuilder b) {
        if (v instanceof Map || v instanceof List) {
            boolean map = v instanceof Map;
            b.append(map ? '{' : '[');
            String sep = "";
            for (Object item : map ? ((Map<?, ?>) v).entrySet() : (List<?>) v) {
                b.append(sep);
                sep = ",";
                if (map) {
                    write(((Map.Entry<?, ?>) item).getKey(), b);
                    b.append(':');
                    item = ((Map.Entry<?, ?>) item).getValue();
                }
                write(item, b);
            }
            b.append(map ? '}' : ']');
        } else if (v instanceof String) {
            b.append('"');
            for (char c : ((String) v).toCharArray()) {
                if (c == '"' || c == '\\') b.append('\\').append(c);
                else if (c < 0x20) b.append(String.format("\\u%04x", (int) c));
                else b.append(c);
            }
            b.append('"');
        } else {
            b.append(v);
        }
    }

    /** A small JSON reader: objects become LinkedHashMaps, arrays ArrayLists, integers Longs, other numbers Doubles. */
    static final class Json {
        private final String s;
        private int i;

        Json(String s) {
            this.s = s;
        }

        Object value() {
            ws();
            char c = s.charAt(i);
            if (c == '{' || c == '[') {
                boolean obj = c == '{';
                Map<String, Object> m = new LinkedHashMap<>();
                List<Object> l = new ArrayList<>();
                i++;
                ws();
                if (s.charAt(i) == (obj ? '}' : ']')) {
                    i++;
                } else {
                    do {
                        if (obj) {
                            String k = (String) value();
                            ws();
                            i++; // ':'
                            m.put(k, value());
                        } else {
                            l.add(value());
                        }
                        ws();
                    } while (s.charAt(i++) == ',');
                }
                return obj ? m : l;
            }
            if (c == '"') {
                StringBuilder b = new StringBuilder();
                for (i++; (c = s.charAt(i++)) != '"'; b.append(c)) {
                    if (c != '\\') continue;
                    c = s.charAt(i++);
                    if (c == 'u') {
                        c = (char) Integer.parseInt(s.substring(i, i + 4), 16);
                        i += 4;
                    } else if ("bfnrt".indexOf(c) >= 0) {
                        c = "\b\f\n\r\t".charAt("bfnrt".indexOf(c));
                    }
                }
                return b.toString();
            }
            int j = i;
            while (i < s.length() && ",:]} \t\r\n".indexOf(s.charAt(i)) < 0) i++;
            String t = s.substring(j, i);
            if (t.equals("true") || t.equals("false")) return Boolean.valueOf(t);
            if (t.equals("null")) return null;
            return t.matches("-?\\d+") ? (Object) Long.valueOf(t) : (Object) Double.valueOf(t);
        }

        private void ws() {
            while (Character.isWhitespace(s.charAt(i))) i++;
        }
    }
}
