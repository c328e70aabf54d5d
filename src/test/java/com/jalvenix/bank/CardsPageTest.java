/*
 * Drives the bank's Cards page through a simulated client Host and checks both what is drawn and
 * what the bank holds. Each test opens the bank for a player, goes to Cards through the sidebar,
 * then acts with left clicks, right-click menus and typed keys. Tiles are found by their drawn
 * name, with the number or shop code 14 px below it and the badge 26 px below. Helpers call the
 * bank directly, as the admin or another player, to seed payments before the page reloads and to
 * read balances, statuses and names back afterwards.
 */
package com.jalvenix.bank;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.jalvenix.TestHosts;

import java.nio.file.Path;
import java.util.List;

import host.Host;

import net.minecraft.client.gui.GuiGraphicsExtractor.DrawnText;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.lwjgl.glfw.GLFW;

class CardsPageTest {

    /**
     * CARD is the drawn name of the personal card; SHOP is the merchant account's name built from
     * the player's nick.
     */
    private static final String CARD = "Тортовая";
    private static final String SHOP = "Shop " + Host.SECOND_PLAYER;

    @TempDir
    Path gameDir;

    @Test
    void loadsPersonalCardAndMerchantAccountTiles() {
        Host host = cardsPage(Host.SECOND_PLAYER);
        // The personal tile shows a masked number, while the merchant tile shows its shop code in
        // the same place.
        assertTrue(textBelow(host, CARD, 14).startsWith("**** "), host.frameTexts().toString());
        assertTrue(textBelow(host, CARD, 26).startsWith("D"), "the default badge: " + host.frameTexts());
        assertTrue(host.frameTexts().contains("100.00 diamonds"));
        assertEquals("Код: 1234", textBelow(host, SHOP, 14));
        assertTrue(textBelow(host, SHOP, 26).startsWith("A"), "the active badge: " + host.frameTexts());
        assertTrue(host.frameTexts().contains("0.00 diamonds"));
    }

    @Test
    void selectsAndClearsACardAndOpensATransactionFromItsDayGroup() {
        Host host = open(Host.SECOND_PLAYER);
        // The history row for this transfer carries the id one past the one the transfer call
        // returns, which the detail view is checked against below.
        int fromAlex = tx(host, Host.ADMIN, "POST", "/payments/transfer", body("to_nick", Host.SECOND_PLAYER, "amount", 15)) + 1;
        tx(host, Host.ADMIN, "POST", "/user/Steve/deposit", body("amount", 5));
        // The page must load again after the seeding calls, or the new payments would not be
        // listed.
        showCards(host);
        TestHosts.waitForText(host, "Card history");
        TestHosts.waitForText(host, "Today");
        // Today's total is the 15 transfer plus the 5 deposit, +20; yesterday's +40 comes from the
        // bank's own seeded history.
        assertEquals("+20.00 diamonds", textRightOf(host, "Today"));
        assertEquals("+40.00 diamonds", textRightOf(host, "Yesterday"));

        host.clickText(CARD, 0);
        TestHosts.waitForText(host, "All transactions");
        // A history load that lands late overwrites a newer one: the next load waits for this one.
        TestHosts.waitForText(host, "Today");
        // Choosing Select on the merchant account switches the history to that account, which has
        // no transactions.
        menu(host, SHOP, "Select");
        TestHosts.waitForText(host, "Account history");
        TestHosts.waitForText(host, "No transactions yet");
        // Going back to the personal card brings card history, where the transfer from Alex is
        // listed; clicking it opens its details.
        host.clickText(CARD, 0);
        TestHosts.waitForText(host, "Card history");
        TestHosts.waitForText(host, "Alex");
        host.clickText("Alex", 0);
        TestHosts.waitForText(host, "#" + fromAlex);
        TestHosts.waitForText(host, "Date and time: ");
    }

    @Test
    void createsThePersonalCardOnceFromTheCreateFirstCardButton() {
        // A player unknown to the bank has no cards, so both panes show their empty text.
        Host host = cardsPage("Newbie");
        TestHosts.waitForText(host, "No cards yet");
        TestHosts.waitForText(host, "No shop accounts yet");
        host.clickText("Create your first card", 0);
        TestHosts.waitForText(host, CARD);
        // The first card created becomes the default.
        JsonObject card = cards(host, "Newbie").get(0).getAsJsonObject();
        assertTrue(card.get("is_default").getAsBoolean());
        assertFalse(TestHosts.shows(host, "Create your first card"));

        // With the personal card in place, the pane menu offers only a disabled create row, and
        // clicking it neither closes the menu nor creates a second card.
        rightClickEmpty(host, "Personal cards");
        host.clickText("Create card (limit reached)", 0);
        host.tick();
        assertTrue(TestHosts.shows(host, "Create card (limit reached)"), "the disabled row keeps the menu open");
        assertEquals(1, cards(host, "Newbie").size());
    }

    @Test
    void opensAMerchantAccountWithAShopCodeFromTheEmptyPaneMenu() {
        // The admin starts without a shop account, so the new one is the second card in the bank's
        // list, and its code is drawn under its name.
        Host host = cardsPage(Host.ADMIN);
        TestHosts.waitForText(host, "No shop accounts yet");
        rightClickEmpty(host, "Shop accounts");
        host.clickText("Open shop account", 0);
        TestHosts.waitForText(host, "Shop Alex");
        JsonObject account = cards(host, Host.ADMIN).get(1).getAsJsonObject();
        assertTrue(account.get("is_merchant").getAsBoolean());
        String code = account.get("shop_code").getAsString();
        assertEquals("Код: " + code, textBelow(host, "Shop Alex", 14));
    }

    @Test
    void makesAPersonalCardTheDefaultAndDisablesTheRowOnceItIsBoth() {
        Host host = open(Host.SECOND_PLAYER);
        // Moving both defaults to card 3 at the bank leaves the personal card with the A badge, so
        // Make default has something to change.
        tx(host, Host.SECOND_PLAYER, "POST", "/cards/3/set-default", new JsonObject());
        tx(host, Host.SECOND_PLAYER, "POST", "/cards/3/set-transfer-default", new JsonObject());
        showCards(host);
        assertTrue(textBelow(host, CARD, 26).startsWith("A"), host.frameTexts().toString());
        menu(host, CARD, "Make default");
        // The badge is polled because the page updates only after the bank call returns; 8000 is
        // the wait limit.
        assertTrue(host.runUntil(() -> textBelow(host, CARD, 26).startsWith("D"), 8000), host.frameTexts().toString());
        assertTrue(textBelow(host, SHOP, 26).startsWith("A"));
        JsonObject card = cards(host, Host.SECOND_PLAYER).get(0).getAsJsonObject();
        assertTrue(card.get("is_default").getAsBoolean() && card.get("transfer_default").getAsBoolean());

        // Once the card is both default and transfer default, the row is disabled; the menu stays
        // open, so its other rows are still drawn.
        menu(host, CARD, "Already the default");
        assertTrue(TestHosts.shows(host, "Withdraw diamonds"), "the disabled row keeps the menu open");
    }

    @Test
    void closesMerchantAccountsAtOnceOrIntoAChosenCardButNeverAPersonalCard() {
        Host host = cardsPage(Host.SECOND_PLAYER);
        menu(host, CARD, "Close account");
        TestHosts.waitForText(host, "A personal card cannot be closed");
        // The first shop account has no balance, so it closes without asking for a card.
        menu(host, SHOP, "Close account");
        TestHosts.waitForText(host, "No shop accounts yet");
        assertEquals("closed", cards(host, Host.SECOND_PLAYER).get(1).getAsJsonObject().get("status").getAsString());

        JsonObject shop = new JsonObject();
        shop.addProperty("card_name", "Shop Two");
        shop.addProperty("is_merchant", true);
        // A second merchant account is made at the bank and filled by a 30-diamond purchase, so
        // closing it must ask where the money goes.
        String code = JsonParser.parseString(host.bank.handle(Host.SECOND_PLAYER, "POST", "/user/Steve/cards", null, shop).body())
                .getAsJsonObject().get("shop_code").getAsString();
        tx(host, Host.ADMIN, "POST", "/shop/buy", body("shop_code", code, "item_name", "Stone", "quantity", 1, "price_total", 30));
        showCards(host);
        menu(host, "Shop Two", "Close account");
        TestHosts.waitForText(host, "Choose a card to receive the remaining balance.");
        // The card name is drawn both in the pane and in the dialog; the last copy is the
        // dialog's.
        clickLast(host, CARD);
        host.clickText("Confirm", 0);
        // 100 on the card plus the 30 moved in gives 130.
        TestHosts.waitForText(host, "130.00 diamonds");
        assertEquals(130.0, cards(host, Host.SECOND_PLAYER).get(0).getAsJsonObject().get("balance").getAsDouble());
        assertEquals("closed", cards(host, Host.SECOND_PLAYER).get(2).getAsJsonObject().get("status").getAsString());
    }

    @Test
    void withdrawsTypedDiamondsIntoTheInventoryAfterRefusingAnInvalidNumberAndACancel() {
        Host host = cardsPage(Host.SECOND_PLAYER);
        menu(host, CARD, "Withdraw diamonds");
        // A lone dot is no number, so the withdrawal is refused before any bank call.
        host.typeText(".");
        host.pressKey(GLFW.GLFW_KEY_ENTER);
        TestHosts.waitForText(host, "Invalid number");
        menu(host, CARD, "Withdraw diamonds");
        host.typeText("5");
        // The prompt echoes the typed digits with a trailing underscore as the cursor.
        TestHosts.waitForText(host, "Withdraw diamonds: 5_");
        host.pressKey(GLFW.GLFW_KEY_ESCAPE);
        TestHosts.waitForText(host, "Withdrawal cancelled");
        assertTrue(host.server.inventory.isEmpty());

        menu(host, CARD, "Withdraw diamonds");
        host.typeText("5");
        host.pressKey(GLFW.GLFW_KEY_ENTER);
        // 100 minus 5 leaves 95.
        TestHosts.waitForText(host, "95.00 diamonds");
        TestHosts.waitForText(host, "Withdrew 5 diamonds");
        // The diamonds reach the inventory through the server after the bank call, hence the poll.
        assertTrue(host.runUntil(() -> host.server.inventory.getOrDefault("minecraft:diamond", 0) == 5, 8000));
        assertEquals(95.0, cards(host, Host.SECOND_PLAYER).get(0).getAsJsonObject().get("balance").getAsDouble());
    }

    @Test
    void movesATypedAmountFromTheMerchantAccountToThePersonalCard() {
        Host host = open(Host.SECOND_PLAYER);
        // The purchase puts 30 on the shop account with code 1234.
        tx(host, Host.ADMIN, "POST", "/shop/buy", body("shop_code", "1234", "item_name", "Stone", "quantity", 1, "price_total", 30));
        showCards(host);
        menu(host, SHOP, "Move to personal card");
        // A decimal comma is read as a dot: the card goes from 100 to 112.50 and the account from
        // 30 to 17.50.
        host.typeText("12,5");
        host.pressKey(GLFW.GLFW_KEY_ENTER);
        TestHosts.waitForText(host, "112.50 diamonds");
        TestHosts.waitForText(host, "17.50 diamonds");
        assertEquals(17.5, cards(host, Host.SECOND_PLAYER).get(1).getAsJsonObject().get("balance").getAsDouble());
    }

    @Test
    void renamesTheMerchantAccountFromTypedKeysButNotToAnEmptyName() {
        Host host = cardsPage(Host.SECOND_PLAYER);
        menu(host, SHOP, "Rename shop");
        // Enter on an empty name is refused with a message and nothing is sent.
        host.pressKey(GLFW.GLFW_KEY_ENTER);
        TestHosts.waitForText(host, "Name can't be empty");
        menu(host, SHOP, "Rename shop");
        // Raw key presses give lower-case letters, so the typed name is "mine".
        for (int key : new int[] {GLFW.GLFW_KEY_M, GLFW.GLFW_KEY_I, GLFW.GLFW_KEY_N, GLFW.GLFW_KEY_E}) {
            host.pressKey(key);
        }
        TestHosts.waitForText(host, "New name: mine_");
        host.pressKey(GLFW.GLFW_KEY_ENTER);
        TestHosts.waitForText(host, "mine");
        assertEquals("mine", cards(host, Host.SECOND_PLAYER).get(1).getAsJsonObject().get("card_name").getAsString());
    }

    // ---- helpers

    private Host open(String nick) {
        // Each test gets its own temporary game directory.
        return TestHosts.openBank(nick, gameDir);
    }

    private Host cardsPage(String nick) {
        Host host = open(nick);
        showCards(host);
        return host;
    }

    /** Goes Home then to Cards through the side bar (so the cards load again) and waits for them. */
    private static void showCards(Host host) {
        for (String page : new String[] {"Home", "Cards"}) {
            TestHosts.waitForText(host, page);
            // An x below 200 picks the sidebar entry rather than the same word drawn in the page.
            DrawnText nav = host.frame().stream().filter(t -> t.text().equals(page) && t.x() < 200).findFirst().orElseThrow();
            // The click lands mid-width and 4 px below the text's top, inside the entry.
            host.click(nav.x() + nav.width() / 2.0, nav.y() + 4, 0);
            host.tick();
        }
        TestHosts.waitForText(host, "Personal cards");
        // Personal cards is drawn before the tiles arrive, so the wait goes on until no Loading
        // text is left.
        assertTrue(host.runUntil(() -> !TestHosts.shows(host, "Loading"), 8000), host.frameTexts().toString());
    }

    private static void menu(Host host, String tile, String action) {
        // Button 1 is a right click, which opens the tile's menu; the action is then chosen with a
        // left click.
        host.clickText(tile, 1);
        TestHosts.waitForText(host, action);
        host.clickText(action, 0);
        host.tick();
    }

    /** A left click on the last drawn copy of the text (the one on top, in a dialog). */
    private static void clickLast(Host host, String text) {
        List<DrawnText> drawn = host.frame().stream().filter(t -> t.text().equals(text)).toList();
        // Throws when the text is not drawn at all.
        DrawnText last = drawn.get(drawn.size() - 1);
        host.click(last.x() + last.width() / 2.0, last.y() + 4, 0);
        host.tick();
    }

    /** A right click on the free second column of a card pane, found by its title. */
    private static void rightClickEmpty(Host host, String paneTitle) {
        DrawnText title = host.frame().stream().filter(t -> t.text().equals(paneTitle)).findFirst().orElseThrow();
        // 200 px right of the title and 40 px down is assumed to be free space in the pane's
        // second column.
        host.click(title.x() + 200, title.y() + 40, 1);
        host.tick();
    }

    /** The text drawn at the same x as the given text, dy pixels lower (a tile's lines). */
    private static String textBelow(Host host, String text, int dy) {
        // Either a missing anchor or a missing line yields "", so the caller's assertion fails
        // instead of throwing.
        return host.frame().stream().filter(t -> t.text().equals(text)).findFirst()
                .flatMap(anchor -> host.frame().stream().filter(t -> t.x() == anchor.x() && t.y() == anchor.y() + dy).findFirst())
                .map(DrawnText::text).orElse("");
    }

    /** The last text drawn on the same line to the right of the given text (a group's total). */
    private static String textRightOf(Host host, String text) {
        DrawnText anchor = host.frame().stream().filter(t -> t.text().equals(text)).findFirst().orElseThrow();
        // reduce keeps the last match in drawing order.
        return host.frame().stream().filter(t -> t.y() == anchor.y() && t.x() > anchor.x())
                .map(DrawnText::text).reduce((a, b) -> b).orElse("");
    }

    private static List<JsonElement> cards(Host host, String nick) {
        // Read as the admin so any player's cards can be listed; the tests index the items in the
        // order the bank returns them.
        String reply = host.bank.handle(Host.ADMIN, "GET", "/user/" + nick + "/cards", null, null).body();
        return JsonParser.parseString(reply).getAsJsonObject().getAsJsonArray("items").asList();
    }

    /** A bank call as another player would make it; returns its transaction id. */
    private static int tx(Host host, String caller, String method, String path, JsonObject body) {
        var reply = host.bank.handle(caller, method, path, null, body);
        // Any reply other than 200 fails the test with the bank's reply body.
        assertEquals(200, reply.status(), reply.body());
        JsonObject out = JsonParser.parseString(reply.body()).getAsJsonObject();
        // Calls that create no transaction return -1.
        return out.has("transaction_id") ? out.get("transaction_id").getAsInt() : -1;
    }

    /**
     * Takes alternating keys and values, so body("amount", 5) gives {"amount":5}; numbers stay
     * JSON numbers and any other value is stored as its string.
     */
    private static JsonObject body(Object... pairs) {
        JsonObject out = new JsonObject();
        for (int i = 0; i < pairs.length; i += 2) {
            if (pairs[i + 1] instanceof Number n) out.addProperty((String) pairs[i], n);
            else out.addProperty((String) pairs[i], pairs[i + 1].toString());
        }
        return out;
    }
}
