package com.jalvenix.bank;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public final class BankScreen extends Screen {

	

	private JsonObject cardsData = new JsonObject();

	private JsonObject cardTransactionsData = new JsonObject();

	private JsonObject templatesData = new JsonObject();

	private JsonObject subscriptionsData = new JsonObject();

	private JsonObject lifeTransactionsData = new JsonObject();

	private JsonObject adminUsersData = new JsonObject();

	private JsonObject adminSanctionsData = new JsonObject();

	private JsonObject adminHistoryData = new JsonObject();

	private JsonObject rollbackPreviewData = new JsonObject();

	private JsonObject atmData = new JsonObject();

	private String cardsError;

	private String cardTransactionsError;

	private String lifeError;

	private String adminError;

	private String adminHistoryError;

	private String atmError;

	/**
	 * -1 means no card is selected.
	 */
	private int selectedCardIndex = -1;

	private boolean showAllCardTransactions = true;

	private String selectedAdminNick = "";

	private boolean rollbackTakeItems;

	private boolean rollbackDialogOpen;

	private boolean lifeHistoryScrollbarDragging;

	private double lifeHistoryScrollbarGrabOffset;

	private boolean adminHistoryScrollbarDragging;

	private double adminHistoryScrollbarGrabOffset;

	private int cardsListScrollRows;

	private int merchantAccountsScrollRows;

	private boolean cardsListScrollbarDragging;

	private boolean merchantAccountsScrollbarDragging;

	private double cardsListScrollbarGrabOffset;

	private double merchantAccountsScrollbarGrabOffset;

	private boolean cardContextMenuOpen;

	private CardContextArea cardContextArea = CardContextArea.NONE;

	/**
	 * Insertion order is kept and repeated ids are stored once.
	 */
	private final Set<Integer> selectedHistoryIds = new LinkedHashSet<>();

	private boolean adminAvailable;

	private boolean cardsLoading;

	private boolean cardTransactionsLoading;

	private boolean lifeLoading;

	private boolean adminLoading;

	private boolean adminHistoryLoading;

	private EditBox adminNickBox;

	private EditBox historyNickBox;

	private EditBox rollbackItemsBox;

	private double cardsHistoryTargetScroll;

	private double cardsHistoryVisualScroll;

	private int lifeHistoryScroll;

	private int lifeHistoryTargetScroll;

	private int adminHistoryScroll;

	private double adminHistoryTargetScroll;

	private double adminHistoryVisualScroll;

	private double lifeHistoryVisualScroll;

	private boolean cardsHistoryScrollbarDragging;

	private double cardsHistoryScrollbarGrabOffset;

	private void loadCardsData() {
		// Only one cards request runs at a time; both completion paths clear the flag.
		if (cardsLoading) {
			return;
		}
		cardsLoading = true;
		cardsError = null;
		// Row positions change with a new list, so scroll, drag and context-menu state restart
		// from the top.
		cardContextMenuOpen = false;
		cardContextArea = CardContextArea.NONE;
		cardsListScrollRows = 0;
		merchantAccountsScrollRows = 0;
		cardsListScrollbarDragging = false;
		merchantAccountsScrollbarDragging = false;
		cardsListScrollbarGrabOffset = 0.0;
		merchantAccountsScrollbarGrabOffset = 0.0;
		cardsHistoryTargetScroll = 0.0;
		cardsHistoryVisualScroll = 0.0;
		cardsHistoryScrollbarDragging = false;
		cardsHistoryScrollbarGrabOffset = 0;
		
		BankApiService.getCards(currentPlayerName())
				.thenAccept(data -> Minecraft.getInstance().execute(() -> {
					cardsLoading = false;
					cardsData = data;
					markConnected();
					var cards = items(data);
					if (cards.isEmpty()) {
						selectedCardIndex = -1;
					} else if (selectedCardIndex < 0 || selectedCardIndex >= cards.size() || !isVisibleCard(cardByIndex(selectedCardIndex))) {
						int defaultIdx = -1;
						int personalIdx = -1;
						int firstVisibleIdx = -1;
						for (int i = 0; i < cards.size(); i++) {
							com.google.gson.JsonObject c = cardByIndex(i);
							if (!isVisibleCard(c)) {
								continue;
							}
							if (firstVisibleIdx < 0) {
								firstVisibleIdx = i;
							}
							if (BankJson.boolValue(c, "is_default", false) && !isMerchantAccount(c)) {
								defaultIdx = i;
								break;
							}
							if (personalIdx < 0 && !isMerchantAccount(c)) {
								personalIdx = i;
							}
						}
						// Pick order is the first visible default personal card, then the first
						// visible personal card, then the first visible card of any kind,
						// including merchant accounts.
						selectedCardIndex = defaultIdx >= 0 ? defaultIdx : (personalIdx >= 0 ? personalIdx : firstVisibleIdx);
						// With no visible card, index 0 is kept anyway; selectedCard() still
						// returns null for it, so transactions fall back to the all-cards query.
						if (selectedCardIndex < 0) {
							selectedCardIndex = 0;
						}
						// The index is at least 0 here, so this always switches the history to the
						// selected card after a reselection.
						showAllCardTransactions = selectedCardIndex < 0;
					}
					// Selection must be settled first, because the transfer card and the
					// transaction query both read it.
					ensureTransferSelectedCard();
					loadSelectedCardTransactions();
					
					updateAllUi();
				}))
				.exceptionally(ex -> {
					Minecraft.getInstance().execute(() -> {
						cardsLoading = false;
						// The message is cleared before the check, so errors that
						// shouldShowApiError hides leave no stale text.
						cardsError = null;
						if (shouldShowApiError(ex)) {
							cardsError = BankErrorText.unwrapMessage(ex);
							setStatus(Component.literal(cardsError), 0xFFFF8B94);
						}
					});
					// Returning null completes the chain normally; the failure is fully handled
					// above.
					return null;
				});
	}

	private void loadSelectedCardTransactions() {
		var card = selectedCard();
		cardTransactionsLoading = true;
		cardTransactionsError = null;
		cardContextMenuOpen = false;
		cardsHistoryTargetScroll = 0.0;
		cardsHistoryVisualScroll = 0.0;
		cardsHistoryScrollbarDragging = false;
		cardsHistoryScrollbarGrabOffset = 0;
		java.util.concurrent.CompletableFuture<com.google.gson.JsonObject> future;
		// An invisible or missing selection also uses the all-cards query.
		if (showAllCardTransactions || card == null) {
			future = BankApiService.getTransactions(currentPlayerName(), "all", 9999);
		} else {
			int cardId = BankJson.intValue(card, "id", -1);
			// A card without a usable id gets an empty history and no request.
			if (cardId < 0) {
				cardTransactionsLoading = false;
				cardTransactionsData = new com.google.gson.JsonObject();
				
				return;
			}
			future = BankApiService.getTransactionsByCard(currentPlayerName(), cardId, 9999);
		}
		future
				.thenAccept(data -> Minecraft.getInstance().execute(() -> {
					cardTransactionsLoading = false;
					cardTransactionsData = data;
					markConnected();
					
				}))
				.exceptionally(ex -> {
					Minecraft.getInstance().execute(() -> {
						cardTransactionsLoading = false;
						cardTransactionsError = null;
						if (shouldShowApiError(ex)) {
							cardTransactionsError = BankErrorText.unwrapMessage(ex);
							setStatus(Component.literal(cardTransactionsError), 0xFFFF8B94);
						}
					});
					return null;
				});
	}

	private void loadLifeData() {
		if (lifeLoading) {
			return;
		}
		lifeLoading = true;
		lifeHistoryScroll = 0;
		lifeHistoryTargetScroll = 0;
		lifeHistoryVisualScroll = 0.0;
		lifeHistoryScrollbarDragging = false;
		lifeHistoryScrollbarGrabOffset = 0;
		lifeError = null;
		atmError = null;
		var templatesFuture = BankApiService.getTemplates(currentPlayerName())
				.exceptionally(ex -> {
					return new com.google.gson.JsonObject();
				});
		var subscriptionsFuture = BankApiService.getSubscriptions(currentPlayerName())
				.exceptionally(ex -> {
					return new com.google.gson.JsonObject();
				});
		// ATM lookup failures are carried as an "_error" marker so the combined load still completes.
		var atmFuture = BankApiService.getNearestAtm(currentX(), currentY(), currentZ(), currentDimensionKey())
				.exceptionally(ex -> {
					var error = new com.google.gson.JsonObject();
					error.addProperty("_error", BankErrorText.unwrapMessage(ex));
					return error;
				});
		// Only this future has no fallback, so a failed history request fails allOf and lands in
		// the exceptionally handler below, leaving the other results unapplied.
		var transactionsFuture = BankApiService.getTransactions(currentPlayerName(), "all", 160);
		java.util.concurrent.CompletableFuture.allOf(templatesFuture, subscriptionsFuture, atmFuture, transactionsFuture)
				.thenRun(() -> Minecraft.getInstance().execute(() -> {
					lifeLoading = false;
					// allOf has completed normally here, so every join returns at once without
					// blocking or throwing.
					templatesData = templatesFuture.join();
					subscriptionsData = subscriptionsFuture.join();
					lifeTransactionsData = transactionsFuture.join();
					atmData = atmFuture.join();
					if (atmData.has("_error")) {
						String error = atmData.get("_error").getAsString();
						// A message containing "404" is taken as no ATM nearby: no error is shown
						// and the ATM data is cleared.
						atmError = error.contains("404") ? null : error;
						atmData = new com.google.gson.JsonObject();
					}
					markConnected();
					
				}))
				.exceptionally(ex -> {
					Minecraft.getInstance().execute(() -> {
						lifeLoading = false;
						lifeError = null;
						if (shouldShowApiError(ex)) {
							lifeError = BankErrorText.unwrapMessage(ex);
							setStatus(Component.literal(lifeError), 0xFFFF8B94);
						}
					});
					return null;
				});
	}

	private void loadAdminUsers(boolean refreshUi) {
		if (adminLoading) {
			return;
		}
		adminLoading = true;
		adminError = null;
		BankApiService.adminUsers()
				.thenAccept(data -> Minecraft.getInstance().execute(() -> {
					adminLoading = false;
					adminUsersData = data;
					adminAvailable = isCurrentNickAdmin(data);
					// The admin target defaults to the player's own nick only when none was chosen
					// yet.
					if (selectedAdminNick.isBlank()) {
						selectedAdminNick = currentPlayerName();
						if (adminNickBox != null) {
							adminNickBox.setValue(selectedAdminNick);
						}
					}
					markConnected();
					if (refreshUi) {
						updateAllUi();
					} else {
						updateAllUi();
					}
					
				}))
				.exceptionally(ex -> {
					Minecraft.getInstance().execute(() -> {
						adminLoading = false;
						adminAvailable = false;
						adminError = null;
						if (shouldShowApiError(ex)) {
							adminError = BankErrorText.unwrapMessage(ex);
							setStatus(Component.literal(adminError), 0xFFFF8B94);
						}
					});
					return null;
				});
	}

	private void loadAdminHistory() {
		if (adminHistoryLoading) {
			return;
		}
		// A trimmed blank nick, or no input box, means the player's own history.
		String nick = historyNickBox == null ? currentPlayerName() : historyNickBox.getValue().trim();
		if (nick.isBlank()) {
			nick = currentPlayerName();
		}
		adminHistoryLoading = true;
		adminHistoryScroll = 0;
		adminHistoryTargetScroll = 0.0;
		adminHistoryVisualScroll = 0.0;
		adminHistoryScrollbarDragging = false;
		adminHistoryScrollbarGrabOffset = 0;
		adminHistoryError = null;
		// Preview, selected ids and the dialog refer to the previous nick's rows, so they are
		// dropped before the new history loads.
		rollbackPreviewData = new JsonObject();
		selectedHistoryIds.clear();
		rollbackDialogOpen = false;
		BankApiService.getTransactions(nick, "all", 9999)
				.thenAccept(data -> Minecraft.getInstance().execute(() -> {
					adminHistoryLoading = false;
					adminHistoryData = data;
					markConnected();
					
				}))
				.exceptionally(ex -> {
					Minecraft.getInstance().execute(() -> {
						adminHistoryLoading = false;
						adminHistoryError = null;
						if (shouldShowApiError(ex)) {
							adminHistoryError = BankErrorText.unwrapMessage(ex);
							setStatus(Component.literal(adminHistoryError), 0xFFFF8B94);
						}
					});
					return null;
				});
	}

	private JsonObject selectedCard() {
		var cards = items(cardsData);
		if (cards.isEmpty() || selectedCardIndex < 0 || selectedCardIndex >= cards.size()) {
			return null;
		}
		JsonObject card = cards.get(selectedCardIndex).getAsJsonObject();
		// A hidden card counts as no selection.
		return isVisibleCard(card) ? card : null;
	}

	/**
	 * A missing or non-array "items" yields a fresh empty array; adding to it does not change the
	 * data.
	 */
	private JsonArray items(JsonObject data) {
		if (data != null && data.has("items") && data.get("items").isJsonArray()) {
			return data.getAsJsonArray("items");
		}
		return new JsonArray();
	}

	private JsonArray adminOnlyItems(JsonObject data) {
		var out = new JsonArray();
		for (var element : items(data)) {
			var obj = element.getAsJsonObject();
			if (BankJson.string(obj, "role", "user").equalsIgnoreCase("admin")) {
				out.add(obj);
			}
		}
		return out;
	}

	

	private JsonArray sanctionsCases() {
		if (adminSanctionsData != null && adminSanctionsData.has("cases") && adminSanctionsData.get("cases").isJsonArray()) {
			return adminSanctionsData.getAsJsonArray("cases");
		}
		return new JsonArray();
	}

	// Parses comma-separated "id:count" entries; malformed entries are skipped.
	private List<com.google.gson.JsonObject> parseRollbackItems() {
		List<com.google.gson.JsonObject> items = new ArrayList<>();
		
		// Nothing is parsed unless taking items is switched on.
		if (!rollbackTakeItems || rollbackItemsBox == null) {
			return items;
		}
		
		String raw = rollbackItemsBox.getValue().trim();
		
		if (raw.isBlank()) {
			return items;
		}
		
		for (String token : raw.split(",")) {
			String piece = token.trim();
			
			if (piece.isBlank()) {
				continue;
			}
			
			// The last colon splits id from count, so namespaced ids keep their prefix:
			// "minecraft:stone:3, x:0, :5" yields one item, id "minecraft:stone" with count 3.
			int split = piece.lastIndexOf(':');
			// A colon at the first or last position leaves an empty id or count, so the entry is
			// skipped.
			if (split <= 0 || split >= piece.length() - 1) {
				continue;
			}
			
			String id = piece.substring(0, split).trim();
			String countRaw = piece.substring(split + 1).trim();
			
			try {
				int count = Integer.parseInt(countRaw);
				if (id.isBlank() || count <= 0) {
					continue;
				}
				
				com.google.gson.JsonObject item = new com.google.gson.JsonObject();
				item.addProperty("id", id);
				item.addProperty("count", count);
				items.add(item);
			} catch (NumberFormatException ignored) {
				continue;
			}
		}
		
		return items;
	}

	/**
	 * Rows chosen in the list take precedence over a typed id; the set keeps click order.
	 */
	private List<Integer> selectedHistoryIds() {
		if (!selectedHistoryIds.isEmpty()) {
			return new ArrayList<>(selectedHistoryIds);
		}
		int txId = parseHistoryTxId();
		// A negative parsed id means none was entered.
		if (txId < 0) {
			return List.of();
		}
		return List.of(txId);
	}

	private boolean isCurrentNickAdmin(JsonObject data) {
		for (var element : items(data)) {
			var user = element.getAsJsonObject();
			// Nicks match case-insensitively; the scan keeps going past a matching entry that
			// grants no admin access.
			if (!BankJson.string(user, "nick", "").equalsIgnoreCase(currentPlayerName())) {
				continue;
			}
			if (BankJson.string(user, "role", "user").equalsIgnoreCase("admin")) {
				return true;
			}
			if (user.has("rights") && user.get("rights").isJsonArray()) {
				for (var right : user.getAsJsonArray("rights")) {
					String value = right.getAsString();
					
					// Any one of these three rights opens the admin panel, even without the admin
					// role.
					if ("admin_panel".equalsIgnoreCase(value) || "manage_users".equalsIgnoreCase(value) || "manage_balance".equalsIgnoreCase(value)) {
						return true;
					}
				}
			}
		}
		return false;
	}

	private List<CategorySlice> collectSlices(JsonObject categories, long uncategorized) {
		var slices = new ArrayList<CategorySlice>();
		int i = 0;
		for (String key : categories.keySet()) {
			long value = categories.get(key).getAsLong();
			if (value > 0L) {
				// The colour index advances only for kept slices, so fallback colours cycle over
				// visible slices in key order; uncategorized is always appended last.
				slices.add(new CategorySlice(key, value, categoryColor(key, i++)));
			}
		}
		if (uncategorized > 0L) {
			slices.add(new CategorySlice("uncategorized", uncategorized, categoryColor("uncategorized", i)));
		}
		return slices;
	}

	private List<CategorySlice> collectSlicesFromTransactions(JsonArray txs) {
		var totals = new JsonObject();
		long uncategorized = 0L;
		for (var element : txs) {
			var tx = element.getAsJsonObject();
			if (isRolledBack(tx)) {
				continue;
			}
			double rawAmount = BankJson.doubleValue(tx, "amount", 0.0);
			if (!countsAsSpending(tx, rawAmount)) {
				continue;
			}
			double value = Math.abs(rawAmount);
			if (value <= 0.0) {
				continue;
			}
			String key = categoryKeyForTransaction(tx);
			if (key == null || key.isBlank()) {
				// Amounts are truncated per transaction: two uncategorized spends of 2.7 add 4,
				// not 5.
				uncategorized += (long) value;
				continue;
			}
			long current = BankJson.longValue(totals, key, 0L);
			totals.addProperty(key, current + value);
		}
		return collectSlices(totals, uncategorized);
	}

	/**
	 * Outgoing payment types count whatever their sign, incoming types never count, and any other
	 * type counts only when negative.
	 */
	private boolean countsAsSpending(JsonObject tx, double amount) {
		String type = BankJson.string(tx, "type", "").toLowerCase(java.util.Locale.ROOT);
		return switch (type) {
			case "transfer_out", "api_quick_payment", "shop_purchase" -> amount != 0.0;
			case "transfer_in", "deposit", "api_deposit", "api_withdraw", "admin_adjust" -> false;
			default -> amount < 0.0;
		};
	}

	private String categoryKeyForTransaction(JsonObject tx) {
		String explicit = BankJson.string(tx, "category", "");
		if (!explicit.isBlank()) {
			return explicit;
		}
		// The raw type is matched case-sensitively here, while countsAsSpending lowercases it
		// first.
		return switch (BankJson.string(tx, "type", "")) {
			case "transfer_out", "transfer_in" -> "transfers";
			case "deposit", "api_deposit" -> "deposits";
			case "api_quick_payment" -> "shopping";
			case "shop_purchase" -> "shop";
			default -> "uncategorized";
		};
	}

	private int categoryColor(String raw, int index) {
		String key = raw == null ? "" : raw.toLowerCase(java.util.Locale.ROOT);
		// Checks run in order, so a key with several keywords takes the first match;
		// "shop_transfer" gets the shop colour.
		if (key.contains("withdrawal") || key.contains("withdraw")) {
			return 0xFF4EA5FF;
		}
		if (key.contains("shop") || key.contains("purchase")) {
			return 0xFFE16464;
		}
		if (key.contains("transfer")) {
			return 0xFF52D0B0;
		}
		if (key.contains("market")) {
			return 0xFF4EA5FF;
		}
		if (key.contains("subscr")) {
			return 0xFFB27CFF;
		}
		if (key.contains("deposit") || key.contains("topup") || key.contains("income")) {
			return 0xFF4FCB8E;
		}
		if (key.contains("service") || key.contains("merchant") || key.contains("bill")) {
			return 0xFF4EA5FF;
		}
		if (key.contains("uncategor")) {
			return 0xFFF08E97;
		}
		// Keys without a keyword cycle through five colours: index 7 gives 7 % 5 = 2, the blue.
		return switch (index % 5) {
			case 0 -> 0xFFE16464;
			case 1 -> 0xFF52D0B0;
			case 2 -> 0xFF4EA5FF;
			case 3 -> 0xFFB27CFF;
			default -> 0xFFF08E97;
		};
	}

	private String categoryLabel(String raw) {
		String key = raw == null ? "" : raw.toLowerCase(java.util.Locale.ROOT);
		if (key.contains("withdrawal") || key.contains("withdraw")) {
			return localizedText("Вывод алмазов", "Withdraw diamonds");
		}
		// Transfer is checked before shop here, the reverse of categoryColor; keys matching
		// nothing are shown unchanged.
		if (key.contains("transfer")) {
			return Component.translatable("screen.carmona.bank.category.transfers").getString();
		}
		if (key.contains("shop") || key.contains("purchase") || key.contains("shopping")) {
			return localizedText("Магазины", "Shops");
		}
		if (key.contains("market")) {
			return localizedText("Маркетплейсы", "Marketplaces");
		}
		if (key.contains("deposit") || key.contains("topup") || key.contains("income")) {
			return Component.translatable("screen.carmona.bank.category.deposits").getString();
		}
		if (key.contains("service") || key.contains("merchant") || key.contains("bill")) {
			return Component.translatable("screen.carmona.bank.category.service").getString();
		}
		if (key.contains("subscr")) {
			return Component.translatable("screen.carmona.bank.category.subscriptions").getString();
		}
		if (key.contains("uncategor")) {
			return Component.translatable("screen.carmona.bank.category.uncategorized").getString();
		}
		return raw == null || raw.isBlank() ? Component.translatable("screen.carmona.bank.category.uncategorized").getString() : raw;
	}

	private String transactionLabel(JsonObject tx) {
		String when = BankJson.string(tx, "timestamp", "");
		String base = transactionDetailTitle(tx);
		String stamp = BankFormat.formatFullDateTime(when);
		// The date part is omitted when the timestamp cannot be formatted.
		return stamp.isBlank() ? base : base + " - " + stamp;
	}

	private String historyLine(JsonObject tx) {
		// A transaction without an id is shown as #0.
		return "#" + BankJson.intValue(tx, "id", 0) + "  " + compactTransactionLine(tx) + "  " + BankFormat.formatSignedMoney(BankJson.doubleValue(tx, "amount", 0.0));
	}

	private String compactTransactionLine(JsonObject tx) {
		String type = shortTypeLabel(tx);
		String stamp = BankFormat.formatShortDateTime(BankJson.string(tx, "timestamp", ""));
		return stamp.isBlank() ? type : type + " - " + stamp;
	}

	private String historyTypeLabel(JsonObject tx) {
		String type = shortTypeLabel(tx);
		String rawType = rawTransactionType(tx);
		String target = transactionCounterparty(tx);
		// The arrow shows direction: "->" toward the recipient, "<-" from the sender.
		if (!target.isBlank() && "transfer_out".equals(rawType)) {
			return type + " -> " + target;
		}
		if (!target.isBlank() && "transfer_in".equals(rawType)) {
			return type + " <- " + target;
		}
		return type;
	}

	/**
	 * Which empty list area a card context menu belongs to; NONE whenever the menu is reset.
	 */
	private enum CardContextArea {
		NONE,
		PERSONAL_EMPTY,
		MERCHANT_EMPTY
	}

	private record CategorySlice(String key, long value, int color) {
	}
}
