// A stand-in for the media server the app talks to, for runs and tests here: serves a media
// folder over HTTP (listings, files, thumbnails, lyrics, tokens, remote players) and answers
// SSDP M-SEARCH on UDP at the same host and port number. JDK only.
package mediaserver;

import com.sun.net.httpserver.*;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.*;
import java.io.*;
import java.net.*;
import java.nio.charset.*;
import java.nio.file.*;
import java.security.*;
import java.time.*;
import java.time.format.*;
import java.util.*;
import java.util.concurrent.*;
import javax.imageio.ImageIO;

public final class MediaServer {
    private static final String JSON = "application/json; charset=utf-8";
    private static final String TEXT = "text/plain; charset=utf-8";
    private static final DateTimeFormatter HTTP_DATE =
            DateTimeFormatter.ofPattern("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);

    private final Library lib;
    private final String host;
    private final int requestedPort;
    private volatile String name = "Mediastation stand-in";
    private volatile String user;
    private volatile String pass;
    private final Map<String, Player> players = new LinkedHashMap<>();
    private final Map<String, String> tokens = new ConcurrentHashMap<>(); // token -> relative path
    private final SecureRandom random = new SecureRandom();

    private HttpServer http;
    private DatagramSocket udp;
    private Thread ssdp;
    private ExecutorService pool;
    private int port;

    public MediaServer(File root, String host, int port) {
        if (!root.isDirectory()) throw new IllegalArgumentException("not a folder: " + root);
        this.lib = new Library(root);
        this.host = host;
        this.requestedPort = port;
    }

    public void setName(String friendlyName) { this.name = friendlyName; }

    public void setCredentials(String user, String pass) {
        this.user = user;
        this.pass = pass;
    }

    public synchronized void addPlayer(String uid, String name) {
        players.put(uid, new Player(uid, name));
    }

    public int getPort() { return port; }

    public synchronized void start() throws IOException {
        for (int attempt = 0; ; attempt++) {
            http = HttpServer.create(new InetSocketAddress(host, requestedPort), 0);
            port = http.getAddress().getPort();
            try {
                udp = new DatagramSocket(new InetSocketAddress(host, port));
                break;
            } catch (SocketException e) {
                http.stop(0);
                if (requestedPort != 0 || attempt == 20) throw new IOException("UDP port " + port + " busy", e);
            }
        }
        pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "mediaserver-http");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(pool);
        http.createContext("/", this::handle);
        http.start();
        ssdp = new Thread(this::ssdpLoop, "mediaserver-ssdp");
        ssdp.setDaemon(true);
        ssdp.start();
    }

    public synchronized void stop() {
        if (http == null) return;
        http.stop(0);
        udp.close();
        pool.shutdownNow(); // interrupts waiting long polls
        try {
            ssdp.join(1000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        http = null;
    }

    private synchronized List<Player> players() {
        return new ArrayList<>(players.values());
    }

    private synchronized Player player(String uid) {
        return uid == null ? null : players.get(uid);
    }

    private String udn() {
        return "uuid:" + UUID.nameUUIDFromBytes((name + ":" + port).getBytes(StandardCharsets.UTF_8));
    }

    // ---- SSDP ----

    private void ssdpLoop() {
        byte[] buf = new byte[4096];
        while (!udp.isClosed()) {
            try {
                DatagramPacket in = new DatagramPacket(buf, buf.length);
                udp.receive(in);
                String msg = new String(in.getData(), 0, in.getLength(), StandardCharsets.UTF_8);
                if (!msg.startsWith("M-SEARCH")) continue;
                byte[] out = ("HTTP/1.1 200 OK\r\nCACHE-CONTROL: max-age=1800\r\nEXT:\r\n"
                        + "LOCATION: http://" + host + ":" + port + "/description.xml\r\n"
                        + "ST: upnp:rootdevice\r\nUSN: " + udn() + "::upnp:rootdevice\r\n\r\n")
                        .getBytes(StandardCharsets.UTF_8);
                udp.send(new DatagramPacket(out, out.length, in.getSocketAddress()));
            } catch (IOException e) {
                if (udp.isClosed()) return;
            }
        }
    }

    // ---- HTTP ----

    private void handle(HttpExchange ex) {
        try {
            byte[] body = ex.getRequestBody().readAllBytes();
            String path = ex.getRequestURI().getRawPath();
            Map<String, String> q = form(ex.getRequestURI().getRawQuery());
            if (user != null && !path.equals("/description.xml") && !authorized(ex, path, q)) {
                ex.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"media\"");
                send(ex, 401, TEXT, "unauthorized");
                return;
            }
            boolean post = ex.getRequestMethod().equalsIgnoreCase("POST");
            if (path.equals("/player/command")) {
                if (!post) { send(ex, 405, TEXT, "POST only"); return; }
                q.putAll(form(new String(body, StandardCharsets.UTF_8)));
                command(ex, q);
                return;
            }
            if (post) { send(ex, 405, TEXT, "GET only"); return; }
            switch (path) {
                case "/" -> send(ex, 200, "text/html; charset=utf-8", "<html><body>" + xml(name) + "</body></html>");
                case "/description.xml" -> send(ex, 200, "text/xml; charset=utf-8", description());
                case "/browse", "/browse/" -> browse(ex, q.get("id"));
                case "/utils/lyrics/get" -> {
                    String text = Library.lyricsOf(lib.resolve(q.get("id")));
                    Object answer = text == null ? Json.obj("found", false) : Json.obj("found", true, "lyrics", text);
                    send(ex, 200, JSON, Json.write(answer));
                }
                case "/utils/is_remote_control_allowed" -> send(ex, 200, TEXT, players().isEmpty() ? "no" : "yes");
                case "/player/list" -> {
                    List<Object> out = new ArrayList<>();
                    for (Player p : players()) {
                        out.add(Json.obj("uid", p.uid, "name", p.name, "default", out.isEmpty()));
                    }
                    send(ex, 200, JSON, Json.write(out));
                }
                case "/player/status" -> status(ex, q);
                default -> {
                    if (path.startsWith("/file/")) file(ex, path.substring(5));
                    else if (path.startsWith("/thumb/")) thumb(ex, path.substring(6), q);
                    else if (path.startsWith("/token/")) token(ex, path.substring(6));
                    else send(ex, 404, TEXT, "not found");
                }
            }
        } catch (Exception e) {
            try {
                send(ex, 500, TEXT, String.valueOf(e));
            } catch (Exception ignored) {
                // headers already sent or connection gone
            }
        } finally {
            ex.close();
        }
    }

    private boolean authorized(HttpExchange ex, String path, Map<String, String> q) {
        String h = ex.getRequestHeaders().getFirst("Authorization");
        if (h != null && h.regionMatches(true, 0, "Basic ", 0, 6)) {
            try {
                String pair = new String(Base64.getDecoder().decode(h.substring(6).trim()), StandardCharsets.UTF_8);
                if (pair.equals(user + ":" + pass)) return true;
            } catch (IllegalArgumentException e) {
                // malformed header: not authorized
            }
        }
        if (path.startsWith("/file/") && q.get("token") != null) {
            File f = lib.fileAt(path.substring(5));
            return f != null && lib.rel(f).equals(tokens.get(q.get("token")));
        }
        return false;
    }

    private void browse(HttpExchange ex, String id) throws IOException {
        File f = lib.resolve(id);
        List<Map<String, Object>> items = f == null ? null : lib.list(f);
        if (items == null) send(ex, 404, TEXT, "unknown id");
        else send(ex, 200, JSON, Json.write(items));
    }

    private void file(HttpExchange ex, String rawPath) throws IOException {
        File f = lib.fileAt(rawPath);
        if (f == null) { send(ex, 404, TEXT, "not found"); return; }
        ex.getResponseHeaders().set("Content-Type", Library.mimeOf(f.getName()));
        ex.sendResponseHeaders(200, f.length() == 0 ? -1 : f.length());
        try (OutputStream out = ex.getResponseBody()) {
            Files.copy(f.toPath(), out);
        }
    }

    private void token(HttpExchange ex, String rawPath) throws IOException {
        File f = lib.fileAt(rawPath);
        if (f == null) { send(ex, 404, TEXT, "not found"); return; }
        byte[] b = new byte[16];
        random.nextBytes(b);
        String t = HexFormat.of().formatHex(b);
        tokens.put(t, lib.rel(f));
        send(ex, 200, TEXT, t);
    }

    private void thumb(HttpExchange ex, String rawPath, Map<String, String> q) throws IOException {
        File f = lib.fileAt(rawPath);
        BufferedImage img = f == null ? null : ImageIO.read(f);
        if (img == null) { send(ex, 404, TEXT, "no image"); return; }
        int w = img.getWidth(), h = img.getHeight();
        double scale = Double.MAX_VALUE;
        int maxW = positive(q.get("width")), maxH = positive(q.get("height"));
        if (maxW > 0) scale = Math.min(scale, (double) maxW / w);
        if (maxH > 0) scale = Math.min(scale, (double) maxH / h);
        if (scale == Double.MAX_VALUE) scale = 1;
        int tw = Math.max(1, (int) Math.round(w * scale)), th = Math.max(1, (int) Math.round(h * scale));
        BufferedImage out = new BufferedImage(tw, th, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = out.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.drawImage(img, 0, 0, tw, th, null);
        g.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(out, "png", png);
        ex.getResponseHeaders().set("Expires", HTTP_DATE.format(ZonedDateTime.now(ZoneOffset.UTC).plusDays(1)));
        send(ex, 200, "image/png", png.toByteArray());
    }

    private static int positive(String s) {
        try {
            return s == null ? 0 : Math.max(0, Integer.parseInt(s.trim()));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private void command(HttpExchange ex, Map<String, String> f) throws IOException {
        if (f.get("uid") == null) { send(ex, 400, TEXT, "uid missing"); return; }
        Player p = player(f.get("uid"));
        if (p == null) { send(ex, 404, TEXT, "unknown player"); return; }
        try {
            p.command(f);
        } catch (IllegalArgumentException e) {
            send(ex, 400, TEXT, e.getMessage());
            return;
        }
        send(ex, 200, TEXT, "ok");
    }

    private void status(HttpExchange ex, Map<String, String> q) throws IOException, InterruptedException {
        Player p = player(q.get("uid"));
        if (p == null) { send(ex, 404, TEXT, "unknown player"); return; }
        Long known = null;
        try {
            if (q.get("version") != null) known = Long.parseLong(q.get("version").trim());
        } catch (NumberFormatException e) {
            // answer at once
        }
        send(ex, 200, JSON, Json.write(p.status(known)));
    }

    private String description() {
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n"
                + "<root xmlns=\"urn:schemas-upnp-org:device-1-0\">"
                + "<specVersion><major>1</major><minor>0</minor></specVersion>"
                + "<device><deviceType>urn:schemas-upnp-org:device:MediaServer:1</deviceType>"
                + "<friendlyName>" + xml(name) + "</friendlyName><manufacturer>Mediastation</manufacturer>"
                + "<modelDescription>Mediastation UPnP server</modelDescription><modelName>stand-in</modelName>"
                + "<UDN>" + udn() + "</UDN><presentationURL>http://" + host + ":" + port + "/</presentationURL>"
                + "</device></root>\n";
    }

    private static String xml(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static Map<String, String> form(String raw) {
        Map<String, String> m = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) return m;
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            try {
                m.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
            } catch (IllegalArgumentException e) {
                // skip a malformed pair
            }
        }
        return m;
    }

    private static void send(HttpExchange ex, int code, String type, String text) throws IOException {
        send(ex, code, type, text.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        }
    }

    // ---- command line ----

    public static void main(String[] args) throws IOException {
        Map<String, String> opt = new HashMap<>();
        List<String> players = new ArrayList<>();
        for (int i = 0; i < args.length; i += 2) {
            if (!OPTIONS.contains(args[i])) usage("unknown option " + args[i]);
            if (i + 1 == args.length) usage("missing value for " + args[i]);
            if (args[i].equals("--player")) players.add(args[i + 1]); else opt.put(args[i], args[i + 1]);
        }
        if (!opt.containsKey("--root")) usage("--root is required");
        if (opt.containsKey("--user") != opt.containsKey("--pass")) usage("--user and --pass go together");
        MediaServer s = new MediaServer(new File(opt.get("--root")), opt.getOrDefault("--host", "127.0.0.1"),
                Integer.parseInt(opt.getOrDefault("--port", "0")));
        if (opt.containsKey("--name")) s.setName(opt.get("--name"));
        if (opt.containsKey("--user")) s.setCredentials(opt.get("--user"), opt.get("--pass"));
        for (String p : players) {
            if (p.indexOf('=') <= 0) usage("--player wants uid=name");
            s.addPlayer(p.substring(0, p.indexOf('=')), p.substring(p.indexOf('=') + 1));
        }
        s.start();
        System.out.println(s.getPort()); // runs until killed (the HTTP dispatcher thread is not a daemon)
    }

    private static final List<String> OPTIONS =
            List.of("--root", "--port", "--host", "--user", "--pass", "--name", "--player");

    private static void usage(String why) {
        System.err.println(why + "\nusage: MediaServer --root DIR [--port N] [--host H] [--user U --pass P]"
                + " [--name NAME] [--player uid=name]...");
        System.exit(2);
    }
}
