package com.jalvenix.bank;

import com.jalvenix.Carmona;
import com.jalvenix.CarmonaClient;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public final class BankScreen extends Screen {
    private boolean requestInFlight;
    private int shopPurchaseQty = 1;
    private int shopPurchaseMultiplier = 1;
    private boolean shopPurchaseDialogOpen;
    private ShopItem shopPurchaseItem;
    private int shopBarrelAvailable;
    private String shopBarrelMaterial = "";
    public int shopFrameId = -1;
    private String shopPurchaseQtyInput = "";
    private String shopPurchaseStacksInput = "";
    private boolean shopSliderDragging;
    private int shopPurchaseQtyActiveField = 0; // 0=none, 1=qty, 2=stacks

    /**
     * Handles every click while the purchase dialog is open and always returns true once an item
     * is set, so clicks never fall through to the screen behind.
     */
    private boolean handleShopPurchaseClick(double mouseX, double mouseY, int button) {
        if (shopPurchaseItem == null) return false;
        Layout layout = layout();
        // The modal is at most 500x380 and keeps a 10 px margin on each side of the layout when
        // the layout is smaller.
        int modalW = Math.min(500, layout.width - 20);
        int modalH = Math.min(380, layout.height - 20);
        int modalX = layout.left + (layout.width - modalW) / 2;
        int modalY = layout.top + (layout.height - modalH) / 2;
        // A click outside the modal closes the dialog and the screen.
        if (!pointInRect(mouseX, mouseY, modalX, modalY, modalW, modalH)) {
            closeShopDialog(); return true;
        }
        // Only the left button acts inside the modal; other buttons are consumed and ignored.
        if (button != 0) return true;
        int cx = modalX + 16;

        // Qty input field click
        int qtyFieldY = modalY + 84;
        if (pointInRect(mouseX, mouseY, cx, qtyFieldY, 80, 14)) {
            // Committing the pending input first keeps text typed in the other field from being
            // lost when focus switches.
            applyShopInput(); shopPurchaseQtyActiveField = 1;
            shopPurchaseQtyInput = String.valueOf(shopPurchaseQty); return true;
        }
        // Qty slider click/drag
        int sliderX = cx + 90;
        int sliderY = qtyFieldY - 2;
        // With a 500 px modal the slider is 140 px wide.
        int sliderW = modalW / 2 - 110;
        if (pointInRect(mouseX, mouseY, sliderX, sliderY, sliderW, 14)) {
            shopSliderDragging = true;
            // The position is clamped so drags past either end map to the minimum or maximum.
            double pos = clampDouble((mouseX - sliderX) / sliderW, 0, 1);
            setShopTotalFromSlider(pos); return true;
        }
        // Stacks field (only for stackable)
        boolean nonStackable = !shopPurchaseItem.stackable;
        if (!nonStackable) {
            int stacksFieldY = qtyFieldY + 38;
            if (pointInRect(mouseX, mouseY, cx, stacksFieldY, 80, 14)) {
                applyShopInput(); shopPurchaseQtyActiveField = 2;
                shopPurchaseStacksInput = String.valueOf(shopPurchaseMultiplier); return true;
            }
        }

        // Cancel / Submit buttons
        int btnH = 28, btnGap = 16;
        int btnW = 120;
        int btnY = modalY + modalH - btnH - 16;
        int cancelX = modalX + modalW / 2 - btnW - btnGap / 2;
        int payX = modalX + modalW / 2 + btnGap / 2;
        if (pointInRect(mouseX, mouseY, cancelX, btnY, btnW, btnH)) { closeShopDialog(); return true; }
        boolean nonStackableClick = !shopPurchaseItem.stackable;
        int stackMaxClick = getStackMaxSize();
        // Uses the text still being typed, so the Pay button reflects the field before it is
        // committed.
        int totalItems = nonStackableClick
                ? effectiveShopQty()
                : effectiveShopMultiplier() * stackMaxClick + effectiveShopQty();
        double totalCost = totalItems * shopPurchaseItem.pricePerUnit();
        double cardBalance = tortovayaCardBalance() != null ? tortovayaCardBalance() : 0;
        double priceTotal = BankAmountScaler.toScaledDouble(balanceMultiplier(), totalCost);
        // A positive cost that scales below one unit is raised to 1, so cheap purchases still show
        // a nonzero price.
        if (priceTotal < 1.0 && totalCost > 0) priceTotal = 1.0;
        boolean canPay = cardBalance >= priceTotal && totalItems > 0
                && totalItems <= shopBarrelAvailable && priceTotal > 0;
        if (canPay && pointInRect(mouseX, mouseY, payX, btnY, btnW, btnH)) {
            submitShopPurchase(); return true;
        }
        return true;
    }

    private void submitShopPurchase() {
        // Two-phase: reserve items from barrel BEFORE charging.
        if (shopPurchaseItem == null || requestInFlight) return;
        applyShopInput();
        boolean nonStackable = !shopPurchaseItem.stackable;
        if (nonStackable) shopPurchaseMultiplier = 0;
        int stackMax = getStackMaxSize();
        int totalItems = nonStackable ? shopPurchaseQty : shopPurchaseMultiplier * stackMax + shopPurchaseQty;
        if (totalItems <= 0) {
            setStatus(localizedComponent("Введите количество", "Enter quantity"), 0xFFFFD37A); return;
        }
        if (shopBarrelAvailable <= 0) {
            setStatus(localizedComponent("Товара нет в наличии", "Item out of stock"), 0xFFFF8B94); return;
        }
        // Asking for more than is in stock is reduced to the stock and split back into stacks. For
        // example, 150 in stock with 64 per stack gives 2 stacks and 22 items.
        if (totalItems > shopBarrelAvailable) {
            totalItems = shopBarrelAvailable;
            if (!nonStackable) {
                shopPurchaseMultiplier = totalItems / stackMax; shopPurchaseQty = totalItems % stackMax;
            } else { shopPurchaseQty = totalItems; }
            totalItems = nonStackable ? shopPurchaseQty : shopPurchaseMultiplier * stackMax + shopPurchaseQty;
        }
        double pricePerUnit = shopPurchaseItem.pricePerUnit();
        double totalCost = totalItems * pricePerUnit;
        long mult = balanceMultiplier();
        double priceTotal = BankAmountScaler.toScaledDouble(mult, totalCost);
        if (totalCost <= 0) {
            setStatus(localizedComponent("Введите количество", "Enter quantity"), 0xFFFFD37A); return;
        }
        double cardBalance = tortovayaCardBalance() != null ? tortovayaCardBalance() : 0;
        if (cardBalance < priceTotal) {
            setStatus(localizedComponent("Недостаточно средств", "Insufficient funds"), 0xFFFF8B94); return;
        }
        // The items are reserved before any charge is made. The charge happens only in
        // resumePurchaseAfterReserve.
        requestInFlight = true;
        removeResultReceived = false;
        pendingPurchaseRemove = new PendingPurchase(totalItems, pricePerUnit, mult,
                shopPurchaseItem.shopCode, shopPurchaseItem.name,
                shopPurchaseItem.pricePerN, shopPurchaseItem.amountPerPrice);
        setStatus(localizedComponent("Резервируем товар в бочке...", "Reserving items in the barrel..."), 0xFF7FCBFF);
        CarmonaClient.sendShopReserve(shopBarrelMaterial, totalItems, shopFrameId);
    }

    /**
     * Continues a pending purchase once the barrel reservation is reported.
     * Charges only for the amount actually reserved.
     */
    public void resumePurchaseAfterReserve(int given, String reservationId) {
        removeResultReceived = true;
        // The pending purchase is cleared before use, so a repeated reservation report finds null
        // and does nothing.
        PendingPurchase p = pendingPurchaseRemove;
        pendingPurchaseRemove = null;
        if (p == null) return;
        // A charge is made only when something was given and a non-blank reservation id came back.
        if (given > 0 && reservationId != null && !reservationId.isBlank()) {
            // The charge never exceeds what was requested, even if the reservation reports more.
            int actual = Math.min(given, p.amount);
            double priceTotal = BankAmountScaler.toScaledDouble(p.balanceMultiplier, actual * p.pricePerUnit);
            String note = p.itemName + " x" + actual;
            setStatus(localizedComponent("Оплачиваем покупку...", "Processing payment..."), 0xFF7FCBFF);
            BankApiService.shopBuy(currentPlayerName(), p.shopCode, p.itemName, actual,
                            priceTotal, note, p.pricePerN, p.amountPerPrice, reservationId)
                    .thenAccept(r -> Minecraft.getInstance().execute(() -> {
                        requestInFlight = false;
                        if (r.isSuccess()) {
                            Carmona.LOGGER.info("[Carmona] shopBuy OK after reserve (x" + actual + ")");
                            shopPurchaseDialogOpen = false;
                            setResultStatus(r);
                        } else {
                            Carmona.LOGGER.warn("[Carmona] shopBuy failed after reserve: " + r.summarize());
                            setStatus(localizedComponent("Магазин не найден или ошибка оплаты",
                                    "Shop not found or payment error"), 0xFFFF8B94);
                        }
                        // The screen closes whether the payment succeeded or failed.
                        Minecraft.getInstance().setScreenAndShow(null);
                    }))
                    .exceptionally(ex -> {
                        Minecraft.getInstance().execute(() -> {
                            requestInFlight = false;
                            shopPurchaseDialogOpen = false;
                            Carmona.LOGGER.error("[Carmona] shopBuy exception after reserve: " + ex.getMessage());
                            setStatus(Component.literal(BankErrorText.unwrapMessage(ex)), 0xFFFF8B94);
                            Minecraft.getInstance().setScreenAndShow(null);
                        });
                        return null;
                    });
        } else {
            // Empty or missing reservationId — abort without charging.
            requestInFlight = false;
            Carmona.LOGGER.warn("[Carmona] Reserve empty (given=" + given + ") — aborting, no charge");
            setStatus(localizedComponent("Товара нет в наличии", "Item out of stock"), 0xFFFF8B94);
        }
    }

    /** Pending purchase awaiting the barrel reservation result. */
    private static class PendingPurchase {
        final int amount; final double pricePerUnit; final long balanceMultiplier;
        final String shopCode; final String itemName; final double pricePerN; final int amountPerPrice;
        PendingPurchase(int amount, double pricePerUnit, long balanceMultiplier,
                         String shopCode, String itemName, double pricePerN, int amountPerPrice) {
            this.amount = amount; this.pricePerUnit = pricePerUnit; this.balanceMultiplier = balanceMultiplier;
            this.shopCode = shopCode; this.itemName = itemName;
            this.pricePerN = pricePerN; this.amountPerPrice = amountPerPrice;
        }
    }
    private PendingPurchase pendingPurchaseRemove = null;
    /** Set once the reservation result for the pending purchase has arrived. */
    private boolean removeResultReceived = false;

    private void closeShopDialog() { shopPurchaseDialogOpen = false; Minecraft.getInstance().setScreenAndShow(null); }

    /** Commits the typed quantity and stack inputs, clamped to the stack size and barrel stock. */
    private void applyShopInput() {
        if (shopPurchaseItem == null) return;
        boolean nonStackable = !shopPurchaseItem.stackable;
        if (nonStackable) {
            if (!shopPurchaseQtyInput.isEmpty()) {
                // For non-stackable items the quantity is the whole total, so it is capped by
                // barrel stock.
                try { int val = Integer.parseInt(shopPurchaseQtyInput); shopPurchaseQty = Math.max(0, Math.min(shopBarrelAvailable, val)); }
                catch (NumberFormatException ignored) {}
                shopPurchaseQtyInput = "";
            }
            shopPurchaseMultiplier = 0;
        } else {
            int stackMax = getStackMaxSize();
            if (!shopPurchaseStacksInput.isEmpty()) {
                // Unparsable text leaves the previous value in place, but the input is still
                // cleared.
                try { int val = Integer.parseInt(shopPurchaseStacksInput); shopPurchaseMultiplier = Math.max(0, val); }
                catch (NumberFormatException ignored) {}
                shopPurchaseStacksInput = "";
            }
            if (!shopPurchaseQtyInput.isEmpty()) {
                // The loose quantity is kept below one full stack, so the total is multiplier
                // times stack size plus a remainder. For example, with 64 per stack, 100 becomes
                // 63.
                try { int val = Integer.parseInt(shopPurchaseQtyInput); shopPurchaseQty = Math.max(0, Math.min(stackMax - 1, val)); }
                catch (NumberFormatException ignored) {}
                shopPurchaseQtyInput = "";
            }
            // Clamp multiplier so totalItems <= shopBarrelAvailable
            int total = shopPurchaseMultiplier * stackMax + shopPurchaseQty;
            // When stock is 0 no clamp is applied here, and submitShopPurchase rejects the
            // purchase instead.
            if (total > shopBarrelAvailable && shopBarrelAvailable > 0) {
                shopPurchaseMultiplier = shopBarrelAvailable / stackMax;
                shopPurchaseQty = shopBarrelAvailable % stackMax;
            }
        }
    }

    /**
     * Previews the uncommitted quantity text with the same caps as applyShopInput without changing
     * any state.
     */
    private int effectiveShopQty() {
        if (shopPurchaseQtyActiveField == 1 && !shopPurchaseQtyInput.isEmpty()) {
            try { int val = Integer.parseInt(shopPurchaseQtyInput);
                int cap = shopPurchaseItem != null && shopPurchaseItem.stackable
                        ? Math.max(0, getStackMaxSize() - 1) : Math.max(0, shopBarrelAvailable);
                return Math.max(0, Math.min(cap, val)); }
            catch (NumberFormatException ignored) {}
        }
        return shopPurchaseQty;
    }
    private int effectiveShopMultiplier() {
        if (shopPurchaseItem != null && !shopPurchaseItem.stackable) return 0;
        if (shopPurchaseQtyActiveField == 2 && !shopPurchaseStacksInput.isEmpty()) {
            try { return Math.max(0, Integer.parseInt(shopPurchaseStacksInput)); }
            catch (NumberFormatException ignored) {}
        }
        return shopPurchaseMultiplier;
    }
    private void setShopTotalFromSlider(double pos) {
        // Maps slider position 0..1 onto a total of 1..stock. For example, with 150 in stock, 0
        // gives 1, 1 gives 150, and 0.5 gives round(74.5)+1 = 76.
        int maxTotal = Math.max(1, shopBarrelAvailable);
        int total = Math.max(1, Math.min(maxTotal, (int) Math.round(pos * (maxTotal - 1)) + 1));
        if (shopPurchaseItem != null && shopPurchaseItem.stackable) {
            int stackMax = getStackMaxSize();
            shopPurchaseMultiplier = total / stackMax;
            shopPurchaseQty = total % stackMax;
        } else {
            shopPurchaseMultiplier = 0;
            shopPurchaseQty = total;
        }
        // Typed text is discarded so the slider value is not overwritten by a later
        // applyShopInput.
        shopPurchaseQtyInput = "";
        shopPurchaseStacksInput = "";
        shopPurchaseQtyActiveField = 0;
    }

    /** Layout bundle of screen coordinates. */
    private record Layout(int left, int top, int width, int height,
                           int sidebarWidth, int contentX, int contentWidth) {}
}
