package com.jalvenix.bank;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public final class BankScreen extends Screen {
    /**
     * The order of this array sets the order in which cycleUserRole steps through roles.
     */
    private static final String[] ROLE_KEYS = {
        "user", "moderator", "developer", "admin", "server_owner", "bank_owner"
    };

    private BankPage page = BankPage.HOME;
    private AdminSection adminSection = AdminSection.BALANCE;
    private BankAction adminAction = BankAction.DEPOSIT;

    // ── Support form ─────────────────────────────────────────────────────────
    private SupportContact supportContact = SupportContact.GAME;
    /**
     * This holds three states: null means not yet known, and false means not linked.
     */
    private Boolean discordLinked = null;
    private String discordLinkedName = "";

    // ── Admin rights UI ──────────────────────────────────────────────────────
    private Button adminRoleCycleButton;

    private EditBox supportUserBox;
    private EditBox supportMessageBox;
    private EditBox targetBox;
    private EditBox amountBox;
    private EditBox noteBox;
    private EditBox adminNickBox;
    private EditBox abuseReasonBox;
    private EditBox abuseCaseIdBox;
    private EditBox historyTxIdBox;

    private Component status;

    private boolean requestInFlight;
    private boolean homeLoading;

    private JsonObject homeData = new JsonObject();
    private JsonObject cardsData = new JsonObject();
    private JsonObject adminRightsData = new JsonObject();
    private JsonObject adminSanctionsData = new JsonObject();
    private JsonObject rollbackPreviewData = new JsonObject();
    private JsonObject transactionDetailTx;

    private String homeError;
    private String adminRightsError;

    private String selectedAdminNick = "";
    /**
     * A rollback restores the balance by default and takes no items unless this is toggled.
     */
    private boolean rollbackRestoreBalance = true;
    private boolean rollbackTakeItems;

    private boolean rollbackDialogOpen;

    private final List<String> editableRights = new ArrayList<>();
    /**
     * Insertion order is kept so the first selected transaction stays first, and an id cannot be
     * selected twice.
     */
    private final Set<Integer> selectedHistoryIds = new LinkedHashSet<>();

    private record CardSlotView(JsonObject card, int index, boolean merchant) {}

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
            return Component.translatable(key);
        }
    }

    private enum AdminSection {
        BALANCE,
        RIGHTS,
        HISTORY,
        BANK_MANAGEMENT
    }

    private enum SupportContact {
        TELEGRAM("screen.carmona.bank.support.contact.telegram"),
        DISCORD("screen.carmona.bank.support.contact.discord"),
        GAME("screen.carmona.bank.support.contact.game");

        private final String key;

        SupportContact(String key) {
            this.key = key;
        }

        public Component label() {
            return Component.translatable(key);
        }
    }

    private enum BankAction {
        TRANSFER("transfer"),
        DEPOSIT("deposit"),
        WITHDRAW("withdraw"),
        ADJUST("adjust");

        private final String key;

        BankAction(String key) {
            this.key = key;
        }

        public Component buttonLabel() {
            return Component.translatable("screen.carmona.bank.action." + key + ".label");
        }

        public Component targetHint() {
            return Component.translatable("screen.carmona.bank.action." + key + ".hint");
        }

        public Component submitLabel() {
            return Component.translatable("screen.carmona.bank.action." + key + ".submit");
        }
    }

    private List<CardSlotView> closeCardTargets(int sourceIndex) {
        List<CardSlotView> targets = new ArrayList<>();
        for (CardSlotView view : cardViews(false)) {
            // The source card is never offered as its own target. Closed, closing and archived
            // cards are skipped, and a card with no status counts as "active".
            if (view.index() == sourceIndex) continue;
            JsonObject card = view.card();
            String status = BankJson.string(card, "status", "active").toLowerCase(java.util.Locale.ROOT);
            if (status.equals("closed") || status.equals("closing") || status.equals("archived")) continue;
            targets.add(view);
        }
        return targets;
    }

    private Double cardBalanceValue(JsonObject card) {
        return doubleAny(card, "balance", "available_balance", "current_balance", "card_balance", "account_balance", "money", "total_balance", "available", "amount");
    }

    private String cardBalanceLabel(JsonObject card) {
        Double balance = cardBalanceValue(card);
        // With no balance value the label shows a dash instead of an amount.
        if (balance == null) return localizedText("\u0411\u0430\u043b\u0430\u043d\u0441: -", "Balance: -");
        return localizedText("\u0411\u0430\u043b\u0430\u043d\u0441: ", "Balance: ") + BankFormat.formatMoney(balance);
    }

    // ── Support ticket ───────────────────────────────────────────────────────

    private void submitSupportTicket() {
        // discordLinked is null until the link state is known, and null counts as not linked here.
        if (supportContact == SupportContact.DISCORD && !Boolean.TRUE.equals(discordLinked)) {
            setStatus(localizedComponent(
                "Сначала привяжите аккаунт Discord (см. инструкцию выше)",
                "Link your Discord account first (see the instructions above)"), 0xFFFFD37A);
            return;
        }
        // Only TELEGRAM needs a typed contact. Game tickets use the player name, and Discord
        // tickets use the linked name.
        boolean needsContact = supportContact != SupportContact.GAME
            && supportContact != SupportContact.DISCORD;
        String username;
        if (supportContact == SupportContact.DISCORD) {
            // A linked account with a blank name still sends the fixed "discord" contact, so the
            // contact is never empty.
            username = discordLinkedName.isBlank() ? "discord" : discordLinkedName;
        } else if (needsContact && supportUserBox != null) {
            username = supportUserBox.getValue().trim();
        } else {
            username = currentPlayerName();
        }
        String message = supportMessageBox == null ? "" : supportMessageBox.getValue().trim();
        // Для игры и Discord контакт не нужен
        if (needsContact && username.isBlank() || message.isBlank()) {
            setStatus(Component.translatable("screen.carmona.bank.support.status.fill_all"), 0xFFFFD37A);
            return;
        }
        setStatus(Component.translatable("screen.carmona.bank.status.sending"), 0xFF7FCBFF);
        BankApiService.createSupportTicket(
            currentPlayerName(),
            supportContact.name().toLowerCase(Locale.ROOT),
            username, message, "minecraft_mod"
        ).thenAccept(result -> Minecraft.getInstance().execute(() -> {
            if (result.isSuccess()) {
                if (supportUserBox != null) supportUserBox.setValue("");
                if (supportMessageBox != null) supportMessageBox.setValue("");
                // This reads supportContact when the reply arrives, not when the ticket was sent.
                // A contact switched in the meantime decides which message is shown.
                if (supportContact == SupportContact.GAME) {
                    setStatus(Component.literal(
                        "Тикет создан. Тип связи: игра. Carmona-бот недоступен — администрация свяжется с вами в игре."),
                        0xFF7FE2B1);
                } else if (supportContact == SupportContact.DISCORD) {
                    setStatus(Component.literal(
                        "Тикет создан и отправлен в Discord."),
                        0xFF7FE2B1);
                } else {
                    setResultStatus(result);
                }
            } else {
                setResultStatus(result);
            }
        })).exceptionally(ex -> {
            Minecraft.getInstance().execute(() ->
                setStatus(Component.literal(BankErrorText.unwrapMessage(ex)), 0xFFFF8B94)
            );
            return null;
        });
    }

    // ── Admin: rights / sanctions ────────────────────────────────────────────

    private void changeAdmin(boolean grant) {
        String nick = selectedRightsNick();
        if (nick.isBlank()) {
            setStatus(Component.translatable("screen.carmona.bank.admin.status.nick_required"), 0xFFFFD37A);
            return;
        }
        // The current role is checked locally so a grant to an admin, or a revoke from a
        // non-admin, sends no request.
        boolean alreadyAdmin = isAdminRoleByNick(nick);
        if (grant && alreadyAdmin) {
            setStatus(Component.translatable("screen.carmona.bank.admin.status.already_admin"), 0xFFFFD37A);
            return;
        }
        if (!grant && !alreadyAdmin) {
            setStatus(Component.translatable("screen.carmona.bank.admin.status.not_admin"), 0xFFFFD37A);
            return;
        }
        CompletableFuture<BankApiResult> future = grant
            ? BankApiService.adminGrant(nick)
            : BankApiService.adminRevoke(nick);
        future.thenAccept(result -> Minecraft.getInstance().execute(() -> {
            setResultStatus(result);
            adminNickBox.setValue("");
            loadAdminUsers(true);
        })).exceptionally(ex -> {
            Minecraft.getInstance().execute(() ->
                setStatus(Component.literal(BankErrorText.unwrapMessage(ex)), 0xFFFF8B94)
            );
            return null;
        });
    }

    private void loadRightsTarget() {
        String nick = selectedRightsNick();
        if (nick.isBlank()) {
            setStatus(Component.translatable("screen.carmona.bank.admin.status.nick_required"), 0xFFFFD37A);
            return;
        }
        selectedAdminNick = nick;
        adminRightsError = null;
        CompletableFuture<JsonObject> rightsFuture = BankApiService.adminUserRights(nick);
        CompletableFuture<JsonObject> sanctionsFuture = BankApiService.adminUserSanctions(nick);
        // If either request fails, the exceptionally branch handles it and neither data object is
        // replaced.
        CompletableFuture.allOf(rightsFuture, sanctionsFuture)
            .thenRun(() -> Minecraft.getInstance().execute(() -> {
                // join does not block here: thenRun only runs after allOf, and allOf means both
                // futures completed normally.
                adminRightsData = rightsFuture.join();
                adminSanctionsData = sanctionsFuture.join();
                // The editable list is rebuilt entirely from the server reply. A missing or
                // non-array "rights" field gives an empty list.
                editableRights.clear();
                JsonArray rights = adminRightsData.has("rights") && adminRightsData.get("rights").isJsonArray()
                    ? adminRightsData.getAsJsonArray("rights") : new JsonArray();
                for (JsonElement right : rights) editableRights.add(right.getAsString());
                setStatus(Component.translatable("screen.carmona.bank.admin.rights.loaded", nick), 0xFF7FE2B1);
                updateAllUi();
            }))
            .exceptionally(ex -> {
                Minecraft.getInstance().execute(() -> {
                    adminRightsError = BankErrorText.unwrapMessage(ex);
                    setStatus(Component.literal(adminRightsError), 0xFFFF8B94);
                });
                return null;
            });
    }

    private void cycleUserRole() {
        String nick = selectedRightsNick();
        if (nick.isBlank()) return;
        String currentRole = BankJson.string(adminRightsData, "role", "user");
        // indexOf returns -1 for a role not in the list.
        int idx = Arrays.asList(ROLE_KEYS).indexOf(currentRole);
        if (idx < 0) idx = 0;
        // The role order in ROLE_KEYS is the cycle order, wrapping at the end. For example "admin"
        // (3) becomes "server_owner" (4), "bank_owner" (5) becomes "user" (0), and a role not in
        // the list is treated as index 0 and becomes "moderator".
        int nextIdx = (idx + 1) % ROLE_KEYS.length;
        String newRole = ROLE_KEYS[nextIdx];
        // The role is written into the local data and onto the button before the server answers.
        // loadRightsTarget then replaces adminRightsData with whatever the server reports.
        adminRightsData.addProperty("role", newRole);
        setStatus(Component.literal(localizedText("Роль: ", "Role: ") + roleLabel(newRole)), 0xFF7FCBFF);
        if (adminRoleCycleButton != null) {
            adminRoleCycleButton.setMessage(Component.literal(
                localizedText("Роль: ", "Role: ") + roleLabel(newRole)));
        }
        BankApiService.adminSetUserRole(nick, newRole).thenAccept(result -> Minecraft.getInstance().execute(() -> {
            setResultStatus(result);
            loadRightsTarget();
        })).exceptionally(ex -> {
            Minecraft.getInstance().execute(() ->
                setStatus(Component.literal(BankErrorText.unwrapMessage(ex)), 0xFFFF8B94)
            );
            return null;
        });
    }

    private void saveRights() {
        String nick = selectedRightsNick();
        if (nick.isBlank()) {
            setStatus(Component.translatable("screen.carmona.bank.admin.status.nick_required"), 0xFFFFD37A);
            return;
        }
        // The list is copied so that toggles made while the request runs do not change what is
        // sent.
        BankApiService.adminSetUserRights(nick, List.copyOf(editableRights))
            .thenAccept(result -> Minecraft.getInstance().execute(() -> {
                setResultStatus(result);
                loadRightsTarget();
                loadAdminUsers(true);
            }))
            .exceptionally(ex -> {
                Minecraft.getInstance().execute(() ->
                    setStatus(Component.literal(BankErrorText.unwrapMessage(ex)), 0xFFFF8B94)
                );
                return null;
            });
    }

    private void setBlocked(boolean blocked) {
        String nick = selectedRightsNick();
        if (nick.isBlank()) {
            setStatus(Component.translatable("screen.carmona.bank.admin.status.nick_required"), 0xFFFFD37A);
            return;
        }
        CompletableFuture<BankApiResult> future = blocked
            ? BankApiService.blockUser(nick)
            : BankApiService.unblockUser(nick);
        future.thenAccept(result -> Minecraft.getInstance().execute(() -> {
            setResultStatus(result);
            loadRightsTarget();
            loadAdminUsers(true);
        }))
        .exceptionally(ex -> {
            Minecraft.getInstance().execute(() ->
                setStatus(Component.literal(BankErrorText.unwrapMessage(ex)), 0xFFFF8B94)
            );
            return null;
        });
    }

    private void createAbuseCase() {
        String nick = selectedRightsNick();
        String reason = abuseReasonBox == null ? "" : abuseReasonBox.getValue().trim();
        if (nick.isBlank()) {
            setStatus(Component.translatable("screen.carmona.bank.admin.status.nick_required"), 0xFFFFD37A);
            return;
        }
        if (reason.isBlank()) {
            setStatus(Component.translatable("screen.carmona.bank.admin.case.reason_required"), 0xFFFFD37A);
            return;
        }
        BankApiService.createAbuseCase(nick, currentPlayerName(), "minecraft_mod", reason, "")
            .thenAccept(result -> Minecraft.getInstance().execute(() -> {
                setResultStatus(result);
                if (abuseReasonBox != null) abuseReasonBox.setValue("");
                loadRightsTarget();
            }))
            .exceptionally(ex -> {
                Minecraft.getInstance().execute(() ->
                    setStatus(Component.literal(BankErrorText.unwrapMessage(ex)), 0xFFFF8B94)
                );
                return null;
            });
    }

    private void resolveAbuseCase() {
        String raw = abuseCaseIdBox == null ? "" : abuseCaseIdBox.getValue().trim();
        if (raw.isBlank()) {
            setStatus(Component.translatable("screen.carmona.bank.admin.case.id_required"), 0xFFFFD37A);
            return;
        }
        int caseId;
        try {
            // parseInt rejects non-digits and values outside the int range. Both cases show the
            // "invalid id" status.
            caseId = Integer.parseInt(raw);
        } catch (NumberFormatException ex) {
            setStatus(Component.translatable("screen.carmona.bank.admin.case.id_invalid"), 0xFFFFD37A);
            return;
        }
        BankApiService.resolveAbuseCase(caseId, "resolved from client panel", "resolved")
            .thenAccept(result -> Minecraft.getInstance().execute(() -> {
                setResultStatus(result);
                if (abuseCaseIdBox != null) abuseCaseIdBox.setValue("");
                loadRightsTarget();
            }))
            .exceptionally(ex -> {
                Minecraft.getInstance().execute(() ->
                    setStatus(Component.literal(BankErrorText.unwrapMessage(ex)), 0xFFFF8B94)
                );
                return null;
            });
    }

    /**
     * Every toggle saves at once, and the reload after saving overwrites editableRights with the
     * server's list.
     */
    private void toggleEditableRight(String right) {
        if (editableRights.contains(right)) {
            editableRights.remove(right);
        } else {
            editableRights.add(right);
        }
        updateAllUi();
        saveRights();
    }

    // ── Admin: money actions ─────────────────────────────────────────────────

    private void submitAdminAction() {
        // This blocks a second submit while one is pending, and also blocks submits from outside
        // the admin balance section.
        if (requestInFlight || page != BankPage.ADMIN || adminSection != AdminSection.BALANCE) return;
        String target = targetBox.getValue().trim();
        // A comma decimal separator is accepted, so "12,5" is parsed as 12.5.
        String amountRaw = amountBox.getValue().trim().replace(',', '.');
        String note = noteBox.getValue().trim();
        if (target.isBlank()) {
            setStatus(Component.translatable("screen.carmona.bank.status.target_required"), 0xFFFFD37A);
            return;
        }
        double amount;
        try {
            amount = Double.parseDouble(amountRaw);
        } catch (NumberFormatException ex) {
            setStatus(Component.translatable("screen.carmona.bank.status.invalid_amount"), 0xFFFFD37A);
            return;
        }
        // ADJUST accepts zero and negative amounts. The other actions need a value above zero.
        if (amount <= 0 && adminAction != BankAction.ADJUST) {
            setStatus(Component.translatable("screen.carmona.bank.status.positive_amount"), 0xFFFFD37A);
            return;
        }
        CompletableFuture<BankApiResult> future = switch (adminAction) {
            case TRANSFER -> BankApiService.transfer(currentPlayerName(), target, amount, blankToNull(note));
            case DEPOSIT  -> BankApiService.deposit(target, amount, blankToNull(note));
            case WITHDRAW -> BankApiService.withdraw(target, amount, blankToNull(note));
            case ADJUST   -> BankApiService.adjust(target, amount, blankToNull(note));
        };
        // requestInFlight is cleared in both the success and failure callbacks, so the submit
        // guard above is released either way.
        requestInFlight = true;
        updateAllUi();
        setStatus(Component.translatable("screen.carmona.bank.status.sending"), 0xFF7FCBFF);
        // After a money action every view that shows balances or history is reloaded.
        future.thenAccept(result -> Minecraft.getInstance().execute(() -> {
            requestInFlight = false;
            updateAllUi();
            setResultStatus(result);
            loadHomeData();
            loadLifeData();
            loadCardsData();
            loadAdminHistory();
        })).exceptionally(ex -> {
            Minecraft.getInstance().execute(() -> {
                requestInFlight = false;
                updateAllUi();
                setStatus(Component.literal(BankErrorText.unwrapMessage(ex)), 0xFFFF8B94);
            });
            return null;
        });
    }

    // ── Admin: rollback ──────────────────────────────────────────────────────

    private void rollbackByTextId() {
        // The "sending" status is replaced at once when nothing is selected.
        setStatus(Component.translatable("screen.carmona.bank.status.sending"), 0xFF7FCBFF);
        List<Integer> txIds = selectedHistoryIds();
        if (txIds.isEmpty()) {
            setStatus(Component.translatable("screen.carmona.bank.admin.history.select_first"), 0xFFFFD37A);
            return;
        }
        List<CompletableFuture<BankApiResult>> futures = new ArrayList<>();
        for (Integer txId : txIds) {
            // Each selected transaction gets its own request, and all are started at once with the
            // same restore and take-items flags. parseRollbackItems is called once per
            // transaction.
            futures.add(BankApiService.rollbackTransactionFull(txId, rollbackRestoreBalance, rollbackTakeItems, parseRollbackItems()));
        }
        // allOf completes exceptionally as soon as any rollback request fails, and then only the
        // error message is shown. The count below runs only when every request completed normally.
        // It counts results reporting success, so 2 of 3 gives "Rolled back 2 of 3" in the warning
        // colour.
        CompletableFuture.allOf(futures.toArray(CompletableFuture[]::new))
            .thenRun(() -> Minecraft.getInstance().execute(() -> {
                int ok = 0;
                for (CompletableFuture<BankApiResult> f : futures) {
                    try { if (f.join().isSuccess()) ok++; } catch (Exception ignored) {}
                }
                setStatus(Component.literal(localizedText("Откатили ", "Rolled back ") + ok + " " + localizedText("из ", "of ") + txIds.size()),
                    ok == txIds.size() ? 0xFF7FE2B1 : 0xFFFFD37A);
                markTransactionsRolledBack(txIds);
                selectedHistoryIds.clear();
                rollbackDialogOpen = false;
                rollbackPreviewData = new JsonObject();
                loadAdminHistory();
                loadHomeData();
                loadCardsData();
                updateAllUi();
            })).exceptionally(ex -> {
                Minecraft.getInstance().execute(() ->
                    setStatus(Component.literal(BankErrorText.unwrapMessage(ex)), 0xFFFF8B94)
                );
                return null;
            });
    }

    private void loadRollbackPreviewByTextId() {
        int txId = parseHistoryTxId();
        // parseHistoryTxId has already set a status for -1. Any typed negative id is also dropped
        // here without a message.
        if (txId < 0) return;
        loadRollbackPreview(txId);
    }

    private void loadRollbackPreview(int txId) {
        BankApiService.getRollbackPreview(txId)
            .thenAccept(data -> Minecraft.getInstance().execute(() -> {
                rollbackPreviewData = data;
                setStatus(Component.translatable("screen.carmona.bank.admin.history.preview_loaded", txId), 0xFF7FE2B1);
            }))
            .exceptionally(ex -> {
                Minecraft.getInstance().execute(() ->
                    setStatus(Component.literal(BankErrorText.unwrapMessage(ex)), 0xFFFF8B94)
                );
                return null;
            });
    }

    private int parseHistoryTxId() {
        // When any rows are selected, the earliest selected id wins over the text box.
        // LinkedHashSet keeps selection order.
        if (!selectedHistoryIds.isEmpty()) return selectedHistoryIds.iterator().next();
        String txRaw = historyTxIdBox == null ? "" : historyTxIdBox.getValue().trim();
        if (txRaw.isBlank()) {
            setStatus(Component.translatable("screen.carmona.bank.admin.history.select_first"), 0xFFFFD37A);
            return -1;
        }
        try {
            return Integer.parseInt(txRaw);
        } catch (NumberFormatException ex) {
            setStatus(Component.translatable("screen.carmona.bank.admin.history.bad_txid"), 0xFFFFD37A);
            return -1;
        }
    }

    private void toggleRollbackRestore() {
        rollbackRestoreBalance = !rollbackRestoreBalance;
        updateAllUi();
    }

    private void toggleRollbackItems() {
        rollbackTakeItems = !rollbackTakeItems;
        updateAllUi();
    }

    private void openRollbackDialog() {
        if (selectedHistoryIds().isEmpty()) {
            setStatus(Component.translatable("screen.carmona.bank.admin.history.select_first"), 0xFFFFD37A);
            return;
        }
        // Закрываем detail-диалог если он открыт
        transactionDetailTx = null;
        rollbackDialogOpen = true;
        updateAllUi();
    }

    private void closeRollbackDialog() {
        rollbackDialogOpen = false;
        updateAllUi();
    }

    // ── Load data ────────────────────────────────────────────────────────────

    private void loadHomeData() {
        // Only one home load runs at a time. A call made while one is running is dropped, not
        // queued, so homeLoading must be cleared on both the success and failure paths.
        if (homeLoading) {
            return;
        }
        homeLoading = true;
        homeError = null;
        // This loads the player's transactions for the past week, with a limit of 9999.
        CompletableFuture<JsonObject> txFuture = BankApiService.getTransactions(currentPlayerName(), "week", 9999);
        // Cards are fetched only on the HOME page. On other pages the cached cardsData is passed
        // through unchanged.
        CompletableFuture<JsonObject> cardsFuture = page == BankPage.HOME
            ? BankApiService.getCards(currentPlayerName())
            : CompletableFuture.completedFuture(cardsData);
        CompletableFuture.allOf(txFuture, cardsFuture)
            .thenRun(() -> Minecraft.getInstance().execute(() -> {
                homeLoading = false;
                homeData = txFuture.join();
                // The page is checked again here because it may have changed while the requests
                // ran. Cards are stored only if HOME is still shown.
                if (page == BankPage.HOME) {
                    cardsData = cardsFuture.join();
                }
                markConnected();
                updateAllUi();
            }))
            .exceptionally(ex -> {
                Minecraft.getInstance().execute(() -> {
                    homeLoading = false;
                    // The error is cleared first and set only when shouldShowApiError accepts the
                    // exception. Otherwise a failed load leaves the old data with no message.
                    homeError = null;
                    if (shouldShowApiError(ex)) {
                        homeError = BankErrorText.unwrapMessage(ex);
                        setStatus(Component.literal(homeError), 0xFFFF8B94);
                    }
                });
                return null;
            });
    }

}
