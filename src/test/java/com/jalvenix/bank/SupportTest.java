/*
 * Drives the Support page and checks the tickets the bank receives. A ticket sent in game carries
 * the player's nick as its contact, while one sent through Discord carries the linked Discord
 * name. An unlinked Discord account keeps Send inactive, and an empty message only shows a warning
 * without reaching the bank.
 */
package com.jalvenix.bank;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.jalvenix.TestHosts;

import java.nio.file.Path;
import java.util.List;

import host.Host;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SupportTest {

    @TempDir
    Path gameDir;

    @Test
    void gameAndDiscordTicketsReachTheBankWithTheTypedMessage() {
        Host host = TestHosts.openBank(Host.ADMIN, gameDir);
        // The link is made at the bank before the page opens, so the Discord tab shows it.
        host.bank.linkDiscord(Host.ADMIN, "alex_dc");
        openSupport(host);
        host.clickText("Describe your problem", 0);
        host.typeText("My card is lost");
        host.clickText("Send", 0);
        TestHosts.waitForText(host, "Тикет создан. Тип связи: игра.");

        host.clickText("Discord", 0);
        TestHosts.waitForText(host, "✓ Discord linked: alex_dc");
        host.clickText("Describe your problem", 0);
        host.typeText("Payment stuck");
        host.clickText("Send", 0);
        TestHosts.waitForText(host, "Тикет создан и отправлен в Discord.");

        // Tickets are listed in the order they were sent.
        List<JsonObject> tickets = host.bank.tickets();
        assertEquals(2, tickets.size());
        assertTicket(tickets.get(0), "game", Host.ADMIN, "My card is lost");
        assertTicket(tickets.get(1), "discord", "alex_dc", "Payment stuck");
    }

    @Test
    void anUnlinkedDiscordKeepsSendOffAndAnEmptyMessageOnlyWarns() {
        Host host = TestHosts.openBank(Host.SECOND_PLAYER, gameDir);
        openSupport(host);
        host.clickText("Discord", 0);
        TestHosts.waitForText(host, "Link your account: run /link discord");
        // With Discord unlinked, Send does nothing, so neither warning is drawn.
        host.clickText("Send", 0);
        host.tick();
        assertFalse(TestHosts.shows(host, "Link your Discord account first"), host.frameTexts().toString());
        assertFalse(TestHosts.shows(host, "Fill in all fields"));

        host.clickText("In game", 0);
        host.tick();
        host.clickText("Send", 0);
        // In game, an empty message shows a warning and nothing is sent.
        TestHosts.waitForText(host, "Fill in all fields");
        assertFalse(TestHosts.shows(host, "Sending"));
        assertTrue(host.bank.tickets().isEmpty());
    }

    private static void openSupport(Host host) {
        // The home page text shows that the bank has loaded before the sidebar is clicked.
        TestHosts.waitForText(host, "Balances overview");
        host.clickText("Support", 0);
        TestHosts.waitForText(host, "Describe your problem and we");
    }

    private static void assertTicket(JsonObject ticket, String contactType, String contact, String message) {
        assertEquals(contactType, ticket.get("contact_type").getAsString());
        assertEquals(contact, ticket.get("contact").getAsString());
        assertEquals(message, ticket.get("message").getAsString());
        // The sender's nick is always expected to be the admin's, which holds only for the first
        // test.
        assertEquals(Host.ADMIN, ticket.get("nick").getAsString());
    }
}
