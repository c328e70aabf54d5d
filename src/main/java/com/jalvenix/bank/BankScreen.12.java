package com.jalvenix.bank;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import java.time.LocalDateTime;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;

/**
 * Modal dialogs for this bank screen (rollback, transaction detail, card close, shop purchase) and
 * the layout of the home assistant panel; each dialog is drawn over a backdrop that dims the rest
 * of the screen.
 */
public final class BankScreen extends Screen {
    private JsonObject lifeDetailTx;
    private JsonObject transactionDetailTx;
    private boolean homeAssistantOpen;
    /**
     * The rollback dialog starts with balance restore on and item taking off.
     */
    private boolean rollbackRestoreBalance = true;
    private boolean rollbackTakeItems;
    /**
     * Both card indices start at -1, before any card is picked.
     */
    private int cardCloseSourceIndex = -1;
    private int cardCloseTargetIndex = -1;
    /**
     * LinkedHashSet keeps the order in which ids were selected and ignores duplicates; its size is
     * the count shown in the rollback dialog.
     */
    private final Set<Integer> selectedHistoryIds = new LinkedHashSet<>();
    private ShopItem shopPurchaseItem;

    private record Layout(int left, int top, int width, int height, int sidebarWidth, int contentX, int contentWidth) {
    }

    private record PaneBounds(int x, int y, int width, int height) {
    }

    private record ModalBounds(int x, int y, int width, int height) {
    }

    private record CardCloseTargetHitbox(int x, int y, int width, int height, CardSlotView view) {
    }

    private int shopPurchaseQty = 1;
    private int shopPurchaseMultiplier = 1;
    private int shopBarrelAvailable;
    private String shopBarrelMaterial = "";
    private String shopPurchaseQtyInput = "";
    private String shopPurchaseStacksInput = "";
    /**
     * 0 means neither field is being edited; 1 is the quantity field and 2 the stacks field. The
     * active field shows its raw input with a trailing "_" instead of the parsed value.
     */
    private int shopPurchaseQtyActiveField = 0;

    private void drawRollbackDialog(GuiGraphicsExtractor guiGraphics, Layout layout) {
        ModalBounds modal = rollbackDialogBounds(layout);
        drawModalBackdrop(guiGraphics);
        drawPanel(guiGraphics, modal.x(), modal.y(), modal.width(), modal.height(), 0xF0132138, 0xFF2D6BAA);
        guiGraphics.text(font, Component.translatable("screen.carmona.bank.admin.history.rollback_title"), modal.x() + 16, modal.y() + 12, 0xFFF2F7FF, false);
        guiGraphics.text(font, Component.translatable("screen.carmona.bank.admin.history.selected_count", selectedHistoryIds.size()), modal.x() + 16, modal.y() + 30, 0xFF9AB6D8, false);
        drawRightToggleLabel(guiGraphics, modal.x() + 16, modal.y() + 50, rollbackRestoreBalance, Component.translatable("screen.carmona.bank.admin.history.restore_balance"));
        drawRightToggleLabel(guiGraphics, modal.x() + 16, modal.y() + 74, rollbackTakeItems, Component.translatable("screen.carmona.bank.admin.history.take_items"));
        // The items label is shown only while item taking is switched on.
        if (rollbackTakeItems) {
            guiGraphics.text(font, Component.translatable("screen.carmona.bank.admin.history.items"), modal.x() + 16, modal.y() + 98, 0xFF73D3FF, false);
        }
        drawDialogButton(guiGraphics, rollbackDialogCancelBounds(layout), Component.translatable("screen.carmona.bank.button.close"), false);
        drawDialogButton(guiGraphics, rollbackDialogApplyBounds(layout), Component.translatable("screen.carmona.bank.admin.history.rollback_confirm"), true);
    }

    private void drawTransactionDetailDialog(GuiGraphicsExtractor guiGraphics, Layout layout) {
        ModalBounds modal = transactionDialogBounds(layout);
        drawModalBackdrop(guiGraphics);
        drawPanel(guiGraphics, modal.x(), modal.y(), modal.width(), modal.height(), 0xF0132138, 0xFF2D6BAA);
        drawTransactionDialogBody(guiGraphics, modal, transactionDetailTx);
    }

    private void drawLifeTransactionDialog(GuiGraphicsExtractor guiGraphics, Layout layout) {
        ModalBounds modal = lifeDialogBounds(layout);
        drawModalBackdrop(guiGraphics);
        drawPanel(guiGraphics, modal.x(), modal.y(), modal.width(), modal.height(), 0xF0132138, 0xFF2D6BAA);
        drawTransactionDialogBody(guiGraphics, modal, lifeDetailTx);
    }

    private void drawTransactionDialogBody(GuiGraphicsExtractor guiGraphics, ModalBounds modal, JsonObject tx) {
        guiGraphics.text(font, Component.translatable("screen.carmona.bank.life.history"), modal.x() + 16, modal.y() + 12, 0xFFF2F7FF, false);
        // The heading is drawn before the null check, so an empty dialog still has a title.
        if (tx == null) {
            return;
        }
        if (isRolledBack(tx)) {
            guiGraphics.text(font, Component.translatable("screen.carmona.bank.tx.rolled_back"), modal.x() + modal.width() - 104, modal.y() + 12, 0xFFFFD37A, false);
        }
        int cursorY = modal.y() + 30;
        int txId = BankJson.intValue(tx, "id", -1);
        // A missing id defaults to -1 and skips the id row and its 16px.
        if (txId >= 0) {
            guiGraphics.text(font, Component.literal("#" + txId), modal.x() + 16, cursorY, 0xFF73D3FF, false);
            cursorY += 16;
        }
        guiGraphics.text(font, Component.literal(transactionDetailTitle(tx)), modal.x() + 16, cursorY, 0xFFF2F7FF, false);
        cursorY += 20;
        guiGraphics.text(font, labeledValue(localizedText("Дата и время: ", "Date and time: "), BankFormat.formatFullDateTime(BankJson.string(tx, "timestamp", ""))), modal.x() + 16, cursorY, 0xFF9AB6D8, false);
        cursorY += 18;
        // The second time row appears only when the timestamp parses; otherwise the rows below
        // move up 18px.
        LocalDateTime parsedTs = BankFormat.parseDateTime(BankJson.string(tx, "timestamp", ""));
        if (parsedTs != null) {
            String mskTime = BankFormat.toMskString(parsedTs);
            guiGraphics.text(font, labeledValue("МСК: ", mskTime), modal.x() + 16, cursorY, 0xFF73D3FF, false);
            cursorY += 18;
        }
        guiGraphics.text(font, Component.literal(BankFormat.formatSignedMoney(BankJson.doubleValue(tx, "amount", 0.0))), modal.x() + 16, cursorY, amountColor(BankJson.doubleValue(tx, "amount", 0.0)), false);
        cursorY += 18;
        Component party = transactionPartyComponent(tx);
        if (party != null) {
            guiGraphics.text(font, party, modal.x() + 16, cursorY, 0xFF73D3FF, false);
            cursorY += 18;
        }
        String note = BankJson.string(tx, "note", "");
        if (!note.isBlank()) {
            guiGraphics.text(font, localizedComponent("Заметка", "Note"), modal.x() + 16, cursorY, 0xFF73D3FF, false);
            cursorY += 14;
            List<FormattedCharSequence> noteLines = font.split(Component.literal(note), modal.width() - 32);
            // At most three wrapped note lines are shown and the rest are dropped. Five lines
            // still advance the cursor by 3*11+10 = 43.
            for (int i = 0; i < Math.min(3, noteLines.size()); i++) {
                guiGraphics.text(font, noteLines.get(i), modal.x() + 16, cursorY + i * 11, 0xFF9AB6D8, false);
            }
            cursorY += Math.min(3, noteLines.size()) * 11 + 10;
        }
        // The rollback footer follows the note, so its position depends on how many note lines
        // were drawn.
        if (isRolledBack(tx)) {
            guiGraphics.text(font, Component.translatable("screen.carmona.bank.tx.rolled_back.by", rollbackActor(tx)), modal.x() + 16, cursorY, 0xFFFFD37A, false);
            cursorY += 14;
            guiGraphics.text(font, Component.translatable("screen.carmona.bank.tx.rolled_back.at", rollbackStamp(tx)), modal.x() + 16, cursorY, 0xFF9AB6D8, false);
        }
    }

    private void drawCardCloseDialog(GuiGraphicsExtractor guiGraphics, Layout layout) {
        ModalBounds modal = cardCloseDialogBounds(layout);
        drawModalBackdrop(guiGraphics);
        drawPanel(guiGraphics, modal.x(), modal.y(), modal.width(), modal.height(), 0xF0132138, 0xFF2D6BAA);
        guiGraphics.text(font, Component.translatable("screen.carmona.bank.cards.close.title"), modal.x() + 16, modal.y() + 12, 0xFFF2F7FF, false);
        JsonObject source = cardByIndex(cardCloseSourceIndex);
        if (source != null) {
            guiGraphics.text(font, Component.literal(trimText(cardDisplayName(source, false), modal.width() - 32)), modal.x() + 16, modal.y() + 32, 0xFF73D3FF, false);
            guiGraphics.text(font, Component.literal(cardBalanceLabel(source)), modal.x() + 16, modal.y() + 48, 0xFF9AB6D8, false);
        }
        // No source card or an unknown balance is treated like a positive balance, so a target is
        // still asked for. Only a known balance of zero or less shows the zero-balance text. The
        // null check runs first, so unboxing never sees null.
        Double balance = source == null ? null : cardBalanceValue(source);
        boolean needsTarget = balance == null || balance > 0;
        int contentY = modal.y() + 68;
        if (needsTarget) {
            drawWrapped(guiGraphics, Component.translatable("screen.carmona.bank.cards.close.desc"), modal.x() + 16, contentY, modal.width() - 32, 0xFF9AB6D8, 2);
            List<CardCloseTargetHitbox> hitboxes = cardCloseTargetHitboxes(modal);
            if (hitboxes.isEmpty()) {
                drawWrapped(guiGraphics, Component.translatable("screen.carmona.bank.cards.close.no_target"), modal.x() + 16, contentY + 26, modal.width() - 32, 0xFFFFD37A, 2);
            } else {
                for (CardCloseTargetHitbox hitbox : hitboxes) {
                    boolean selected = cardCloseTargetIndex == hitbox.view().index();
                    int fill = selected ? 0xCC18365F : 0xCC0C1830;
                    int border = selected ? 0xFF4B9EFF : 0xFF2D6BAA;
                    drawPanel(guiGraphics, hitbox.x(), hitbox.y(), hitbox.width(), hitbox.height(), fill, border);
                    drawTinyToggle(guiGraphics, hitbox.x() + 10, hitbox.y() + 9, selected, false, false);
                    // Name, mask and balance are each trimmed to width - 94, leaving room for the
                    // 34px toggle column and the right-side balance.
                    String name = trimText(cardDisplayName(hitbox.view().card(), false), hitbox.width() - 94);
                    String masked = trimText(cardMaskedLabel(hitbox.view().card(), false), hitbox.width() - 94);
                    String balanceLabel = trimText(cardBalanceLabel(hitbox.view().card()), hitbox.width() - 94);
                    guiGraphics.text(font, Component.literal(name), hitbox.x() + 34, hitbox.y() + 8, 0xFFF2F7FF, false);
                    guiGraphics.text(font, Component.literal(masked), hitbox.x() + 34, hitbox.y() + 19, 0xFF9AB6D8, false);
                    // Right-aligned 10px from the box edge by subtracting the balance text's
                    // rendered width.
                    guiGraphics.text(font, Component.literal(balanceLabel), hitbox.x() + hitbox.width() - 10 - font.width(balanceLabel), hitbox.y() + 19, 0xFF73D3FF, false);
                }
            }
        } else {
            drawWrapped(guiGraphics, Component.translatable("screen.carmona.bank.cards.close.zero_balance"), modal.x() + 16, contentY, modal.width() - 32, 0xFF9AB6D8, 2);
        }
        drawDialogButton(guiGraphics, cardCloseCancelBounds(layout), Component.translatable("screen.carmona.bank.button.close"), false);
        drawDialogButton(guiGraphics, cardCloseConfirmBounds(layout), Component.translatable("screen.carmona.bank.cards.close.confirm"), true);
    }

    /**
     * Divisor for stack math in the purchase dialog, so it never returns less than 1. It is 1 for
     * non-stackable items. It falls back to 64 with no item, a blank barrel material, an empty or
     * unresolved stack, a non-positive engine size, or any thrown error.
     */
    private int getStackMaxSize() {
        if (shopPurchaseItem == null) return 64;
        if (!shopPurchaseItem.stackable) return 1;
        if (shopBarrelMaterial == null || shopBarrelMaterial.isBlank()) return 64;
        try {
            ItemStack stack = resolveShopItemStack(shopPurchaseItem.name);
            if (stack == null || stack.isEmpty()) return 64;
            int engineMax = stack.getMaxStackSize();
            if (engineMax <= 0) return 64;
            return engineMax;
        } catch (Throwable e) {
            return 64;
        }
    }

    private void drawShopPurchaseDialog(GuiGraphicsExtractor guiGraphics, Layout layout) {
        if (shopPurchaseItem == null) return;

        // The modal is capped at 500x380 but shrinks to keep a 10px margin on each side in small
        // layouts.
        int modalW = Math.min(500, layout.width - 20);
        int modalH = Math.min(380, layout.height - 20);
        int modalX = layout.left + (layout.width - modalW) / 2;
        int modalY = layout.top + (layout.height - modalH) / 2;
        int pad = 16;
        int cx = modalX + pad;

        guiGraphics.fillGradient(0, 0, width, height, 0x80071220, 0x80071220);

        boolean nonStackable = !shopPurchaseItem.stackable;
        int stackMax = getStackMaxSize();
        // Stackable totals are stacks times stack size plus loose pieces. For example, 2 stacks of
        // 64 plus 5 gives 133. Non-stackable items count only the quantity field.
        int totalItems = nonStackable
                ? effectiveShopQty()
                : (effectiveShopMultiplier() * stackMax + effectiveShopQty());
        double totalCost = totalItems * shopPurchaseItem.pricePerUnit();
        double scaledCost = totalCost * balanceMultiplier();
        double priceTotal;
        try {
            priceTotal = BankAmountScaler.toScaledDouble(balanceMultiplier(), totalCost);
        } catch (Throwable e) {
            priceTotal = BankAmountScaler.toScaledDouble(balanceMultiplier(), totalCost);
        }
        // A positive cost that scales below 1 is raised to 1, so a paid item never comes out free.
        // A zero cost stays zero, and that keeps Pay disabled.
        if (priceTotal < 1.0 && totalCost > 0) priceTotal = 1.0;
        double cardBalance = tortovayaCardBalance() != null ? tortovayaCardBalance() : 0.0;
        // Pay requires all four conditions: the card covers the scaled price, at least one item is
        // chosen, the total is within barrel stock, and the price is positive. A missing card
        // balance counts as 0.
        boolean canPay = cardBalance >= priceTotal && totalItems > 0 && totalItems <= shopBarrelAvailable && priceTotal > 0;
        // Negative stock is clamped to 0, so the slider and stock text never go below zero.
        int maxQty = Math.max(0, shopBarrelAvailable);

        int itemTexY = modalY + 12;
        ItemStack shopItemStack = resolveShopItemStack(shopPurchaseItem.name);
        if (!shopItemStack.isEmpty()) {
            guiGraphics.pose().pushMatrix();
            // Under 2x scale every coordinate is halved. The -16 centres the 32px-wide scaled icon
            // on the modal's middle.
            guiGraphics.pose().scale(2.0f, 2.0f);
            guiGraphics.item(shopItemStack, (int)((modalX + modalW / 2 - 16) / 2.0f), (int)(itemTexY / 2.0f));
            guiGraphics.pose().popMatrix();
        }
        guiGraphics.text(font, Component.literal(shopPurchaseItem.name),
            modalX + modalW / 2 - font.width(shopPurchaseItem.name) / 2, itemTexY + 40, 0xFFF2F7FF, false);

        int rightX = modalX + modalW / 2 + 10;
        int rightY = modalY + 70;

        int cy = modalY + 70;
        guiGraphics.text(font, localizedComponent("Количество:", "Quantity:"), cx, cy, 0xFF9AB6D8, false);
        cy += 14;
        String qtyDisplay = shopPurchaseQtyActiveField == 1 ? shopPurchaseQtyInput + "_" : String.valueOf(shopPurchaseQty);
        guiGraphics.fill(cx, cy - 2, cx + 80, cy + 12, shopPurchaseQtyActiveField == 1 ? 0xCC1A3A6A : 0xCC0C1830);
        guiGraphics.text(font, Component.literal(qtyDisplay), cx + 4, cy, 0xFFF2F7FF, false);
        int sliderX = cx + 90;
        int sliderY = cy - 2;
        int sliderW = modalW / 2 - 110;
        guiGraphics.fill(sliderX, sliderY + 5, sliderX + sliderW, sliderY + 7, 0x443B80D9);
        // Maps 1..maxQty onto 0..1. For example, stock 101 and 51 items gives 0.5. With stock of 1
        // or less, the knob stays at the left. The clamp keeps it on the track when the total is
        // outside the stock range.
        double sliderPos = maxQty > 1 ? clampDouble((double) (totalItems - 1) / (maxQty - 1), 0.0, 1.0) : 0.0;
        guiGraphics.fill(sliderX + (int)(sliderPos * sliderW) - 3, sliderY, sliderX + (int)(sliderPos * sliderW) + 3, sliderY + 12, 0xFF6EB7FF);
        cy += 24;

        if (!nonStackable) {
            guiGraphics.text(font, localizedComponent("Стаков:", "Stacks:"), cx, cy, 0xFF9AB6D8, false);
            cy += 14;
            String stacksDisplay = shopPurchaseQtyActiveField == 2 ? shopPurchaseStacksInput + "_" : String.valueOf(shopPurchaseMultiplier);
            guiGraphics.fill(cx, cy - 2, cx + 80, cy + 12, shopPurchaseQtyActiveField == 2 ? 0xCC1A3A6A : 0xCC0C1830);
            guiGraphics.text(font, Component.literal(stacksDisplay), cx + 4, cy, 0xFFF2F7FF, false);
            cy += 24;
        }

        String availText;
        if (nonStackable) {
            availText = localizedText("В наличии: " + maxQty + " шт", "In stock: " + maxQty + " pcs");
        } else {
            // For example, stock 150 with 64 per stack reads as 2 stacks and 22 pieces.
            int fullStacks = maxQty / stackMax;
            int remain = maxQty % stackMax;
            availText = localizedText(
                    "В наличии: " + fullStacks + " стак(ов)" + (remain > 0 ? " и " + remain + " шт" : ""),
                    "In stock: " + fullStacks + " stack(s)" + (remain > 0 ? " and " + remain + " pcs" : "")
            );
        }
        guiGraphics.text(font, Component.literal(availText), cx, cy, 0xFF73D3FF, false);

        guiGraphics.text(font, localizedComponent("Итого", "Total"), rightX, rightY, 0xFF9AB6D8, false);
        String totalItemsText;
        if (nonStackable || stackMax <= 1) {
            totalItemsText = localizedText(totalItems + " шт", totalItems + " pcs");
        } else {
            int fullStacks = totalItems / stackMax;
            int pieces = totalItems % stackMax;
            if (fullStacks > 0 && pieces > 0) {
                totalItemsText = localizedText(fullStacks + " ст. и " + pieces + " шт", fullStacks + " st. and " + pieces + " pcs");
            } else if (fullStacks > 0) {
                totalItemsText = localizedText(fullStacks + " ст.", fullStacks + " st.");
            } else {
                totalItemsText = localizedText(pieces + " шт", pieces + " pcs");
            }
        }
        guiGraphics.text(font, Component.literal(totalItemsText), rightX, rightY + 14, 0xFFF2F7FF, false);
        rightY += 32;

        // Locale.US keeps a dot as the decimal separator whatever the client locale is.
        String costText = String.format(Locale.US, "%.2f %s", totalCost, Component.translatable("screen.carmona.bank.currency").getString());
        guiGraphics.text(font, localizedComponent("К оплате", "To pay"), rightX, rightY, 0xFF9AB6D8, false);
        guiGraphics.text(font, Component.literal(costText), rightX, rightY + 14, priceTotal > 0 ? 0xFF73D3FF : 0xFF9AB6D8, false);
        rightY += 32;

        guiGraphics.text(font, Component.literal(localizedText("Баланс: ", "Balance: ") + BankFormat.formatMoney(cardBalance)), rightX, rightY, canPay ? 0xFF73D3FF : 0xFFFF8B94, false);

        int btnW = 120, btnH = 28, btnGap = 16;
        int btnY = modalY + modalH - btnH - pad;
        // The two buttons sit either side of the modal's centre, splitting the 16px gap evenly.
        int cancelX = modalX + modalW / 2 - btnW - btnGap / 2;
        int payX = modalX + modalW / 2 + btnGap / 2;

        guiGraphics.fill(cancelX, btnY, cancelX + btnW, btnY + btnH, 0xFF8B2020);
        Component cancelLabel = Component.translatable("screen.carmona.bank.button.close");
        // Vertical centring treats the text as 8px tall: (28 - 8) / 2 = 10.
        guiGraphics.text(font, cancelLabel, cancelX + btnW / 2 - font.width(cancelLabel) / 2, btnY + (btnH - 8) / 2, 0xFFF2F7FF, false);

        int payFill = canPay ? 0xFF1A6B4A : 0xFF333333;
        guiGraphics.fill(payX, btnY, payX + btnW, btnY + btnH, payFill);
        String payText = localizedComponent("Оплатить", "Pay").getString();
        guiGraphics.text(font, localizedComponent("Оплатить", "Pay"), payX + btnW / 2 - font.width(payText) / 2, btnY + (btnH - 8) / 2, canPay ? 0xFFF2F7FF : 0xFF9AB6D8, false);
    }

    private void drawDialogButton(GuiGraphicsExtractor guiGraphics, ModalBounds bounds, Component label, boolean primary) {
        int fill = primary ? 0xFF2F5E95 : 0xFF1A2940;
        drawPanel(guiGraphics, bounds.x(), bounds.y(), bounds.width(), bounds.height(), fill, 0xFF2D6BAA);
        drawCentered(guiGraphics, label, bounds.x() + bounds.width() / 2, bounds.y() + 6, 0xFFF2F7FF);
    }

    private void drawMiniList(GuiGraphicsExtractor guiGraphics, Component title, int x, int y, JsonArray data, Component emptyText) {
        guiGraphics.text(font, title, x, y, 0xFF73D3FF, false);
        if (data.isEmpty()) {
            guiGraphics.text(font, emptyText, x, y + 18, 0xFF9AB6D8, false);
            return;
        }
        // Only the first entry is listed, however long the array is. Each entry must be a JSON
        // object, and a missing title reads as "item".
        for (int i = 0; i < Math.min(data.size(), 1); i++) {
            String titleText = BankJson.string(data.get(i).getAsJsonObject(), "title", "item");
            guiGraphics.text(font, trimText(titleText, 150), x, y + 18 + i * 16, 0xFFF2F7FF, false);
        }
    }

    private int homeAssistantReservedHeight(Layout layout) {
        // Open, this reserves the panel height plus 22px for the toggle over its top edge. Closed,
        // it reserves only the 34px toggle strip.
        return homeAssistantOpen ? homeAssistantPanelBounds(layout).height() + 22 : 34;
    }

    private PaneBounds homeAssistantPanelBounds(Layout layout) {
        int pageY = layout.top + 54;
        int pageHeight = layout.height - 72;
        // The panel is never narrower than 160px, even when the content area is.
        int width = Math.max(160, layout.contentWidth - 32);
        int height = compactContentWidth(layout.contentWidth) ? 124 : 112;
        int x = layout.contentX + 16;
        // The panel bottom sits 12px above the page bottom. The page starts 54px below the layout
        // top and is 72px shorter than the layout.
        int y = pageY + pageHeight - height - 12;
        return new PaneBounds(x, y, width, height);
    }

    private PaneBounds homeAssistantToggleBounds(Layout layout) {
        int pageY = layout.top + 54;
        int pageHeight = layout.height - 72;
        int width = compactContentWidth(layout.contentWidth) ? 152 : 176;
        int height = 20;
        int x = layout.contentX + (layout.contentWidth - width) / 2;
        // When open, the toggle straddles the panel's top edge by half its height. When closed, it
        // sits 28px above the page bottom.
        int y = homeAssistantOpen ? homeAssistantPanelBounds(layout).y() - 10 : pageY + pageHeight - 28;
        return new PaneBounds(x, y, width, height);
    }

    private PaneBounds homeAssistantSendBounds(Layout layout) {
        PaneBounds pane = homeAssistantPanelBounds(layout);
        int width = compactContentWidth(layout.contentWidth) ? 92 : 104;
        // Send sits 12px from the panel's right edge and 30px from its bottom, sharing a row with
        // the input.
        return new PaneBounds(pane.x() + pane.width() - width - 12, pane.y() + pane.height() - 30, width, 20);
    }

    private PaneBounds homeAssistantInputBounds(Layout layout) {
        PaneBounds pane = homeAssistantPanelBounds(layout);
        PaneBounds send = homeAssistantSendBounds(layout);
        // The input fills the space left of Send, less 28px of padding and gap, and is never
        // narrower than 96px.
        int width = Math.max(96, send.x() - pane.x() - 28);
        return new PaneBounds(pane.x() + 12, pane.y() + pane.height() - 30, width, 20);
    }

}
