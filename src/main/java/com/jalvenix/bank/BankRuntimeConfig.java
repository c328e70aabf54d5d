/*
 * Keeps a JSON settings object and exposes a capped list of transfer friends that is read from it
 * and written back to it. The first public call runs ensureLoaded, which resolves server.json
 * under the Fabric config directory (or config/carmona under the working directory), writes a
 * default file if none exists, and parses it into root. Adding or removing a friend rebuilds the
 * "transfer_friends" array under the class lock and writes the whole root back. reload only clears
 * state, so the file is read again on the next call. A file that exists but cannot be parsed
 * blocks every save until reload.
 */
package com.jalvenix.bank;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.fabricmc.loader.api.FabricLoader;

public final class BankRuntimeConfig {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * Caps both reads, where extra entries are ignored, and adds, which are refused once seven
     * distinct names are stored.
     */
    private static final int MAX_TRANSFER_FRIENDS = 7;
    /**
     * Volatile so that the unlocked first check in ensureLoaded sees the value written inside the
     * lock.
     */
    private static volatile boolean loaded;
    private static volatile JsonObject root = new JsonObject();
    private static volatile Path loadedPath;
    // Set when the file exists but could not be parsed, so that saveCurrent leaves it as it is.
    private static volatile boolean loadFailed;

    private BankRuntimeConfig() {}

    /**
     * Returns "" when load found no regular file, because loadedPath then stays null until a
     * successful save sets it.
     */
    public static String getLoadedPath() {
        ensureLoaded();
        return loadedPath == null ? "" : loadedPath.toString();
    }

    /**
     * A missing or non-array key gives an empty list. Null elements, elements whose getAsString
     * throws, and names that are blank after trimming are skipped. The size check runs after each
     * add, so an array of nine names yields the first seven non-blank ones.
     */
    public static List<String> getTransferFriends() {
        ensureLoaded();
        List<String> out = new ArrayList<>();
        if (!root.has("transfer_friends") || !root.get("transfer_friends").isJsonArray()) {
            return out;
        }
        for (JsonElement element : root.getAsJsonArray("transfer_friends")) {
            if (element == null || element.isJsonNull()) {
                continue;
            }
            String nick;
            try {
                nick = element.getAsString().trim();
            } catch (Exception ignored) {
                continue;
            }
            if (!nick.isBlank()) {
                out.add(nick);
            }
            if (out.size() >= MAX_TRANSFER_FRIENDS) {
                break;
            }
        }
        return out;
    }

    /**
     * Matching is case-insensitive: with ["Steve"] stored, adding "steve" returns true and writes
     * nothing. Returns false for blank input, or when seven distinct names are already stored.
     */
    public static boolean addTransferFriend(String nick) {
        if (nick == null || nick.isBlank()) {
            return false;
        }
        ensureLoaded();
        synchronized (BankRuntimeConfig.class) {
            Set<String> normalized = new LinkedHashSet<>();
            List<String> ordered = new ArrayList<>();
            // Reading the current list inside the lock means two concurrent adds cannot drop each
            // other's entry. On a successful add, names that differ only in case collapse to their
            // first spelling.
            for (String existing : getTransferFriends()) {
                String key = existing.toLowerCase(Locale.ROOT);
                if (normalized.add(key)) {
                    ordered.add(existing);
                }
            }
            String trimmed = nick.trim();
            String normalizedNick = trimmed.toLowerCase(Locale.ROOT);
            if (normalized.contains(normalizedNick)) {
                return true;
            }
            if (ordered.size() >= MAX_TRANSFER_FRIENDS) {
                return false;
            }
            ordered.add(trimmed);
            JsonArray array = new JsonArray();
            for (String value : ordered) {
                array.add(value);
            }
            root.add("transfer_friends", array);
            saveCurrent();
            return true;
        }
    }

    /**
     * Only the first case-insensitive match is dropped, so later duplicates stay in the array.
     * Returns false when no entry matches.
     */
    public static boolean removeTransferFriend(String nick) {
        if (nick == null || nick.isBlank()) {
            return false;
        }
        ensureLoaded();
        synchronized (BankRuntimeConfig.class) {
            String normalizedNick = nick.trim().toLowerCase(Locale.ROOT);
            List<String> remaining = new ArrayList<>();
            boolean found = false;
            for (String existing : getTransferFriends()) {
                if (!found && existing.trim().toLowerCase(Locale.ROOT).equals(normalizedNick)) {
                    found = true;
                    continue;
                }
                remaining.add(existing);
            }
            if (!found) {
                return false;
            }
            JsonArray array = new JsonArray();
            for (String value : remaining) {
                array.add(value);
            }
            root.add("transfer_friends", array);
            saveCurrent();
            return true;
        }
    }

    /**
     * Does not touch the file. Clearing loadFailed lets saves resume if the file parses on the
     * next load.
     */
    public static void reload() {
        synchronized (BankRuntimeConfig.class) {
            root = new JsonObject();
            loadedPath = null;
            loadFailed = false;
            loaded = false;
        }
    }

    /**
     * loaded is set only after load has assigned root, so a thread that passes the unlocked check
     * sees a fully loaded object.
     */
    private static void ensureLoaded() {
        if (loaded) {
            return;
        }
        synchronized (BankRuntimeConfig.class) {
            if (loaded) {
                return;
            }
            Path preferred = preferredPath();
            createDefaultIfMissing(preferred);
            load(preferred);
            loaded = true;
        }
    }

    /**
     * Any Throwable from the loader, including a missing class, falls back to the user.dir path.
     */
    private static Path preferredPath() {
        try {
            Path configDir = FabricLoader.getInstance().getConfigDir();
            if (configDir != null) {
                return configDir.toAbsolutePath().normalize().resolve("carmona").resolve("server.json");
            }
        } catch (Throwable ignored) {}
        Path workingDir = Paths.get(System.getProperty("user.dir", ".")).toAbsolutePath().normalize();
        return workingDir.resolve("config").resolve("carmona").resolve("server.json");
    }

    /**
     * IO errors are swallowed. load then finds no regular file and starts from an empty root.
     */
    private static void createDefaultIfMissing(Path path) {
        try {
            Files.createDirectories(path.getParent());
            if (Files.exists(path)) {
                return;
            }
            JsonObject defaults = new JsonObject();
            defaults.addProperty("base_url", "");
            defaults.add("transfer_friends", new JsonArray());
            try (Writer writer = Files.newBufferedWriter(path, StandardCharsets.UTF_8)) {
                GSON.toJson(defaults, writer);
            }
        } catch (IOException ignored) {}
    }

    /**
     * When parsing fails or the top level is not an object, getAsJsonObject throws. root is then
     * emptied while loadedPath is kept and loadFailed is set.
     */
    private static void load(Path path) {
        if (path == null || !Files.isRegularFile(path)) {
            root = new JsonObject();
            return;
        }
        try (Reader reader = Files.newBufferedReader(path, StandardCharsets.UTF_8)) {
            root = JsonParser.parseReader(reader).getAsJsonObject();
            loadedPath = path;
        } catch (Exception ignored) {
            root = new JsonObject();
            loadedPath = path;
            loadFailed = true;
        }
    }

    /**
     * Write errors are ignored, and a file that could not be parsed is not written over. The
     * in-memory root keeps the change even if the file does not.
     */
    private static void saveCurrent() {
        if (loadFailed) {
            return;
        }
        // loadedPath is null when no file was loaded, so the preferred path is recomputed. After a
        // successful write, loadedPath records where the write went.
        Path path = loadedPath == null ? preferredPath() : loadedPath;
        try {
            Files.createDirectories(path.getParent());
            try (Writer writer = Files.newBufferedWriter(path, StandardCharsets.UTF_8)) {
                GSON.toJson(root, writer);
            }
            loadedPath = path;
        } catch (IOException ignored) {}
    }
}
