/*
 * Checks BankAdminStore, the set of admin nicks read from config/carmona/admins.json and merged
 * with a comma list in the CARMONA_BANK_ADMINS system property, and saved back on each change. The
 * store loads once and keeps its state in static fields. So each test resets it through reflection
 * before reading it. After each test the property is cleared and the store is reset again, so no
 * admins carry over into later tests.
 */
package com.jalvenix.bank;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;

import host.Host;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BankAdminStoreTest {

    /**
     * The tests set this name as a system property, which the store reads alongside the file.
     */
    private static final String ADMIN_ENV = "CARMONA_BANK_ADMINS";

    @TempDir
    Path gameDir;

    private Path adminFile;

    @BeforeEach
    void startHost() {
        // A host is built for its setup of the game directory; no reference to it is kept.
        new Host(Host.ADMIN, gameDir);
        adminFile = gameDir.resolve("config").resolve("carmona").resolve("admins.json");
    }

    @AfterEach
    void clearEnvironment() throws ReflectiveOperationException {
        System.clearProperty(ADMIN_ENV);
        forgetLoadedAdmins();
    }

    @Test
    void adminsFromTheFileAndTheEnvironmentAreMergedAndChangesAreSaved() throws Exception {
        Files.createDirectories(adminFile.getParent());
        Files.writeString(adminFile, "{\"admins\":[\"Bob\",\" carol \"]}", StandardCharsets.UTF_8);
        // Padding, an empty entry between commas and "bob", a case variant of the file's "Bob",
        // test trimming, blank skipping and case-blind merging.
        System.setProperty(ADMIN_ENV, " Dave ,,bob");
        forgetLoadedAdmins();

        // Names are trimmed and the empty entry is dropped; "bob" matches Bob, so the file's
        // spelling stays.
        assertEquals(List.of("Bob", "carol", "Dave"), BankAdminStore.listAdmins());
        assertTrue(BankAdminStore.isAdmin("dave"));
        assertTrue(BankAdminStore.addAdmin("Eve"));
        assertTrue(BankAdminStore.removeAdmin("carol"));

        System.clearProperty(ADMIN_ENV);
        forgetLoadedAdmins();
        // With the property gone, Dave is still listed, so each change saved the merged set, names
        // from the property included.
        assertEquals(List.of("Bob", "Dave", "Eve"), BankAdminStore.listAdmins());
        assertFalse(BankAdminStore.isAdmin("carol"));
    }

    @Test
    void namesMatchWithoutCaseKeepTheFirstSpellingAndBlankNamesAreRefused() throws Exception {
        forgetLoadedAdmins();
        assertTrue(BankAdminStore.addAdmin(" bob "));
        // "BOB" matches the stored "bob" without case, so the add is refused and the first
        // spelling stays.
        assertFalse(BankAdminStore.addAdmin("BOB"));
        assertFalse(BankAdminStore.addAdmin("  "));
        assertFalse(BankAdminStore.addAdmin(null));
        assertTrue(BankAdminStore.isAdmin("Bob"));
        assertEquals(List.of("bob"), BankAdminStore.listAdmins());

        assertFalse(BankAdminStore.removeAdmin("alice"));
        assertTrue(BankAdminStore.removeAdmin("BOB"));
        assertFalse(BankAdminStore.isAdmin("bob"));
        // Removing the last name still writes the file, now holding an empty array.
        assertTrue(Files.readString(adminFile).contains("\"admins\": []"), Files.readString(adminFile));
    }

    @Test
    void aFileThatCannotBeReadIsNotWrittenOverByTheNextChange() throws Exception {
        Files.createDirectories(adminFile.getParent());
        // The missing comma between the names makes this file unreadable JSON.
        Files.writeString(adminFile, "{\"admins\":[\"Bob\" \"carol\"]}", StandardCharsets.UTF_8);
        forgetLoadedAdmins();

        // A failed load leaves no admins, and the next change throws instead of saving, so the
        // file's bytes stay as they were.
        assertFalse(BankAdminStore.isAdmin("Bob"));
        assertThrows(IOException.class, () -> BankAdminStore.addAdmin("Eve"));
        assertEquals("{\"admins\":[\"Bob\" \"carol\"]}", Files.readString(adminFile));
    }

    /** The store loads once per process; this makes the next call load the file and environment again. */
    private static void forgetLoadedAdmins() throws ReflectiveOperationException {
        Field loaded = BankAdminStore.class.getDeclaredField("loaded");
        loaded.setAccessible(true);
        loaded.set(null, false);
        Field admins = BankAdminStore.class.getDeclaredField("ADMINS");
        admins.setAccessible(true);
        ((Set<?>) admins.get(null)).clear();
        // A load error kept from an earlier test would otherwise make later changes fail.
        Field loadError = BankAdminStore.class.getDeclaredField("loadError");
        loadError.setAccessible(true);
        loadError.set(null, null);
    }
}
