/*
 * Drives the Transfers page: sending with the button and with Enter, the form's checks, recipient
 * suggestions, the friend list kept in the config file, and friends' avatar faces. openTransfers
 * gives each player a subdirectory of the temporary game directory, so two hosts in one test keep
 * separate config files. goToTransfers reloads BankRuntimeConfig before opening the page, so
 * friends written to the file beforehand are read. Form boxes are found from their label's drawn
 * position, and balances are read back from the bank as the admin.
 */
package com.jalvenix.bank;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.jalvenix.TestHosts;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import host.AvatarServer;
import host.Host;

import net.minecraft.client.gui.GuiGraphicsExtractor.DrawnText;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.lwjgl.glfw.GLFW;

class TransferPageTest {

    @TempDir
    Path gameDir;

    @Test
    void sendsATransferWithTheSendButtonAndWithEnter() {
        Host host = openTransfers(Host.ADMIN);
        // The card line shows the cards have loaded and card 0001 holds 500.
        TestHosts.waitForText(host, "0001  500.00 diamonds");
        chooseRecipient(host, Host.SECOND_PLAYER);
        typeBelow(host, "Amount", "25");
        typeBelow(host, "Comment", "pizza");
        host.clickText("Send", 0);
        TestHosts.waitForText(host, "Done!");
        // 500 minus 25 is 475 on the admin's card 1; 100 plus 25 is 125 on Steve's card 2.
        assertEquals(475.0, balance(host, Host.ADMIN, 1), "taken from the transfer-default card");
        assertEquals(125.0, balance(host, Host.SECOND_PLAYER, 2));
        // After a successful send the amount and comment boxes are cleared back to their hints,
        // while the recipient stays filled.
        assertEquals("Amount", inBoxBelow(host, "Amount"));
        assertEquals("Comment (optional)", inBoxBelow(host, "Comment"));
        assertEquals(Host.SECOND_PLAYER, inBoxBelow(host, "Recipient"));
        // The cards reload runs one at a time: the next transfer's reload needs this one landed.
        TestHosts.waitForText(host, "0001  475.00 diamonds");

        // The second transfer goes to the recipient still in the box: 125 plus 10.5 is 135.5, and
        // 475 minus 10.5 is 464.5.
        typeBelow(host, "Amount", "10,5");
        host.pressKey(GLFW.GLFW_KEY_ENTER);
        assertTrue(host.runUntil(() -> balance(host, Host.SECOND_PLAYER, 2) == 135.5, 8000));
        assertEquals(464.5, balance(host, Host.ADMIN, 1));
        TestHosts.waitForText(host, "464.50");
    }

    @Test
    void theFormChecksAndTheBanksRefusalShowTheirTextAndSendNothing() {
        // The Send button stays inactive without a card; Enter still reaches the check.
        Host cardless = openTransfers("Newcomer");
        chooseRecipient(cardless, Host.SECOND_PLAYER);
        typeBelow(cardless, "Amount", "5");
        cardless.pressKey(GLFW.GLFW_KEY_ENTER);
        TestHosts.waitForText(cardless, "Choose a card");

        Host host = openTransfers(Host.ADMIN);
        TestHosts.waitForText(host, "0001  500.00 diamonds");
        host.clickText("Send", 0);
        TestHosts.waitForText(host, "Enter the recipient");
        // Lower-case "alex" still counts as the player itself.
        typeBelow(host, "Recipient", "alex");
        host.clickText("Send", 0);
        TestHosts.waitForText(host, "You cannot transfer to yourself");
        // The counts remove exactly what was typed: "alex" is 4 characters, "1.2.3" is 5 and "0"
        // is 1.
        clearBelow(host, "Recipient", 4);
        chooseRecipient(host, Host.SECOND_PLAYER);
        typeBelow(host, "Amount", "1.2.3");
        host.pressKey(GLFW.GLFW_KEY_ENTER);
        TestHosts.waitForText(host, "Invalid amount");
        clearBelow(host, "Amount", 5);
        typeBelow(host, "Amount", "0");
        host.pressKey(GLFW.GLFW_KEY_ENTER);
        TestHosts.waitForText(host, "The amount must be greater than zero");
        clearBelow(host, "Amount", 1);
        typeBelow(host, "Amount", "600");
        host.pressKey(GLFW.GLFW_KEY_ENTER);
        // 600 is more than the 500 on the card, so the bank refuses and its own text is shown.
        TestHosts.waitForText(host, "Недостаточно средств.");
        assertEquals("600", inBoxBelow(host, "Amount"), "a refused transfer keeps the amount");
        assertEquals(500.0, balance(host, Host.ADMIN, 1));
        assertEquals(100.0, balance(host, Host.SECOND_PLAYER, 2));
    }

    @Test
    void typingTwoLettersSuggestsKnownNicksAndAClickFillsTheNick() throws Exception {
        // This host uses the root of the temporary directory, which is where writeFriends puts the
        // file.
        Host host = TestHosts.openBank(Host.ADMIN, gameDir);
        TestHosts.waitForText(host, "This week you spent");
        // A friend list that holds the player itself, as a hand-edited file may.
        writeFriends("[\"Stefan\", \"Alex\"]");
        JsonObject card = JsonParser.parseString("{\"card_name\":\"Main\"}").getAsJsonObject();
        // Stella and Stan get cards at the bank so a search can find them; then the admin blocks
        // Stan.
        host.bank.handle("Stella", "POST", "/user/Stella/cards", null, card);
        host.bank.handle("Stan", "POST", "/user/Stan/cards", null, card);
        host.bank.handle(Host.ADMIN, "POST", "/user/Stan/block", null, new JsonObject());
        goToTransfers(host);

        typeBelow(host, "Recipient", "S");
        assertEquals(List.of("Stefan", Host.SECOND_PLAYER), suggestions(host), "a friend, then a recent counterparty; one letter searches nothing");
        // The friend Alex is never offered, since it is the player itself.
        host.typeText("t");
        assertTrue(host.runUntil(() -> suggestions(host).equals(List.of(Host.SECOND_PLAYER, "Stella", "Stefan")), 8000),
                "the bank's search first, without the blocked Stan: " + suggestions(host));
        // Two backspaces remove "St".
        clearBelow(host, "Recipient", 2);
        typeBelow(host, "Recipient", "ex");
        // Nothing matching "ex" may appear within the 1000 limit.
        assertFalse(host.runUntil(() -> !suggestions(host).isEmpty(), 1000), "the player itself was offered");

        clearBelow(host, "Recipient", 2);
        chooseRecipient(host, "Stella");
        assertEquals("Stella", inBoxBelow(host, "Recipient"));
        // Picking a nick empties the list.
        assertEquals(List.of(), suggestions(host));
    }

    @Test
    void friendsAreAddedPickedAndRemovedAndKeptInTheConfigFile() throws Exception {
        Host host = openTransfers(Host.ADMIN);
        // "Friend nick" is the add box's hint, so clicking it focuses that box.
        host.clickText("Friend nick", 0);
        host.typeText(Host.SECOND_PLAYER);
        host.clickText("+", 0);
        TestHosts.waitForText(host, "Steve added to friends");
        // The add is written to the file at once.
        assertTrue(friendsFile().contains("\"Steve\""));

        // A left click on the friend fills the recipient box, and a right click removes the
        // friend.
        host.clickText(Host.SECOND_PLAYER, 0);
        host.tick();
        assertEquals(Host.SECOND_PLAYER, inBoxBelow(host, "Recipient"));

        host.clickText(Host.SECOND_PLAYER, 1);
        TestHosts.waitForText(host, "Steve removed from friends");
        assertFalse(friendsFile().contains("Steve"));
        assertTrue(TestHosts.shows(host, "No friends yet"));
    }

    @Test
    void anEmptyBoxTheOwnNickAndAnEighthFriendAreRefused() throws Exception {
        Host host = TestHosts.openBank(Host.ADMIN, gameDir);
        // Seven friends fill the list before the page is opened.
        writeFriends("[\"A1\", \"A2\", \"A3\", \"A4\", \"A5\", \"A6\", \"A7\"]");
        goToTransfers(host);
        host.clickText("+", 0);
        TestHosts.waitForText(host, "Enter a friend nick");
        host.clickText("Friend nick", 0);
        // Upper-case "ALEX" is still refused as the player itself.
        host.typeText("ALEX");
        host.clickText("+", 0);
        TestHosts.waitForText(host, "You cannot add yourself");
        // Clicking the typed text focuses its box, and four backspaces clear the four letters.
        host.clickText("ALEX", 0);
        for (int i = 0; i < 4; i++) host.pressKey(GLFW.GLFW_KEY_BACKSPACE);
        host.typeText("A8");
        host.clickText("+", 0);
        TestHosts.waitForText(host, "The friend list is full");
        assertFalse(friendsFile().contains("A8"));
        assertFalse(friendsFile().contains("ALEX"));
    }

    @Test
    void aFriendWhoIsNotOnlineGetsAFaceLoadedOnceThenDrawnFromTheCache() {
        Host host = openTransfers(Host.ADMIN);
        host.clickText("Friend nick", 0);
        host.typeText("Marlowe");
        host.clickText("+", 0);
        host.tick();
        assertTrue(host.frameTexts().contains("Marlowe"));
        // Until the face is loaded, the friend shows a letter badge.
        assertTrue(host.frameTexts().contains("M"), "the letter badge before the face is in");

        assertTrue(host.runUntil(() -> !host.frameTexts().contains("M"), 8000), "the face never replaced the badge");
        // The cache is looked up by the lower-case nick, and the face texture is 8 pixels wide.
        var face = host.minecraft.getTextureManager().getTexture(BankSkinLoader.getCachedSkin("marlowe"));
        assertEquals(8, face.getPixels().getWidth());
        // Twenty more ticks must not fetch the face again: the server saw one request.
        for (int i = 0; i < 20; i++) host.tick();
        assertFalse(host.frameTexts().contains("M"));
        assertEquals(1, AvatarServer.requests("Marlowe"));
    }

    // ---- helpers

    private Host openTransfers(String player) {
        // Each player gets its own subdirectory, so its config file is separate.
        Host host = TestHosts.openBank(player, gameDir.resolve(player));
        goToTransfers(host);
        return host;
    }

    /** Reads the friends of this host's config, then opens the Transfers page from the sidebar. */
    private static void goToTransfers(Host host) {
        // The reload picks up a friends file written after the host was opened.
        BankRuntimeConfig.reload();
        // An x below 200 picks the sidebar entry.
        DrawnText nav = host.frame().stream().filter(t -> t.text().equals("Transfers") && t.x() < 200).findFirst().orElseThrow();
        host.click(nav.x() + nav.width() / 2.0, nav.y() + 4, 0);
        TestHosts.waitForText(host, "New transfer");
    }

    /** Types into the box under a form label (labels stand 13 px above their box). */
    static void typeBelow(Host host, String label, String text) {
        DrawnText drawn = host.frame().stream().filter(t -> t.text().equals(label)).findFirst().orElseThrow();
        // 23 px below the label's top is inside its box.
        host.click(drawn.x() + 4, drawn.y() + 23, 0);
        host.typeText(text);
        host.tick();
    }

    private static void clearBelow(Host host, String label, int characters) {
        // Typing nothing only focuses the box; the backspaces then remove that many characters.
        typeBelow(host, label, "");
        for (int i = 0; i < characters; i++) host.pressKey(GLFW.GLFW_KEY_BACKSPACE);
        host.tick();
    }

    /** The value (or hint) the box under a form label shows. */
    private static String inBoxBelow(Host host, String label) {
        DrawnText drawn = host.frame().stream().filter(t -> t.text().equals(label)).findFirst().orElseThrow();
        // A box's text is drawn 4 px right of and 19 px below its label.
        return host.frame().stream().filter(t -> t.x() == drawn.x() + 4 && t.y() == drawn.y() + 19)
                .map(DrawnText::text).findFirst().orElse("");
    }

    /** The nicks listed under the nick box. */
    private static List<String> suggestions(Host host) {
        DrawnText label = host.frame().stream().filter(t -> t.text().equals("Recipient")).findFirst().orElseThrow();
        // Every text at 34 px right of the label is counted, so anything else drawn in that column
        // would be counted too.
        return host.frame().stream().filter(t -> t.x() == label.x() + 34).map(DrawnText::text).toList();
    }

    /** Types the nick and picks it from the list under the box. */
    private static void chooseRecipient(Host host, String nick) {
        typeBelow(host, "Recipient", nick);
        // Suggestions from the bank arrive later, so they are polled.
        assertTrue(host.runUntil(() -> suggestions(host).contains(nick), 8000), nick + " never suggested: " + host.frameTexts());
        DrawnText label = host.frame().stream().filter(t -> t.text().equals("Recipient")).findFirst().orElseThrow();
        DrawnText row = host.frame().stream().filter(t -> t.x() == label.x() + 34 && t.text().equals(nick)).findFirst().orElseThrow();
        // The row is clicked at its left edge, 4 px below its top.
        host.click(row.x(), row.y() + 4, 0);
        host.tick();
    }

    private void writeFriends(String array) throws Exception {
        // The same path BankRuntimeConfig reads when the host's game directory is the root of the
        // temporary directory.
        Path file = gameDir.resolve("config/carmona/server.json");
        Files.createDirectories(file.getParent());
        Files.writeString(file, "{\"transfer_friends\": " + array + "}");
    }

    private String friendsFile() throws Exception {
        // Reads whichever file the config loaded last.
        return Files.readString(Path.of(BankRuntimeConfig.getLoadedPath()));
    }

    /** The balance of a card at the bank, read as an admin. */
    private static double balance(Host host, String nick, int cardId) {
        String body = host.bank.handle(Host.ADMIN, "GET", "/user/" + nick + "/cards", null, null).body();
        for (JsonElement card : JsonParser.parseString(body).getAsJsonObject().getAsJsonArray("items")) {
            // Cards are matched by bank id, not by their position in the list.
            if (card.getAsJsonObject().get("id").getAsInt() == cardId) return card.getAsJsonObject().get("balance").getAsDouble();
        }
        // Fails the test with the whole reply when the id is missing.
        throw new AssertionError("no card " + cardId + " in " + body);
    }
}
