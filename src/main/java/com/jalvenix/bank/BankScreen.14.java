package com.jalvenix.bank;

import com.google.gson.JsonObject;
import java.util.List;
import java.util.Locale;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public final class BankScreen extends Screen {

    private BankPage page = BankPage.HOME;

    private AdminSection adminSection = AdminSection.BALANCE;
    private EditBox adminNickBox;
    private EditBox historyNickBox;
    private Button adminAtmDimensionButton;
    private int adminAtmDimensionIndex = 0;
    private boolean apiConnected;
    private boolean connectionProbeInFlight;
    private long nextConnectionProbeAt;
    private JsonObject lifeDetailTx;
    private JsonObject transactionDetailTx;
    private String adminBankError;
    private boolean homeAssistantOpen;
    private boolean homeAssistantThinking;
    private boolean transferCardMenuOpen;
    private boolean rollbackDialogOpen;
    private boolean cardContextMenuOpen;
    private CardContextArea cardContextArea = CardContextArea.NONE;
    private boolean cardCloseDialogOpen;
    private int cardCloseSourceIndex = -1;
    private int cardCloseTargetIndex = -1;
    private boolean adminUserMenuOpen;

    /**
     * balanceTotal is a boxed Double so it can be null, which the assistant reads as having no
     * cards or accounts to sum. Every other count and amount is zero when empty.
     */
    private record HomeOverview(
            List<CategorySlice> slices,
            long totalSpent,
            int spendCount,
            Double balanceTotal,
            int cardsCount,
            int merchantAccountsCount,
            int subscriptionCount,
            String topCategory,
            long topAmount,
            int topPercent,
            boolean hasAtm,
            String atmName,
            String atmDistance
    ) {
    }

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

    private enum CardContextArea {
        NONE,
        PERSONAL_EMPTY,
        MERCHANT_EMPTY
    }

    /**
     * Branches are checked in order and the first matching token wins. For example, "сколько на
     * счет" is answered as a balance question before the card/account branch that also matches
     * "счет". Reordering changes which answer overlapping questions get.
     */
    private String generateHomeAssistantResponse(String question, HomeOverview overview) {
        // Tokens are all lowercase, so the question is lowercased with Locale.ROOT to keep
        // matching independent of the JVM default locale.
        String normalized = question.toLowerCase(Locale.ROOT);
        // Tokens are word stems matched as substrings, so "деньг" also catches its inflected
        // forms.
        if (containsAnyToken(normalized, "баланс", "деньг", "алмаз", "сколько на счет")) {
            if (overview.balanceTotal() == null) {
                return localizedText(
                        "Я пока не вижу активных карт или счетов, поэтому баланс ещё не из чего собрать.",
                        "I do not see active cards or accounts yet, so there is no balance summary to show."
                );
            }

                return localizedText(
                    "Сейчас на картах и счетах около " + narrativeMoney(overview.balanceTotal())
                        + ". Из них активно " + countedPhrase(overview.cardsCount(), "карта", "карты", "карт", "card", "cards") + ".",
                    "You currently have about " + narrativeMoney(overview.balanceTotal())
                        + " across cards and accounts, with " + countedPhrase(overview.cardsCount(), "карта", "карты", "карт", "card", "cards") + " active."
            );
        }
        if (containsAnyToken(normalized, "трат", "недел", "потрат", "расход")) {
            if (overview.totalSpent() <= 0L) {
                return localizedText(
                        "За эту неделю трат почти не было. Как только операции появятся, я сразу соберу разбивку.",
                        "There is almost no spending this week yet. As soon as transactions appear, I will build the breakdown."
                );
            }

            // This is always an average over seven days, whatever the number of days with data.
            // For example, 100 spent gives 100 / 7 = 14.29, which is shown as 14 per day.
            long perDay = Math.round(overview.totalSpent() / 7.0D);
                return localizedText(
                    "За неделю у вас " + countedPhrase(overview.spendCount(), "трата", "траты", "трат", "spend", "spends")
                        + " на " + narrativeMoney(overview.totalSpent()) + ". Это примерно " + narrativeMoney(perDay) + " в день.",
                    "This week you have " + countedPhrase(overview.spendCount(), "трата", "траты", "трат", "spend", "spends")
                        + " for " + narrativeMoney(overview.totalSpent()) + ", about " + narrativeMoney(perDay) + " per day."
            );
        }
        if (containsAnyToken(normalized, "больше", "категор", "куда", "чаще")) {
            if (overview.topAmount() <= 0L) {
                return localizedText(
                        "Пока лидирующей категории нет, потому что за неделю ещё нет заметных трат.",
                        "There is no leading category yet because there is almost no weekly spending."
                );
            }
            return localizedText(
                    "Сильнее всего сейчас выделяется категория «" + overview.topCategory() + "»: " + narrativeMoney(overview.topAmount())
                            + ", это " + overview.topPercent() + "% всех недельных трат.",
                    "The strongest category right now is " + overview.topCategory() + ": " + narrativeMoney(overview.topAmount())
                            + ", which is " + overview.topPercent() + "% of the week."
            );
        }
        if (containsAnyToken(normalized, "перевод")) {
            long transfersTotal = categoryTotal(overview.slices(), "transfers");
            if (transfersTotal <= 0L) {
                return localizedText(
                        "На этой неделе заметных расходов на переводы пока нет.",
                        "There is no noticeable transfer spending this week yet."
                );
            }
            // The share is guarded against a non-positive total, since transfers can be positive
            // while totalSpent is not. For example, 30 out of 120 gives 25%.
            int percent = overview.totalSpent() <= 0L ? 0 : (int) Math.round((transfersTotal * 100.0D) / overview.totalSpent());
                return localizedText(
                    "На переводы ушло " + narrativeMoney(transfersTotal) + ". Это " + percent + "% недельных трат.",
                    "You spent " + narrativeMoney(transfersTotal) + " on transfers. That is " + percent + "% of weekly spending."
            );
        }
        if (containsAnyToken(normalized, "подпис")) {
            int count = overview.subscriptionCount();
            if (count <= 0) {
                return localizedText(
                        "Подписок пока нет, по крайней мере в загруженных данных я их не вижу.",
                        "There are no subscriptions in the loaded data yet."
                );
            }
            return localizedText(
                 "Сейчас я вижу " + countedPhrase(count, "подписка", "подписки", "подписок", "subscription", "subscriptions") + ".",
                 "I can currently see " + countedPhrase(count, "подписка", "подписки", "подписок", "subscription", "subscriptions") + "."
            );
        }
        if (containsAnyToken(normalized, "банкомат", "atm")) {
            if (!overview.hasAtm()) {
                return localizedText(
                        "Ближайший банкомат пока не найден. Проверьте координаты или попробуйте позже.",
                        "I cannot see a nearby ATM yet. Check your position or try again later."
                );
            }
            return localizedText(
                    "Ближайший банкомат: " + overview.atmName() + ", примерно " + overview.atmDistance() + " от вас.",
                    "The nearest ATM is " + overview.atmName() + ", about " + overview.atmDistance() + " away."
            );
        }
        if (containsAnyToken(normalized, "карта", "счет", "счёт")) {
            // The empty answer is given only when both counts are zero. Otherwise both counts are
            // spoken, even if one of them is 0.
            if (overview.cardsCount() <= 0 && overview.merchantAccountsCount() <= 0) {
                return localizedText(
                        "Активных карт и счетов пока нет. Их можно открыть в разделе «Карты».",
                        "There are no active cards or accounts yet. You can open them in the Cards section."
                );
            }
                return localizedText(
                    "Сейчас у вас " + countedPhrase(overview.cardsCount(), "карта", "карты", "карт", "card", "cards")
                        + " и " + countedPhrase(overview.merchantAccountsCount(), "счет магазина", "счета магазина", "счетов магазина", "merchant account", "merchant accounts") + ".",
                    "You currently have " + countedPhrase(overview.cardsCount(), "карта", "карты", "карт", "card", "cards")
                        + " and " + countedPhrase(overview.merchantAccountsCount(), "счет магазина", "счета магазина", "счетов магазина", "merchant account", "merchant accounts") + "."
            );
        }
        return defaultHomeAssistantResponse(overview);
    }

    /**
     * Fallback priority: the weekly summary needs both spending and a top category, then the
     * balance, then a list of the topics the assistant can answer.
     */
    private String defaultHomeAssistantResponse(HomeOverview overview) {
        if (overview.totalSpent() > 0L && overview.topAmount() > 0L) {
            return localizedText(
                    "Если смотреть на неделю целиком, у вас " + countedPhrase(overview.spendCount(), "трата", "траты", "трат", "spend", "spends")
                            + ", а лидирует категория «" + overview.topCategory() + "».",
                    "Looking at the whole week, you have " + countedPhrase(overview.spendCount(), "трата", "траты", "трат", "spend", "spends")
                            + ", and the leading category is " + overview.topCategory() + "."
            );
        }
        if (overview.balanceTotal() != null) {
            return localizedText(
                    "Я уже могу подсказать по балансу: на картах и счетах сейчас около " + narrativeMoney(overview.balanceTotal()) + ".",
                    "I can already help with balance: there is about " + narrativeMoney(overview.balanceTotal()) + " across cards and accounts."
            );
        }
        return localizedText(
                "Я могу ответить про баланс, недельные траты, переводы, карты и ближайший банкомат.",
                "I can answer about balance, weekly spending, transfers, cards, and the nearest ATM."
        );
    }

    /**
     * This is a plain, case-sensitive substring test, so callers must lowercase the text first.
     */
    private boolean containsAnyToken(String text, String... needles) {
        for (String needle : needles) {
            if (text.contains(needle)) {
                return true;
            }
        }
        return false;
    }

    private String narrativeMoney(double scaledAmount) {
        long rounded = roundedDiamondAmount(scaledAmount);
        return countedPhrase(rounded, "алмаз", "алмаза", "алмазов", "diamond", "diamonds");
    }

    /**
     * The sign is dropped, so negative amounts are spoken as positive. For example, -12.6 becomes
     * 13 diamonds.
     */
    private long roundedDiamondAmount(double scaledAmount) {
        double amount = Math.abs(scaledAmount);
        return Math.max(0L, Math.round(amount));
    }

    private String countedPhrase(long count, String ruOne, String ruFew, String ruMany, String enOne, String enMany) {
        return count + " " + countedWord(count, ruOne, ruFew, ruMany, enOne, enMany);
    }

    // Russian plural forms follow the usual 1 / 2-4 / 5+ rule, with 11-14 always taking the "many" form.
    private String countedWord(long count, String ruOne, String ruFew, String ruMany, String enOne, String enMany) {
        // Before the screen is attached to the client, minecraft or its options can be null, and
        // English forms are used.
        if (minecraft != null && minecraft.options != null) {
            String code = minecraft.options.languageCode;
            if (code != null && code.toLowerCase(Locale.ROOT).startsWith("ru")) {
                // Absolute values give negatives the same form as positives. For example, 21 takes
                // the "one" form, and 112 and 5 take the "many" form.
                long mod100 = Math.abs(count) % 100L;
                long mod10 = Math.abs(count) % 10L;
                if (mod100 >= 11L && mod100 <= 14L) {
                    return ruMany;
                }
                if (mod10 == 1L) {
                    return ruOne;
                }
                if (mod10 >= 2L && mod10 <= 4L) {
                    return ruFew;
                }
                return ruMany;
            }
        }
        // English uses the singular only for exactly 1 or -1, so 0 takes the plural form.
        return Math.abs(count) == 1L ? enOne : enMany;
    }

    /**
     * Dialogs, menus and detail views belong to the page they were opened on. All of them are
     * reset so nothing carries over to the new page.
     */
    private void switchPage(BankPage targetPage) {
        page = targetPage;
        lifeDetailTx = null;
        transactionDetailTx = null;
        rollbackDialogOpen = false;
        homeAssistantOpen = false;
        homeAssistantThinking = false;
        cardContextMenuOpen = false;
        cardContextArea = CardContextArea.NONE;
        transferCardMenuOpen = false;
        cardCloseDialogOpen = false;
        // -1 means no card is selected for the close dialog.
        cardCloseSourceIndex = -1;
        cardCloseTargetIndex = -1;
        adminUserMenuOpen = false;
        // Without a connection, no page data is requested. A new probe starts only if none is
        // already running and the retry time in nextConnectionProbeAt has passed. The UI is still
        // refreshed so the offline state is shown.
        if (!apiConnected) {
            if (!connectionProbeInFlight && System.currentTimeMillis() >= nextConnectionProbeAt) {
                probeConnection();
            }
            updateAllUi();
            return;
        }

        // Page data is requested before the UI refresh, so the refresh already sees whatever the
        // load set.
        loadCurrentPageData();
        updateAllUi();
    }

    private void switchAdminSection(AdminSection section) {
        adminSection = section;
        // Errors from a previous admin section must not show in the new one.
        adminBankError = null;
        cardContextMenuOpen = false;
        adminUserMenuOpen = false;
        // A nick is only prefilled when the box is blank, so a value the user typed survives
        // switching sections.
        if (section == AdminSection.HISTORY && historyNickBox != null && historyNickBox.getValue().isBlank()) {
            historyNickBox.setValue(currentPlayerName());
        }
        if (section == AdminSection.RIGHTS && adminNickBox != null && adminNickBox.getValue().isBlank()) {
            // The rights target is reloaded only together with the prefill. An existing nick keeps
            // its already loaded target.
            adminNickBox.setValue(selectedRightsNick());
            loadRightsTarget();
        }
        if (section == AdminSection.BANK_MANAGEMENT && adminAtmDimensionButton != null) {
            // The button label is rebuilt from adminAtmDimensionIndex so it matches the stored
            // index when the section is shown again.
            adminAtmDimensionButton.setMessage(Component.literal(dimensionLabel(adminAtmDimensionIndex)));
        }
        updateAllUi();
    }

}
