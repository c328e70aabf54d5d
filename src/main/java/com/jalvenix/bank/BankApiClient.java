/*
 * Sends bank requests as JSON envelopes through the game client and blocks until a matching reply
 * comes back. Each public method builds a path, a query map or a JSON body, then calls rpc through
 * getPlain (GET) or post (POST). rpc stores a CompletableFuture in the static PENDING map under a
 * random UUID, hands the envelope to CarmonaClient on the client thread, and waits up to
 * RPC_TIMEOUT_SECONDS. completeRpc receives a reply, removes the future by that id and completes
 * it with a BankApiResult. Some methods retry other paths on a 404 or 405, and some send one value
 * under several field names.
 */
package com.jalvenix.bank;

import com.jalvenix.CarmonaClient;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import net.minecraft.client.Minecraft;

/**
 * Instances hold no per-call state. Every pending call sits in the shared static PENDING map, so
 * completeRpc matches a reply by its id alone.
 */
public final class BankApiClient {
    /**
     * Maps a request id to its waiting future. rpc adds the entry. completeRpc removes it on a
     * reply, or rpc's catch removes it on failure, so a finished call leaves no entry. rpc blocks
     * its caller, so completeRpc must run on another thread to release it, and the map is
     * therefore a concurrent one.
     */
    private static final Map<String, CompletableFuture<BankApiResult>> PENDING = new ConcurrentHashMap<>();
    /**
     * This limit applies to each call separately, so fallback chains add up: adminAddAtm can make
     * four posts in a row and wait up to 60 seconds in total.
     */
    private static final long RPC_TIMEOUT_SECONDS = 15;

    private final Gson gson = new Gson();
    /**
     * Fixed at 1. It is passed to BankAmountScaler for the amounts in transfer, deposit, withdraw,
     * adjust, createTemplate, createSubscription and quickPayment. transferCardToPersonal,
     * withdrawDiamonds and shopBuy send their amounts as given.
     */
    private final long balanceMultiplier = 1L;

    private BankApiClient() {
    }

    /**
     * Takes no configuration, so every instance it returns behaves the same.
     */
    public static BankApiClient fromEnv() {
        return new BankApiClient();
    }

    /**
     * Returns whatever status the reply carries, so non-2xx answers come back as results and
     * callers must check isSuccess. BankApiException is thrown only when the send or the wait
     * fails.
     */
    private BankApiResult rpc(String method, String path, Map<String, String> query, JsonObject body) throws BankApiException {
        String id = UUID.randomUUID().toString();
        CompletableFuture<BankApiResult> future = new CompletableFuture<>();
        // The future is registered before anything is sent, so even an immediate reply finds it in
        // PENDING.
        PENDING.put(id, future);

        JsonObject req = new JsonObject();
        req.addProperty("action", "bank_rpc");
        req.addProperty("id", id);
        req.addProperty("method", method);
        req.addProperty("path", path);
        if (query != null && !query.isEmpty()) {
            JsonObject q = new JsonObject();
            for (Map.Entry<String, String> entry : query.entrySet()) {
                // Null or blank values are dropped here. This is why callers pass "" for a missing
                // value instead of null, which Map.of rejects. For example, getTransactions with a
                // null nick sends no "nick" key at all.
                if (entry.getValue() != null && !entry.getValue().isBlank()) {
                    q.addProperty(entry.getKey(), entry.getValue());
                }
            }
            // If every value was blank, no "query" member is added at all.
            if (q.size() > 0) {
                req.add("query", q);
            }
        }
        if (body != null) {
            req.add("body", body);
        }

        try {
            // The send is queued on the Minecraft client thread. The calling thread then waits on
            // the future until completeRpc fills it or 15 seconds pass.
            Minecraft.getInstance().execute(() -> CarmonaClient.sendBankRpc(req));
            return future.get(RPC_TIMEOUT_SECONDS, TimeUnit.SECONDS);
        } catch (Exception ex) {
            // Timeout, interruption and send failures all land here. With the entry removed, a
            // reply that arrives later finds nothing in completeRpc and is dropped. A timeout has
            // no message, so its class name ("TimeoutException") goes in, for BankErrorText.
            PENDING.remove(id);
            throw new BankApiException("Bank RPC failed: " + (ex.getMessage() == null ? ex.getClass().getSimpleName() : ex.getMessage()), ex);
        }
    }

    /**
     * Ignores a null id. It also ignores an id with no pending entry, such as one that already
     * timed out or got a duplicate reply, because remove returns null. A null body becomes "".
     * decryptedBody is null, so BankApiResult falls back to the raw body.
     */
    public static void completeRpc(String id, int status, String body) {
        if (id == null) return;
        CompletableFuture<BankApiResult> future = PENDING.remove(id);
        if (future != null) {
            future.complete(new BankApiResult(status, body == null ? "" : body, null));
        }
    }

    private BankApiResult getPlain(String path, Map<String, String> queryParams) throws BankApiException {
        return rpc("GET", path, queryParams, null);
    }

    private BankApiResult post(String path, JsonObject payload) throws BankApiException {
        return rpc("POST", path, null, payload);
    }

    private static String encodePath(String value) {
        // URLEncoder does form encoding and turns spaces into '+', which is rewritten as %20 for a
        // path segment: "a b" becomes "a+b", then "a%20b". A literal '+' in the input is already
        // "%2B" and is not affected. A null value gives an empty segment, such as "/user//cards".
        return URLEncoder.encode(value == null ? "" : value, StandardCharsets.UTF_8).replace("+", "%20");
    }

    public boolean ping() throws BankApiException {
        // True only for a 2xx reply from /health. A send or timeout failure throws instead of
        // returning false.
        return getPlain("/health", Map.of()).isSuccess();
    }

    public BankApiResult transfer(String from, String to, double amount, String note) throws BankApiException {
        return transfer(from, to, amount, note, null);
    }

    /**
     * The source card id is sent only when it is positive, under three field names. A null or 0
     * card omits all three.
     */
    public BankApiResult transfer(String from, String to, double amount, String note, Integer sourceCardId) throws BankApiException {
        double scaled = BankAmountScaler.toScaledDouble(balanceMultiplier, amount);
        JsonObject payload = new JsonObject();
        payload.addProperty("from_nick", from);
        payload.addProperty("to_nick", to);
        payload.addProperty("amount", scaled);
        payload.addProperty("note", note == null ? "" : note);
        if (sourceCardId != null && sourceCardId > 0) {
            payload.addProperty("from_card_id", sourceCardId);
            payload.addProperty("source_card_id", sourceCardId);
            payload.addProperty("card_id", sourceCardId);
        }
        return post("/payments/transfer", payload);
    }

    /**
     * A blank or null query returns an empty item list with no request sent. The limit is clamped
     * to at least 1, so 0 sends "1". The term goes out as both "q" and "query", and the nick under
     * two keys. A null nick becomes "", which rpc then drops.
     */
    public BankApiResult searchTransferUsers(String requesterNick, String query, int limit) throws BankApiException {
        String normalized = query == null ? "" : query.trim();
        if (normalized.isBlank()) {
            return new BankApiResult(200, "{\"items\":[]}", "{\"items\":[]}");
        }
        Map<String, String> params = Map.of(
                "q", normalized,
                "query", normalized,
                "limit", String.valueOf(Math.max(1, limit)),
                "nick", requesterNick == null ? "" : requesterNick,
                "requester_nick", requesterNick == null ? "" : requesterNick
        );
        BankApiResult result = getPlain("/users/search-transfer", params);
        // Only 404 and 405 move on to the next path. Any other status, including errors, is
        // returned as it is.
        if (result.getStatusCode() == 404 || result.getStatusCode() == 405) {
            result = getPlain("/payments/transfer/search", params);
        }
        if (result.getStatusCode() == 404 || result.getStatusCode() == 405) {
            result = getPlain("/users/search", params);
        }
        return result;
    }

    public BankApiResult deposit(String nick, double amount, String note) throws BankApiException {
        double scaled = BankAmountScaler.toScaledDouble(balanceMultiplier, amount);
        JsonObject payload = new JsonObject();
        payload.addProperty("amount", scaled);
        payload.addProperty("note", note == null ? "" : note);
        return post("/user/" + encodePath(nick) + "/deposit", payload);
    }

    public BankApiResult withdraw(String nick, double amount, String note) throws BankApiException {
        double scaled = BankAmountScaler.toScaledDouble(balanceMultiplier, amount);
        JsonObject payload = new JsonObject();
        payload.addProperty("amount", scaled);
        payload.addProperty("note", note == null ? "" : note);
        return post("/user/" + encodePath(nick) + "/withdraw", payload);
    }

    public BankApiResult adjust(String nick, double amount, String note) throws BankApiException {
        double scaled = BankAmountScaler.toScaledDouble(balanceMultiplier, amount);
        JsonObject payload = new JsonObject();
        payload.addProperty("delta", scaled);
        payload.addProperty("note", note == null ? "" : note);
        return post("/user/" + encodePath(nick) + "/adjust", payload);
    }

    /**
     * A blank period becomes "all". The limit is sent unchecked, so 0 or a negative number reaches
     * the server as written.
     */
    public BankApiResult getTransactions(String nick, String period, int limit) throws BankApiException {
        return getPlain(
                "/transactions",
                Map.of(
                        "nick", nick == null ? "" : nick,
                        "period", period == null || period.isBlank() ? "all" : period,
                        "limit", String.valueOf(limit)
                )
        );
    }

    /**
     * Same endpoint as getTransactions with period fixed to "all", plus a card filter.
     */
    public BankApiResult getTransactionsByCard(String nick, int cardId, int limit) throws BankApiException {
        return getPlain(
                "/transactions",
                Map.of(
                        "nick", nick == null ? "" : nick,
                        "period", "all",
                        "limit", String.valueOf(limit),
                        "card_id", String.valueOf(cardId)
                )
        );
    }

    public BankApiResult getTransaction(int txId) throws BankApiException {
        return getPlain("/transactions/" + txId, Map.of());
    }

    public BankApiResult getRollbackPreview(int txId) throws BankApiException {
        return getPlain("/admin/transactions/" + txId + "/rollback-preview", Map.of());
    }

    public BankApiResult getCards(String nick) throws BankApiException {
        return getPlain("/user/" + encodePath(nick) + "/cards", Map.of());
    }

    public BankApiResult getDiscordLinkStatus(String nick) throws BankApiException {
        return getPlain("/discord/link/status", Map.of("nick", nick == null ? "" : nick));
    }

    /**
     * A blank design becomes "default" and a blank currency becomes "diamond". The daily limit is
     * sent unscaled, as a long.
     */
    public BankApiResult createCard(String nick, String cardName, String design, long dailyLimit, String currency) throws BankApiException {
        JsonObject payload = new JsonObject();
        payload.addProperty("card_name", cardName);
        payload.addProperty("design", design == null || design.isBlank() ? "default" : design);
        payload.addProperty("daily_limit", dailyLimit);
        payload.addProperty("currency", currency == null || currency.isBlank() ? "diamond" : currency);
        return post("/user/" + encodePath(nick) + "/cards", payload);
    }

    public BankApiResult getCard(int cardId) throws BankApiException {
        return getPlain("/cards/" + cardId, Map.of());
    }

    public BankApiResult freezeCard(int cardId) throws BankApiException {
        return post("/cards/" + cardId + "/freeze", new JsonObject());
    }

    public BankApiResult unfreezeCard(int cardId) throws BankApiException {
        return post("/cards/" + cardId + "/unfreeze", new JsonObject());
    }

    public BankApiResult renameCard(int cardId, String newName) throws BankApiException {
        JsonObject payload = new JsonObject();
        payload.addProperty("card_name", newName);
        return post("/cards/" + cardId + "/rename", payload);
    }

    public BankApiResult getCardTransactions(int cardId) throws BankApiException {
        return getCardTransactions(cardId, 0);
    }

    /**
     * A limit of 0 or less sends no "limit" parameter at all.
     */
    public BankApiResult getCardTransactions(int cardId, int limit) throws BankApiException {
        if (limit > 0) {
            return getPlain("/cards/" + cardId + "/transactions", Map.of("limit", String.valueOf(limit)));
        }
        return getPlain("/cards/" + cardId + "/transactions", Map.of());
    }

    public BankApiResult setDefaultCard(int cardId) throws BankApiException {
        return post("/cards/" + cardId + "/set-default", new JsonObject());
    }

    public BankApiResult setTransferDefaultCard(int cardId) throws BankApiException {
        return post("/cards/" + cardId + "/set-transfer-default", new JsonObject());
    }

    /**
     * The target card is sent under two names only when it is positive. Otherwise the body is an
     * empty object.
     */
    public BankApiResult closeCard(int cardId, Integer transferToCardId) throws BankApiException {
        JsonObject payload = new JsonObject();
        if (transferToCardId != null && transferToCardId > 0) {
            payload.addProperty("transfer_to_card_id", transferToCardId);
            payload.addProperty("target_card_id", transferToCardId);
        }
        return post("/cards/" + cardId + "/close", payload);
    }

    public BankApiResult transferCardToPersonal(int cardId, double amount) throws BankApiException {
        JsonObject payload = new JsonObject();
        payload.addProperty("amount", amount);
        return post("/cards/" + cardId + "/transfer-to-personal", payload);
    }

    /**
     * Only a null currency becomes "diamond". A blank string is sent as is, unlike in createCard.
     */
    public BankApiResult withdrawDiamonds(int cardId, double amount, String currency) throws BankApiException {
        JsonObject payload = new JsonObject();
        payload.addProperty("amount", amount);
        payload.addProperty("currency", currency == null ? "diamond" : currency);
        return post("/cards/" + cardId + "/withdraw-diamonds", payload);
    }

    public BankApiResult getTemplates(String nick) throws BankApiException {
        return getPlain("/user/" + encodePath(nick) + "/templates", Map.of());
    }

    public BankApiResult createTemplate(String nick, String title, String targetNick, double amount, String category) throws BankApiException {
        JsonObject payload = new JsonObject();
        payload.addProperty("title", title);
        payload.addProperty("target_nick", targetNick == null ? "" : targetNick);
        payload.addProperty("amount", BankAmountScaler.toScaledDouble(balanceMultiplier, amount));
        payload.addProperty("category", category == null || category.isBlank() ? "uncategorized" : category);
        return post("/user/" + encodePath(nick) + "/templates", payload);
    }

    /**
     * Posts to the same cards endpoint as createCard. The name goes under three keys, the daily
     * limit is fixed at 0, and merchant markers are added. The initial balance is sent unscaled.
     */
    public BankApiResult createMerchantAccount(
        String nick,
        String accountName,
        String design,
        long initialBalance,
        String currency
    ) throws BankApiException {
        JsonObject payload = new JsonObject();
        payload.addProperty("card_name", accountName);
        payload.addProperty("account_name", accountName);
        payload.addProperty("merchant_name", accountName);
        payload.addProperty("design", design == null || design.isBlank() ? "default" : design);
        payload.addProperty("balance", initialBalance);
        payload.addProperty("daily_limit", 0L);
        payload.addProperty("currency", currency == null || currency.isBlank() ? "diamond" : currency);
        payload.addProperty("account_type", "merchant");
        payload.addProperty("is_merchant", true);
        return post("/user/" + encodePath(nick) + "/cards", payload);
    }

    public BankApiResult getSubscriptions(String nick) throws BankApiException {
        return getPlain("/user/" + encodePath(nick) + "/subscriptions", Map.of());
    }

    /**
     * A blank period becomes "month". next_charge_at is included only when it is non-blank and is
     * passed through as the caller formatted it.
     */
    public BankApiResult createSubscription(String nick, String title, double amount, String period, String nextChargeAt) throws BankApiException {
        JsonObject payload = new JsonObject();
        payload.addProperty("title", title);
        payload.addProperty("amount", BankAmountScaler.toScaledDouble(balanceMultiplier, amount));
        payload.addProperty("period", period == null || period.isBlank() ? "month" : period);
        if (nextChargeAt != null && !nextChargeAt.isBlank()) {
            payload.addProperty("next_charge_at", nextChargeAt);
        }
        return post("/user/" + encodePath(nick) + "/subscriptions", payload);
    }

    /**
     * Blank title and category fall back to "quick payment" and "uncategorized". A null receiver
     * or note is sent as "".
     */
    public BankApiResult quickPayment(String nick, double amount, String title, String category, String receiverNick, String note) throws BankApiException {
        JsonObject payload = new JsonObject();
        payload.addProperty("amount", BankAmountScaler.toScaledDouble(balanceMultiplier, amount));
        payload.addProperty("title", title == null || title.isBlank() ? "quick payment" : title);
        payload.addProperty("category", category == null || category.isBlank() ? "uncategorized" : category);
        payload.addProperty("receiver_nick", receiverNick == null ? "" : receiverNick);
        payload.addProperty("note", note == null ? "" : note);
        return post("/user/" + encodePath(nick) + "/payments/quick", payload);
    }

    /**
     * A blank source becomes "minecraft_mod". nick is sent without any null substitution.
     */
    public BankApiResult createSupportTicket(String nick, String contactType, String contact, String message, String source) throws BankApiException {
        JsonObject payload = new JsonObject();
        payload.addProperty("nick", nick);
        payload.addProperty("contact_type", contactType == null ? "" : contactType);
        payload.addProperty("contact", contact == null ? "" : contact);
        payload.addProperty("message", message == null ? "" : message);
        payload.addProperty("source", source == null || source.isBlank() ? "minecraft_mod" : source);
        return post("/support/tickets", payload);
    }

    /**
     * Coordinates go through Double.toString, so 12.5 is sent as "12.5". A blank dimension becomes
     * "overworld".
     */
    public BankApiResult getNearestAtm(double x, double y, double z, String dimension) throws BankApiException {
        return getPlain("/atm/nearest", Map.of(
                "x", Double.toString(x),
                "y", Double.toString(y),
                "z", Double.toString(z),
                "dimension", dimension == null || dimension.isBlank() ? "overworld" : dimension
        ));
    }

    /**
     * The code is trimmed, with null treated as "", and sent under three keys. The dimension is
     * trimmed only when it is non-blank.
     */
    public BankApiResult adminAddAtm(String code, double x, double y, double z, String dimension) throws BankApiException {
        JsonObject payload = new JsonObject();
        String normalizedCode = code == null ? "" : code.trim();
        String normalizedDimension = dimension == null || dimension.isBlank() ? "overworld" : dimension.trim();
        payload.addProperty("atm_number", normalizedCode);
        payload.addProperty("code", normalizedCode);
        payload.addProperty("location", normalizedCode);
        payload.addProperty("coord_x", x);
        payload.addProperty("coord_y", y);
        payload.addProperty("coord_z", z);
        payload.addProperty("dimension", normalizedDimension);

        // Up to four endpoints are tried in order with the same payload. The loop stops at the
        // first status other than 404 or 405.
        BankApiResult result = post("/atms", payload);
        if (result.getStatusCode() == 404 || result.getStatusCode() == 405) {
            result = post("/atm/register", payload);
        }
        if (result.getStatusCode() == 404 || result.getStatusCode() == 405) {
            result = post("/admin/atms", payload);
        }
        if (result.getStatusCode() == 404 || result.getStatusCode() == 405) {
            result = post("/admin/atms/add", payload);
        }
        return result;
    }

    public BankApiResult listAtms() throws BankApiException {
        return getPlain("/atms", Map.of());
    }

    public BankApiResult deleteAtm(String atmNumber) throws BankApiException {
        return post("/atms/" + encodePath(atmNumber) + "/delete", new JsonObject());
    }

    /**
     * The numeric id is sent as its decimal string in the query.
     */
    public BankApiResult adminMe(long tgId) throws BankApiException {
        return getPlain("/admin/me", Map.of("tg_id", String.valueOf(tgId)));
    }

    public BankApiResult adminUsers() throws BankApiException {
        return getPlain("/admin/users", Map.of());
    }

    public BankApiResult adminUserRights(String nick) throws BankApiException {
        return getPlain("/admin/users/" + encodePath(nick) + "/rights", Map.of());
    }

    public BankApiResult adminSetUserRights(String nick, List<String> rights) throws BankApiException {
        JsonObject payload = new JsonObject();
        // Gson serializes the list as a JSON array. A null list becomes [].
        payload.add("rights", gson.toJsonTree(rights == null ? List.of() : rights));
        return post("/admin/users/" + encodePath(nick) + "/rights", payload);
    }

    public BankApiResult adminSetUserRole(String nick, String role) throws BankApiException {
        JsonObject payload = new JsonObject();
        payload.addProperty("role", role);
        return post("/admin/users/" + encodePath(nick) + "/role", payload);
    }

    public BankApiResult getRoles() throws BankApiException {
        return getPlain("/admin/roles", Map.of());
    }

    public BankApiResult adminGrant(String nick) throws BankApiException {
        return post("/admin/users/" + encodePath(nick) + "/grant", new JsonObject());
    }

    public BankApiResult adminRevoke(String nick) throws BankApiException {
        return post("/admin/users/" + encodePath(nick) + "/revoke", new JsonObject());
    }

    public BankApiResult rollbackTransaction(int txId) throws BankApiException {
        return post("/transactions/" + txId + "/rollback", new JsonObject());
    }

    public BankApiResult rollbackTransactionFull(int txId, boolean restoreBalance, boolean takeItems, List<JsonObject> items) throws BankApiException {
        JsonObject payload = new JsonObject();
        payload.addProperty("restore_balance", restoreBalance);
        payload.addProperty("take_items", takeItems);
        // A null item list is sent as an empty array, so "items" is always present.
        payload.add("items", gson.toJsonTree(items == null ? List.of() : items));
        return post("/admin/transactions/" + txId + "/rollback-full", payload);
    }

    public BankApiResult blockUser(String nick) throws BankApiException {
        return post("/user/" + encodePath(nick) + "/block", new JsonObject());
    }

    public BankApiResult unblockUser(String nick) throws BankApiException {
        return post("/user/" + encodePath(nick) + "/unblock", new JsonObject());
    }

    /**
     * A blank status becomes "all".
     */
    public BankApiResult getAbuseCases(String status) throws BankApiException {
        return getPlain("/admin/abuse/cases", Map.of("status", status == null || status.isBlank() ? "all" : status));
    }

    /**
     * A blank source defaults to "minecraft_mod". Null reporter, reason and evidence are sent as
     * "".
     */
    public BankApiResult createAbuseCase(String nick, String reporterNick, String source, String reason, String evidence) throws BankApiException {
        JsonObject payload = new JsonObject();
        payload.addProperty("nick", nick);
        payload.addProperty("reporter_nick", reporterNick == null ? "" : reporterNick);
        payload.addProperty("source", source == null || source.isBlank() ? "minecraft_mod" : source);
        payload.addProperty("reason", reason == null ? "" : reason);
        payload.addProperty("evidence", evidence == null ? "" : evidence);
        return post("/admin/abuse/cases", payload);
    }

    public BankApiResult resolveAbuseCase(int caseId, String resolution, String status) throws BankApiException {
        JsonObject payload = new JsonObject();
        payload.addProperty("resolution", resolution == null ? "" : resolution);
        // A blank status becomes "resolved".
        payload.addProperty("status", status == null || status.isBlank() ? "resolved" : status);
        return post("/admin/abuse/cases/" + caseId + "/resolve", payload);
    }

    public BankApiResult adminUserSanctions(String nick) throws BankApiException {
        return getPlain("/admin/users/" + encodePath(nick) + "/sanctions", Map.of());
    }

    public BankApiResult shopBuy(String buyerNick, String shopCode, String itemName, int quantity, double priceTotal, String note) throws BankApiException {
        // Passes 0.0 and 0, which fail the positive check in the full overload, so no per-N
        // pricing fields are sent.
        return shopBuy(buyerNick, shopCode, itemName, quantity, priceTotal, note, 0.0, 0);
    }

    public BankApiResult shopBuy(String buyerNick, String shopCode, String itemName, int quantity, double priceTotal, String note,
                                 double pricePerN, int amountPerPrice) throws BankApiException {
        // Passes "" as the reservation id, which is blank, so "reservation_id" is omitted.
        return shopBuy(buyerNick, shopCode, itemName, quantity, priceTotal, note, pricePerN, amountPerPrice, "");
    }

    public BankApiResult shopBuy(String buyerNick, String shopCode, String itemName, int quantity, double priceTotal, String note,
                                 double pricePerN, int amountPerPrice, String reservationId) throws BankApiException {
        JsonObject payload = new JsonObject();
        payload.addProperty("buyer_nick", buyerNick);
        payload.addProperty("shop_code", shopCode);
        payload.addProperty("item_name", itemName);
        payload.addProperty("quantity", quantity);
        payload.addProperty("price_total", priceTotal);
        payload.addProperty("note", note == null ? "" : note);
        // The per-N pricing pair is sent only when both values are positive. priceTotal is always
        // sent, unscaled.
        if (pricePerN > 0 && amountPerPrice > 0) {
            payload.addProperty("price_per_n", pricePerN);
            payload.addProperty("amount_per_price", amountPerPrice);
        }
        if (reservationId != null && !reservationId.isBlank()) {
            payload.addProperty("reservation_id", reservationId);
        }
        return post("/shop/buy", payload);
    }

}
