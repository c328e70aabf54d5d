package com.jalvenix.bank;

import com.jalvenix.CarmonaClient;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.phys.BlockHitResult;

public final class BankScreen extends Screen {
    /**
     * Each key is spliced into the translation keys "screen.carmona.bank.action.<key>.label",
     * ".hint" and ".submit", so renaming one breaks its lookups.
     */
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

    private EditBox targetBox;
    private EditBox historyNickBox;
    private EditBox adminAtmCodeBox;
    private EditBox adminAtmXBox;
    private EditBox adminAtmYBox;
    private EditBox adminAtmZBox;
    private EditBox adminAtmDimensionBox;
    private Button adminAtmDimensionButton;
    /**
     * adminAtmDimensionIndex indexes this array, so index 0 is overworld. Reordering it changes
     * the default and the cycle order.
     */
    private static final String[] DIMENSION_KEYS = {"overworld", "the_nether", "the_end"};
    private int adminAtmDimensionIndex = 0; // default to overworld

    private boolean requestInFlight;
    private JsonObject cardsData = new JsonObject();
    private String adminBankError;

    /**
     * -1 means no card is selected. cardByIndex returns null for it.
     */
    private int selectedCardIndex = -1;
    private boolean cardContextMenuOpen;
    private boolean cardCloseDialogOpen;
    private int cardCloseSourceIndex = -1;
    private int cardCloseTargetIndex = -1;

    private boolean merchantRenameMode;
    private String merchantRenameInput = "";
    private int merchantRenameCardId = -1;

    private boolean withdrawDiamondsMode;
    private final NumericInputBuffer withdrawDiamondsInput = new com.jalvenix.bank.NumericInputBuffer(true, 10);
    private int withdrawDiamondsCardId = -1;
    private boolean transferToPersonalMode;
    private final NumericInputBuffer transferToPersonalInput = new com.jalvenix.bank.NumericInputBuffer(true, 10);
    private int transferToPersonalCardId = -1;

    private BankAction adminAction = BankAction.DEPOSIT;

    /**
     * For transfers, the target is cleared if it still holds the player's own name. For the other
     * actions, a blank target is filled with that name. A blank history nick is always filled with
     * it.
     */
    private void syncAdminForm() {
        if (targetBox == null) {
            return;
        }

        if (adminAction == BankAction.TRANSFER) {
            if (targetBox.getValue().equals(currentPlayerName())) {
                targetBox.setValue("");
            }
        } else {
            if (targetBox.getValue().isBlank()) {
                targetBox.setValue(currentPlayerName());
            }
        }

        if (historyNickBox != null && historyNickBox.getValue().isBlank()) {
            historyNickBox.setValue(currentPlayerName());
        }
    }

    private void cycleAtmDimension() {
        // Wraps around, so index 2 steps back to 0.
        adminAtmDimensionIndex = (adminAtmDimensionIndex + 1) % DIMENSION_KEYS.length;
        if (adminAtmDimensionButton != null) {
            adminAtmDimensionButton.setMessage(Component.literal(dimensionLabel(adminAtmDimensionIndex)));
        }
        if (adminAtmDimensionBox != null) {
            adminAtmDimensionBox.setValue(DIMENSION_KEYS[adminAtmDimensionIndex]);
        }
    }

    /**
     * Fills the coordinate boxes from the block under the crosshair. Any exception thrown along
     * the way is turned into a status message instead of propagating.
     */
    private void pickBlockUnderSight() {
        try {
            Minecraft mc = Minecraft.getInstance();
            if (mc.hitResult instanceof BlockHitResult bhr && bhr.getBlockPos() != null) {
                BlockPos pos = bhr.getBlockPos();
                if (adminAtmXBox != null) {
                    adminAtmXBox.setValue(String.valueOf(pos.getX()));
                }
                if (adminAtmYBox != null) {
                    adminAtmYBox.setValue(String.valueOf(pos.getY()));
                }
                if (adminAtmZBox != null) {
                    adminAtmZBox.setValue(String.valueOf(pos.getZ()));
                }
                // dimension: pick from known keys that match current dimension key
                String dimKey = currentDimensionKey();
                // The index changes only when the current dimension key matches one of
                // DIMENSION_KEYS, ignoring case. Any other dimension keeps the previous choice.
                for (int i = 0; i < DIMENSION_KEYS.length; i++) {
                    if (DIMENSION_KEYS[i].equalsIgnoreCase(dimKey)) {
                        adminAtmDimensionIndex = i;
                        if (adminAtmDimensionButton != null) {
                            adminAtmDimensionButton.setMessage(Component.literal(dimensionLabel(i)));
                        }
                        break;
                    }
                }
                setStatus(Component.literal(localizedText("Координаты блока под взглядом: ", "Block coordinates under cursor: ") + pos.getX() + ", " + pos.getY() + ", " + pos.getZ()), -8396111);
            } else {
                setStatus(localizedComponent("Смотрите на блок-банкомат (бочка/сундук)", "Look at an ATM block (barrel/chest)"), -11398);
            }
        } catch (Throwable t) {
            setStatus(localizedComponent("Не удалось определить блок под взглядом", "Couldn't detect the block under cursor"), -29804);
        }
    }

    private void submitAddAtm() {
        if (requestInFlight) {
            return;
        }

        String code = adminAtmCodeBox == null ? "" : adminAtmCodeBox.getValue().trim();
        // The dimension sent comes from the cycled index, not from the text in
        // adminAtmDimensionBox.
        String dimension = DIMENSION_KEYS[adminAtmDimensionIndex];
        if (code.isBlank()) {
            setStatus(Component.translatable("screen.carmona.bank.admin.management.add_atm.code_required"), -11398);
            return;
        }

        Double x = parseCoordinateField(adminAtmXBox);
        Double y = parseCoordinateField(adminAtmYBox);
        Double z = parseCoordinateField(adminAtmZBox);
        if (x == null || y == null || z == null) {
            setStatus(Component.translatable("screen.carmona.bank.admin.management.add_atm.coords_required"), -11398);
            return;
        }

        // Set before the request so that repeated submits return early above. Both the success and
        // the failure callbacks clear it.
        requestInFlight = true;
        adminBankError = null;
        updateAllUi();

        BankApiService.adminAddAtm(code, x, y, z, dimension)
                .thenAccept(result -> Minecraft.getInstance().execute(() -> {
                    requestInFlight = false;
                    if (result.isSuccess()) {
                        if (adminAtmCodeBox != null) adminAtmCodeBox.setValue("");
                        if (adminAtmXBox != null) adminAtmXBox.setValue("");
                        if (adminAtmYBox != null) adminAtmYBox.setValue("");
                        if (adminAtmZBox != null) adminAtmZBox.setValue("");
                        // This resets only the box text. adminAtmDimensionIndex, and so the next
                        // submitted dimension, stays as it was.
                        if (adminAtmDimensionBox != null) adminAtmDimensionBox.setValue(currentDimensionKey());
                        setStatus(Component.translatable("screen.carmona.bank.admin.management.add_atm.created", code), -8396111);
                        CarmonaClient.sendRefreshAtms();
                    } else {
                        adminBankError = result.summarize();
                        setStatus(Component.literal(adminBankError), -29804);
                    }
                    updateAllUi();
                }))
                .exceptionally(ex -> {
                    Minecraft.getInstance().execute(() -> {
                        requestInFlight = false;
                        adminBankError = BankErrorText.unwrapMessage(ex);
                        setStatus(Component.literal(adminBankError), -29804);
                        updateAllUi();
                    });
                    return null;
                });
    }

    /**
     * Returns null for a missing box, blank text or an unparsable number. A comma is taken as the
     * decimal point, so "12,5" gives 12.5 and "1,234" gives 1.234.
     */
    private Double parseCoordinateField(EditBox box) {
        if (box == null) {
            return null;
        }

        String raw = box.getValue().trim().replace(',', '.');
        if (raw.isBlank()) {
            return null;
        }

        try {
            return Double.parseDouble(raw);
        } catch (NumberFormatException ignored) {
            return null;
        }
    }

    /**
     * The index is clamped, not wrapped. With 3 cards, index 2 plus 1 stays at 2. With no
     * selection, any delta selects card 0.
     */
    private void changeCard(int delta) {
        JsonArray cards = items(cardsData);
        if (cards.isEmpty()) {
            return;
        }

        int nextIndex = selectedCardIndex < 0 ? 0 : selectedCardIndex + delta;
        selectedCardIndex = clamp(nextIndex, 0, cards.size() - 1);
        loadSelectedCardTransactions();
        updateAllUi();
    }

    private void requestCreateCard() {
        if (!canCreatePersonalCard()) {
            setStatus(Component.translatable("screen.carmona.bank.cards.limit_reached"), -11398);
            return;
        }

        String nick = currentPlayerName();
        String cardName = "Тортовая";
        setStatus(Component.translatable("screen.carmona.bank.status.sending"), -8401921);

        com.jalvenix.bank.BankApiService.createCard(nick, cardName, "default", 0L, "diamond")
            .thenAccept(r -> Minecraft.getInstance().execute(() -> {
                setResultStatus(r);
                loadCardsData();
            })).exceptionally(ex -> { Minecraft.getInstance().execute(() -> setStatus(Component.literal(BankErrorText.unwrapMessage(ex)), -29804)); return null; });
    }

    private int personalCardCount() {
        return cardViews(false).size();
    }

    private boolean canCreatePersonalCard() {
        // A personal card can only be created while the player has none.
        return personalCardCount() < 1;
    }

    private int merchantAccountCount() {
        return cardViews(true).size();
    }

    private void setCurrentCardDefault() {
        JsonObject card = selectedCard();
        if (card == null || isMerchantAccount(card)) {
            return;
        }

        // Reports "already default" only when the card holds both default flags. If it holds
        // either flag alone, both requests are sent again.
        if (isDefaultCard(card) && isTransferDefaultCard(card)) {
            setStatus(Component.translatable("screen.carmona.bank.cards.default_current"), -11398);
            return;
        }

        int cardId = BankJson.intValue(card, "id", -1);
        if (cardId < 0) {
            return;
        }

        setStatus(Component.translatable("screen.carmona.bank.status.sending"), -8401921);
        BankApiService.setDefaultCard(cardId)
                .thenCompose(r -> {
                    if (!r.isSuccess()) {
                        return CompletableFuture.completedFuture(r);
                    }
                    return BankApiService.setTransferDefaultCard(cardId)
                            .thenApply(r2 -> r2.isSuccess() ? r : r2);
                })
                .thenAccept(r -> Minecraft.getInstance().execute(() -> {
                    setResultStatus(r);
                    loadCardsData();
                }))
                .exceptionally(ex -> {
                    Minecraft.getInstance().execute(() -> setStatus(Component.literal(BankErrorText.unwrapMessage(ex)), -29804));
                    return null;
                });
    }

    private void requestCreateMerchantAccount() {
        // At most one merchant account is allowed, the same limit as for personal cards.
        if (merchantAccountCount() >= 1) {
            setStatus(Component.translatable("screen.carmona.bank.cards.limit_reached"), -11398);
            return;
        }

        String nick = currentPlayerName();
        String accountName = localizedText("Магазин ", "Shop ") + currentPlayerName();
        setStatus(Component.translatable("screen.carmona.bank.status.sending"), -8401921);
        BankApiService.createMerchantAccount(nick, accountName, "default", 0L, "diamond")
            .thenAccept(r -> Minecraft.getInstance().execute(() -> {
                setResultStatus(r);
                loadCardsData();
                })).exceptionally(ex -> { Minecraft.getInstance().execute(() -> setStatus(Component.literal(BankErrorText.unwrapMessage(ex)), -29804)); return null; });
    }

    private void requestCloseCurrentCard() {
        JsonObject card = selectedCard();
        if (card == null) {
            return;
        }

        // Only merchant accounts can be closed from this screen.
        if (!isMerchantAccount(card)) {
            setStatus(Component.translatable("screen.carmona.bank.cards.close.personal_forbidden"), -11398);
            return;
        }

        int cardId = BankJson.intValue(card, "id", -1);
        if (cardId < 0) {
            return;
        }

        Double balance = cardBalanceValue(card);
        // An unknown (null) balance is treated like a positive one, so a target is required. Only
        // a balance of exactly zero or less closes without one.
        boolean needsTransferTarget = balance == null || balance > 0;
        List<CardSlotView> targets = closeCardTargets(selectedCardIndex);
        if (needsTransferTarget) {
            if (targets.isEmpty()) {
                setStatus(Component.translatable("screen.carmona.bank.cards.close.no_target"), -11398);
                return;
            }
            cardCloseDialogOpen = true;
            cardCloseSourceIndex = selectedCardIndex;
            // A single possible target is preselected. With several, -1 forces an explicit pick,
            // which confirmCloseCard checks.
            cardCloseTargetIndex = targets.size() == 1 ? targets.get(0).index() : -1;
            cardContextMenuOpen = false;
            updateAllUi();
            return;
        }

        performCloseCard(cardId, null);
    }

    private void performCloseCard(int cardId, Integer targetCardId) {
        cardContextMenuOpen = false;
        // The source index is captured before the request. If no close dialog was opened, it falls
        // back to the current selection.
        int sourceIndex = cardCloseSourceIndex >= 0 ? cardCloseSourceIndex : selectedCardIndex;
        setStatus(Component.translatable("screen.carmona.bank.status.sending"), -8401921);
        BankApiService.closeCard(cardId, targetCardId).thenAccept(r -> Minecraft.getInstance().execute(() -> {
            // Success or failure both close the dialog. The exceptional path below only sets a
            // status and leaves the dialog state alone.
            closeCardCloseDialog();
            setResultStatus(r);
            // Clears the selection only if the user is still on the closed card when the response
            // arrives. Moving to another card meanwhile keeps that choice.
            if (r.isSuccess() && selectedCardIndex == sourceIndex) {
                selectedCardIndex = -1;
            }
            loadCardsData();
        })).exceptionally(ex -> { Minecraft.getInstance().execute(() -> setStatus(Component.literal(BankErrorText.unwrapMessage(ex)), -29804)); return null; });
    }

    private void closeCardCloseDialog() {
        cardCloseDialogOpen = false;
        cardCloseSourceIndex = -1;
        cardCloseTargetIndex = -1;
    }

    /**
     * index is the card's position in items(cardsData), the same space as selectedCardIndex.
     */
    private record CardSlotView(JsonObject card, int index, boolean merchant) {
    }

    private void openWithdrawDiamondsDialog() {
        JsonObject card = selectedCard();
        if (card == null) return;
        withdrawDiamondsMode = true;
        withdrawDiamondsInput.clear();
        // The id becomes -1 when the card has none, and applyWithdrawDiamonds then returns without
        // sending anything.
        withdrawDiamondsCardId = BankJson.intValue(card, "id", -1);
        setStatus(localizedComponent("Введите количество алмазов для вывода (Enter - подтвердить, Esc - отмена)", "Enter the number of diamonds to withdraw (Enter — confirm, Esc — cancel)"), -8401921);
    }

    private void openTransferToPersonalDialog() {
        JsonObject card = selectedCard();
        if (card == null) return;
        transferToPersonalMode = true;
        transferToPersonalInput.clear();
        transferToPersonalCardId = BankJson.intValue(card, "id", -1);
        setStatus(localizedComponent("Введите сумму для перевода на личную карту (Enter - подтвердить)", "Enter the amount to transfer to your personal card (Enter — confirm)"), -8401921);
    }

    private void applyWithdrawDiamonds() {
        if (!withdrawDiamondsMode || withdrawDiamondsCardId < 0) return;
        String raw = withdrawDiamondsInput.value().trim();
        if (raw.isBlank()) { withdrawDiamondsMode = false; return; }
        double amount;
        try { amount = Double.parseDouble(raw.replace(',', '.')); } catch (NumberFormatException e) { setStatus(localizedComponent("Некорректное число", "Invalid number"), -11398); withdrawDiamondsMode = false; return; }
        // Zero or negative input closes the dialog without a message.
        if (amount <= 0) { withdrawDiamondsMode = false; return; }
        final int cardId = withdrawDiamondsCardId;
        // Fractions are dropped, so 2.7 withdraws 2 diamonds.
        final int diamondCount = (int) Math.floor(amount);
        withdrawDiamondsMode = false;
        setStatus(localizedComponent("Выводим алмазы...", "Withdrawing diamonds..."), -8401921);
        BankApiService.withdrawDiamonds(cardId, diamondCount, "diamond").thenAccept(r -> Minecraft.getInstance().execute(() -> {
            if (r.isSuccess()) {
                com.google.gson.JsonObject resp = r.asJsonObject();
                // A missing nonce becomes "". The diamonds are handed out only after the server
                // reports success.
                String nonce = BankJson.string(resp, "nonce", "");
                CarmonaClient.sendGiveDiamonds(diamondCount, nonce);
                setStatus(Component.literal(localizedText("Выведено " + diamondCount + " алмазов", "Withdrew " + diamondCount + " diamonds")), -8396111);
            } else {
                setResultStatus(r);
            }
            loadCardsData();
        })).exceptionally(ex -> { Minecraft.getInstance().execute(() -> setStatus(Component.literal(BankErrorText.unwrapMessage(ex)), -29804)); return null; });
    }

    private void applyTransferToPersonal() {
        if (!transferToPersonalMode || transferToPersonalCardId < 0) return;
        String raw = transferToPersonalInput.value().trim();
        if (raw.isBlank()) { transferToPersonalMode = false; return; }
        double amount;
        try { amount = Double.parseDouble(raw.replace(',', '.')); } catch (NumberFormatException e) { setStatus(localizedComponent("Некорректное число", "Invalid number"), -11398); transferToPersonalMode = false; return; }
        if (amount <= 0) { transferToPersonalMode = false; return; }
        final int cardId = transferToPersonalCardId;
        // Unlike the diamond withdrawal, the amount is sent with its fraction.
        final double finalAmount = amount;
        transferToPersonalMode = false;
        setStatus(localizedComponent("Переводим...", "Transferring..."), -8401921);
        BankApiService.transferCardToPersonal(cardId, finalAmount).thenAccept(r -> Minecraft.getInstance().execute(() -> {
                setResultStatus(r);
            loadCardsData();
        })).exceptionally(ex -> { Minecraft.getInstance().execute(() -> setStatus(Component.literal(BankErrorText.unwrapMessage(ex)), -29804)); return null; });
    }

    private void renameMerchant() {
        JsonObject card = selectedCard();
        if (card == null || !isMerchantAccount(card)) return;
        int cardId = BankJson.intValue(card, "id", -1);
        if (cardId < 0) return;
        merchantRenameCardId = cardId;
        merchantRenameMode = true;
        merchantRenameInput = "";
        setStatus(localizedComponent("Введите новое имя (Enter - подтвердить, Esc - отмена)", "Enter a new name (Enter — confirm, Esc — cancel)"), -8401921);
    }

    private void applyMerchantRename() {
        if (!merchantRenameMode || merchantRenameCardId < 0) return;
        String newName = merchantRenameInput.trim();
        if (newName.isBlank()) {
            setStatus(localizedComponent("Имя не может быть пустым", "Name can't be empty"), -11398);
            merchantRenameMode = false;
            return;
        }
        final String finalName = newName;
        merchantRenameMode = false;
        setStatus(Component.translatable("screen.carmona.bank.status.sending"), -8401921);
        BankApiService.renameCard(merchantRenameCardId, finalName)
            .thenAccept(r -> Minecraft.getInstance().execute(() -> {
                setResultStatus(r);
            loadCardsData();
        })).exceptionally(ex -> { Minecraft.getInstance().execute(() -> setStatus(Component.literal(BankErrorText.unwrapMessage(ex)), -29804)); return null; });
        // The id was already passed to renameCard above, so resetting it here does not affect the
        // pending request.
        merchantRenameCardId = -1;
    }

    /**
     * The source and target are positions in the current cardsData and are resolved to card ids
     * only here.
     */
    private void confirmCloseCard() {
        JsonObject sourceCard = cardByIndex(cardCloseSourceIndex);
        if (sourceCard == null) {
            closeCardCloseDialog();
            return;
        }

        int cardId = BankJson.intValue(sourceCard, "id", -1);
        if (cardId < 0) {
            closeCardCloseDialog();
            return;
        }

        // The balance is read again from the source card at confirm time, because cardsData may
        // have been reloaded since the dialog opened.
        Double balance = cardBalanceValue(sourceCard);
        boolean needsTransferTarget = balance == null || balance > 0;
        Integer targetCardId = null;
        if (needsTransferTarget) {
            JsonObject targetCard = cardByIndex(cardCloseTargetIndex);
            if (targetCard == null) {
                setStatus(Component.translatable("screen.carmona.bank.cards.close.pick_target"), -11398);
                return;
            }
            targetCardId = BankJson.intValue(targetCard, "id", -1);
            if (targetCardId == null || targetCardId < 0) {
                setStatus(Component.translatable("screen.carmona.bank.cards.close.pick_target"), -11398);
                return;
            }
        }

        performCloseCard(cardId, targetCardId);
    }

    /**
     * Returns null for any index outside the current list, including -1.
     */
    private JsonObject cardByIndex(int index) {
        JsonArray cards = items(cardsData);
        if (index < 0 || index >= cards.size()) {
            return null;
        }
        return cards.get(index).getAsJsonObject();
    }

}
