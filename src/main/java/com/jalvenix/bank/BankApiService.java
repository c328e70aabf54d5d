/*
 * Exposes the bank client's operations as static methods that each return a CompletableFuture, so
 * the caller never waits on a request. Every method except canReachApiHost wraps one call on a
 * single, lazily created BankApiClient. ping repeats callResult's pattern inline for its Boolean
 * result, and all the others go through callResult, which runs the call on a shared three-thread
 * pool. callJson adds a step that turns the BankApiResult into a JsonObject. A BankApiException
 * from the client is rethrown as a RuntimeException with the same message, so the future fails and
 * BankErrorText can turn that message into user-facing text.
 */
package com.jalvenix.bank;

import com.google.gson.JsonObject;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicReference;

import net.minecraft.client.Minecraft;

public final class BankApiService {
    /**
     * A fixed pool of three threads, so at most three requests run at once and later ones wait in
     * the queue. The threads are daemon threads, so an idle pool never keeps the JVM from exiting.
     * They all share the name CarmonaBankApi.
     */
    private static final ExecutorService EXECUTOR = Executors.newFixedThreadPool(3, runnable -> {
        Thread thread = new Thread(runnable, "CarmonaBankApi");
        thread.setDaemon(true);
        return thread;
    });
    /**
     * Holds the one client shared by every call. It stays empty until the first request reaches
     * getClient, so nothing is built when the class loads. The AtomicReference lets pool threads
     * publish and read it without locks.
     */
    private static final AtomicReference<BankApiClient> CLIENT = new AtomicReference<>();

    private BankApiService() {
    }

    /**
     * Runs the client's ping on the pool and keeps its Boolean as it is. A BankApiException does
     * not become false: it is rethrown with the same message, so the future completes
     * exceptionally instead.
     */
    public static CompletableFuture<Boolean> ping() {
        return CompletableFuture.supplyAsync(() -> {
            try {
                return getClient().ping();
            } catch (BankApiException ex) {
                throw new RuntimeException(ex.getMessage(), ex);
            }
        }, EXECUTOR);
    }

    /**
     * Makes no bank request at all. It completes true only when Minecraft.getInstance() is
     * non-null and the game currently has a connection, and false otherwise. The check itself runs
     * on a pool thread.
     */
    public static CompletableFuture<Boolean> canReachApiHost() {
        return CompletableFuture.supplyAsync(() -> {
            Minecraft mc = Minecraft.getInstance();
            return mc != null && mc.getConnection() != null;
        }, EXECUTOR);
    }

    /**
     * Like every callResult method, this yields the BankApiResult itself. No check on the amount,
     * its sign or the nicknames happens in this class; every value is forwarded unchanged.
     */
    public static CompletableFuture<BankApiResult> transfer(String from, String to, double amount, String note) {
        return callResult(() -> getClient().transfer(from, to, amount, note));
    }

    /**
     * Same as the four-argument form, but also names the card to pay from. sourceCardId is a boxed
     * Integer and is forwarded as given, null included.
     */
    public static CompletableFuture<BankApiResult> transfer(String from, String to, double amount, String note, Integer sourceCardId) {
        return callResult(() -> getClient().transfer(from, to, amount, note, sourceCardId));
    }

    /**
     * The methods that return JsonObject, like this one, go through callJson. The request runs
     * exactly as in callResult, and the result is then mapped with asJsonObject.
     */
    public static CompletableFuture<JsonObject> searchTransferUsers(String requesterNick, String query, int limit) {
        return callJson(() -> getClient().searchTransferUsers(requesterNick, query, limit));
    }

    public static CompletableFuture<BankApiResult> deposit(String nick, double amount, String note) {
        return callResult(() -> getClient().deposit(nick, amount, note));
    }

    public static CompletableFuture<BankApiResult> withdraw(String nick, double amount, String note) {
        return callResult(() -> getClient().withdraw(nick, amount, note));
    }

    public static CompletableFuture<BankApiResult> adjust(String nick, double amount, String note) {
        return callResult(() -> getClient().adjust(nick, amount, note));
    }

    public static CompletableFuture<JsonObject> getTransactions(String nick, String period, int limit) {
        return callJson(() -> getClient().getTransactions(nick, period, limit));
    }

    public static CompletableFuture<JsonObject> getTransactionsByCard(String nick, int cardId, int limit) {
        return callJson(() -> getClient().getTransactionsByCard(nick, cardId, limit));
    }

    public static CompletableFuture<JsonObject> getTransaction(int txId) {
        return callJson(() -> getClient().getTransaction(txId));
    }

    public static CompletableFuture<JsonObject> getRollbackPreview(int txId) {
        return callJson(() -> getClient().getRollbackPreview(txId));
    }

    public static CompletableFuture<JsonObject> getCards(String nick) {
        return callJson(() -> getClient().getCards(nick));
    }

    public static CompletableFuture<BankApiResult> getDiscordLinkStatus(String nick) {
        return callResult(() -> getClient().getDiscordLinkStatus(nick));
    }

    public static CompletableFuture<BankApiResult> createCard(String nick, String cardName, String design, long dailyLimit, String currency) {
        return callResult(() -> getClient().createCard(nick, cardName, design, dailyLimit, currency));
    }

    public static CompletableFuture<JsonObject> getCard(int cardId) {
        return callJson(() -> getClient().getCard(cardId));
    }

    public static CompletableFuture<BankApiResult> freezeCard(int cardId) {
        return callResult(() -> getClient().freezeCard(cardId));
    }

    public static CompletableFuture<BankApiResult> unfreezeCard(int cardId) {
        return callResult(() -> getClient().unfreezeCard(cardId));
    }

    public static CompletableFuture<BankApiResult> renameCard(int cardId, String newName) {
        return callResult(() -> getClient().renameCard(cardId, newName));
    }

    public static CompletableFuture<JsonObject> getCardTransactions(int cardId) {
        return callJson(() -> getClient().getCardTransactions(cardId));
    }

    public static CompletableFuture<JsonObject> getCardTransactions(int cardId, int limit) {
        return callJson(() -> getClient().getCardTransactions(cardId, limit));
    }

    public static CompletableFuture<BankApiResult> setDefaultCard(int cardId) {
        return callResult(() -> getClient().setDefaultCard(cardId));
    }

    public static CompletableFuture<BankApiResult> setTransferDefaultCard(int cardId) {
        return callResult(() -> getClient().setTransferDefaultCard(cardId));
    }

    /**
     * transferToCardId is boxed and passed through unchanged, null included.
     */
    public static CompletableFuture<BankApiResult> closeCard(int cardId, Integer transferToCardId) {
        return callResult(() -> getClient().closeCard(cardId, transferToCardId));
    }

    public static CompletableFuture<BankApiResult> transferCardToPersonal(int cardId, double amount) {
        return callResult(() -> getClient().transferCardToPersonal(cardId, amount));
    }

    public static CompletableFuture<BankApiResult> withdrawDiamonds(int cardId, double amount, String currency) {
        return callResult(() -> getClient().withdrawDiamonds(cardId, amount, currency));
    }

    public static CompletableFuture<JsonObject> getTemplates(String nick) {
        return callJson(() -> getClient().getTemplates(nick));
    }

    public static CompletableFuture<BankApiResult> createTemplate(String nick, String title, String targetNick, double amount, String category) {
        return callResult(() -> getClient().createTemplate(nick, title, targetNick, amount, category));
    }

    public static CompletableFuture<BankApiResult> createMerchantAccount(String nick, String accountName, String design, long initialBalance, String currency) {
        return callResult(() -> getClient().createMerchantAccount(nick, accountName, design, initialBalance, currency));
    }

    public static CompletableFuture<JsonObject> getSubscriptions(String nick) {
        return callJson(() -> getClient().getSubscriptions(nick));
    }

    public static CompletableFuture<BankApiResult> createSubscription(String nick, String title, double amount, String period, String nextChargeAt) {
        return callResult(() -> getClient().createSubscription(nick, title, amount, period, nextChargeAt));
    }

    public static CompletableFuture<BankApiResult> quickPayment(String nick, double amount, String title, String category, String receiverNick, String note) {
        return callResult(() -> getClient().quickPayment(nick, amount, title, category, receiverNick, note));
    }

    public static CompletableFuture<BankApiResult> createSupportTicket(String nick, String contactType, String contact, String message, String source) {
        return callResult(() -> getClient().createSupportTicket(nick, contactType, contact, message, source));
    }

    public static CompletableFuture<JsonObject> getNearestAtm(double x, double y, double z, String dimension) {
        return callJson(() -> getClient().getNearestAtm(x, y, z, dimension));
    }

    public static CompletableFuture<BankApiResult> adminAddAtm(String code, double x, double y, double z, String dimension) {
        return callResult(() -> getClient().adminAddAtm(code, x, y, z, dimension));
    }

    public static CompletableFuture<JsonObject> listAtms() {
        return callJson(() -> getClient().listAtms());
    }

    public static CompletableFuture<BankApiResult> deleteAtm(String atmNumber) {
        return callResult(() -> getClient().deleteAtm(atmNumber));
    }

    public static CompletableFuture<JsonObject> adminMe(long tgId) {
        return callJson(() -> getClient().adminMe(tgId));
    }

    public static CompletableFuture<JsonObject> adminUsers() {
        return callJson(() -> getClient().adminUsers());
    }

    public static CompletableFuture<JsonObject> adminUserRights(String nick) {
        return callJson(() -> getClient().adminUserRights(nick));
    }

    /**
     * The lambda captures the list reference, not a snapshot. The client therefore receives the
     * list as it stands when the pool thread runs, not as it was at this call.
     */
    public static CompletableFuture<BankApiResult> adminSetUserRights(String nick, List<String> rights) {
        return callResult(() -> getClient().adminSetUserRights(nick, rights));
    }

    public static CompletableFuture<BankApiResult> adminSetUserRole(String nick, String role) {
        return callResult(() -> getClient().adminSetUserRole(nick, role));
    }

    public static CompletableFuture<JsonObject> getRoles() {
        return callJson(() -> getClient().getRoles());
    }

    public static CompletableFuture<BankApiResult> adminGrant(String nick) {
        return callResult(() -> getClient().adminGrant(nick));
    }

    public static CompletableFuture<BankApiResult> adminRevoke(String nick) {
        return callResult(() -> getClient().adminRevoke(nick));
    }

    public static CompletableFuture<BankApiResult> rollbackTransaction(int txId) {
        return callResult(() -> getClient().rollbackTransaction(txId));
    }

    /**
     * The flags and the items list are forwarded unchanged. As with adminSetUserRights, the list
     * is read later on a pool thread, so changes the caller makes after this returns can still
     * reach the client.
     */
    public static CompletableFuture<BankApiResult> rollbackTransactionFull(
            int txId,
            boolean restoreBalance,
            boolean takeItems,
            List<JsonObject> items
    ) {
        return callResult(() -> getClient().rollbackTransactionFull(txId, restoreBalance, takeItems, items));
    }

    public static CompletableFuture<BankApiResult> blockUser(String nick) {
        return callResult(() -> getClient().blockUser(nick));
    }

    public static CompletableFuture<BankApiResult> unblockUser(String nick) {
        return callResult(() -> getClient().unblockUser(nick));
    }

    public static CompletableFuture<JsonObject> getAbuseCases(String status) {
        return callJson(() -> getClient().getAbuseCases(status));
    }

    public static CompletableFuture<BankApiResult> createAbuseCase(String nick, String reporterNick, String source, String reason, String evidence) {
        return callResult(() -> getClient().createAbuseCase(nick, reporterNick, source, reason, evidence));
    }

    public static CompletableFuture<BankApiResult> resolveAbuseCase(int caseId, String resolution, String status) {
        return callResult(() -> getClient().resolveAbuseCase(caseId, resolution, status));
    }

    public static CompletableFuture<JsonObject> adminUserSanctions(String nick) {
        return callJson(() -> getClient().adminUserSanctions(nick));
    }

    /**
     * Only BankApiException is caught and rewrapped here; a RuntimeException from the client
     * passes through untouched. In both cases supplyAsync completes the future exceptionally, and
     * join then reports the failure inside a CompletionException, which
     * BankErrorText.unwrapMessage strips off.
     */
    private static CompletableFuture<BankApiResult> callResult(ThrowingSupplier<BankApiResult> supplier) {
        return CompletableFuture.supplyAsync(() -> {
            try {
                return supplier.get();
            } catch (BankApiException ex) {
                // Reusing ex.getMessage() as the new message matters. The unwrapping in
                // BankErrorText stops at this RuntimeException and reads its message, not its
                // cause, so a wrapper without that message would be classified as an unknown
                // error.
                throw new RuntimeException(ex.getMessage(), ex);
            }
        }, EXECUTOR);
    }

    /**
     * thenApply without an executor runs asJsonObject on the thread that completes the future, or
     * on the caller's thread if the future has already completed. If the call failed, the mapping
     * is skipped and the same failure propagates.
     */
    private static CompletableFuture<JsonObject> callJson(ThrowingSupplier<BankApiResult> supplier) {
        return callResult(supplier).thenApply(BankApiResult::asJsonObject);
    }

    /**
     * A Supplier whose get may throw BankApiException. It lets client calls be written as lambdas,
     * with the exception handled once in callResult.
     */
    @FunctionalInterface
    private interface ThrowingSupplier<T> {
        T get() throws BankApiException;
    }

    /**
     * Lock-free lazy setup. Two threads that both see null may each call BankApiClient.fromEnv(),
     * but compareAndSet stores only the first result. Reading CLIENT again afterwards, instead of
     * returning the freshly built client, makes every caller use that single stored instance.
     */
    private static BankApiClient getClient() {
        BankApiClient existing = CLIENT.get();
        if (existing != null) {
            return existing;
        }
        CLIENT.compareAndSet(null, BankApiClient.fromEnv());
        return CLIENT.get();
    }
    // Shop payments
    public static CompletableFuture<BankApiResult> shopBuy(String buyerNick, String shopCode, String itemName, int quantity, double priceTotal, String note) {
        return callResult(() -> getClient().shopBuy(buyerNick, shopCode, itemName, quantity, priceTotal, note));
    }
    /**
     * Same as the six-argument form, plus pricePerN, amountPerPrice and reservationId, which are
     * all forwarded exactly as given.
     */
    public static CompletableFuture<BankApiResult> shopBuy(String buyerNick, String shopCode, String itemName, int quantity, double priceTotal, String note, double pricePerN, int amountPerPrice, String reservationId) {
        return callResult(() -> getClient().shopBuy(buyerNick, shopCode, itemName, quantity, priceTotal, note, pricePerN, amountPerPrice, reservationId));
    }
}
