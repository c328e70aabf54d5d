/*
 * Exercises the item-frame shop. A right-click on a named frame, or on the block it hangs on,
 * opens a BankScreen dialog with the stock from the test server. In the dialog, the quantity
 * fields, the slider and Pay lead to a reserve action and then a bank RPC to /shop/buy. start()
 * wraps the client connection so that each outgoing payload is logged in sent before the server
 * receives it. openShop empties that log once the dialog shows its stock and balance, so later
 * assertions see only what the steps after it send. Stock is read from the server's barrel map by
 * frame id, and balances come straight from the bank handler.
 */
package com.jalvenix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.jalvenix.bank.BankScreen;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import host.Host;

import net.minecraft.client.gui.GuiGraphicsExtractor.DrawnText;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.input.MouseButtonInfo;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.decoration.ItemFrame;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.lwjgl.glfw.GLFW;

class ShopTest {

    /**
     * The full barrel holds 150 items: 2 × 64 + 22.
     */
    private static final String FULL_STOCK = "In stock: 2 stack(s) and 22 pcs";

    @TempDir
    Path gameDir;

    private Host host;
    /** What the mod sent to the game server: shop actions, and bank RPCs to /shop/buy. */
    private final List<String> sent = new CopyOnWriteArrayList<>();

    /** A host (Alex buying) behind the licence check, with the mod's payloads recorded on their way. */
    private void start() {
        host = new Host(Host.ADMIN, gameDir);
        TestHosts.behindLicence();
        // Every payload is parsed as JSON and logged as "action path". A bank_rpc is logged only
        // when its path is /shop/buy, so other bank traffic stays out of the log. Every payload,
        // logged or not, is still passed to host.server.receive.
        host.minecraft.setConnection(new ClientPacketListener((channel, bytes) -> {
            JsonObject request = JsonParser.parseString(new String(bytes, StandardCharsets.UTF_8)).getAsJsonObject();
            String action = request.get("action").getAsString();
            String path = request.has("path") ? request.get("path").getAsString() : "";
            // An action without a path, such as reserve, gives "reserve " and trim turns it into
            // "reserve".
            if (!action.equals("bank_rpc") || path.equals("/shop/buy")) sent.add((action + " " + path).trim());
            host.server.receive(channel, bytes);
        }));
    }

    /** Right-clicks the shop frame and waits for the server's stock and the card's balance. */
    private void openShop(String stockText) {
        // CONSUME shows that the mod took the click on the frame.
        assertEquals(InteractionResult.CONSUME, host.useEntity(host.shopFrame));
        TestHosts.waitForText(host, stockText);
        // Every test starts from a card balance of 500.00; the payment test later expects 495
        // after a price of 5.
        TestHosts.waitForText(host, "Balance: 500.00");
        // Clearing the log here drops the requests that loaded the dialog.
        sent.clear();
    }

    private DrawnText quantityLabel() {
        return host.frame().stream().filter(t -> t.text().equals("Quantity:")).findFirst().orElseThrow();
    }

    /** Clicks the quantity (row 0) or stacks (row 1) field, clears it and types the text, then Enter. */
    private void enter(int row, String text) {
        DrawnText label = quantityLabel();
        // The field boxes sit 40 px right of the label and 19 px below it, and each row is 38 px
        // lower, so the stacks field is at y + 57. The two backspaces clear at most two
        // characters.
        host.click(label.x() + 40, label.y() + 19 + row * 38, 0);
        host.pressKey(GLFW.GLFW_KEY_BACKSPACE);
        host.pressKey(GLFW.GLFW_KEY_BACKSPACE);
        host.typeText(text);
        host.pressKey(GLFW.GLFW_KEY_ENTER);
        // The tick redraws the screen so that frame texts show the new total.
        host.tick();
    }

    private int stock() {
        // The test server counts barrel contents per shop frame id.
        return host.server.barrels.get(host.shopFrame.getId());
    }

    private double balance(String nick, String cardName) {
        // Asks the bank handler directly as the admin, not through the mod, and returns the
        // balance of the card with the given name from items.
        String body = host.bank.handle(Host.ADMIN, "GET", "/user/" + nick + "/cards", new JsonObject(), new JsonObject()).body();
        for (JsonElement card : JsonParser.parseString(body).getAsJsonObject().getAsJsonArray("items")) {
            if (card.getAsJsonObject().get("card_name").getAsString().equals(cardName)) return card.getAsJsonObject().get("balance").getAsDouble();
        }
        throw new AssertionError(cardName + " not in " + body);
    }

    private void nameShopItem(String name) {
        ItemStack item = new ItemStack(Items.DIAMOND);
        // The hover name is what the shop reads: a pipe-separated text such as "Алмазы|5|64|1234"
        // lists a shop, and a plain name does not.
        item.setHoverName(Component.literal(name));
        host.shopFrame.setItem(item);
    }

    private ItemFrame addFrame(double x, double y, double z, Direction facing, String name) {
        ItemStack item = name == null ? ItemStack.EMPTY : new ItemStack(Items.DIAMOND);
        if (name != null) item.setHoverName(Component.literal(name));
        ItemFrame frame = new ItemFrame(host.level, new Vec3(x, y, z), facing, item);
        host.level.addFreshEntity(frame);
        return frame;
    }

    private void assertLeftToTheGame(InteractionResult result) {
        // PASS leaves the click to the game, and no screen may have opened after a tick.
        assertEquals(InteractionResult.PASS, result);
        host.tick();
        assertNull(host.screen());
    }

    @Test
    void rightClickOnTheFrameOrItsBlockOpensTheDialogWithTheServersShop() {
        start();
        openShop(FULL_STOCK);
        assertTrue(TestHosts.shows(host, "Алмазы"), host.frameTexts().toString());
        assertTrue(TestHosts.shows(host, "5.00 diamonds"), host.frameTexts().toString());
        host.pressKey(GLFW.GLFW_KEY_ESCAPE);
        // The barrel changes while the dialog is closed, and the next open shows 0 stacks and 20
        // pcs, so stock is fetched anew on each opening.
        host.server.barrels.put(host.shopFrame.getId(), 20);
        // A click on the block also opens the dialog, and the mod answers it with FAIL, not
        // CONSUME.
        assertEquals(InteractionResult.FAIL, host.useBlock(Host.SHOP_BLOCK));
        TestHosts.waitForText(host, "In stock: 0 stack(s) and 20 pcs");
        host.pressKey(GLFW.GLFW_KEY_ESCAPE);

        // A name without the pipe-separated fields, or an empty frame, is not a shop: frame and
        // block clicks both pass to the game.
        nameShopItem("Просто алмаз");
        assertLeftToTheGame(host.useEntity(host.shopFrame));
        assertLeftToTheGame(host.useBlock(Host.SHOP_BLOCK));
        host.shopFrame.setItem(ItemStack.EMPTY);
        assertLeftToTheGame(host.useEntity(host.shopFrame));
        assertLeftToTheGame(host.useBlock(Host.SHOP_BLOCK));
    }

    @Test
    void typedItemsAndStacksAndTheSliderSetTheTotalAndThePrice() {
        start();
        openShop(FULL_STOCK);
        // The default listing prices 64 items at 5.00, so each price below is items × 5 / 64,
        // rounded to cents.
        assertTrue(TestHosts.shows(host, "1 st."), host.frameTexts().toString());
        // "1x00" ends as 1 stack and 63 pcs, which is 127 items at 127 × 5 / 64 = 9.92.
        enter(0, "1x00");
        assertTrue(TestHosts.shows(host, "1 st. and 63 pcs") && TestHosts.shows(host, "9.92 diamonds"), host.frameTexts().toString());
        // Five stacks exceed the 150 in stock, so the total settles at 150, which is 2 st. and 22
        // pcs at 11.72.
        enter(1, "5");
        assertTrue(TestHosts.shows(host, "2 st. and 22 pcs") && TestHosts.shows(host, "11.72 diamonds"), host.frameTexts().toString());

        DrawnText label = quantityLabel();
        BankScreen screen = (BankScreen) host.screen();
        // A click 90 px right of the label puts the slider at 1 pc (0.08). Dragging 70 px further
        // gives 76 items, which is 1 st. and 12 pcs at 5.94.
        screen.mouseClicked(new MouseButtonEvent(label.x() + 90, label.y() + 18, new MouseButtonInfo(0)), false);
        host.tick();
        assertTrue(TestHosts.shows(host, "1 pcs") && TestHosts.shows(host, "0.08 diamonds"), host.frameTexts().toString());
        screen.mouseDragged(new MouseButtonEvent(label.x() + 90 + 70, label.y() + 18, new MouseButtonInfo(0)), 70, 0);
        host.tick();
        assertTrue(TestHosts.shows(host, "1 st. and 12 pcs") && TestHosts.shows(host, "5.94 diamonds"), host.frameTexts().toString());
    }

    @Test
    void payReservesChargesTheCardPaysTheShopAndHandsTheItems() {
        start();
        openShop(FULL_STOCK);
        host.clickText("Pay", 0);
        assertTrue(host.runUntil(() -> host.screen() == null, 8000), host.frameTexts().toString());
        // Pay sends exactly two messages, in this order: the reservation, then the bank RPC to
        // /shop/buy.
        assertEquals(List.of("reserve", "bank_rpc /shop/buy"), sent);
        assertEquals(64, host.server.inventory.get("minecraft:diamond"));
        // One stack of 64 leaves 150 − 64 = 86 in the barrel. The buyer's card loses the price of
        // 5 (500 to 495), and the seller's "Shop Steve" card reads 5.0.
        assertEquals(150 - 64, stock());
        assertEquals(495.0, balance(Host.ADMIN, "Тортовая"));
        assertEquals(5.0, balance(Host.SECOND_PLAYER, "Shop Steve"));
    }

    @Test
    void payStaysGreyedWithoutMoneyStockOrQuantityAndAnEmptyReservationChargesNothing() {
        start();
        // A price of 600 is more than the 500 on the card.
        nameShopItem("Алмазы|600|64|1234");
        openShop(FULL_STOCK);
        host.clickText("Pay", 0);
        host.pressKey(GLFW.GLFW_KEY_ESCAPE);
        nameShopItem("Алмазы|5|64|1234");
        host.server.barrels.put(host.shopFrame.getId(), 0);
        // With the barrel empty, the dialog shows 0 stacks.
        openShop("In stock: 0 stack(s)");
        host.clickText("Pay", 0);
        host.pressKey(GLFW.GLFW_KEY_ESCAPE);
        host.server.barrels.put(host.shopFrame.getId(), 150);
        openShop(FULL_STOCK);
        // Setting stacks to 0 brings the total to 0 pcs.
        enter(1, "0");
        assertTrue(TestHosts.shows(host, "0 pcs"), host.frameTexts().toString());
        host.clickText("Pay", 0);
        host.tick();
        // openShop empties the log, so this check covers what followed the last opening: the Pay
        // click with 0 pcs.
        assertEquals(List.of(), sent);

        enter(1, "1");
        // The barrel is emptied after the dialog showed stock. Pay then sends the reservation but
        // no /shop/buy follows, the dialog stays open, and neither balance nor inventory changes.
        host.server.barrels.put(host.shopFrame.getId(), 0);
        host.clickText("Pay", 0);
        assertFalse(host.runUntil(() -> sent.contains("bank_rpc /shop/buy"), 1000));
        assertEquals(List.of("reserve"), sent);
        assertTrue(host.screen() instanceof BankScreen);
        assertEquals(500.0, balance(Host.ADMIN, "Тортовая"));
        assertNull(host.server.inventory.get("minecraft:diamond"));
    }

    @Test
    void closeButtonClickOutsideAndEscLeaveWithoutSending() {
        start();
        openShop(FULL_STOCK);
        host.clickText("Close", 0);
        assertTrue(host.runUntil(() -> host.screen() == null, 2000));
        openShop(FULL_STOCK);
        // A click at (2, 2) lands outside the dialog and closes it, as Close and Esc do.
        host.click(2, 2, 0);
        assertTrue(host.runUntil(() -> host.screen() == null, 2000));
        openShop(FULL_STOCK);
        host.pressKey(GLFW.GLFW_KEY_ESCAPE);
        assertTrue(host.runUntil(() -> host.screen() == null, 2000));
        assertEquals(List.of(), sent);
        // None of the three ways out sends anything, and the stock stays at 150.
        assertEquals(150, stock());
    }

    @Test
    void sendShopRemoveMovesItemsFromTheBarrelToTheInventory() {
        start();
        // Called without ticking: the test server has applied the move by the time the call
        // returns, taking 150 to 140.
        CarmonaClient.sendShopRemove("minecraft:diamond", 10, host.shopFrame.getId(), "n1");
        assertEquals(140, stock());
        assertEquals(10, host.server.inventory.get("minecraft:diamond"));
    }

    @Test
    void updateShopAvailableSetsTheDialogsStock() {
        start();
        openShop(FULL_STOCK);
        ((BankScreen) host.screen()).updateShopAvailable(70);
        TestHosts.waitForText(host, "In stock: 1 stack(s) and 6 pcs");
    }

    @Test
    void aBlockClickChoosesTheNearestFilledFrameHangingOnThatBlock() {
        start();
        // Block (1, 64, 0) has no frame, so the click goes to the game.
        assertLeftToTheGame(host.useBlock(new BlockPos(1, 64, 0)));
        addFrame(0.5, 64.5, -0.03125, Direction.SOUTH, "Изумруды|1|1|5678");
        addFrame(0.5, 64.5, 0.98, Direction.SOUTH, "Золото|1|1|5678");
        addFrame(0.5, 64.5, 0.9, Direction.SOUTH, null);
        // On SHOP_BLOCK the dialog shows Золото, the filled frame at z 0.98. The empty frame at
        // 0.9 gives nothing. The frame at −0.03125 answers a click on block (0, 64, −1) instead.
        assertEquals(InteractionResult.FAIL, host.useBlock(Host.SHOP_BLOCK));
        TestHosts.waitForText(host, "Золото");
        host.pressKey(GLFW.GLFW_KEY_ESCAPE);
        assertEquals(InteractionResult.FAIL, host.useBlock(new BlockPos(0, 64, -1)));
        TestHosts.waitForText(host, "Изумруды");
    }
}
