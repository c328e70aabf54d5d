package com.jalvenix.bank;
import com.google.gson.JsonObject;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

public final class BankScreen extends Screen {
    /**
     * Each page label is a translation key, resolved when label() is called rather than stored as
     * text.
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
    private enum ConnectionDisplayState {
        CONNECTING_API,
        WAITING_NETWORK,
        LICENSE_REQUIRED,
        CONNECTED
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

    private enum CardContextArea {
        NONE,
        PERSONAL_EMPTY,
        MERCHANT_EMPTY
    }

    /**
     * Each contact holds its own translation key, like BankPage.
     */
    private enum SupportContact {
        TELEGRAM("screen.carmona.bank.support.contact.telegram"),
        DISCORD("screen.carmona.bank.support.contact.discord"),
        GAME("screen.carmona.bank.support.contact.game");

        private final String key;

        SupportContact(String key) {
            this.key = key;
        }

        public Component label() {
            return Component.translatable(this.key);
        }
    }

    private enum BankAction {
        TRANSFER("transfer"),
        DEPOSIT("deposit"),
        WITHDRAW("withdraw"),
        ADJUST("adjust");

        private final String key;

        BankAction(String key) {
            this.key = key;
        }

        /**
         * Builds the translation key from the action key, for example
         * "screen.carmona.bank.action.transfer.label". Every action needs .label, .hint and
         * .submit entries.
         */
        public Component buttonLabel() {
            return Component.translatable("screen.carmona.bank.action." + this.key + ".label");
        }

        public Component targetHint() {
            return Component.translatable("screen.carmona.bank.action." + this.key + ".hint");
        }

        public Component submitLabel() {
            return Component.translatable("screen.carmona.bank.action." + this.key + ".submit");
        }
    }
    // ═══ Цвета ═══
    private static final int SCREEN_BG_TOP = 0xE3071220;
    private static final int SCREEN_BG_BOTTOM = 0xF0020810;
    private static final int PANEL_BG = 0xEE0B1730;
    private static final int PANEL_BORDER = 0xFF2D6BAA;
    private static final int PANEL_INNER = 0xCC102244;
    private static final int HEADER_TOP = 0xFF12335E;
    private static final int HEADER_BOTTOM = 0xFF0D203E;
    private static final int SIDEBAR_BG = 0xCC091729;
    private static final int SIDEBAR_ACCENT = 0xFF4B9EFF;
    private static final int TEXT_PRIMARY = 0xFFF2F7FF;
    private static final int TEXT_MUTED  = 0xFF9AB6D8;
    private static final int TEXT_SOFT   = 0xFF73D3FF;
    private static final int TEXT_DIM    = 0xFF74859A;
    private static final int STATUS_INFO = 0xFF7FCBFF;
    private static final int STATUS_OK   = 0xFF7FE2B1;
    private static final int STATUS_WARN = 0xFFFFD37A;
    private static final int STATUS_ERROR = 0xFFFF8B94;
    private static final int FACE_SIZE = 28;
    private static final int LINE_HEIGHT = 11;
    /**
     * These values match the GLFW key codes that Minecraft passes to key handlers, for example 257
     * for Enter and 335 for keypad Enter.
     */
    private static final int KEY_ESCAPE = 256;
    private static final int KEY_ENTER = 257;
    private static final int KEY_KP_ENTER = 335;
    private static final int KEY_BACKSPACE = 259;
    private static final int KEY_SPACE = 32;
    private static final Component TITLE = Component.translatable("screen.carmona.bank.title");
    private static final Identifier LOGO_TEXTURE = Identifier.fromNamespaceAndPath("carmona", "textures/gui/logo.png");
    /**
     * The logo ratio is 1016:297, about 3.42:1. Drawn 40 px tall it comes out about 137 px wide.
     */
    private static final int LOGO_TEXTURE_WIDTH = 1016;
    private static final int LOGO_TEXTURE_HEIGHT = 297;
    private static final int PAGE_Y_OFFSET = 54;
    private static final int PAGE_HEIGHT_OFFSET = 72;
    private static final int RIGHTS_LIST_ROW_HEIGHT = 22;
    private static final int HISTORY_LIST_ROW_HEIGHT = 26;
    private static final int LIFE_HISTORY_ROW_HEIGHT = 38;
    private static final int ADMIN_HISTORY_ROW_HEIGHT = 46;
    private static final int CARD_HISTORY_GROUP_HEIGHT = 20;
    private static final int CARD_HISTORY_ITEM_HEIGHT = 34;
    private static final int CARD_TILE_HEIGHT = 46;
    private static final int MAX_PERSONAL_CARDS = 1;
    private static final int CARD_HISTORY_FETCH_LIMIT = 9999;
    private static final int DESIGN_LAYOUT_WIDTH = 760;
    private static final int DESIGN_LAYOUT_HEIGHT = 420;
    private static final int RIGHT_TOGGLE_SIZE = 16;
    private static final int SCROLLBAR_TRACK_WIDTH = 3;
    private static final int SCROLLBAR_HOT_WIDTH = 11;
    private static final int CARD_SECTION_TOP_OFFSET = 30;
    private static final int CARD_SECTION_BOTTOM_FOOTER = 8;
    private static final int CARDS_STACKED_LAYOUT_WIDTH = 308;
    private static final int CARDS_DESKTOP_HISTORY_RATIO = 50;
    private static final int CARDS_HISTORY_MIN_WIDTH = 252;
    private static final int CARDS_LEFT_MIN_WIDTH = 150;
    private static final int CARDS_HISTORY_GAP = 10;
    private static final int CARDS_HISTORY_HEADER_TOP = 12;
    private static final int CARDS_HISTORY_HEADER_HEIGHT = 26;
    private static final int CARDS_HISTORY_OUTER_INSET = 6;
    private static final int CARDS_HISTORY_LIST_TOP_GAP = 8;
    private static final int CARDS_HISTORY_LIST_BOTTOM_GAP = 8;
    private static final int CARDS_HISTORY_ROW_INSET = 6;
    private static final int CARDS_HISTORY_ICON_SIZE = 18;
    private static final int CARDS_HISTORY_TEXT_GAP = 8;
    private static final int CARDS_HISTORY_AMOUNT_MIN_WIDTH = 72;
    private static final int CARDS_HISTORY_AMOUNT_MAX_WIDTH = 136;
    /**
     * The alpha is 0x24, about 14% opacity, so the row fill only lightly tints what is drawn under
     * it.
     */
    private static final int CARDS_HISTORY_ROW_FILL = 0x240C1A31;

    private static final int TRANSFER_FRIEND_LIMIT = 7;
    private static final int TRANSFER_SUGGESTION_LIMIT = 3;
    private static final int TRANSFER_FRIEND_ROW_HEIGHT = 36;
    private static final int TRANSFER_SUGGESTION_ROW_HEIGHT = 28;
    private static final int TRANSFER_CARD_MENU_ROW_HEIGHT = 24;
    private static final int RESPONSIVE_UI_MIN_WIDTH = 420;
    private static final int RESPONSIVE_UI_MIN_HEIGHT = 252;
    /**
     * This is sixty seconds between connection pings.
     */
    private static final long CONNECTION_PING_INTERVAL_MS = 60_000L;
    // Ключи ролей
    private static final String[] ROLE_KEYS =
        {"user", "moderator", "developer", "admin", "server_owner", "bank_owner"};
    // Русские названия для RU и английские для EN
    private static final String[] ROLE_LABELS_RU =
        {"Пользователь", "Модератор", "Разработчик", "Администрация", "Владелец (сервера)", "Владелец (банка)"};
    /**
     * This must keep the same length and order as ROLE_KEYS and ROLE_LABELS_RU, because roleLabel
     * reads all three with one index.
     */
    private static final String[] ROLE_LABELS_EN =
        {"User", "Moderator", "Developer", "Administration", "Owner (server)", "Owner (bank)"};
    /**
     * These are the nine rights the roles table can grant. "basic" and "view_logs" appear in the
     * per-role table above but are not in this list.
     */
    private static final String[] ROLE_KEYS_RIGHTS =
        {"admin_panel", "manage_users", "manage_balance", "view_history", "rollback_transactions", "manage_abuse", "manage_atms", "manage_server", "manage_roles"};
    /**
     * The total thinking time is two 3-second phases, and each phase covers three 1-second dot
     * steps.
     */
    private static final long HOME_ASSISTANT_THINK_DURATION_MS = 6_000L;
    private static final long HOME_ASSISTANT_THINK_PHASE_MS = 3_000L;
    private static final long HOME_ASSISTANT_DOT_STEP_MS = 1_000L;
    // Кэш статуса подключения — статические поля, переживают пересоздание Screen
    private static volatile long sharedConnectionCheckedAt;
    private static volatile boolean sharedApiConnected;

    // Права каждой роли заданы строкой через запятую, по индексу роли в ROLE_KEYS
    private boolean roleHasRight(String role, String right) {
        // A null or blank role is treated as "user", so callers can pass a missing role without a
        // check.
        if (role == null || role.isBlank()) role = "user";
        int idx = java.util.Arrays.asList(ROLE_KEYS).indexOf(role);
        // An unknown role falls back to index 0 and gets only the "basic" row.
        if (idx < 0) idx = 0;
        // This table must stay the same length and order as ROLE_KEYS. Rights grow by role, except
        // that moderator and developer lack admin_panel, and only developer has view_logs.
        String[] rights = {
            "basic",
            "view_history,rollback_transactions,manage_abuse,manage_balance",
            "view_history,rollback_transactions,manage_abuse,manage_balance,view_logs",
            "admin_panel,manage_users,manage_balance,view_history,rollback_transactions,manage_abuse,manage_atms",
            "admin_panel,manage_users,manage_balance,view_history,rollback_transactions,manage_abuse,manage_atms,manage_server",
            "admin_panel,manage_users,manage_balance,view_history,rollback_transactions,manage_abuse,manage_atms,manage_server,manage_roles"
        };
        // This is a substring test on the whole comma string, not a split on commas. The clamp
        // keeps the index in range if ROLE_KEYS ever gets more entries than this table.
        return rights[Math.min(idx, rights.length - 1)].contains(right);
    }

    /**
     * An unrecognised right key is shown as the raw key instead of failing.
     */
    private String rightLabel(String right) {
        return switch (right) {
            case "admin_panel" -> localizedText("Панель админа", "Admin panel");
            case "manage_users" -> localizedText("Управление юзерами", "Manage users");
            case "manage_balance" -> localizedText("Баланс", "Balance");
            case "view_history" -> localizedText("История", "History");
            case "rollback_transactions" -> localizedText("Откаты", "Rollbacks");
            case "manage_abuse" -> localizedText("Жалобы", "Reports");
            case "manage_atms" -> localizedText("Банкоматы", "ATMs");
            case "manage_server" -> localizedText("Сервер", "Server");
            case "manage_roles" -> localizedText("Роли", "Roles");
            case "view_logs" -> localizedText("Логи", "Logs");
            default -> right;
        };
    }

    /**
     * A role not in ROLE_KEYS is returned unchanged, including null.
     */
    private String roleLabel(String role) {
        int idx = java.util.Arrays.asList(ROLE_KEYS).indexOf(role);
        if (idx >= 0) return localizedText(ROLE_LABELS_RU[idx], ROLE_LABELS_EN[idx]);
        return role;
    }

    /**
     * An index outside DIMENSION_LABELS gives an empty label rather than an exception.
     */
    private String dimensionLabel(int idx) {
        if (idx >= 0 && idx < DIMENSION_LABELS.length)
            return localizedText(DIMENSION_LABELS[idx], DIMENSION_LABELS_EN[idx]);
        return "";
    }

    /**
     * This is static like the fields above, so a reopened screen starts from the last known state
     * rather than CONNECTING_API.
     */
    private static volatile ConnectionDisplayState sharedConnectionDisplayState =
            ConnectionDisplayState.CONNECTING_API;
    private static volatile boolean sharedRemoteIsOp;

    /**
     * The title is a translatable component, so it follows the client language.
     */
    public BankScreen() {
        super(TITLE);
    }

    /**
     * Static and volatile, so a write from any thread is seen by the next read and by every later
     * BankScreen instance.
     */
    public static void setRemoteIsOp(boolean isOp) {
        sharedRemoteIsOp = isOp;
    }
    private BankPage page = BankPage.HOME;
    private AdminSection adminSection = AdminSection.BALANCE;
    private BankAction adminAction = BankAction.DEPOSIT;
    private SupportContact supportContact = SupportContact.GAME;
    /**
     * Boxed so that null is a third state, separate from true and false.
     */
    private Boolean discordLinked = null;
    private String discordLinkedName = "";
    private boolean discordStatusLoading = false;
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
    /**
     * The JsonObject fields start as empty objects, not null. lifeDetailTx and transactionDetailTx
     * below start as null.
     */
    private JsonObject atmListData = new JsonObject();
    private boolean atmListLoading = false;
    private String atmListDeleteCode = ""; // код банкомата ожидающего подтверждения удаления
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
    private EditBox adminAtmXBox, adminAtmYBox, adminAtmZBox;
    private EditBox adminAtmDimensionBox;
    private Button adminAtmDimensionButton;
    private Button adminAtmPickButton;
    /**
     * These three arrays are parallel. Index 0 is the overworld, which adminAtmDimensionIndex
     * starts at.
     */
    private static final String[] DIMENSION_KEYS  = {"overworld", "the_nether", "the_end"};
    private static final String[] DIMENSION_LABELS = {"Обычный мир", "Незер", "Энд"};
    private static final String[] DIMENSION_LABELS_EN = {"Overworld", "Nether", "The End"};
    private int adminAtmDimensionIndex = 0;
    private Component status;
    private int statusColor = STATUS_INFO;
    private long statusStartedAt;
    private boolean apiConnected;
    private ConnectionDisplayState connectionDisplayState =
            ConnectionDisplayState.CONNECTING_API;
    private long connectAnimationStartedAt;
    /**
     * -1 cannot be a real time, so it marks a fade that has not started.
     */
    private long logoFadeStartedAt = -1L;
    private boolean requestInFlight;
    private boolean connectionProbeInFlight;
    private boolean initialLoadsStarted;
    private long nextConnectionProbeAt;
    private boolean adminAvailable;
    private boolean homeLoading;
    private boolean cardsLoading;
    private boolean cardTransactionsLoading;
    private boolean lifeLoading;
    private boolean adminLoading;
    private boolean adminHistoryLoading;
    private double cardsHistoryTargetScroll;
    private double cardsHistoryVisualScroll;
    private int lifeHistoryScroll;
    private int lifeHistoryTargetScroll;
    private double friendsScrollVisual;
    private double friendsScrollTarget;
    private boolean friendsScrollbarDragging;
    private double friendsScrollbarGrabOffset;
    private int adminHistoryScroll;
    private double adminHistoryTargetScroll;
    private double adminHistoryVisualScroll;
    private int adminUsersScroll;
    private double lifeHistoryVisualScroll;
    private boolean cardsHistoryScrollbarDragging;
    private double cardsHistoryScrollbarGrabOffset;
    private JsonObject homeData = new JsonObject();
    private JsonObject cardsData = new JsonObject();
    private JsonObject cardTransactionsData = new JsonObject();
    private JsonObject templatesData = new JsonObject();
    private JsonObject subscriptionsData = new JsonObject();
    private JsonObject lifeTransactionsData = new JsonObject();
    private JsonObject adminUsersData = new JsonObject();
    private JsonObject adminRightsData = new JsonObject();
    private JsonObject adminSanctionsData = new JsonObject();
    private JsonObject abuseCasesData = new JsonObject();
    private JsonObject adminHistoryData = new JsonObject();
    private JsonObject rollbackPreviewData = new JsonObject();
    private JsonObject lifeDetailTx;
    private JsonObject transactionDetailTx;
    private JsonObject atmData = new JsonObject();
    private JsonObject transferSuggestionsData = new JsonObject();
    private String homeError;
    private String cardsError;
    private String cardTransactionsError;
    private String lifeError;
    private String adminError;
    private String adminRightsError;
    private String adminHistoryError;
    private String atmError;
    private String adminBankError;
    private boolean homeAssistantOpen;
    private boolean homeAssistantThinking;
    private long homeAssistantThinkingUntil;
    private long homeAssistantThinkingStartedAt;
    private int homeAssistantThinkingSeed;
    private String homeAssistantPendingResponse = "";
    private String homeAssistantResponse = "";
    private String homeAssistantLastQuestion = "";
    /**
     * -1 is never a valid list index, so it marks that no card is chosen. The other -1 index
     * fields below use the same rule.
     */
    private int selectedCardIndex = -1;
    private boolean showAllCardTransactions = true;
    private int transferSelectedCardIndex = -1;
    private String selectedAdminNick = "";
    private boolean transferCardMenuOpen;
    private boolean transferSuggestionsLoading;
    private String transferSuggestionsQuery = "";
    private int transferSuggestionsRequestToken;
    private boolean rollbackRestoreBalance = true;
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
    private int cardContextMenuIndex = -1;
    private int cardContextMenuX;
    private int cardContextMenuY;
    private CardContextArea cardContextArea = CardContextArea.NONE;
    private boolean cardCloseDialogOpen;
    private int cardCloseSourceIndex = -1;
    private int cardCloseTargetIndex = -1;
    private boolean adminUserMenuOpen;
    private String adminUserMenuNick = "";
    private int adminUserMenuX;
    private int adminUserMenuY;
    private boolean adminUserMenuCanGrant = true;
    private boolean adminUserMenuCanRevoke = true;
    private boolean adminUserMenuCanBlock = true;
    private boolean adminUserMenuCanUnblock = true;
    private final List<String> editableRights = new ArrayList<>();
    /**
     * LinkedHashSet drops duplicate ids and keeps the order in which they were added.
     */
    private final Set<Integer> selectedHistoryIds = new LinkedHashSet<>();
    private final Set<Integer> locallyRolledBackIds = new LinkedHashSet<>();
    private AdminManagementSection adminManagementSection = AdminManagementSection.ADD_ATM;

}
