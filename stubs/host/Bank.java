/*
 * Stand-in for the game server's bank (no registry serves it): an in-memory bank answering every
 * path BankApiClient sends, computed from its own state.
 */
package host;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

/**
 * An in-memory bank with one entry point, handle, which is synchronized along with the other
 * public methods. handle registers any non-blank caller and splits the path into decoded segments.
 * route then dispatches on the first segment to per-area methods, each answering with a Reply of a
 * status and JSON text. A null route result becomes 404, and an IllegalArgumentException,
 * IllegalStateException or UnsupportedOperationException becomes 400. Users are keyed by
 * lower-cased nick, and card and transaction ids come from counters. Amounts are rounded to
 * hundredths, and the two rows of a two-sided move are paired so that a rollback marks both. The
 * constructor seeds two users, their cards and a week of history.
 */
public final class Bank {

    /** An HTTP-like answer: status and the JSON body text. */
    public record Reply(int status, String body) {}

    /** A nonce issued by withdraw-diamonds, redeemable once by its owner. */
    private record Nonce(String nick, int amount) {}

    private static final DateTimeFormatter TIME =
            DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").withZone(ZoneId.of("Europe/Moscow"));
    private static final List<String> ROLES = List.of("user", "moderator", "developer", "admin", "server_owner", "bank_owner");
    private static final List<String> ADMIN_RIGHTS = List.of("admin_panel", "manage_users", "manage_balance");
    private static final String SHOP_CARD_NAME = "Тортовая";

    private static final class User {
        String nick;
        String role = "user";
        List<String> rights = new ArrayList<>();
        boolean blocked;
    }

    private static final class Card {
        int id;
        String owner, name, shopCode;
        String status = "active";
        double balance;
        boolean isDefault, transferDefault, merchant;
    }

    /** A row of one user's history; pair is the counter-row of a two-sided move, rolled back with it. */
    private static final class Tx {
        int id, cardId;
        String nick, type, targetUser, fromUser, note, category, merchantName, rolledBackBy;
        double amount;
        Instant time, rolledBackAt;
        Tx pair;
        boolean rolledBack;
    }

    private final Map<String, User> users = new LinkedHashMap<>();
    private final List<Card> cards = new ArrayList<>();
    private final List<Tx> txs = new ArrayList<>();
    private final Map<String, JsonObject> atms = new LinkedHashMap<>();
    private final Map<String, String> discordLinks = new HashMap<>();
    private final List<JsonObject> tickets = new ArrayList<>();
    private final List<JsonObject> abuseCases = new ArrayList<>();
    private final Map<String, List<JsonObject>> templates = new HashMap<>();
    private final Map<String, List<JsonObject>> subscriptions = new HashMap<>();
    private final Map<String, Nonce> nonces = new HashMap<>();
    private int nextCardId = 1;
    private int nextTxId = 1;
    private int nextItemId = 1;

    public Bank(String adminNick, String secondNick) {
        User admin = register(adminNick);
        admin.role = "admin";
        admin.rights.add("admin_panel");
        User second = register(secondNick);
        Card adminCard = newCard(admin.nick, SHOP_CARD_NAME, false);
        Card secondCard = newCard(second.nick, SHOP_CARD_NAME, false);
        Card shop = newCard(second.nick, "Shop " + second.nick, true);
        shop.shopCode = "1234";
        // A week of history that adds up to the seeded balances (500 and 100).
        Instant now = Instant.now();
        seed(admin.nick, adminCard, "deposit", 700, "deposit", null, now.minus(Duration.ofDays(6)));
        seed(admin.nick, adminCard, "api_quick_payment", -80, "shopping", "Farm market", now.minus(Duration.ofDays(5)));
        Tx out = seed(admin.nick, adminCard, "transfer_out", -60, "transfers", null, now.minus(Duration.ofDays(3)));
        Tx in = seed(second.nick, secondCard, "transfer_in", 60, "transfers", null, out.time);
        out.targetUser = second.nick;
        in.fromUser = admin.nick;
        pair(out, in, "");
        seed(admin.nick, adminCard, "api_quick_payment", -35, "subscriptions", "Map service", now.minus(Duration.ofDays(2)));
        seed(second.nick, secondCard, "deposit", 40, "deposit", null, now.minus(Duration.ofDays(1)));
        seed(admin.nick, adminCard, "api_quick_payment", -25, "shopping", "Bakery", now.minus(Duration.ofHours(3)));
    }

    private Tx seed(String nick, Card card, String type, double amount, String category, String merchant, Instant time) {
        card.balance += amount;
        Tx tx = record(nick, card, type, amount, null, null, category, merchant);
        tx.time = time;
        return tx;
    }

    /**
     * Redeems a withdraw-diamonds nonce for the game server's give_diamonds: the amount the first
     * time for its owner, -1 after that or for anyone else.
     */
    public synchronized int redeemDiamondNonce(String nick, String nonce) {
        Nonce issued = nonce == null ? null : nonces.get(nonce);
        if (issued == null || nick == null || !issued.nick().equalsIgnoreCase(nick)) return -1;
        nonces.remove(nonce);
        return issued.amount();
    }

    /** Links a player to a Discord account, as the bank's Discord bot would. */
    public synchronized void linkDiscord(String nick, String discordUsername) {
        discordLinks.put(nick.toLowerCase(Locale.ROOT), discordUsername);
    }

    /** The support tickets received, oldest first (no bank path lists them). */
    public synchronized List<JsonObject> tickets() {
        return List.copyOf(tickets);
    }

    public synchronized Reply handle(String callerNick, String method, String path, JsonObject query, JsonObject body) {
        String caller = callerNick == null || callerNick.isBlank() ? "" : register(callerNick).nick;
        JsonObject q = query == null ? new JsonObject() : query;
        JsonObject b = body == null ? new JsonObject() : body;
        String clean = path == null ? "" : path.split("\\?", 2)[0];
        List<String> p = new ArrayList<>();
        try {
            for (String segment : clean.split("/")) {
                // The client encodes a space as %20 and "+" as %2B, so a bare "+" stays a plus.
                if (!segment.isEmpty()) p.add(URLDecoder.decode(segment.replace("+", "%2B"), StandardCharsets.UTF_8));
            }
            Reply reply = route(caller, "POST".equalsIgnoreCase(method), p, q, b);
            return reply == null ? error(404, "not found") : reply;
        } catch (IllegalArgumentException | IllegalStateException | UnsupportedOperationException ex) {
            return error(400, "invalid request");
        }
    }

    private Reply route(String caller, boolean post, List<String> p, JsonObject q, JsonObject b) {
        int n = p.size();
        String head = n == 0 ? "" : p.get(0);
        switch (head) {
            case "health":
                return n == 1 && !post ? ok(obj("status", "ok")) : null;
            case "transactions":
                if (n == 1 && !post) return listTransactions(caller, q);
                if (n == 2 && !post) return showTransaction(caller, id(p.get(1)));
                if (n == 3 && post && p.get(2).equals("rollback")) {
                    return isAdmin(caller) ? rollback(caller, id(p.get(1)), true) : forbidden();
                }
                return null;
            case "user":
                return n >= 3 ? userRoute(caller, post, p.get(1), p.subList(2, n), b) : null;
            case "users":
                return n == 2 && !post && p.get(1).equals("search-transfer") ? searchUsers(caller, q) : null;
            case "payments":
                return n == 2 && post && p.get(1).equals("transfer") ? transfer(caller, b) : null;
            case "cards":
                return n >= 2 ? cardRoute(caller, post, id(p.get(1)), n == 2 ? "" : p.get(2), q, b) : null;
            case "discord":
                if (n == 3 && !post && p.get(1).equals("link") && p.get(2).equals("status")) {
                    String nick = text(q, "nick", caller);
                    String linked = discordLinks.get(nick.toLowerCase(Locale.ROOT));
                    JsonObject out = obj("linked", linked != null);
                    put(out, "discord_username", linked);
                    return ok(out);
                }
                return null;
            case "support":
                return n == 2 && post && p.get(1).equals("tickets") ? createTicket(caller, b) : null;
            case "atms":
                if (n == 1 && !post) return ok(items(new ArrayList<>(atms.values())));
                if (!isAdmin(caller)) return n == 1 || n == 3 ? forbidden() : null;
                if (n == 1) return addAtm(b);
                if (n == 3 && post && p.get(2).equals("delete")) {
                    return atms.remove(p.get(1)) == null ? error(404, "atm not found") : ok(obj("ok", true));
                }
                return null;
            case "atm":
                return n == 2 && !post && p.get(1).equals("nearest") ? nearestAtm(q) : null;
            case "admin":
                return isAdmin(caller) ? adminRoute(caller, post, p.subList(1, n), q, b) : forbidden();
            case "shop":
                return n == 2 && post && p.get(1).equals("buy") ? shopBuy(caller, b) : null;
            default:
                return null;
        }
    }

    // ---- /user/{nick}/...

    private Reply userRoute(String caller, boolean post, String nick, List<String> rest, JsonObject b) {
        String what = String.join("/", rest);
        User user = user(nick);
        boolean admin = isAdmin(caller);
        switch (what) {
            case "cards":
                if (!admin && !caller.equalsIgnoreCase(nick)) return forbidden();
                if (!post) {
                    List<JsonObject> out = new ArrayList<>();
                    cards.stream().filter(c -> c.owner.equalsIgnoreCase(nick)).forEach(c -> out.add(cardJson(c)));
                    return ok(items(out));
                }
                return createCard(register(nick), b);
            case "deposit", "withdraw", "adjust":
                if (!post) return null;
                if (!admin) return forbidden();
                return user == null ? error(404, "user not found") : balanceAction(user, what, b);
            case "block", "unblock":
                if (!post) return null;
                if (!admin) return forbidden();
                if (user == null) return error(404, "user not found");
                user.blocked = what.equals("block");
                return ok(userJson(user));
            case "templates", "subscriptions":
                if (!admin && !caller.equalsIgnoreCase(nick)) return forbidden();
                Map<String, List<JsonObject>> store = what.equals("templates") ? templates : subscriptions;
                List<JsonObject> list = store.computeIfAbsent(nick.toLowerCase(Locale.ROOT), k -> new ArrayList<>());
                if (!post) return ok(items(list));
                if (text(b, "title", "").isBlank() || !(money(b, "amount") > 0)) return error(400, "invalid data");
                JsonObject entry = b.deepCopy();
                entry.addProperty("id", nextItemId++);
                entry.addProperty("amount", round(money(b, "amount")));
                list.add(entry);
                return ok(entry);
            case "payments/quick":
                if (!post) return null;
                if (!admin && !caller.equalsIgnoreCase(nick)) return forbidden();
                return user == null ? error(404, "user not found") : quickPayment(user, b);
            default:
                return null;
        }
    }

    private Reply createCard(User owner, JsonObject b) {
        boolean merchant = bool(b, "is_merchant") || text(b, "account_type", "").toLowerCase(Locale.ROOT).contains("merchant");
        String name = text(b, "card_name", text(b, "account_name", text(b, "merchant_name", ""))).trim();
        if (name.isEmpty()) return error(400, "card name required");
        boolean taken = cards.stream().anyMatch(c -> c.owner.equalsIgnoreCase(owner.nick) && c.merchant == merchant && !closed(c));
        if (taken) return error(409, "card limit");
        Card card = newCard(owner.nick, name, merchant);
        if (merchant) {
            String code;
            do {
                code = String.valueOf(ThreadLocalRandom.current().nextInt(1000, 10000));
            } while (codeTaken(code));
            card.shopCode = code;
        }
        return ok(cardJson(card));
    }

    /*
     * adjust takes "delta" as the new balance, not as an amount to add: the admin panel's preview
     * (BankScreen, "after operation") shows the balance after an adjust as the amount typed, and it
     * accepts zero and negative amounts. The transaction records the difference.
     */
    private Reply balanceAction(User user, String action, JsonObject b) {
        Card card = defaultPersonal(user.nick);
        if (card == null) return error(404, "user not registered in bank");
        double value = money(b, action.equals("adjust") ? "delta" : "amount");
        if (!Double.isFinite(value) || (!action.equals("adjust") && value <= 0)) return error(400, "invalid amount");
        double change = switch (action) {
            case "deposit" -> value;
            case "withdraw" -> -value;
            default -> round(value - card.balance);
        };
        if (action.equals("withdraw") && card.balance < value) return error(400, "insufficient balance");
        card.balance = round(card.balance + change);
        String type = action.equals("adjust") ? "admin_adjust" : action;
        Tx tx = record(user.nick, card, type, change, null, null, action.equals("adjust") ? null : action, null);
        tx.note = text(b, "note", "");
        return ok(obj("transaction_id", tx.id, "balance", card.balance));
    }

    private Reply quickPayment(User payer, JsonObject b) {
        double amount = money(b, "amount");
        if (!(amount > 0) || !Double.isFinite(amount)) return error(400, "invalid amount");
        if (payer.blocked) return error(403, "blocked");
        Card from = paymentCard(payer.nick);
        if (from == null) return error(404, "user not registered in bank");
        Reply unusable = unusable(from);
        if (unusable != null) return unusable;
        String receiverNick = text(b, "receiver_nick", "").trim();
        Card to = null;
        if (!receiverNick.isEmpty()) {
            if (user(receiverNick) == null) return error(404, "user not found");
            to = paymentCard(receiverNick);
            if (to == null) return error(404, "recipient not registered in bank");
        }
        if (from.balance < amount) return error(400, "insufficient balance");
        from.balance = round(from.balance - amount);
        String title = text(b, "title", "quick payment");
        Tx out = record(payer.nick, from, "api_quick_payment", -amount, to == null ? null : to.owner, null,
                text(b, "category", "uncategorized"), title);
        out.note = text(b, "note", "");
        if (to != null) {
            to.balance = round(to.balance + amount);
            pair(out, record(to.owner, to, "transfer_in", amount, null, payer.nick, "transfers", null), out.note);
        }
        return ok(obj("transaction_id", out.id, "balance", from.balance));
    }

    // ---- transfers and search

    private Reply transfer(String caller, JsonObject b) {
        String fromNick = text(b, "from_nick", caller);
        if (!isAdmin(caller) && !caller.equalsIgnoreCase(fromNick)) return forbidden();
        User from = user(fromNick);
        String toNick = text(b, "to_nick", "").trim();
        double amount = money(b, "amount");
        if (!(amount > 0) || !Double.isFinite(amount)) return error(400, "invalid amount");
        User to = user(toNick);
        if (from == null || to == null) return error(404, "user not found");
        if (from == to) return error(400, "same user");
        if (from.blocked || to.blocked) return error(403, "blocked");
        int cardId = integer(b, "from_card_id", integer(b, "source_card_id", integer(b, "card_id", -1)));
        Card source = cardId > 0 ? card(cardId) : paymentCard(from.nick);
        if (source == null || !source.owner.equalsIgnoreCase(from.nick)) return error(404, "card not found");
        Reply unusable = unusable(source);
        if (unusable != null) return unusable;
        Card target = paymentCard(to.nick);
        if (target == null) return error(404, "recipient not registered in bank");
        if (source.balance < amount) return error(400, "insufficient balance");
        source.balance = round(source.balance - amount);
        target.balance = round(target.balance + amount);
        Tx out = record(from.nick, source, "transfer_out", -amount, to.nick, null, "transfers", null);
        pair(out, record(to.nick, target, "transfer_in", amount, null, from.nick, "transfers", null), text(b, "note", ""));
        return ok(obj("transaction_id", out.id, "balance", source.balance));
    }

    private Reply searchUsers(String caller, JsonObject q) {
        String needle = text(q, "q", text(q, "query", "")).trim().toLowerCase(Locale.ROOT);
        String requester = text(q, "requester_nick", text(q, "nick", caller));
        int limit = Math.max(1, integer(q, "limit", 3));
        List<JsonObject> out = new ArrayList<>();
        for (User u : users.values()) {
            if (out.size() >= limit) break;
            if (u.nick.equalsIgnoreCase(requester) || !u.nick.toLowerCase(Locale.ROOT).contains(needle)) continue;
            long count = cards.stream().filter(c -> c.owner.equalsIgnoreCase(u.nick) && !c.merchant && !closed(c)).count();
            out.add(obj("nick", u.nick, "has_card", count > 0, "card_count", count, "is_blocked", u.blocked));
        }
        return ok(items(out));
    }

    // ---- /cards/{id}/...

    private Reply cardRoute(String caller, boolean post, int cardId, String action, JsonObject q, JsonObject b) {
        Card card = card(cardId);
        if (card == null) return error(404, "card not found");
        if (!isAdmin(caller) && !card.owner.equalsIgnoreCase(caller)) return forbidden();
        if (!post) {
            if (action.isEmpty()) return ok(cardJson(card));
            if (!action.equals("transactions")) return null;
            List<JsonObject> out = new ArrayList<>();
            int limit = integer(q, "limit", 0);
            for (Tx tx : newestFirst()) {
                if (tx.cardId == card.id && (limit <= 0 || out.size() < limit)) out.add(txJson(tx));
            }
            return ok(items(out));
        }
        switch (action) {
            case "freeze", "unfreeze":
                if (closed(card)) return error(409, "card closed");
                card.status = action.equals("freeze") ? "frozen" : "active";
                return ok(cardJson(card));
            case "rename":
                String name = text(b, "card_name", "").trim();
                if (name.isEmpty()) return error(400, "card name required");
                card.name = name;
                return ok(cardJson(card));
            case "set-default", "set-transfer-default":
                if (closed(card)) return error(409, "card closed");
                boolean payments = action.equals("set-default");
                for (Card other : cards) {
                    if (other.owner.equalsIgnoreCase(card.owner)) {
                        if (payments) other.isDefault = other == card;
                        else other.transferDefault = other == card;
                    }
                }
                return ok(cardJson(card));
            case "close":
                return closeCard(card, integer(b, "transfer_to_card_id", integer(b, "target_card_id", -1)));
            case "transfer-to-personal":
                return moveToPersonal(card, money(b, "amount"));
            case "withdraw-diamonds":
                return withdrawDiamonds(card, money(b, "amount"));
            default:
                return null;
        }
    }

    private Reply closeCard(Card card, int targetId) {
        if (closed(card)) return error(409, "card closed");
        if (card.balance > 0) {
            Card target = card(targetId);
            if (target == null || target == card || closed(target) || !target.owner.equalsIgnoreCase(card.owner)) {
                return error(400, "invalid target card");
            }
            moveBetween(card, target, card.balance);
        }
        card.status = "closed";
        card.isDefault = false;
        card.transferDefault = false;
        return ok(cardJson(card));
    }

    private Reply moveToPersonal(Card merchant, double amount) {
        if (!merchant.merchant) return error(400, "invalid card");
        if (!(amount > 0) || !Double.isFinite(amount)) return error(400, "invalid amount");
        Reply unusable = unusable(merchant);
        if (unusable != null) return unusable;
        Card target = defaultPersonal(merchant.owner);
        if (target == null) return error(404, "card not found");
        if (merchant.balance < amount) return error(400, "insufficient balance");
        moveBetween(merchant, target, round(amount));
        return ok(obj("balance", merchant.balance, "personal_balance", target.balance));
    }

    private void moveBetween(Card from, Card to, double amount) {
        from.balance = round(from.balance - amount);
        to.balance = round(to.balance + amount);
        pair(record(from.owner, from, "transfer_to_personal", -amount, null, null, null, from.name),
                record(to.owner, to, "transfer_from_merchant", amount, null, null, null, from.name), "");
    }

    private Reply withdrawDiamonds(Card card, double amount) {
        int whole = Double.isFinite(amount) ? (int) Math.floor(amount) : 0;
        if (whole <= 0) return error(400, "invalid amount");
        if (users.get(card.owner.toLowerCase(Locale.ROOT)).blocked) return error(403, "blocked");
        Reply unusable = unusable(card);
        if (unusable != null) return unusable;
        if (card.balance < whole) return error(400, "insufficient balance");
        card.balance = round(card.balance - whole);
        Tx tx = record(card.owner, card, "withdraw_diamonds", -whole, null, null, "withdraw", null);
        String nonce = UUID.randomUUID().toString().replace("-", "");
        nonces.put(nonce, new Nonce(card.owner, whole));
        return ok(obj("nonce", nonce, "amount", whole, "transaction_id", tx.id, "balance", card.balance));
    }

    // ---- transactions

    private Reply listTransactions(String caller, JsonObject q) {
        String nick = text(q, "nick", caller);
        if (!isAdmin(caller) && !caller.equalsIgnoreCase(nick)) return forbidden();
        boolean week = text(q, "period", "all").equalsIgnoreCase("week");
        Instant since = Instant.now().minus(Duration.ofDays(7));
        int cardId = integer(q, "card_id", -1);
        int limit = integer(q, "limit", 0);
        List<JsonObject> out = new ArrayList<>();
        for (Tx tx : newestFirst()) {
            if (limit > 0 && out.size() >= limit) break;
            if (!tx.nick.equalsIgnoreCase(nick) || (week && tx.time.isBefore(since)) || (cardId > 0 && tx.cardId != cardId)) continue;
            out.add(txJson(tx));
        }
        return ok(items(out));
    }

    private Reply showTransaction(String caller, int txId) {
        Tx tx = tx(txId);
        if (tx == null) return error(404, "transaction not found");
        return isAdmin(caller) || tx.nick.equalsIgnoreCase(caller) ? ok(txJson(tx)) : forbidden();
    }

    /** Marks a transaction and its counter-row rolled back, and reverses their balances if asked. */
    private Reply rollback(String caller, int txId, boolean restoreBalance) {
        Tx tx = tx(txId);
        if (tx == null) return error(404, "transaction not found");
        if (tx.rolledBack) return error(409, "transaction already rolled back");
        Instant now = Instant.now();
        for (Tx row : tx.pair == null ? List.of(tx) : List.of(tx, tx.pair)) {
            Card card = card(row.cardId);
            if (restoreBalance && card != null) card.balance = round(card.balance - row.amount);
            row.rolledBack = true;
            row.rolledBackBy = caller;
            row.rolledBackAt = now;
        }
        return ok(txJson(tx));
    }

    // ---- support, ATMs

    private Reply createTicket(String caller, JsonObject b) {
        if (text(b, "message", "").isBlank()) return error(400, "invalid message");
        JsonObject ticket = b.deepCopy();
        ticket.addProperty("id", nextItemId++);
        ticket.addProperty("nick", text(b, "nick", caller));
        ticket.addProperty("status", "open");
        ticket.addProperty("created_at", TIME.format(Instant.now()));
        tickets.add(ticket);
        return ok(ticket);
    }

    private Reply addAtm(JsonObject b) {
        String number = text(b, "atm_number", text(b, "code", "")).trim();
        double x = money(b, "coord_x"), y = money(b, "coord_y"), z = money(b, "coord_z");
        if (number.isEmpty() || !Double.isFinite(x + y + z)) return error(400, "invalid atm");
        if (atms.containsKey(number)) return error(409, "atm " + number + " already exists");
        JsonObject atm = obj("atm_number", number, "code", number, "name", number,
                "coord_x", (int) Math.floor(x), "coord_y", (int) Math.floor(y), "coord_z", (int) Math.floor(z),
                "dimension", text(b, "dimension", "overworld"));
        atms.put(number, atm);
        return ok(atm);
    }

    private Reply nearestAtm(JsonObject q) {
        double x = Double.parseDouble(text(q, "x", "0")), y = Double.parseDouble(text(q, "y", "0"));
        double z = Double.parseDouble(text(q, "z", "0"));
        String dimension = text(q, "dimension", "overworld");
        JsonObject best = null;
        double bestDistance = Double.MAX_VALUE;
        for (JsonObject atm : atms.values()) {
            if (!atm.get("dimension").getAsString().equalsIgnoreCase(dimension)) continue;
            double dx = atm.get("coord_x").getAsInt() - x, dy = atm.get("coord_y").getAsInt() - y;
            double dz = atm.get("coord_z").getAsInt() - z;
            double distance = Math.sqrt(dx * dx + dy * dy + dz * dz);
            if (distance < bestDistance) {
                best = atm;
                bestDistance = distance;
            }
        }
        if (best == null) return error(404, "atm not found");
        return ok(obj("name", best.get("name").getAsString(), "atm_number", best.get("atm_number").getAsString(),
                "x", best.get("coord_x").getAsInt(), "y", best.get("coord_y").getAsInt(), "z", best.get("coord_z").getAsInt(),
                "dimension", dimension, "distance", String.format(Locale.ROOT, "%.1f", bestDistance)));
    }

    // ---- /admin/...

    private Reply adminRoute(String caller, boolean post, List<String> p, JsonObject q, JsonObject b) {
        int n = p.size();
        String head = n == 0 ? "" : p.get(0);
        if (head.equals("me") && n == 1 && !post) {
            JsonObject me = userJson(users.get(caller.toLowerCase(Locale.ROOT)));
            me.addProperty("is_admin", true);
            return ok(me);
        }
        if (head.equals("roles") && n == 1 && !post) {
            List<JsonObject> out = new ArrayList<>();
            for (String role : ROLES) out.add(obj("key", role, "priority", priority(role)));
            return ok(items(out));
        }
        if (head.equals("users") && n == 1 && !post) {
            List<JsonObject> out = new ArrayList<>();
            for (User u : users.values()) {
                JsonObject row = userJson(u);
                Card card = defaultPersonal(u.nick);
                row.addProperty("balance", card == null ? 0L : Math.round(card.balance));
                out.add(row);
            }
            return ok(items(out));
        }
        if (head.equals("users") && n == 3) {
            User user = user(p.get(1));
            if (user == null) return error(404, "user not found");
            return adminUser(post, user, p.get(2), b);
        }
        if (head.equals("transactions") && n == 3) {
            int txId = id(p.get(1));
            if (!post && p.get(2).equals("rollback-preview")) {
                Tx tx = tx(txId);
                if (tx == null) return error(404, "transaction not found");
                Card card = card(tx.cardId);
                JsonObject preview = obj("transaction", txJson(tx), "can_rollback", !tx.rolledBack,
                        "balance_change", round(-tx.amount), "card_id", tx.cardId);
                if (card != null) preview.addProperty("balance_after", round(card.balance - tx.amount));
                return ok(preview);
            }
            if (post && p.get(2).equals("rollback-full")) {
                JsonElement restore = b.get("restore_balance");
                return rollback(caller, txId, restore == null || restore.isJsonNull() || restore.getAsBoolean());
            }
            return null;
        }
        if (head.equals("abuse") && n >= 2 && p.get(1).equals("cases")) {
            if (n == 2 && !post) {
                String status = text(q, "status", "all");
                List<JsonObject> out = new ArrayList<>();
                for (JsonObject c : abuseCases) {
                    if (status.equalsIgnoreCase("all") || c.get("status").getAsString().equalsIgnoreCase(status)) out.add(c);
                }
                return ok(items(out));
            }
            if (n == 2) {
                User target = user(text(b, "nick", ""));
                if (target == null) return error(404, "user not found");
                JsonObject c = obj("id", nextItemId++, "nick", target.nick, "reporter_nick", text(b, "reporter_nick", caller),
                        "source", text(b, "source", "minecraft_mod"), "reason", text(b, "reason", ""),
                        "evidence", text(b, "evidence", ""), "status", "open", "created_at", TIME.format(Instant.now()));
                abuseCases.add(c);
                return ok(c);
            }
            if (n == 4 && post && p.get(3).equals("resolve")) {
                int caseId = id(p.get(2));
                for (JsonObject c : abuseCases) {
                    if (c.get("id").getAsInt() == caseId) {
                        c.addProperty("status", text(b, "status", "resolved"));
                        c.addProperty("resolution", text(b, "resolution", ""));
                        c.addProperty("resolved_by", caller);
                        return ok(c);
                    }
                }
                return error(404, "case not found");
            }
        }
        return null;
    }

    private Reply adminUser(boolean post, User user, String action, JsonObject b) {
        if (!post) {
            if (action.equals("rights")) return ok(userJson(user));
            if (!action.equals("sanctions")) return null;
            JsonArray cases = new JsonArray();
            abuseCases.stream().filter(c -> c.get("nick").getAsString().equalsIgnoreCase(user.nick)).forEach(cases::add);
            JsonObject out = obj("nick", user.nick, "is_blocked", user.blocked);
            out.add("cases", cases);
            return ok(out);
        }
        switch (action) {
            case "role":
                String role = text(b, "role", "").toLowerCase(Locale.ROOT);
                if (!ROLES.contains(role)) return error(400, "invalid role");
                user.role = role;
                break;
            case "rights":
                JsonElement rights = b.get("rights");
                if (rights == null || !rights.isJsonArray()) return error(400, "invalid rights");
                user.rights = new ArrayList<>();
                rights.getAsJsonArray().forEach(r -> user.rights.add(r.getAsString()));
                break;
            case "grant":
                user.role = "admin";
                if (!user.rights.contains("admin_panel")) user.rights.add("admin_panel");
                break;
            case "revoke":
                user.role = "user";
                user.rights = new ArrayList<>();
                break;
            default:
                return null;
        }
        return ok(userJson(user));
    }

    // ---- shop

    private Reply shopBuy(String caller, JsonObject b) {
        String buyerNick = text(b, "buyer_nick", caller);
        if (!isAdmin(caller) && !caller.equalsIgnoreCase(buyerNick)) return forbidden();
        User buyer = user(buyerNick);
        if (buyer == null) return error(404, "user not found");
        Card shop = merchantByCode(text(b, "shop_code", ""));
        if (shop == null) return error(404, "shop not found");
        double total = money(b, "price_total");
        if (integer(b, "quantity", 0) <= 0 || !(total > 0) || !Double.isFinite(total)) return error(400, "invalid amount");
        if (buyer.blocked) return error(403, "blocked");
        Card from = cards.stream()
                .filter(c -> c.owner.equalsIgnoreCase(buyer.nick) && !c.merchant && !closed(c) && c.name.equalsIgnoreCase(SHOP_CARD_NAME))
                .findFirst().orElse(defaultPersonal(buyer.nick));
        if (from == null) return error(404, "user not registered in bank");
        Reply unusable = unusable(from);
        if (unusable != null) return unusable;
        if (from.balance < total) return error(400, "insufficient balance");
        total = round(total);
        from.balance = round(from.balance - total);
        shop.balance = round(shop.balance + total);
        Tx purchase = record(buyer.nick, from, "shop_purchase", -total, shop.owner, null, null, shop.name);
        Tx sale = record(shop.owner, shop, "shop_sale", total, buyer.nick, buyer.nick, null, shop.name);
        pair(purchase, sale, text(b, "note", text(b, "item_name", "")));
        JsonObject out = obj("ok", true, "transaction_id", purchase.id, "sale_transaction_id", sale.id, "balance", from.balance);
        put(out, "reservation_id", text(b, "reservation_id", null));
        return ok(out);
    }

    // ---- model helpers

    private User register(String nick) {
        return users.computeIfAbsent(nick.toLowerCase(Locale.ROOT), k -> {
            User u = new User();
            u.nick = nick;
            return u;
        });
    }

    private User user(String nick) {
        return nick == null ? null : users.get(nick.toLowerCase(Locale.ROOT));
    }

    private boolean isAdmin(String nick) {
        User u = user(nick);
        if (u == null) return false;
        return u.role.equals("admin") || u.role.equals("server_owner") || u.role.equals("bank_owner")
                || u.rights.stream().anyMatch(ADMIN_RIGHTS::contains);
    }

    private static int priority(String role) {
        return switch (role) {
            case "bank_owner" -> 6;
            case "server_owner" -> 5;
            case "admin" -> 4;
            case "developer" -> 3;
            case "moderator" -> 2;
            default -> 0;
        };
    }

    private Card newCard(String owner, String name, boolean merchant) {
        Card card = new Card();
        card.id = nextCardId++;
        card.owner = owner;
        card.name = name;
        card.merchant = merchant;
        card.isDefault = !merchant;
        card.transferDefault = !merchant;
        cards.add(card);
        return card;
    }

    private Card card(int cardId) {
        return cards.stream().filter(c -> c.id == cardId).findFirst().orElse(null);
    }

    private static boolean closed(Card card) {
        return card.status.equals("closed");
    }

    /** The owner's default personal card (deposit, withdraw, adjust, admin balance), else the first open one. */
    private Card defaultPersonal(String nick) {
        Card first = null;
        for (Card c : cards) {
            if (!c.owner.equalsIgnoreCase(nick) || c.merchant || closed(c)) continue;
            if (c.isDefault) return c;
            if (first == null) first = c;
        }
        return first;
    }

    /** The card a payment leaves from or arrives on: the transfer default, else the default personal card. */
    private Card paymentCard(String nick) {
        return cards.stream().filter(c -> c.owner.equalsIgnoreCase(nick) && !c.merchant && !closed(c) && c.transferDefault)
                .findFirst().orElse(defaultPersonal(nick));
    }

    /** Shop codes stay unique for good, closed accounts included. */
    private boolean codeTaken(String code) {
        return cards.stream().anyMatch(c -> code.equals(c.shopCode));
    }

    private Card merchantByCode(String code) {
        return cards.stream().filter(c -> c.merchant && !closed(c) && code.equals(c.shopCode)).findFirst().orElse(null);
    }

    private static Reply unusable(Card card) {
        if (closed(card)) return error(409, "card closed");
        return card.status.equals("frozen") ? error(403, "card frozen") : null;
    }

    private Tx record(String nick, Card card, String type, double amount, String target, String from, String category, String merchant) {
        Tx tx = new Tx();
        tx.id = nextTxId++;
        tx.nick = nick;
        tx.cardId = card.id;
        tx.type = type;
        tx.amount = round(amount);
        tx.time = Instant.now();
        tx.targetUser = target;
        tx.fromUser = from;
        tx.category = category;
        tx.merchantName = merchant;
        txs.add(tx);
        return tx;
    }

    private static void pair(Tx out, Tx in, String note) {
        out.note = note;
        in.note = note;
        out.pair = in;
        in.pair = out;
    }

    private Tx tx(int txId) {
        return txs.stream().filter(t -> t.id == txId).findFirst().orElse(null);
    }

    private List<Tx> newestFirst() {
        List<Tx> sorted = new ArrayList<>(txs);
        sorted.sort(Comparator.comparing((Tx t) -> t.time).thenComparingInt(t -> t.id).reversed());
        return sorted;
    }

    // ---- JSON helpers

    private JsonObject userJson(User u) {
        JsonArray rights = new JsonArray();
        u.rights.forEach(rights::add);
        JsonObject out = obj("nick", u.nick, "role", u.role, "is_blocked", u.blocked);
        out.add("rights", rights);
        return out;
    }

    private static JsonObject cardJson(Card c) {
        JsonObject out = obj("id", c.id, "owner", c.owner, "card_name", c.name, "status", c.status, "balance", c.balance,
                "is_default", c.isDefault, "transfer_default", c.transferDefault, "is_merchant", c.merchant,
                "account_type", c.merchant ? "merchant" : "personal",
                "masked_number", String.format(Locale.ROOT, "**** **** **** %04d", c.id % 10000));
        put(out, "shop_code", c.shopCode);
        return out;
    }

    private static JsonObject txJson(Tx t) {
        JsonObject out = obj("id", t.id, "nick", t.nick, "card_id", t.cardId, "type", t.type, "amount", t.amount,
                "timestamp", TIME.format(t.time), "note", t.note == null ? "" : t.note, "rolled_back", t.rolledBack);
        put(out, "target_user", t.targetUser);
        put(out, "from_user", t.fromUser);
        put(out, "category", t.category);
        put(out, "merchant_name", t.merchantName);
        put(out, "rolled_back_by", t.rolledBackBy);
        put(out, "rolled_back_at", t.rolledBackAt == null ? null : TIME.format(t.rolledBackAt));
        return out;
    }

    /** Builds an object from key, value pairs; values are strings, numbers or booleans. */
    private static JsonObject obj(Object... pairs) {
        JsonObject out = new JsonObject();
        for (int i = 0; i < pairs.length; i += 2) {
            String key = (String) pairs[i];
            Object value = pairs[i + 1];
            if (value instanceof Number number) out.addProperty(key, number);
            else if (value instanceof Boolean flag) out.addProperty(key, flag);
            else if (value instanceof JsonElement element) out.add(key, element);
            else if (value != null) out.addProperty(key, value.toString());
        }
        return out;
    }

    private static void put(JsonObject out, String key, String value) {
        if (value != null) out.addProperty(key, value);
    }

    private static JsonObject items(List<JsonObject> list) {
        JsonArray array = new JsonArray();
        list.forEach(array::add);
        JsonObject out = new JsonObject();
        out.add("items", array);
        return out;
    }

    private static String text(JsonObject o, String key, String fallback) {
        JsonElement e = o.get(key);
        return e == null || !e.isJsonPrimitive() ? fallback : e.getAsString();
    }

    private static double money(JsonObject o, String key) {
        JsonElement e = o.get(key);
        try {
            return e == null || !e.isJsonPrimitive() ? Double.NaN : e.getAsDouble();
        } catch (NumberFormatException ex) {
            return Double.NaN;
        }
    }

    private static int integer(JsonObject o, String key, int fallback) {
        double value = money(o, key);
        return Double.isFinite(value) ? (int) value : fallback;
    }

    private static boolean bool(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e != null && e.isJsonPrimitive() && e.getAsJsonPrimitive().isBoolean() && e.getAsBoolean();
    }

    private static int id(String segment) {
        try {
            return Integer.parseInt(segment);
        } catch (NumberFormatException ex) {
            return -1;
        }
    }

    private static double round(double value) {
        return Math.round(value * 100.0) / 100.0;
    }

    private static Reply ok(JsonObject body) {
        return new Reply(200, body.toString());
    }

    private static Reply forbidden() {
        return error(403, "forbidden");
    }

    private static Reply error(int status, String detail) {
        return new Reply(status, obj("detail", detail).toString());
    }
}
