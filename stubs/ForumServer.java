// A stand-in for the forum's XML web service, for tests and tries (see STAND-IN.md): the
// forum, release, search, topic, reply and login answers, filehosts.xml, the app version check,
// topic images and download files. JDK classes only. It answers by path, whatever the host: the
// app reaches it through -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT. Every answer is
// computed from a data file (its format is described at the top of stubs/forum-data.txt).
//
//   java stubs/ForumServer.java PORT [DATAFILE]      (PORT 0: any free port)
//
// The first line on stdout is "listening on PORT"; then it serves until killed.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import static java.nio.charset.StandardCharsets.UTF_8;

public class ForumServer {
    static final int PAGE = 25;
    static final int REPLY_PAGE = 15;
    static final long HOUR = 3_600_000L;
    static final Pattern INT = Pattern.compile("\\s*[-+]?\\d{1,18}");

    record Forum(long id, long parent, String name, String description) {}

    record User(int id, String name, String password) {}

    static final class Topic {
        long id, forum, time;
        int views;
        String type, author, block, title;
        String require = "", overview = "", info = "", desc = "";
        final List<String> images = new ArrayList<>();
        final List<String[]> downloads = new ArrayList<>(); // name, link
        final List<String[]> replies = new ArrayList<>(); // author, message
    }

    private final Map<Long, Forum> forums = new LinkedHashMap<>();
    private final Map<Long, Topic> topics = new LinkedHashMap<>();
    private final List<User> users = new ArrayList<>();
    private final List<String> hosts = new ArrayList<>();
    private final Map<String, Long> images = new HashMap<>(); // path -> topic id
    private final Set<String> files = new HashSet<>(); // paths of download links and the update
    private final Map<String, Integer> sessions = new ConcurrentHashMap<>(); // session -> user id
    private final long started = System.currentTimeMillis() / 60_000 * 60_000;
    private String version, versionUrl;
    private long lastModified;
    private HttpServer server;
    private ExecutorService executor;

    public static void main(String[] args) throws IOException {
        if (args.length < 1) {
            System.err.println("usage: java stubs/ForumServer.java PORT [DATAFILE]");
            System.exit(2);
        }
        Path data = Path.of(args.length > 1 ? args[1] : "stubs/forum-data.txt");
        ForumServer s = start(Integer.parseInt(args[0]), data);
        System.out.println("listening on " + s.port());
        System.out.flush();
    }

    /** Loads the data and serves on 127.0.0.1:port (0: any free port) until stop(). */
    public static ForumServer start(int port, Path dataFile) throws IOException {
        System.setProperty("java.awt.headless", "true");
        ForumServer s = new ForumServer();
        s.load(dataFile);
        s.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        s.server.createContext("/", s::handle);
        s.executor = Executors.newCachedThreadPool();
        s.server.setExecutor(s.executor);
        s.server.start();
        return s;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    // ---- data file ----

    private void load(Path file) throws IOException {
        lastModified = Files.getLastModifiedTime(file).toMillis() / 1000 * 1000;
        Topic cur = null;
        int no = 0;
        for (String line : Files.readAllLines(file, UTF_8)) {
            no++;
            if (line.isBlank() || line.startsWith("#")) {
                continue;
            }
            String[] f = line.split("\\|", -1);
            try {
                switch (f[0]) {
                    case "forum" -> forums.put(l(f[1]), new Forum(l(f[1]), l(f[2]), f[3], f[4]));
                    case "user" -> users.add(new User((int) l(f[1]), f[2], f[3]));
                    case "host" -> hosts.add(f[1].toLowerCase(Locale.ROOT));
                    case "version" -> {
                        version = f[1];
                        versionUrl = f[2];
                        files.add(URI.create(f[2]).getPath());
                    }
                    case "topic" -> cur = addTopic(l(f[1]), l(f[2]), f[3], f[4], time(f[5]), (int) l(f[6]), f[7], f[8]);
                    case "fill" -> {
                        cur = null;
                        for (int k = 0; k < l(f[3]); k++) {
                            addTopic(l(f[1]) + k, l(f[2]), "normal", f[4], time(f[5]) - k * HOUR, (int) l(f[6]) + k, f[7], f[8] + " " + (k + 1));
                        }
                    }
                    case "require" -> cur.require = f[1];
                    case "overview" -> cur.overview = f[1];
                    case "info" -> cur.info = f[1];
                    case "desc" -> cur.desc = f[1];
                    case "image" -> {
                        cur.images.add(f[1]);
                        images.put(URI.create(f[1]).getPath(), cur.id);
                    }
                    case "download" -> {
                        cur.downloads.add(new String[] { f[1], f[2] });
                        files.add(URI.create(f[2]).getPath());
                    }
                    case "reply" -> cur.replies.add(new String[] { f[1], f[2] });
                    case "replies" -> {
                        for (int k = 1; k <= l(f[1]); k++) {
                            cur.replies.add(new String[] { f[2], f[3] + " #" + k });
                        }
                    }
                    default -> throw new IllegalArgumentException("unknown record");
                }
            } catch (RuntimeException e) {
                throw new IllegalArgumentException(file + ":" + no + ": " + line, e);
            }
        }
    }

    private Topic addTopic(long id, long forum, String type, String author, long time, int views, String block, String title) {
        Topic t = new Topic();
        t.id = id;
        t.forum = forum;
        t.type = type;
        t.author = author;
        t.time = time;
        t.views = views;
        t.block = block.equals("-") ? null : block;
        t.title = title;
        topics.put(id, t);
        return t;
    }

    private long time(String s) {
        if (s.startsWith("-")) {
            return started + l(s) * HOUR;
        }
        return LocalDateTime.parse(s, DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm"))
                .atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
    }

    private static long l(String s) {
        return Long.parseLong(s.trim());
    }

    // ---- HTTP ----

    private void handle(HttpExchange ex) throws IOException {
        try {
            URI uri = ex.getRequestURI();
            Map<String, List<String>> q = query(uri.getRawQuery());
            switch (uri.getPath()) {
                case "/forumslistapp.php" -> xml(ex, forumsList(q));
                case "/forumsapp.php" -> xml(ex, forumPage(q));
                case "/releasesapp.php" -> xml(ex, releases(q));
                case "/searchapp.php" -> xml(ex, search(q));
                case "/topicapp.php" -> xml(ex, topic(q));
                case "/replyapp.php" -> xml(ex, replies(q));
                case "/loginapp.php" -> xml(ex, login(q));
                case "/filehosts.xml" -> fileHosts(ex);
                case "/files/AppVersionChecker.php" -> xml(ex, version());
                default -> binary(ex, uri.getPath());
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(ex, 500, null, null);
        } finally {
            ex.close();
        }
    }

    private static Map<String, List<String>> query(String raw) {
        Map<String, List<String>> q = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int i = pair.indexOf('=');
                String key = URLDecoder.decode(i < 0 ? pair : pair.substring(0, i), UTF_8);
                q.computeIfAbsent(key, k -> new ArrayList<>()).add(i < 0 ? "" : URLDecoder.decode(pair.substring(i + 1), UTF_8));
            }
        }
        return q;
    }

    private static String str(Map<String, List<String>> q, String key) {
        List<String> v = q.get(key);
        return v == null ? "" : v.get(0);
    }

    /** Read like PHP's intval: leading digits, else 0. */
    private static long num(String s) {
        // Only optional whitespace, a sign and at most 18 digits are read, so "12abc" gives 12 and
        // "abc" gives 0. PHP's intval reads "1e3" as 1000 and caps a 20-digit number at the
        // largest long, but this method gives 1 and the number formed by the first 18 digits.
        Matcher m = INT.matcher(s);
        return m.lookingAt() ? Long.parseLong(m.group().trim()) : 0;
    }

    private static long num(Map<String, List<String>> q, String key) {
        return num(str(q, key));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        if (type != null) {
            ex.getResponseHeaders().set("Content-Type", type);
        }
        ex.sendResponseHeaders(status, body == null ? -1 : body.length);
        if (body != null) {
            ex.getResponseBody().write(body);
        }
    }

    /** null: 404. */
    private static void xml(HttpExchange ex, String body) throws IOException {
        if (body == null) {
            send(ex, 404, null, null);
        } else {
            send(ex, 200, "text/xml; charset=UTF-8", ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + body + "\n").getBytes(UTF_8));
        }
    }

    private static StringBuilder el(StringBuilder sb, String name, Object value) {
        String s = String.valueOf(value).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
        return sb.append('<').append(name).append('>').append(s).append("</").append(name).append('>');
    }

    // ---- answers ----

    private String forumsList(Map<String, List<String>> q) {
        Forum forum = forums.get(num(q, "f"));
        if (forum == null) {
            return null;
        }
        StringBuilder sb = el(new StringBuilder("<forums>"), "name", forum.name());
        for (Forum f : forums.values()) {
            if (f.parent() == forum.id()) {
                sb.append("\n<forumentry>");
                el(sb, "title", f.name());
                el(sb, "description", f.description());
                el(sb, "link", "./viewforum.php?f=" + f.id());
                el(sb, "topicid", f.id()).append("</forumentry>");
            }
        }
        return sb.append("\n</forums>").toString();
    }

    private String forumPage(Map<String, List<String>> q) {
        Forum forum = forums.get(num(q, "f"));
        if (forum == null) {
            return null;
        }
        // announcements, then stickies, then the rest in the order asked for
        Comparator<Topic> order = Comparator.<Topic>comparingInt(t -> t.type.equals("announcement") ? 0 : t.type.equals("sticky") ? 1 : 2)
                .thenComparing(order(str(q, "sk"), str(q, "sd")));
        List<Topic> list = topics.values().stream().filter(t -> t.forum == forum.id()).sorted(order).toList();
        return page(forum.name(), list, num(q, "start"));
    }

    private String releases(Map<String, List<String>> q) {
        String block = str(q, "block");
        List<Topic> list = topics.values().stream().filter(t -> block.equals(t.block)).sorted(order("t", "d")).toList();
        return list.isEmpty() ? null : page(block, list, num(q, "start"));
    }

    private String search(Map<String, List<String>> q) {
        List<String> words = Arrays.stream(str(q, "keywords").toLowerCase(Locale.ROOT).split("\\s+")).filter(w -> !w.isEmpty()).toList();
        String author = str(q, "author");
        boolean any = str(q, "terms").equals("any");
        String within = str(q, "sf");
        long days = num(q, "t");
        long since = days > 0 ? System.currentTimeMillis() - days * 24 * HOUR : Long.MIN_VALUE;
        Set<Long> in = new HashSet<>(q.containsKey("fid[]") ? List.of() : forums.keySet());
        for (String fid : q.getOrDefault("fid[]", List.of())) {
            addForum(in, num(fid), num(q, "sc") == 1);
        }
        if (words.isEmpty() && author.isEmpty()) {
            return page("Search", List.of(), num(q, "start"));
        }
        List<Topic> list = topics.values().stream()
                .filter(t -> in.contains(t.forum) && t.time >= since)
                .filter(t -> author.isEmpty() || t.author.equalsIgnoreCase(author))
                .filter(t -> {
                    String text = text(t, within);
                    return any ? words.stream().anyMatch(text::contains) : words.stream().allMatch(text::contains);
                })
                .sorted(order(str(q, "sk"), str(q, "sd"))).toList();
        return page("Search", list, num(q, "start"));
    }

    private void addForum(Set<Long> ids, long id, boolean subForums) {
        ids.add(id);
        if (subForums) {
            forums.values().stream().filter(f -> f.parent() == id).forEach(f -> addForum(ids, f.id(), true));
        }
    }

    /** The searched text, lower case: titleonly, firstposts (the topic's own text), msgonly (and the replies) or all. */
    private static String text(Topic t, String within) {
        String first = String.join("\n", t.require, t.overview, t.info, t.desc);
        String posts = first + "\n" + t.replies.stream().map(r -> r[1]).collect(Collectors.joining("\n"));
        String text = switch (within) {
            case "titleonly" -> t.title;
            case "firstposts" -> first;
            case "msgonly" -> posts;
            default -> t.title + "\n" + posts;
        };
        return text.toLowerCase(Locale.ROOT);
    }

    /** sk: t time, a author, r replies, s/i title, v views, f forum name; sd a or d (default d). */
    private Comparator<Topic> order(String sk, String sd) {
        Comparator<Topic> c = switch (sk) {
            case "a" -> Comparator.comparing(t -> t.author.toLowerCase(Locale.ROOT));
            case "r" -> Comparator.comparingInt(t -> t.replies.size());
            case "s", "i" -> Comparator.comparing(t -> t.title.toLowerCase(Locale.ROOT));
            case "v" -> Comparator.comparingInt(t -> t.views);
            case "f" -> Comparator.comparing(t -> forums.containsKey(t.forum) ? forums.get(t.forum).name() : "");
            default -> Comparator.comparingLong(t -> t.time);
        };
        c = c.thenComparingLong(t -> t.time).thenComparingLong(t -> t.id);
        return sd.equals("a") ? c : c.reversed();
    }

    private static String page(String name, List<Topic> list, long start) {
        int n = list.size();
        start = Math.max(0, start);
        StringBuilder sb = el(new StringBuilder("<forum>"), "name", name);
        el(sb, "page", start / PAGE + 1);
        el(sb, "maxpage", Math.max(1, (n + PAGE - 1) / PAGE));
        el(sb, "nextpagestart", start + PAGE);
        el(sb, "topiccount", n);
        SimpleDateFormat posttime = new SimpleDateFormat("EEE MMM dd, yyyy h:mm a", Locale.US);
        for (Topic t : list.subList((int) Math.min(start, n), (int) Math.min(start + PAGE, n))) {
            sb.append("\n<entry>");
            el(sb, "type", t.type);
            el(sb, "posttime", posttime.format(new Date(t.time)));
            el(sb, "title", t.title);
            el(sb, "link", "./viewtopic.php?f=" + t.forum + "&t=" + t.id);
            el(sb, "topicid", t.id);
            el(sb, "author", t.author);
            el(sb, "views", t.views).append("</entry>");
        }
        return sb.append("\n</forum>").toString();
    }

    private String topic(Map<String, List<String>> q) {
        Topic t = topics.get(num(q, "t"));
        if (t == null) {
            return null;
        }
        StringBuilder sb = el(new StringBuilder("<topic>"), "app", t.title);
        el(sb, "author", t.author);
        el(sb, "require", "Requirements: " + t.require);
        el(sb, "overview", "Overview: " + t.overview);
        t.images.forEach(i -> el(sb, "image", i));
        el(sb, "info", t.info);
        el(sb, "downloadDescription", t.desc);
        for (String[] d : t.downloads) {
            el(el(sb.append("<download>"), "name", d[0]), "link", d[1]).append("</download>");
        }
        return sb.append("</topic>").toString();
    }

    private String replies(Map<String, List<String>> q) {
        Topic t = topics.get(num(q, "t"));
        if (t == null) {
            return null;
        }
        int n = t.replies.size();
        long start = Math.max(0, num(q, "start"));
        StringBuilder sb = el(new StringBuilder("<replies>"), "page", start / REPLY_PAGE + 1);
        el(sb, "maxpage", Math.max(1, (n + REPLY_PAGE - 1) / REPLY_PAGE));
        el(sb, "nextpagestart", start + REPLY_PAGE);
        el(sb, "replycount", n);
        for (String[] r : t.replies.subList((int) Math.min(start, n), (int) Math.min(start + REPLY_PAGE, n))) {
            el(el(sb.append("\n<reply>"), "author", r[0]), "message", r[1]).append("</reply>");
        }
        return sb.append("\n</replies>").toString();
    }

    /** username and password log in; session and user check a session. */
    private String login(Map<String, List<String>> q) {
        if (q.containsKey("username")) {
            for (User u : users) {
                if (u.name().equalsIgnoreCase(str(q, "username")) && u.password().equals(str(q, "password"))) {
                    String session = UUID.randomUUID().toString().replace("-", "");
                    sessions.put(session, u.id());
                    return loggedIn(session, u.id());
                }
            }
            return el(new StringBuilder("<login><success>0</success>"), "error", "Invalid username or password") + "</login>";
        }
        String session = str(q, "session");
        Integer user = sessions.get(session);
        if (user != null && user == num(q, "user")) {
            return loggedIn(session, user);
        }
        return el(new StringBuilder("<login><success>0</success>"), "error", "Invalid session") + "</login>";
    }

    private static String loggedIn(String session, int user) {
        return el(el(new StringBuilder("<login><success>1</success>"), "session", session), "user", user) + "</login>";
    }

    private void fileHosts(HttpExchange ex) throws IOException {
        DateTimeFormatter http = DateTimeFormatter.RFC_1123_DATE_TIME;
        ex.getResponseHeaders().set("Last-Modified", http.format(Instant.ofEpochMilli(lastModified).atOffset(ZoneOffset.UTC)));
        String since = ex.getRequestHeaders().getFirst("If-Modified-Since");
        try {
            if (since != null && Instant.from(http.parse(since)).toEpochMilli() >= lastModified) {
                send(ex, 304, null, null);
                return;
            }
        } catch (RuntimeException e) {
            // an unreadable date: answer in full
        }
        StringBuilder sb = new StringBuilder("<supported-filehosts>");
        hosts.forEach(h -> sb.append("\n<host url=\"").append(h.replace("&", "&amp;").replace("\"", "&quot;")).append("\"/>"));
        xml(ex, sb.append("\n</supported-filehosts>").toString());
    }

    private String version() {
        if (version == null) {
            return "<version><error>No version available</error></version>";
        }
        return el(el(new StringBuilder("<version>"), "version", version), "url", versionUrl) + "</version>";
    }

    // ---- images and files, made at request time ----

    private void binary(HttpExchange ex, String path) throws IOException {
        Long topic = images.get(path);
        String name = path.substring(path.lastIndexOf('/') + 1);
        if (topic != null) {
            send(ex, 200, "image/png", png(topic));
        } else if (files.contains(path)) {
            boolean zip = name.endsWith(".zip");
            String apk = zip ? name.substring(0, name.length() - 4) + ".apk" : name;
            send(ex, 200, zip ? "application/zip" : "application/vnd.android.package-archive", zip ? zip(Map.of(apk, apk(apk))) : apk(apk));
        } else {
            send(ex, 404, null, null);
        }
    }

    /** 160x120, one solid colour per topic. */
    private static byte[] png(long topic) throws IOException {
        int[] pixels = new int[160 * 120];
        Arrays.fill(pixels, Color.HSBtoRGB(topic * 0.618034f % 1, 0.6f, 0.9f));
        BufferedImage image = new BufferedImage(160, 120, BufferedImage.TYPE_INT_RGB);
        image.setRGB(0, 0, 160, 120, pixels, 0, 160);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    /** A minimal apk: a zip with a dummy manifest and 32 KB of payload. */
    private static byte[] apk(String name) throws IOException {
        byte[] payload = new byte[32 * 1024];
        new Random(name.hashCode()).nextBytes(payload);
        return zip(Map.of("AndroidManifest.xml", ("dummy manifest of " + name).getBytes(UTF_8), "assets/payload.bin", payload));
    }

    private static byte[] zip(Map<String, byte[]> entries) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            for (Map.Entry<String, byte[]> e : entries.entrySet()) {
                zip.putNextEntry(new ZipEntry(e.getKey()));
                zip.write(e.getValue());
                zip.closeEntry();
            }
        }
        return out.toByteArray();
    }
}
