package com.jalvenix.bank;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public final class BankScreen extends Screen {
    /**
     * Holding any one of these rights makes a user count as admin, whatever their role.
     */
    private static final String[] ROLE_KEYS_RIGHTS = {
            "admin_panel",
            "manage_users",
            "manage_balance",
            "view_history",
            "rollback_transactions",
            "manage_abuse",
            "manage_atms",
            "manage_server",
            "manage_roles"
    };

    private EditBox adminNickBox;

    private Component status;
    private JsonObject homeData = new JsonObject();
    private JsonObject cardsData = new JsonObject();
    private JsonObject cardTransactionsData = new JsonObject();
    private JsonObject lifeTransactionsData = new JsonObject();
    private JsonObject adminUsersData = new JsonObject();
    private JsonObject adminHistoryData = new JsonObject();
    private String selectedAdminNick = "";
    /**
     * Insertion-ordered and free of duplicates. It belongs to this screen object, not to any of
     * the JSON objects below.
     */
    private final Set<Integer> locallyRolledBackIds = new LinkedHashSet<>();

    private record PaneBounds(int x, int y, int width, int height) {
    }

    private record CardSlotView(JsonObject card, int index, boolean merchant) {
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

    private String shortTypeLabel(final JsonObject tx) {
        return switch (this.transactionKind(tx)) {
            case TRANSFER -> this.localizedText("Перевод", "Transfer");
            case DEPOSIT -> Component.translatable("screen.carmona.bank.tx.deposit").getString();
            case WITHDRAW -> Component.translatable("screen.carmona.bank.tx.withdraw").getString();
            case ADJUST -> Component.translatable("screen.carmona.bank.tx.adjust").getString();
            case QUICK_PAYMENT -> this.localizedText("Покупка", "Purchase");
            // Looks for the first non-blank shop name field, then falls back to target_user.
            // Example: merchant_name "Bob" gives «Bob» after the base text.
            case SHOP_PURCHASE -> {
                String merchant = "";
                String[] keys = {"merchant_name", "shop_name", "store_name"};

                for (String key : keys) {
                    merchant = BankJson.string(tx, key, "");
                    if (!merchant.isBlank()) {
                        break;
                    }
                }

                if (merchant.isBlank()) {
                    merchant = BankJson.string(tx, "target_user", "");
                }

                String result = "Покупка в магазине";
                if (!merchant.isBlank()) {
                    result = result + " «" + merchant + "»";
                }

                yield result;
            }

            case SHOP_SALE -> {
                String merchant = "";
                String[] keys = {"merchant_name", "shop_name", "store_name"};

                for (String key : keys) {
                    merchant = BankJson.string(tx, key, "");
                    if (!merchant.isBlank()) {
                        break;
                    }
                }

                // For a sale, target_user is shown as the buyer in brackets, not used as the shop
                // name.
                String buyer = BankJson.string(tx, "target_user", "");
                String result = "Продажа в магазине";
                if (!merchant.isBlank()) {
                    result = result + " «" + merchant + "»";
                }

                if (!buyer.isBlank()) {
                    result = result + " (" + buyer + ")";
                }

                yield result;
            }

            case WITHDRAWAL ->
                    this.localizedText("Вывод алмазов", "Withdraw diamonds");
            case UNKNOWN ->
                    this.localizedText("Операция", "Operation");
        };
    }

    private String lifeHistoryLabel(JsonObject tx) {
        return this.historyTypeLabel(tx);
    }

    /**
     * Ids rolled back from this screen win over whatever the data says, so a row stays marked even
     * if its JSON is replaced by a copy without rollback flags. Rows without an id read as -1 and
     * skip this check.
     */
    private boolean isRolledBack(final JsonObject tx) {
        int txId = BankJson.intValue(tx, "id", -1);
        if (txId >= 0 && this.locallyRolledBackIds.contains(txId)) {
            return true;
        } else if (!BankJson.boolValue(tx, "rolled_back", false) && !BankJson.boolValue(tx, "is_rolled_back", false)) {
            String rollbackStatus = BankJson.string(tx, "rollback_status", "");
            if (!rollbackStatus.equalsIgnoreCase("rolled_back") && !rollbackStatus.equalsIgnoreCase("done") && !rollbackStatus.equalsIgnoreCase("applied")) {
                String status = BankJson.string(tx, "status", "");
                return status.equalsIgnoreCase("rolled_back")
                        || status.equalsIgnoreCase("reversed")
                        || status.equalsIgnoreCase("reverted")
                        || status.equalsIgnoreCase("rollback_applied");
            } else {
                return true;
            }
        } else {
            return true;
        }
    }

    /**
     * The id is recorded in the set first, then every cached list is patched in place. Both the
     * set and the JSON flags then agree on each row that is still held.
     */
    private void markTransactionsRolledBack(final List<Integer> txIds) {
        this.locallyRolledBackIds.addAll(txIds);
        this.markRolledBackInArray(items(this.homeData), txIds);
        this.markRolledBackInArray(items(this.lifeTransactionsData), txIds);
        this.markRolledBackInArray(items(this.adminHistoryData), txIds);
        this.markRolledBackInArray(items(this.cardTransactionsData), txIds);
    }

    private void markRolledBackInArray(final JsonArray items, final List<Integer> txIds) {
        // The stamp and the actor are taken once per array, so every row matched in one call gets
        // the same time and name. These fields are the first ones rollbackActor and
        // rollbackRawStamp look for.
        String rollbackStamp = LocalDateTime.now().format(BankFormat.TIMESTAMP_INPUT);
        String rollbackBy = this.currentPlayerName();

        for (JsonElement element : items) {
            if (element.isJsonObject()) {
                JsonObject tx = element.getAsJsonObject();
                int txId = BankJson.intValue(tx, "id", -1);
                if (txIds.contains(txId)) {
                    tx.addProperty("rolled_back", true);
                    tx.addProperty("status", "rolled_back");
                    tx.addProperty("rollback_status", "rolled_back");
                    tx.addProperty("rolled_back_at", rollbackStamp);
                    tx.addProperty("rolled_back_by", rollbackBy);
                }
            }
        }
    }


    private Component toggleMessage(String key, boolean enabled) {
        String state = enabled
                ? Component.translatable("screen.carmona.bank.toggle.on").getString()
                : Component.translatable("screen.carmona.bank.toggle.off").getString();
        return Component.literal(Component.translatable(key).getString() + " " + state);
    }

    private Component checkMessage(String key, boolean enabled) {
        return Component.literal((enabled ? "[x] " : "[ ] ") + Component.translatable(key).getString());
    }

    /**
     * The compact layout reserves more height above and below the list. It never returns less than
     * one 38-pixel row. Example: pageHeight 400 gives 288, or 194 when compact.
     */
    private int lifeHistoryViewportHeight(int pageWidth, int pageHeight) {
        if (this.compactContentWidth(pageWidth)) {
            return Math.max(38, pageHeight - 206);
        }
        return Math.max(38, pageHeight - 112);
    }

    private int lifeHistoryContentHeight(int itemCount) {
        return Math.max(0, itemCount * 38);
    }

    /**
     * Eight pixels of the viewport are held back from scrolling, and the result never drops below
     * zero. Example: 10 rows make 380 of content; with a 288 viewport, 380 - 280 = 100 of scroll.
     */
    private int lifeHistoryMaxScroll(int itemCount, int viewportHeight) {
        int visibleContentHeight = Math.max(1, viewportHeight - 8);
        return Math.max(0, this.lifeHistoryContentHeight(itemCount) - visibleContentHeight);
    }

    /**
     * Partial rows are dropped by the floor, and at least one row is always reported. Example: a
     * 288 viewport gives 7 rows.
     */
    private int lifeHistoryVisibleRows(int pageWidth, int pageHeight) {
        return Math.max(1, (int) Math.floor((double) this.lifeHistoryViewportHeight(pageWidth, pageHeight) / 38.0D));
    }

    /**
     * The wide layout aims for 69% of the page, capped so 176 pixels stay free, but never below
     * 264. Example: width 600 gives min(424, 414) = 414. Width 400 gives 276, because the cap
     * cannot fall below 276.
     */
    private int lifeHistorySectionWidth(int pageWidth) {
        if (this.compactContentWidth(pageWidth)) {
            return Math.max(104, pageWidth - 24);
        } else {
            int preferred = pageWidth * 69 / 100;
            int max = Math.max(276, pageWidth - 176);
            return Math.max(264, Math.min(max, preferred));
        }
    }

    private int lifeHistoryListX(int pageX) {
        return pageX + 28;
    }

    private int lifeHistoryListY(int pageY) {
        return pageY + 72;
    }

    /**
     * The list is inset 34 pixels inside its section, which pairs with the 28-pixel x offset.
     */
    private int lifeHistoryListWidth(int pageWidth) {
        int leftWidth = this.lifeHistorySectionWidth(pageWidth);
        return leftWidth - 34;
    }

    private PaneBounds lifeHistoryListBounds(int pageX, int pageY, int pageWidth, int pageHeight) {
        return new PaneBounds(
                this.lifeHistoryListX(pageX),
                this.lifeHistoryListY(pageY),
                this.lifeHistoryListWidth(pageWidth),
                this.lifeHistoryViewportHeight(pageWidth, pageHeight)
        );
    }

    /**
     * A user counts as admin through a role with a positive priority or through any one of the
     * listed rights.
     */
    private boolean isAdminRole(JsonObject user) {
        String role = BankJson.string(user, "role", "user").toLowerCase(java.util.Locale.ROOT);
        if (rolePriority(role) > 0) return true;
        for (String r : ROLE_KEYS_RIGHTS) {
            if (rightListHas(user, r)) return true;
        }
        return false;
    }

    /**
     * Only the first user whose nick matches, ignoring case, decides the result. A null or blank
     * nick, or no match, gives false.
     */
    private boolean isAdminRoleByNick(String nick) {
        if (nick == null || nick.isBlank()) return false;
        for (JsonElement element : items(adminUsersData)) {
            if (!element.isJsonObject()) continue;
            JsonObject user = element.getAsJsonObject();
            if (!nick.equalsIgnoreCase(BankJson.string(user, "nick", ""))) continue;
            String role = BankJson.string(user, "role", "user").toLowerCase(java.util.Locale.ROOT);
            if (rolePriority(role) > 0) return true;
            for (String r : ROLE_KEYS_RIGHTS) {
                if (rightListHas(user, r)) return true;
            }
            return false;
        }
        return false;
    }

    private boolean isBlockedUser(JsonObject user) {
        if (BankJson.boolValue(user, "is_blocked", false)) return true;
        String status = BankJson.string(user, "status", "");
        return status.equalsIgnoreCase("blocked") || status.equalsIgnoreCase("banned");
    }

    /**
     * When no actor is recorded, the current player is shown instead.
     */
    private String rollbackActor(JsonObject tx) {
        String actor = BankJson.string(tx, "rolled_back_by", "");
        if (actor.isBlank()) actor = BankJson.string(tx, "rollback_by", "");
        if (actor.isBlank()) actor = BankJson.string(tx, "rollback_admin", "");
        return actor.isBlank() ? this.currentPlayerName() : actor;
    }

    /**
     * Fields are tried in this order, and updated_at is the last resort. The result is an empty
     * string when none is set.
     */
    private String rollbackRawStamp(JsonObject tx) {
        String stamp = BankJson.string(tx, "rolled_back_at", "");
        if (stamp.isBlank()) stamp = BankJson.string(tx, "rollback_at", "");
        if (stamp.isBlank()) stamp = BankJson.string(tx, "reverted_at", "");
        if (stamp.isBlank()) stamp = BankJson.string(tx, "rollback_timestamp", "");
        if (stamp.isBlank()) stamp = BankJson.string(tx, "rolled_back_on", "");
        if (stamp.isBlank()) stamp = BankJson.string(tx, "rollback_date", "");
        if (stamp.isBlank()) stamp = BankJson.string(tx, "updated_at", "");
        return stamp;
    }

    private String rollbackStamp(JsonObject tx) {
        String formatted = BankFormat.formatFullDateTime(this.rollbackRawStamp(tx));
        return formatted.isBlank() ? "-" : formatted;
    }

    private String rollbackDate(JsonObject tx) {
        String formatted = BankFormat.formatDateOnly(this.rollbackRawStamp(tx));
        return formatted.isBlank() ? "-" : formatted;
    }

    private String rollbackTime(JsonObject tx) {
        String formatted = BankFormat.formatTimeOnly(this.rollbackRawStamp(tx));
        return formatted.isBlank() ? "-" : formatted;
    }

    /**
     * Falls back to the transaction's own timestamp. Unlike the other rollback stamps, this gives
     * "" rather than "-" when nothing formats.
     */
    private String rollbackShortStamp(JsonObject tx) {
        String stamp = this.rollbackRawStamp(tx);
        if (stamp.isBlank()) {
            stamp = BankJson.string(tx, "timestamp", "");
        }

        String formatted = BankFormat.formatShortDateTime(stamp);
        return formatted.isBlank() ? "" : formatted;
    }

    private String rollbackListLabel(JsonObject tx) {
        String base = Component.translatable("screen.carmona.bank.tx.rolled_back").getString();
        return base;
    }

    private String rawTransactionType(final JsonObject tx) {
        return BankJson.string(tx, "type", "").toLowerCase(Locale.ROOT);
    }

    /**
     * Matching is on the lowercased raw type. Moves to a personal account or out of a merchant
     * account are grouped with diamond withdrawals.
     */
    private TransactionKind transactionKind(final JsonObject tx) {
        return switch (this.rawTransactionType(tx)) {
            case "transfer_out", "transfer_in" -> TransactionKind.TRANSFER;
            case "deposit", "api_deposit" -> TransactionKind.DEPOSIT;
            case "withdraw", "api_withdraw" -> TransactionKind.WITHDRAW;
            case "adjust", "admin_adjust" -> TransactionKind.ADJUST;
            case "api_quick_payment" -> TransactionKind.QUICK_PAYMENT;
            case "shop_purchase" -> TransactionKind.SHOP_PURCHASE;
            case "shop_sale" -> TransactionKind.SHOP_SALE;
            case "withdraw_diamonds", "transfer_to_personal", "transfer_from_merchant" ->
                    TransactionKind.WITHDRAWAL;
            default -> TransactionKind.UNKNOWN;
        };
    }

    /**
     * An incoming transfer prefers the sender and falls back to target_user. Other types prefer
     * target_user and fall back to from_user.
     */
    private String transactionCounterparty(final JsonObject tx) {
        String rawType = this.rawTransactionType(tx);
        if ("transfer_out".equals(rawType)) {
            return BankJson.string(tx, "target_user", "");
        } else if ("transfer_in".equals(rawType)) {
            String source = BankJson.string(tx, "from_user", "");
            return source.isBlank() ? BankJson.string(tx, "target_user", "") : source;
        } else {
            String target = BankJson.string(tx, "target_user", "");
            if (!target.isBlank()) {
                return target;
            } else {
                return BankJson.string(tx, "from_user", "");
            }
        }
    }

    /**
     * Only transfers with a known counterparty get the translated "to/from" title. Everything else
     * falls back to the short type label.
     */
    private String transactionDetailTitle(final JsonObject tx) {
        String target = this.transactionCounterparty(tx);
        String rawType = this.rawTransactionType(tx);
        if ("transfer_out".equals(rawType) && !target.isBlank()) {
            return Component.translatable("screen.carmona.bank.tx.transfer_out", target).getString();
        } else {
            return "transfer_in".equals(rawType) && !target.isBlank()
                    ? Component.translatable("screen.carmona.bank.tx.transfer_in", target).getString()
                    : this.shortTypeLabel(tx);
        }
    }

    /**
     * Returns null for types other than transfers, for a blank counterparty, and for values that
     * look like type codes.
     */
    private Component transactionPartyComponent(final JsonObject tx) {
        String rawType = this.rawTransactionType(tx);
        String target = this.transactionCounterparty(tx);
        if (target.isBlank() || this.looksTechnicalValue(target)) {
            return null;
        } else if ("transfer_out".equals(rawType)) {
            return this.labeledValue(this.localizedText("Кому: ", "To: "), target);
        } else {
            return "transfer_in".equals(rawType) ? this.labeledValue(this.localizedText("От: ", "From: "), target) : null;
        }
    }

    /**
     * Catches counterparties that are really type codes. The value is trimmed and lowercased
     * first, and null or blank is not technical.
     */
    private boolean looksTechnicalValue(String value) {
        if (value == null || value.isBlank()) {
            return false;
        } else {
            String normalized = value.trim().toLowerCase(Locale.ROOT);
            return normalized.startsWith("api_")
                    || normalized.startsWith("admin_")
                    || normalized.equals("deposit")
                    || normalized.equals("withdraw")
                    || normalized.equals("adjust")
                    || normalized.equals("transfer_in")
                    || normalized.equals("transfer_out")
                    || normalized.equals("api_adjust")
                    || normalized.equals("api_deposit")
                    || normalized.equals("api_withdraw")
                    || normalized.equals("api_quick_payment");
        }
    }

    private List<JsonObject> adminVisibleUsers() {
        List<JsonObject> users = new ArrayList<>();
        for (JsonElement element : items(adminUsersData)) {
            JsonObject user = element.getAsJsonObject();
            BankJson.string(user, "role", "user");
            String nick = BankJson.string(user, "nick", "");
            boolean hasAdminRight = isAdminRole(user);
            for (String r : ROLE_KEYS_RIGHTS) {
                if (rightListHas(user, r)) {
                    hasAdminRight = true;
                    break;
                }
            }
            // The user whose rights are being edited is always listed, even without any admin role
            // or right.
            if (hasAdminRight || nick.equalsIgnoreCase(selectedRightsNick())) {
                users.add(user);
            }
        }
        // Highest role priority comes first, and ties are ordered by nick ignoring case. Unknown
        // roles sort with plain users at priority 0.
        users.sort(Comparator
                .<JsonObject>comparingInt(u -> -rolePriority(BankJson.string(u, "role", "user")))
                .thenComparing(u -> BankJson.string(u, "nick", "").toLowerCase(java.util.Locale.ROOT)));
        return users;
    }

    /**
     * A null role counts as a plain user. Any role not named here scores 0, so it counts as admin
     * only through a right.
     */
    private int rolePriority(String role) {
        return switch (role == null ? "user" : role.toLowerCase(java.util.Locale.ROOT)) {
            case "bank_owner" -> 6;
            case "server_owner" -> 5;
            case "admin" -> 4;
            case "developer" -> 3;
            case "moderator" -> 2;
            default -> 0;
        };
    }

    /**
     * Matching ignores case. A missing rights field, or one that is not an array, means no rights.
     */
    private boolean rightListHas(JsonObject user, String right) {
        if (user.has("rights") && user.get("rights").isJsonArray()) {
            JsonArray arr = user.getAsJsonArray("rights");
            for (JsonElement el : arr) {
                if (el.getAsString().equalsIgnoreCase(right)) return true;
            }
            return false;
        }
        return false;
    }

    /**
     * Gives 0 both for an unknown nick and for a real zero balance. The first nick match wins.
     */
    private long getAdminTargetBalance(String nick) {
        if (nick == null || nick.isBlank()) return 0;
        for (JsonElement element : items(adminUsersData)) {
            JsonObject user = element.getAsJsonObject();
            if (nick.equalsIgnoreCase(BankJson.string(user, "nick", ""))) {
                return BankJson.longValue(user, "balance", 0L);
            }
        }
        return 0;
    }

    /**
     * Order of preference: the explicitly selected nick, then the trimmed text of the nick box,
     * then the current player.
     */
    private String selectedRightsNick() {
        if (this.selectedAdminNick != null && !this.selectedAdminNick.isBlank()) {
            return this.selectedAdminNick;
        }
        return this.adminNickBox != null && !this.adminNickBox.getValue().isBlank()
                ? this.adminNickBox.getValue().trim()
                : this.currentPlayerName();
    }

    /**
     * The field and the box are set before loading, so selectedRightsNick already returns this
     * nick. A null or blank nick is ignored.
     */
    private void selectAdminUser(final String nick) {
        if (nick != null && !nick.isBlank()) {
            this.selectedAdminNick = nick;
            if (this.adminNickBox != null) {
                this.adminNickBox.setValue(nick);
            }

            this.loadRightsTarget();
        }
    }

    /**
     * index is the card's position in the full cards array, not in the filtered list. It stays
     * usable for finding the card in cardsData when hidden cards or cards of the other kind are
     * skipped.
     */
    private List<CardSlotView> cardViews(final boolean merchant) {
        List<CardSlotView> views = new ArrayList<>();
        JsonArray cards = items(this.cardsData);

        for (int i = 0; i < cards.size(); i++) {
            JsonObject card = cards.get(i).getAsJsonObject();
            if (this.isVisibleCard(card) && this.isMerchantAccount(card) == merchant) {
                views.add(new CardSlotView(card, i, merchant));
            }
        }

        return views;
    }

    /**
     * A card without a status counts as active and is shown. The status check ignores case.
     */
    private boolean isVisibleCard(JsonObject card) {
        if (card == null) {
            return false;
        } else {
            String status = BankJson.string(card, "status", "active").toLowerCase(Locale.ROOT);
            return !status.equals("closed")
                    && !status.equals("closing")
                    && !status.equals("archived")
                    && !status.equals("deleted");
        }
    }

    /**
     * Explicit boolean flags win. Otherwise any type text containing merchant, business, store or
     * shop counts, so a value such as "shop_card" matches.
     */
    private boolean isMerchantAccount(JsonObject card) {
        if (card == null) {
            return false;
        } else if (this.booleanValueAny(card, "merchant", "is_merchant", "business", "is_business", "store_account")) {
            return true;
        } else {
            String type = this.stringAny(card, "account_type", "scope", "owner_type", "product_type", "card_type", "kind", "type").toLowerCase(Locale.ROOT);
            return type.contains("merchant") || type.contains("business") || type.contains("store") || type.contains("shop");
        }
    }

    private String cardDisplayName(JsonObject card, boolean merchant) {
        String fallback = merchant ? this.localizedText("Магазин", "Shop") : this.localizedText("Карта", "Card");
        String name = this.stringAny(card, "card_name", "display_name", "account_name", "merchant_name", "shop_name", "store_name", "name");
        return name.isBlank() ? fallback : name;
    }

    /**
     * A merchant card without a shop code gets an empty label.
     */
    private String cardMaskedLabel(JsonObject card, boolean merchant) {
        if (merchant) {
            String shopCode = BankJson.string(card, "shop_code", "");
            if (!shopCode.isBlank()) {
                return "Код: " + shopCode;
            } else {
                return "";
            }
        } else {
            String number = this.stringAny(card, "masked_number", "masked_card_number", "card_number_masked", "masked_account_number", "account_masked", "number_masked");
            if (!number.isBlank()) {
                return number;
            } else {
                String last4 = this.stringAny(card, "last4", "last_digits", "tail");
                if (!last4.isBlank()) {
                    return "... " + last4;
                } else {
                    int id = BankJson.intValue(card, "id", -1);
                    if (id >= 0) {
                        return (merchant ? this.localizedText("Счет", "Account") : this.localizedText("Карта", "Card")) + " #" + id;
                    } else {
                        return merchant
                                ? this.localizedText("Магазин", "Shop")
                                : this.localizedText("Банковская карта", "Bank card");
                    }
                }
            }
        }
    }

    /**
     * The frozen state is listed first. The plain status appears only when no other tag applies,
     * so an active default card shows just its badges.
     */
    private String cardBadgeLabel(final JsonObject card) {
        List<String> tags = new ArrayList<>();
        String status = BankJson.string(card, "status", "active");
        if (status.equalsIgnoreCase("frozen")) {
            tags.add(cardStatusLabel(status));
        }

        if (this.isDefaultCard(card)) {
            tags.add(Component.translatable("screen.carmona.bank.cards.badge.default").getString());
        }

        if (this.isTransferDefaultCard(card)) {
            tags.add(Component.translatable("screen.carmona.bank.cards.badge.transfer").getString());
        }

        if (tags.isEmpty()) {
            tags.add(cardStatusLabel(status));
        }

        return String.join(" · ", tags);
    }

    /**
     * Frozen overrides the default-card color, and default and transfer-default cards share one
     * color.
     */
    private int cardBadgeColor(final JsonObject card) {
        String status = BankJson.string(card, "status", "active");
        if (status.equalsIgnoreCase("frozen")) {
            return -11398;
        } else {
            return !this.isDefaultCard(card) && !this.isTransferDefaultCard(card) ? -6637864 : -9186305;
        }
    }

    private boolean isDefaultCard(final JsonObject card) {
        return this.booleanValueAny(card, "is_default", "default_card", "default_for_payments", "main_card");
    }

}
