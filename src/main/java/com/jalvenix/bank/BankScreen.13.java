package com.jalvenix.bank;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * Home screen of the bank UI: keeps the latest home, cards, subscriptions and ATM JSON and drives
 * the assistant panel's thinking-then-answer cycle.
 */
public final class BankScreen extends Screen {
    private EditBox homeAssistantBox;
    /**
     * All data objects start empty rather than null, so every reader can run before the first
     * payload arrives.
     */
    private JsonObject homeData = new JsonObject();
    private JsonObject cardsData = new JsonObject();
    private JsonObject subscriptionsData = new JsonObject();
    private JsonObject atmData = new JsonObject();
    private boolean homeAssistantOpen;
    private boolean homeAssistantThinking;
    private long homeAssistantThinkingUntil;
    private long homeAssistantThinkingStartedAt;
    private int homeAssistantThinkingSeed;
    /**
     * The answer is built in full at submit time and held here while homeAssistantThinking is set.
     */
    private String homeAssistantPendingResponse = "";
    private String homeAssistantResponse = "";
    private String homeAssistantLastQuestion = "";

    /**
     * balanceTotal is null when no visible card reports a balance, which keeps "no data" apart
     * from a real zero.
     */
    private record HomeOverview(List<CategorySlice> slices, long totalSpent, int spendCount, Double balanceTotal, int cardsCount, int merchantAccountsCount, int subscriptionCount, String topCategory, long topAmount, int topPercent, boolean hasAtm, String atmName, String atmDistance) {
    }

    private record CategorySlice(String key, long value, int color) {
    }

    private HomeOverview buildHomeOverview() {
        JsonArray txItems = items(homeData);
        // Transactions take priority; the "categories" totals plus the "uncategorized" amount are
        // used only when the transaction list is empty.
        List<CategorySlice> slices = txItems.isEmpty()
                ? collectSlices(BankJson.object(homeData, "categories"), BankJson.longValue(homeData, "uncategorized", 0L))
                : collectSlicesFromTransactions(txItems);
        long totalSpent = 0L;
        for (CategorySlice slice : slices) {
            totalSpent += slice.value();
        }
        CategorySlice topSlice = topCategorySlice(slices);
        String topCategory = topSlice == null
                ? localizedText("без категории", "uncategorized")
                : categoryLabel(topSlice.key());
        long topAmount = topSlice == null ? 0L : topSlice.value();
        // Guarded against dividing by zero. For example, a top category of 333 out of 1000 gives
        // 33.3, which rounds to 33.
        int topPercent = totalSpent > 0L && topSlice != null
                ? (int) Math.round((topAmount * 100.0) / totalSpent)
                : 0;
        return new HomeOverview(
                slices,
                totalSpent,
                spendingTransactionsCount(txItems),
                totalVisibleCardsBalance(),
                cardViews(false).size(),
                cardViews(true).size(),
                items(subscriptionsData).size(),
                topCategory,
                topAmount,
                topPercent,
                hasAtmData(),
                BankJson.string(atmData, "name", "ATM"),
                BankFormat.formatDistance(BankJson.string(atmData, "distance", "0"))
        );
    }

    /**
     * Sorts a copy, so the caller's list is untouched. The sort is stable, so equal values keep
     * their input order. A negative limit makes subList throw.
     */
    private List<CategorySlice> topHomeSlices(List<CategorySlice> slices, int limit) {
        List<CategorySlice> ordered = new ArrayList<>(slices);
        ordered.sort(Comparator.comparingLong(CategorySlice::value).reversed());
        if (ordered.size() > limit) {
            return new ArrayList<>(ordered.subList(0, limit));
        }
        return ordered;
    }

    /**
     * Every element must be a JSON object, because getAsJsonObject throws otherwise. Rolled-back,
     * non-spending and zero-amount entries are not counted.
     */
    private int spendingTransactionsCount(JsonArray txItems) {
        int count = 0;
        for (JsonElement element : txItems) {
            JsonObject tx = element.getAsJsonObject();
            double amount = BankJson.doubleValue(tx, "amount", 0.0D);
            if (isRolledBack(tx) || !countsAsSpending(tx, amount)) {
                continue;
            }
            if (Math.abs(amount) > 0.0D) {
                count++;
            }
        }
        return count;
    }

    /**
     * Non-object entries and hidden cards are skipped. Merchant accounts are not excluded here.
     */
    private Double totalVisibleCardsBalance() {
        double total = 0.0D;
        boolean found = false;
        for (JsonElement element : items(cardsData)) {
            if (!element.isJsonObject()) {
                continue;
            }
            JsonObject card = element.getAsJsonObject();
            if (!isVisibleCard(card)) {
                continue;
            }
            Double balance = cardBalanceValue(card);
            if (balance != null) {
                total += balance;
                found = true;
            }
        }
        return found ? total : null;
    }

    // Balance of the visible personal card named "Тортовая", or the total of all visible cards otherwise.
    private Double tortovayaCardBalance() {
        for (JsonElement element : items(cardsData)) {
            if (!element.isJsonObject()) {
                continue;
            }
            JsonObject card = element.getAsJsonObject();
            if (!isVisibleCard(card) || isMerchantAccount(card)) {
                continue;
            }
            String name = stringAny(card, "card_name", "display_name", "name", "title");
            if (name != null && name.equalsIgnoreCase("Тортовая")) {
                Double balance = cardBalanceValue(card);
                if (balance != null) {
                    return balance;
                }
            }
        }
        // A matching card without a balance does not end the search. If nothing matches, the
        // fallback total includes visible merchant accounts.
        return totalVisibleCardsBalance();
    }

    /**
     * The comparison is strict, so on ties the first slice wins. An empty list returns null.
     */
    private CategorySlice topCategorySlice(List<CategorySlice> slices) {
        CategorySlice top = null;
        for (CategorySlice slice : slices) {
            if (top == null || slice.value() > top.value()) {
                top = slice;
            }
        }
        return top;
    }

    /**
     * The match ignores case and the first match wins. A missing key returns 0, which looks the
     * same as a zero total.
     */
    private long categoryTotal(List<CategorySlice> slices, String key) {
        for (CategorySlice slice : slices) {
            if (slice.key().equalsIgnoreCase(key)) {
                return slice.value();
            }
        }
        return 0L;
    }

    /**
     * The branches go from most to least data. Balance is checked for null, not for zero, so a
     * zero balance still gets a sentence.
     */
    private String homeOverviewLead(HomeOverview overview) {
        if (overview.balanceTotal() != null && overview.totalSpent() > 0L) {
            return localizedText(
                    "На картах и счетах сейчас " + narrativeMoney(overview.balanceTotal()) + ". За неделю ушло " + narrativeMoney(overview.totalSpent()) + ".",
                    "You currently have " + narrativeMoney(overview.balanceTotal()) + " across cards and accounts. This week you spent " + narrativeMoney(overview.totalSpent()) + "."
            );
        }
        if (overview.balanceTotal() != null) {
            return localizedText(
                    "На картах и счетах сейчас " + narrativeMoney(overview.balanceTotal()) + ". За неделю заметных трат пока не было.",
                    "You currently have " + narrativeMoney(overview.balanceTotal()) + " across cards and accounts. This week has almost no spending yet."
            );
        }
        if (overview.totalSpent() > 0L) {
            return localizedText(
                    "За неделю у вас " + countedPhrase(overview.spendCount(), "трата", "траты", "трат", "spend", "spends") + " на " + narrativeMoney(overview.totalSpent()) + ".",
                    "This week you made " + countedPhrase(overview.spendCount(), "трата", "траты", "трат", "spend", "spends") + " for " + narrativeMoney(overview.totalSpent()) + "."
            );
        }
        return localizedText(
                "На этой неделе трат почти нет, но я уже готов собрать обзор, как только появятся операции.",
                "There is almost no weekly spending yet, but I am ready to build the overview as soon as transactions appear."
        );
    }

    private List<String> homeOverviewLines(HomeOverview overview) {
        List<String> lines = new ArrayList<>();
        if (overview.topAmount() > 0L) {
            lines.add(localizedText(
                    "Больше всего ушло на " + overview.topCategory() + ": " + overview.topPercent() + "% всех трат.",
                    "The biggest category is " + overview.topCategory() + ": " + overview.topPercent() + "% of all spending."
            ));
        }
        // spendCount is 0 whenever the overview came from category totals, so this line is skipped
        // in that case even if totalSpent is positive.
        if (overview.spendCount() > 0) {
            // Always divides by a full seven days. For example, 7000 gives 1000 per day and 100
            // gives 14.
            long perDay = Math.round(overview.totalSpent() / 7.0D);
            lines.add(localizedText(
                    "Всего за неделю " + countedPhrase(overview.spendCount(), "трата", "траты", "трат", "spend", "spends") + ", это примерно " + narrativeMoney(perDay) + " в день.",
                    "You have " + countedPhrase(overview.spendCount(), "трата", "траты", "трат", "spend", "spends") + " this week, about " + narrativeMoney(perDay) + " per day."
            ));
        }
        if (overview.cardsCount() > 0 || overview.merchantAccountsCount() > 0) {
            String cardsText = countedPhrase(overview.cardsCount(), "карта", "карты", "карт", "card", "cards");
            String accountsText = countedPhrase(overview.merchantAccountsCount(), "счет магазина", "счета магазина", "счетов магазина", "merchant account", "merchant accounts");
            if (overview.cardsCount() > 0 && overview.merchantAccountsCount() > 0) {
                lines.add(localizedText(
                        "Сейчас активно " + cardsText + " и " + accountsText + ".",
                        "Right now you have " + cardsText + " and " + accountsText + " active."
                ));
            } else if (overview.cardsCount() > 0) {
                lines.add(localizedText(
                        "Сейчас активно " + cardsText + ".",
                        "Right now you have " + cardsText + " active."
                ));
            } else {
                lines.add(localizedText(
                        "Сейчас активно " + accountsText + ".",
                        "Right now you have " + accountsText + " active."
                ));
            }
        }
        // Makes sure the panel always shows at least one line.
        if (lines.isEmpty()) {
            lines.add(localizedText(
                    "Пока данных мало, но я уже могу ответить про баланс, траты, карты и переводы.",
                    "There is not much data yet, but I can already answer about balances, spending, cards, and transfers."
            ));
        }
        return lines;
    }

    private void toggleHomeAssistant() {
        homeAssistantOpen = !homeAssistantOpen;
        if (homeAssistantOpen && homeAssistantBox != null) {
            homeAssistantBox.setFocused(true);
        }
        updateAllUi();
    }

    private void submitHomeAssistantQuestion() {
        // Submitting again while thinking is ignored, so the pending answer cannot be replaced
        // mid-animation.
        if (homeAssistantThinking) {
            return;
        }
        HomeOverview overview = buildHomeOverview();
        String question = homeAssistantBox == null ? "" : homeAssistantBox.getValue().trim();
        // A blank input becomes a request for a general overview.
        if (question.isBlank()) {
            question = localizedText("Сделай общий обзор", "Give me a general overview");
        }
        homeAssistantLastQuestion = question;
        homeAssistantResponse = "";
        homeAssistantPendingResponse = generateHomeAssistantResponse(question, overview);
        long now = System.currentTimeMillis();
        homeAssistantThinking = true;
        homeAssistantThinkingStartedAt = now;
        // The thinking animation lasts 6000 ms from submit.
        homeAssistantThinkingUntil = now + 6000L;
        List<String> phrases = homeAssistantThinkingPhrases();
        // Locale.ROOT keeps lowercasing independent of the user's locale, so the same question
        // always starts on the same phrase. floorMod keeps a negative hashCode in range.
        homeAssistantThinkingSeed = phrases.isEmpty() ? 0 : Math.floorMod(question.toLowerCase(Locale.ROOT).hashCode(), phrases.size());
        if (homeAssistantBox != null) {
            // The question is already captured, so the box can be cleared.
            homeAssistantBox.setValue("");
            homeAssistantBox.setFocused(false);
        }
        updateAllUi();
    }

    private String currentHomeAssistantThinkingLine() {
        List<String> phrases = homeAssistantThinkingPhrases();
        if (phrases.isEmpty()) {
            return Component.translatable("screen.carmona.bank.home.ai.thinking").getString();
        }
        // Clamped to 0 in case the clock moves backwards after submit.
        long elapsed = Math.max(0L, System.currentTimeMillis() - homeAssistantThinkingStartedAt);
        // Switch to the next phrase once after three seconds; the dots cycle 1..3 every second.
        int phase = (int) Math.min(1L, elapsed / 3000L);
        int phraseIndex = Math.floorMod(homeAssistantThinkingSeed + phase, phrases.size());
        // For example, at 4500 ms the remainder is 1500, giving 2 dots, and the phase is 1, so the
        // phrase after the seed is shown.
        int dots = (int) Math.min(3L, 1L + ((elapsed % 3000L) / 1000L));
        return phrases.get(phraseIndex) + ".".repeat(Math.max(1, dots));
    }

    private List<String> homeAssistantThinkingPhrases() {
        return List.of(
                localizedText("проверяем вас на читы", "checking you for cheats"),
                localizedText("загрузка будет идти 10 лет пожизненно", "loading will take 10 years forever"),
                localizedText("нужно было в сплиф выиграть", "you should have won in spleef"),
                localizedText("Смотрю репосты Гоши в ТикТоке", "watching Gosha's TikTok reposts"),
                localizedText("Завариваю чай, принеси печенье!", "brewing tea, bring cookies!")
        );
    }

}
