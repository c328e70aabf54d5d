package com.jalvenix.bank;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

public final class BankScreen extends Screen {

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

    private record Layout(int left, int top, int width, int height, int sidebarWidth, int contentX, int contentWidth) {}

    private record PaneBounds(int x, int y, int width, int height) {}

    private record CardsPageLayout(PaneBounds cardsPane, PaneBounds accountsPane, PaneBounds historyPane, PaneBounds actionsPane) {}

    private record CardTileHitbox(int x, int y, int width, int height, CardSlotView view) {}

    private record CardsHistoryEntry(boolean header, String label, double total, JsonObject tx, int height) {}

    private record ModalBounds(int x, int y, int width, int height) {}

    private record ScrollbarMetrics(int trackX, int trackY, int trackHeight, int thumbY, int thumbHeight, int thumbRange, boolean active) {}

    private enum ConnectionDisplayState {
        CONNECTING_API,
        WAITING_NETWORK,
        LICENSE_REQUIRED,
        CONNECTED
    }

    private boolean shopPurchaseDialogOpen;

    private enum AdminSection {
        BALANCE,
        RIGHTS,
        HISTORY,
        BANK_MANAGEMENT
    }

    private enum AdminManagementSection {
        ADD_ATM,
        LIST_ATM
    }

    private enum CardContextArea {
        NONE,
        PERSONAL_EMPTY,
        MERCHANT_EMPTY
    }

    private BankPage page = BankPage.HOME;
    private AdminSection adminSection = AdminSection.BALANCE;
    private AdminManagementSection adminManagementSection = AdminManagementSection.ADD_ATM;
    private JsonObject atmListData = new JsonObject();
    private EditBox adminNickBox;
    private EditBox historyTxIdBox;
    private boolean apiConnected = false;
    private ConnectionDisplayState connectionDisplayState = ConnectionDisplayState.CONNECTING_API;
    /**
     * Target is where scrolling should end. Visual is the eased position used for drawing and hit
     * tests.
     */
    private double cardsHistoryTargetScroll;
    private double cardsHistoryVisualScroll;
    private int lifeHistoryScroll;
    private int lifeHistoryTargetScroll;
    private int adminHistoryScroll;
    private double adminHistoryTargetScroll;
    private double adminHistoryVisualScroll;
    private int adminUsersScroll;
    private double lifeHistoryVisualScroll;
    private boolean cardsHistoryScrollbarDragging;
    private double cardsHistoryScrollbarGrabOffset;
    private JsonObject lifeTransactionsData = new JsonObject();
    private JsonObject adminHistoryData = new JsonObject();
    private JsonObject lifeDetailTx;
    private JsonObject transactionDetailTx;
    private String selectedAdminNick = "";
    private boolean transferCardMenuOpen;
    private boolean rollbackDialogOpen;
    private boolean lifeHistoryScrollbarDragging;
    private double lifeHistoryScrollbarGrabOffset;
    private boolean adminHistoryScrollbarDragging;
    private double adminHistoryScrollbarGrabOffset;
    private boolean adminUserMenuOpen;
    private boolean cardContextMenuOpen;
    /**
     * -1 means the card menu was opened on empty space rather than on a card.
     */
    private int cardContextMenuIndex = -1;
    private int cardContextMenuX;
    private int cardContextMenuY;
    private CardContextArea cardContextArea = CardContextArea.NONE;
    private boolean cardCloseDialogOpen;
    private String adminUserMenuNick = "";
    private int adminUserMenuX;
    private int adminUserMenuY;
    private boolean adminUserMenuCanGrant = true;
    private boolean adminUserMenuCanRevoke = true;
    private boolean adminUserMenuCanBlock = true;
    private boolean adminUserMenuCanUnblock = true;
    /**
     * Insertion order decides which id is shown in the transaction id box.
     */
    private final Set<Integer> selectedHistoryIds = new LinkedHashSet<>();

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        MouseButtonEvent uiEvent = toUiEvent(event);
        double mouseX = uiEvent.x();
        double mouseY = uiEvent.y();

        // While the shop purchase dialog is open it takes every click, whether or not its handler
        // used it, so nothing behind the dialog can react.
        if (shopPurchaseDialogOpen) {
            if (handleShopPurchaseClick(mouseX, mouseY, uiEvent.button())) {
                return true;
            }
            return true;
        }

        if (this.shopPurchaseDialogOpen) {
            if (event.input() == 256) {
                closeShopDialog();
                return true;
            }
            return true;
        }

        // Without a licence and a connection, only the first sidebar button reacts, and only to a
        // left click. It opens the support page. For example, with a sidebarWidth of 120 the
        // button is 84 wide, starting 18 px from the left edge and 90 px below the top. Every
        // other click is used up here.
        if (connectionDisplayState == ConnectionDisplayState.LICENSE_REQUIRED && !apiConnected) {
            Layout layout = layout();
            int navX = layout.left + 18;
            int navWidth = layout.sidebarWidth - 36;
            int btnY = layout.top + 90;
            if (uiEvent.button() == 0 && pointInRect(mouseX, mouseY, navX, btnY, navWidth, 24)) {
                page = BankPage.SUPPORT;
                updateAllUi();
                return true;
            }
            return true;
        }
        // For a popup menu, a left or right click that the menu does not handle closes the menu
        // and is used up. Other buttons leave the menu open and go on to the handlers below.
        if (transferCardMenuOpen) {
            if (handleTransferCardMenuClick(mouseX, mouseY, uiEvent.button())) {
                return true;
            }
            if (uiEvent.button() == 0 || uiEvent.button() == 1) {
                transferCardMenuOpen = false;
                return true;
            }
        }
        if (cardContextMenuOpen) {
            if (handleCardContextMenuClick(mouseX, mouseY, uiEvent.button())) {
                return true;
            }
            if (uiEvent.button() == 0 || uiEvent.button() == 1) {
                cardContextMenuOpen = false;
                return true;
            }
        }
        if (adminUserMenuOpen) {
            if (handleAdminUserMenuClick(mouseX, mouseY, uiEvent.button())) {
                return true;
            }
            if (uiEvent.button() == 0 || uiEvent.button() == 1) {
                adminUserMenuOpen = false;
                return true;
            }
        }
        // Detail dialogs close on a click outside their bounds, ignore clicks inside, and use up
        // every click. The edges count as inside because the comparisons are strict.
        if (lifeDetailTx != null) {
            ModalBounds modal = lifeDialogBounds(layout());
            if (mouseX < modal.x() || mouseX > modal.x() + modal.width() || mouseY < modal.y() || mouseY > modal.y() + modal.height()) {
                lifeDetailTx = null;
            }
            return true;
        }
        if (transactionDetailTx != null) {
            ModalBounds modal = transactionDialogBounds(layout());
            if (mouseX < modal.x() || mouseX > modal.x() + modal.width() || mouseY < modal.y() || mouseY > modal.y() + modal.height()) {
                transactionDetailTx = null;
            }
            return true;
        }
        // The rollback dialog never closes on an outside click. Every click is used up until its
        // own handler closes it.
        if (rollbackDialogOpen) {
            if (handleRollbackDialogClick(mouseX, mouseY, uiEvent.button())) {
                return true;
            }
            ModalBounds modal = rollbackDialogBounds(layout());
            if (mouseX < modal.x() || mouseX > modal.x() + modal.width() || mouseY < modal.y() || mouseY > modal.y() + modal.height()) {
                return true;
            }
            return true;
        }
        // The card close dialog stays open. An unhandled click outside reports true and an
        // unhandled click inside reports false, but neither reaches the handlers below.
        if (cardCloseDialogOpen) {
            if (handleCardCloseDialogClick(mouseX, mouseY, uiEvent.button())) {
                return true;
            }
            ModalBounds modal = cardCloseDialogBounds(layout());
            return mouseX < modal.x() || mouseX > modal.x() + modal.width() || mouseY < modal.y() || mouseY > modal.y() + modal.height();
        }
        if (uiEvent.button() == 0 && page == BankPage.TRANSFER && handleTransferPageClick(mouseX, mouseY)) {
            return true;
        }
        if (uiEvent.button() == 1 && page == BankPage.TRANSFER && handleTransferFriendRightClick(mouseX, mouseY)) {
            return true;
        }
        // The two card scrollbars are tested before tile selection, and tile selection before the
        // history list, so a scrollbar that overlaps a tile wins.
        if (uiEvent.button() == 0 && page == BankPage.CARDS) {
            CardsPageLayout cardsLayout = cardsPageLayout(layout());
            if (handleCardSectionScrollbarClick(mouseX, mouseY, cardsLayout.cardsPane(), cardViews(false), false)) {
                return true;
            }
            if (handleCardSectionScrollbarClick(mouseX, mouseY, cardsLayout.accountsPane(), cardViews(true), true)) {
                return true;
            }
            if (handleCardsSelectionClick(mouseX, mouseY, cardsLayout)) {
                return true;
            }
            PaneBounds historyOuterPane = cardsLayout.historyPane();
            PaneBounds historyPane = cardsHistoryListBounds(historyOuterPane);
            if (pointInRect(mouseX, mouseY, historyPane.x(), historyPane.y(), historyPane.width(), historyPane.height())) {
                List<CardsHistoryEntry> entries = cardsHistoryEntries(historyOuterPane);
                // The visible height leaves out 16 px of vertical padding. The minimum of 1 keeps
                // the scrollbar maths from dividing by zero.
                int visibleContentHeight = Math.max(1, historyPane.height() - 16);
                double maxScroll = cardsHistoryMaxScroll(entries, historyPane.height());
                ScrollbarMetrics scrollbar = cardsHistoryScrollbarMetrics(historyPane, visibleContentHeight, cardsHistoryContentHeight(entries), cardsHistoryVisualScroll);
                if (maxScroll > 0.0D && pointInScrollbar(mouseX, mouseY, scrollbar)) {
                    if (pointInScrollbarThumb(mouseX, mouseY, scrollbar)) {
                        cardsHistoryScrollbarDragging = true;
                        // The grab offset keeps the thumb at the same point under the cursor while
                        // it is dragged.
                        cardsHistoryScrollbarGrabOffset = mouseY - scrollbar.thumbY();
                    } else {
                        // A click on the track centres the thumb on the cursor. For example, with
                        // trackY 100, thumbHeight 20, thumbRange 80 and mouseY 150: (150 - 100 -
                        // 10) / 80 = 0.5, which scrolls to half of maxScroll. The value is clamped
                        // to 0..1 so clicks near the track ends stop at the limits.
                        double position = clampDouble((mouseY - scrollbar.trackY() - (scrollbar.thumbHeight() / 2.0D)) / Math.max(1.0D, scrollbar.thumbRange()), 0.0D, 1.0D);
                        cardsHistoryTargetScroll = position * maxScroll;
                        // Setting the visual scroll equal to the target makes the list jump
                        // straight there instead of easing over.
                        cardsHistoryVisualScroll = cardsHistoryTargetScroll;
                    }
                    return true;
                }
                JsonObject clickedTx = cardsHistoryEntryAt(entries, historyPane, mouseY);
                if (clickedTx != null) {
                    transactionDetailTx = clickedTx;
                    return true;
                }
            }
        }
        // Tiles are tested before the panes, so a right click on a card opens the menu for that
        // card. A right click on empty space opens the menu for the personal or the merchant area.
        // An index of -1 means no card is targeted.
        if (uiEvent.button() == 1 && page == BankPage.CARDS) {
            CardsPageLayout cardsLayout = cardsPageLayout(layout());
            CardTileHitbox hitbox = cardsTileAt(mouseX, mouseY, cardsLayout);
            if (hitbox != null) {
                cardContextMenuOpen = true;
                cardContextMenuIndex = hitbox.view().index();
                cardContextMenuX = (int) mouseX;
                cardContextMenuY = (int) mouseY;
                cardContextArea = CardContextArea.NONE;
                return true;
            }
            if (pointInRect(mouseX, mouseY, cardsLayout.cardsPane().x(), cardsLayout.cardsPane().y(), cardsLayout.cardsPane().width(), cardsLayout.cardsPane().height())) {
                cardContextMenuOpen = true;
                cardContextMenuIndex = -1;
                cardContextMenuX = (int) mouseX;
                cardContextMenuY = (int) mouseY;
                cardContextArea = CardContextArea.PERSONAL_EMPTY;
                return true;
            }
            if (pointInRect(mouseX, mouseY, cardsLayout.accountsPane().x(), cardsLayout.accountsPane().y(), cardsLayout.accountsPane().width(), cardsLayout.accountsPane().height())) {
                cardContextMenuOpen = true;
                cardContextMenuIndex = -1;
                cardContextMenuX = (int) mouseX;
                cardContextMenuY = (int) mouseY;
                cardContextArea = CardContextArea.MERCHANT_EMPTY;
                return true;
            }
        }
        if (uiEvent.button() == 0 && page == BankPage.LIFE) {
            JsonArray txs = items(lifeTransactionsData);
            // An empty list is skipped. Otherwise the clamp below would get an upper bound of -1.
            if (!txs.isEmpty()) {
                Layout layout = layout();
                int x = layout.contentX;
                int y = layout.top + 54;
                int width = layout.contentWidth;
                PaneBounds listPane = lifeHistoryListBounds(x, y, width, layout.height - 72);
                if (mouseX >= listPane.x() && mouseX <= listPane.x() + listPane.width() && mouseY >= listPane.y() && mouseY <= listPane.y() + listPane.height()) {
                    int visibleContentHeight = Math.max(1, listPane.height() - 8);
                    ScrollbarMetrics scrollbar = scrollbarMetrics(listPane, visibleContentHeight, lifeHistoryContentHeight(txs.size()), lifeHistoryVisualScroll);
                    int maxScroll = lifeHistoryMaxScroll(txs.size(), listPane.height());
                    if (maxScroll > 0 && pointInScrollbar(mouseX, mouseY, scrollbar)) {
                        if (pointInScrollbarThumb(mouseX, mouseY, scrollbar)) {
                            lifeHistoryScrollbarDragging = true;
                            lifeHistoryScrollbarGrabOffset = mouseY - scrollbar.thumbY();
                        } else {
                            double position = clampDouble((mouseY - scrollbar.trackY() - (scrollbar.thumbHeight() / 2.0D)) / Math.max(1.0D, scrollbar.thumbRange()), 0.0D, 1.0D);
                            // Life history scroll is kept in whole pixels. The target, visual and
                            // current values are set together so the list does not animate toward
                            // the new position.
                            lifeHistoryTargetScroll = (int) Math.round(position * maxScroll);
                            lifeHistoryVisualScroll = lifeHistoryTargetScroll;
                            lifeHistoryScroll = lifeHistoryTargetScroll;
                        }
                        return true;
                    }
                    // The click is turned into a content offset: the list top plus 4 px of
                    // padding, shifted by the scroll. Rows are 38 px tall. For example, with
                    // listPane.y 100, mouseY 150 and scroll 40: 150 - 104 + 40 = 86, which gives
                    // row 2. The clamp maps clicks below the last row onto the last row. localY >=
                    // 0 rejects clicks in the top padding.
                    double localY = mouseY - (listPane.y() + 4) + lifeHistoryVisualScroll;
                    int index = clamp((int) Math.floor(localY / 38.0D), 0, txs.size() - 1);
                    if (localY >= 0 && index >= 0 && index < txs.size()) {
                        lifeDetailTx = txs.get(index).getAsJsonObject();
                        return true;
                    }
                }
            }
        }
        // A right click on a user row opens the user menu. The list has a 24 px header and 22 px
        // rows. For example, with listY 200 and mouseY 250: (250 - 224) / 22 = 1, so the index is
        // adminUsersScroll + 1. Grant and revoke follow the user's admin role, and block and
        // unblock follow the blocked state, so each menu shows only one option of each pair.
        if (uiEvent.button() == 1 && page == BankPage.ADMIN && adminSection == AdminSection.RIGHTS) {
            Layout layout = layout();
            int x = layout.contentX;
            int y = layout.top + 54;
            int height = layout.height - 72;
            int listX = adminUsersListX(x), listY = adminUsersListY(y);
            int listWidth = adminUsersListWidth(), listHeight = adminUsersListHeight(height);
            if (mouseX >= listX && mouseX <= listX + listWidth && mouseY >= listY + 24 && mouseY <= listY + listHeight) {
                List<JsonObject> users = adminVisibleUsers();
                // visibleRows is at least 1. Together with the row check, this rejects a partial
                // row at the bottom edge.
                int visibleRows = Math.max(1, (listHeight - 24) / 22);
                int row = (int) ((mouseY - listY - 24) / 22.0D), index = adminUsersScroll + row;
                if (row >= 0 && row < visibleRows && index >= 0 && index < users.size()) {
                    JsonObject user = users.get(index);
                    String nick = BankJson.string(user, "nick", "");
                    selectAdminUser(nick);
                    adminUserMenuNick = nick;
                    adminUserMenuX = (int) mouseX;
                    adminUserMenuY = (int) mouseY;
                    adminUserMenuCanGrant = !isAdminRole(user);
                    adminUserMenuCanRevoke = isAdminRole(user);
                    boolean blocked = isBlockedUser(user);
                    adminUserMenuCanBlock = !blocked;
                    adminUserMenuCanUnblock = blocked;
                    adminUserMenuOpen = true;
                    return true;
                }
            }
        }
        if (uiEvent.button() == 1 && page == BankPage.ADMIN && adminSection == AdminSection.RIGHTS) {
            Layout layout = layout();
            int x = layout.contentX;
            int y = layout.top + 54;
            int height = layout.height - 72;
            int listX = adminUsersListX(x), listY = adminUsersListY(y);
            int listWidth = adminUsersListWidth(), listHeight = adminUsersListHeight(height);
            if (mouseX >= listX && mouseX <= listX + listWidth && mouseY >= listY + 24 && mouseY <= listY + listHeight) {
                List<JsonObject> users = adminVisibleUsers();
                int visibleRows = Math.max(1, (listHeight - 24) / 22);
                int row = (int) ((mouseY - listY - 24) / 22.0D), index = adminUsersScroll + row;
                if (row >= 0 && row < visibleRows && index >= 0 && index < users.size()) {
                    JsonObject user = users.get(index);
                    String nick = BankJson.string(user, "nick", "");
                    if (!nick.isBlank()) {
                        selectedAdminNick = nick;
                        if (adminNickBox != null) {
                            adminNickBox.setValue(nick);
                        }
                        adminUserMenuNick = nick;
                        adminUserMenuX = (int) mouseX;
                        adminUserMenuY = (int) mouseY;
                        adminUserMenuCanGrant = !isAdminRole(user);
                        adminUserMenuCanRevoke = isAdminRole(user);
                        boolean blocked = isBlockedUser(user);
                        adminUserMenuCanBlock = !blocked;
                        adminUserMenuCanUnblock = blocked;
                        adminUserMenuOpen = true;
                    }
                    return true;
                }
            }
        }
        // On a left click, the rights toggle is tested before the user list, so a toggle that
        // overlaps a row wins.
        if (uiEvent.button() == 0 && page == BankPage.ADMIN && adminSection == AdminSection.RIGHTS) {
            Layout layout = layout();
            int x = layout.contentX;
            int y = layout.top + 54;
            if (handleRightsToggleClick(mouseX, mouseY, x, y, layout.contentWidth)) {
                return true;
            }
            int height = layout.height - 72;
            int listX = adminUsersListX(x), listY = adminUsersListY(y);
            int listWidth = adminUsersListWidth(), listHeight = adminUsersListHeight(height);
            if (mouseX >= listX && mouseX <= listX + listWidth && mouseY >= listY + 24 && mouseY <= listY + listHeight) {
                List<JsonObject> users = adminVisibleUsers();
                int visibleRows = Math.max(1, (listHeight - 24) / 22);
                int row = (int) ((mouseY - listY - 24) / 22.0D), index = adminUsersScroll + row;
                if (row >= 0 && row < visibleRows && index >= 0 && index < users.size()) {
                    selectAdminUser(BankJson.string(users.get(index), "nick", ""));
                    return true;
                }
            }
        }
        if (uiEvent.button() == 0 && page == BankPage.ADMIN && adminSection == AdminSection.HISTORY) {
            Layout layout = layout();
            int x = layout.contentX;
            int y = layout.top + 54;
            int width = layout.contentWidth;
            PaneBounds listPane = adminHistoryListBounds(x, y, width, layout.height - 72);
            if (mouseX >= listPane.x() && mouseX <= listPane.x() + listPane.width() && mouseY >= listPane.y() && mouseY <= listPane.y() + listPane.height()) {
                JsonArray txs = items(adminHistoryData);
                // Admin history rows are 46 px tall and start 8 px below the pane top. The 16 px
                // taken from the height covers that padding at the top and bottom.
                int topPadding = 8;
                int visibleContentHeight = Math.max(1, listPane.height() - 16);
                double maxScroll = adminHistoryMaxScroll(txs.size(), listPane.height());
                ScrollbarMetrics scrollbar = scrollbarMetrics(listPane, visibleContentHeight, adminHistoryContentHeight(txs.size()), adminHistoryVisualScroll);
                if (maxScroll > 0.0D && pointInScrollbar(mouseX, mouseY, scrollbar)) {
                    if (pointInScrollbarThumb(mouseX, mouseY, scrollbar)) {
                        adminHistoryScrollbarDragging = true;
                        adminHistoryScrollbarGrabOffset = mouseY - scrollbar.thumbY();
                    } else {
                        double position = clampDouble((mouseY - scrollbar.trackY() - (scrollbar.thumbHeight() / 2.0D)) / Math.max(1.0D, scrollbar.thumbRange()), 0.0D, 1.0D);
                        adminHistoryTargetScroll = position * maxScroll;
                        adminHistoryVisualScroll = adminHistoryTargetScroll;
                    }
                    return true;
                }
                double localY = mouseY - (listPane.y() + topPadding) + adminHistoryVisualScroll;
                int index = clamp((int) Math.floor(localY / 46.0D), 0, txs.size() - 1);
                if (localY >= 0 && index >= 0 && index < txs.size()) {
                    JsonObject tx = txs.get(index).getAsJsonObject();
                    int txId = BankJson.intValue(tx, "id", -1);
                    // A transaction with no usable id is not handled here. The click goes on to
                    // the checks below and then to the base Screen.
                    if (txId >= 0) {
                        int rowY = listPane.y() + topPadding + (int) Math.round((index * 46) - adminHistoryVisualScroll);
                        // The 16x16 checkbox sits 12 px in from the pane and 9 px below the row
                        // top. Clicking anywhere else on the row opens the detail dialog.
                        if (pointInRect(mouseX, mouseY, listPane.x() + 12, rowY + 9, 16, 16)) {
                            // Rolled-back transactions cannot be selected, but the click is still
                            // used up.
                            if (isRolledBack(tx)) {
                                return true;
                            }
                            if (selectedHistoryIds.contains(txId)) {
                                selectedHistoryIds.remove(txId);
                            } else {
                                selectedHistoryIds.add(txId);
                            }
                            // This keeps the whole-row scroll index in step with the pixel scroll.
                            // For example, a visual scroll of 100 gives row 2.
                            adminHistoryScroll = (int) Math.floor(adminHistoryVisualScroll / 46.0D);
                            if (historyTxIdBox != null) {
                                // The set keeps insertion order, so the box shows the earliest id
                                // that is still selected. It is empty when nothing is selected.
                                historyTxIdBox.setValue(selectedHistoryIds.isEmpty() ? "" : String.valueOf(selectedHistoryIds.iterator().next()));
                            }
                        } else {
                            transactionDetailTx = tx;
                        }
                        return true;
                    }
                }
            }
        }
        // Delete buttons in the ATM list are 14 px wide and sit 16 px in from the right end of the
        // list. Rows are 18 px apart, starting 26 px below the pane top, and each hit area is 14
        // px tall, so the 4 px gaps between rows do not react.
        if (uiEvent.button() == 0 && page == BankPage.ADMIN && adminSection == AdminSection.BANK_MANAGEMENT && adminManagementSection == AdminManagementSection.LIST_ATM) {
            Layout layout = layout();
            PaneBounds contentPane = adminBankContentBounds(layout.contentX, layout.top + 54, layout.contentWidth, layout.height - 72);
            int cx = contentPane.x() + 12;
            int listWidth = contentPane.width() - 24;
            int delX = cx + listWidth - 16;
            int cy = contentPane.y() + 26;
            if (mouseX >= delX && mouseX <= delX + 14) {
                JsonArray atms = items(atmListData);
                for (JsonElement el : atms) {
                    // Entries that are not objects are skipped without taking a row slot. An entry
                    // whose code is blank takes a slot but cannot be deleted.
                    if (!el.isJsonObject()) continue;
                    JsonObject atm = el.getAsJsonObject();
                    // The ATM number is used first. The code field is only a fallback.
                    String code = BankJson.string(atm, "atm_number", BankJson.string(atm, "code", ""));
                    if (mouseY >= cy && mouseY <= cy + 14 && !code.isBlank()) {
                        deleteAtmFromList(code);
                        return true;
                    }
                    cy += 18;
                    // The scan stops once the next row would start within 16 px of the pane
                    // bottom.
                    if (cy > contentPane.y() + contentPane.height() - 16) break;
                }
            }
        }
        // Clicks that nothing above used go to the base Screen with the converted event, so child
        // widgets get the same coordinates.
        return super.mouseClicked(uiEvent, doubleClick);
    }

}
