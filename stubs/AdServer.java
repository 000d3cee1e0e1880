/*
 * Stand-in for the SDK's ad server, written from the SDK's own requests; it is not the real server.
 * Plain JDK: java stubs/AdServer.java [port] (default 8080), run from the repository's root.
 *
 * GET /v1/ad?slot=...   200 with one creative for a slot in the inventory below, 204 for any other
 * GET /v1/config        {"serve": [this server's origin]}
 * GET /imp?r=..., /miss?r=...&reason=...   answered, and printed one line each
 * GET /click?c=...      a small landing page
 * GET /img/NAME.png     a solid-colour PNG, one colour per creative
 * GET /video/clip.mp4   stubs/clip.mp4, a short solid-colour placeholder clip
 * GET /playable/ID.html a small page with a link to the click URL and a syrivik://close link
 * URLs in the ad answer are relative, so the SDK resolves them against the host that answered.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

import javax.imageio.ImageIO;

public class AdServer {

    /** One creative of the inventory; video, icon and playable are optional. */
    record Creative(String id, String format, String title, String description, String button,
            int color, boolean video, boolean icon, boolean playable) {}

    static final Map<String, Creative> INVENTORY = Map.of(
            "interstitial", new Creative("c-inter", "interstitial", "Harbour Hotel",
                    "Sea view rooms this weekend", "Book now", 0x1E88E5, false, false, false),
            "interstitial-video", new Creative("c-inter-video", "interstitial", "Trail Shoes",
                    "Grip for every path", "Shop", 0x43A047, true, false, false),
            "playable", new Creative("c-playable", "playable", "Block Puzzle",
                    "Try a level", "Install", 0x8E24AA, false, false, true),
            "native", new Creative("c-native", "native", "Night Owl Coffee",
                    "Fresh beans delivered", "Order", 0x6D4C41, false, true, false),
            "native-video", new Creative("c-native-video", "native_video", "City Bikes",
                    "Ride across town", "Ride", 0xFB8C00, true, false, false),
            "vertical-video", new Creative("c-vertical", "vertical_video", "Dance Class",
                    "First lesson free", "Join", 0xE53935, true, true, false));

    static final AtomicLong NEXT_REQUEST = new AtomicLong(1);
    /** Request id to creative id, so impressions and misses can be told apart. */
    static final Map<String, String> SERVED = new ConcurrentHashMap<>();

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setExecutor(Executors.newFixedThreadPool(8));
        server.createContext("/", AdServer::handle);
        server.start();
        System.out.println("ad server stand-in on port " + port);
    }

    static void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        Map<String, String> query = query(ex.getRequestURI().getRawQuery());
        try {
            if (path.equals("/v1/ad")) {
                Creative c = INVENTORY.get(query.getOrDefault("slot", ""));
                if (c == null) send(ex, 204, null, null);
                else send(ex, 200, "application/json", ad(c).getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/v1/config")) {
                String origin = "http://" + ex.getRequestHeaders().getFirst("Host");
                send(ex, 200, "application/json", ("{\"serve\":[\"" + origin + "\"]}").getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/imp") || path.equals("/miss")) {
                String r = query.getOrDefault("r", "");
                System.out.println(path.equals("/imp")
                        ? "impression: request " + r + ", creative " + SERVED.get(r)
                        : "miss: request " + r + ", creative " + SERVED.get(r) + ", reason " + query.get("reason"));
                send(ex, 204, null, null);
            } else if (path.equals("/click")) {
                System.out.println("click: creative " + query.get("c"));
                send(ex, 200, "text/html", ("<!doctype html><title>Thanks</title><h1>Thanks for visiting</h1>"
                        + "<p>Landing page of creative " + query.get("c") + ".</p>").getBytes(StandardCharsets.UTF_8));
            } else if (path.startsWith("/img/") && path.endsWith(".png")) {
                Creative c = byId(path.substring(5, path.length() - 4).replace("-icon", ""));
                if (c == null) send(ex, 404, null, null);
                else send(ex, 200, "image/png", png(c.color(), path.contains("-icon") ? 96 : 640, path.contains("-icon") ? 96 : 360));
            } else if (path.equals("/video/clip.mp4")) {
                send(ex, 200, "video/mp4", Files.readAllBytes(Paths.get("stubs", "clip.mp4")));
            } else if (path.startsWith("/playable/") && path.endsWith(".html") && byId(path.substring(10, path.length() - 5)) != null) {
                String id = path.substring(10, path.length() - 5);
                send(ex, 200, "text/html", ("<!doctype html><body style='margin:0;background:#8E24AA;color:#fff;font:20px sans-serif'>"
                        + "<p style='padding:24px'>Tap the blocks to clear the row.</p>"
                        + "<p style='padding:24px'><a style='color:#fff' href='/click?c=" + id + "'>Play the full game</a></p>"
                        + "<p style='padding:24px'><a style='color:#fff' href='syrivik://close'>Close</a></p></body>")
                        .getBytes(StandardCharsets.UTF_8));
            } else {
                send(ex, 404, null, null);
            }
        } catch (RuntimeException e) {
            send(ex, 500, null, null);
        }
    }

    static String ad(Creative c) {
        String r = "req-" + NEXT_REQUEST.getAndIncrement();
        SERVED.put(r, c.id());
        StringBuilder creative = new StringBuilder()
                .append("{\"id\":\"").append(c.id()).append("\",\"format\":\"").append(c.format())
                .append("\",\"title\":\"").append(c.title()).append("\",\"description\":\"").append(c.description())
                .append("\",\"button_text\":\"").append(c.button()).append("\",\"image_url\":\"/img/").append(c.id())
                .append(".png\",\"click_url\":\"/click?c=").append(c.id()).append('"');
        if (c.video()) creative.append(",\"video_url\":\"/video/clip.mp4\"");
        if (c.icon()) creative.append(",\"icon_url\":\"/img/").append(c.id()).append("-icon.png\"");
        if (c.playable()) creative.append(",\"playable_url\":\"/playable/").append(c.id()).append(".html\"");
        return "{\"request_id\":\"" + r + "\",\"impression_url\":\"/imp?r=" + r + "\",\"miss_url\":\"/miss?r=" + r
                + "\",\"creative\":" + creative.append('}') + "}";
    }

    static Creative byId(String id) {
        for (Creative c : INVENTORY.values()) if (c.id().equals(id)) return c;
        return null;
    }

    static byte[] png(int rgb, int width, int height) throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics2D g = image.createGraphics();
        g.setColor(new Color(rgb));
        g.fillRect(0, 0, width, height);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    static Map<String, String> query(String raw) {
        Map<String, String> map = new HashMap<>();
        if (raw == null) return map;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) map.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                    URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return map;
    }

    static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        if (type != null) ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body == null ? -1 : body.length);
        if (body != null) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        }
        ex.close();
    }
}
