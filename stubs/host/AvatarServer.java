/*
 * Stand-in for the avatar server (the outside service that serves player faces): a small HTTP server
 * on 127.0.0.1 answering GET /avatar/<nick>/64 with a PNG made from the nick.
 */
package host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import javax.imageio.ImageIO;

public final class AvatarServer {

    private static final Map<String, AtomicInteger> REQUESTS = new ConcurrentHashMap<>();
    private static String baseUrl;

    private AvatarServer() {}

    /** How many times the face of this nick (in any case) was served. */
    public static int requests(String nick) {
        AtomicInteger count = REQUESTS.get(nick.toLowerCase(Locale.ROOT));
        return count == null ? 0 : count.get();
    }

    /** Starts the server once per JVM; returns its base address, ending in "/avatar/". */
    public static synchronized String start() {
        if (baseUrl != null) return baseUrl;
        try {
            HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/avatar/", AvatarServer::answer);
            server.start();
            baseUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/avatar/";
            return baseUrl;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static void answer(HttpExchange exchange) throws IOException {
        // The path is /avatar/<nick>/<size>.
        String[] parts = exchange.getRequestURI().getRawPath().split("/");
        if (!exchange.getRequestMethod().equals("GET") || parts.length != 4 || parts[2].isEmpty()) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        String nick = URLDecoder.decode(parts[2], StandardCharsets.UTF_8);
        byte[] png = face(nick);
        REQUESTS.computeIfAbsent(nick.toLowerCase(Locale.ROOT), key -> new AtomicInteger()).incrementAndGet();
        exchange.getResponseHeaders().set("Content-Type", "image/png");
        exchange.sendResponseHeaders(200, png.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(png);
        }
    }

    /** An 8x8 face whose pixel colours come from the nick's hash. */
    private static byte[] face(String nick) throws IOException {
        BufferedImage image = new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB);
        int seed = nick.toLowerCase(Locale.ROOT).hashCode();
        for (int y = 0; y < 8; y++) {
            for (int x = 0; x < 8; x++) {
                seed = seed * 1103515245 + 12345;
                image.setRGB(x, y, seed >>> 8);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }
}
