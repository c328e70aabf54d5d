package com.jalvenix.bank;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * Bank screen: draws fixed informational panels, the support page with its contact choice, and the
 * admin page. Panels keep a 16px inner margin and sit 54px below the layout top.
 */
public final class BankScreen extends Screen {
	private AdminSection adminSection = AdminSection.BALANCE;
	private BankAction adminAction = BankAction.DEPOSIT;
	private SupportContact supportContact = SupportContact.GAME;
	/**
	 * Three states: null when the link status is not known, TRUE when linked, FALSE when not.
	 * Anything but TRUE shows the link instructions.
	 */
	private Boolean discordLinked = null;
	private String discordLinkedName = "";
	private boolean discordStatusLoading;
	private Button supportTelegramButton;
	private EditBox supportUserBox;
	private EditBox supportMessageBox;
	private EditBox targetBox;
	private EditBox amountBox;
	private EditBox noteBox;
	private boolean adminLoading;
	private String adminError;

	private record Layout(int left, int top, int width, int height, int sidebarWidth, int contentX, int contentWidth) {}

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

    private void drawLifeModulesPanel(net.minecraft.client.gui.GuiGraphicsExtractor guiGraphics, int x, int y, int w, int h) {
        drawPanel(guiGraphics, x, y, w, h, 0xAA09111F, 0xFF2D6BAA);
        drawPanelHeader(guiGraphics, x, y, w, localizedText("Популярные магазины", "Popular shops"));
        String[][] modules = {
            {"Масленичный", "1243"},
            {"Кайдзери", "876"},
            {"Палимпсест", "541"}
        };
        for (int i = 0; i < modules.length; i++) {
            // Row pitch 24 with 20px rows leaves a 4px gap between rows.
            int rowY = y + 32 + i * 24;
            // Stops before a row would come within 8px of the panel bottom. With y=0 and h=80, row
            // 0 ends at 52 (fits) and row 1 would end at 76, past 72, so only one row shows.
            if (rowY + 20 > y + h - 8) break;
            guiGraphics.fill(x + 10, rowY, x + w - 10, rowY + 20, 0x180F2340);
            guiGraphics.text(font, net.minecraft.network.chat.Component.literal((i + 1) + ". " + modules[i][0]), x + 14, rowY + 5, 0xFFF2F7FF, false);
            guiGraphics.text(font, net.minecraft.network.chat.Component.literal(modules[i][1] + " покуп."), x + w - 14 - font.width(modules[i][1] + " покуп."), rowY + 5, 0xFF9AB6D8, false);
        }
    }

    private void drawLifeBranchesPanel(net.minecraft.client.gui.GuiGraphicsExtractor guiGraphics, int x, int y, int w, int h) {
        drawPanel(guiGraphics, x, y, w, h, 0xAA09111F, 0xFF2D6BAA);
        drawPanelHeader(guiGraphics, x, y, w, localizedText("Отделения банка", "Bank branches"));
        String[][] branches = {
            {"Столяр", "45 76 33"},
            {"Углоталик", "ул. Свободы"},
            {"Угольник", "ул. Академическая"}
        };
        for (int i = 0; i < branches.length; i++) {
            int rowY = y + 32 + i * 24;
            if (rowY + 20 > y + h - 8) break;
            guiGraphics.fill(x + 10, rowY, x + w - 10, rowY + 20, 0x180F2340);
            guiGraphics.text(font, net.minecraft.network.chat.Component.literal((i + 1) + ". " + branches[i][0]), x + 14, rowY + 5, 0xFFF2F7FF, false);
            // Address is limited to half the panel width minus 16 so it does not run into the
            // branch name.
            String addr = trimText(branches[i][1], w / 2 - 16);
            // Shifted 16px further left to leave room for the "?" marker drawn at w - 18.
            guiGraphics.text(font, net.minecraft.network.chat.Component.literal(addr), x + w - 14 - font.width(addr) - 16, rowY + 5, 0xFF9AB6D8, false);
            guiGraphics.text(font, net.minecraft.network.chat.Component.literal("?"), x + w - 18, rowY + 5, 0xFF4B9EFF, false);
        }
    }

    private void drawLifeRatesPanel(net.minecraft.client.gui.GuiGraphicsExtractor guiGraphics, int x, int y, int w, int h) {
        drawPanel(guiGraphics, x, y, w, h, 0xAA09111F, 0xFF2D6BAA);
        drawPanelHeader(guiGraphics, x, y, w, localizedText("Курсы", "Rates"));
        String[][] rates = {
            {"Железо", "0,03 алм/шт", "5555AA"},
            {"Изумруд", "0,1 алм/шт", "1FB954"},
            {"Лезерит", "35 алм/шт", "FF5555"}
        };
        for (int i = 0; i < rates.length; i++) {
            // Taller rows (24px on a 28px pitch) make room for the circle and the underline at
            // rowY + 22.
            int rowY = y + 32 + i * 28;
            if (rowY + 24 > y + h - 8) break;
            guiGraphics.fill(x + 10, rowY, x + w - 10, rowY + 24, 0x180F2340);
            // The table holds 6-digit RGB only. Without the OR the alpha byte would be 0 and the
            // circle would be invisible.
            int color = Integer.parseInt(rates[i][2], 16) | 0xFF000000;
            drawSoftCircle(guiGraphics, x + 14, rowY + 5, 14, color, 0xFF2E6AA7);
            guiGraphics.text(font, net.minecraft.network.chat.Component.literal(rates[i][0]), x + 34, rowY + 8, 0xFFF2F7FF, false);
            String price = rates[i][1];
            guiGraphics.text(font, net.minecraft.network.chat.Component.literal(price), x + w - 14 - font.width(price), rowY + 8, 0xFF73D3FF, false);
            guiGraphics.fill(x + 14, rowY + 22, x + w - 14, rowY + 23, 0x223B80D9);
        }
    }

    private void drawLifeMarketPanel(net.minecraft.client.gui.GuiGraphicsExtractor guiGraphics, int x, int y, int w, int h) {
        drawPanel(guiGraphics, x, y, w, h, 0xAA09111F, 0xFF2D6BAA);
        drawPanelHeader(guiGraphics, x, y, w, localizedText("Нашли дешевле", "Cheaper elsewhere"));
        // Search column takes a quarter of the width and the list takes the rest after an 8px gap.
        // For w=400: searchW=100, listW=292, listX=x+108.
        int searchW = w * 25 / 100;
        int listW = w - searchW - 8;
        int listX = x + searchW + 8;
        guiGraphics.text(font, localizedComponent("Товар:", "Item:"), x + 10, y + 34, 0xFF9AB6D8, false);
        guiGraphics.fill(x + 10, y + 46, x + searchW - 4, y + 62, 0xCC0C1830);
        guiGraphics.text(font, localizedComponent("Лупа \u2315", "Search \u2315"), x + 14, y + 50, 0xFF73D3FF, false);
        guiGraphics.text(font, localizedComponent("Цена от:", "Price from:"), x + 10, y + 74, 0xFF9AB6D8, false);
        guiGraphics.fill(x + 10, y + 86, x + searchW / 2 - 4, y + 102, 0xCC0C1830);
        guiGraphics.text(font, net.minecraft.network.chat.Component.literal("0"), x + 14, y + 90, 0xFF9AB6D8, false);
        guiGraphics.text(font, localizedComponent("до:", "to:"), x + searchW / 2 + 4, y + 86, 0xFF9AB6D8, false);
        guiGraphics.fill(x + searchW / 2 + 4, y + 86, x + searchW - 4, y + 102, 0xCC0C1830);
        guiGraphics.text(font, net.minecraft.network.chat.Component.literal("5"), x + searchW / 2 + 8, y + 90, 0xFF9AB6D8, false);
        guiGraphics.fill(x + 10, y + 110, x + 16, y + 116, 0xFF4B9EFF);
        guiGraphics.text(font, localizedComponent("В наличии", "In stock"), x + 22, y + 110, 0xFFF2F7FF, false);
        String[][] items = {
            {"Порох", "2 алм"},
            {"Железо", "0,03 алм"},
            {"Алмаз", "1 алм"}
        };
        guiGraphics.text(font, localizedComponent("Результаты:", "Results:"), listX, y + 34, 0xFF9AB6D8, false);
        for (int i = 0; i < items.length; i++) {
            int rowY = y + 50 + i * 22;
            if (rowY + 18 > y + h - 8) break;
            guiGraphics.fill(listX, rowY, listX + listW, rowY + 18, 0x180F2340);
            guiGraphics.text(font, net.minecraft.network.chat.Component.literal((i + 1) + ". " + items[i][0]), listX + 6, rowY + 3, 0xFFF2F7FF, false);
            String price = items[i][1];
            guiGraphics.text(font, net.minecraft.network.chat.Component.literal(price), listX + listW - 10 - font.width(price), rowY + 3, 0xFF73D3FF, false);
            guiGraphics.text(font, net.minecraft.network.chat.Component.literal("?"), listX + listW - 8, rowY + 3, 0xFF4B9EFF, false);
        }
    }

    private void drawSupportPage(net.minecraft.client.gui.GuiGraphicsExtractor guiGraphics, Layout layout) {
        int x = layout.contentX();
        int y = layout.top() + 54;
        int width = layout.contentWidth();
        int height = layout.height() - 72;
        drawPanel(guiGraphics, x, y, width, height, 0xCC102244, 0xFF214B84);
        guiGraphics.text(font, Component.translatable("screen.carmona.bank.support.title"), x + 16, y + 12, 0xFFF2F7FF, false);
        drawWrapped(guiGraphics, Component.translatable("screen.carmona.bank.support.desc"), x + 16, y + 30, width - 32,
                0xFF9AB6D8, 2);

        // Excluding GAME and DISCORD leaves TELEGRAM, the only contact that gets a username label.
        if (supportContact != SupportContact.GAME && supportContact != SupportContact.DISCORD && supportUserBox != null) {
            guiGraphics.text(font, Component.translatable("screen.carmona.bank.support.username"),
                    supportUserBox.getX(), supportUserBox.getY() - 13, 0xFF73D3FF, false);
        }
        // The label follows the box's visibility, so it is hidden whenever the message box is
        // hidden.
        if (supportMessageBox != null && supportMessageBox.visible) {
            guiGraphics.text(font, Component.translatable("screen.carmona.bank.support.message"),
                    supportMessageBox.getX(), supportMessageBox.getY() - 13, 0xFF73D3FF, false);
        }
        drawDiscordLinkPanel(guiGraphics, layout);
        drawTelegramButtonTooltip(guiGraphics, layout);
    }

    private void drawDiscordLinkPanel(GuiGraphicsExtractor guiGraphics, Layout layout) {
        if (supportContact != SupportContact.DISCORD) {
            return;
        }
        int x = layout.contentX() + 16;
        int width = layout.contentWidth() - 32;
        // Works out to top + 170, i.e. 116px into the support panel, which itself starts at top +
        // 54.
        int y = layout.top() + 54 + 150 - 34;

        // Loading takes precedence over any known link status.
        if (discordStatusLoading) {
            drawPanel(guiGraphics, x, y, width, 26, 0xEE0B1730, 0xFF2D6BAA);
            guiGraphics.text(font, localizedComponent("Проверяем привязку Discord...", "Checking Discord link..."),
                    x + 10, y + 9, 0xFF7FCBFF, false);
            return;
        }

        // Boolean.TRUE.equals avoids unboxing a null status.
        if (Boolean.TRUE.equals(discordLinked)) {
            drawPanel(guiGraphics, x, y, width, 26, 0xEE0F3A2A, 0xFF4FCB8E);
            // A blank name shows only the "linked" text, with no trailing colon.
            String who = discordLinkedName.isBlank() ? "" : ": " + discordLinkedName;
            guiGraphics.text(font, Component.literal(localizedText("✓ Discord привязан", "✓ Discord linked") + who),
                    x + 10, y + 9, 0xFF7FE2B1, false);
            return;
        }

        drawPanel(guiGraphics, x, y, width, 70, 0xEE0B1730, 0xFF2D6BAA);
        guiGraphics.text(font, localizedComponent("Привяжите аккаунт: введите /link discord на сервере MakeABuilders",
                "Link your account: run /link discord on the MakeABuilders server"),
                x + 10, y + 8, 0xFFFFD37A, false);
        guiGraphics.text(font, localizedComponent(
                "Без привязки Discord нельзя выбрать как способ связи.",
                "Without a linked Discord you can't select it as a contact method."),
                x + 10, y + 24, 0xFFF2F7FF, false);
        guiGraphics.text(font, localizedComponent("Выберите «Игра», чтобы отправить тикет без Discord.",
                "Choose \"Game\" to send a ticket without Discord."),
                x + 10, y + 38, 0xFFF2F7FF, false);
        guiGraphics.text(font, localizedComponent(
                "Carmona-бот недоступен — тикеты через «Игра» идут администрации.",
                "The Carmona bot is unavailable — tickets via \"Game\" go to the admins."),
                x + 10, y + 54, 0xFF9AB6D8, false);
    }

    private void drawTelegramButtonTooltip(GuiGraphicsExtractor guiGraphics, Layout layout) {
        if (supportTelegramButton == null || !supportTelegramButton.isHovered()) {
            return;
        }
        String text = localizedText("Будет доступно в будущих версиях, следите за обновлениями!",
                "Coming in future versions, stay tuned for updates!");
        int textWidth = font.width(text);
        int pad = 8;
        int boxWidth = textWidth + pad * 2;
        int boxHeight = 20;
        // Starts under the button but is pulled left so its right edge stays 4px inside the
        // layout. With textWidth 200 the box is 216 wide.
        int boxX = Math.min(supportTelegramButton.getX(), layout.left() + layout.width() - boxWidth - 4);
        int boxY = supportTelegramButton.getY() + supportTelegramButton.getHeight() + 6;
        drawPanel(guiGraphics, boxX, boxY, boxWidth, boxHeight, 0xEE0B1730, 0xFF2D6BAA);
        guiGraphics.text(font, Component.literal(text), boxX + pad, boxY + 6, 0xFFFFD37A, false);
    }

    private void drawAdminPage(GuiGraphicsExtractor guiGraphics, Layout layout) {
        int x = layout.contentX();
        int y = layout.top() + 54;
        int width = layout.contentWidth();
        int height = layout.height() - 72;
        drawPanel(guiGraphics, x, y, width, height, 0xCC102244, 0xFF214B84);
        guiGraphics.text(font, Component.translatable("screen.carmona.bank.section.admin"), x + 16, y + 12, 0xFFF2F7FF,
                false);

        // Loading is checked before the error, and both return early, so no section is drawn while
        // either state is set.
        if (adminLoading) {
            drawWrapped(guiGraphics, Component.translatable("screen.carmona.bank.loading"), x + 16, y + 40,
                    width - 32, 0xFF9AB6D8, 2);
            return;
        }
        if (adminError != null) {
            drawWrapped(guiGraphics, Component.literal(adminError), x + 16, y + 40, width - 32, 0xFFFF8B94, 4);
            return;
        }

        switch (adminSection) {
            case BALANCE -> drawAdminBalanceSection(guiGraphics, x, y, width, height);
            case RIGHTS -> drawAdminRightsSection(guiGraphics, x, y, width, height);
            case HISTORY -> drawAdminHistorySection(guiGraphics, x, y, width, height);
            case BANK_MANAGEMENT -> drawAdminBankManagementSection(guiGraphics, x, y, width, height);
            // Any section without a branch here shows only the page title.
            default -> {
            }
        }
    }

    private void drawAdminBalanceSection(GuiGraphicsExtractor guiGraphics, int x, int y, int width, int height) {
        drawPanel(guiGraphics, x + 16, y + 40, width - 32, 200, 0xAA09111F, 0xFF2D6BAA);

        guiGraphics.text(font, Component.translatable("screen.carmona.bank.admin.operations"),
                x + 28, y + 52, 0xFFF2F7FF, false);
        if (targetBox != null) {
            guiGraphics.text(font, Component.translatable("screen.carmona.bank.admin.target"),
                    targetBox.getX() + 4, targetBox.getY() - 13, 0xFF73D3FF, false);
        }
        if (amountBox != null) {
            guiGraphics.text(font, Component.translatable("screen.carmona.bank.field.amount"),
                    amountBox.getX() + 4, amountBox.getY() - 13, 0xFF73D3FF, false);
        }
        if (noteBox != null) {
            guiGraphics.text(font, Component.translatable("screen.carmona.bank.field.note"),
                    noteBox.getX() + 4, noteBox.getY() - 13, 0xFF73D3FF, false);
        }

        // The current balance appears once a target is entered. The projection needs a parseable
        // amount as well.
        String targetNick = trimmedWidgetValue(targetBox);
        // Accepts a comma as the decimal separator, so "1,5" parses as 1.5.
        String amountRaw = trimmedWidgetValue(amountBox).replace(',', '.');
        if (!targetNick.isBlank()) {
            long currentBalance = getAdminTargetBalance(targetNick);
            String currentText = BankFormat.formatMoney(currentBalance);
            guiGraphics.text(font, Component.literal(
                    localizedText("Текущий баланс: ", "Current balance: ")
                            + currentText),
                    x + 28, y + 198, 0xFF73D3FF, false);
            // An empty or non-numeric amount throws here. Only the projection line is skipped; the
            // current balance stays visible.
            try {
                double amountVal = Double.parseDouble(amountRaw);
                // Rounds half up to whole units: 2.5 becomes 3 and -0.5 becomes 0. "NaN" parses
                // and rounds to 0.
                long scaledAmount = Math.round(amountVal);
                long projected = switch (adminAction) {
                    case DEPOSIT -> currentBalance + scaledAmount;
                    case WITHDRAW -> currentBalance - scaledAmount;
                    // ADJUST replaces the balance with the amount instead of adding to it.
                    case ADJUST -> scaledAmount;
                    default -> currentBalance;
                };
                String projectedText = BankFormat.formatMoney(projected);
                // A projection below zero, for example a withdrawal larger than the balance, is
                // drawn in red.
                int projectedColor = projected >= 0L ? 0xFF73D3FF : 0xFFFF8B94;
                guiGraphics.text(font, Component.literal(
                        localizedText("После операции: ", "After operation: ")
                                + projectedText),
                        x + 28, y + 213, projectedColor, false);
            } catch (NumberFormatException ignored) {
                // no projection while the amount is not a number
            }
        }
    }

}
