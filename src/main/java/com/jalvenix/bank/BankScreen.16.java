package com.jalvenix.bank;

import com.google.gson.JsonObject;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * Single bank screen with a sidebar of pages. All widgets exist together, and updateAllUi decides
 * which ones show and where.
 */
public final class BankScreen extends Screen {
    private BankPage page = BankPage.HOME;
    private AdminSection adminSection = AdminSection.BALANCE;
    private BankAction adminAction = BankAction.DEPOSIT;
    private SupportContact supportContact = SupportContact.GAME;
    /**
     * null means the Discord link state is not known yet.
     */
    private Boolean discordLinked = null;

    private Button homeButton;
    private Button cardsButton;
    private Button transferPageButton;
    private Button lifeButton;
    private Button supportButton;
    private Button adminPageButton;
    private Button closeButton;

    private EditBox homeAssistantBox;

    private Button cardPrevButton;
    private Button cardNextButton;
    private Button cardToggleButton;
    private Button cardCreateButton;

    private Button supportTelegramButton;
    private Button supportDiscordButton;
    private Button supportGameButton;
    private Button supportSendButton;

    private Button transferSendButton;
    private Button transferFriendAddButton;
    private Button transferCardMenuButton;

    private Button adminBalanceTabButton;
    private Button adminRightsTabButton;
    private Button adminHistoryTabButton;
    private Button adminManageTabButton;
    private Button adminBankAtmNavButton;
    private Button adminBankListAtmNavButton;
    private Button adminAtmCreateButton;
    private Button transferActionButton;
    private Button depositActionButton;
    private Button withdrawActionButton;
    private Button adjustActionButton;
    private Button submitButton;
    private Button addAdminButton;
    private Button removeAdminButton;
    private Button rightsLoadButton;
    private Button rightsSaveButton;
    private Button blockUserButton;
    private Button unblockUserButton;
    private Button rightPanelButton;
    private Button rightBalanceButton;
    private Button rightUsersButton;
    private Button adminRoleCycleButton;
    private Button createCaseButton;
    private Button resolveCaseButton;
    private Button historyLoadButton;
    private Button historyPreviewButton;
    private Button historyRollbackButton;
    private Button rollbackRestoreButton;
    private Button rollbackItemsToggleButton;
    private Button rollbackConfirmButton;
    private Button rollbackCancelButton;

    private EditBox supportUserBox;
    private EditBox supportMessageBox;
    private EditBox transferNickBox;
    private EditBox transferAmountBox;
    private EditBox transferCommentBox;
    private EditBox transferFriendBox;
    private EditBox targetBox;
    private EditBox amountBox;
    private EditBox noteBox;
    private EditBox adminNickBox;
    private EditBox abuseReasonBox;
    private EditBox abuseCaseIdBox;
    private EditBox historyNickBox;
    private EditBox historyTxIdBox;
    private EditBox rollbackItemsBox;
    private EditBox adminAtmCodeBox;
    private EditBox adminAtmXBox;
    private EditBox adminAtmYBox;
    private EditBox adminAtmZBox;
    private EditBox adminAtmDimensionBox;
    private Button adminAtmDimensionButton;
    private Button adminAtmPickButton;
    private int adminAtmDimensionIndex = 0;

    private boolean apiConnected;
    /**
     * While true, the form inputs and submit buttons are inactive, so only one request runs at a
     * time.
     */
    private boolean requestInFlight;
    private boolean adminAvailable;
    private boolean homeLoading;
    private boolean cardsLoading;
    private boolean adminHistoryLoading;

    private JsonObject adminRightsData = new JsonObject();
    private JsonObject lifeDetailTx;
    private JsonObject transactionDetailTx;
    private String homeError;
    private String cardsError;
    private boolean homeAssistantOpen;
    private boolean homeAssistantThinking;
    private boolean transferCardMenuOpen;
    /**
     * Rollbacks restore the balance by default, and item taking is off by default.
     */
    private boolean rollbackRestoreBalance = true;
    private boolean rollbackTakeItems;
    private boolean rollbackDialogOpen;
    private boolean cardCloseDialogOpen;
    /**
     * Holds right keys such as "admin_panel", "manage_balance" and "manage_users". The toggle
     * labels are drawn from them.
     */
    private final List<String> editableRights = new ArrayList<>();
    private AdminManagementSection adminManagementSection = AdminManagementSection.ADD_ATM;

    /**
     * Each page carries the translation key for its sidebar label.
     */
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
            return Component.translatable(this.key);
        }
    }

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

    /**
     * Recomputes visibility, active state, position, width, hints and labels of every widget from
     * the current page, section and flags. In every setVisible call the third argument implies the
     * second.
     */
    private void updateAllUi() {
        Layout layout = layout();
        int contentX = layout.contentX;
        // The page area starts 54 px below the layout top, and its height is the layout height
        // minus 72.
        int pageY = layout.top + 54;
        int pageWidth = layout.contentWidth;
        int pageHeight = layout.height - 72;
        // DISCORD also counts as needing a contact here. The message box and send button move down
        // even though the username box is hidden for Discord.
        boolean needsSupportContact = this.supportContact != SupportContact.GAME;
        boolean adminPage = this.page == BankPage.ADMIN && this.adminAvailable;
        // While any dialog is open, every navigation button is inactive, so the page cannot change
        // underneath a modal.
        boolean modalOpen = this.lifeDetailTx != null || this.transactionDetailTx != null || this.rollbackDialogOpen
                || this.cardCloseDialogOpen;
        // This reset runs before homePage is computed below, so a screen left on ADMIN after admin
        // access is lost lays out as HOME in this same pass.
        if (!this.adminAvailable && this.page == BankPage.ADMIN) {
            this.page = BankPage.HOME;
        }
        layoutNavigationButtons(layout);
        // The button for the current page is always inactive, which marks the selected page.
        this.homeButton.active = !modalOpen && this.page != BankPage.HOME;
        this.cardsButton.active = !modalOpen && this.page != BankPage.CARDS;
        this.transferPageButton.active = !modalOpen && this.page != BankPage.TRANSFER;
        this.lifeButton.active = false;
        this.supportButton.active = !modalOpen && this.page != BankPage.SUPPORT;
        this.adminPageButton.visible = this.adminAvailable;
        this.adminPageButton.active = !modalOpen && this.adminAvailable && this.page != BankPage.ADMIN;

        boolean homePage = this.page == BankPage.HOME;
        boolean homeAssistantEnabled = homePage && this.apiConnected && !this.homeLoading && this.homeError == null
                && !modalOpen;
        setVisible(this.homeAssistantBox,
                homeAssistantEnabled && this.homeAssistantOpen,
                homeAssistantEnabled && this.homeAssistantOpen && !this.homeAssistantThinking);
        if (this.homeAssistantBox != null) {
            this.homeAssistantBox.setHint(Component.translatable("screen.carmona.bank.home.ai.placeholder"));
            if (homePage && this.homeAssistantOpen) {
                PaneBounds assistantInput = homeAssistantInputBounds(layout);
                this.homeAssistantBox.setX(assistantInput.x());
                this.homeAssistantBox.setY(assistantInput.y());
                this.homeAssistantBox.setWidth(assistantInput.width());
            } else {
                // A hidden or off-page assistant box loses focus here, so it does not keep
                // keyboard focus while not shown.
                this.homeAssistantBox.setFocused(false);
            }
        }

        boolean cardsPage = this.page == BankPage.CARDS;
        CardsPageLayout cardsLayout = cardsPage ? cardsPageLayout(layout) : null;
        setVisible(this.cardPrevButton, false, false);
        setVisible(this.cardNextButton, false, false);
        setVisible(this.cardToggleButton, false, false);
        setVisible(this.cardCreateButton, false, false);
        if (cardsPage && this.cardCreateButton != null && cardsLayout != null) {
            PaneBounds actionsPane = cardsLayout.actionsPane();
            // The create button appears only when cards have loaded without error and there are no
            // personal cards. It is clickable only if a card may be created and no request is
            // pending.
            boolean showCreateFirstCard = !modalOpen && !this.cardsLoading && this.cardsError == null
                    && personalCardCount() == 0;
            this.cardCreateButton.setMessage(Component.translatable(showCreateFirstCard
                    ? "screen.carmona.bank.cards.create_first"
                    : "screen.carmona.bank.cards.create"));
            // The width is clamped to 120..164 px. A 100 px pane gives 120, which is wider than
            // the pane, and a 200 px pane gives 164.
            this.cardCreateButton.setWidth(Math.min(164, Math.max(120, actionsPane.width())));
            this.cardCreateButton.setX(actionsPane.x());
            this.cardCreateButton.setY(actionsPane.y());
            setVisible(this.cardCreateButton, showCreateFirstCard,
                    showCreateFirstCard && canCreatePersonalCard() && !this.requestInFlight && this.apiConnected);
        }

        boolean transferPage = this.page == BankPage.TRANSFER;
        TransferPageLayout transferLayout = transferPage ? transferPageLayout(layout) : null;
        setVisible(this.transferNickBox, transferPage, transferPage && !this.requestInFlight);
        setVisible(this.transferAmountBox, transferPage, transferPage && !this.requestInFlight);
        setVisible(this.transferCommentBox, transferPage, transferPage && !this.requestInFlight);
        setVisible(this.transferFriendBox, transferPage, transferPage && !this.requestInFlight);
        setVisible(this.transferSendButton, transferPage,
                transferPage && !this.requestInFlight && this.apiConnected && !transferAvailableCards().isEmpty());
        setVisible(this.transferFriendAddButton, transferPage, transferPage && !this.requestInFlight);
        setVisible(this.transferCardMenuButton, transferPage,
                transferPage && !this.requestInFlight && !transferAvailableCards().isEmpty());
        if (this.transferNickBox != null) {
            this.transferNickBox.setHint(Component.translatable("screen.carmona.bank.transfer.nick.hint"));
        }
        if (this.transferAmountBox != null) {
            this.transferAmountBox.setHint(Component.translatable("screen.carmona.bank.transfer.amount.hint"));
        }
        if (this.transferCommentBox != null) {
            this.transferCommentBox.setHint(Component.translatable("screen.carmona.bank.transfer.comment.hint"));
        }
        if (this.transferFriendBox != null) {
            this.transferFriendBox.setHint(Component.translatable("screen.carmona.bank.transfer.friend_input.hint"));
        }
        if (transferPage && transferLayout != null) {
            ensureTransferSelectedCard();
            PaneBounds friendsPane = transferLayout.friendsPane();
            PaneBounds formPane = transferLayout.formPane();
            PaneBounds friendInput = transferFriendInputBounds(friendsPane);
            PaneBounds nickBounds = transferNickInputBounds(formPane);
            PaneBounds amountBounds = transferAmountInputBounds(formPane);
            PaneBounds commentBounds = transferCommentInputBounds(formPane);
            transferCardBoxBounds(formPane);
            if (this.transferFriendBox != null) {
                this.transferFriendBox.setX(friendInput.x());
                this.transferFriendBox.setY(friendInput.y());
                this.transferFriendBox.setWidth(friendInput.width());
            }
            if (this.transferFriendAddButton != null) {
                // The add button sits 6 px right of the friend input, 22 px wide, on the same row.
                this.transferFriendAddButton.setX(friendInput.x() + friendInput.width() + 6);
                this.transferFriendAddButton.setY(friendInput.y());
                this.transferFriendAddButton.setWidth(22);
                this.transferFriendAddButton.setMessage(Component.literal("+"));
            }
            if (this.transferNickBox != null) {
                this.transferNickBox.setX(nickBounds.x());
                this.transferNickBox.setY(nickBounds.y());
                this.transferNickBox.setWidth(nickBounds.width());
            }
            if (this.transferAmountBox != null) {
                this.transferAmountBox.setX(amountBounds.x());
                this.transferAmountBox.setY(amountBounds.y());
                this.transferAmountBox.setWidth(amountBounds.width());
            }
            if (this.transferCommentBox != null) {
                this.transferCommentBox.setX(commentBounds.x());
                this.transferCommentBox.setY(commentBounds.y());
                this.transferCommentBox.setWidth(commentBounds.width());
            }
            // This runs after the setVisible call above. On the transfer page the card menu button
            // therefore ends hidden and inactive.
            if (this.transferCardMenuButton != null) {
                this.transferCardMenuButton.visible = false;
                this.transferCardMenuButton.active = false;
            }
            if (this.transferSendButton != null) {
                // The send button spans the form with 12 px side margins, at least 96 px wide,
                // with its top 34 px above the pane bottom.
                this.transferSendButton.setX(formPane.x() + 12);
                this.transferSendButton.setY(formPane.y() + formPane.height() - 34);
                this.transferSendButton.setWidth(Math.max(96, formPane.width() - 24));
            }
        } else {
            // Leaving the transfer page closes the card menu, so it starts closed the next time
            // the page opens.
            this.transferCardMenuOpen = false;
        }

        boolean supportPage = this.page == BankPage.SUPPORT;
        boolean compactSupport = compactSupportLayout(pageWidth);
        setVisible(this.supportTelegramButton, supportPage, supportPage && this.supportContact != SupportContact.TELEGRAM);
        // This runs after setVisible, so the Telegram button is never clickable, even when it is
        // shown.
        if (this.supportTelegramButton != null) {
            this.supportTelegramButton.active = false;
        }
        setVisible(this.supportDiscordButton, supportPage, supportPage && this.supportContact != SupportContact.DISCORD);
        setVisible(this.supportGameButton, supportPage, supportPage && this.supportContact != SupportContact.GAME);
        boolean discordSelected = this.supportContact == SupportContact.DISCORD;
        // discordLinked is three-state. Both null (not yet known) and false count as not linked,
        // so the message box and send button stay inactive until it is TRUE.
        boolean discordReady = discordSelected && Boolean.TRUE.equals(this.discordLinked);
        // The username box is shown only for contacts other than GAME and DISCORD.
        setVisible(this.supportUserBox, supportPage && this.supportContact != SupportContact.GAME && !discordSelected,
                supportPage && this.supportContact != SupportContact.GAME && !discordSelected);
        setVisible(this.supportMessageBox, supportPage, supportPage && (!discordSelected || discordReady));
        setVisible(this.supportSendButton, supportPage, supportPage && (!discordSelected || discordReady));
        // Compact support buttons stack at y offsets 92, 118 and 144 and span the page. Wide ones
        // sit in one row 96 px apart: 84 px wide with a 12 px gap.
        int supportButtonWidth = compactSupport ? Math.max(84, pageWidth - 32) : 84;
        if (this.supportTelegramButton != null) {
            this.supportTelegramButton.setX(contentX + 16);
            this.supportTelegramButton.setY(pageY + 92);
            this.supportTelegramButton.setWidth(supportButtonWidth);
        }
        if (this.supportDiscordButton != null) {
            this.supportDiscordButton.setX(compactSupport ? contentX + 16 : contentX + 112);
            this.supportDiscordButton.setY(compactSupport ? pageY + 118 : pageY + 92);
            this.supportDiscordButton.setWidth(supportButtonWidth);
        }
        if (this.supportGameButton != null) {
            this.supportGameButton.setX(compactSupport ? contentX + 16 : contentX + 208);
            this.supportGameButton.setY(compactSupport ? pageY + 144 : pageY + 92);
            this.supportGameButton.setWidth(supportButtonWidth);
        }
        if (this.supportUserBox != null) {
            this.supportUserBox.setHint(Component.translatable("screen.carmona.bank.support.username.hint",
                    this.supportContact.label()));
            this.supportUserBox.setX(contentX + 16);
            this.supportUserBox.setY(pageY + (compactSupport ? 186 : 150));
            this.supportUserBox.setWidth(pageWidth - 32);
        }
        if (this.supportMessageBox != null) {
            this.supportMessageBox.setHint(Component.translatable("screen.carmona.bank.support.message.hint"));
            this.supportMessageBox.setX(contentX + 16);
            // The offsets depend on both the compact layout and whether a contact field precedes
            // the message. For example, the wide layout puts the message at +152 without a contact
            // and +194 with one.
            this.supportMessageBox.setY(pageY + (compactSupport
                    ? (needsSupportContact ? 228 : 202)
                    : (needsSupportContact ? 194 : 152)));
            this.supportMessageBox.setWidth(pageWidth - 32);
        }
        if (this.supportSendButton != null) {
            this.supportSendButton.setX(compactSupport ? contentX + 16 : contentX + pageWidth - 148);
            this.supportSendButton.setY(pageY + (compactSupport
                    ? (needsSupportContact ? 262 : 236)
                    : (needsSupportContact ? 230 : 188)));
            this.supportSendButton.setWidth(compactSupport ? Math.max(84, pageWidth - 32) : 126);
        }

        boolean balanceSection = adminPage && this.adminSection == AdminSection.BALANCE;
        boolean rightsSection = adminPage && this.adminSection == AdminSection.RIGHTS;
        boolean historySection = adminPage && this.adminSection == AdminSection.HISTORY;
        boolean bankManagementSection = adminPage && this.adminSection == AdminSection.BANK_MANAGEMENT;
        boolean compactAdminTabs = pageWidth < 320;
        int adminTabGap = compactAdminTabs ? 0 : 4;
        // Wide tabs share the row minus margins and three gaps, clamped to 80..128. For example,
        // pageWidth 400 gives (400 - 32 - 12) / 4 = 89. Below 320 px the tabs stack instead, in
        // rows 26 px apart.
        int adminTabWidth = compactAdminTabs
                ? Math.max(84, pageWidth - 32)
                : Math.max(80, Math.min(128, (pageWidth - 32 - adminTabGap * 3) / 4));
        setVisible(this.adminBalanceTabButton, adminPage, adminPage && this.adminSection != AdminSection.BALANCE);
        setVisible(this.adminRightsTabButton, adminPage, adminPage && this.adminSection != AdminSection.RIGHTS);
        setVisible(this.adminHistoryTabButton, adminPage, adminPage && this.adminSection != AdminSection.HISTORY);
        setVisible(this.adminManageTabButton, adminPage, adminPage && this.adminSection != AdminSection.BANK_MANAGEMENT);
        if (this.adminBalanceTabButton != null) {
            this.adminBalanceTabButton.setX(contentX + 16);
            this.adminBalanceTabButton.setY(pageY + 12);
            this.adminBalanceTabButton.setWidth(adminTabWidth);
        }
        if (this.adminRightsTabButton != null) {
            // Wide tabs sit at contentX + 16 + i * (adminTabWidth + adminTabGap) for tab index i.
            this.adminRightsTabButton.setX(compactAdminTabs ? contentX + 16 : contentX + 16 + adminTabWidth + adminTabGap);
            this.adminRightsTabButton.setY(compactAdminTabs ? pageY + 38 : pageY + 12);
            this.adminRightsTabButton.setWidth(adminTabWidth);
        }
        if (this.adminHistoryTabButton != null) {
            this.adminHistoryTabButton.setX(compactAdminTabs ? contentX + 16 : contentX + 16 + (adminTabWidth + adminTabGap) * 2);
            this.adminHistoryTabButton.setY(compactAdminTabs ? pageY + 64 : pageY + 12);
            this.adminHistoryTabButton.setWidth(adminTabWidth);
        }
        if (this.adminManageTabButton != null) {
            this.adminManageTabButton.setX(compactAdminTabs ? contentX + 16 : contentX + 16 + (adminTabWidth + adminTabGap) * 3);
            this.adminManageTabButton.setY(compactAdminTabs ? pageY + 90 : pageY + 12);
            this.adminManageTabButton.setWidth(adminTabWidth);
        }
        setVisible(this.transferActionButton, false, false);
        setVisible(this.depositActionButton, balanceSection, balanceSection && this.adminAction != BankAction.DEPOSIT);
        setVisible(this.withdrawActionButton, balanceSection, balanceSection && this.adminAction != BankAction.WITHDRAW);
        setVisible(this.adjustActionButton, balanceSection, balanceSection && this.adminAction != BankAction.ADJUST);
        setVisible(this.targetBox, balanceSection, balanceSection && !this.requestInFlight);
        setVisible(this.amountBox, balanceSection, balanceSection && !this.requestInFlight);
        setVisible(this.noteBox, balanceSection, balanceSection && !this.requestInFlight);
        setVisible(this.submitButton, balanceSection, balanceSection && !this.requestInFlight);
        if (this.submitButton != null) {
            this.submitButton.setMessage(this.adminAction.submitLabel());
        }
        if (this.targetBox != null) {
            this.targetBox.setHint(this.adminAction.targetHint());
        }
        if (this.amountBox != null) {
            this.amountBox.setHint(Component.translatable("screen.carmona.bank.hint.amount"));
        }
        if (this.noteBox != null) {
            this.noteBox.setHint(Component.translatable("screen.carmona.bank.hint.note"));
        }
        setVisible(this.adminNickBox, rightsSection, rightsSection);
        setVisible(this.rightsLoadButton, rightsSection, rightsSection);
        setVisible(this.addAdminButton, false, false);
        setVisible(this.removeAdminButton, false, false);
        setVisible(this.blockUserButton, false, false);
        setVisible(this.unblockUserButton, false, false);
        setVisible(this.rightPanelButton, false, false);
        setVisible(this.rightBalanceButton, false, false);
        setVisible(this.rightUsersButton, false, false);
        setVisible(this.rightsSaveButton, false, false);
        setVisible(this.adminRoleCycleButton, rightsSection, rightsSection);
        setVisible(this.abuseReasonBox, false, false);
        setVisible(this.createCaseButton, false, false);
        setVisible(this.abuseCaseIdBox, false, false);
        setVisible(this.resolveCaseButton, false, false);
        if (this.adminNickBox != null) {
            this.adminNickBox.setHint(Component.translatable("screen.carmona.bank.admin.hint.nick"));
        }
        if (this.abuseReasonBox != null) {
            this.abuseReasonBox.setHint(Component.translatable("screen.carmona.bank.admin.case.hint.reason"));
        }
        if (this.abuseCaseIdBox != null) {
            this.abuseCaseIdBox.setHint(Component.translatable("screen.carmona.bank.admin.case.hint.id"));
        }
        if (this.rightPanelButton != null) {
            this.rightPanelButton.setMessage(toggleBox(this.editableRights.contains("admin_panel")));
        }
        if (this.rightBalanceButton != null) {
            this.rightBalanceButton.setMessage(toggleBox(this.editableRights.contains("manage_balance")));
        }
        if (this.rightUsersButton != null) {
            this.rightUsersButton.setMessage(toggleBox(this.editableRights.contains("manage_users")));
        }
        // adminNickBox and rightsLoadButton are used here without a null check, so both must exist
        // whenever the rights section can be shown.
        if (rightsSection) {
            int listX = adminUsersListX(contentX);
            int listWidth = adminUsersListWidth();
            int rightX = listX + listWidth + 16;
            int rightWidth = pageWidth - (rightX - contentX) - 16;
            this.adminNickBox.setX(rightX);
            this.adminNickBox.setY(pageY + 78);
            // The nick box ends 94 px before the pane edge and the load button starts 78 px before
            // it, leaving a 16 px gap and a 4 px right margin. This holds only when rightWidth is
            // at least 182, because the box width never drops below 88.
            this.adminNickBox.setWidth(Math.max(88, rightWidth - 94));
            this.rightsLoadButton.setPosition(rightX + rightWidth - 78, pageY + 78);
            this.rightsLoadButton.setWidth(74);
            if (this.adminRoleCycleButton != null) {
                this.adminRoleCycleButton.setPosition(rightX, pageY + 104);
                this.adminRoleCycleButton.setWidth(Math.min(240, rightWidth));
                // When the loaded rights data has no role, "user" is used.
                String role = BankJson.string(this.adminRightsData, "role", "user");
                this.adminRoleCycleButton.setMessage(Component.literal(localizedText("Роль: ", "Role: ") + roleLabel(role)));
            }
        }
        setVisible(this.historyNickBox, historySection, historySection);
        setVisible(this.historyTxIdBox, false, false);
        // Loading and starting a rollback are blocked while history is loading or the rollback
        // dialog is open, which prevents a second request or dialog.
        setVisible(this.historyLoadButton, historySection, historySection && !this.adminHistoryLoading && !this.rollbackDialogOpen);
        setVisible(this.historyPreviewButton, false, false);
        setVisible(this.rollbackRestoreButton, false, false);
        setVisible(this.rollbackItemsToggleButton, false, false);
        // The item list box is shown only when the dialog is open and item taking is selected.
        setVisible(this.rollbackItemsBox, historySection && this.rollbackDialogOpen && this.rollbackTakeItems,
                historySection && this.rollbackDialogOpen && this.rollbackTakeItems);
        setVisible(this.historyRollbackButton, historySection,
                historySection && !this.adminHistoryLoading && !this.rollbackDialogOpen);
        setVisible(this.rollbackConfirmButton, historySection && this.rollbackDialogOpen,
                historySection && this.rollbackDialogOpen);
        setVisible(this.rollbackCancelButton, historySection && this.rollbackDialogOpen,
                historySection && this.rollbackDialogOpen);
        if (this.historyNickBox != null) {
            this.historyNickBox.setHint(Component.translatable("screen.carmona.bank.admin.history.hint.nick"));
        }
        if (this.historyTxIdBox != null) {
            this.historyTxIdBox.setHint(Component.translatable("screen.carmona.bank.admin.history.hint.txid"));
        }
        if (this.rollbackItemsBox != null) {
            this.rollbackItemsBox.setHint(Component.translatable("screen.carmona.bank.admin.history.hint.items"));
        }
        if (this.rollbackRestoreButton != null) {
            this.rollbackRestoreButton.setMessage(checkMessage("screen.carmona.bank.admin.history.restore_balance", this.rollbackRestoreBalance));
        }
        if (this.rollbackItemsToggleButton != null) {
            this.rollbackItemsToggleButton.setMessage(checkMessage("screen.carmona.bank.admin.history.take_items", this.rollbackTakeItems));
        }
        // The history widgets are used without null checks, so they must exist whenever the
        // history section can be shown. layout.height - 72 here is the same value as pageHeight.
        if (historySection) {
            PaneBounds control = adminHistoryControlBounds(contentX, pageY, pageWidth, layout.height - 72);
            this.historyNickBox.setX(control.x() + 12);
            this.historyNickBox.setY(control.y() + 42);
            this.historyNickBox.setWidth(control.width() - 24);
            this.historyLoadButton.setX(control.x() + 12);
            this.historyLoadButton.setY(control.y() + 70);
            this.historyLoadButton.setWidth(control.width() - 24);
            this.historyRollbackButton.setX(control.x() + 12);
            this.historyRollbackButton.setY(control.y() + 102);
            this.historyRollbackButton.setWidth(control.width() - 24);
            if (this.rollbackDialogOpen) {
                ModalBounds modal = rollbackDialogBounds(layout);
                if (this.rollbackItemsBox != null) {
                    this.rollbackItemsBox.setX(modal.x() + 16);
                    this.rollbackItemsBox.setY(modal.y() + 112);
                    this.rollbackItemsBox.setWidth(modal.width() - 32);
                }
            }
        }

        setVisible(this.adminBankAtmNavButton, bankManagementSection, bankManagementSection);
        setVisible(this.adminBankListAtmNavButton, bankManagementSection, bankManagementSection);
        // During a request the ATM fields are hidden entirely. The balance form fields instead
        // stay visible but inactive.
        boolean showAddAtmFields = bankManagementSection
                && this.adminManagementSection == AdminManagementSection.ADD_ATM
                && !this.requestInFlight;
        setVisible(this.adminAtmCodeBox, showAddAtmFields, showAddAtmFields);
        setVisible(this.adminAtmXBox, showAddAtmFields, showAddAtmFields);
        setVisible(this.adminAtmYBox, showAddAtmFields, showAddAtmFields);
        setVisible(this.adminAtmZBox, showAddAtmFields, showAddAtmFields);
        // The dimension text box is always hidden. The dimension is chosen with
        // adminAtmDimensionButton, whose label comes from adminAtmDimensionIndex.
        setVisible(this.adminAtmDimensionBox, false, false);
        setVisible(this.adminAtmDimensionButton, showAddAtmFields, showAddAtmFields);
        setVisible(this.adminAtmPickButton, showAddAtmFields, showAddAtmFields);
        setVisible(this.adminAtmCreateButton, showAddAtmFields, showAddAtmFields);

        if (this.adminAtmCodeBox != null) {
            this.adminAtmCodeBox.setHint(Component.translatable("screen.carmona.bank.admin.management.add_atm.code.hint"));
        }
        if (this.adminAtmXBox != null) this.adminAtmXBox.setHint(Component.literal("X"));
        if (this.adminAtmYBox != null) this.adminAtmYBox.setHint(Component.literal("Y"));
        if (this.adminAtmZBox != null) this.adminAtmZBox.setHint(Component.literal("Z"));
        if (this.adminAtmDimensionBox != null) {
            this.adminAtmDimensionBox.setHint(Component.translatable("screen.carmona.bank.admin.management.add_atm.dimension.hint"));
        }
        if (bankManagementSection) {
            PaneBounds menuPane = adminBankMenuBounds(contentX, pageY, pageWidth, layout.height - 72);
            PaneBounds contentPane = adminBankContentBounds(contentX, pageY, pageWidth, layout.height - 72);
            if (this.adminBankAtmNavButton != null) {
                this.adminBankAtmNavButton.setX(menuPane.x() + 10);
                this.adminBankAtmNavButton.setY(menuPane.y() + 36);
                this.adminBankAtmNavButton.setWidth(menuPane.width() - 20);
                // The nav button for the current management section is inactive, which marks the
                // selection.
                this.adminBankAtmNavButton.active = this.adminManagementSection != AdminManagementSection.ADD_ATM;
            }
            if (this.adminBankListAtmNavButton != null) {
                this.adminBankListAtmNavButton.setX(menuPane.x() + 10);
                this.adminBankListAtmNavButton.setY(menuPane.y() + 60);
                this.adminBankListAtmNavButton.setWidth(menuPane.width() - 20);
                this.adminBankListAtmNavButton.active = this.adminManagementSection != AdminManagementSection.LIST_ATM;
            }

            int fieldX = contentPane.x() + 12;
            int atmFieldX = contentPane.x() + 12;
            int atmFieldY = contentPane.y() + 28;
            // The ATM form is at most 220 px wide, with rows 24 px apart starting 28 px below the
            // pane top.
            int atmWidth = Math.min(220, contentPane.width() - 24);
            if (this.adminAtmCodeBox != null) {
                this.adminAtmCodeBox.setX(atmFieldX);
                this.adminAtmCodeBox.setY(atmFieldY);
                this.adminAtmCodeBox.setWidth(atmWidth);
            }
            atmFieldY += 24;
            // This fits three boxes with two 6 px gaps into atmWidth. For example, 220 gives (220
            // - 12) / 3 = 69, and the row spans 69 * 3 + 12 = 219 px.
            int coordWidth = Math.max(52, (atmWidth - 12) / 3);
            if (this.adminAtmXBox != null) {
                this.adminAtmXBox.setX(atmFieldX);
                this.adminAtmXBox.setY(atmFieldY);
                this.adminAtmXBox.setWidth(coordWidth);
            }
            if (this.adminAtmYBox != null) {
                this.adminAtmYBox.setX(atmFieldX + coordWidth + 6);
                this.adminAtmYBox.setY(atmFieldY);
                this.adminAtmYBox.setWidth(coordWidth);
            }
            if (this.adminAtmZBox != null) {
                this.adminAtmZBox.setX(atmFieldX + (coordWidth + 6) * 2);
                this.adminAtmZBox.setY(atmFieldY);
                this.adminAtmZBox.setWidth(coordWidth);
            }
            atmFieldY += 24;
            if (this.adminAtmDimensionButton != null) {
                this.adminAtmDimensionButton.setX(atmFieldX);
                this.adminAtmDimensionButton.setY(atmFieldY);
                this.adminAtmDimensionButton.setWidth(atmWidth);
                this.adminAtmDimensionButton.setMessage(Component.literal(dimensionLabel(this.adminAtmDimensionIndex)));
            }
            atmFieldY += 24;
            if (this.adminAtmPickButton != null) {
                this.adminAtmPickButton.setX(atmFieldX);
                this.adminAtmPickButton.setY(atmFieldY);
                this.adminAtmPickButton.setWidth(atmWidth);
            }
            atmFieldY += 24;
            if (this.adminAtmCreateButton != null) {
                this.adminAtmCreateButton.setX(atmFieldX);
                this.adminAtmCreateButton.setY(atmFieldY);
                this.adminAtmCreateButton.setWidth(atmWidth);
            }
        }

        if (this.closeButton != null) {
            this.closeButton.visible = false;
            this.closeButton.active = false;
        }
        // This runs last, after every widget has its final visibility and position.
        syncAdminForm();
    }

    /**
     * Screen frame in pixels. contentX and contentWidth describe the area right of the sidebar.
     */
    private record Layout(int left, int top, int width, int height, int sidebarWidth, int contentX, int contentWidth) {
    }

    private record PaneBounds(int x, int y, int width, int height) {
    }

    private record CardsPageLayout(
            PaneBounds cardsPane,
            PaneBounds accountsPane,
            PaneBounds historyPane,
            PaneBounds actionsPane
    ) {
    }

    private record TransferPageLayout(
            PaneBounds friendsPane,
            PaneBounds formPane
    ) {
    }

    /**
     * Same shape as PaneBounds but a separate type, used for dialog frames.
     */
    private record ModalBounds(int x, int y, int width, int height) {
    }
}
