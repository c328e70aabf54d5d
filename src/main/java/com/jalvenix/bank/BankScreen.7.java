package com.jalvenix.bank;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public final class BankScreen extends Screen {
    /**
     * Each row slot includes a 4 px gap; the row panel is drawn 4 px shorter.
     */
    private static final int TRANSFER_FRIEND_ROW_HEIGHT = 36;
    private static final int TRANSFER_SUGGESTION_ROW_HEIGHT = 28;

    private EditBox transferNickBox;
    private EditBox transferAmountBox;
    private EditBox transferCommentBox;
    /**
     * The drawn offset eases toward friendsScrollTarget each frame; both are in pixels.
     */
    private double friendsScrollVisual = 0.0D;
    private double friendsScrollTarget = 0.0D;
    private boolean homeAssistantThinking;
    private String homeAssistantResponse = "";
    private String homeAssistantLastQuestion = "";
    /**
     * -1 means no card chosen. Otherwise this holds a CardSlotView index, not a menu position.
     */
    private int transferSelectedCardIndex = -1;
    private boolean transferCardMenuOpen = false;

    private record Layout(int left, int top, int width, int height, int sidebarWidth, int contentX, int contentWidth) {
    }

    private record HomeOverview(List<CategorySlice> slices, long totalSpent, int spendCount, Double balanceTotal, int cardsCount, int merchantAccountsCount, int subscriptionCount, String topCategory, long topAmount, int topPercent, boolean hasAtm, String atmName, String atmDistance) {
    }

    private record PaneBounds(int x, int y, int width, int height) {
    }

    private record CardsPageLayout(PaneBounds cardsPane, PaneBounds accountsPane, PaneBounds historyPane, PaneBounds actionsPane) {
    }

    private record TransferPageLayout(PaneBounds friendsPane, PaneBounds formPane) {
    }

    private record CardSlotView(JsonObject card, int index, boolean merchant) {
    }

    private record TransferFriendHitbox(int x, int y, int width, int height, String nick) {
    }

    private record TransferSuggestionHitbox(int x, int y, int width, int height, JsonObject suggestion) {
    }

    private record ModalBounds(int x, int y, int width, int height) {
    }

    private record MenuBounds(int x, int y, int width, int height) {
    }

    private record ScrollbarMetrics(int trackX, int trackY, int trackHeight, int thumbY, int thumbHeight, int thumbRange, boolean active) {
    }

    private void drawHomeAssistantPanel(GuiGraphicsExtractor guiGraphics, Layout layout, HomeOverview overview) {
        PaneBounds pane = homeAssistantPanelBounds(layout);
        PaneBounds sendButton = homeAssistantSendBounds(layout);
        drawPanel(guiGraphics, pane.x(), pane.y(), pane.width(), pane.height(), 0xEE091320, 0xFF2D6BAA);
        guiGraphics.text(this.font, Component.translatable("screen.carmona.bank.home.ai.panel_title"), pane.x() + 12, pane.y() + 10, 0xFFF2F7FF, false);
        int textY = pane.y() + 26;
        if (!homeAssistantLastQuestion.isBlank()) {
            String q = localizedText("\u0412\u043e\u043f\u0440\u043e\u0441: ", "Question: ") + homeAssistantLastQuestion;
            guiGraphics.text(this.font, Component.literal(trimText(q, pane.width() - 24)), pane.x() + 12, textY, 0xFF73D3FF, false);
            textY += 16;
        }
        // A pending request takes precedence over an earlier response.
        if (homeAssistantThinking) {
            guiGraphics.text(this.font, Component.translatable("screen.carmona.bank.home.ai.collecting"), pane.x() + 12, textY, 0xFF74859A, false);
            drawWrapped(guiGraphics, Component.literal(currentHomeAssistantThinkingLine()), pane.x() + 12, textY + 14, pane.width() - 24, 0xFF9AB6D8, 3);
        } else if (!homeAssistantResponse.isBlank()) {
            drawWrapped(guiGraphics, Component.literal(homeAssistantResponse), pane.x() + 12, textY, pane.width() - 24, 0xFF9AB6D8, 4);
        } else {
            drawWrapped(guiGraphics, Component.translatable("screen.carmona.bank.home.ai.empty"), pane.x() + 12, textY, pane.width() - 24, 0xFF9AB6D8, 3);
            // With no response yet, a hint derived from the overview is shown 34 px below the
            // empty message.
            drawWrapped(guiGraphics, Component.literal(defaultHomeAssistantResponse(overview)), pane.x() + 12, textY + 34, pane.width() - 24, 0xFF73D3FF, 3);
        }
        drawDialogButton(guiGraphics, new ModalBounds(sendButton.x(), sendButton.y(), sendButton.width(), sendButton.height()), Component.translatable("screen.carmona.bank.home.ai.send"), true);
    }

    private void drawCardsPage(GuiGraphicsExtractor guiGraphics, Layout layout) {
        int x = layout.contentX;
        int y = layout.top + 54;
        int width = layout.contentWidth;
        int height = layout.height - 72;
        CardsPageLayout cardsLayout = cardsPageLayout(layout);
        drawPanel(guiGraphics, x, y, width, height, 0xCC102244, 0xFF214B84);
        guiGraphics.text(this.font, Component.translatable("screen.carmona.bank.cards.title"), x + 16, y + 12, 0xFFF2F7FF, false);
        guiGraphics.text(this.font, Component.literal(trimText(cardsSelectionSummary(), width - 32)), x + 16, y + 28, 0xFF9AB6D8, false);
        drawCardSelectionSection(guiGraphics, cardsLayout.cardsPane(), Component.translatable("screen.carmona.bank.cards.personal"), cardViews(false), false);
        drawCardSelectionSection(guiGraphics, cardsLayout.accountsPane(), Component.translatable("screen.carmona.bank.cards.merchant_accounts"), cardViews(true), true);
        drawCardsHistorySidebar(guiGraphics, cardsLayout.historyPane());
        guiGraphics.text(this.font, Component.literal(trimText(Component.translatable("screen.carmona.bank.cards.context_hint").getString(), cardsLayout.actionsPane().width())), cardsLayout.actionsPane().x(), cardsLayout.actionsPane().y() + 6, 0xFF9AB6D8, false);
    }

    private void drawTransferPage(GuiGraphicsExtractor guiGraphics, Layout layout) {
        int x = layout.contentX;
        int y = layout.top + 54;
        int width = layout.contentWidth;
        int height = layout.height - 72;
        drawPanel(guiGraphics, x, y, width, height, 0xCC102244, 0xFF214B84);
        guiGraphics.text(this.font, Component.translatable("screen.carmona.bank.transfer.title"), x + 16, y + 12, 0xFFF2F7FF, false);
        TransferPageLayout transferLayout = transferPageLayout(layout);
        drawTransferFriendsPane(guiGraphics, transferLayout.friendsPane());
        drawTransferFormPane(guiGraphics, transferLayout.formPane());
    }

    private TransferPageLayout transferPageLayout(Layout layout) {
        int pageX = layout.contentX;
        int pageY = layout.top + 54;
        int pageWidth = layout.contentWidth;
        int pageHeight = layout.height - 72;
        int innerLeft = pageX + 16;
        int innerTop = pageY + 36;
        int innerWidth = Math.max(1, pageWidth - 32);
        // The inner height never drops below 120, even on very short screens.
        int innerHeight = Math.max(120, pageHeight - 52);
        // Two columns need a non-compact page and at least 320 px of inner width; otherwise the
        // panes stack.
        boolean twoColumns = !compactContentWidth(pageWidth) && innerWidth >= 320;
        if (twoColumns) {
            // Friends take 42% of the width, clamped to 184..236. For an inner width of 500 this
            // gives 210, and the form gets max(236, 500 - 210 - 12) = 278. The minimum widths win
            // over fitting the inner width.
            int leftWidth = clamp(innerWidth * 42 / 100, 184, 236);
            int gap = 12;
            int rightWidth = Math.max(236, innerWidth - leftWidth - gap);
            if (leftWidth + rightWidth + gap > innerWidth) {
                leftWidth = Math.max(168, innerWidth - rightWidth - gap);
            }
            int rightX = innerLeft + leftWidth + gap;
            return new TransferPageLayout(
                    new PaneBounds(innerLeft, innerTop, leftWidth, innerHeight),
                    new PaneBounds(rightX, innerTop, Math.max(180, innerLeft + innerWidth - rightX), innerHeight)
            );
        }
        // When stacked, friends take half the inner height clamped to 126..176, and the form gets
        // the rest below a 12 px gap, at least 116.
        int friendsHeight = clamp(innerHeight / 2, 126, 176);
        int formY = innerTop + friendsHeight + 12;
        return new TransferPageLayout(
                new PaneBounds(innerLeft, innerTop, innerWidth, friendsHeight),
                new PaneBounds(innerLeft, formY, innerWidth, Math.max(116, innerTop + innerHeight - formY))
        );
    }

    private void drawTransferFriendsPane(GuiGraphicsExtractor guiGraphics, PaneBounds pane) {
        drawPanel(guiGraphics, pane.x(), pane.y(), pane.width(), pane.height(), 0xAA09111F, 0xFF2D6BAA);
        guiGraphics.text(this.font, Component.translatable("screen.carmona.bank.transfer.friends"), pane.x() + 12, pane.y() + 10, 0xFFF2F7FF, false);
        guiGraphics.text(this.font, Component.translatable("screen.carmona.bank.transfer.friends.limit"), pane.x() + 12, pane.y() + 24, 0xFF9AB6D8, false);
        List<String> friends = transferFriends();
        if (friends.isEmpty()) {
            drawWrapped(guiGraphics, Component.translatable("screen.carmona.bank.transfer.friends.empty"), pane.x() + 12, pane.y() + 46, pane.width() - 24, 0xFF9AB6D8, 3);
            return;
        }
        int listY = pane.y() + 42;
        // With the 42 px header and 76 px taken off, the list ends at pane.y + height - 34. That
        // is exactly the top of transferFriendInputBounds, so rows never run under the input.
        int listHeight = pane.height() - 76;
        int contentH = friends.size() * TRANSFER_FRIEND_ROW_HEIGHT;
        int maxScroll = Math.max(0, contentH - listHeight);
        // The target is re-clamped every frame because the list can shrink, for example after a
        // right-click removes a friend.
        friendsScrollTarget = clampDouble(friendsScrollTarget, 0, maxScroll);
        // ease the drawn scroll position toward the target
        friendsScrollVisual += (friendsScrollTarget - friendsScrollVisual) * 0.30;
        // Each frame closes 30% of the remaining gap, so 100 px of travel leaves 70, then 49.
        // Snapping once within half a pixel stops an endless approach that would keep redrawing
        // sub-pixel shifts.
        if (Math.abs(friendsScrollVisual - friendsScrollTarget) < 0.5) friendsScrollVisual = friendsScrollTarget;
        // The 1 px inset keeps the pane border outside the clipped region.
        enableUiScissor(guiGraphics, pane.x() + 1, listY, pane.x() + pane.width() - 1, listY + listHeight);
        int rowY = listY + 4;
        for (String nick : friends) {
            int drawY = rowY - (int) Math.round(friendsScrollVisual);
            if (drawY + TRANSFER_FRIEND_ROW_HEIGHT > listY && drawY < listY + listHeight) {
                // The row matching the nick box, ignoring case, is highlighted.
                boolean selected = equalsIgnoreCase(trimmedWidgetValue(transferNickBox), nick);
                int fill = selected ? 0xCC18365F : 0xCC0C1830;
                int border = selected ? 0xFF4B9EFF : 0xFF2D6BAA;
                drawPanel(guiGraphics, pane.x() + 12, drawY, pane.width() - 24, TRANSFER_FRIEND_ROW_HEIGHT - 4, fill, border);
                drawTransferIdentityBadge(guiGraphics, nick, pane.x() + 20, drawY + 6, 22);
                guiGraphics.text(this.font, Component.literal(trimText(nick, pane.width() - 66)), pane.x() + 48, drawY + 13, 0xFFF2F7FF, false);
            }
            rowY += TRANSFER_FRIEND_ROW_HEIGHT;
        }
        // The scissor must be off before the scrollbar is drawn, otherwise the bar would be
        // clipped to the list area.
        guiGraphics.disableScissor();
        // The scrollbar only appears when the rows are taller than the list area.
        if (maxScroll > 0) {
            // The thumb is positioned from the visual offset so it moves in step with the rows.
            ScrollbarMetrics sb = scrollbarMetrics(pane, listHeight, contentH, friendsScrollVisual);
            if (sb.active()) {
                guiGraphics.fill(sb.trackX(), sb.trackY(), sb.trackX() + 3, sb.trackY() + sb.trackHeight(), 0x223B80D9);
                guiGraphics.fill(sb.trackX(), sb.thumbY(), sb.trackX() + 3, sb.thumbY() + sb.thumbHeight(), 0xAA6EB7FF);
            }
        }
    }

    private void drawTransferFormPane(GuiGraphicsExtractor guiGraphics, PaneBounds pane) {
        drawPanel(guiGraphics, pane.x(), pane.y(), pane.width(), pane.height(), 0xAA09111F, 0xFF2D6BAA);
        guiGraphics.text(this.font, Component.translatable("screen.carmona.bank.transfer.form_title"), pane.x() + 12, pane.y() + 10, 0xFFF2F7FF, false);
        // The edit boxes can be null before the widgets are created, so their labels are skipped.
        if (transferNickBox != null) {
            // Each field label sits 13 px above its box.
            guiGraphics.text(this.font, Component.translatable("screen.carmona.bank.transfer.field.nick"), transferNickBox.getX(), transferNickBox.getY() - 13, 0xFF73D3FF, false);
        }
        if (transferAmountBox != null) {
            guiGraphics.text(this.font, Component.translatable("screen.carmona.bank.field.amount"), transferAmountBox.getX(), transferAmountBox.getY() - 13, 0xFF73D3FF, false);
        }
        PaneBounds cardBox = transferCardBoxBounds(pane);
        JsonObject sourceCard = transferSelectedCard();
        if (sourceCard != null) {
            String name = trimText(cardDisplayName(sourceCard, false), cardBox.width() - 24);
            String masked = cardMaskedLabel(sourceCard, false);
            Double balanceValue = cardBalanceValue(sourceCard);
            String balanceText = balanceValue == null ? "-" : BankFormat.formatMoney(balanceValue);
            guiGraphics.text(this.font, Component.literal(name), cardBox.x() + 8, cardBox.y() + 3, 0xFF73D3FF, false);
            guiGraphics.text(this.font, Component.literal(masked + "  " + balanceText), cardBox.x() + 8, cardBox.y() + 15, 0xFF9AB6D8, false);
        }
        if (transferCommentBox != null) {
            guiGraphics.text(this.font, Component.translatable("screen.carmona.bank.transfer.field.comment"), transferCommentBox.getX(), transferCommentBox.getY() - 13, 0xFF73D3FF, false);
        }
    }

    private void drawTransferSuggestions(GuiGraphicsExtractor guiGraphics, PaneBounds pane) {
        List<TransferSuggestionHitbox> hitboxes = transferSuggestionHitboxes(pane);
        if (hitboxes.isEmpty()) {
            return;
        }
        PaneBounds bounds = transferSuggestionsBounds(pane);
        drawPanel(guiGraphics, bounds.x(), bounds.y(), bounds.width(), bounds.height(), 0xF0132138, 0xFF2D6BAA);
        for (int i = 0; i < hitboxes.size(); i++) {
            TransferSuggestionHitbox hitbox = hitboxes.get(i);
            guiGraphics.fill(hitbox.x(), hitbox.y(), hitbox.x() + hitbox.width(), hitbox.y() + hitbox.height(), 0x180F2340);
            String nick = BankJson.string(hitbox.suggestion(), "nick", "");
            drawTransferIdentityBadge(guiGraphics, nick, hitbox.x() + 6, hitbox.y() + 3, 18);
            guiGraphics.text(this.font, Component.literal(trimText(nick, hitbox.width() - 44)), hitbox.x() + 30, hitbox.y() + 9, 0xFFF2F7FF, false);
            // A separator goes between rows but not after the last one.
            if (i < hitboxes.size() - 1) {
                guiGraphics.fill(hitbox.x() + 6, hitbox.y() + hitbox.height() - 1, hitbox.x() + hitbox.width() - 6, hitbox.y() + hitbox.height(), 0x223B80D9);
            }
        }
    }

    private void drawTransferCardMenu(GuiGraphicsExtractor guiGraphics, Layout layout) {
        MenuBounds bounds = transferCardMenuBounds(layout);
        List<CardSlotView> cards = transferAvailableCards();
        drawPanel(guiGraphics, bounds.x(), bounds.y(), bounds.width(), bounds.height(), 0xF0132138, 0xFF2D6BAA);
        for (int i = 0; i < cards.size(); i++) {
            CardSlotView view = cards.get(i);
            int rowY = bounds.y() + 8 + i * 24;
            JsonObject card = view.card();
            // This compares the card's own index, not its position in the menu, with
            // transferSelectedCardIndex.
            boolean selected = view.index() == transferSelectedCardIndex;
            String title = cardDisplayName(card, false);
            String detail = trimText(cardMaskedLabel(card, false), 52);
            String amount = cardBalanceValue(card) == null ? "-" : BankFormat.formatMoney(cardBalanceValue(card));
            // The label is trimmed to leave room for the right-aligned amount. The amount never
            // starts left of the label's x.
            String label = trimText(title + " \u00b7 " + detail, bounds.width() - 24 - this.font.width(amount));
            guiGraphics.text(this.font, Component.literal(label), bounds.x() + 10, rowY, selected ? 0xFF73D3FF : 0xFFF2F7FF, false);
            // A missing balance is coloured as zero.
            guiGraphics.text(this.font, Component.literal(amount), Math.max(bounds.x() + 10, bounds.x() + bounds.width() - 10 - this.font.width(amount)), rowY, amountColor(cardBalanceValue(card) == null ? 0.0D : cardBalanceValue(card)), false);
            // A divider goes under every card row except the last.
            if (i < cards.size() - 1) {
                guiGraphics.fill(bounds.x() + 8, rowY + 14, bounds.x() + bounds.width() - 8, rowY + 15, 0x223B80D9);
            }
        }
    }

    /**
     * Form fields stack at offsets 44, 88, 118 and 156 from the pane top, each at least 120 px
     * wide.
     */
    private PaneBounds transferNickInputBounds(PaneBounds pane) {
        return new PaneBounds(pane.x() + 12, pane.y() + 44, Math.max(120, pane.width() - 24), 20);
    }

    private PaneBounds transferAmountInputBounds(PaneBounds pane) {
        return new PaneBounds(pane.x() + 12, pane.y() + 88, Math.max(120, pane.width() - 24), 20);
    }

    private PaneBounds transferCardBoxBounds(PaneBounds pane) {
        return new PaneBounds(pane.x() + 12, pane.y() + 118, Math.max(128, pane.width() - 24), 20);
    }

    private PaneBounds transferCommentInputBounds(PaneBounds pane) {
        return new PaneBounds(pane.x() + 12, pane.y() + 156, Math.max(120, pane.width() - 24), 20);
    }

    private PaneBounds transferFriendInputBounds(PaneBounds pane) {
        int width = Math.max(96, pane.width() - 46);
        return new PaneBounds(pane.x() + 12, pane.y() + pane.height() - 34, width, 20);
    }

    private PaneBounds transferSuggestionsBounds(PaneBounds pane) {
        PaneBounds nickBounds = transferNickInputBounds(pane);
        int rows = Math.min(3, transferSuggestionItems().size());
        // The dropdown opens 4 px under the nick box and overlays the fields below it. Its height
        // is 4 px padding above and below plus 28 px per row, so 3 rows give 8 + 84 = 92.
        return new PaneBounds(nickBounds.x(), nickBounds.y() + nickBounds.height() + 4, nickBounds.width(), 8 + rows * TRANSFER_SUGGESTION_ROW_HEIGHT);
    }

    private MenuBounds transferCardMenuBounds(Layout layout) {
        PaneBounds formPane = transferPageLayout(layout).formPane();
        PaneBounds cardBox = transferCardBoxBounds(formPane);
        List<CardSlotView> cards = transferAvailableCards();
        int width = clamp(cardBox.width(), 172, 260);
        // At least one row of height is kept even with no cards. For example, 3 cards give 16 + 72
        // = 88.
        int height = 16 + Math.max(1, cards.size()) * 24;
        // Right-aligned with the card box, so a menu clamped to 172..260 grows leftward.
        int x = cardBox.x() + cardBox.width() - width;
        int y = cardBox.y() + cardBox.height() + 4;
        int maxBottom = layout.top + layout.height - 12;
        // If the menu would pass 12 px above the layout bottom, it flips above the card box. It
        // never goes higher than 12 px below the layout top.
        if (y + height > maxBottom) {
            y = Math.max(layout.top + 12, cardBox.y() - height - 4);
        }
        return new MenuBounds(x, y, width, height);
    }

    private List<TransferFriendHitbox> transferFriendHitboxes(PaneBounds pane) {
        List<TransferFriendHitbox> hitboxes = new ArrayList<>();
        int listY = pane.y() + 42;
        int listHeight = pane.height() - 76;
        int rowY = listY + 4;
        for (String nick : transferFriends()) {
            int drawY = rowY - (int) Math.round(friendsScrollVisual);
            // This visibility test and the row positions must stay identical to
            // drawTransferFriendsPane, so that only rows actually drawn can be clicked. Both use
            // friendsScrollVisual, so clicks follow the eased position rather than the target.
            if (drawY + TRANSFER_FRIEND_ROW_HEIGHT > listY && drawY < listY + listHeight) {
                hitboxes.add(new TransferFriendHitbox(pane.x() + 12, drawY, pane.width() - 24, TRANSFER_FRIEND_ROW_HEIGHT - 4, nick));
            }
            rowY += TRANSFER_FRIEND_ROW_HEIGHT;
        }
        return hitboxes;
    }

    private List<TransferSuggestionHitbox> transferSuggestionHitboxes(PaneBounds pane) {
        List<TransferSuggestionHitbox> hitboxes = new ArrayList<>();
        JsonArray suggestions = transferSuggestionItems();
        if (suggestions.isEmpty()) {
            return hitboxes;
        }
        PaneBounds bounds = transferSuggestionsBounds(pane);
        int rowY = bounds.y() + 4;
        // The cap of 3 must match transferSuggestionsBounds. Otherwise the panel height and the
        // number of hitboxes disagree.
        for (int i = 0; i < Math.min(3, suggestions.size()); i++) {
            // Gson's getAsJsonObject throws if an entry is not a JSON object.
            JsonObject suggestion = suggestions.get(i).getAsJsonObject();
            hitboxes.add(new TransferSuggestionHitbox(bounds.x() + 4, rowY, bounds.width() - 8, TRANSFER_SUGGESTION_ROW_HEIGHT, suggestion));
            rowY += TRANSFER_SUGGESTION_ROW_HEIGHT;
        }
        return hitboxes;
    }

    private boolean handleTransferPageClick(double mouseX, double mouseY) {
        TransferPageLayout layout = transferPageLayout(layout());
        // Suggestions are tested first, so a click on the dropdown is taken by it. The first hit
        // consumes the click.
        for (TransferSuggestionHitbox hitbox : transferSuggestionHitboxes(layout.formPane())) {
            if (pointInRect(mouseX, mouseY, hitbox.x(), hitbox.y(), hitbox.width(), hitbox.height())) {
                applyTransferNick(BankJson.string(hitbox.suggestion(), "nick", ""));
                return true;
            }
        }
        for (TransferFriendHitbox hitbox : transferFriendHitboxes(layout.friendsPane())) {
            if (pointInRect(mouseX, mouseY, hitbox.x(), hitbox.y(), hitbox.width(), hitbox.height())) {
                applyTransferNick(hitbox.nick());
                return true;
            }
        }
        return false;
    }

    private boolean handleTransferFriendRightClick(double mouseX, double mouseY) {
        TransferPageLayout layout = transferPageLayout(layout());
        for (TransferFriendHitbox hitbox : transferFriendHitboxes(layout.friendsPane())) {
            if (pointInRect(mouseX, mouseY, hitbox.x(), hitbox.y(), hitbox.width(), hitbox.height())) {
                // The friend is removed at once. The scroll target is re-clamped on the next draw.
                BankRuntimeConfig.removeTransferFriend(hitbox.nick());
                setStatus(Component.translatable("screen.carmona.bank.transfer.friend_input.removed", hitbox.nick()), 0xFF7FE2B1);
                updateAllUi();
                return true;
            }
        }
        return false;
    }

    private boolean handleTransferCardMenuClick(double mouseX, double mouseY, int button) {
        MenuBounds bounds = transferCardMenuBounds(layout());
        if (!pointInRect(mouseX, mouseY, bounds.x(), bounds.y(), bounds.width(), bounds.height())) {
            return false;
        }
        // Non-left clicks inside the menu are swallowed so they do not reach widgets underneath.
        if (button != 0) {
            return true;
        }
        List<CardSlotView> cards = transferAvailableCards();
        // Rows start 8 px below the menu top and are 24 px apart, as drawTransferCardMenu draws
        // them. The cast truncates toward zero, so a click in the top 8 px padding also gives row
        // 0. A click below the last row gives a row past the end: it is consumed and the menu
        // stays open.
        int row = (int) ((mouseY - bounds.y() - 8) / 24.0D);
        if (row >= 0 && row < cards.size()) {
            transferSelectedCardIndex = cards.get(row).index();
            transferCardMenuOpen = false;
            updateAllUi();
            return true;
        }
        return true;
    }

    private void toggleTransferCardMenu() {
        // With no cards the menu never opens, and the selection is settled before it does.
        if (transferAvailableCards().isEmpty()) {
            return;
        }
        ensureTransferSelectedCard();
        transferCardMenuOpen = !transferCardMenuOpen;
    }

}
