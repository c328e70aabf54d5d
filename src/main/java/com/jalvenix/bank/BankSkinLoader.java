/*
 * Downloads player head images by nickname on a two-thread daemon pool and registers each one as a
 * dynamic texture, caching its Identifier under the lower-cased nick. Callers poll getCachedSkin,
 * which returns null until registration has finished. loadSkin skips keys that are already cached
 * or marked in IN_FLIGHT. The image is decoded on the worker, while upload and registration are
 * handed to the client thread. Failures are swallowed and leave no cache entry, so a later
 * loadSkin call tries again.
 */
package com.jalvenix.bank;

import com.mojang.blaze3d.platform.NativeImage;

import java.io.ByteArrayInputStream;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.Identifier;

public final class BankSkinLoader {

    private static final HttpClient HTTP = HttpClient.newBuilder()
            .version(HttpClient.Version.HTTP_1_1)
            .build();

    /**
     * Filled only from the client-thread task, after the texture has been uploaded and registered.
     */
    private static final Map<String, Identifier> CACHE = new ConcurrentHashMap<>();

    /**
     * Marks keys whose download is queued or running. The finally block clears the mark on every
     * exit path, including the early returns.
     */
    private static final Map<String, Boolean> IN_FLIGHT = new ConcurrentHashMap<>();

    private static final ExecutorService EXECUTOR = Executors.newFixedThreadPool(2, r -> {
        Thread t = new Thread(r, "CarmonaSkinLoader");
        t.setDaemon(true);
        return t;
    });

    private BankSkinLoader() {}

    public static Identifier getCachedSkin(String nick) {
        if (nick == null || nick.isBlank()) return null;
        return CACHE.get(nick.toLowerCase(Locale.ROOT));
    }

    public static void loadSkin(String nick) {
        if (nick == null || nick.isBlank()) return;
        final String key = nick.toLowerCase(Locale.ROOT);
        if (CACHE.containsKey(key) || IN_FLIGHT.containsKey(key)) return;

        IN_FLIGHT.put(key, Boolean.TRUE);
        EXECUTOR.submit(() -> {
            try {

                // URLEncoder produces form encoding, where a space becomes "+", so it is turned
                // into %20 for use in a URL path. The original casing of the nick is sent, not the
                // lower-cased key.
                String encodedNick = URLEncoder.encode(nick, StandardCharsets.UTF_8)
                        .replace("+", "%20");
                String baseUrl = BankEnv.get("CARMONA_SKIN_URL");
                String skinUrl = (baseUrl != null ? baseUrl : "https://mc-heads.net/avatar/") + encodedNick + "/64";

                byte[] data = downloadTexture(skinUrl);
                // Bodies under 100 bytes are treated as a failed fetch, and nothing is cached.
                if (data == null || data.length < 100) return;

                NativeImage img = NativeImage.read(new ByteArrayInputStream(data));
                if (img == null) return;

                final String texName = "carmona_head_" + key;
                final Identifier texId = Identifier.fromNamespaceAndPath("carmona", "head_" + key);

                // Texture upload must happen on the render thread.
                Minecraft.getInstance().execute(() -> {
                    try {
                        DynamicTexture dyn = new DynamicTexture(() -> texName, img);
                        dyn.upload();
                        Minecraft.getInstance().getTextureManager().register(texId, dyn);
                        CACHE.put(key, texId);
                    } catch (Exception ignored) {}
                });

            } catch (Exception ignored) {
            } finally {
                IN_FLIGHT.remove(key);
            }
        });
    }

    /**
     * Any status other than 200 returns null. Network and interrupt errors propagate to the catch
     * in loadSkin.
     */
    private static byte[] downloadTexture(String url) throws Exception {
        HttpRequest request = HttpRequest.newBuilder()
                .uri(URI.create(url))
                .GET()
                .build();
        HttpResponse<byte[]> response = HTTP.send(request, HttpResponse.BodyHandlers.ofByteArray());
        if (response.statusCode() != 200) return null;
        return response.body();
    }
}
