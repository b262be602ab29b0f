/*
 * Stand-in for the app's server script app.php (PROJECT.md "Outside code"): a small HTTP server
 * on 127.0.0.1 that answers the app from a content folder holding the app package's current
 * files. Sync check (no action): XML <response> nop|full|incremental with a zip built from
 * the folder (real size, SHA-1 and expand size; AES/CTR-encrypted when a secret is set), served at
 * /zip/<name>; action=file: one package file; action=servercall: the replies the host registered;
 * action=crashlog; action=fcm (share|activate|deactivate|check, push state kept per token); other
 * GET paths: files of the download folder. Every request is recorded for the host and the tests.
 * HTTP/1.1 over plain sockets rather than com.sun.net.httpserver, which sends header names as
 * "Set-cookie": the app looks up "Set-Cookie" in the case-sensitive map of the JVM's
 * HttpURLConnection, so the names must go out as written.
 */
package appserver;

import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.*;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.concurrent.*;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.*;
import java.util.stream.Collectors;
import java.util.zip.*;

import javax.crypto.Cipher;
import javax.crypto.spec.*;

public class AppServer {
    /** info.xml: serverprotocol "http://", servername getServerName(), serverpath, serverfile. */
    public static final String APP_PATH = "/app/", APP_FILE = "app.php";
    /** com.synoza.util.AppConstants.CRYPTO_IV, copied: AppConstants touches Android at class-init. */
    static final String CRYPTO_IV = "jKJkljdaLKJAdkla";
    static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("yyyyMMddHHmmss").withZone(ZoneOffset.UTC);

    /** One request as it came. kind: sync, file, servercall, crashlog, fcm (the action), zip, download. */
    public static class Request {
        public String method, path, kind;
        /** form: the form-encoded body, or the text parts of a multipart body; files: its file parts. */
        public final Map<String, String> query = new LinkedHashMap<>(), form = new LinkedHashMap<>();
        public final Map<String, byte[]> files = new LinkedHashMap<>();
        /** By name, case-insensitive; a Cookie header would be here (the app's connections send none). */
        public final Map<String, List<String>> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        /** The nonce the client sent; valid when this server issued it and it was not used before. */
        public String nonce;
        public boolean nonceValid;

        public String param(String name) {
            return form.containsKey(name) ? form.get(name) : query.get(name);
        }

        public String header(String name) {
            return headers.containsKey(name) ? headers.get(name).get(0) : null;
        }
    }

    /** A servercall reply, as the page's own server would give it. */
    public static class Reply {
        public int status = 200;
        public String contentType;
        public byte[] body = new byte[0];
        /** Answer with the sync reply computed from the content (the request's lsync/lfsync/uuid). */
        public boolean sync;
        public final List<String[]> headers = new ArrayList<>();

        /** E.g. of(200, "application/json", json), of(200, "application/javascript", js). */
        public static Reply of(int status, String contentType, String body) {
            return of(status, contentType, utf8(body));
        }

        public static Reply of(int status, String contentType, byte[] body) {
            Reply r = new Reply();
            r.status = status;
            r.contentType = contentType;
            r.body = body;
            return r;
        }

        public static Reply sync() {
            Reply r = new Reply();
            r.sync = true;
            return r;
        }

        /** A download: Content-Disposition with the name (a ".zip" name is unpacked by the app). */
        public static Reply file(String fileName, byte[] data) {
            String type = URLConnection.guessContentTypeFromName(fileName);
            return of(200, type != null ? type : "application/octet-stream", data)
                    .header("Content-Disposition", "attachment; filename=" + fileName);
        }

        public Reply header(String name, String value) {
            headers.add(new String[]{name, value});
            return this;
        }

        /** Set-Cookie name=value (URL-encoded); the app reads "message", "script" and "nonces". */
        public Reply cookie(String name, String value) {
            return header("Set-Cookie", name + "=" + enc(value) + "; path=/");
        }

        public Reply redirect(String location) {
            status = 302;
            return header("Location", location);
        }
    }

    private final File contentDir;
    private ServerSocket server;
    private ExecutorService executor;

    /*
     * Options, read at each request. date / full: version (yyyyMMddHHmmss, UTC) of the latest and
     * of the latest full package, both now at the start. landingPage, script, force and secret
     * (16, 24 or 32 bytes; the zip is then encrypted) go into full/incremental replies.
     * corruptSha1: a wrong SHA-1 is advertised. error: sync replies carry only <error>. nonceBatch
     * > 0: every reply sets the cookie nonces=<that many fresh nonces>. downloadDir: other GET
     * paths (syncFile), the content folder when null. lazyFiles: left out of the zips, served by
     * action=file. serverCalls: servercall replies by params value, key null for any other.
     */
    public volatile String date, full, landingPage, script, secret, error;
    public volatile boolean force, corruptSha1;
    public volatile int nonceBatch;
    public volatile File downloadDir;
    public final Set<String> lazyFiles = ConcurrentHashMap.newKeySet();
    public final Map<String, Reply> serverCalls = Collections.synchronizedMap(new HashMap<>());
    public final Map<String, Boolean> pushState = new ConcurrentHashMap<>();
    public final List<Request> requests = new CopyOnWriteArrayList<>();

    private final Map<String, byte[]> zips = new ConcurrentHashMap<>();
    private final Set<String> issuedNonces = ConcurrentHashMap.newKeySet();
    private final AtomicInteger zipCounter = new AtomicInteger();
    private final SecureRandom random = new SecureRandom();

    public AppServer(File contentDir) {
        this.contentDir = contentDir;
        this.date = this.full = STAMP.format(Instant.now());
    }

    /** port 0: any free port. */
    public void start(int port) throws IOException {
        server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        executor = Executors.newCachedThreadPool(task -> {
            Thread thread = new Thread(task, "appserver");
            thread.setDaemon(true);
            return thread;
        });
        executor.execute(() -> {
            while (!server.isClosed()) {
                try {
                    Socket socket = server.accept();
                    executor.execute(() -> handle(socket));
                } catch (IOException e) {
                    // closed by stop()
                }
            }
        });
    }

    public void stop() throws IOException {
        server.close();
        executor.shutdownNow();
    }

    public int getPort() {
        return server.getLocalPort();
    }

    public String getServerName() {
        return "127.0.0.1:" + getPort();
    }

    public String getAppUrl() {
        return "http://" + getServerName() + APP_PATH + APP_FILE;
    }

    public List<Request> getRequests(String kind) {
        return requests.stream().filter(r -> kind.equals(r.kind)).collect(Collectors.toList());
    }

    private void handle(Socket socket) {
        try (socket) {
            InputStream in = new BufferedInputStream(socket.getInputStream());
            OutputStream out = socket.getOutputStream();
            Reply reply;
            try {
                reply = reply(parse(in));
            } catch (Exception e) {
                e.printStackTrace();
                reply = Reply.of(500, "text/plain", e.toString());
            }
            StringBuilder head = new StringBuilder("HTTP/1.1 " + reply.status + (reply.status < 400 ? " OK" : " Error") + "\r\n");
            if (reply.contentType != null) head.append("Content-Type: ").append(reply.contentType).append("\r\n");
            for (String[] h : reply.headers) head.append(h[0]).append(": ").append(h[1]).append("\r\n");
            head.append("Content-Length: ").append(reply.body.length).append("\r\nConnection: close\r\n\r\n");
            out.write(head.toString().getBytes(StandardCharsets.UTF_8));
            out.write(reply.body);
            out.flush();
        } catch (IOException e) {
            // the client went away
        }
    }

    private Reply reply(Request r) throws Exception {
        requests.add(r);
        if (r.nonce != null) r.nonceValid = issuedNonces.remove(r.nonce);
        Reply reply = switch (r.kind) {
            case "sync" -> syncReply(r);
            case "zip" -> zips.containsKey(r.path.substring(5))
                    ? Reply.of(200, "application/zip", zips.get(r.path.substring(5))) : notFound();
            case "file" -> fileReply(r);
            case "servercall" -> {
                String params = r.param("params");
                Reply found = serverCalls.containsKey(params) ? serverCalls.get(params) : serverCalls.get(null);
                if (found == null || !found.sync) yield found == null ? notFound() : found;
                Reply sync = syncReply(r);
                sync.status = found.status;
                sync.headers.addAll(found.headers);
                yield sync;
            }
            case "crashlog" -> Reply.of(200, "text/plain", "OK");
            case "fcm" -> Reply.of(200, "text/plain", fcm(r.param("method"), r.param("token")));
            case "download" -> {
                String rel = r.path.startsWith(APP_PATH) ? r.path.substring(APP_PATH.length()) : r.path.substring(1);
                File f = inside(downloadDir != null ? downloadDir : contentDir, rel);
                yield f == null || !f.isFile() ? notFound() : Reply.file(f.getName(), Files.readAllBytes(f.toPath()));
            }
            default -> Reply.of(400, "text/plain", "unknown action " + r.kind);
        };
        if (nonceBatch <= 0) return reply;
        // A copy, so that a registered reply does not collect nonce cookies.
        Reply withNonces = Reply.of(reply.status, reply.contentType, reply.body);
        withNonces.headers.addAll(reply.headers);
        return withNonces.header("Set-Cookie", "nonces=" + enc(newNonces()) + "; path=/");
    }

    private Request parse(InputStream in) throws IOException {
        Request r = new Request();
        String[] line = readLine(in).split(" ");
        URI uri = URI.create(line[1]);
        r.method = line[0];
        r.path = uri.getPath();
        for (String h = readLine(in); !h.isEmpty(); h = readLine(in)) {
            int colon = h.indexOf(':');
            r.headers.computeIfAbsent(h.substring(0, colon).trim(), k -> new ArrayList<>()).add(h.substring(colon + 1).trim());
        }
        decodePairs(uri.getRawQuery(), r.query);
        String length = r.header("Content-Length"), type = r.header("Content-Type");
        byte[] body = in.readNBytes(length == null ? 0 : Integer.parseInt(length));
        if (type != null && type.startsWith("multipart/form-data")) {
            parseMultipart(body, type, r);
        } else {
            decodePairs(new String(body, StandardCharsets.UTF_8), r.form);
        }
        r.nonce = r.param("nonce");
        if (r.path.startsWith("/zip/")) r.kind = "zip";
        else if (r.path.endsWith(".php")) r.kind = r.param("action") != null ? r.param("action") : "sync";
        else r.kind = "download";
        return r;
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int c = in.read(); c != -1 && c != '\n'; c = in.read()) {
            if (c != '\r') line.write(c);
        }
        return line.toString(StandardCharsets.ISO_8859_1);
    }

    private Reply syncReply(Request r) throws Exception {
        String date = this.date, full = this.full, lsync = r.param("lsync"), uuid = r.param("uuid");
        if (uuid == null || uuid.isEmpty()) uuid = UUID.randomUUID().toString();
        StringBuilder x = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<response>");
        if (error != null) {
            element(x, "error", error);
            return Reply.of(200, "text/xml; charset=utf-8", x.append("</response>").toString());
        }
        if (date.equals(lsync)) {
            element(x, "type", "nop");
        } else {
            // Incremental only for a client on the current full package with a readable date.
            Long since = full.equals(r.param("lfsync")) ? parseStamp(lsync) : null;
            String type = since == null ? "full" : "incremental";
            Map<String, byte[]> entries = new LinkedHashMap<>();
            List<String> all = listContent();
            for (String n : all) {
                File f = new File(contentDir, n);
                if (lazyFiles.contains(n) || (since != null && !n.equals("info.xml") && f.lastModified() <= since)) continue;
                byte[] b = Files.readAllBytes(f.toPath());
                if (n.equals("info.xml")) {
                    // The package's info.xml tells the app its new version and keeps its uuid.
                    String xml = setElement(new String(b, StandardCharsets.UTF_8), "date", date);
                    b = utf8(setElement(setElement(xml, "full", full), "uuid", uuid));
                }
                entries.put(n, b);
            }
            // The app drops its files.txt before unpacking: it always goes along (made when missing).
            if (!all.contains("files.txt")) {
                all.add("files.txt");
                entries.put("files.txt", utf8(String.join("\n", all) + "\n"));
            } else if (!entries.containsKey("files.txt")) {
                entries.put("files.txt", Files.readAllBytes(new File(contentDir, "files.txt").toPath()));
            }
            long expand = entries.values().stream().mapToLong(b -> b.length).sum();
            byte[] zip = zip(entries);
            String secret = this.secret;
            if (secret != null) {
                Cipher c = Cipher.getInstance("AES/CTR/NoPadding");
                c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(utf8(secret), "AES"), new IvParameterSpec(utf8(CRYPTO_IV)));
                zip = c.doFinal(zip);
            }
            String zipName = type + "-" + date + "-" + zipCounter.incrementAndGet() + ".zip";
            zips.put(zipName, zip);
            String sha1 = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1").digest(zip));
            if (corruptSha1) sha1 = (sha1.charAt(0) == '0' ? "1" : "0") + sha1.substring(1);
            String url = "http://" + getServerName() + "/zip/" + zipName;
            element(x, "type", type, "url", url, "path", url, "size", String.valueOf(zip.length), "sha1", sha1,
                    "expandsize", String.valueOf(expand), "landingpage", landingPage, "script", script,
                    "force", force ? "Y" : null, "secret", secret);
        }
        element(x, "date", date, "full", full, "uuid", uuid, "app", r.param("app"));
        return Reply.of(200, "text/xml; charset=utf-8", x.append("</response>").toString());
    }

    private Reply fileReply(Request r) throws IOException {
        String name = r.param("name"), n = name != null ? name : r.param("id");
        File f = n == null ? null : inside(contentDir, n);
        if (f == null || !f.isFile()) return notFound();
        byte[] data = Files.readAllBytes(f.toPath());
        // The app writes a plain file straight into its files dir, so a file in a subfolder goes
        // as a zip holding its path, which the app unpacks there (by id: raw, for the image view).
        if (name != null && n.contains("/")) return Reply.file(n.replace('/', '_') + ".zip", zip(Map.of(n, data)));
        return Reply.file(f.getName(), data);
    }

    private String fcm(String method, String token) {
        if (method == null || token == null || token.isEmpty()) return "error";
        if (method.equals("check")) return Boolean.TRUE.equals(pushState.get(token)) ? "Y" : "N";
        if (method.equals("share")) pushState.putIfAbsent(token, true);
        else if (method.equals("activate") || method.equals("deactivate")) pushState.put(token, method.equals("activate"));
        else return "error";
        return "success";
    }

    private String newNonces() {
        List<String> list = random.longs(nonceBatch, 0, Long.MAX_VALUE).mapToObj(Long::toHexString)
                .collect(Collectors.toList());
        issuedNonces.addAll(list);
        return String.join(";", list);
    }

    private List<String> listContent() throws IOException {
        try (var walk = Files.walk(contentDir.toPath())) {
            return walk.filter(Files::isRegularFile).sorted()
                    .map(p -> contentDir.toPath().relativize(p).toString().replace(File.separatorChar, '/'))
                    .collect(Collectors.toCollection(ArrayList::new));
        }
    }

    private static File inside(File dir, String rel) throws IOException {
        File f = new File(dir, rel);
        return f.getCanonicalPath().startsWith(dir.getCanonicalPath() + File.separator) ? f : null;
    }

    private static void parseMultipart(byte[] body, String type, Request r) {
        int b = type.indexOf("boundary=");
        if (b < 0) return;
        String boundary = "--" + type.substring(b + 9).split(";")[0].trim();
        for (String part : new String(body, StandardCharsets.ISO_8859_1).split(Pattern.quote(boundary))) {
            int h = part.indexOf("\r\n\r\n");
            if (h < 0) continue;
            String head = part.substring(0, h), content = part.substring(h + 4);
            if (content.endsWith("\r\n")) content = content.substring(0, content.length() - 2);
            byte[] bytes = content.getBytes(StandardCharsets.ISO_8859_1);
            String name = attribute(head, "name"), file = attribute(head, "filename");
            if (file != null) r.files.put(file, bytes);
            else if (name != null) r.form.put(name, new String(bytes, StandardCharsets.UTF_8));
        }
    }

    private static String attribute(String head, String key) {
        Matcher m = Pattern.compile("[; ]" + key + "=\"([^\"]*)\"").matcher(head);
        return m.find() ? m.group(1) : null;
    }

    private static void decodePairs(String s, Map<String, String> into) {
        if (s == null || s.isEmpty()) return;
        for (String pair : s.split("&")) {
            int eq = pair.indexOf('=');
            into.put(dec(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : dec(pair.substring(eq + 1)));
        }
    }

    private static String setElement(String xml, String tag, String value) {
        String v = "<" + tag + ">" + esc(value) + "</" + tag + ">";
        Matcher m = Pattern.compile("<" + tag + "\\s*/>|<" + tag + ">[^<]*</" + tag + ">").matcher(xml);
        if (m.find()) return xml.substring(0, m.start()) + v + xml.substring(m.end());
        int end = xml.lastIndexOf("</info>");
        return end < 0 ? xml : xml.substring(0, end) + v + xml.substring(end);
    }

    /** Appends <tag>value</tag> for each tag, value pair whose value is set. */
    private static void element(StringBuilder x, String... tagsAndValues) {
        for (int i = 0; i < tagsAndValues.length; i += 2) {
            String tag = tagsAndValues[i], value = tagsAndValues[i + 1];
            if (value != null) x.append('<').append(tag).append('>').append(esc(value)).append("</").append(tag).append('>');
        }
    }

    private static Long parseStamp(String stamp) {
        try {
            return LocalDateTime.parse(stamp, STAMP).toInstant(ZoneOffset.UTC).toEpochMilli();
        } catch (Exception e) {
            return null;
        }
    }

    private static byte[] zip(Map<String, byte[]> entries) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try (ZipOutputStream zos = new ZipOutputStream(bos)) {
            for (Map.Entry<String, byte[]> e : entries.entrySet()) {
                zos.putNextEntry(new ZipEntry(e.getKey()));
                zos.write(e.getValue());
                zos.closeEntry();
            }
        }
        return bos.toByteArray();
    }

    private static Reply notFound() {
        return Reply.of(404, "text/plain", "not found");
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static byte[] utf8(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    private static String enc(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

    private static String dec(String s) {
        return URLDecoder.decode(s, StandardCharsets.UTF_8);
    }
}
