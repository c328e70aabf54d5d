/*
 * Tests the transfer-friend list that BankRuntimeConfig keeps in config/carmona/server.json under
 * the game directory. Before each test the Fabric loader is pointed at a fresh temporary game
 * directory and the config is reloaded, so every test starts without a file. Adds and removes
 * change the in-memory list and the file, and a later reload must read the same list back.
 */
package com.jalvenix.bank;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.fabricmc.loader.api.FabricLoader;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BankRuntimeConfigTest {

    @TempDir
    Path gameDir;

    private Path file;

    @BeforeEach
    void readThisGameDirsConfig() {
        // The game directory is set before reload because reload resolves the config file under
        // it; in the other order the previous test's directory would be read.
        FabricLoader.getInstance().setGameDir(gameDir);
        file = gameDir.resolve("config/carmona/server.json");
        BankRuntimeConfig.reload();
    }

    @Test
    void friendsAreTrimmedKeptOnceIgnoringCaseCappedAtSevenAndReadBackFromTheFile() {
        assertTrue(BankRuntimeConfig.addTransferFriend("  Steve "));
        // A name that differs only in case or spaces is not stored again, yet the call still
        // reports success.
        assertTrue(BankRuntimeConfig.addTransferFriend("STEVE"), "an existing friend counts as added");
        assertEquals(List.of("Steve"), BankRuntimeConfig.getTransferFriends());
        // Steve plus F2 to F7 makes seven names, so the eighth add is refused.
        for (int i = 2; i <= 7; i++) assertTrue(BankRuntimeConfig.addTransferFriend("F" + i));
        assertFalse(BankRuntimeConfig.addTransferFriend("F8"));
        // Removal trims and ignores case; once Steve is gone a second removal returns false.
        assertTrue(BankRuntimeConfig.removeTransferFriend(" steve"));
        assertFalse(BankRuntimeConfig.removeTransferFriend("steve"));

        BankRuntimeConfig.reload();
        assertEquals(List.of("F2", "F3", "F4", "F5", "F6", "F7"), BankRuntimeConfig.getTransferFriends());
        assertEquals(file.toString(), BankRuntimeConfig.getLoadedPath());
    }

    @Test
    void aBrokenFileReadsAsEmptyAndIsNotWrittenOverAndAHandEditedOneIsCappedAndCollapsedOnTheNextAdd() throws Exception {
        Files.createDirectories(file.getParent());
        Files.writeString(file, "{ \"base_url\": \"http://bank\", broken");
        // Unparseable JSON reads as an empty list, and the add below succeeds in memory while the
        // broken file is left as it was.
        assertEquals(List.of(), BankRuntimeConfig.getTransferFriends());
        assertTrue(BankRuntimeConfig.addTransferFriend("Steve"));
        assertEquals(List.of("Steve"), BankRuntimeConfig.getTransferFriends());
        assertEquals("{ \"base_url\": \"http://bank\", broken", Files.readString(file));

        Files.writeString(file, "{\"transfer_friends\": [\"a\", \"A\", null, \" \", {}, \"b\", \"c\", \"d\", \"e\", \"f\", \"g\"]}");
        BankRuntimeConfig.reload();
        // On read, null, blank and non-string entries are dropped, "a" and "A" both survive, and
        // the cap of seven cuts "g": a, A, b, c, d, e, f.
        assertEquals(List.of("a", "A", "b", "c", "d", "e", "f"), BankRuntimeConfig.getTransferFriends());
        assertTrue(BankRuntimeConfig.addTransferFriend("z"));
        BankRuntimeConfig.reload();
        // An add collapses case duplicates first: "A" folds into "a", leaving six, so "z" fits as
        // the seventh.
        assertEquals(List.of("a", "b", "c", "d", "e", "f", "z"), BankRuntimeConfig.getTransferFriends());
    }
}
