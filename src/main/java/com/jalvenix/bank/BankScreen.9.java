package com.jalvenix.bank;

import com.google.gson.JsonObject;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public final class BankScreen extends Screen {
    private boolean cardTransactionsLoading;
    private boolean lifeLoading;
    private double cardsHistoryTargetScroll;
    private double cardsHistoryVisualScroll;
    private String cardTransactionsError;
    private int selectedCardIndex = -1;
    private boolean showAllCardTransactions = true;
    private int cardsListScrollRows;
    private int merchantAccountsScrollRows;
    private boolean cardsListScrollbarDragging;
    private boolean merchantAccountsScrollbarDragging;
    private double cardsListScrollbarGrabOffset;
    private double merchantAccountsScrollbarGrabOffset;
    private boolean cardContextMenuOpen;

    private record Layout(int left, int top, int width, int height, int sidebarWidth, int contentX, int contentWidth) {}
    private record CardTileHitbox(int x, int y, int width, int height, CardSlotView view) {}
    private record CardsHistoryEntry(boolean header, String label, double total, JsonObject tx, int height) {}
    /**
     * thumbRange is how far the thumb top can travel in pixels. active false means no scrollbar is
     * drawn or hit.
     */
    private record ScrollbarMetrics(int trackX, int trackY, int trackHeight, int thumbY, int thumbHeight, int thumbRange, boolean active) {}

    private void drawCardTile(GuiGraphicsExtractor guiGraphics, CardTileHitbox hitbox) {
        CardSlotView view = hitbox.view();
        JsonObject card = view.card();
        boolean selected = selectedCardIndex == view.index();
        int fill = selected ? 0xCC18365F : 0xCC0C1830;
        int border = selected ? 0xFF4B9EFF : 0xFF2D6BAA;
        drawPanel(guiGraphics, hitbox.x(), hitbox.y(), hitbox.width(), hitbox.height(), fill, border);
        // This draws a 4 px accent strip on the tile's left edge, brighter when the tile is
        // selected.
        guiGraphics.fill(hitbox.x(), hitbox.y(), hitbox.x() + 4, hitbox.y() + hitbox.height(), selected ? 0xFF4B9EFF : 0xFF274F83);

        String title = trimText(cardDisplayName(card, view.merchant()), hitbox.width() - 18);
        String number = trimText(cardMaskedLabel(card, view.merchant()), hitbox.width() - 18);
        String badge = trimText(cardBadgeLabel(card), hitbox.width() - 18);
        Double balanceValue = cardBalanceValue(card);
        // The balance is allowed at least 24 px even in very narrow tiles.
        String balance = trimText(balanceValue == null ? "-" : BankFormat.formatMoney(balanceValue.doubleValue()), Math.max(24, hitbox.width() - 18));

        guiGraphics.text(font, Component.literal(title), hitbox.x() + 10, hitbox.y() + 8, selected ? 0xFFF2F7FF : 0xFF73D3FF, false);
        // The number line needs a tile at least 32 px tall, and the badge and balance line needs
        // 42. The 46 px tiles used here show both.
        if (hitbox.height() >= 32 && !number.isBlank()) {
            guiGraphics.text(font, Component.literal(number), hitbox.x() + 10, hitbox.y() + 22, 0xFF9AB6D8, false);
        }
        if (hitbox.height() >= 42) {
            int balanceWidth = font.width(balance);
            // The balance is right-aligned but never starts left of the text margin. The badge
            // gets whatever is left, but never less than 28 px.
            int balanceX = Math.max(hitbox.x() + 10, hitbox.x() + hitbox.width() - 10 - balanceWidth);
            int badgeWidth = Math.max(28, balanceX - hitbox.x() - 18);
            guiGraphics.text(font, Component.literal(trimText(badge, badgeWidth)), hitbox.x() + 10, hitbox.y() + hitbox.height() - 12, cardBadgeColor(card), false);
            guiGraphics.text(font, Component.literal(balance), balanceX, hitbox.y() + hitbox.height() - 12, balanceValue == null ? 0xFF9AB6D8 : amountColor(balanceValue.doubleValue()), false);
        }
    }

    private void drawCardsHistorySidebar(GuiGraphicsExtractor guiGraphics, PaneBounds outerPane) {
        drawPanel(guiGraphics, outerPane.x(), outerPane.y(), outerPane.width(), outerPane.height(), 0xAA09111F, 0xFF2D6BAA);
        PaneBounds headerPane = cardsHistoryHeaderBounds(outerPane);
        guiGraphics.text(font, Component.literal(trimText(cardsHistoryTitleComponent().getString(), headerPane.width())), headerPane.x(), headerPane.y(), 0xFFF2F7FF, false);
        guiGraphics.text(font, Component.literal(trimText(cardsSelectionSummary(), headerPane.width())), headerPane.x(), headerPane.y() + 16, 0xFF9AB6D8, false);

        PaneBounds listPane = cardsHistoryListBounds(outerPane);
        // The loading state takes priority over an error. Both return before the scroll is
        // clamped.
        if (cardTransactionsLoading) {
            guiGraphics.text(font, Component.translatable("screen.carmona.bank.loading"), listPane.x(), listPane.y(), 0xFF9AB6D8, false);
            return;
        }
        if (cardTransactionsError != null) {
            drawWrapped(guiGraphics, Component.literal(cardTransactionsError), listPane.x(), listPane.y(), listPane.width(), 0xFFFF8B94, 4);
            return;
        }
        List<CardsHistoryEntry> entries = cardsHistoryEntries(outerPane);
        if (entries.isEmpty()) {
            Component emptyText = hasAnyCardsOrAccounts()
                    ? Component.translatable("screen.carmona.bank.cards.transactions_empty")
                    : Component.translatable("screen.carmona.bank.cards.empty");
            drawWrapped(guiGraphics, emptyText, listPane.x(), listPane.y(), listPane.width(), 0xFF9AB6D8, 4);
            return;
        }

        // The floor of 1 keeps the scrollbar ratio defined on very short panes.
        int visibleContentHeight = Math.max(1, listPane.height() - 16);
        double maxScroll = cardsHistoryMaxScroll(entries, listPane.height());
        // The maximum depends on the current entries and pane height. Both scroll values are
        // clamped on every frame so they stay in range after the list shrinks or the screen is
        // resized.
        cardsHistoryTargetScroll = clampDouble(cardsHistoryTargetScroll, 0.0, maxScroll);
        cardsHistoryVisualScroll = clampDouble(cardsHistoryVisualScroll, 0.0, maxScroll);
        ScrollbarMetrics scrollbar = cardsHistoryScrollbarMetrics(listPane, visibleContentHeight, cardsHistoryContentHeight(entries), cardsHistoryVisualScroll);

        int rowLeft = listPane.x() + 6;
        // Rows are narrowed while a scrollbar is shown so it does not overlap them.
        int rowRight = listPane.x() + listPane.width() - (scrollbar.active() ? 10 : 4);
        int amountColumnWidth = cardsHistoryAmountColumnWidth(Math.max(1, rowRight - rowLeft));
        // The amount column never starts closer than 78 px to the row start, even on narrow panes.
        int amountColumnLeft = Math.max(rowLeft + 78, rowRight - amountColumnWidth);

        enableUiScissor(guiGraphics, listPane.x() + 1, listPane.y() + 1, listPane.x() + listPane.width() - 1, listPane.y() + listPane.height() - 1);
        // The cursor stays a double so that fractional visual scroll gives smooth movement. Each
        // row is rounded to a pixel only when it is drawn.
        double cursor = listPane.y() + 6 - cardsHistoryVisualScroll;
        for (CardsHistoryEntry entry : entries) {
            int drawY = (int) Math.round(cursor);
            // A row is skipped only when it lies wholly outside the list. The cursor still
            // advances so that later rows keep their positions.
            if (drawY >= listPane.y() + listPane.height() + entry.height() || drawY + entry.height() <= listPane.y()) {
                cursor += entry.height();
                continue;
            }
            if (entry.header()) {
                // A zero total is shown as blank, and the header label then gets the full row
                // width.
                String totalText = entry.total() == 0.0 ? "" : BankFormat.formatSignedMoney(entry.total());
                int headerRight = totalText.isBlank() ? rowRight : Math.max(amountColumnLeft + 4, rowRight - font.width(totalText));
                int labelWidth = Math.max(52, headerRight - rowLeft - (totalText.isBlank() ? 0 : 10));
                guiGraphics.text(font, Component.literal(trimText(entry.label(), labelWidth)), rowLeft, drawY + 2, 0xFFF2F7FF, false);
                if (!totalText.isBlank()) {
                    guiGraphics.text(font, Component.literal(totalText), headerRight, drawY + 2, amountColor(entry.total()), false);
                }
                cursor += entry.height();
                continue;
            }
            // A non-header entry without a transaction only takes up its height.
            if (entry.tx() == null) { cursor += entry.height(); continue; }
            JsonObject tx = entry.tx();
            boolean rolledBack = isRolledBack(tx);
            Double amountValue = cardsHistoryAmountValue(tx);
            String amountText = cardsHistoryAmountText(amountValue);
            int iconX = rowLeft + 4;
            int rowTextX = iconX + 18 + 8;
            boolean showAmountColumn = amountValue != null;
            int textRight = showAmountColumn ? amountColumnLeft - 12 : rowRight - 2;
            int primaryWidth = Math.max(52, textRight - rowTextX);
            int secondaryWidth = Math.max(64, textRight - rowTextX);
            int bgColor = rolledBack ? 0x33FFD37A : 0x240C1A31;
            guiGraphics.fill(rowLeft, drawY + 1, rowRight, drawY + entry.height() - 2, bgColor);
            drawSoftCircle(guiGraphics, iconX, drawY + 2, 18, rolledBack ? 0xFFFFD37A : categoryBadgeColor(tx), 0xFF2E6AA7);
            String iconText = rolledBack ? "~" : trimText(categoryBadgeIcon(tx), 10);
            guiGraphics.text(font, Component.literal(iconText), iconX + 5, drawY + 7, rolledBack ? 0xFFFFD37A : 0xFFF2F7FF, false);
            // Rolled-back rows replace the label and icon, and they hide the amount column.
            String label = rolledBack ? localizedText("Откачено", "Rolled back") : trimText(cardsHistoryPrimaryLabel(tx), primaryWidth);
            guiGraphics.text(font, Component.literal(label), rowTextX, drawY + 2, rolledBack ? 0xFFFFD37A : 0xFFF2F7FF, false);
            if (showAmountColumn && !rolledBack) {
                int amountDrawX = Math.max(amountColumnLeft + 4, rowRight - font.width(amountText));
                guiGraphics.text(font, Component.literal(amountText), amountDrawX, drawY + 2, cardsHistoryAmountColor(amountValue), false);
            }
            guiGraphics.text(font, Component.literal(trimText(cardsHistorySecondaryLabel(tx), secondaryWidth)), rowTextX, drawY + 16, rolledBack ? 0xFF74859A : 0xFF9AB6D8, false);
            guiGraphics.fill(rowLeft, drawY + entry.height() - 3, rowRight, drawY + entry.height() - 2, 0x223B80D9);
            cursor += entry.height();
        }
        // The scissor is turned off before the scrollbar is drawn, so the scrollbar is not clipped
        // to the list. The early returns above all happen before the scissor is enabled.
        guiGraphics.disableScissor();

        if (scrollbar.active()) {
            guiGraphics.fill(scrollbar.trackX(), scrollbar.trackY(), scrollbar.trackX() + 3, scrollbar.trackY() + scrollbar.trackHeight(), 0x223B80D9);
            guiGraphics.fill(scrollbar.trackX(), scrollbar.thumbY(), scrollbar.trackX() + 3, scrollbar.thumbY() + scrollbar.thumbHeight(), 0xAA6EB7FF);
        }
    }

    private boolean handleCardsSelectionClick(double mouseX, double mouseY, CardsPageLayout cardsLayout) {
        List<CardSlotView> cards = cardViews(false);
        List<CardSlotView> accounts = cardViews(true);
        for (CardTileHitbox hitbox : cardTileHitboxes(cardsLayout.cardsPane(), cards, clampedCardSectionScroll(false, cardsLayout.cardsPane(), cards))) {
            if (pointInRect(mouseX, mouseY, hitbox.x(), hitbox.y(), hitbox.width(), hitbox.height())) {
                // The same index field marks selection in both the cards list and the accounts
                // list, so a card and an account with equal index values would both be drawn as
                // selected. Clicking the tile that is already selected clears the selection to -1.
                selectedCardIndex = selectedCardIndex == hitbox.view().index() ? -1 : hitbox.view().index();
                // With no tile selected the history falls back to all transactions. Any selected
                // tile narrows it to that tile.
                showAllCardTransactions = selectedCardIndex < 0;
                cardContextMenuOpen = false;
                loadSelectedCardTransactions();
                updateAllUi();
                return true;
            }
        }
        for (CardTileHitbox hitbox : cardTileHitboxes(cardsLayout.accountsPane(), accounts, clampedCardSectionScroll(true, cardsLayout.accountsPane(), accounts))) {
            if (pointInRect(mouseX, mouseY, hitbox.x(), hitbox.y(), hitbox.width(), hitbox.height())) {
                selectedCardIndex = selectedCardIndex == hitbox.view().index() ? -1 : hitbox.view().index();
                showAllCardTransactions = selectedCardIndex < 0;
                cardContextMenuOpen = false;
                loadSelectedCardTransactions();
                updateAllUi();
                return true;
            }
        }
        return false;
    }

    /**
     * The cards pane is tested before the accounts pane, and the first hit wins. This only finds a
     * tile; it does not change the selection.
     */
    private CardTileHitbox cardsTileAt(double mouseX, double mouseY, CardsPageLayout cardsLayout) {
        for (CardTileHitbox hitbox : cardTileHitboxes(cardsLayout.cardsPane(), cardViews(false), clampedCardSectionScroll(false, cardsLayout.cardsPane(), cardViews(false)))) {
            if (pointInRect(mouseX, mouseY, hitbox.x(), hitbox.y(), hitbox.width(), hitbox.height())) {
                return hitbox;
            }
        }
        for (CardTileHitbox hitbox : cardTileHitboxes(cardsLayout.accountsPane(), cardViews(true), clampedCardSectionScroll(true, cardsLayout.accountsPane(), cardViews(true)))) {
            if (pointInRect(mouseX, mouseY, hitbox.x(), hitbox.y(), hitbox.width(), hitbox.height())) {
                return hitbox;
            }
        }
        return null;
    }

    private List<CardTileHitbox> cardTileHitboxes(PaneBounds pane, List<CardSlotView> views, int rowScroll) {
        List<CardTileHitbox> hitboxes = new ArrayList<>();
        int gap = 10;
        int top = pane.y() + 30;
        int innerWidth = Math.max(84, pane.width() - 26);
        int contentHeight = cardSectionContentHeight(pane);
        // A pane with less than 16 px of content area gets no tiles at all.
        if (contentHeight < 16) {
            return hitboxes;
        }
        int cols = cardSectionColumns(pane);
        // With two columns the pane is at least 184 wide, so each tile is at least (158 - 10) / 2
        // = 74 px. For a 200 px pane: innerWidth 174, tiles (174 - 10) / 2 = 82 px.
        int tileWidth = Math.max(70, (innerWidth - gap * (cols - 1)) / cols);
        int visibleRows = cardSectionVisibleRows(pane);
        int maxTiles = Math.max(1, cols * visibleRows);
        // Tiles are taken from the list in whole rows. The loop count is capped by the views left
        // after startIndex, so a scroll past the end gives no tiles instead of an index error.
        int startIndex = rowScroll * cols;
        for (int i = 0; i < Math.min(maxTiles, Math.max(0, views.size() - startIndex)); i++) {
            int row = i / cols;
            int col = i % cols;
            int tileX = pane.x() + 12 + col * (tileWidth + gap);
            int tileY = top + row * (46 + gap);
            hitboxes.add(new CardTileHitbox(tileX, tileY, tileWidth, 46, views.get(startIndex + i)));
        }
        return hitboxes;
    }

    private int cardSectionColumns(PaneBounds pane) {
        return pane.width() >= 184 ? 2 : 1;
    }

    private int cardSectionContentHeight(PaneBounds pane) {
        // This subtracts 30 for the header and 8 + 12 for padding. It never drops below 1.
        return Math.max(1, pane.height() - 30 - 8 - 12);
    }

    private int cardSectionVisibleRows(PaneBounds pane) {
        int contentHeight = cardSectionContentHeight(pane);
        // The +10 allows for the last row having no gap below it, since n rows need 56n - 10 px.
        // For example, a content height of 150 gives (150 + 10) / 56 = 2 rows.
        return Math.max(1, (contentHeight + 10) / (46 + 10));
    }

    private int cardSectionTotalRows(PaneBounds pane, List<CardSlotView> views) {
        int cols = Math.max(1, cardSectionColumns(pane));
        // An empty list gives 0 rows, and a partial last row counts as a full one.
        return Math.max(0, (int) Math.ceil(views.size() / (double) cols));
    }

    private int cardSectionMaxScrollRows(PaneBounds pane, List<CardSlotView> views) {
        return Math.max(0, cardSectionTotalRows(pane, views) - cardSectionVisibleRows(pane));
    }

    private int clampedCardSectionScroll(boolean merchant, PaneBounds pane, List<CardSlotView> views) {
        int max = cardSectionMaxScrollRows(pane, views);
        // This clamps the scroll and also writes the clamped value back, so calling it for
        // hit-testing repairs a stale scroll.
        int clamped = clamp(cardSectionScrollRows(merchant), 0, max);
        setCardSectionScrollRows(merchant, clamped);
        return clamped;
    }

    private int cardSectionScrollRows(boolean merchant) {
        return merchant ? merchantAccountsScrollRows : cardsListScrollRows;
    }

    private void setCardSectionScrollRows(boolean merchant, int value) {
        if (merchant) {
            merchantAccountsScrollRows = value;
        } else {
            cardsListScrollRows = value;
        }
    }

    private boolean cardSectionDragging(boolean merchant) {
        return merchant ? merchantAccountsScrollbarDragging : cardsListScrollbarDragging;
    }

    private void setCardSectionDragging(boolean merchant, boolean dragging) {
        if (merchant) {
            merchantAccountsScrollbarDragging = dragging;
        } else {
            cardsListScrollbarDragging = dragging;
        }
    }

    private double cardSectionGrabOffset(boolean merchant) {
        return merchant ? merchantAccountsScrollbarGrabOffset : cardsListScrollbarGrabOffset;
    }

    private void setCardSectionGrabOffset(boolean merchant, double value) {
        if (merchant) {
            merchantAccountsScrollbarGrabOffset = value;
        } else {
            cardsListScrollbarGrabOffset = value;
        }
    }

    private ScrollbarMetrics cardSectionScrollbarMetrics(PaneBounds pane, List<CardSlotView> views, int rowScroll) {
        int totalRows = cardSectionTotalRows(pane, views);
        int visibleRows = cardSectionVisibleRows(pane);
        int visibleContentHeight = cardSectionContentHeight(pane);
        int contentHeight = Math.max(0, totalRows * 46 + Math.max(0, totalRows - 1) * 10);
        // When everything fits, the metrics still carry the track geometry, with thumbRange 0 and
        // active false, so callers can read them without null checks.
        if (contentHeight <= visibleContentHeight || totalRows <= visibleRows) {
            return new ScrollbarMetrics(pane.x() + pane.width() - 5, pane.y() + 32, Math.max(18, pane.height() - 30 - 8), pane.y() + 32, Math.max(18, pane.height() - 30 - 8), 0, false);
        }
        int trackX = pane.x() + pane.width() - 5;
        int trackY = pane.y() + 32;
        int trackHeight = Math.max(18, pane.height() - 30 - 8);
        // The thumb size is proportional to the visible part, with a minimum of 18 px. For
        // example, track 112, visible 100 and content 166 give 112 * 100 / 166 = 67 px.
        int thumbHeight = Math.max(18, (int) Math.floor(trackHeight * (visibleContentHeight / (double) Math.max(visibleContentHeight, contentHeight))));
        int thumbRange = Math.max(1, trackHeight - thumbHeight);
        // The floor of 1 keeps the thumb position from dividing by zero.
        double maxScroll = Math.max(1.0, contentHeight - visibleContentHeight);
        // Scrolling moves by whole rows: one tile plus the gap below it.
        double visualScroll = rowScroll * 56.0;
        int thumbY = trackY + (int) Math.round((visualScroll / maxScroll) * thumbRange);
        return new ScrollbarMetrics(trackX, trackY, trackHeight, thumbY, thumbHeight, thumbRange, true);
    }

    private boolean handleCardSectionWheel(double mouseX, double mouseY, double scrollY, PaneBounds pane, List<CardSlotView> views, boolean merchant) {
        if (!pointInRect(mouseX, mouseY, pane.x(), pane.y(), pane.width(), pane.height())) {
            return false;
        }
        int maxScroll = cardSectionMaxScrollRows(pane, views);
        // When nothing can scroll, the event is left unconsumed so other handlers can take it.
        if (maxScroll <= 0) {
            return false;
        }
        // Each wheel event moves exactly one row whatever its magnitude. A negative scrollY (down)
        // moves later rows into view.
        int next = cardSectionScrollRows(merchant);
        if (scrollY < 0) {
            next += 1;
        }
        if (scrollY > 0) {
            next -= 1;
        }
        setCardSectionScrollRows(merchant, clamp(next, 0, maxScroll));
        return true;
    }

    private boolean handleCardSectionScrollbarClick(double mouseX, double mouseY, PaneBounds pane, List<CardSlotView> views, boolean merchant) {
        int rowScroll = clampedCardSectionScroll(merchant, pane, views);
        ScrollbarMetrics scrollbar = cardSectionScrollbarMetrics(pane, views, rowScroll);
        if (!pointInScrollbar(mouseX, mouseY, scrollbar)) {
            return false;
        }
        if (pointInScrollbarThumb(mouseX, mouseY, scrollbar)) {
            setCardSectionDragging(merchant, true);
            // Keeping the grab offset stops the thumb from jumping so that its top lands on the
            // cursor when a drag starts.
            setCardSectionGrabOffset(merchant, mouseY - scrollbar.thumbY());
        } else {
            int maxScroll = cardSectionMaxScrollRows(pane, views);
            // A click on the bare track centres the thumb on the cursor. The 0..1 position is
            // rounded to the nearest whole row.
            double position = clampDouble((mouseY - scrollbar.trackY() - scrollbar.thumbHeight() / 2.0) / Math.max(1.0, scrollbar.thumbRange()), 0.0, 1.0);
            setCardSectionScrollRows(merchant, clamp((int) Math.round(position * maxScroll), 0, maxScroll));
        }
        return true;
    }

    private boolean handleCardSectionScrollbarDrag(double mouseY, PaneBounds pane, List<CardSlotView> views, boolean merchant) {
        if (!cardSectionDragging(merchant)) return false;
        int rowScroll = clampedCardSectionScroll(merchant, pane, views);
        ScrollbarMetrics scrollbar = cardSectionScrollbarMetrics(pane, views, rowScroll);
        int maxScroll = cardSectionMaxScrollRows(pane, views);
        // While dragging, the event stays consumed even when there is nothing to scroll.
        if (maxScroll <= 0) {
            return true;
        }
        // The thumb top is held inside the track, so dragging past either end pins the scroll to
        // the first or last row.
        double thumbTop = clampDouble(mouseY - cardSectionGrabOffset(merchant), scrollbar.trackY(), scrollbar.trackY() + scrollbar.thumbRange());
        double position = (thumbTop - scrollbar.trackY()) / Math.max(1.0, scrollbar.thumbRange());
        setCardSectionScrollRows(merchant, clamp((int) Math.round(position * maxScroll), 0, maxScroll));
        return true;
    }

    private void drawLifePage(GuiGraphicsExtractor guiGraphics, Layout layout) {
        int x = layout.contentX;
        int y = layout.top + 54;
        int width = layout.contentWidth;
        int height = layout.height - 72;
        drawPanel(guiGraphics, x, y, width, height, 0xCC102244, 0xFF214B84);
        guiGraphics.text(font, Component.translatable("screen.carmona.bank.section.life"), x + 16, y + 12, 0xFFF2F7FF, false);

        if (lifeLoading) {
            drawWrapped(guiGraphics, Component.translatable("screen.carmona.bank.loading"), x + 16, y + 40, width - 32, 0xFF9AB6D8, 2);
            return;
        }

        int gap = 8;
        int innerX = x + 12;
        int innerW = width - 24;
        int headerH = 34;
        int availH = height - headerH;

        // The left column takes 44% of the width after the gap. For innerW 400: leftW = 392 * 44 /
        // 100 = 172 and rightW = 220.
        int leftW = (innerW - gap) * 44 / 100;
        int rightW = innerW - leftW - gap;

        int topY = y + headerH;
        // Each panel row is at least 80 px tall even when availH is smaller.
        int topH = Math.max(80, availH / 2 - gap);
        int botH = Math.max(80, availH - topH - gap);
        int botY = topY + topH + gap;

        int leftX = innerX;
        int rightX = innerX + leftW + gap;

        drawLifeModulesPanel(guiGraphics, leftX, topY, leftW, topH);
        drawLifeBranchesPanel(guiGraphics, rightX, topY, rightW, topH);
        drawLifeRatesPanel(guiGraphics, leftX, botY, leftW, botH);
        drawLifeMarketPanel(guiGraphics, rightX, botY, rightW, botH);
    }

    private void drawPanelHeader(GuiGraphicsExtractor guiGraphics, int x, int y, int w, String title) {
        guiGraphics.text(font, Component.literal(title), x + 12, y + 10, 0xFF73D3FF, false);
        String arrow = "\u27a1";
        guiGraphics.text(font, Component.literal(arrow), x + w - 22, y + 10, 0xFF4B9EFF, false);
    }

    private record PaneBounds(int x, int y, int width, int height) {}
    private record CardSlotView(JsonObject card, int index, boolean merchant) {}

    private record CardsPageLayout(
            PaneBounds cardsPane,
            PaneBounds accountsPane,
            PaneBounds historyPane,
            PaneBounds actionsPane
    ) {}
}
