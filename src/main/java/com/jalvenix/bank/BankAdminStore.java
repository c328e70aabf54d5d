/*
 * Keeps a case-insensitive set of admin nicknames. The set is filled on first use from a JSON file
 * in the config directory, then from a comma-separated environment variable. Every public method
 * is synchronized and calls ensureLoaded first. Adding or removing an admin rewrites the whole
 * file from the in-memory set, so names that came from the variable are saved to the file too.
 */
package com.jalvenix.bank;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.fabricmc.loader.api.FabricLoader;

public final class BankAdminStore {
    private static final String ADMIN_ENV = "CARMONA_BANK_ADMINS";
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * The set itself is case-sensitive, so each add checks containsIgnoreCase first. Insertion
     * order, with file entries before variable entries, is what listAdmins returns and save
     * writes.
     */
    private static final Set<String> ADMINS = new LinkedHashSet<>();

    private static boolean loaded;
    // Set when the admin file exists but could not be read, so that save() leaves it as it is.
    private static Exception loadError;

    private BankAdminStore() {}

    public static synchronized boolean isAdmin(String nick) {
        ensureLoaded();
        return containsIgnoreCase(nick);
    }

    public static synchronized List<String> listAdmins() {
        ensureLoaded();
        return new ArrayList<>(ADMINS);
    }

    public static synchronized boolean addAdmin(String nick) throws IOException {
        ensureLoaded();
        final String normalized = normalize(nick);
        // For example, "  Bob " becomes "Bob", and if "bob" is already stored this returns false
        // without saving.
        if (normalized.isEmpty() || containsIgnoreCase(normalized)) {
            return false;
        }
        ADMINS.add(normalized);
        save();
        return true;
    }

    public static synchronized boolean removeAdmin(String nick) throws IOException {
        ensureLoaded();
        final String normalized = normalize(nick);
        // Removal uses the stored spelling, so removing "BOB" deletes "bob". An admin listed in
        // the variable returns on the next load while the variable still names them.
        final String matched = findStored(normalized);
        if (matched == null) {
            return false;
        }
        ADMINS.remove(matched);
        save();
        return true;
    }

    private static void ensureLoaded() {
        if (loaded) {
            return;
        }
        // The flag is set before loading, so a failed file read is not retried on later calls and
        // whatever was read before it stays.
        loaded = true;
        loadFromDisk();
        loadFromEnv();
    }

    private static void loadFromDisk() {
        final Path file = adminFile();
        if (!Files.isRegularFile(file)) {
            return;
        }
        try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            final AdminFile data = GSON.fromJson(reader, AdminFile.class);
            if (data == null || data.admins == null) {
                return;
            }
            for (String nick : data.admins) {
                final String normalized = normalize(nick);
                if (!normalized.isEmpty() && !containsIgnoreCase(normalized)) {
                    ADMINS.add(normalized);
                }
            }
        } catch (IOException | JsonParseException e) {
            // An unreadable file keeps whatever was loaded so far, and is not saved over.
            loadError = e;
        }
    }

    private static void loadFromEnv() {
        final String envValue = BankEnv.get(ADMIN_ENV);
        if (envValue == null || envValue.isBlank()) {
            return;
        }
        // "a, B ,,c" yields "a", "B" and "c", and empty parts are skipped.
        for (String part : envValue.split(",")) {
            final String normalized = normalize(part);
            if (!normalized.isEmpty() && !containsIgnoreCase(normalized)) {
                ADMINS.add(normalized);
            }
        }
    }

    private static void save() throws IOException {
        // By this point add or remove has already changed the set, so memory then differs from the
        // file.
        if (loadError != null) {
            throw new IOException("The admin file could not be read, so it is not overwritten", loadError);
        }
        final Path file = adminFile();
        Files.createDirectories(file.getParent());
        final AdminFile data = new AdminFile();
        data.admins = new ArrayList<>(ADMINS);
        // The file is truncated and rewritten with the full list.
        try (Writer writer = Files.newBufferedWriter(file, StandardCharsets.UTF_8)) {
            GSON.toJson(data, writer);
        }
    }

    private static Path adminFile() {
        return FabricLoader.getInstance().getConfigDir().resolve("carmona").resolve("admins.json");
    }

    private static boolean containsIgnoreCase(String nick) {
        return findStored(nick) != null;
    }

    /**
     * Returns the first stored entry equal to nick ignoring case, or null when there is none.
     */
    private static String findStored(String nick) {
        for (String stored : ADMINS) {
            if (stored.equalsIgnoreCase(nick)) {
                return stored;
            }
        }
        return null;
    }

    private static String normalize(String nick) {
        return nick == null ? "" : nick.trim();
    }

    /**
     * Maps the JSON shape {"admins": [...]}.
     */
    private static final class AdminFile {
        private List<String> admins = new ArrayList<>();
    }
}
