/*
 * Drives the Admin page of BankScreen as the admin player, through the host's clicks and typing.
 * Each outcome is checked both on screen and by calling the host's bank handler directly. Screen
 * actions run RPCs on BankApiService's EXECUTOR pool, so the helpers wait before trusting a
 * reloaded page: until waits for a condition, and quiet waits for three idle ticks in a row.
 * Widgets are found by their drawn text and clicked at fixed offsets from it. Every bank read goes
 * through call, with the admin as caller.
 */
package com.jalvenix.bank;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.jalvenix.TestHosts;

import java.lang.reflect.Field;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

import host.Host;

import net.minecraft.client.gui.GuiGraphicsExtractor.DrawnText;
import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.BlockHitResult;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The admin page, driven as the admin player Alex: balances, rights, the user menu, history rollback, ATMs. */
class AdminPageTest {

    @TempDir
    Path gameDir;

    /**
     * Reads the private static EXECUTOR by reflection and counts it idle only when no task is
     * running and none is queued.
     */
    static boolean rpcsIdle() {
        try {
            Field field = BankApiService.class.getDeclaredField("EXECUTOR");
            field.setAccessible(true);
            ThreadPoolExecutor pool = (ThreadPoolExecutor) field.get(null);
            return pool.getActiveCount() == 0 && pool.getQueue().isEmpty();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Ticks until no RPC has run for three ticks, so the reloads an action chains have all landed. */
    static void quiet(Host host) {
        int[] idleTicks = {0};
        // The one-element array lets the lambda keep a count across ticks, and any busy tick
        // resets it to 0. For example, the check sequence idle, busy, idle, idle, idle succeeds on
        // the fifth check.
        until(host, () -> (idleTicks[0] = rpcsIdle() ? idleTicks[0] + 1 : 0) >= 3);
    }

    @Test
    void balanceActionsChangeTheBankAndTheCurrentAndAfterLinesFollow() {
        Host host = openAdmin("Balance");
        quiet(host); // a reload landing calls syncAdminForm, which refills a blank nick with the player's own
        // under() gives the input boxes 16 px below the Player, Amount and Note labels.
        DrawnText player = under(host, "Player"), amount = under(host, "Amount"), note = under(host, "Note");
        // A blank recipient is refused before the amount is looked at.
        fill(host, player, "");
        clickLast(host, "Deposit");
        TestHosts.waitForText(host, "Enter the recipient");
        fill(host, player, "Steve");
        // "1.2.3" is not a number, while 0 and −5 are numbers but not above zero. None of these
        // reaches the bank, so Steve stays at 100.
        fill(host, amount, "1.2.3");
        clickLast(host, "Deposit");
        TestHosts.waitForText(host, "Invalid amount");
        fill(host, amount, "0");
        clickLast(host, "Deposit");
        TestHosts.waitForText(host, "greater than zero");
        // clickText switches the mode tab, and clickLast presses the action button, which is drawn
        // after the page.
        host.clickText("Withdraw", 0);
        fill(host, amount, "-5");
        clickLast(host, "Withdraw");
        TestHosts.waitForText(host, "greater than zero");
        assertEquals(100.0, balance(host, "Steve"));

        host.clickText("Deposit", 0);
        fill(host, amount, "50");
        fill(host, note, "gift");
        // The preview adds the typed amount to the current balance: 100 + 50 = 150.
        TestHosts.waitForText(host, "Current balance: 100.00");
        TestHosts.waitForText(host, "After operation: 150.00");
        clickLast(host, "Deposit");
        until(host, () -> balance(host, "Steve") == 150.0);
        // The note is stored with the deposit on the first listed transaction.
        assertEquals("gift", transactions(host, "Steve").get(0).getAsJsonObject().get("note").getAsString());
        TestHosts.waitForText(host, "Current balance: 150.00");
        // The amount stays 50 after the deposit, so the preview becomes 150 and 200.
        TestHosts.waitForText(host, "After operation: 200.00");

        host.clickText("Withdraw", 0);
        fill(host, amount, "30");
        // A withdrawal of 30 previews 150 − 30 = 120.
        TestHosts.waitForText(host, "After operation: 120.00");
        clickLast(host, "Withdraw");
        until(host, () -> balance(host, "Steve") == 120.0);
        TestHosts.waitForText(host, "Current balance: 120.00");

        host.clickText("Adjust", 0);
        fill(host, amount, "75");
        // Adjust sets the balance outright, so 75 is previewed as 75 and not added.
        TestHosts.waitForText(host, "After operation: 75.00");
        clickLast(host, "Apply");
        until(host, () -> balance(host, "Steve") == 75.0);
        TestHosts.waitForText(host, "Current balance: 75.00");
    }

    @Test
    void rightsLoadForATypedNickAndARowClickAndTogglesAndRolesAreKeptByTheBank() {
        // Entering Rights with the nick already in the box loads that player's rights, as Load does.
        Host host = openAdmin("Balance");
        quiet(host);
        // Thanks to the earlier quiet, the nick box holds the admin's own nick, so entering Rights
        // loads the admin's role.
        clickLast(host, "Rights");
        TestHosts.waitForText(host, "Role: Administration");
        // Steve is blocked at the bank directly, so the loaded state must show it.
        call(host, "POST", "/user/Steve/block", null, new JsonObject());
        // The nick box shows "Alex" as its value; last picks the box over a same-named text drawn
        // earlier.
        fill(host, last(host, "Alex"), "Steve");
        clickLast(host, "Load");
        TestHosts.waitForText(host, "Rights loaded: Steve");
        TestHosts.waitForText(host, "Role: User");
        TestHosts.waitForText(host, "✗ Blocked");
        assertEquals(List.of(), onRights(host));

        host.clickText("Reports", 0);
        // The Reports toggle is stored at the bank as the right manage_abuse, and its label then
        // draws with an X.
        until(host, () -> rights(host, "Steve").toString().equals("[\"manage_abuse\"]"));
        until(host, () -> onRights(host).equals(List.of("Reports")));
        quiet(host);
        // Clicking the role text moves Steve from user to moderator.
        host.clickText("Role: User", 0);
        until(host, () -> role(host, "Steve").equals("moderator"));
        quiet(host);
        TestHosts.waitForText(host, "Role: Moderator");

        // A click on the admin's row in the user list loads that player's rights.
        host.clickText("Alex", 0);
        TestHosts.waitForText(host, "Rights loaded: Alex");
        TestHosts.waitForText(host, "Role: Administration");
        TestHosts.waitForText(host, "✓ Active");
    }

    @Test
    void theUserMenuGrantsRevokesBlocksAndUnblocksAtTheBank() {
        Host host = openAdmin("Rights");
        fill(host, last(host, "Alex"), "Steve");
        clickLast(host, "Load");
        TestHosts.waitForText(host, "Rights loaded: Steve");

        // Make admin gives role admin. Remove admin returns role user with no rights left. The
        // role drawn under Steve's row follows each change.
        menu(host, "Make admin");
        until(host, () -> role(host, "Steve").equals("admin"));
        until(host, () -> rowRole(host, "Steve").equals("Administration"));
        menu(host, "Remove admin");
        until(host, () -> role(host, "Steve").equals("user") && rights(host, "Steve").isEmpty());
        until(host, () -> rowRole(host, "Steve").equals("User"));
        menu(host, "Block");
        until(host, () -> blocked(host, "Steve"));
        TestHosts.waitForText(host, "✗ Blocked");
        menu(host, "Unblock");
        until(host, () -> !blocked(host, "Steve"));
        TestHosts.waitForText(host, "✓ Active");
    }

    @Test
    void historyRowsRollBackAtTheBankAndCannotBeTickedAgain() {
        Host host = openAdmin("History");
        fill(host, first(host, "Alex"), "Steve");
        clickLast(host, "Load");
        TestHosts.waitForText(host, "#6");
        // With nothing ticked, Roll back... shows a message instead of the dialog.
        clickLast(host, "Roll back...");
        TestHosts.waitForText(host, "Select transactions first");
        assertFalse(TestHosts.shows(host, "Restore balance"));

        // Clicking a row's id opens its details, and a click at (5, 5) closes them again.
        host.clickText("#4", 0);
        TestHosts.waitForText(host, "Date and time:");
        host.click(5, 5, 0);
        until(host, () -> !TestHosts.shows(host, "Date and time:"));

        tick(host, "#6");
        clickLast(host, "Roll back...");
        TestHosts.waitForText(host, "Restore balance");
        // Both options are toggled before the roll-back of #6, after which Steve's balance reads
        // 100.
        toggle(host, "Restore balance");
        toggle(host, "Take items");
        clickLast(host, "Roll back");
        until(host, () -> rolledBack(host, "Steve", 6));
        assertEquals(100.0, balance(host, "Steve"));
        TestHosts.waitForText(host, "Rolled back 1 of 1");
        // The exact text "Rolled back" and the reappearance of #4 show that the list has reloaded.
        until(host, () -> host.frameTexts().contains("Rolled back") && TestHosts.shows(host, "#4"));
        quiet(host);
        // A rolled-back row cannot be ticked again, so the count stays 0.
        tick(host, "#6");
        TestHosts.waitForText(host, "Selected: 0");
        // Neither a roll-back nor a reload leaves a tick behind to roll back.
        clickLast(host, "Roll back...");
        TestHosts.waitForText(host, "Select transactions first");
        assertFalse(TestHosts.shows(host, "Restore balance"));
        tick(host, "#4");
        TestHosts.waitForText(host, "Selected: 1");
        // Load also clears a tick that is pending.
        clickLast(host, "Load");
        TestHosts.waitForText(host, "Selected: 0");
        quiet(host);
        clickLast(host, "Roll back...");
        assertFalse(TestHosts.shows(host, "Restore balance"));

        tick(host, "#4");
        clickLast(host, "Roll back...");
        toggle(host, "Restore balance");
        clickLast(host, "Roll back");
        until(host, () -> rolledBack(host, "Steve", 4));
        // Rolling back #4 with Restore balance takes Steve from 100 to 40, and the admin then
        // reads 560.
        assertEquals(40.0, balance(host, "Steve"));
        assertEquals(560.0, balance(host, "Alex"));
    }

    @Test
    void atmsAreAddedFromTypedOrPickedCoordinatesListedAndDeleted() {
        Host host = openAdmin("Bank management");
        host.clickText("Add ATM", 0);
        TestHosts.waitForText(host, "Create ATM");
        // An empty code is refused first, then missing coordinates.
        host.clickText("Create ATM", 0);
        TestHosts.waitForText(host, "Enter the ATM code");
        fill(host, first(host, "ATM code"), "A1");
        host.clickText("Create ATM", 0);
        TestHosts.waitForText(host, "Enter valid coordinates");
        fill(host, first(host, "X"), "10");
        fill(host, first(host, "Y"), "64");
        fill(host, first(host, "Z"), "-5");
        // Clicking the dimension button that reads Overworld switches it, and A1 is stored in
        // the_nether.
        host.clickText("Overworld", 0);
        host.clickText("Create ATM", 0);
        TestHosts.waitForText(host, "ATM A1 created");
        // The test server counts ATM refreshes: one after each creation and one after the
        // deletion, 3 in all by the end.
        assertEquals(1, host.server.atmRefreshes);

        // The faked hit result gives Under cursor the block coordinates it copies into the form.
        host.minecraft.hitResult = new BlockHitResult(new BlockPos(3, 70, 4));
        fill(host, first(host, "ATM code"), "B2");
        host.clickText("Under cursor", 0);
        TestHosts.waitForText(host, "Block coordinates under cursor: 3, 70, 4");
        host.clickText("Create ATM", 0);
        TestHosts.waitForText(host, "ATM B2 created");
        assertEquals("[A1 10,64,-5 the_nether, B2 3,70,4 overworld]", atms(host));

        host.clickText("ATM list", 0);
        TestHosts.waitForText(host, "10,64,-5 [the_nether]");
        TestHosts.waitForText(host, "3,70,4 [overworld]");
        // ✕ deletes the first listed ATM, A1, and leaves B2.
        host.clickText("✕", 0);
        TestHosts.waitForText(host, "ATM list (1)");
        assertEquals("[B2 3,70,4 overworld]", atms(host));
        assertEquals(3, host.server.atmRefreshes);
    }

    // ---- driving the screen

    /** Opens the bank as Alex, then the Admin page and one of its sections. */
    private Host openAdmin(String section) {
        return openAdmin(TestHosts.openBank(Host.ADMIN, gameDir), section);
    }

    static Host openAdmin(Host host, String section) {
        // The Admin tab is waited for because it is not drawn at once when the bank opens.
        until(host, () -> host.frameTexts().contains("Admin"));
        host.clickText("Admin", 0);
        TestHosts.waitForText(host, "Balance operations");
        clickLast(host, section);
        return host;
    }

    static DrawnText first(Host host, String text) {
        // Takes the first drawn text equal to the given one and fails with every frame text
        // listed.
        return host.frame().stream().filter(t -> t.text().equals(text)).findFirst().orElseThrow(() -> missing(host, text));
    }

    /** The last drawn text equal to the given one: widgets draw after the page, so a button before a same-named label. */
    static DrawnText last(Host host, String text) {
        return host.frame().stream().filter(t -> t.text().equals(text)).reduce((a, b) -> b).orElseThrow(() -> missing(host, text));
    }

    private static IllegalStateException missing(Host host, String text) {
        return new IllegalStateException("\"" + text + "\" is not on the screen: " + host.frameTexts());
    }

    static void clickLast(Host host, String text) {
        DrawnText target = last(host, text);
        // Clicks the horizontal centre of the text, 4 px below its top.
        host.click(target.x() + target.width() / 2.0, target.y() + 4, 0);
        host.tick();
    }

    /** Clicks the box showing the text (its value or hint), clears it and types the value. */
    static void fill(Host host, DrawnText shown, String value) {
        host.click(shown.x() + 4, shown.y() + 2, 0);
        // Key code 259 is GLFW's backspace; 70 presses clear values of up to 70 characters.
        for (int i = 0; i < 70; i++) host.pressKey(259);
        host.typeText(value);
        host.tick();
    }

    /** Where the box under a field label shows its text. */
    private static DrawnText under(Host host, String label) {
        DrawnText text = first(host, label);
        // Only x and y matter to fill; the label is carried just as the text.
        return new DrawnText(text.x(), text.y() + 16, text.width(), label);
    }

    /** The labels of the Rights section drawn with an X beside them. */
    static List<String> onRights(Host host) {
        List<DrawnText> frame = host.frame();
        // A label counts as on when an "X" is drawn 17 px to its left and 1 px higher.
        return frame.stream().filter(t -> frame.stream().anyMatch(x -> x.text().equals("X")
                && x.x() == t.x() - 17 && x.y() == t.y() - 1)).map(DrawnText::text).toList();
    }

    /** The role drawn under a nick in the user list. */
    private static String rowRole(Host host, String nick) {
        DrawnText row = host.frame().stream().filter(t -> t.text().equals(nick)).findFirst().orElse(null);
        // The role is the text at the nick's x and 10 px below it, or empty when either is
        // missing.
        return row == null ? "" : host.frame().stream().filter(t -> t.x() == row.x() && t.y() == row.y() + 10).map(DrawnText::text)
                .findFirst().orElse("");
    }

    /** A right click on Steve's row, then a left click on the menu entry. */
    private static void menu(Host host, String entry) {
        until(host, () -> TestHosts.shows(host, "Steve"));
        // Button 1 is a right click, which opens the row's menu.
        host.clickText("Steve", 1);
        TestHosts.waitForText(host, entry);
        host.clickText(entry, 0);
    }

    /** Clicks the checkbox left of a rollback dialog label. */
    private static void toggle(Host host, String label) {
        DrawnText text = first(host, label);
        // The checkbox sits 16 px left of the label and 3 px down.
        host.click(text.x() - 16, text.y() + 3, 0);
        host.tick();
    }

    /** Ticks the history row of the transaction: its checkbox sits left of the "#id" text. */
    private static void tick(Host host, String id) {
        DrawnText row = first(host, id);
        // The row checkbox is 38 px left and 12 px below the id. There is no tick here, so callers
        // wait with waitForText.
        host.click(row.x() - 38, row.y() + 12, 0);
    }

    static void until(Host host, java.util.function.BooleanSupplier condition) {
        // Every wait gets an 8000 limit, and the failure message, listing the frame texts, is
        // built only on failure.
        assertTrue(host.runUntil(condition, 8000), () -> "never came true: " + host.frameTexts());
    }

    // ---- reading the bank

    static JsonObject call(Host host, String method, String path, JsonObject query, JsonObject body) {
        // Every read runs as the admin, straight through the bank handler.
        return JsonParser.parseString(host.bank.handle(Host.ADMIN, method, path, query, body).body()).getAsJsonObject();
    }

    private static double balance(Host host, String nick) {
        // Only the first card in items is read.
        return call(host, "GET", "/user/" + nick + "/cards", null, null).getAsJsonArray("items").get(0)
                .getAsJsonObject().get("balance").getAsDouble();
    }

    private static JsonArray transactions(Host host, String nick) {
        JsonObject query = new JsonObject();
        query.addProperty("nick", nick);
        return call(host, "GET", "/transactions", query, null).getAsJsonArray("items");
    }

    private static boolean rolledBack(Host host, String nick, int id) {
        for (var tx : transactions(host, nick)) {
            JsonObject row = tx.getAsJsonObject();
            // Gives the row's rolled_back flag, or false when the id is not listed.
            if (row.get("id").getAsInt() == id) return row.get("rolled_back").getAsBoolean();
        }
        return false;
    }

    private static JsonArray rights(Host host, String nick) {
        return call(host, "GET", "/admin/users/" + nick + "/rights", null, null).getAsJsonArray("rights");
    }

    private static String role(Host host, String nick) {
        return call(host, "GET", "/admin/users/" + nick + "/rights", null, null).get("role").getAsString();
    }

    private static boolean blocked(Host host, String nick) {
        return call(host, "GET", "/admin/users/" + nick + "/sanctions", null, null).get("is_blocked").getAsBoolean();
    }

    private static String atms(Host host) {
        // Writes each ATM as "code x,y,z dimension"; the coordinates use the JSON element's text,
        // so they appear as written in the reply.
        return call(host, "GET", "/atms", null, null).getAsJsonArray("items").asList().stream()
                .map(e -> e.getAsJsonObject())
                .map(a -> a.get("atm_number").getAsString() + " " + a.get("coord_x") + "," + a.get("coord_y") + ","
                        + a.get("coord_z") + " " + a.get("dimension").getAsString())
                .toList().toString();
    }
}
