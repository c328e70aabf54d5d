package com.jalvenix.bank;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import java.util.List;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;

import org.lwjgl.glfw.GLFW;

public final class BankScreen extends Screen {
    private BankPage page = BankPage.HOME;
    private AdminSection adminSection = AdminSection.BALANCE;

    private Button lifeButton; // hovered to show the LIFE tooltip

    // scroll state for various lists
    private double cardsHistoryTargetScroll = 0.0;
    private int lifeHistoryScroll = 0;
    private int lifeHistoryTargetScroll = 0;
    private double friendsScrollTarget = 0.0;
    private double adminHistoryTargetScroll = 0.0;
    private int adminUsersScroll = 0;

    private JsonObject homeData = new JsonObject();
    private JsonObject cardsData = new JsonObject();
    private JsonObject lifeTransactionsData = new JsonObject();
    private JsonObject adminUsersData = new JsonObject();
    private JsonObject adminHistoryData = new JsonObject();
    /**
     * A non-null value means the detail dialog for that transaction is open. Escape and the wheel
     * both check it.
     */
    private JsonObject lifeDetailTx = null;
    private JsonObject transactionDetailTx = null;
    private boolean homeAssistantOpen;
    private boolean transferCardMenuOpen;
    private boolean rollbackDialogOpen;
    private boolean cardContextMenuOpen;
    private boolean cardCloseDialogOpen;
    private boolean adminUserMenuOpen;

    private record UiViewport(double scale, double left, double top, int width, int height) {
    }

    private record Layout(int left, int top, int width, int height, int sidebarWidth, int contentX, int contentWidth) {
    }

    private record PaneBounds(int x, int y, int width, int height) {
    }

    private record CardsPageLayout(PaneBounds cardsPane, PaneBounds accountsPane, PaneBounds historyPane, PaneBounds actionsPane) {
    }

    private record TransferPageLayout(PaneBounds friendsPane, PaneBounds formPane) {
    }

    /**
     * One row of the cards history list. The height is stored per entry because rows are not all
     * the same size.
     */
    private record CardsHistoryEntry(boolean header, String label, double total, JsonObject tx, int height) {
    }
    private boolean shopPurchaseDialogOpen;
    private String shopPurchaseQtyInput = "";
    private String shopPurchaseStacksInput = "";
    private int shopPurchaseQtyActiveField = 0; // 0=none, 1=qty, 2=stacks

    private boolean merchantRenameMode = false;
    private String merchantRenameInput = "";

    private boolean withdrawDiamondsMode = false;
    /**
     * Each bar prompt has its own buffer. charTyped fills whichever mode is active, checking
     * transfer-to-card first, then withdraw.
     */
    private final NumericInputBuffer withdrawDiamondsInput = new NumericInputBuffer(true, 10);

    private boolean transferToPersonalMode = false;
    private final NumericInputBuffer transferToPersonalInput = new NumericInputBuffer(true, 10);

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

    /**
     * True once the current page's data holds an "items" entry. CARDS and TRANSFER share
     * cardsData, and SUPPORT never reports initial data.
     */
    private boolean hasInitialPageData() {
        return switch (page) {
            case HOME -> homeData != null && homeData.has("items");
            case CARDS, TRANSFER -> cardsData != null && cardsData.has("items");
            case LIFE -> lifeTransactionsData != null && lifeTransactionsData.has("items");
            case ADMIN -> adminUsersData != null && adminUsersData.has("items");
            default -> false;
        };
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor guiGraphics, int mouseX, int mouseY, float partialTick) {
        UiViewport viewport = viewport();
        // Mouse coordinates arrive in screen pixels, but everything below is drawn under a pose
        // scaled by viewport.scale(). Converting here lets hover tests, including those in
        // super.extractRenderState, work in the same UI space as the drawing.
        int uiMouseX = (int) Math.round(toUiX(mouseX));
        int uiMouseY = (int) Math.round(toUiY(mouseY));

        Layout layout = layout();

        if (!shopPurchaseDialogOpen) {
            guiGraphics.fillGradient(0, 0, width, height, 0xE3071220, 0xF0020810);
        }

        guiGraphics.pose().pushMatrix();
        guiGraphics.pose().scale((float) viewport.scale(), (float) viewport.scale());
        // The shop purchase dialog takes over the whole screen, so neither the page nor the
        // background gradient is drawn. The matrix must be popped before the early return, or push
        // and pop fall out of balance.
        if (shopPurchaseDialogOpen) {
            drawShopPurchaseDialog(guiGraphics, layout);
            guiGraphics.pose().popMatrix();
            return;
        }
        // A translucent 4-pixel border drawn behind the panel as a shadow.
        guiGraphics.fill(layout.left - 4, layout.top - 4, layout.left + layout.width + 4, layout.top + layout.height + 4,
                0x66000000);
        drawPanel(guiGraphics, layout.left, layout.top, layout.width, layout.height, 0xEE0B1730, 0xFF2D6BAA);
        // The header band covers the top 57 pixels inside the panel's 1-pixel border.
        guiGraphics.fillGradient(layout.left + 1, layout.top + 1, layout.left + layout.width - 1, layout.top + 58, 0xFF12335E,
                0xFF0D203E);

        drawSidebar(guiGraphics, layout);
        drawWelcomeCard(guiGraphics, layout);

        switch (page) {
            case HOME -> drawHomePage(guiGraphics, layout);
            case CARDS -> drawCardsPage(guiGraphics, layout);
            case TRANSFER -> drawTransferPage(guiGraphics, layout);
            case LIFE -> drawLifePage(guiGraphics, layout);
            case SUPPORT -> drawSupportPage(guiGraphics, layout);
            case ADMIN -> drawAdminPage(guiGraphics, layout);
        }

        // Widgets are drawn after the page content and before the menus and dialogs, so those
        // overlays cover the buttons. Overlays drawn later sit on top of earlier ones, and the
        // tooltip is drawn last.
        super.extractRenderState(guiGraphics, uiMouseX, uiMouseY, partialTick);
        if (transferCardMenuOpen) {
            drawTransferCardMenu(guiGraphics, layout);
        }
        if (page == BankPage.TRANSFER) {
            TransferPageLayout transferLayout = transferPageLayout(layout);
            drawTransferSuggestions(guiGraphics, transferLayout.formPane());
        }
        if (cardContextMenuOpen) {
            drawCardContextMenu(guiGraphics, layout);
        }
        if (adminUserMenuOpen) {
            drawAdminUserContextMenu(guiGraphics, layout);
        }

        // Render transaction detail popup when open
        if (lifeDetailTx != null) {
            drawLifeTransactionDialog(guiGraphics, layout);
        }
        if (transactionDetailTx != null) {
            drawTransactionDetailDialog(guiGraphics, layout);
        }
        if (rollbackDialogOpen) {
            drawRollbackDialog(guiGraphics, layout);
        }
        if (cardCloseDialogOpen) {
            drawCardCloseDialog(guiGraphics, layout);
        }

        drawStatusBar(guiGraphics, layout.left + 12, layout.top + 12, layout.width - 24, 0);

        // Merchant rename input overlay bar
        if (merchantRenameMode) {
            // The trailing "_" acts as a caret. The bar is the text width plus 8 pixels of padding
            // on each side, centred horizontally and 30 pixels above the panel bottom. Only one of
            // the three bars is expected to show at a time; if several modes were on, they would
            // overlap in the same spot.
            String prompt = localizedText("Новое имя: ", "New name: ") + merchantRenameInput + "_";
            int promptW = font.width(prompt) + 16;
            int promptX = layout.left + (layout.width - promptW) / 2;
            int promptY = layout.top + layout.height - 30;
            drawPanel(guiGraphics, promptX, promptY, promptW, 24, 0xEE132742, 0xFF2D6BAA);
            guiGraphics.text(font, Component.literal(prompt), promptX + 8, promptY + 7, 0xFFF2F7FF, false);
        }
        if (withdrawDiamondsMode) {
            String prompt = localizedText("Вывод алмазов: ", "Withdraw diamonds: ") + withdrawDiamondsInput.value() + "_";
            int promptW = font.width(prompt) + 16;
            int promptX = layout.left + (layout.width - promptW) / 2;
            int promptY = layout.top + layout.height - 30;
            drawPanel(guiGraphics, promptX, promptY, promptW, 24, 0xEE132742, 0xFF2D6BAA);
            guiGraphics.text(font, Component.literal(prompt), promptX + 8, promptY + 7, 0xFFF2F7FF, false);
        }
        if (transferToPersonalMode) {
            String prompt = localizedText("Перевод на карту: ", "Transfer to card: ") + transferToPersonalInput.value() + "_";
            int promptW = font.width(prompt) + 16;
            int promptX = layout.left + (layout.width - promptW) / 2;
            int promptY = layout.top + layout.height - 30;
            drawPanel(guiGraphics, promptX, promptY, promptW, 24, 0xEE132742, 0xFF2D6BAA);
            guiGraphics.text(font, Component.literal(prompt), promptX + 8, promptY + 7, 0xFFF2F7FF, false);
        }

        // Show a small tooltip while the LIFE button is hovered
        drawLifeButtonTooltip(guiGraphics, layout);
        guiGraphics.pose().popMatrix();
    }

    private void drawLifeButtonTooltip(GuiGraphicsExtractor guiGraphics, Layout layout) {
        if (lifeButton != null && lifeButton.isHovered()) {
            String text = localizedText("Будет доступно в будущих версиях, следите за обновлениями!", "Coming in future versions, stay tuned for updates!");
            int textWidth = font.width(text);
            int pad = 8;
            int boxWidth = textWidth + pad * 2;
            int boxHeight = 20;
            // The right edge is kept 4 pixels inside the panel. With the panel's right edge at 500
            // and a 200-wide box, x is at most 296. Text wider than the panel can push the box
            // past the left edge.
            int boxX = Math.min(lifeButton.getX(), layout.left + layout.width - boxWidth - 4);
            int boxY = lifeButton.getY() + lifeButton.getHeight() + 6;
            drawPanel(guiGraphics, boxX, boxY, boxWidth, boxHeight, 0xEE0B1730, 0xFF2D6BAA);
            guiGraphics.text(font, Component.literal(text), boxX + pad, boxY + 6, 0xFFFFD37A, false);
        }
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        // Enter on these two pages is handled before the rename, withdraw and transfer-to-card
        // modes below. On the transfer page Enter always submits the transfer, even while one of
        // those modes is active.
        if (page == BankPage.HOME && homeAssistantOpen && (event.input() == 257 || event.input() == 335)) {
            submitHomeAssistantQuestion();
            return true;
        }
        if (page == BankPage.TRANSFER && (event.input() == 257 || event.input() == 335)) {
            submitTransfer();
            return true;
        }

        // Handle space for merchant rename input
        if (merchantRenameMode) {
            int keyCode = event.input();
            // Space is appended here explicitly, not through the key-name lookup further down. It
            // is checked before Escape, and the 32-character cap matches the one below.
            if (keyCode == 32 && merchantRenameInput.length() < 32) { // Space key
                merchantRenameInput = merchantRenameInput + " ";
                return true;
            }
        }

        // Escape closes one layer per press, in this order. The screen itself closes only when no
        // menu, dialog or input mode is left open.
        if (event.input() == 256) {
            if (transferCardMenuOpen) {
                transferCardMenuOpen = false;
                return true;
            }
            if (cardContextMenuOpen) {
                cardContextMenuOpen = false;
                return true;
            }
            if (homeAssistantOpen) {
                homeAssistantOpen = false;
                updateAllUi();
                return true;
            }
            if (lifeDetailTx != null) {
                lifeDetailTx = null;
                return true;
            }
            if (transactionDetailTx != null) {
                transactionDetailTx = null;
                return true;
            }
            if (rollbackDialogOpen) {
                closeRollbackDialog();
                return true;
            }
            if (cardCloseDialogOpen) {
                closeCardCloseDialog();
                return true;
            }
            if (shopPurchaseDialogOpen) {
                closeShopDialog();
                return true;
            }
            if (merchantRenameMode) {
                merchantRenameMode = false;
                setStatus(localizedComponent("Переименование отменено", "Rename cancelled"), 0xFF7FCBFF);
                return true;
            }
            if (withdrawDiamondsMode) {
                withdrawDiamondsMode = false;
                setStatus(localizedComponent("Вывод отменён", "Withdrawal cancelled"), 0xFF7FCBFF);
                return true;
            }
            if (transferToPersonalMode) {
                transferToPersonalMode = false;
                setStatus(localizedComponent("Перевод отменён", "Transfer cancelled"), 0xFF7FCBFF);
                return true;
            }
            onClose();
            return true;
        }
        if (merchantRenameMode) {
            int keyCode = event.input();
            if (keyCode == 259) { // Backspace
                if (!merchantRenameInput.isEmpty()) {
                    merchantRenameInput = merchantRenameInput.substring(0, merchantRenameInput.length() - 1);
                }
                return true;
            }
            if (keyCode == 257 || keyCode == 335) { // Enter
                applyMerchantRename();
                return true;
            }
            // Capture typed characters
            String charName = GLFW.glfwGetKeyName(keyCode, 0);
            if (charName != null && !charName.isEmpty() && merchantRenameInput.length() < 32) {
                merchantRenameInput = merchantRenameInput + charName;
            }
            return true;
        }
        if (withdrawDiamondsMode) {
            int keyCode = event.input();
            if (keyCode == 259) { // Backspace
                withdrawDiamondsInput.backspace();
                return true;
            }
            if (keyCode == 257 || keyCode == 335) { // Enter
                applyWithdrawDiamonds();
                return true;
            }
            // Digits and separators for this field arrive through charTyped. Returning true here
            // keeps other keys away from the page widgets while the mode is active.
            return true; // block other keys
        }
        if (transferToPersonalMode) {
            int keyCode = event.input();
            if (keyCode == 259) { // Backspace
                transferToPersonalInput.backspace();
                return true;
            }
            if (keyCode == 257 || keyCode == 335) { // Enter
                applyTransferToPersonal();
                return true;
            }
            return true; // block other keys
        }
        if (shopPurchaseDialogOpen && shopPurchaseQtyActiveField > 0) {
            int keyCode = event.input();
            if (keyCode == 259) { // Backspace
                if (shopPurchaseQtyActiveField == 1 && !shopPurchaseQtyInput.isEmpty()) {
                    shopPurchaseQtyInput = shopPurchaseQtyInput.substring(0, shopPurchaseQtyInput.length() - 1);
                } else if (shopPurchaseQtyActiveField == 2 && !shopPurchaseStacksInput.isEmpty()) {
                    shopPurchaseStacksInput = shopPurchaseStacksInput.substring(0, shopPurchaseStacksInput.length() - 1);
                }
                return true;
            }
            if (keyCode == 257 || keyCode == 335) { // Enter
                applyShopInput();
                // Enter applies both shop fields and then leaves neither field active, so later
                // keys reach the normal handlers again.
                shopPurchaseQtyActiveField = 0;
                return true;
            }
            return true; // block other keys
        }
        return super.keyPressed(event);
    }

    @Override
    public boolean charTyped(CharacterEvent event) {
        int codePoint = event.codepoint();
        char ch = (char) codePoint;
        // Only digits and '.' or ',' are intercepted; every other character falls through to the
        // default handling. A focused NumericEditBox also gets the default handling, so it edits
        // its own text.
        boolean isDigit = ch >= '0' && ch <= '9';
        boolean isSeparator = ch == '.' || ch == ',';
        if (!isDigit && !isSeparator) {
            return super.charTyped(event);
        }
        if (getFocused() instanceof NumericEditBox) {
            return super.charTyped(event);
        }
        // The separator is normalised to "." only for the shop fields, and those fields accept
        // digits only. The numeric buffers receive the raw character instead.
        String token = isSeparator ? "." : String.valueOf(ch);
        if (transferToPersonalMode) {
            transferToPersonalInput.append(ch);
            return true;
        }
        if (withdrawDiamondsMode) {
            withdrawDiamondsInput.append(ch);
            return true;
        }
        // Shop fields hold at most 6 digits. A separator is swallowed without being added.
        if (shopPurchaseDialogOpen && shopPurchaseQtyActiveField > 0) {
            if (isDigit) {
                if (shopPurchaseQtyActiveField == 1 && shopPurchaseQtyInput.length() < 6) {
                    shopPurchaseQtyInput = shopPurchaseQtyInput + token;
                } else if (shopPurchaseQtyActiveField == 2 && shopPurchaseStacksInput.length() < 6) {
                    shopPurchaseStacksInput = shopPurchaseStacksInput + token;
                }
            }
            return true;
        }
        return super.charTyped(event);
    }

    @Override
    public boolean isPauseScreen() {
        // Returning false keeps a single-player game running while the bank screen is open.
        return false;
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        // The wheel position is converted to UI space, like the mouse in rendering, before any hit
        // test. The converted values are also what super receives.
        mouseX = toUiX(mouseX);
        mouseY = toUiY(mouseY);
        // While any menu, dialog or detail popup is open, the wheel is consumed so the list
        // underneath does not scroll.
        if (shopPurchaseDialogOpen) {
            return true;
        }
        if (transferCardMenuOpen) {
            return true;
        }
        if (cardContextMenuOpen) {
            return true;
        }
        if (adminUserMenuOpen) {
            return true;
        }
        if (lifeDetailTx != null) {
            return true;
        }
        if (transactionDetailTx != null) {
            return true;
        }
        if (rollbackDialogOpen) {
            return true;
        }
        if (cardCloseDialogOpen) {
            return true;
        }
        if (page == BankPage.CARDS) {
            Layout layout = layout();
            CardsPageLayout cardsLayout = cardsPageLayout(layout);
            if (handleCardSectionWheel(mouseX, mouseY, scrollY, cardsLayout.cardsPane(), cardViews(false), false)) {
                return true;
            }
            if (handleCardSectionWheel(mouseX, mouseY, scrollY, cardsLayout.accountsPane(), cardViews(true), true)) {
                return true;
            }
            PaneBounds historyOuterPane = cardsPageLayout(layout).historyPane();
            PaneBounds historyPane = cardsHistoryListBounds(historyOuterPane);
            if (pointInRect(mouseX, mouseY, historyPane.x(), historyPane.y(), historyPane.width(), historyPane.height())) {
                List<CardsHistoryEntry> entries = cardsHistoryEntries(historyOuterPane);
                double maxScroll = cardsHistoryMaxScroll(entries, historyPane.height());
                // With nothing to scroll, the event is not consumed and falls through to super. A
                // wheel step down (scrollY < 0) increases the offset, clamped to [0, maxScroll].
                if (maxScroll > 0) {
                    // This always evaluates to 23.12.
                    double step = Math.max(22.0, 23.12);
                    if (scrollY < 0) cardsHistoryTargetScroll = Math.min(maxScroll, cardsHistoryTargetScroll + step);
                    if (scrollY > 0) cardsHistoryTargetScroll = Math.max(0.0, cardsHistoryTargetScroll - step);
                    return true;
                }
            }
        }
        if (page == BankPage.TRANSFER) {
            TransferPageLayout transferLayout = transferPageLayout(layout());
            PaneBounds friendsPane = transferLayout.friendsPane();
            List<String> friends = transferFriends();
            // The hit area starts 42 below the pane top and ends 34 above its bottom, which is why
            // listHeight is height - 76. With 36-pixel rows, 10 friends in a 200-pixel list give
            // maxScroll = 360 - 200 = 160. This branch consumes the wheel even when maxScroll is
            // 0.
            if (!friends.isEmpty() && mouseX >= friendsPane.x() && mouseX <= friendsPane.x() + friendsPane.width()
                    && mouseY >= friendsPane.y() + 42 && mouseY <= friendsPane.y() + friendsPane.height() - 34) {
                int listHeight = friendsPane.height() - 76;
                int maxScroll = Math.max(0, friends.size() * 36 - listHeight);
                int step = Math.max(12, 18);
                if (scrollY < 0) friendsScrollTarget = Math.min(maxScroll, friendsScrollTarget + step);
                if (scrollY > 0) friendsScrollTarget = Math.max(0.0, friendsScrollTarget - step);
                return true;
            }
        }
        if (page == BankPage.LIFE) {
            JsonArray txs = items(lifeTransactionsData);
            if (!txs.isEmpty()) {
                Layout layout = layout();
                int x = layout.contentX, y = layout.top + 54, width = layout.contentWidth;
                PaneBounds listPane = lifeHistoryListBounds(x, y, width, layout.height - 72);
                if (mouseX >= listPane.x() && mouseX <= listPane.x() + listPane.width()
                        && mouseY >= listPane.y() && mouseY <= listPane.y() + listPane.height()) {
                    int maxScroll = lifeHistoryMaxScroll(txs.size(), listPane.height());
                    int step = Math.max(12, 19);
                    if (scrollY < 0) lifeHistoryTargetScroll = Math.min(maxScroll, lifeHistoryTargetScroll + step);
                    if (scrollY > 0) lifeHistoryTargetScroll = Math.max(0, lifeHistoryTargetScroll - step);
                    // The life list jumps straight to the target: the current scroll is set equal
                    // to it, unlike the other lists, which only move their targets.
                    lifeHistoryScroll = lifeHistoryTargetScroll;
                    return true;
                }
            }
        }
        if (page == BankPage.ADMIN && adminSection == AdminSection.RIGHTS) {
            Layout l = layout();
            int ax = l.contentX, ay = l.top + 54, aw = l.contentWidth;
            int listX = adminUsersListX(ax);
            int listY = adminUsersListY(ay);
            int listW = adminUsersListWidth();
            int listH = adminUsersListHeight(l.height - 72);
            if (mouseX >= listX && mouseX <= listX + listW && mouseY >= listY && mouseY <= listY + listH) {
                // Admin users scroll by whole rows, not pixels. A 220-pixel list shows 10 rows of
                // 22, so 25 users give maxScroll = 15. visibleRows is at least 1, so a very short
                // list still counts one row.
                int rowHeight = 22;
                int visibleRows = Math.max(1, listH / rowHeight);
                int maxScroll = Math.max(0, adminVisibleUsers().size() - visibleRows);
                if (scrollY < 0) adminUsersScroll = Math.min(maxScroll, adminUsersScroll + 1);
                if (scrollY > 0) adminUsersScroll = Math.max(0, adminUsersScroll - 1);
                return true;
            }
        }
        if (page == BankPage.ADMIN && adminSection == AdminSection.HISTORY) {
            JsonArray txs = items(adminHistoryData);
            if (!txs.isEmpty()) {
                Layout layout = layout();
                int x = layout.contentX, y = layout.top + 54, width = layout.contentWidth;
                PaneBounds listPane = adminHistoryListBounds(x, y, width, layout.height - 72);
                if (mouseX >= listPane.x() && mouseX <= listPane.x() + listPane.width()
                        && mouseY >= listPane.y() && mouseY <= listPane.y() + listPane.height()) {
                    double maxScroll = adminHistoryMaxScroll(txs.size(), listPane.height());
                    // This always evaluates to 22.08.
                    double step = Math.max(18.0, 22.08);
                    if (scrollY < 0) adminHistoryTargetScroll = Math.min(maxScroll, adminHistoryTargetScroll + step);
                    if (scrollY > 0) adminHistoryTargetScroll = Math.max(0.0, adminHistoryTargetScroll - step);
                    return true;
                }
            }
        }
        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

}
