package com.jalvenix.bank;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import net.minecraft.client.User;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

public final class BankScreen extends Screen {
	private Button homeButton;
	private Button cardsButton;
	private Button transferPageButton;
	private Button lifeButton;
	private Button supportButton;
	private Button adminPageButton;
	private boolean adminAvailable;
	private double cardsHistoryVisualScroll;
	private JsonObject cardTransactionsData = new JsonObject();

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

	private boolean isTransferDefaultCard(JsonObject card) {
		return booleanValueAny(card, "transfer_default", "is_transfer_default", "default_for_transfers");
	}

	private Component cardsHistoryTitleComponent() {
		JsonObject card = selectedCard();
		if (card == null) {
			return Component.translatable("screen.carmona.bank.cards.history_general");
		}
		return Component.translatable(isMerchantAccount(card)
				? "screen.carmona.bank.cards.history_account"
				: "screen.carmona.bank.cards.history_card");
	}

	private String cardsSelectionSummary() {
		JsonObject card = selectedCard();
		if (card == null) {
			return Component.translatable("screen.carmona.bank.cards.filter_all").getString();
		}
		String name = cardDisplayName(card, isMerchantAccount(card));
		return Component.translatable(isMerchantAccount(card)
				? "screen.carmona.bank.cards.selection_account"
				: "screen.carmona.bank.cards.selection_card", name).getString();
	}

	/**
	 * Builds one header row per date group followed by that group's transactions, in first-seen
	 * order. Example: two transactions on one day with amounts 5 and -2 give a header total of 3
	 * and a height of 20 + 2 * 34 = 88.
	 */
	private List<CardsHistoryEntry> cardsHistoryEntries(PaneBounds outerPane) {
		int groupHeight = 20;
		int itemHeight = 34;
		LinkedHashMap<String, List<JsonObject>> groups = new LinkedHashMap<>();
		Map<String, Double> totals = new LinkedHashMap<>();
		Map<String, String> labels = new LinkedHashMap<>();
		for (JsonElement element : items(cardTransactionsData)) {
			JsonObject tx = element.getAsJsonObject();
			String key = cardsHistoryGroupKey(tx);
			groups.computeIfAbsent(key, ignored -> new ArrayList<>()).add(tx);
			// Rolled-back transactions stay listed but are left out of the day total; a missing
			// amount adds zero.
			if (!isRolledBack(tx)) {
				totals.put(key, totals.getOrDefault(key, 0.0D) + cardsHistoryAmountOrZero(tx));
			}
			// The label comes from the first transaction of the group.
			labels.putIfAbsent(key, cardsHistoryGroupLabel(tx));
		}
		List<CardsHistoryEntry> entries = new ArrayList<>();
		for (Map.Entry<String, List<JsonObject>> entry : groups.entrySet()) {
			String key = entry.getKey();
			entries.add(new CardsHistoryEntry(true, labels.getOrDefault(key, ""), totals.getOrDefault(key, 0.0D), null, groupHeight));
			for (JsonObject tx : entry.getValue()) {
				entries.add(new CardsHistoryEntry(false, "", 0.0D, tx, itemHeight));
			}
		}
		return entries;
	}

	private double cardsHistoryAmountOrZero(JsonObject tx) {
		Double amount = cardsHistoryAmountValue(tx);
		return amount == null ? 0.0D : amount;
	}

	private Double cardsHistoryAmountValue(JsonObject tx) {
		return doubleAny(tx, "amount", "delta", "value", "sum", "transaction_amount", "balance_change");
	}

	private String cardsHistoryAmountText(Double amount) {
		return amount == null ? "-" : BankFormat.formatSignedMoney(amount);
	}

	private int cardsHistoryAmountColor(Double amount) {
		return amount == null ? 0xFF74859A : amountColor(amount);
	}

	private int cardsHistoryContentHeight(List<CardsHistoryEntry> entries) {
		int total = 0;
		for (CardsHistoryEntry entry : entries) {
			total += entry.height();
		}
		return Math.max(0, total);
	}

	/**
	 * The 16 px of inset is excluded from the viewport, which is kept at least 1. Example: content
	 * 88 and viewport 60 give a max scroll of 88 - 44 = 44.
	 */
	private double cardsHistoryMaxScroll(List<CardsHistoryEntry> entries, int viewportHeight) {
		int visibleContentHeight = Math.max(1, viewportHeight - 16);
		return Math.max(0.0D, cardsHistoryContentHeight(entries) - visibleContentHeight);
	}

	/**
	 * Maps mouseY into content coordinates past the 8 px top inset and the current scroll. Rows
	 * are half-open, so a boundary pixel belongs to the lower row. Example: pane.y 100, scroll 20,
	 * mouseY 115 gives localY 27, the first transaction under a 20 px header. Headers and space
	 * past the last row give null.
	 */
	private JsonObject cardsHistoryEntryAt(List<CardsHistoryEntry> entries, PaneBounds pane, double mouseY) {
		double localY = mouseY - (pane.y() + 8) + cardsHistoryVisualScroll;
		double cursor = 0.0D;
		for (CardsHistoryEntry entry : entries) {
			double end = cursor + entry.height();
			if (localY >= cursor && localY < end) {
				return entry.header() ? null : entry.tx();
			}
			cursor = end;
		}
		return null;
	}

	/**
	 * The key is the ISO date when the timestamp parses, so same-day transactions merge. Otherwise
	 * the formatted date text is used. All undated transactions share one localized group.
	 */
	private String cardsHistoryGroupKey(JsonObject tx) {
		LocalDate date = transactionDate(tx);
		if (date != null) {
			return date.toString();
		}
		String fallback = BankFormat.formatDateOnly(BankJson.string(tx, "timestamp", ""));
		return fallback.isBlank() ? localizedText("Без даты", "No date") : fallback;
	}

	private String cardsHistoryGroupLabel(JsonObject tx) {
		LocalDate date = transactionDate(tx);
		if (date != null) {
			return historyDayLabel(date);
		}
		String fallback = BankFormat.formatDateOnly(BankJson.string(tx, "timestamp", ""));
		return fallback.isBlank() ? localizedText("Без даты", "No date") : fallback;
	}

	private LocalDate transactionDate(JsonObject tx) {
		LocalDateTime parsed = BankFormat.parseDateTime(BankJson.string(tx, "timestamp", ""));
		return parsed == null ? null : parsed.toLocalDate();
	}

	/**
	 * Compared with the current date on every call, so "today" and "yesterday" shift as the clock
	 * passes midnight. Other days show the day number, full month name and short weekday in the
	 * current locale.
	 */
	private String historyDayLabel(LocalDate date) {
		LocalDate today = LocalDate.now();
		if (date.equals(today)) {
			return localizedText("Сегодня", "Today");
		}
		if (date.equals(today.minusDays(1))) {
			return localizedText("Вчера", "Yesterday");
		}
		return date.format(DateTimeFormatter.ofPattern("d MMMM, EEE", currentLocale()));
	}

	/**
	 * Uses the same "ru" prefix test as localizedText; any other language falls back to English.
	 */
	private Locale currentLocale() {
		if (minecraft != null && minecraft.options != null) {
			String code = minecraft.options.languageCode;
			if (code != null && code.toLowerCase(Locale.ROOT).startsWith("ru")) {
				return new Locale("ru", "RU");
			}
		}
		return Locale.ENGLISH;
	}

	private String cardsHistoryPrimaryLabel(JsonObject tx) {
		String merchant = transactionMerchantName(tx);
		if (!merchant.isBlank()) {
			return merchant;
		}
		return transactionDetailTitle(tx);
	}

	/**
	 * The category is shown only when it differs from the primary label, ignoring case. A rollback
	 * stamp appears only when both its date and its time format; the type label is used when no
	 * other part survives.
	 */
	private String cardsHistorySecondaryLabel(JsonObject tx) {
		List<String> parts = new ArrayList<>();
		String primary = cardsHistoryPrimaryLabel(tx);
		String category = categoryDisplayForTx(tx);
		if (!category.isBlank() && !primary.equalsIgnoreCase(category)) {
			parts.add(category);
		}
		if (isRolledBack(tx)) {
			String rollbackTime = BankFormat.formatTimeOnly(rollbackRawStamp(tx));
			String rollbackDate = BankFormat.formatDateOnly(rollbackRawStamp(tx));
			if (!rollbackTime.isBlank() && !rollbackDate.isBlank()) {
				parts.add(rollbackDate + " " + rollbackTime + " МСК");
			}
			parts.add(Component.translatable("screen.carmona.bank.tx.rolled_back.short").getString());
		} else {
			String time = BankFormat.formatTimeOnly(BankJson.string(tx, "timestamp", ""));
			if (!time.isBlank()) {
				parts.add(time);
			}
		}
		if (parts.isEmpty()) {
			parts.add(shortTypeLabel(tx));
		}
		return String.join(" · ", parts);
	}

	/**
	 * Withdrawals never show a merchant, and transfers show only the counterparty. Other kinds
	 * take the first non-blank name field, dropping "quick payment" and generated
	 * "transfer/payment to/from" labels.
	 */
	private String transactionMerchantName(JsonObject tx) {
		if (transactionKind(tx) == TransactionKind.WITHDRAWAL) {
			return "";
		}
		if (transactionKind(tx) == TransactionKind.TRANSFER) {
			return safeDisplayValue(transactionCounterparty(tx));
		}
		String merchant = safeDisplayValue(stringAny(tx, "merchant_name", "store_name", "shop_name", "brand_name", "display_name", "title", "receiver_name", "service_name"));
		if (!merchant.isBlank() && !merchant.equalsIgnoreCase("quick payment") && !looksGeneratedTransferLabel(merchant)) {
			return merchant;
		}
		return "";
	}

	/**
	 * Trims the value, then returns empty for null, blank, technical-looking or "quick payment"
	 * values.
	 */
	private String safeDisplayValue(String value) {
		if (value == null) {
			return "";
		}
		String normalized = value.trim();
		if (normalized.isBlank()) {
			return "";
		}
		if (looksTechnicalValue(normalized)) {
			return "";
		}
		if (normalized.equalsIgnoreCase("quick payment")) {
			return "";
		}
		return normalized;
	}

	private boolean looksGeneratedTransferLabel(String value) {
		if (value == null || value.isBlank()) {
			return false;
		}
		String normalized = value.trim().toLowerCase(Locale.ROOT);
		return normalized.startsWith("transfer to ")
				|| normalized.startsWith("transfer from ")
				|| normalized.startsWith("payment to ")
				|| normalized.startsWith("payment from ");
	}

	private String categoryDisplayForTx(JsonObject tx) {
		String category = stringAny(tx, "category", "merchant_category", "shop_category");
		if (!category.isBlank()) {
			return categoryLabel(category);
		}
		return shortTypeLabel(tx);
	}

	private String categoryBadgeIcon(JsonObject tx) {
		String merchant = transactionMerchantName(tx);
		String source = merchant.isBlank() ? categoryDisplayForTx(tx) : merchant;
		String initials = initials(source);
		// An empty source still yields a two-letter badge.
		return initials.isBlank() ? "CB" : initials;
	}

	/**
	 * Takes the first letter of at most two words split on whitespace, underscores or hyphens:
	 * "coffee_shop" gives "CS", "Gold" gives "G". Input made only of separators falls back to its
	 * first two characters.
	 */
	private String initials(String value) {
		if (value == null || value.isBlank()) {
			return "";
		}
		String[] words = value.trim().split("[\\s_\\-]+");
		StringBuilder out = new StringBuilder();
		for (String word : words) {
			if (word.isBlank()) {
				continue;
			}
			out.append(word.substring(0, 1).toUpperCase(currentLocale()));
			if (out.length() >= 2) {
				break;
			}
		}
		if (out.length() == 0) {
			return value.substring(0, Math.min(2, value.length())).toUpperCase(currentLocale());
		}
		return out.toString();
	}

	private int categoryBadgeColor(JsonObject tx) {
		// Lowercased with Locale.ROOT so the user's locale cannot change matching; unknown keys
		// use the default color.
		return switch (categoryKeyForTransaction(tx).toLowerCase(Locale.ROOT)) {
			case "subscriptions" -> 0xFFFFB86B;
			case "shopping" -> 0xFF49C9A4;
			case "deposits" -> 0xFF52D58A;
			case "service" -> 0xFF7898FF;
			default -> 0xFF4B9EFF;
		};
	}

	/**
	 * The border is drawn as two crossing rectangles, then the fill is drawn one pixel inside.
	 * This order leaves a border with cut corners.
	 */
	private void drawSoftCircle(GuiGraphicsExtractor guiGraphics, int x, int y, int size, int fill, int border) {
		guiGraphics.fill(x + 2, y, x + size - 2, y + size, border);
		guiGraphics.fill(x, y + 2, x + size, y + size - 2, border);
		guiGraphics.fill(x + 2, y + 1, x + size - 2, y + size - 1, fill);
		guiGraphics.fill(x + 1, y + 2, x + size - 1, y + size - 2, fill);
	}

	/**
	 * Missing keys count as false; any single true key makes the result true.
	 */
	private boolean booleanValueAny(JsonObject root, String... keys) {
		for (String key : keys) {
			if (BankJson.boolValue(root, key, false)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Key order is priority; the first non-blank value wins.
	 */
	private String stringAny(JsonObject root, String... keys) {
		for (String key : keys) {
			String value = BankJson.string(root, key, "");
			if (!value.isBlank()) {
				return value;
			}
		}
		return "";
	}

	/**
	 * A JSON number with a fraction goes through Gson's getAsLong and is truncated (12.6 gives
	 * 12), while text such as "12.6" fails that call and is rounded here to 13. A key whose value
	 * cannot be read is skipped and the next key is tried; null root or no readable key gives
	 * null.
	 */
	private Long longAny(JsonObject root, String... keys) {
		if (root == null) {
			return null;
		}
		for (String key : keys) {
			if (root.has(key) && root.get(key) != null && !root.get(key).isJsonNull()) {
				try {
					return root.get(key).getAsLong();
				} catch (Exception e) {
					// the value may be stored as text, possibly with a fraction
					try {
						return Math.round(Double.parseDouble(root.get(key).getAsString().trim()));
					} catch (Exception e1) {
					}
				}
			}
		}
		return null;
	}

	/**
	 * The first present, non-null key that parses wins, so key order is priority. Unparsable
	 * values fall through to the next key, and null means none could be read.
	 */
	private Double doubleAny(JsonObject root, String... keys) {
		if (root == null) {
			return null;
		}
		for (String key : keys) {
			if (root.has(key) && root.get(key) != null && !root.get(key).isJsonNull()) {
				try {
					return root.get(key).getAsDouble();
				} catch (Exception e) {
					// the value may be stored as text
					try {
						return Double.parseDouble(root.get(key).getAsString().trim());
					} catch (Exception e1) {
					}
				}
			}
		}
		return null;
	}

	private String trimmedWidgetValue(EditBox box) {
		return box == null ? "" : box.getValue().trim();
	}

	private boolean equalsIgnoreCase(String left, String right) {
		return left != null && right != null && left.equalsIgnoreCase(right);
	}

	private int adminUsersListX(int pageX) {
		return pageX + 24;
	}

	private int adminUsersListY(int pageY) {
		return pageY + 56;
	}

	private int adminUsersListWidth() {
		return 132;
	}

	private int adminUsersListHeight(int pageHeight) {
		// Kept within 140..340: page heights 200, 300 and 500 give 140, 180 and 340.
		return Math.min(340, Math.max(140, pageHeight - 120));
	}

	private String trimText(String value, int maxWidth) {
		if (font.width(value) <= maxWidth) {
			return value;
		}
		// Returns empty when there is no room for the ellipsis plus 2 px.
		if (maxWidth <= font.width("...") + 2) {
			return "";
		}
		String trimmed = font.plainSubstrByWidth(value, Math.max(0, maxWidth - font.width("...")));
		return trimmed + "...";
	}

	/**
	 * Wraps to at most two lines 9 px apart; any further lines are dropped without an ellipsis.
	 */
	private void drawFittedText(GuiGraphicsExtractor guiGraphics, String value, int x, int y, int maxWidth, int color) {
		int fullWidth = font.width(value);
		if (fullWidth <= maxWidth) {
			guiGraphics.text(font, Component.literal(value), x, y, color, false);
			return;
		}
		List<FormattedCharSequence> lines = font.split(Component.literal(value), maxWidth);
		int lineY = y;
		int maxLines = 2;
		for (int i = 0; i < Math.min(maxLines, lines.size()); i++) {
			guiGraphics.text(font, lines.get(i), x, lineY, color, false);
			lineY += 9;
		}
	}

	private String cardStatusLabel(String raw) {
		// Any status other than "frozen", ignoring case, shows as active; raw must not be null.
		return Component.translatable(raw.equalsIgnoreCase("frozen")
				? "screen.carmona.bank.cards.status.frozen"
				: "screen.carmona.bank.cards.status.active").getString();
	}

	private int amountColor(double scaledAmount) {
		// Zero uses the positive color.
		return scaledAmount < 0 ? 0xFFFF8B94 : 0xFF7FE2B1;
	}

	private String currentPlayerName() {
		return minecraft != null && minecraft.player != null ? minecraft.player.getName().getString() : "Unknown";
	}

	private static final String[] TRANSFER_PLACEHOLDERS = {
			"С новым годом!", "С днём рождения!", "С Новым Годом и Рождеством!",
			"Поздравляю!", "На хорошее настроение", "На сладкое", "На обед",
			"За помощь спасибо!", "На алмазики", "Подарок", "На чай",
			"За волшебство", "На радостях", "С праздником!", "Удачи!",
			"На строительство", "На ресурсы", "Спасибо за игру!",
			"На путешествие", "На приключение"
	};

	private ShopItem shopPurchaseItem;

	private String randomTransferPlaceholder() {
		// Math.random is below 1, so the index stays within 0..length-1.
		return TRANSFER_PLACEHOLDERS[(int) (Math.random() * TRANSFER_PLACEHOLDERS.length)];
	}

	private boolean compactContentWidth(int pageWidth) {
		return pageWidth < 220;
	}

	private boolean compactSupportLayout(int pageWidth) {
		return pageWidth < 280;
	}

	/**
	 * The leftover height is spread over the four gaps between five buttons. usableHeight is at
	 * least 5 * 28, so the leftover is never negative. Example: height 400 with admin gives 400 -
	 * 84 - 12 - 32 = 272, leftover 132, and 33 per gap before clamp with 6 and 16.
	 */
	private void layoutNavigationButtons(Layout layout) {
		int navWidth = Math.max(74, layout.sidebarWidth - 30);
		int navX = layout.left + 10 + ((layout.sidebarWidth - navWidth) / 2);
		int buttonHeight = 28;
		int startY = layout.top + (layout.height < 280 ? 76 : 84);
		int bottomPadding = 12;
		int adminSpace = adminAvailable ? 32 : 0;
		int mainButtons = 5;
		int usableHeight = Math.max((buttonHeight * mainButtons), layout.height - (startY - layout.top) - bottomPadding - adminSpace);
		int gap = clamp((usableHeight - (buttonHeight * mainButtons)) / Math.max(1, mainButtons - 1), 6, 16);

		if (homeButton != null) {
			homeButton.setX(navX);
			homeButton.setY(startY);
			homeButton.setWidth(navWidth);
		}
		if (cardsButton != null) {
			cardsButton.setX(navX);
			cardsButton.setY(startY + buttonHeight + gap);
			cardsButton.setWidth(navWidth);
		}
		if (transferPageButton != null) {
			transferPageButton.setX(navX);
			transferPageButton.setY(startY + (buttonHeight + gap) * 2);
			transferPageButton.setWidth(navWidth);
		}
		if (lifeButton != null) {
			lifeButton.setX(navX);
			lifeButton.setY(startY + (buttonHeight + gap) * 3);
			lifeButton.setWidth(navWidth);
		}
		if (supportButton != null) {
			supportButton.setX(navX);
			supportButton.setY(startY + (buttonHeight + gap) * 4);
			supportButton.setWidth(navWidth);
		}
		if (adminPageButton != null) {
			// The admin button is pinned 42 px above the bottom, independent of the gap.
			int adminY = layout.top + layout.height - 42;
			adminPageButton.setX(navX);
			adminPageButton.setY(adminY);
			adminPageButton.setWidth(navWidth);
		}
	}

	/**
	 * Requires a non-blank name, an access token that is not blank or "0", and a non-zero profile
	 * UUID. When an xuid is present, it must not be blank.
	 */
	private boolean hasLicensedAccount() {
		if (minecraft == null) {
			return false;
		}
		User user = minecraft.getUser();
		if (user == null || user.getName() == null || user.getName().isBlank()) {
			return false;
		}
		String accessToken = user.getAccessToken();
		if (accessToken == null || accessToken.isBlank() || "0".equals(accessToken)) {
			return false;
		}
		UUID profileId = user.getProfileId();
		if (profileId == null || profileId.equals(new UUID(0L, 0L))) {
			return false;
		}
		if (user.getXuid().isPresent() && user.getXuid().get().isBlank()) {
			return false;
		}
		return true;
	}

	private boolean hasAnyCardsOrAccounts() {
		return !cardViews(false).isEmpty() || !cardViews(true).isEmpty();
	}

	private String currentPositionLabel() {
		// floor rounds negative coordinates down, so -0.5 gives -1 where a plain cast would give
		// 0.
		return ((int) Math.floor(currentX())) + " " + ((int) Math.floor(currentY())) + " " + ((int) Math.floor(currentZ()));
	}

	private String localizedText(String russian, String english) {
		if (minecraft != null && minecraft.options != null) {
			String code = minecraft.options.languageCode;
			if (code != null && code.toLowerCase(Locale.ROOT).startsWith("ru")) {
				return russian;
			}
		}
		return english;
	}

	private Component localizedComponent(String russian, String english) {
		return Component.literal(localizedText(russian, english));
	}

	private Component labeledValue(String label, String value) {
		return Component.literal(label + (value == null || value.isBlank() ? "-" : value));
	}

	private int adminHistoryListY(int pageY) {
		return pageY + 48;
	}

	private int adminHistoryControlWidth(int pageWidth) {
		// Kept within 132..160: a width of 450 gives 130, raised to 132.
		return Math.max(132, Math.min(160, (pageWidth / 3) - 20));
	}

	private int adminHistoryListHeight(int pageHeight) {
		return Math.max(200, pageHeight - 112);
	}

	private int adminHistoryViewportHeight(int pageHeight) {
		// With page height 250, the list is 200 but the viewport is 162.
		return Math.min(adminHistoryListHeight(pageHeight), pageHeight - 88);
	}

	private int adminHistoryContentHeight(int itemCount) {
		return Math.max(0, itemCount * 46);
	}

	private record Layout(int left, int top, int width, int height, int sidebarWidth, int contentX, int contentWidth) {
	}

	private record PaneBounds(int x, int y, int width, int height) {
	}

	private record CardsHistoryEntry(boolean header, String label, double total, JsonObject tx, int height) {
	}
}
