/*
 * Checks entry points that other code can call: BankRuntimeConfig's file path and its reload, the
 * argument-free McIdentity.accountUuid, and the open-bank key mapping in CarmonaClient. The config
 * stays loaded for the whole process, so every test ends with a reload and the next test then
 * reads its own temporary folder.
 */
package com.jalvenix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalvenix.bank.BankRuntimeConfig;
import com.jalvenix.bank.McIdentity;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import host.Host;

import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.lwjgl.glfw.GLFW;

class PublicCallsTest {

    @TempDir
    Path gameDir;

    /** The config stays loaded for the process: the next reader loads its own game folder. */
    @AfterEach
    void forgetTheConfig() {
        BankRuntimeConfig.reload();
    }

    @Test
    void theRuntimeConfigReportsItsFileAndAReloadReadsItAgain() throws Exception {
        // Building the Host sets the game folder; the reload that follows makes the config resolve
        // its file under that folder.
        new Host(Host.ADMIN, gameDir);
        BankRuntimeConfig.reload();
        // The expected file is config/carmona/server.json under the absolute, normalized game
        // folder.
        Path file = gameDir.toAbsolutePath().normalize().resolve("config").resolve("carmona").resolve("server.json");
        assertEquals(file.toString(), BankRuntimeConfig.getLoadedPath());
        assertEquals(List.of(), BankRuntimeConfig.getTransferFriends());

        Files.writeString(file, "{\"transfer_friends\":[\"Steve\"]}", StandardCharsets.UTF_8);
        // Writing the file alone changes nothing, because the values read at load are kept until
        // the next reload.
        assertEquals(List.of(), BankRuntimeConfig.getTransferFriends());
        BankRuntimeConfig.reload();
        assertEquals(List.of("Steve"), BankRuntimeConfig.getTransferFriends());
    }

    @Test
    void theClientsAccountAndTheOpenBankKeyAreTheOnesInUse() {
        Host host = new Host(Host.SECOND_PLAYER, gameDir);
        // Without an argument, accountUuid reads the running client's user, which gives its
        // profile UUID with the dashes removed.
        assertEquals(host.minecraft.getUser().getProfileId().toString().replace("-", ""), McIdentity.accountUuid());
        assertEquals(GLFW.GLFW_KEY_V, CarmonaClient.getOpenBankKey().getKey());
        // The key must be registered with KeyMappingHelper as well as bound to V, and its label
        // must read "V".
        assertTrue(KeyMappingHelper.keyMappings().contains(CarmonaClient.getOpenBankKey()));
        assertEquals("V", CarmonaClient.getOpenBankKeyLabel().getString());
    }
}
