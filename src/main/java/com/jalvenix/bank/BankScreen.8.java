package com.jalvenix.bank;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.PlayerFaceExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

public final class BankScreen extends Screen {
    /**
     * Upper bound on saved transfer friends, enforced before the config is asked to add one.
     */
    private static final int MAX_TRANSFER_FRIENDS = 7;

    private BankPage page = BankPage.HOME;

    private EditBox transferNickBox;
    private EditBox transferAmountBox;
    private EditBox transferCommentBox;

    private EditBox transferFriendBox;

    private boolean apiConnected = false;

    private boolean requestInFlight = false;
    private boolean cardsLoading = false;

    private JsonObject homeData = new JsonObject();
    private JsonObject cardTransactionsData = new JsonObject();
    private JsonObject transferSuggestionsData = new JsonObject();

    private String cardsError = null;

    private int transferSelectedCardIndex = -1;

    private boolean transferCardMenuOpen = false;

    private boolean transferSuggestionsLoading = false;

    private String transferSuggestionsQuery = "";
    /**
     * Incremented per remote search. Callbacks compare against it to discard stale results.
     */
    private int transferSuggestionsRequestToken = 0;
    private enum BankPage {
        HOME("screen.carmona.bank.section.home"),
        CARDS("screen.carmona.bank.section.cards"),
        TRANSFER("screen.carmona.bank.section.transfer"),
        LIFE("screen.carmona.bank.section.life"),
        SUPPORT("screen.carmona.bank.section.support"),
        ADMIN("screen.carmona.bank.section.admin");

        private final String key;

        BankPage(String key) {
            this.key = key;
        }

        public Component label() {
            return Component.translatable(this.key);
        }
    }

    private enum TransactionKind {
        TRANSFER,
        DEPOSIT,
        WITHDRAW,
        ADJUST,
        QUICK_PAYMENT,
        SHOP_PURCHASE,
        SHOP_SALE,
        WITHDRAWAL,
        UNKNOWN
    }

    private record Layout(int left, int top, int width, int height, int sidebarWidth, int contentX, int contentWidth) {
    }

    private record PaneBounds(int x, int y, int width, int height) {
    }

    private record CardsPageLayout(PaneBounds cardsPane,
                                   PaneBounds accountsPane,
                                   PaneBounds historyPane,
                                   PaneBounds actionsPane) {
    }

    private record CardSlotView(JsonObject card, int index, boolean merchant) {
    }

    private record CardTileHitbox(int x, int y, int width, int height, CardSlotView view) {
    }

    private record ScrollbarMetrics(int trackX,
                                    int trackY,
                                    int trackHeight,
                                    int thumbY,
                                    int thumbHeight,
                                    int thumbRange,
                                    boolean active) {
    }

    private void submitTransfer() {
        if (requestInFlight || this.page != BankPage.TRANSFER) {
            return;
        }

        String nick = trimmedWidgetValue(transferNickBox);
        // A decimal comma is accepted, so "12,5" parses as 12.5.
        String amountText = trimmedWidgetValue(transferAmountBox).replace(',', '.');
        String comment = trimmedWidgetValue(transferCommentBox);

        if (nick.isBlank()) {
            setStatus(Component.translatable("screen.carmona.bank.status.target_required"), 0xFFFFD37A);
            return;
        }

        if (equalsIgnoreCase(nick, currentPlayerName())) {
            setStatus(Component.translatable("screen.carmona.bank.transfer.self_forbidden"), 0xFFFFD37A);
            return;
        }

        double amount;

        try {
            amount = Double.parseDouble(amountText);
        } catch (NumberFormatException e) {
            setStatus(Component.translatable("screen.carmona.bank.status.invalid_amount"), 0xFFFFD37A);
            return;
        }

        if (amount <= 0.0D) {
            setStatus(Component.translatable("screen.carmona.bank.status.positive_amount"), 0xFFFFD37A);
            return;
        }

        JsonObject selectedCard = transferSelectedCard();

        if (selectedCard == null) {
            setStatus(Component.translatable("screen.carmona.bank.transfer.card_required"), 0xFFFFD37A);
            return;
        }

        // An id missing from the card JSON reads as -1 and is sent as null instead of a negative
        // id.
        int selectedCardId = BankJson.intValue(selectedCard, "id", -1);

        // Set before the async call so a second submit is ignored until one of the handlers clears
        // it on the client thread.
        requestInFlight = true;
        transferCardMenuOpen = false;
        updateAllUi();

        setStatus(Component.translatable("screen.carmona.bank.status.sending"), 0xFF7FCBFF);

        BankApiService.transfer(currentPlayerName(), nick, amount, blankToNull(comment), selectedCardId < 0 ? null : selectedCardId)
                .thenAccept(result -> {
                    // Callbacks run off the client thread. UI state and widgets are only touched
                    // inside Minecraft.execute.
                    Minecraft.getInstance().execute(() -> {
                        requestInFlight = false;
                        setResultStatus(result);

                        // The amount and comment are cleared only on success. The nick stays for a
                        // repeated transfer.
                        if (result.isSuccess()) {
                            if (transferAmountBox != null) {
                                transferAmountBox.setValue("");
                            }

                            if (transferCommentBox != null) {
                                transferCommentBox.setValue("");
                            }
                        }

                        // Balances and history reload after any server answer, success or not, but
                        // not after an exceptional failure.
                        loadHomeData();
                        loadCardsData();
                        updateAllUi();
                    });
                })
                .exceptionally(error -> {
                    Minecraft.getInstance().execute(() -> {
                        requestInFlight = false;
                        updateAllUi();
                        setStatus(Component.literal(BankErrorText.unwrapMessage(error)), 0xFFFF8B94);
                    });

                    return null;
                });
    }

    private void addTransferFriend() {
        String friendNick = trimmedWidgetValue(transferFriendBox);

        if (friendNick.isBlank()) {
            setStatus(Component.translatable("screen.carmona.bank.transfer.friend_input.required"), 0xFFFFD37A);
            return;
        }

        if (equalsIgnoreCase(friendNick, currentPlayerName())) {
            setStatus(Component.translatable("screen.carmona.bank.transfer.friend_input.self"), 0xFFFFD37A);
            return;
        }

        List<String> currentFriends = transferFriends();

        // The size limit only blocks a nick not yet in the list, so re-adding an existing friend
        // gets through to the config call. A false from the config shows the same limit message.
        if (currentFriends.size() >= MAX_TRANSFER_FRIENDS && currentFriends.stream().noneMatch(nick -> equalsIgnoreCase(nick, friendNick))) {
            setStatus(Component.translatable("screen.carmona.bank.transfer.friends.limit_error"), 0xFFFFD37A);
            return;
        }

        if (!BankRuntimeConfig.addTransferFriend(friendNick)) {
            setStatus(Component.translatable("screen.carmona.bank.transfer.friends.limit_error"), 0xFFFFD37A);
            return;
        }

        if (transferFriendBox != null) {
            transferFriendBox.setValue("");
        }

        setStatus(Component.translatable("screen.carmona.bank.transfer.friend_input.added", friendNick), 0xFF7FE2B1);
        updateAllUi();
    }

    private void applyTransferNick(String nick) {
        if (nick == null || nick.isBlank() || transferNickBox == null) {
            return;
        }

        transferNickBox.setValue(nick);
        transferSuggestionsLoading = false;
        // The query is set to the picked nick so the next updateTransferSuggestionsIfNeeded sees
        // no change and does not search again for a name already chosen.
        transferSuggestionsQuery = nick.trim();
        transferSuggestionsData = new JsonObject();
        transferCardMenuOpen = false;
    }

    /**
     * Selection order: keep the current card if it is still visible and not a merchant account.
     * Otherwise take the transfer default, then the general default, then the first available
     * card. Use -1 when there is none.
     */
    private void ensureTransferSelectedCard() {
        JsonObject current = cardByIndex(transferSelectedCardIndex);

        if (current != null && isVisibleCard(current) && !isMerchantAccount(current)) {
            return;
        }

        List<CardSlotView> playerCards = transferAvailableCards();

        if (playerCards.isEmpty()) {
            transferSelectedCardIndex = -1;
            return;
        }

        for (CardSlotView view : playerCards) {
            if (isTransferDefaultCard(view.card())) {
                transferSelectedCardIndex = view.index();
                return;
            }
        }

        for (CardSlotView view : playerCards) {
            if (isDefaultCard(view.card())) {
                transferSelectedCardIndex = view.index();
                return;
            }
        }

        transferSelectedCardIndex = playerCards.getFirst().index();
    }

    private JsonObject transferSelectedCard() {
        ensureTransferSelectedCard();

        JsonObject selected = cardByIndex(transferSelectedCardIndex);

        // Checked again after ensureTransferSelectedCard, so a null here means no usable card
        // exists.
        if (selected == null || !isVisibleCard(selected) || isMerchantAccount(selected)) {
            return null;
        }

        return selected;
    }

    private List<CardSlotView> transferAvailableCards() {
        return cardViews(false);
    }

    private List<String> transferFriends() {
        return BankRuntimeConfig.getTransferFriends();
    }

    private JsonArray transferSuggestionItems() {
        return items(this.transferSuggestionsData);
    }

    private void updateTransferSuggestionsIfNeeded() {
        if (this.transferNickBox == null) {
            return;
        }

        String query = trimmedWidgetValue(this.transferNickBox);

        if (!this.page.equals(BankPage.TRANSFER)) {
            return;
        }

        // Runs on every update, so repeated calls with the same trimmed text must not refire a
        // request or reset the list.
        if (query.equals(this.transferSuggestionsQuery)) {
            return;
        }

        this.transferSuggestionsQuery = query;

        if (query.isBlank()) {
            this.transferSuggestionsLoading = false;
            this.transferSuggestionsData = new JsonObject();
            return;
        }

        JsonObject localSuggestions = localTransferSuggestionsData(query);
        // Local matches show at once. With no connection or a one-character query, they are the
        // only suggestions.
        this.transferSuggestionsData = localSuggestions;

        if (!this.apiConnected || query.length() < 2) {
            this.transferSuggestionsLoading = false;
            return;
        }

        // Each remote search takes a new token, so only the response to the most recent request
        // may change the suggestions. A slower, older response arriving later is dropped.
        int requestToken = ++this.transferSuggestionsRequestToken;
        this.transferSuggestionsLoading = true;

        BankApiService.searchTransferUsers(currentPlayerName(), query, 3)
                .thenAccept(data -> {
                    Minecraft.getInstance().execute(() -> {
                        // Ignore responses to outdated requests or queries
                        if (requestToken != this.transferSuggestionsRequestToken
                                || (!equalsIgnoreCase(trimmedWidgetValue(this.transferNickBox), query)
                                && !trimmedWidgetValue(this.transferNickBox).equals(query))) {
                            return;
                        }

                        this.transferSuggestionsLoading = false;
                        this.transferSuggestionsData = mergeTransferSuggestions(data, localSuggestions);
                    });
                })
                .exceptionally(error -> {
                    Minecraft.getInstance().execute(() -> {
                        // Failures fall back to the local list only for the latest request. Unlike
                        // the success path, the box text is not rechecked here.
                        if (requestToken == this.transferSuggestionsRequestToken) {
                            this.transferSuggestionsLoading = false;
                            this.transferSuggestionsData = localSuggestions;
                        }
                    });

                    return null;
                });
    }

    private JsonObject localTransferSuggestionsData(String query) {
        JsonArray items = new JsonArray();

        for (String nick : localTransferNickCandidates(query)) {
            JsonObject item = new JsonObject();
            item.addProperty("nick", nick);
            // Local entries carry has_card=true so they look like remote items that passed the
            // card check.
            item.addProperty("has_card", true);
            items.add(item);
        }

        JsonObject data = new JsonObject();
        data.add("items", items);
        return data;
    }

    /**
     * Remote items come first and win over a local item with the same nick, compared in lower
     * case. The result holds at most 3 items, matching the limit passed to searchTransferUsers.
     */
    private JsonObject mergeTransferSuggestions(JsonObject remote, JsonObject local) {
        LinkedHashMap<String, JsonObject> merged = new LinkedHashMap<>();

        for (JsonElement element : items(remote)) {
            if (!element.isJsonObject()) {
                continue;
            }

            JsonObject item = element.getAsJsonObject();

            if (!isTransferSuggestionEligible(item)) {
                continue;
            }

            String nick = BankJson.string(item, "nick", "").trim();
            merged.putIfAbsent(nick.toLowerCase(Locale.ROOT), item);

            if (merged.size() >= 3) {
                break;
            }
        }

        // Local items skip isTransferSuggestionEligible. Self and blank nicks are already removed
        // by localTransferNickCandidates.
        for (JsonElement element : items(local)) {
            if (!element.isJsonObject()) {
                continue;
            }

            JsonObject item = element.getAsJsonObject();
            String nick = BankJson.string(item, "nick", "").trim();

            if (nick.isBlank()) {
                continue;
            }

            merged.putIfAbsent(nick.toLowerCase(Locale.ROOT), item);

            if (merged.size() >= 3) {
                break;
            }
        }

        JsonArray items = new JsonArray();
        for (JsonObject item : merged.values()) {
            items.add(item);
        }

        JsonObject data = new JsonObject();
        data.add("items", items);
        return data;
    }

    private boolean isTransferSuggestionEligible(JsonObject item) {
        String nick = BankJson.string(item, "nick", "").trim();

        if (nick.isBlank() || equalsIgnoreCase(nick, currentPlayerName())) {
            return false;
        }

        if (BankJson.boolValue(item, "is_blocked", false)
                || BankJson.boolValue(item, "blocked", false)
                || BankJson.boolValue(item, "banned", false)) {
            return false;
        }

        // The card check applies only when the server sent one of these fields. An item with none
        // of them is kept.
        if (item.has("has_card") || item.has("has_cards") || item.has("card_count") || item.has("cards_count")) {
            boolean hasCard = BankJson.boolValue(item, "has_card", false)
                    || BankJson.boolValue(item, "has_cards", false)
                    || BankJson.intValue(item, "card_count", 0) > 0
                    || BankJson.intValue(item, "cards_count", 0) > 0;

            if (!hasCard) {
                return false;
            }
        }

        return true;
    }

    private List<String> localTransferNickCandidates(String query) {
        // Matching is a case-insensitive substring test. A blank query accepts every candidate.
        // Friends come before recent counterparties, duplicates collapse, self is removed, and at
        // most 3 are kept.
        String normalizedQuery = query == null ? "" : query.trim().toLowerCase(Locale.ROOT);
        LinkedHashSet<String> nicks = new LinkedHashSet<>();

        for (String friend : transferFriends()) {
            if (!normalizedQuery.isBlank() && !friend.toLowerCase(Locale.ROOT).contains(normalizedQuery)) {
                continue;
            }

            nicks.add(friend);
        }

        for (String nick : recentTransferNickCandidates()) {
            if (!normalizedQuery.isBlank() && !nick.toLowerCase(Locale.ROOT).contains(normalizedQuery)) {
                continue;
            }

            nicks.add(nick);
        }

        List<String> result = new ArrayList<>();

        for (String nick : nicks) {
            if (equalsIgnoreCase(nick, currentPlayerName())) {
                continue;
            }

            result.add(nick);

            if (result.size() >= 3) {
                break;
            }
        }

        return result;
    }

    private List<String> recentTransferNickCandidates() {
        LinkedHashSet<String> nicks = new LinkedHashSet<>();

        // Card transactions are read before home data. The LinkedHashSet keeps the first
        // occurrence, so that order decides ranking.
        collectTransferNickCandidates(nicks, items(this.cardTransactionsData));
        collectTransferNickCandidates(nicks, items(this.homeData));

        return new ArrayList<>(nicks);
    }

    private void collectTransferNickCandidates(Set<String> nicks, JsonArray transactions) {
        for (JsonElement element : transactions) {
            if (!element.isJsonObject()) {
                continue;
            }

            JsonObject transaction = element.getAsJsonObject();
            TransactionKind kind = transactionKind(transaction);

            if (kind != TransactionKind.TRANSFER) {
                continue;
            }

            String counterparty = transactionCounterparty(transaction);

            if (counterparty.isBlank() || looksTechnicalValue(counterparty)) {
                continue;
            }

            nicks.add(counterparty);
        }
    }

    private void drawTransferIdentityBadge(GuiGraphicsExtractor context, String nick, int x, int y, int size) {
        if (tryDrawKnownPlayerFace(context, nick, x, y, size)) {
            return;
        }

        drawPanel(context, x, y, size, size, 0xCC123056, 0xFF2D6BAA);

        // One uppercase letter of the nick, or "?" when the nick is blank or null.
        String mark = nick != null && !nick.isBlank() ? nick.substring(0, 1).toUpperCase(Locale.ROOT) : "?";

        // Centred in the badge, but never closer than 4 px to its left or top edge.
        context.text(
                this.font,
                Component.literal(mark),
                x + Math.max(4, size / 2 - this.font.width(mark) / 2),
                y + Math.max(4, size / 2 - 4),
                0xFFF2F7FF,
                false
        );
    }

    private boolean tryDrawKnownPlayerFace(GuiGraphicsExtractor context, String nick, int x, int y, int size) {
        if (this.minecraft == null || nick == null || nick.isBlank()) {
            return false;
        }

        // Face lookup order: the local player, then players in the loaded level, then a cached
        // skin. Only when all miss is a load started. The call returns false, so this frame draws
        // the letter badge instead.
        if (this.minecraft.player != null
                && equalsIgnoreCase(this.minecraft.player.getName().getString(), nick)) {
            PlayerFaceExtractor.extractRenderState(context, this.minecraft.player.getSkin(), x, y, size);
            return true;
        }

        if (this.minecraft.level != null) {
            for (AbstractClientPlayer player : this.minecraft.level.players()) {
                if (player != null && equalsIgnoreCase(player.getName().getString(), nick)) {
                    PlayerFaceExtractor.extractRenderState(context, player.getSkin(), x, y, size);
                    return true;
                }
            }
        }

        Identifier cachedSkin = BankSkinLoader.getCachedSkin(nick);

        if (cachedSkin != null) {
            // The whole 8x8 cached texture is stretched to size x size.
            context.blit(
                    RenderPipelines.GUI_TEXTURED,
                    cachedSkin,
                    x,
                    y,
                    0.0F,
                    0.0F,
                    size,
                    size,
                    8,
                    8,
                    8,
                    8
            );

            return true;
        }

        BankSkinLoader.loadSkin(nick);
        return false;
    }

    private CardsPageLayout cardsPageLayout(Layout layout) {
        int leftPadding = 16;
        int rightPadding = 16;

        int pageX = layout.contentX;
        int pageY = layout.top + 54;
        int pageWidth = layout.contentWidth;
        int pageHeight = layout.height - 72;

        int innerLeft = pageX + leftPadding;
        int innerRight = pageX + pageWidth - rightPadding;
        int availableWidth = Math.max(1, innerRight - innerLeft);
        // Stacked layout is used on compact content or when fewer than 308 px remain between the
        // paddings.
        if (cardsUseStackedLayout(pageWidth, availableWidth)) {
            int top = pageY + 36;
            int actionsY = pageY + pageHeight - 26;
            int stackGap = 8;
            // The floors (176 total, 108 history, 60 per card pane) win over the real height. On
            // short screens the stack can run past actionsY.
            int stackHeight = Math.max(176, actionsY - top - stackGap);
            int historyHeight = Math.max(108, Math.min(154, stackHeight / 2));
            int cardsAndAccountsHeight = Math.max(124, stackHeight - historyHeight - stackGap * 2);
            int cardsHeight = Math.max(60, Math.min(90, cardsAndAccountsHeight / 2));
            int accountsHeight = Math.max(60, cardsAndAccountsHeight - cardsHeight);
            if (cardsHeight + accountsHeight + historyHeight + stackGap * 2 > stackHeight) {
                // Example: stackHeight 176, history 108, cards 62 gives 176-108-62-16 = -10, so
                // accounts falls back to 60.
                accountsHeight = Math.max(60, stackHeight - historyHeight - cardsHeight - stackGap * 2);
            }

            PaneBounds cardsPane = new PaneBounds(innerLeft, top, availableWidth, cardsHeight);
            PaneBounds accountsPane = new PaneBounds(innerLeft, cardsPane.y() + cardsPane.height() + stackGap, availableWidth, accountsHeight);
            int historyY = accountsPane.y() + accountsPane.height() + stackGap;
            PaneBounds historyPane = new PaneBounds(innerLeft, historyY, availableWidth, Math.max(96, actionsY - historyY - stackGap));
            PaneBounds actionsPane = new PaneBounds(innerLeft, actionsY, availableWidth, 20);

            return new CardsPageLayout(cardsPane, accountsPane, historyPane, actionsPane);
        }

        // History takes half the width, at least 252, leaving at least 150 plus a 10 px gap for
        // the left column. Example: availableWidth 600 gives history 300 and left 290.
        int historyWidth = clamp(availableWidth * 50 / 100, 252, Math.max(252, availableWidth - 150 - 10));
        int leftWidth = Math.max(150, availableWidth - historyWidth - 10);
        if (leftWidth + historyWidth + 10 > availableWidth) {
            historyWidth = Math.max(252, availableWidth - leftWidth - 10);
        }

        int historyX = innerRight - historyWidth;

        int top = pageY + 36;
        int actionsY = pageY + pageHeight - 30;
        int leftColumnHeight = Math.max(144, actionsY - top - 10);
        int cardsHeight = Math.max(78, Math.min(98, (leftColumnHeight - 12) / 2));
        int accountsHeight = Math.max(68, leftColumnHeight - cardsHeight - 12);

        PaneBounds cardsPane = new PaneBounds(innerLeft, top, leftWidth, cardsHeight);
        PaneBounds accountsPane = new PaneBounds(innerLeft, top + cardsHeight + 12, leftWidth, accountsHeight);
        // History starts at top like the cards pane but runs to pageY+pageHeight-16, beside the
        // actions row.
        PaneBounds historyPane = new PaneBounds(historyX, top, historyWidth, pageHeight - 52);
        PaneBounds actionsPane = new PaneBounds(innerLeft, actionsY, leftWidth, 20);

        return new CardsPageLayout(cardsPane, accountsPane, historyPane, actionsPane);
    }

    private boolean cardsUseStackedLayout(int pageWidth, int availableWidth) {
        return compactContentWidth(pageWidth) || availableWidth < 308;
    }

    private PaneBounds cardsHistoryHeaderBounds(PaneBounds historyPane) {
        return new PaneBounds(historyPane.x() + 12, historyPane.y() + 12, Math.max(72, historyPane.width() - 24), 26);
    }

    private PaneBounds cardsHistoryListBounds(PaneBounds historyPane) {
        PaneBounds header = cardsHistoryHeaderBounds(historyPane);
        int listY = header.y() + header.height() + 8;
        // The list starts 46 px below the pane top: 12 px offset, 26 px header and an 8 px gap.
        // Width and height have floors of 148 and 96.
        return new PaneBounds(historyPane.x() + 4, listY, Math.max(148, historyPane.width() - 8), Math.max(96, historyPane.height() - (listY - historyPane.y()) - 8));
    }

    private int cardsHistoryAmountColumnWidth(int listWidth) {
        // A third of the list width, kept within 72..136. A 300 px list gives 100.
        return clamp(listWidth / 3, 72, 136);
    }

    private void drawCardSelectionSection(GuiGraphicsExtractor context, PaneBounds pane, Component title, List<CardSlotView> views, boolean merchant) {
        drawPanel(context, pane.x(), pane.y(), pane.width(), pane.height(), 0xAA09111F, 0xFF2D6BAA);
        context.text(this.font, title, pane.x() + 12, pane.y() + 10, 0xFFF2F7FF, false);

        // While loading or after an error, only the message is drawn. No tiles or scrollbar
        // appear.
        if (this.cardsLoading) {
            context.text(this.font, Component.translatable("screen.carmona.bank.loading"), pane.x() + 12, pane.y() + 30, 0xFF9AB6D8, false);
            return;
        }

        if (this.cardsError != null) {
            drawWrapped(context, Component.literal(this.cardsError), pane.x() + 12, pane.y() + 30, pane.width() - 24, 0xFFFF8B94, 3);
            return;
        }

        // The clamped offset is used for both tiles and scrollbar so they stay in step when the
        // list shrinks.
        int scrollOffset = clampedCardSectionScroll(merchant, pane, views);
        List<CardTileHitbox> tiles = cardTileHitboxes(pane, views, scrollOffset);

        if (tiles.isEmpty()) {
            Component emptyText = Component.translatable(merchant ? "screen.carmona.bank.cards.accounts_empty" : "screen.carmona.bank.cards.empty");
            drawWrapped(context, emptyText, pane.x() + 12, pane.y() + 34, pane.width() - 24, 0xFF9AB6D8, 3);
            return;
        }

        for (CardTileHitbox tile : tiles) {
            drawCardTile(context, tile);
        }

        ScrollbarMetrics scrollbar = cardSectionScrollbarMetrics(pane, views, scrollOffset);

        if (!scrollbar.active()) {
            return;
        }

        // The track is a 3 px strip, and the thumb is drawn over it at the same x.
        context.fill(
                scrollbar.trackX(),
                scrollbar.trackY(),
                scrollbar.trackX() + 3,
                scrollbar.trackY() + scrollbar.trackHeight(),
                0x223B80D9
        );

        context.fill(
                scrollbar.trackX(),
                scrollbar.thumbY(),
                scrollbar.trackX() + 3,
                scrollbar.thumbY() + scrollbar.thumbHeight(),
                0xAA6EB7FF
        );
    }
}
