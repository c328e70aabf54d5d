package com.jalvenix.bank;
import com.google.gson.JsonObject;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * Main bank screen. Every init() rebuilds all widgets and resets the view state, then picks up a
 * cached connection state so reopening does not always start from scratch.
 */
public final class BankScreen extends Screen {
    /**
     * Screen-space rectangle for the window, plus the split between the sidebar and the content
     * column that all widget positions are derived from.
     */
    private record Layout(int left, int top, int width, int height, int sidebarWidth, int contentX, int contentWidth) {
    }

    /**
     * A fresh init() always starts in CONNECTING_API until a cached or probed state replaces it.
     */
    private enum ConnectionDisplayState {
        CONNECTING_API,
        WAITING_NETWORK,
        LICENSE_REQUIRED,
        CONNECTED
    }

    private enum AdminSection {
        BALANCE, RIGHTS, HISTORY, BANK_MANAGEMENT
    }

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
    /**
     * Index 0 is the default written into the dimension box and used for the first button label,
     * so the order here decides the initial dimension.
     */
    private static final String[] DIMENSION_KEYS = {"overworld", "the_nether", "the_end"};

    private Component status;
    private boolean apiConnected;
    private ConnectionDisplayState connectionDisplayState = ConnectionDisplayState.CONNECTING_API;
    private long connectAnimationStartedAt;
    /**
     * -1 means the logo fade has not started. init() resets it to this value.
     */
    private long logoFadeStartedAt = -1L;
    private boolean connectionProbeInFlight;
    private boolean initialLoadsStarted;
    private long nextConnectionProbeAt;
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
    private JsonObject transferSuggestionsData = new JsonObject();
    private boolean transferCardMenuOpen;
    private boolean transferSuggestionsLoading;
    private String transferSuggestionsQuery = "";
    private int transferSuggestionsRequestToken;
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
    /**
     * -1 means no card is targeted. The close-dialog indices below use the same value.
     */
    private int cardContextMenuIndex = -1;
    private CardContextArea cardContextArea = CardContextArea.NONE;
    private boolean cardCloseDialogOpen;
    private int cardCloseSourceIndex = -1;
    private int cardCloseTargetIndex = -1;
    private boolean adminUserMenuOpen;
    private String adminUserMenuNick = "";

    @Override
    protected void init() {
        super.init();
        // init() can run more than once for the same screen. Dropping the old widgets first keeps
        // a rebuild from stacking duplicate buttons and boxes.
        clearWidgets();
        // Reset all view state: scroll positions, drag grabs, open menus and dialogs. Values from
        // the previous build could point at widgets or positions that no longer exist.
        status = null;
        apiConnected = false;
        connectionDisplayState = ConnectionDisplayState.CONNECTING_API;
        logoFadeStartedAt = -1L;
        // The connecting animation is timed from this moment, so it restarts on every rebuild.
        connectAnimationStartedAt = System.currentTimeMillis();
        connectionProbeInFlight = false;
        initialLoadsStarted = false;
        // Zero puts the next probe time in the past.
        nextConnectionProbeAt = 0L;
        cardsHistoryTargetScroll = 0.0;
        cardsHistoryVisualScroll = 0.0;
        cardsHistoryScrollbarDragging = false;
        cardsHistoryScrollbarGrabOffset = 0.0;
        cardsListScrollRows = 0;
        merchantAccountsScrollRows = 0;
        cardsListScrollbarDragging = false;
        merchantAccountsScrollbarDragging = false;
        cardsListScrollbarGrabOffset = 0.0;
        merchantAccountsScrollbarGrabOffset = 0.0;
        cardContextMenuOpen = false;
        cardContextMenuIndex = -1;
        cardContextArea = CardContextArea.NONE;
        cardCloseDialogOpen = false;
        cardCloseSourceIndex = -1;
        cardCloseTargetIndex = -1;
        transferCardMenuOpen = false;
        transferSuggestionsLoading = false;
        transferSuggestionsData = new JsonObject();
        transferSuggestionsQuery = "";
        transferSuggestionsRequestToken = 0;
        lifeHistoryScroll = 0;
        lifeHistoryTargetScroll = 0;
        lifeHistoryVisualScroll = 0.0;
        lifeHistoryScrollbarDragging = false;
        lifeHistoryScrollbarGrabOffset = 0.0;
        adminHistoryScroll = 0;
        adminHistoryTargetScroll = 0.0;
        adminHistoryVisualScroll = 0.0;
        adminHistoryScrollbarDragging = false;
        adminHistoryScrollbarGrabOffset = 0.0;
        adminUserMenuOpen = false;
        adminUserMenuNick = "";
        // This must come after the resets above, which clear apiConnected. It must also come
        // before the connection branch at the end, which reads it.
        restoreCachedConnectionState();
        Layout layout = layout();
        // Example: with layout.height 260, the panel spans top+54 to top+242 (panelH 188).
        int contentX = layout.contentX, panelY = layout.top + 54;
        int panelW = layout.contentWidth, panelH = layout.height - 72;
        // The nav column is 44 px narrower than the sidebar and centred in it after a 10 px inset.
        // Example: sidebarWidth 140 gives navW 96 and navX = left + 32.
        int navW = layout.sidebarWidth - 44;
        int navX = layout.left + 10 + (layout.sidebarWidth - navW) / 2;
        int navY = layout.top + 84;
        // Nav buttons are 28 px tall on a 38 px pitch, which leaves a 10 px gap between them.
        homeButton = addRenderableWidget(Button.builder(BankPage.HOME.label(), b -> switchPage(BankPage.HOME))
                .bounds(navX, navY, navW, 28)
                .build());
        cardsButton = addRenderableWidget(Button.builder(BankPage.CARDS.label(), b -> switchPage(BankPage.CARDS))
                .bounds(navX, navY + 38, navW, 28)
                .build());
        transferPageButton = addRenderableWidget(Button.builder(BankPage.TRANSFER.label(), b -> switchPage(BankPage.TRANSFER))
                .bounds(navX, navY + 76, navW, 28)
                .build());
        lifeButton = addRenderableWidget(Button.builder(BankPage.LIFE.label(), b -> {
                })
                .bounds(navX, navY + 114, navW, 28)
                .build());
        supportButton = addRenderableWidget(Button.builder(BankPage.SUPPORT.label(), b -> switchPage(BankPage.SUPPORT))
                .bounds(navX, navY + 152, navW, 28)
                .build());
        // Pinned to the bottom of the sidebar rather than stacked with the other pages. It ends 18
        // px above the window's bottom edge.
        adminPageButton = addRenderableWidget(Button.builder(BankPage.ADMIN.label(), b -> switchPage(BankPage.ADMIN))
                .bounds(navX, layout.top + layout.height - 42, navW, 24)
                .build());
        // Right-aligned with a 12 px margin: it is 92 wide and starts 104 from the right edge.
        closeButton = addRenderableWidget(Button.builder(Component.translatable("screen.carmona.bank.button.close"), b -> onClose())
                .bounds(layout.left + layout.width - 104, layout.top + layout.height - 30, 92, 20)
                .build());
        closeButton.visible = false;
        closeButton.active = false;

        // Anchored to the panel bottom, 46 px up, so it follows the panel height.
        homeAssistantBox = addRenderableWidget(new EditBox(font, contentX + 22, panelY + panelH - 46, panelW - 156, 20, Component.empty()));
        homeAssistantBox.setMaxLength(160);
        cardPrevButton = addRenderableWidget(Button.builder(Component.translatable("screen.carmona.bank.cards.prev"), b -> changeCard(-1))
                .bounds(contentX + 16, panelY + panelH - 30, 24, 20).build());
        cardNextButton = addRenderableWidget(Button.builder(Component.translatable("screen.carmona.bank.cards.next"), b -> changeCard(1))
                .bounds(contentX + 46, panelY + panelH - 30, 24, 20).build());
        cardCreateButton = addRenderableWidget(Button.builder(Component.translatable("screen.carmona.bank.cards.create"), b -> requestCreateCard())
                .bounds(contentX + panelW - 260, panelY + panelH - 30, 120, 20).build());
        supportTelegramButton = addRenderableWidget(Button.builder(Component.translatable("screen.carmona.bank.support.contact.telegram"), b -> {
                })
                .bounds(contentX + 22, panelY + 52, 84, 20).build());
        supportDiscordButton = addRenderableWidget(Button.builder(Component.translatable("screen.carmona.bank.support.contact.discord"), b -> setSupportContact(SupportContact.DISCORD))
                .bounds(contentX + 112, panelY + 52, 84, 20).build());
        supportGameButton = addRenderableWidget(Button.builder(Component.translatable("screen.carmona.bank.support.contact.game"), b -> setSupportContact(SupportContact.GAME))
                .bounds(contentX + 202, panelY + 52, 84, 20).build());
        supportUserBox = addRenderableWidget(new EditBox(font, contentX + 16, panelY + 126, panelW - 32, 20, Component.empty()));
        supportUserBox.setMaxLength(80);
        supportMessageBox = addRenderableWidget(new EditBox(font, contentX + 16, panelY + 170, panelW - 32, 20, Component.empty()));
        supportMessageBox.setMaxLength(200);
        supportSendButton = addRenderableWidget(Button.builder(Component.translatable("screen.carmona.bank.support.send"), b -> submitSupportTicket())
                .bounds(contentX + panelW - 148, panelY + 208, 126, 20).build());

        transferNickBox = addRenderableWidget(new EditBox(font, contentX + 16, panelY + 92, 170, 20, Component.empty()));
        transferNickBox.setMaxLength(64);
        // Amount fields use the AMOUNT mode of NumericEditBox. The ATM coordinate fields below use
        // COORD instead.
        transferAmountBox = addRenderableWidget(new NumericEditBox(font, contentX + 16, panelY + 126, 170, 20, Component.empty(), NumericEditBox.Mode.AMOUNT));
        transferAmountBox.setMaxLength(16);
        transferCommentBox = addRenderableWidget(new EditBox(font, contentX + 16, panelY + 186, 170, 20, Component.empty()));
        transferCommentBox.setMaxLength(120);
        // The placeholder goes into the widget message, not its value, so the comment field starts
        // empty.
        transferCommentBox.setMessage(Component.literal(randomTransferPlaceholder()));
        transferFriendBox = addRenderableWidget(new EditBox(font, contentX + 16, panelY + 220, 170, 20, Component.empty()));
        transferFriendBox.setMaxLength(64);
        transferSendButton = addRenderableWidget(Button.builder(Component.translatable("screen.carmona.bank.transfer.submit"), b -> submitTransfer())
                .bounds(contentX + panelW - 148, panelY + 208, 126, 20).build());
        transferFriendAddButton = addRenderableWidget(Button.builder(Component.literal("+"), b -> addTransferFriend())
                .bounds(contentX + 192, panelY + 220, 20, 20).build());
        transferCardMenuButton = addRenderableWidget(Button.builder(Component.literal("..."), b -> toggleTransferCardMenu())
                .bounds(contentX + 192, panelY + 152, 28, 20).build());
        // Besides being hidden and inactive, the button is shrunk to zero size, so it has no area
        // to catch clicks.
        transferCardMenuButton.visible = false;
        transferCardMenuButton.active = false;
        transferCardMenuButton.setHeight(0);
        transferCardMenuButton.setWidth(0);

        adminBalanceTabButton = addRenderableWidget(Button.builder(Component.translatable("screen.carmona.bank.admin.section.balance"), b -> switchAdminSection(AdminSection.BALANCE))
                .bounds(contentX + 16, panelY + 12, 88, 20).build());
        adminRightsTabButton = addRenderableWidget(Button.builder(Component.translatable("screen.carmona.bank.admin.section.rights"), b -> switchAdminSection(AdminSection.RIGHTS))
                .bounds(contentX + 108, panelY + 12, 88, 20).build());
        adminHistoryTabButton = addRenderableWidget(Button.builder(Component.translatable("screen.carmona.bank.admin.section.history"), b -> switchAdminSection(AdminSection.HISTORY))
                .bounds(contentX + 200, panelY + 12, 88, 20).build());
        adminManageTabButton = addRenderableWidget(Button.builder(Component.translatable("screen.carmona.bank.admin.section.management"), b -> switchAdminSection(AdminSection.BANK_MANAGEMENT))
                .bounds(contentX + 292, panelY + 12, 124, 20).build());

        // Transfer and deposit share the same position, so which of them shows is left to
        // updateAllUi().
        transferActionButton = addRenderableWidget(Button.builder(BankAction.TRANSFER.buttonLabel(), b -> switchAdminAction(BankAction.TRANSFER))
                .bounds(contentX + 16, panelY + 48, 92, 20).build());
        depositActionButton = addRenderableWidget(Button.builder(BankAction.DEPOSIT.buttonLabel(), b -> switchAdminAction(BankAction.DEPOSIT))
                .bounds(contentX + 16, panelY + 48, 108, 20).build());
        withdrawActionButton = addRenderableWidget(Button.builder(BankAction.WITHDRAW.buttonLabel(), b -> switchAdminAction(BankAction.WITHDRAW))
                .bounds(contentX + 132, panelY + 48, 108, 20).build());
        adjustActionButton = addRenderableWidget(Button.builder(BankAction.ADJUST.buttonLabel(), b -> switchAdminAction(BankAction.ADJUST))
                .bounds(contentX + 248, panelY + 48, 108, 20).build());
        targetBox = addRenderableWidget(new EditBox(font, contentX + 16, panelY + 92, panelW - 32, 20, Component.empty()));
        targetBox.setMaxLength(64);
        amountBox = addRenderableWidget(new NumericEditBox(font, contentX + 16, panelY + 136, 120, 20, Component.empty(), NumericEditBox.Mode.AMOUNT));
        amountBox.setMaxLength(16);
        noteBox = addRenderableWidget(new EditBox(font, contentX + 144, panelY + 136, panelW - 160, 20, Component.empty()));
        noteBox.setMaxLength(120);
        // The label starts empty and is filled in per selected action.
        submitButton = addRenderableWidget(Button.builder(Component.empty(), b -> submitAdminAction())
                .bounds(contentX + 16, panelY + 170, panelW - 32, 20).build());

        adminNickBox = addRenderableWidget(new EditBox(font, contentX + 16, panelY + 92, panelW - 32, 20, Component.empty()));
        adminNickBox.setMaxLength(64);
        rightsLoadButton = addRenderableWidget(Button.builder(Component.translatable("screen.carmona.bank.admin.history.load"), b -> loadRightsTarget())
                .bounds(contentX + panelW - 116, panelY + 92, 100, 20).build());
        addAdminButton = addRenderableWidget(Button.builder(Component.translatable("screen.carmona.bank.admin.add"), b -> changeAdmin(true))
                .bounds(contentX + 16, panelY + 126, 100, 20).build());
        removeAdminButton = addRenderableWidget(Button.builder(Component.translatable("screen.carmona.bank.admin.remove"), b -> changeAdmin(false))
                .bounds(contentX + 122, panelY + 126, 100, 20).build());
        blockUserButton = addRenderableWidget(Button.builder(Component.translatable("screen.carmona.bank.admin.block"), b -> setBlocked(true))
                .bounds(contentX + 228, panelY + 126, 100, 20).build());
        unblockUserButton = addRenderableWidget(Button.builder(Component.translatable("screen.carmona.bank.admin.unblock"), b -> setBlocked(false))
                .bounds(contentX + 334, panelY + 126, 100, 20).build());
        // Hidden off-screen placeholder buttons
        rightPanelButton = addRenderableWidget(Button.builder(Component.empty(), b -> {
                })
                .bounds(contentX - 999, panelY + 156, 1, 1).build());
        rightPanelButton.visible = false;
        rightBalanceButton = addRenderableWidget(Button.builder(Component.empty(), b -> {
                })
                .bounds(contentX - 999, panelY + 156, 1, 1).build());
        rightBalanceButton.visible = false;
        rightUsersButton = addRenderableWidget(Button.builder(Component.empty(), b -> {
                })
                .bounds(contentX - 999, panelY + 156, 1, 1).build());
        rightUsersButton.visible = false;
        adminRoleCycleButton = addRenderableWidget(Button.builder(localizedComponent("\u0420\u043e\u043b\u044c", "Role"), b -> cycleUserRole())
                .bounds(contentX + 16, panelY + 156, 200, 20).build());
        rightsSaveButton = addRenderableWidget(Button.builder(Component.translatable("screen.carmona.bank.admin.rights.save"), b -> saveRights())
                .bounds(contentX + 224, panelY + 156, 104, 20).build());
        abuseReasonBox = addRenderableWidget(new EditBox(font, contentX + 16, panelY + 212, panelW - 172, 20, Component.empty()));
        abuseReasonBox.setMaxLength(160);
        createCaseButton = addRenderableWidget(Button.builder(Component.translatable("screen.carmona.bank.admin.case.create"), b -> createAbuseCase())
                .bounds(contentX + panelW - 144, panelY + 212, 128, 20).build());
        abuseCaseIdBox = addRenderableWidget(new EditBox(font, contentX + 16, panelY + 244, 120, 20, Component.empty()));
        // Case IDs and transaction IDs are capped at 12 characters.
        abuseCaseIdBox.setMaxLength(12);
        resolveCaseButton = addRenderableWidget(Button.builder(Component.translatable("screen.carmona.bank.admin.case.resolve"), b -> resolveAbuseCase())
                .bounds(contentX + 144, panelY + 244, 136, 20).build());

        historyNickBox = addRenderableWidget(new EditBox(font, contentX + 16, panelY + 92, panelW - 140, 20, Component.empty()));
        historyNickBox.setMaxLength(64);
        historyTxIdBox = addRenderableWidget(new EditBox(font, contentX + 16, panelY + 126, 120, 20, Component.empty()));
        historyTxIdBox.setMaxLength(12);
        historyLoadButton = addRenderableWidget(Button.builder(Component.translatable("screen.carmona.bank.admin.history.load"), b -> loadAdminHistory())
                .bounds(contentX + panelW - 116, panelY + 92, 100, 20).build());
        historyPreviewButton = addRenderableWidget(Button.builder(Component.translatable("screen.carmona.bank.admin.history.preview"), b -> loadRollbackPreviewByTextId())
                .bounds(contentX + 144, panelY + 126, 136, 20).build());
        rollbackRestoreButton = addRenderableWidget(Button.builder(Component.empty(), b -> toggleRollbackRestore())
                .bounds(contentX + 16, panelY + 158, 168, 20).build());
        rollbackItemsToggleButton = addRenderableWidget(Button.builder(Component.empty(), b -> toggleRollbackItems())
                .bounds(contentX + 190, panelY + 158, 156, 20).build());
        rollbackItemsBox = addRenderableWidget(new EditBox(font, contentX + 16, panelY + 188, panelW - 32, 20, Component.empty()));
        rollbackItemsBox.setMaxLength(160);
        historyRollbackButton = addRenderableWidget(Button.builder(Component.translatable("screen.carmona.bank.admin.history.rollback_open"), b -> openRollbackDialog())
                .bounds(contentX + panelW - 164, panelY + 158, 148, 20).build());
        rollbackConfirmButton = addRenderableWidget(Button.builder(Component.translatable("screen.carmona.bank.admin.history.rollback_confirm"), b -> rollbackByTextId())
                .bounds(contentX + panelW - 164, panelY + 190, 148, 20).build());
        rollbackCancelButton = addRenderableWidget(Button.builder(Component.translatable("screen.carmona.bank.button.close"), b -> closeRollbackDialog())
                .bounds(contentX + panelW - 320, panelY + 190, 148, 20).build());
        adminBankAtmNavButton = addRenderableWidget(Button.builder(
                Component.translatable("screen.carmona.bank.admin.management.menu.add_atm"),
                b -> switchAdminManagementSection(AdminManagementSection.ADD_ATM)
        ).bounds(contentX + 16, panelY + 52, 120, 20).build());
        adminBankListAtmNavButton = addRenderableWidget(Button.builder(
                localizedComponent("\u0421\u043f\u0438\u0441\u043e\u043a ATM", "ATM list"),
                b -> { switchAdminManagementSection(AdminManagementSection.LIST_ATM); loadAtmList(); }
        ).bounds(contentX + 16, panelY + 76, 120, 20).build());

        // ATM form column: afx is fixed and fy moves down 24 px per row (20 px widget plus a 4 px
        // gap). Starting at panelY+52, the rows land at +52, +76, +100, +124 and +148.
        int afx = contentX + 150, fy = panelY + 52;
        adminAtmCodeBox = addRenderableWidget(new EditBox(font, afx, fy, 180, 20, Component.empty()));
        adminAtmCodeBox.setMaxLength(64); fy += 24;
        // Three 56 px boxes with 6 px gaps: Z starts at afx+124 and ends at afx+180, matching the
        // 180 px width of the other rows.
        int halfW = 56;
        adminAtmXBox = addRenderableWidget(new NumericEditBox(font, afx, fy, halfW, 20, Component.empty(), NumericEditBox.Mode.COORD)); adminAtmXBox.setMaxLength(16);
        adminAtmYBox = addRenderableWidget(new NumericEditBox(font, afx + halfW + 6, fy, halfW, 20, Component.empty(), NumericEditBox.Mode.COORD)); adminAtmYBox.setMaxLength(16);
        adminAtmZBox = addRenderableWidget(new NumericEditBox(font, afx + (halfW + 6) * 2, fy, halfW, 20, Component.empty(), NumericEditBox.Mode.COORD)); adminAtmZBox.setMaxLength(16); fy += 24;
        adminAtmDimensionBox = addRenderableWidget(new EditBox(font, afx, fy, 180, 20, Component.empty()));
        adminAtmDimensionBox.setMaxLength(48);
        // The box holds the dimension key but cannot be typed into. The button placed on the same
        // rectangle cycles through DIMENSION_KEYS instead.
        adminAtmDimensionBox.setValue(DIMENSION_KEYS[0]);
        adminAtmDimensionBox.setEditable(false);
        // dimensionLabel(0) matches the DIMENSION_KEYS[0] value set just above. Both must change
        // together.
        adminAtmDimensionButton = addRenderableWidget(Button.builder(Component.literal(dimensionLabel(0)), b -> cycleAtmDimension())
                .bounds(afx, fy, 180, 20).build()); fy += 24;
        adminAtmPickButton = addRenderableWidget(Button.builder(localizedComponent("\ud83d\udccd \u041f\u043e\u0434 \u0432\u0437\u0433\u043b\u044f\u0434\u043e\u043c", "\ud83d\udccd Under cursor"), b -> pickBlockUnderSight())
                .bounds(afx, fy, 180, 20).build()); fy += 24;
        adminAtmCreateButton = addRenderableWidget(Button.builder(Component.translatable("screen.carmona.bank.admin.management.add_atm.submit"), b -> submitAddAtm())
                .bounds(afx, fy, 180, 20).build());

        // When connected, mark the initial loads as started. Page data is fetched only if none is
        // present yet.
        if (apiConnected) {
            initialLoadsStarted = true;
            if (!hasInitialPageData()) {
                loadAdminUsers(true);
                loadCurrentPageData();
            } else {
                cardsHistoryTargetScroll = clampDouble(cardsHistoryTargetScroll, 0.0, 0.0);
                cardsHistoryVisualScroll = clampDouble(cardsHistoryVisualScroll, 0.0, 0.0);
            }
        } else if (!connectionCacheFresh()) {
            probeConnection();
        }
        // This runs last so visibility and labels are applied once every widget above exists.
        updateAllUi();
    }

}
