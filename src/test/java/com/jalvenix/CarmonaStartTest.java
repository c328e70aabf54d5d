/*
 * Drives the client mod through a test host with a temporary game folder. It checks what pressing
 * V shows an offline account, which ping results arriving on the server-to-client channel may open
 * a screen, the data-generator entrypoint that fabric.mod.json names, and the account UUID format.
 * Each test builds its own Host; BankScreen keeps its connection cache in static fields, so the
 * first test clears that cache before it relies on the licence probe.
 */
package com.jalvenix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.jalvenix.bank.McIdentity;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Optional;
import java.util.UUID;

import host.GameServer;
import host.Host;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.datagen.v1.DataGeneratorEntrypoint;
import net.fabricmc.fabric.api.datagen.v1.FabricDataGenerator;
import net.minecraft.client.Minecraft;
import net.minecraft.client.User;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CarmonaStartTest {

    @TempDir
    Path gameDir;

    @Test
    void pressingVOpensTheBankWithTheLicenceNoticeForAnOfflineAccount() {
        // Without this reset, a cache set by another test (behindLicence) would let the screen
        // skip its probe, and the licence notice would never appear.
        TestHosts.resetConnectionCache();
        Host host = new Host(Host.ADMIN, gameDir);
        TestHosts.pressV(host);
        TestHosts.waitForText(host, "licensed Minecraft account is required");
        // The notice is drawn alongside the page tabs, so each tab label must still be among the
        // frame texts.
        for (String page : new String[] {"Home", "Cards", "Transfers", "Support"}) {
            assertTrue(host.frameTexts().contains(page), page + " missing from " + host.frameTexts());
        }
        // The failure message carries the whole frame so that a text still holding the raw
        // screen.carmona prefix can be found.
        assertFalse(host.frameTexts().stream().anyMatch(t -> t.contains("screen.carmona")), host.frameTexts().toString());
    }

    @Test
    void aPingResultForAnotherAccountOrWithoutNonceOpensNothing() {
        Host host = new Host(Host.ADMIN, gameDir);
        String own = McIdentity.accountUuid(host.minecraft);
        // Steve's UUID is built the way offline accounts get theirs, as a name-based UUID of
        // "OfflinePlayer:" plus the nick, so it differs from the host's own account.
        String other = McIdentity.accountUuid(new Minecraft(new User("Steve",
                UUID.nameUUIDFromBytes("OfflinePlayer:Steve".getBytes(StandardCharsets.UTF_8)), "0", Optional.empty())));
        // A reply for another account and one with an empty nonce must both be ignored; runUntil
        // returns false because no screen appears within its 300 limit.
        sendPingResult(other, "abc");
        sendPingResult(own, "");
        assertFalse(host.runUntil(() -> host.screen() != null, 300));
        // Only a reply carrying the host's own account UUID and a non-empty nonce opens a screen.
        sendPingResult(own, "abc");
        assertTrue(host.runUntil(() -> host.screen() != null, 2000));
    }

    @Test
    void theDataGeneratorEntrypointRunsWithNoProviders() throws Exception {
        JsonObject mod;
        try (var in = new InputStreamReader(getClass().getResourceAsStream("/fabric.mod.json"), StandardCharsets.UTF_8)) {
            mod = JsonParser.parseReader(in).getAsJsonObject();
        }
        // The class is taken from the first fabric-datagen entrypoint in the manifest, so the test
        // follows whatever the manifest names rather than a hard-coded class.
        String className = mod.getAsJsonObject("entrypoints").getAsJsonArray("fabric-datagen").get(0).getAsString();
        var generator = (DataGeneratorEntrypoint) Class.forName(className).getDeclaredConstructor().newInstance();
        // A bare FabricDataGenerator is passed; the test needs only that this call throws nothing
        // and that the created class is CarmonaDataGenerator.
        generator.onInitializeDataGenerator(new FabricDataGenerator());
        assertEquals(CarmonaDataGenerator.class, generator.getClass());
    }

    @Test
    void accountUuidIsLowercaseHexWithoutDashesAndNeverTheZeroUuid() {
        // The input is upper case with dashes; the expected value shows that both are removed and
        // lowered.
        UUID id = UUID.fromString("123E4567-E89B-12D3-A456-426614174000");
        assertEquals("123e4567e89b12d3a456426614174000",
                McIdentity.accountUuid(new Minecraft(new User("Alex", id, "0", Optional.empty()))));
        // The nil UUID and a null Minecraft both give the same empty result as each other.
        assertEquals("", McIdentity.accountUuid(new Minecraft(new User("Alex", new UUID(0L, 0L), "0", Optional.empty()))));
        assertEquals("", McIdentity.accountUuid((Minecraft) null));
    }

    /**
     * Builds the JSON a game server would send for a ping result and feeds it to
     * ClientPlayNetworking.receive on GameServer.S2C as UTF-8 bytes, as if it had come over the
     * network.
     */
    private static void sendPingResult(String uuid, String nonce) {
        JsonObject reply = new JsonObject();
        reply.addProperty("action", "ping_result");
        reply.addProperty("ok", true);
        reply.addProperty("player_uuid", uuid);
        reply.addProperty("nonce", nonce);
        ClientPlayNetworking.receive(GameServer.S2C, reply.toString().getBytes(StandardCharsets.UTF_8));
    }

}
