package com.jalvenix.bank;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.jalvenix.Carmona;
import com.jalvenix.CarmonaClient;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import net.minecraft.client.Minecraft;
import net.minecraft.client.User;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.PlayerFaceExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.BlockHitResult;
import org.lwjgl.glfw.GLFW;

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
	 * Which empty list area a card context menu belongs to; NONE whenever the menu is reset.
	 */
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

    /**
     * Each row slot includes a 4 px gap; the row panel is drawn 4 px shorter.
     */
    private static final int TRANSFER_FRIEND_ROW_HEIGHT = 36;

    private static final int TRANSFER_SUGGESTION_ROW_HEIGHT = 28;

    private static final int TRANSFER_CARD_MENU_ROW_HEIGHT = 24;

    private static final int RESPONSIVE_UI_MIN_WIDTH = 420;

    private static final int RESPONSIVE_UI_MIN_HEIGHT = 252;

    /**
     * This is sixty seconds between connection pings.
     */
    private static final long CONNECTION_PING_INTERVAL_MS = 60_000L;

    /**
     * The order of this array sets the order in which cycleUserRole steps through roles.
     */
    private static final String[] ROLE_KEYS = {
        "user", "moderator", "developer", "admin", "server_owner", "bank_owner"
    };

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
     * Holding any one of these rights makes a user count as admin, whatever their role.
     */
    private static final String[] ROLE_KEYS_RIGHTS = {
            "admin_panel",
            "manage_users",
            "manage_balance",
            "view_history",
            "rollback_transactions",
            "manage_abuse",
            "manage_atms",
            "manage_server",
            "manage_roles"
    };

    /**
     * The total thinking time is two 3-second phases, and each phase covers three 1-second dot
     * steps.
     */
    private static final long HOME_ASSISTANT_THINK_DURATION_MS = 6_000L;

    private static final long HOME_ASSISTANT_THINK_PHASE_MS = 3_000L;

    private static final long HOME_ASSISTANT_DOT_STEP_MS = 1_000L;

    /**
     * Connection state is static so it is shared by every BankScreen instance, letting a reopened
     * screen reuse a check made within the last 60 s instead of showing the connecting state
     * again.
     */
    private static volatile long sharedConnectionCheckedAt = 0L;

    private static volatile boolean sharedApiConnected = false;


    // Права каждой роли заданы строкой через запятую, по индексу роли в ROLE_KEYS
    private boolean roleHasRight(String role, String right) {
        // A null or blank role is treated as "user", so callers can pass a missing role without a
        // check.
        if (role == null || role.isBlank()) role = "user";
        int idx = Arrays.asList(ROLE_KEYS).indexOf(role);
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
        int idx = Arrays.asList(ROLE_KEYS).indexOf(role);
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


    // ── Support form ─────────────────────────────────────────────────────────
    private SupportContact supportContact = SupportContact.GAME;

	/**
	 * Three states: null when the link status is not known, TRUE when linked, FALSE when not.
	 * Anything but TRUE shows the link instructions.
	 */
	private Boolean discordLinked = null;
 // null = loading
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

    private String atmListDeleteCode = "";
 // код банкомата ожидающего подтверждения удаления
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


    // ── Admin rights UI ──────────────────────────────────────────────────────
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
     * Index 0 is the default written into the dimension box and used for the first button label,
     * so the order here decides the initial dimension.
     */
    private static final String[] DIMENSION_KEYS = {"overworld", "the_nether", "the_end"};

    private static final String[] DIMENSION_LABELS = {"Обычный мир", "Незер", "Энд"};

    private static final String[] DIMENSION_LABELS_EN = {"Overworld", "Nether", "The End"};

    private int adminAtmDimensionIndex = 0;

    private Component status;

    private int statusColor = STATUS_INFO;

    private long statusStartedAt;

    private boolean apiConnected = false;

    private ConnectionDisplayState connectionDisplayState =
            ConnectionDisplayState.CONNECTING_API;

    private long connectAnimationStartedAt;

    /**
     * -1 means the logo fade has not started. init() resets it to this value.
     */
    private long logoFadeStartedAt = -1L;

    /**
     * While true, the form inputs and submit buttons are inactive, so only one request runs at a
     * time.
     */
    private boolean requestInFlight;

    private boolean connectionProbeInFlight;

    private boolean initialLoadsStarted;

    private long nextConnectionProbeAt;

    private boolean adminAvailable;

    private boolean homeLoading;

    private boolean cardsLoading = false;

    private boolean cardTransactionsLoading;

    private boolean lifeLoading;

    private boolean adminLoading;

    private boolean adminHistoryLoading;

    /**
     * Target is where scrolling should end. Visual is the eased position used for drawing and hit
     * tests.
     */
    private double cardsHistoryTargetScroll;

    private double cardsHistoryVisualScroll;

    private int lifeHistoryScroll = 0;

    private int lifeHistoryTargetScroll = 0;

    /**
     * The drawn offset eases toward friendsScrollTarget each frame; both are in pixels.
     */
    private double friendsScrollVisual = 0.0D;

    private double friendsScrollTarget = 0.0D;

    private boolean friendsScrollbarDragging;

    private double friendsScrollbarGrabOffset;

    private int adminHistoryScroll;

    private double adminHistoryTargetScroll = 0.0;

    private double adminHistoryVisualScroll;

    private int adminUsersScroll = 0;

    private double lifeHistoryVisualScroll;

    private boolean cardsHistoryScrollbarDragging;

    private double cardsHistoryScrollbarGrabOffset;

    /**
     * All data objects start empty rather than null, so every reader can run before the first
     * payload arrives.
     */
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

    /**
     * A non-null value means the detail dialog for that transaction is open. Escape and the wheel
     * both check it.
     */
    private JsonObject lifeDetailTx = null;

    private JsonObject transactionDetailTx = null;

    private JsonObject atmData = new JsonObject();

    private JsonObject transferSuggestionsData = new JsonObject();

    private String homeError;


    private String cardsError = null;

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

    /**
     * The answer is built in full at submit time and held here while homeAssistantThinking is set.
     */
    private String homeAssistantPendingResponse = "";

    private String homeAssistantResponse = "";

    private String homeAssistantLastQuestion = "";

    /**
     * -1 is never a valid list index, so it marks that no card is chosen. The other -1 index
     * fields below use the same rule.
     */
    private int selectedCardIndex = -1;

    private boolean showAllCardTransactions = true;

    /**
     * -1 means no card chosen. Otherwise this holds a CardSlotView index, not a menu position.
     */
    private int transferSelectedCardIndex = -1;

    private String selectedAdminNick = "";

    private boolean transferCardMenuOpen = false;


    private boolean transferSuggestionsLoading = false;

    private String transferSuggestionsQuery = "";

    /**
     * Incremented per remote search. Callbacks compare against it to discard stale results.
     */
    private int transferSuggestionsRequestToken = 0;

    /**
     * A rollback restores the balance by default and takes no items unless this is toggled.
     */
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

    /**
     * -1 means no card is targeted. The close-dialog indices below use the same value.
     */
    private int cardContextMenuIndex = -1;

    private int cardContextMenuX;

    private int cardContextMenuY;

    private CardContextArea cardContextArea = CardContextArea.NONE;

    private boolean cardCloseDialogOpen;

    /**
     * Both card indices start at -1, before any card is picked.
     */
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

    /**
     * Holds right keys such as "admin_panel", "manage_balance" and "manage_users". The toggle
     * labels are drawn from them.
     */
    private final List<String> editableRights = new ArrayList<>();

    /**
     * LinkedHashSet keeps the order in which ids were selected and ignores duplicates; its size is
     * the count shown in the rollback dialog.
     */
    private final Set<Integer> selectedHistoryIds = new LinkedHashSet<>();

    /**
     * Insertion-ordered and free of duplicates. It belongs to this screen object, not to any of
     * the JSON objects below.
     */
    private final Set<Integer> locallyRolledBackIds = new LinkedHashSet<>();

    private AdminManagementSection adminManagementSection = AdminManagementSection.ADD_ATM;

    private int shopPurchaseQty = 1;

    private int shopPurchaseMultiplier = 1;

    private boolean shopPurchaseDialogOpen;

    private ShopItem shopPurchaseItem;

    private int shopBarrelAvailable;

    private String shopBarrelMaterial = "";

    public int shopFrameId = -1;

    private String shopPurchaseQtyInput = "";

    private String shopPurchaseStacksInput = "";

    private boolean shopSliderDragging;

    /**
     * 0 means neither field is being edited; 1 is the quantity field and 2 the stacks field. The
     * active field shows its raw input with a trailing "_" instead of the parsed value.
     */
    private int shopPurchaseQtyActiveField = 0;
 // 0=none, 1=qty, 2=stacks

    /**
     * Handles every click while the purchase dialog is open and always returns true once an item
     * is set, so clicks never fall through to the screen behind.
     */
    private boolean handleShopPurchaseClick(double mouseX, double mouseY, int button) {
        if (shopPurchaseItem == null) return false;
        Layout layout = layout();
        // The modal is at most 500x380 and keeps a 10 px margin on each side of the layout when
        // the layout is smaller.
        int modalW = Math.min(500, layout.width - 20);
        int modalH = Math.min(380, layout.height - 20);
        int modalX = layout.left + (layout.width - modalW) / 2;
        int modalY = layout.top + (layout.height - modalH) / 2;
        // A click outside the modal closes the dialog and the screen.
        if (!pointInRect(mouseX, mouseY, modalX, modalY, modalW, modalH)) {
            closeShopDialog(); return true;
        }
        // Only the left button acts inside the modal; other buttons are consumed and ignored.
        if (button != 0) return true;
        int cx = modalX + 16;

        // Qty input field click
        int qtyFieldY = modalY + 84;
        if (pointInRect(mouseX, mouseY, cx, qtyFieldY, 80, 14)) {
            // Committing the pending input first keeps text typed in the other field from being
            // lost when focus switches.
            applyShopInput(); shopPurchaseQtyActiveField = 1;
            shopPurchaseQtyInput = String.valueOf(shopPurchaseQty); return true;
        }
        // Qty slider click/drag
        int sliderX = cx + 90;
        int sliderY = qtyFieldY - 2;
        // With a 500 px modal the slider is 140 px wide.
        int sliderW = modalW / 2 - 110;
        if (pointInRect(mouseX, mouseY, sliderX, sliderY, sliderW, 14)) {
            shopSliderDragging = true;
            // The position is clamped so drags past either end map to the minimum or maximum.
            double pos = clampDouble((mouseX - sliderX) / sliderW, 0, 1);
            setShopTotalFromSlider(pos); return true;
        }
        // Stacks field (only for stackable)
        boolean nonStackable = !shopPurchaseItem.stackable;
        if (!nonStackable) {
            int stacksFieldY = qtyFieldY + 38;
            if (pointInRect(mouseX, mouseY, cx, stacksFieldY, 80, 14)) {
                applyShopInput(); shopPurchaseQtyActiveField = 2;
                shopPurchaseStacksInput = String.valueOf(shopPurchaseMultiplier); return true;
            }
        }

        // Cancel / Submit buttons
        int btnH = 28, btnGap = 16;
        int btnW = 120;
        int btnY = modalY + modalH - btnH - 16;
        int cancelX = modalX + modalW / 2 - btnW - btnGap / 2;
        int payX = modalX + modalW / 2 + btnGap / 2;
        if (pointInRect(mouseX, mouseY, cancelX, btnY, btnW, btnH)) { closeShopDialog(); return true; }
        int stackMax = getStackMaxSize();
        // Uses the text still being typed, so the Pay button reflects the field before it is
        // committed.
        int totalItems = nonStackable
                ? effectiveShopQty()
                : effectiveShopMultiplier() * stackMax + effectiveShopQty();
        double totalCost = totalItems * shopPurchaseItem.pricePerUnit();
        double cardBalance = tortovayaCardBalance() != null ? tortovayaCardBalance() : 0;
        double priceTotal = BankAmountScaler.toScaledDouble(balanceMultiplier(), totalCost);
        // A positive cost that scales below one unit is raised to 1, so cheap purchases still show
        // a nonzero price.
        if (priceTotal < 1.0 && totalCost > 0) priceTotal = 1.0;
        boolean canPay = cardBalance >= priceTotal && totalItems > 0
                && totalItems <= shopBarrelAvailable && priceTotal > 0;
        if (canPay && pointInRect(mouseX, mouseY, payX, btnY, btnW, btnH)) {
            submitShopPurchase(); return true;
        }
        return true;
    }


    private void submitShopPurchase() {
        // Two-phase: reserve items from barrel BEFORE charging.
        if (shopPurchaseItem == null || requestInFlight) return;
        applyShopInput();
        boolean nonStackable = !shopPurchaseItem.stackable;
        if (nonStackable) shopPurchaseMultiplier = 0;
        int stackMax = getStackMaxSize();
        int totalItems = nonStackable ? shopPurchaseQty : shopPurchaseMultiplier * stackMax + shopPurchaseQty;
        if (totalItems <= 0) {
            setStatus(localizedComponent("Введите количество", "Enter quantity"), STATUS_WARN); return;
        }
        if (shopBarrelAvailable <= 0) {
            setStatus(localizedComponent("Товара нет в наличии", "Item out of stock"), STATUS_ERROR); return;
        }
        // Asking for more than is in stock is reduced to the stock and split back into stacks. For
        // example, 150 in stock with 64 per stack gives 2 stacks and 22 items.
        if (totalItems > shopBarrelAvailable) {
            totalItems = shopBarrelAvailable;
            if (!nonStackable) {
                shopPurchaseMultiplier = totalItems / stackMax; shopPurchaseQty = totalItems % stackMax;
            } else { shopPurchaseQty = totalItems; }
            totalItems = nonStackable ? shopPurchaseQty : shopPurchaseMultiplier * stackMax + shopPurchaseQty;
        }
        double pricePerUnit = shopPurchaseItem.pricePerUnit();
        double totalCost = totalItems * pricePerUnit;
        long mult = balanceMultiplier();
        double priceTotal = BankAmountScaler.toScaledDouble(mult, totalCost);
        if (totalCost <= 0) {
            setStatus(localizedComponent("Введите количество", "Enter quantity"), STATUS_WARN); return;
        }
        double cardBalance = tortovayaCardBalance() != null ? tortovayaCardBalance() : 0;
        if (cardBalance < priceTotal) {
            setStatus(localizedComponent("Недостаточно средств", "Insufficient funds"), STATUS_ERROR); return;
        }
        // The items are reserved before any charge is made. The charge happens only in
        // resumePurchaseAfterReserve.
        requestInFlight = true;
        removeResultReceived = false;
        pendingPurchaseRemove = new PendingPurchase(totalItems, pricePerUnit, mult,
                shopPurchaseItem.shopCode, shopPurchaseItem.name,
                shopPurchaseItem.pricePerN, shopPurchaseItem.amountPerPrice);
        setStatus(localizedComponent("Резервируем товар в бочке...", "Reserving items in the barrel..."), STATUS_INFO);
        CarmonaClient.sendShopReserve(shopBarrelMaterial, totalItems, shopFrameId);
    }


    /**
     * Continues a pending purchase once the barrel reservation is reported.
     * Charges only for the amount actually reserved.
     */
    public void resumePurchaseAfterReserve(int given, String reservationId) {
        removeResultReceived = true;
        // The pending purchase is cleared before use, so a repeated reservation report finds null
        // and does nothing.
        PendingPurchase p = pendingPurchaseRemove;
        pendingPurchaseRemove = null;
        if (p == null) return;
        // A charge is made only when something was given and a non-blank reservation id came back.
        if (given > 0 && reservationId != null && !reservationId.isBlank()) {
            // The charge never exceeds what was requested, even if the reservation reports more.
            int actual = Math.min(given, p.amount);
            double priceTotal = BankAmountScaler.toScaledDouble(p.balanceMultiplier, actual * p.pricePerUnit);
            String note = p.itemName + " x" + actual;
            setStatus(localizedComponent("Оплачиваем покупку...", "Processing payment..."), STATUS_INFO);
            BankApiService.shopBuy(currentPlayerName(), p.shopCode, p.itemName, actual,
                            priceTotal, note, p.pricePerN, p.amountPerPrice, reservationId)
                    .thenAccept(r -> Minecraft.getInstance().execute(() -> {
                        requestInFlight = false;
                        if (r.isSuccess()) {
                            Carmona.LOGGER.info("[Carmona] shopBuy OK after reserve (x" + actual + ")");
                            shopPurchaseDialogOpen = false;
                            setResultStatus(r);
                        } else {
                            Carmona.LOGGER.warn("[Carmona] shopBuy failed after reserve: " + r.summarize());
                            setStatus(localizedComponent("Магазин не найден или ошибка оплаты",
                                    "Shop not found or payment error"), STATUS_ERROR);
                        }
                        // The screen closes whether the payment succeeded or failed.
                        Minecraft.getInstance().setScreenAndShow(null);
                    }))
                    .exceptionally(ex -> {
                        Minecraft.getInstance().execute(() -> {
                            requestInFlight = false;
                            shopPurchaseDialogOpen = false;
                            Carmona.LOGGER.error("[Carmona] shopBuy exception after reserve: " + ex.getMessage());
                            setStatus(Component.literal(BankErrorText.unwrapMessage(ex)), STATUS_ERROR);
                            Minecraft.getInstance().setScreenAndShow(null);
                        });
                        return null;
                    });
        } else {
            // Empty or missing reservationId — abort without charging.
            requestInFlight = false;
            Carmona.LOGGER.warn("[Carmona] Reserve empty (given=" + given + ") — aborting, no charge");
            setStatus(localizedComponent("Товара нет в наличии", "Item out of stock"), STATUS_ERROR);
        }
    }


    /** Pending purchase awaiting the barrel reservation result. */
    private static class PendingPurchase {
        final int amount; final double pricePerUnit; final long balanceMultiplier;
        final String shopCode; final String itemName; final double pricePerN; final int amountPerPrice;
        PendingPurchase(int amount, double pricePerUnit, long balanceMultiplier,
                         String shopCode, String itemName, double pricePerN, int amountPerPrice) {
            this.amount = amount; this.pricePerUnit = pricePerUnit; this.balanceMultiplier = balanceMultiplier;
            this.shopCode = shopCode; this.itemName = itemName;
            this.pricePerN = pricePerN; this.amountPerPrice = amountPerPrice;
        }
    }

    private PendingPurchase pendingPurchaseRemove = null;

    /** Set once the reservation result for the pending purchase has arrived. */
    private boolean removeResultReceived = false;


    private void closeShopDialog() { shopPurchaseDialogOpen = false; Minecraft.getInstance().setScreenAndShow(null); }


    /** Commits the typed quantity and stack inputs, clamped to the stack size and barrel stock. */
    private void applyShopInput() {
        if (shopPurchaseItem == null) return;
        boolean nonStackable = !shopPurchaseItem.stackable;
        if (nonStackable) {
            if (!shopPurchaseQtyInput.isEmpty()) {
                // For non-stackable items the quantity is the whole total, so it is capped by
                // barrel stock.
                try { int val = Integer.parseInt(shopPurchaseQtyInput); shopPurchaseQty = Math.max(0, Math.min(shopBarrelAvailable, val)); }
                catch (NumberFormatException ignored) {}
                shopPurchaseQtyInput = "";
            }
            shopPurchaseMultiplier = 0;
        } else {
            int stackMax = getStackMaxSize();
            if (!shopPurchaseStacksInput.isEmpty()) {
                // Unparsable text leaves the previous value in place, but the input is still
                // cleared.
                try { int val = Integer.parseInt(shopPurchaseStacksInput); shopPurchaseMultiplier = Math.max(0, val); }
                catch (NumberFormatException ignored) {}
                shopPurchaseStacksInput = "";
            }
            if (!shopPurchaseQtyInput.isEmpty()) {
                // The loose quantity is kept below one full stack, so the total is multiplier
                // times stack size plus a remainder. For example, with 64 per stack, 100 becomes
                // 63.
                try { int val = Integer.parseInt(shopPurchaseQtyInput); shopPurchaseQty = Math.max(0, Math.min(stackMax - 1, val)); }
                catch (NumberFormatException ignored) {}
                shopPurchaseQtyInput = "";
            }
            // Clamp multiplier so totalItems <= shopBarrelAvailable
            int total = shopPurchaseMultiplier * stackMax + shopPurchaseQty;
            // When stock is 0 no clamp is applied here, and submitShopPurchase rejects the
            // purchase instead.
            if (total > shopBarrelAvailable && shopBarrelAvailable > 0) {
                shopPurchaseMultiplier = shopBarrelAvailable / stackMax;
                shopPurchaseQty = shopBarrelAvailable % stackMax;
            }
        }
    }


    /**
     * Previews the uncommitted quantity text with the same caps as applyShopInput without changing
     * any state.
     */
    private int effectiveShopQty() {
        if (shopPurchaseQtyActiveField == 1 && !shopPurchaseQtyInput.isEmpty()) {
            try { int val = Integer.parseInt(shopPurchaseQtyInput);
                int cap = shopPurchaseItem != null && shopPurchaseItem.stackable
                        ? Math.max(0, getStackMaxSize() - 1) : Math.max(0, shopBarrelAvailable);
                return Math.max(0, Math.min(cap, val)); }
            catch (NumberFormatException ignored) {}
        }
        return shopPurchaseQty;
    }

    private int effectiveShopMultiplier() {
        if (shopPurchaseItem != null && !shopPurchaseItem.stackable) return 0;
        if (shopPurchaseQtyActiveField == 2 && !shopPurchaseStacksInput.isEmpty()) {
            try { return Math.max(0, Integer.parseInt(shopPurchaseStacksInput)); }
            catch (NumberFormatException ignored) {}
        }
        return shopPurchaseMultiplier;
    }

    private void setShopTotalFromSlider(double pos) {
        // Maps slider position 0..1 onto a total of 1..stock. For example, with 150 in stock, 0
        // gives 1, 1 gives 150, and 0.5 gives round(74.5)+1 = 76.
        int maxTotal = Math.max(1, shopBarrelAvailable);
        int total = Math.max(1, Math.min(maxTotal, (int) Math.round(pos * (maxTotal - 1)) + 1));
        if (shopPurchaseItem != null && shopPurchaseItem.stackable) {
            int stackMax = getStackMaxSize();
            shopPurchaseMultiplier = total / stackMax;
            shopPurchaseQty = total % stackMax;
        } else {
            shopPurchaseMultiplier = 0;
            shopPurchaseQty = total;
        }
        // Typed text is discarded so the slider value is not overwritten by a later
        // applyShopInput.
        shopPurchaseQtyInput = "";
        shopPurchaseStacksInput = "";
        shopPurchaseQtyActiveField = 0;
    }

    /**
     * Screen-space rectangle for the window, plus the split between the sidebar and the content
     * column that all widget positions are derived from.
     */
    private record Layout(int left, int top, int width, int height, int sidebarWidth, int contentX, int contentWidth) {
    }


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
        int contentX = layout.contentX, panelY = layout.top + PAGE_Y_OFFSET;
        int panelW = layout.contentWidth, panelH = layout.height - PAGE_HEIGHT_OFFSET;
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
        int coordBoxWidth = 56;
        adminAtmXBox = addRenderableWidget(new NumericEditBox(font, afx, fy, coordBoxWidth, 20, Component.empty(), NumericEditBox.Mode.COORD)); adminAtmXBox.setMaxLength(16);
        adminAtmYBox = addRenderableWidget(new NumericEditBox(font, afx + coordBoxWidth + 6, fy, coordBoxWidth, 20, Component.empty(), NumericEditBox.Mode.COORD)); adminAtmYBox.setMaxLength(16);
        adminAtmZBox = addRenderableWidget(new NumericEditBox(font, afx + (coordBoxWidth + 6) * 2, fy, coordBoxWidth, 20, Component.empty(), NumericEditBox.Mode.COORD)); adminAtmZBox.setMaxLength(16); fy += 24;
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


    private record UiViewport(double scale, double left, double top, int width, int height) {
    }


    private record PaneBounds(int x, int y, int width, int height) {
    }


    private record CardsPageLayout(PaneBounds cardsPane,
                                   PaneBounds accountsPane,
                                   PaneBounds historyPane,
                                   PaneBounds actionsPane) {
    }


    private record TransferPageLayout(
            PaneBounds friendsPane,
            PaneBounds formPane
    ) {
    }

    /**
     * Header entries and transaction rows share this record. Each carries its own height, so list
     * height is the sum of the entries.
     */
    private record CardsHistoryEntry(boolean header, String label, double total, JsonObject tx, int height) {
    }
 // 0=none, 1=qty, 2=stacks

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
            guiGraphics.fillGradient(0, 0, width, height, SCREEN_BG_TOP, SCREEN_BG_BOTTOM);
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
        drawPanel(guiGraphics, layout.left, layout.top, layout.width, layout.height, PANEL_BG, PANEL_BORDER);
        // The header band covers the top 57 pixels inside the panel's 1-pixel border.
        guiGraphics.fillGradient(layout.left + 1, layout.top + 1, layout.left + layout.width - 1, layout.top + 58, HEADER_TOP,
                HEADER_BOTTOM);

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
            drawPanel(guiGraphics, promptX, promptY, promptW, 24, 0xEE132742, PANEL_BORDER);
            guiGraphics.text(font, Component.literal(prompt), promptX + 8, promptY + 7, TEXT_PRIMARY, false);
        }
        if (withdrawDiamondsMode) {
            String prompt = localizedText("Вывод алмазов: ", "Withdraw diamonds: ") + withdrawDiamondsInput.value() + "_";
            int promptW = font.width(prompt) + 16;
            int promptX = layout.left + (layout.width - promptW) / 2;
            int promptY = layout.top + layout.height - 30;
            drawPanel(guiGraphics, promptX, promptY, promptW, 24, 0xEE132742, PANEL_BORDER);
            guiGraphics.text(font, Component.literal(prompt), promptX + 8, promptY + 7, TEXT_PRIMARY, false);
        }
        if (transferToPersonalMode) {
            String prompt = localizedText("Перевод на карту: ", "Transfer to card: ") + transferToPersonalInput.value() + "_";
            int promptW = font.width(prompt) + 16;
            int promptX = layout.left + (layout.width - promptW) / 2;
            int promptY = layout.top + layout.height - 30;
            drawPanel(guiGraphics, promptX, promptY, promptW, 24, 0xEE132742, PANEL_BORDER);
            guiGraphics.text(font, Component.literal(prompt), promptX + 8, promptY + 7, TEXT_PRIMARY, false);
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
            drawPanel(guiGraphics, boxX, boxY, boxWidth, boxHeight, PANEL_BG, PANEL_BORDER);
            guiGraphics.text(font, Component.literal(text), boxX + pad, boxY + 6, 0xFFFFD37A, false);
        }
    }


    @Override
    public boolean keyPressed(KeyEvent event) {
        // Enter on these two pages is handled before the rename, withdraw and transfer-to-card
        // modes below. On the transfer page Enter always submits the transfer, even while one of
        // those modes is active.
        if (page == BankPage.HOME && homeAssistantOpen && (event.input() == KEY_ENTER || event.input() == KEY_KP_ENTER)) {
            submitHomeAssistantQuestion();
            return true;
        }
        if (page == BankPage.TRANSFER && (event.input() == KEY_ENTER || event.input() == KEY_KP_ENTER)) {
            submitTransfer();
            return true;
        }

        // Handle space for merchant rename input
        if (merchantRenameMode) {
            int keyCode = event.input();
            // Space is appended here explicitly, not through the key-name lookup further down. It
            // is checked before Escape, and the 32-character cap matches the one below.
            if (keyCode == KEY_SPACE && merchantRenameInput.length() < 32) { // Space key
                merchantRenameInput = merchantRenameInput + " ";
                return true;
            }
        }

        // Escape closes one layer per press, in this order. The screen itself closes only when no
        // menu, dialog or input mode is left open.
        if (event.input() == KEY_ESCAPE) {
            if (transferCardMenuOpen) {
                transferCardMenuOpen = false;
                return true;
            }
            if (cardContextMenuOpen) {
                cardContextMenuOpen = false;
                return true;
            }
            if (adminUserMenuOpen) {
                adminUserMenuOpen = false;
                return true;
            }
            if (page == BankPage.TRANSFER && !transferSuggestionItems().isEmpty()) {
                // A new token drops a search still under way, so its reply cannot reopen the list.
                transferSuggestionsRequestToken++;
                transferSuggestionsData = new JsonObject();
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
                setStatus(localizedComponent("Переименование отменено", "Rename cancelled"), STATUS_INFO);
                return true;
            }
            if (withdrawDiamondsMode) {
                withdrawDiamondsMode = false;
                setStatus(localizedComponent("Вывод отменён", "Withdrawal cancelled"), STATUS_INFO);
                return true;
            }
            if (transferToPersonalMode) {
                transferToPersonalMode = false;
                setStatus(localizedComponent("Перевод отменён", "Transfer cancelled"), STATUS_INFO);
                return true;
            }
            onClose();
            return true;
        }
        if (merchantRenameMode) {
            int keyCode = event.input();
            if (keyCode == KEY_BACKSPACE) { // Backspace
                if (!merchantRenameInput.isEmpty()) {
                    merchantRenameInput = merchantRenameInput.substring(0, merchantRenameInput.length() - 1);
                }
                return true;
            }
            if (keyCode == KEY_ENTER || keyCode == KEY_KP_ENTER) { // Enter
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
            if (keyCode == KEY_BACKSPACE) { // Backspace
                withdrawDiamondsInput.backspace();
                return true;
            }
            if (keyCode == KEY_ENTER || keyCode == KEY_KP_ENTER) { // Enter
                applyWithdrawDiamonds();
                return true;
            }
            // Digits and separators for this field arrive through charTyped. Returning true here
            // keeps other keys away from the page widgets while the mode is active.
            return true; // block other keys
        }
        if (transferToPersonalMode) {
            int keyCode = event.input();
            if (keyCode == KEY_BACKSPACE) { // Backspace
                transferToPersonalInput.backspace();
                return true;
            }
            if (keyCode == KEY_ENTER || keyCode == KEY_KP_ENTER) { // Enter
                applyTransferToPersonal();
                return true;
            }
            return true; // block other keys
        }
        if (shopPurchaseDialogOpen && shopPurchaseQtyActiveField > 0) {
            int keyCode = event.input();
            if (keyCode == KEY_BACKSPACE) { // Backspace
                if (shopPurchaseQtyActiveField == 1 && !shopPurchaseQtyInput.isEmpty()) {
                    shopPurchaseQtyInput = shopPurchaseQtyInput.substring(0, shopPurchaseQtyInput.length() - 1);
                } else if (shopPurchaseQtyActiveField == 2 && !shopPurchaseStacksInput.isEmpty()) {
                    shopPurchaseStacksInput = shopPurchaseStacksInput.substring(0, shopPurchaseStacksInput.length() - 1);
                }
                return true;
            }
            if (keyCode == KEY_ENTER || keyCode == KEY_KP_ENTER) { // Enter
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
                int maxScroll = Math.max(0, friends.size() * TRANSFER_FRIEND_ROW_HEIGHT - listHeight);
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
                int x = layout.contentX, y = layout.top + PAGE_Y_OFFSET, width = layout.contentWidth;
                PaneBounds listPane = lifeHistoryListBounds(x, y, width, layout.height - PAGE_HEIGHT_OFFSET);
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
            int ax = l.contentX, ay = l.top + PAGE_Y_OFFSET;
            int listX = adminUsersListX(ax);
            int listY = adminUsersListY(ay);
            int listW = adminUsersListWidth();
            int listH = adminUsersListHeight(l.height - PAGE_HEIGHT_OFFSET);
            if (mouseX >= listX && mouseX <= listX + listW && mouseY >= listY && mouseY <= listY + listH) {
                // Admin users scroll by whole rows, not pixels. A 220-pixel list shows 10 rows of
                // 22, so 25 users give maxScroll = 15. visibleRows is at least 1, so a very short
                // list still counts one row.
                int visibleRows = Math.max(1, listH / RIGHTS_LIST_ROW_HEIGHT);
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
                int x = layout.contentX, y = layout.top + PAGE_Y_OFFSET, width = layout.contentWidth;
                PaneBounds listPane = adminHistoryListBounds(x, y, width, layout.height - PAGE_HEIGHT_OFFSET);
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


    private record CardTileHitbox(int x, int y, int width, int height, CardSlotView view) {
    }


    /**
     * Same shape as PaneBounds but a separate type, used for dialog frames.
     */
    private record ModalBounds(int x, int y, int width, int height) {
    }


    private record ScrollbarMetrics(int trackX,
                                    int trackY,
                                    int trackHeight,
                                    int thumbY,
                                    int thumbHeight,
                                    int thumbRange,
                                    boolean active) {
    }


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
            if (event.input() == KEY_ESCAPE) {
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
        if (uiEvent.button() == 0 && page == BankPage.HOME && apiConnected && !homeLoading && homeError == null) {
            PaneBounds toggle = homeAssistantToggleBounds(layout()), send = homeAssistantSendBounds(layout());
            if (pointInRect(mouseX, mouseY, toggle.x(), toggle.y(), toggle.width(), toggle.height())) {
                toggleHomeAssistant();
                return true;
            }
            if (homeAssistantOpen && pointInRect(mouseX, mouseY, send.x(), send.y(), send.width(), send.height())) {
                submitHomeAssistantQuestion();
                return true;
            }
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
                int y = layout.top + PAGE_Y_OFFSET;
                int width = layout.contentWidth;
                PaneBounds listPane = lifeHistoryListBounds(x, y, width, layout.height - PAGE_HEIGHT_OFFSET);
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
                    int index = clamp((int) Math.floor(localY / LIFE_HISTORY_ROW_HEIGHT), 0, txs.size() - 1);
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
            int y = layout.top + PAGE_Y_OFFSET;
            int height = layout.height - PAGE_HEIGHT_OFFSET;
            int listX = adminUsersListX(x), listY = adminUsersListY(y);
            int listWidth = adminUsersListWidth(), listHeight = adminUsersListHeight(height);
            if (mouseX >= listX && mouseX <= listX + listWidth && mouseY >= listY + 24 && mouseY <= listY + listHeight) {
                List<JsonObject> users = adminVisibleUsers();
                // visibleRows is at least 1. Together with the row check, this rejects a partial
                // row at the bottom edge.
                int visibleRows = Math.max(1, (listHeight - 24) / RIGHTS_LIST_ROW_HEIGHT);
                int row = (int) ((mouseY - listY - 24) / RIGHTS_LIST_ROW_HEIGHT), index = adminUsersScroll + row;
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
            int y = layout.top + PAGE_Y_OFFSET;
            int height = layout.height - PAGE_HEIGHT_OFFSET;
            int listX = adminUsersListX(x), listY = adminUsersListY(y);
            int listWidth = adminUsersListWidth(), listHeight = adminUsersListHeight(height);
            if (mouseX >= listX && mouseX <= listX + listWidth && mouseY >= listY + 24 && mouseY <= listY + listHeight) {
                List<JsonObject> users = adminVisibleUsers();
                int visibleRows = Math.max(1, (listHeight - 24) / RIGHTS_LIST_ROW_HEIGHT);
                int row = (int) ((mouseY - listY - 24) / RIGHTS_LIST_ROW_HEIGHT), index = adminUsersScroll + row;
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
            int y = layout.top + PAGE_Y_OFFSET;
            if (handleRightsToggleClick(mouseX, mouseY, x, y, layout.contentWidth)) {
                return true;
            }
            int height = layout.height - PAGE_HEIGHT_OFFSET;
            int listX = adminUsersListX(x), listY = adminUsersListY(y);
            int listWidth = adminUsersListWidth(), listHeight = adminUsersListHeight(height);
            if (mouseX >= listX && mouseX <= listX + listWidth && mouseY >= listY + 24 && mouseY <= listY + listHeight) {
                List<JsonObject> users = adminVisibleUsers();
                int visibleRows = Math.max(1, (listHeight - 24) / RIGHTS_LIST_ROW_HEIGHT);
                int row = (int) ((mouseY - listY - 24) / RIGHTS_LIST_ROW_HEIGHT), index = adminUsersScroll + row;
                if (row >= 0 && row < visibleRows && index >= 0 && index < users.size()) {
                    selectAdminUser(BankJson.string(users.get(index), "nick", ""));
                    return true;
                }
            }
        }
        if (uiEvent.button() == 0 && page == BankPage.ADMIN && adminSection == AdminSection.HISTORY) {
            Layout layout = layout();
            int x = layout.contentX;
            int y = layout.top + PAGE_Y_OFFSET;
            int width = layout.contentWidth;
            PaneBounds listPane = adminHistoryListBounds(x, y, width, layout.height - PAGE_HEIGHT_OFFSET);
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
                int index = clamp((int) Math.floor(localY / ADMIN_HISTORY_ROW_HEIGHT), 0, txs.size() - 1);
                if (localY >= 0 && index >= 0 && index < txs.size()) {
                    JsonObject tx = txs.get(index).getAsJsonObject();
                    int txId = BankJson.intValue(tx, "id", -1);
                    // A transaction with no usable id is not handled here. The click goes on to
                    // the checks below and then to the base Screen.
                    if (txId >= 0) {
                        int rowY = listPane.y() + topPadding + (int) Math.round((index * ADMIN_HISTORY_ROW_HEIGHT) - adminHistoryVisualScroll);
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
                            adminHistoryScroll = (int) Math.floor(adminHistoryVisualScroll / ADMIN_HISTORY_ROW_HEIGHT);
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
            PaneBounds contentPane = adminBankContentBounds(layout.contentX, layout.top + PAGE_Y_OFFSET, layout.contentWidth, layout.height - PAGE_HEIGHT_OFFSET);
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


    @Override
    public boolean mouseDragged(MouseButtonEvent event, double dx, double dy) {
        // Position and deltas are converted into UI space once here. The converted event is also
        // what reaches super.
        MouseButtonEvent uiEvent = toUiEvent(event);
        double mouseX = uiEvent.x();
        double mouseY = uiEvent.y();
        dx = toUiDelta(dx);
        dy = toUiDelta(dy);
        int button = uiEvent.button();
        // The card and account section scrollbars get the drag first. The first one that handles
        // it consumes the event, so the history drag below never sees it.
        if (button == 0 && page == BankPage.CARDS) {
            CardsPageLayout cl = cardsPageLayout(layout());
            if (handleCardSectionScrollbarDrag(mouseY, cl.cardsPane(), cardViews(false), false)) return true;
            if (handleCardSectionScrollbarDrag(mouseY, cl.accountsPane(), cardViews(true), true)) return true;
        }
        if (button == 0 && cardsHistoryScrollbarDragging && page == BankPage.CARDS) {
            CardsPageLayout cl = cardsPageLayout(layout());
            PaneBounds outer = cl.historyPane();
            PaneBounds pane = cardsHistoryListBounds(outer);
            List<CardsHistoryEntry> entries = cardsHistoryEntries(outer);
            int viewportHeight = Math.max(1, pane.height() - 16);
            double maxScroll = cardsHistoryMaxScroll(entries, pane.height());
            // With nothing to scroll the drag is still consumed, so it does not fall through to
            // super.
            if (maxScroll <= 0) return true;
            ScrollbarMetrics metrics = cardsHistoryScrollbarMetrics(pane, viewportHeight, cardsHistoryContentHeight(entries), cardsHistoryVisualScroll);
            // The thumb top is the cursor minus the offset recorded at grab time, clamped to the
            // track, so the thumb keeps its grip point rather than snapping its top to the cursor.
            double thumbY = clampDouble(mouseY - cardsHistoryScrollbarGrabOffset, metrics.trackY(), metrics.trackY() + metrics.thumbRange());
            // Dividing by at least 1.0 keeps the ratio finite when the thumb fills the whole
            // track. Example: thumbRange 60 with the thumb 30 px down gives ratio 0.5, so
            // maxScroll 400 sets the target to 200.
            double ratio = (thumbY - metrics.trackY()) / Math.max(1.0, metrics.thumbRange());
            cardsHistoryTargetScroll = ratio * maxScroll;
            // The visual scroll jumps straight to the target so the list follows the cursor during
            // a drag instead of easing behind it in tick().
            cardsHistoryVisualScroll = cardsHistoryTargetScroll;
            return true;
        }
        if (button == 0 && lifeHistoryScrollbarDragging && page == BankPage.LIFE) {
            Layout layout = layout();
            int x = layout.contentX;
            int y = layout.top + PAGE_Y_OFFSET;
            int width = layout.contentWidth;
            JsonArray txs = items(lifeTransactionsData);
            PaneBounds pane = lifeHistoryListBounds(x, y, width, layout.height - PAGE_HEIGHT_OFFSET);
            // The life history viewport trims 8 px from the pane, where the cards and admin lists
            // trim 16.
            int visibleContentHeight = Math.max(1, pane.height() - 8);
            int total = lifeHistoryContentHeight(txs.size());
            int maxScroll = lifeHistoryMaxScroll(txs.size(), pane.height());
            if (maxScroll <= 0) return true;
            ScrollbarMetrics metrics = scrollbarMetrics(pane, visibleContentHeight, total, lifeHistoryVisualScroll);
            double thumbY = clampDouble(mouseY - lifeHistoryScrollbarGrabOffset, metrics.trackY(), metrics.trackY() + metrics.thumbRange());
            double ratio = (thumbY - metrics.trackY()) / Math.max(1.0, metrics.thumbRange());
            // Life history scroll is an int, so the position is rounded, and all three life scroll
            // fields are set together to stay in step.
            lifeHistoryTargetScroll = (int) Math.round(ratio * maxScroll);
            lifeHistoryVisualScroll = lifeHistoryTargetScroll;
            lifeHistoryScroll = lifeHistoryTargetScroll;
            return true;
        }
        if (button == 0 && adminHistoryScrollbarDragging && page == BankPage.ADMIN && adminSection == AdminSection.HISTORY) {
            Layout layout = layout();
            int x = layout.contentX;
            int y = layout.top + PAGE_Y_OFFSET;
            int width = layout.contentWidth;
            JsonArray txs = items(adminHistoryData);
            PaneBounds pane = adminHistoryListBounds(x, y, width, layout.height - PAGE_HEIGHT_OFFSET);
            int visibleContentHeight = Math.max(1, pane.height() - 16);
            double maxScroll = adminHistoryMaxScroll(txs.size(), pane.height());
            if (maxScroll <= 0.0) return true;
            ScrollbarMetrics metrics = scrollbarMetrics(pane, visibleContentHeight, adminHistoryContentHeight(txs.size()), adminHistoryVisualScroll);
            double thumbY = clampDouble(mouseY - adminHistoryScrollbarGrabOffset, metrics.trackY(), metrics.trackY() + metrics.thumbRange());
            double ratio = (thumbY - metrics.trackY()) / Math.max(1.0, metrics.thumbRange());
            adminHistoryTargetScroll = ratio * maxScroll;
            adminHistoryVisualScroll = adminHistoryTargetScroll;
            return true;
        }
        if (button == 0 && shopSliderDragging && shopPurchaseDialogOpen && shopPurchaseItem != null) {
            Layout layout = layout();
            // The modal is at most 500 wide with a 10 px margin each side. With modalW 500 the
            // slider starts 106 px into the modal and is 140 wide. The position is clamped to 0..1
            // before it sets the total.
            int modalW = Math.min(500, layout.width - 20);
            int modalX = layout.left + (layout.width - modalW) / 2;
            int sliderX = modalX + 16 + 90;
            int sliderW = modalW / 2 - 110;
            double pos = clampDouble((mouseX - sliderX) / sliderW, 0.0, 1.0);
            setShopTotalFromSlider(pos);
            return true;
        }
        return super.mouseDragged(uiEvent, dx, dy);
    }


    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        MouseButtonEvent uiEvent = toUiEvent(event);
        // A left release clears every drag flag whatever the page, so a drag that ends after a
        // page switch cannot stay stuck.
        if (uiEvent.button() == 0) {
            shopSliderDragging = false;
            cardsListScrollbarDragging = false;
            merchantAccountsScrollbarDragging = false;
            cardsHistoryScrollbarDragging = false;
            lifeHistoryScrollbarDragging = false;
            adminHistoryScrollbarDragging = false;
        }
        return super.mouseReleased(uiEvent);
    }


    @Override
    public void tick() {
        super.tick();
        // The assistant reply stays pending until the deadline passes. It then becomes the shown
        // response, and the pending text is cleared so it cannot be shown twice.
        if (homeAssistantThinking && System.currentTimeMillis() >= homeAssistantThinkingUntil) {
            homeAssistantThinking = false;
            homeAssistantResponse = homeAssistantPendingResponse;
            homeAssistantPendingResponse = "";
            updateAllUi();
        }
        // Ease visual scroll positions toward their targets, snapping once close enough
        cardsHistoryVisualScroll += (cardsHistoryTargetScroll - cardsHistoryVisualScroll) * 0.46;
        if (Math.abs(cardsHistoryTargetScroll - cardsHistoryVisualScroll) < 0.35) cardsHistoryVisualScroll = cardsHistoryTargetScroll;
        lifeHistoryVisualScroll += (lifeHistoryTargetScroll - lifeHistoryVisualScroll) * 0.46;
        if (Math.abs(lifeHistoryTargetScroll - lifeHistoryVisualScroll) < 0.35) lifeHistoryVisualScroll = lifeHistoryTargetScroll;
        adminHistoryVisualScroll += (adminHistoryTargetScroll - adminHistoryVisualScroll) * 0.46;
        if (Math.abs(adminHistoryTargetScroll - adminHistoryVisualScroll) < 0.35) adminHistoryVisualScroll = adminHistoryTargetScroll;
        updateTransferSuggestionsIfNeeded();
        // Once the license is required, probing stops for good in this screen. Otherwise only one
        // probe runs at a time, and none before nextConnectionProbeAt.
        if (connectionDisplayState != ConnectionDisplayState.LICENSE_REQUIRED && !connectionProbeInFlight && System.currentTimeMillis() >= nextConnectionProbeAt) probeConnection();
    }


    private void drawSidebar(GuiGraphicsExtractor guiGraphics, Layout layout) {
        drawPanel(guiGraphics, layout.left + 10, layout.top + 64, layout.sidebarWidth, layout.height - 70, SIDEBAR_BG, SIDEBAR_ACCENT);
        guiGraphics.fill(layout.left + 10, layout.top + 64, layout.left + 14, layout.top + layout.height - 10, SIDEBAR_ACCENT);
        int logoPadX = 16;
        int maxLogoW = Math.max(40, layout.sidebarWidth - logoPadX * 2);
        int drawW = Math.min(LOGO_TEXTURE_WIDTH, maxLogoW);
        // The height keeps the logo's 1016:297 aspect, and the width never exceeds the texture's
        // native 1016. Example: drawW 200 gives drawH 58.
        int drawH = Math.round(drawW * (297f / 1016f));
        int logoAreaTop = layout.top + 6;
        int logoAreaBottom = layout.top + 62;
        // The logo is centred in the 56 px band below the top. A logo taller than the band is
        // pinned to the top instead of going negative.
        int logoY = logoAreaTop + Math.max(0, (logoAreaBottom - logoAreaTop - drawH) / 2);
        int logoX = layout.left + 10 + (layout.sidebarWidth - drawW) / 2;

        int logoCenterX = layout.left + 22 + layout.sidebarWidth / 2;
        // Until the API is connected no logo is drawn. Only the status text and, when a license is
        // required, the support button are shown.
        if (!apiConnected) {
            if (connectionDisplayState == ConnectionDisplayState.LICENSE_REQUIRED) {
                drawBigCentered(guiGraphics, connectingText(), logoCenterX, layout.top + 24, STATUS_ERROR, 1.6f);
                int msgY = layout.top + 50;
                drawWrapped(guiGraphics, Component.translatable("screen.carmona.bank.license_hint1"), layout.left + 18, msgY, layout.sidebarWidth - 16, TEXT_MUTED, 3);
                int btnY = msgY + 40;
                int btnW = layout.sidebarWidth - 30;
                int btnX = layout.left + 15;
                guiGraphics.fill(btnX, btnY, btnX + btnW, btnY + 24, -13800534);
                guiGraphics.text(font, Component.translatable("screen.carmona.bank.support.title"), btnX + btnW / 2 - font.width(Component.translatable("screen.carmona.bank.support.title")) / 2, btnY + 7, TEXT_PRIMARY, false);
            } else {
                // While waiting for the network the status text uses a different colour from the
                // plain connecting state.
                drawBigCentered(guiGraphics, connectingText(), logoCenterX, layout.top + 24, connectionDisplayState == ConnectionDisplayState.WAITING_NETWORK ? STATUS_WARN : TEXT_PRIMARY, 1.95f);
            }
            return;
        }
        guiGraphics.blit(RenderPipelines.GUI_TEXTURED, LOGO_TEXTURE, logoX, logoY, 0, 0, drawW, drawH, LOGO_TEXTURE_WIDTH, LOGO_TEXTURE_HEIGHT, LOGO_TEXTURE_WIDTH, LOGO_TEXTURE_HEIGHT);
    }


    private void drawWelcomeCard(GuiGraphicsExtractor guiGraphics, Layout layout) {
        int x = layout.contentX;
        int y = layout.top + 2;
        int width = layout.contentWidth;
        int height = 34;
        guiGraphics.fill(x, y, x + width, y + height, PANEL_INNER);
        guiGraphics.fill(x, y, x + 4, y + height, -11821313);
        // Without a player only the card background and accent bar are drawn.
        if (minecraft == null || minecraft.player == null) return;
        PlayerFaceExtractor.extractRenderState(guiGraphics, minecraft.player.getSkin(), x + 24, y + 3, FACE_SIZE);
        int textWidth = Math.max(40, width - 74);
        String welcome = trimText(Component.translatable("screen.carmona.bank.welcome", minecraft.player.getName()).getString(), textWidth);
        guiGraphics.text(font, Component.literal(welcome), x + 62, y + 7, TEXT_PRIMARY, false);
        guiGraphics.text(font, Component.literal(trimText(page.label().getString(), textWidth)), x + 62, y + 19, TEXT_SOFT, false);
    }


    private void drawHomePage(GuiGraphicsExtractor guiGraphics, Layout layout) {
        int x = layout.contentX;
        int y = layout.top + PAGE_Y_OFFSET;
        int width = layout.contentWidth;
        int height = layout.height - PAGE_HEIGHT_OFFSET;
        boolean compactLayout = compactContentWidth(width);

        drawPanel(guiGraphics, x, y, width, height, PANEL_INNER, -14595196);
        guiGraphics.text(font, Component.translatable("screen.carmona.bank.home.title"), x + 16, y + 12, TEXT_PRIMARY, false);

        // The order matters. The connection message wins while not connected and not loading,
        // loading comes next, and the error shows only once connected.
        if ((!apiConnected && !homeLoading)) {
            if (connectionDisplayState == ConnectionDisplayState.LICENSE_REQUIRED) {
                drawPanel(guiGraphics, x + 16, y + 34, width - 32, height - 50, -1442246369, -29804);
                drawWrapped(guiGraphics, Component.translatable("screen.carmona.bank.license_required"), x + 28, y + 50, width - 56, STATUS_ERROR, 2);
                drawWrapped(guiGraphics, Component.translatable("screen.carmona.bank.license_hint1"), x + 28, y + 80, width - 56, TEXT_MUTED, 4);
                int btnW = 180;
                int btnX = x + (width - btnW) / 2;
                int btnY = y + 130;
                guiGraphics.fill(btnX, btnY, btnX + btnW, btnY + 24, -13800534);
                String btnTxt = Component.translatable("screen.carmona.bank.support.title").getString();
                guiGraphics.text(font, btnTxt, btnX + (btnW - font.width(btnTxt)) / 2, btnY + 7, TEXT_PRIMARY, false);
            } else {
                drawWrapped(guiGraphics, connectingText(), x + 16, y + 34, width - 32, TEXT_MUTED, 2);
            }
            return;
        }
        if (homeLoading) {
            drawWrapped(guiGraphics, Component.translatable("screen.carmona.bank.loading"), x + 16, y + 34, width - 32, TEXT_MUTED, 2);
            return;
        }
        if (homeError != null && apiConnected) {
            drawWrapped(guiGraphics, Component.literal(homeError), x + 16, y + 34, width - 32, STATUS_ERROR, 4);
            return;
        }

        HomeOverview overview = buildHomeOverview();
        int innerX = x + 16;
        int innerWidth = width - 32;

        PaneBounds summaryPane = new PaneBounds(innerX, y + 36, innerWidth, compactLayout ? 62 : 58);

        int detailsTop = summaryPane.y() + summaryPane.height() + 10;
        int detailsBottom = y + height - homeAssistantReservedHeight(layout);
        // The floor of 88 means the detail panes may reach into the assistant's reserved space on
        // short screens.
        int availableHeight = Math.max(88, detailsBottom - detailsTop);

        PaneBounds chartPane;
        PaneBounds insightPane;
        if (compactLayout) {
            // In the compact layout the chart sits above the insights, with its height clamped to
            // 118..148.
            int chartHeight = Math.max(118, Math.min(148, availableHeight / 2));
            chartPane = new PaneBounds(innerX, detailsTop, innerWidth, chartHeight);
            insightPane = new PaneBounds(innerX, chartPane.y() + chartPane.height() + 10, innerWidth, Math.max(82, detailsBottom - (chartPane.y() + chartPane.height() + 10)));
        } else {
            int gap = 12;
            // The chart takes 52% of the width but never less than 248, and the insights get the
            // rest minus the gap. Example: innerWidth 600 gives 312 and 276.
            int chartWidth = Math.max(248, innerWidth * 52 / 100);
            chartPane = new PaneBounds(innerX, detailsTop, chartWidth, availableHeight);
            insightPane = new PaneBounds(chartPane.x() + chartPane.width() + gap, detailsTop, innerWidth - chartWidth - gap, availableHeight);
        }

        guiGraphics.text(font, localizedComponent("Обзор по балансам", "Balances overview"), summaryPane.x(), summaryPane.y() + 2, TEXT_PRIMARY, false);
        drawWrapped(guiGraphics, Component.literal(homeOverviewLead(overview)), summaryPane.x(), summaryPane.y() + 18, summaryPane.width(), TEXT_MUTED, 3);

        drawHomeChartPanel(guiGraphics, chartPane, overview, compactLayout);
        drawHomeInsightPanel(guiGraphics, insightPane, overview);
        if (homeAssistantOpen) drawHomeAssistantPanel(guiGraphics, layout, overview);
        drawHomeAssistantToggle(guiGraphics, homeAssistantToggleBounds(layout));
    }


    private void drawHomeChartPanel(GuiGraphicsExtractor guiGraphics, PaneBounds pane, HomeOverview overview, boolean compactLayout) {
        drawPanel(guiGraphics, pane.x(), pane.y(), pane.width(), pane.height(), -1442246369, PANEL_BORDER);
        guiGraphics.text(font, Component.translatable("screen.carmona.bank.home.ai.chart"), pane.x() + 12, pane.y() + 10, TEXT_PRIMARY, false);

        // The chart is skipped when nothing was spent or there are no slices, which also keeps the
        // percent division away from zero.
        if (overview.totalSpent() <= 0 || overview.slices().isEmpty()) {
            drawCentered(guiGraphics, Component.translatable("screen.carmona.bank.main.no_data"), pane.x() + pane.width() / 2, pane.y() + 44, TEXT_SOFT);
            drawWrapped(guiGraphics, Component.translatable("screen.carmona.bank.main.no_data.desc"), pane.x() + 12, pane.y() + 62, pane.width() - 24, TEXT_MUTED, 4);
            return;
        }

        List<CategorySlice> legendSlices = topHomeSlices(overview.slices(), compactLayout ? 4 : 5);
        // In the compact layout the chart is a third of the width clamped to 64..76. Otherwise it
        // is the pane height minus 52, clamped to 74..104.
        int chartSize = compactLayout ? Math.min(76, Math.max(64, pane.width() / 3)) : Math.min(104, Math.max(74, pane.height() - 52));
        int chartX = pane.x() + pane.width() - chartSize - 18;
        int chartY = pane.y() + 34 + Math.max(0, (pane.height() - chartSize - 56) / 2);

        int legendX = pane.x() + 16;
        int legendY = pane.y() + 38;
        int legendWidth = Math.max(96, chartX - legendX - 18);
        int legendLimit = compactLayout ? 4 : 5;

        // The chart is drawn from every slice, while the legend lists only the top 4 or 5.
        drawChart(guiGraphics, chartX, chartY, chartSize, overview.slices(), overview.totalSpent());
        guiGraphics.text(font, Component.translatable("screen.carmona.bank.main.total", BankFormat.formatMoney(overview.totalSpent())), pane.x() + 12, pane.y() + pane.height() - 18, TEXT_SOFT, false);

        int rows = Math.min(legendSlices.size(), legendLimit);
        for (int i = 0; i < rows; i++) {
            CategorySlice slice = legendSlices.get(i);
            int rowY = legendY + i * 18;
            // Legend rows stop 26 px above the pane bottom, leaving room for the total line.
            if (rowY + 14 > pane.y() + pane.height() - 26) break;
            // Percentages are rounded per slice, so they need not add up to 100. Example: 250 of
            // 1000 gives 25.
            int percent = overview.totalSpent() <= 0 ? 0 : (int) Math.round((slice.value() * 100.0) / overview.totalSpent());
            String percentText = percent + "%";
            int percentWidth = font.width(percentText);
            int labelWidth = Math.max(34, legendWidth - 20 - percentWidth);
            guiGraphics.fill(legendX, rowY + 2, legendX + 10, rowY + 12, slice.color());
            guiGraphics.text(font, Component.literal(trimText(categoryLabel(slice.key()), labelWidth)), legendX + 16, rowY + 1, TEXT_MUTED, false);
            guiGraphics.text(font, Component.literal(percentText), legendX + legendWidth - percentWidth, rowY + 1, TEXT_SOFT, false);
        }
    }


    private void drawHomeInsightPanel(GuiGraphicsExtractor guiGraphics, PaneBounds pane, HomeOverview overview) {
        guiGraphics.text(font, Component.translatable("screen.carmona.bank.home.ai.insights"), pane.x(), pane.y() + 2, TEXT_PRIMARY, false);
        int currentY = pane.y() + 20;
        for (String insight : homeOverviewLines(overview)) {
            drawWrapped(guiGraphics, Component.literal(insight), pane.x(), currentY, pane.width(), TEXT_MUTED, 3);
            currentY += 32;
            // Each insight gets a fixed 32 px. The loop stops once the next start would pass 8 px
            // above the pane bottom.
            if (currentY > pane.y() + pane.height() - 8) break;
        }
    }


    private void drawHomeAssistantToggle(GuiGraphicsExtractor guiGraphics, PaneBounds bounds) {
        int fill = homeAssistantOpen ? -15254680 : -871556821;
        int border = homeAssistantOpen ? -11821313 : PANEL_BORDER;
        drawPanel(guiGraphics, bounds.x(), bounds.y(), bounds.width(), bounds.height(), fill, border);
        drawCentered(guiGraphics, Component.translatable("screen.carmona.bank.home.ai.ask"), bounds.x() + bounds.width() / 2, bounds.y() + 6, TEXT_PRIMARY);
    }


    private record CategorySlice(String key, long value, int color) {
    }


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


    /**
     * index is the card's position in items(cardsData), the same space as selectedCardIndex.
     */
    private record CardSlotView(JsonObject card, int index, boolean merchant) {
    }


    private record TransferFriendHitbox(int x, int y, int width, int height, String nick) {
    }


    private record TransferSuggestionHitbox(int x, int y, int width, int height, JsonObject suggestion) {
    }


    private record MenuBounds(int x, int y, int width, int height) {
    }


    private void drawHomeAssistantPanel(GuiGraphicsExtractor guiGraphics, Layout layout, HomeOverview overview) {
        PaneBounds pane = homeAssistantPanelBounds(layout);
        PaneBounds sendButton = homeAssistantSendBounds(layout);
        drawPanel(guiGraphics, pane.x(), pane.y(), pane.width(), pane.height(), 0xEE091320, PANEL_BORDER);
        guiGraphics.text(this.font, Component.translatable("screen.carmona.bank.home.ai.panel_title"), pane.x() + 12, pane.y() + 10, TEXT_PRIMARY, false);
        int textY = pane.y() + 26;
        if (!homeAssistantLastQuestion.isBlank()) {
            String q = localizedText("\u0412\u043e\u043f\u0440\u043e\u0441: ", "Question: ") + homeAssistantLastQuestion;
            guiGraphics.text(this.font, Component.literal(trimText(q, pane.width() - 24)), pane.x() + 12, textY, TEXT_SOFT, false);
            textY += 16;
        }
        // A pending request takes precedence over an earlier response.
        if (homeAssistantThinking) {
            guiGraphics.text(this.font, Component.translatable("screen.carmona.bank.home.ai.collecting"), pane.x() + 12, textY, TEXT_DIM, false);
            drawWrapped(guiGraphics, Component.literal(currentHomeAssistantThinkingLine()), pane.x() + 12, textY + 14, pane.width() - 24, TEXT_MUTED, 3);
        } else if (!homeAssistantResponse.isBlank()) {
            drawWrapped(guiGraphics, Component.literal(homeAssistantResponse), pane.x() + 12, textY, pane.width() - 24, TEXT_MUTED, 4);
        } else {
            drawWrapped(guiGraphics, Component.translatable("screen.carmona.bank.home.ai.empty"), pane.x() + 12, textY, pane.width() - 24, TEXT_MUTED, 3);
            // With no response yet, a hint derived from the overview is shown 34 px below the
            // empty message.
            drawWrapped(guiGraphics, Component.literal(defaultHomeAssistantResponse(overview)), pane.x() + 12, textY + 34, pane.width() - 24, TEXT_SOFT, 3);
        }
        drawDialogButton(guiGraphics, new ModalBounds(sendButton.x(), sendButton.y(), sendButton.width(), sendButton.height()), Component.translatable("screen.carmona.bank.home.ai.send"), true);
    }


    private void drawCardsPage(GuiGraphicsExtractor guiGraphics, Layout layout) {
        int x = layout.contentX;
        int y = layout.top + PAGE_Y_OFFSET;
        int width = layout.contentWidth;
        int height = layout.height - PAGE_HEIGHT_OFFSET;
        CardsPageLayout cardsLayout = cardsPageLayout(layout);
        drawPanel(guiGraphics, x, y, width, height, PANEL_INNER, 0xFF214B84);
        guiGraphics.text(this.font, Component.translatable("screen.carmona.bank.cards.title"), x + 16, y + 12, TEXT_PRIMARY, false);
        guiGraphics.text(this.font, Component.literal(trimText(cardsSelectionSummary(), width - 32)), x + 16, y + 28, TEXT_MUTED, false);
        drawCardSelectionSection(guiGraphics, cardsLayout.cardsPane(), Component.translatable("screen.carmona.bank.cards.personal"), cardViews(false), false);
        drawCardSelectionSection(guiGraphics, cardsLayout.accountsPane(), Component.translatable("screen.carmona.bank.cards.merchant_accounts"), cardViews(true), true);
        drawCardsHistorySidebar(guiGraphics, cardsLayout.historyPane());
        guiGraphics.text(this.font, Component.literal(trimText(Component.translatable("screen.carmona.bank.cards.context_hint").getString(), cardsLayout.actionsPane().width())), cardsLayout.actionsPane().x(), cardsLayout.actionsPane().y() + 6, TEXT_MUTED, false);
    }


    private void drawTransferPage(GuiGraphicsExtractor guiGraphics, Layout layout) {
        int x = layout.contentX;
        int y = layout.top + PAGE_Y_OFFSET;
        int width = layout.contentWidth;
        int height = layout.height - PAGE_HEIGHT_OFFSET;
        drawPanel(guiGraphics, x, y, width, height, PANEL_INNER, 0xFF214B84);
        guiGraphics.text(this.font, Component.translatable("screen.carmona.bank.transfer.title"), x + 16, y + 12, TEXT_PRIMARY, false);
        TransferPageLayout transferLayout = transferPageLayout(layout);
        drawTransferFriendsPane(guiGraphics, transferLayout.friendsPane());
        drawTransferFormPane(guiGraphics, transferLayout.formPane());
    }


    private TransferPageLayout transferPageLayout(Layout layout) {
        int pageX = layout.contentX;
        int pageY = layout.top + PAGE_Y_OFFSET;
        int pageWidth = layout.contentWidth;
        int pageHeight = layout.height - PAGE_HEIGHT_OFFSET;
        int innerLeft = pageX + 16;
        int innerTop = pageY + 36;
        int innerWidth = Math.max(1, pageWidth - 32);
        // The inner height never drops below 120, even on very short screens.
        int innerHeight = Math.max(120, pageHeight - 52);
        // Two columns need a non-compact page and at least 320 px of inner width; otherwise the
        // panes stack.
        boolean twoColumns = !compactContentWidth(pageWidth) && innerWidth >= 320;
        if (twoColumns) {
            // Friends take 42% of the width, clamped to 184..236. For an inner width of 500 this
            // gives 210, and the form gets max(236, 500 - 210 - 12) = 278. The minimum widths win
            // over fitting the inner width.
            int leftWidth = clamp(innerWidth * 42 / 100, 184, 236);
            int gap = 12;
            int rightWidth = Math.max(236, innerWidth - leftWidth - gap);
            if (leftWidth + rightWidth + gap > innerWidth) {
                leftWidth = Math.max(168, innerWidth - rightWidth - gap);
            }
            int rightX = innerLeft + leftWidth + gap;
            return new TransferPageLayout(
                    new PaneBounds(innerLeft, innerTop, leftWidth, innerHeight),
                    new PaneBounds(rightX, innerTop, Math.max(180, innerLeft + innerWidth - rightX), innerHeight)
            );
        }
        // When stacked, friends take half the inner height clamped to 126..176, and the form gets
        // the rest below a 12 px gap, at least 116.
        int friendsHeight = clamp(innerHeight / 2, 126, 176);
        int formY = innerTop + friendsHeight + 12;
        return new TransferPageLayout(
                new PaneBounds(innerLeft, innerTop, innerWidth, friendsHeight),
                new PaneBounds(innerLeft, formY, innerWidth, Math.max(116, innerTop + innerHeight - formY))
        );
    }


    private void drawTransferFriendsPane(GuiGraphicsExtractor guiGraphics, PaneBounds pane) {
        drawPanel(guiGraphics, pane.x(), pane.y(), pane.width(), pane.height(), 0xAA09111F, PANEL_BORDER);
        guiGraphics.text(this.font, Component.translatable("screen.carmona.bank.transfer.friends"), pane.x() + 12, pane.y() + 10, TEXT_PRIMARY, false);
        guiGraphics.text(this.font, Component.translatable("screen.carmona.bank.transfer.friends.limit"), pane.x() + 12, pane.y() + 24, TEXT_MUTED, false);
        List<String> friends = transferFriends();
        if (friends.isEmpty()) {
            drawWrapped(guiGraphics, Component.translatable("screen.carmona.bank.transfer.friends.empty"), pane.x() + 12, pane.y() + 46, pane.width() - 24, TEXT_MUTED, 3);
            return;
        }
        int listY = pane.y() + 42;
        // With the 42 px header and 76 px taken off, the list ends at pane.y + height - 34. That
        // is exactly the top of transferFriendInputBounds, so rows never run under the input.
        int listHeight = pane.height() - 76;
        int contentH = friends.size() * TRANSFER_FRIEND_ROW_HEIGHT;
        int maxScroll = Math.max(0, contentH - listHeight);
        // The target is re-clamped every frame because the list can shrink, for example after a
        // right-click removes a friend.
        friendsScrollTarget = clampDouble(friendsScrollTarget, 0, maxScroll);
        // ease the drawn scroll position toward the target
        friendsScrollVisual += (friendsScrollTarget - friendsScrollVisual) * 0.30;
        // Each frame closes 30% of the remaining gap, so 100 px of travel leaves 70, then 49.
        // Snapping once within half a pixel stops an endless approach that would keep redrawing
        // sub-pixel shifts.
        if (Math.abs(friendsScrollVisual - friendsScrollTarget) < 0.5) friendsScrollVisual = friendsScrollTarget;
        // The 1 px inset keeps the pane border outside the clipped region.
        enableUiScissor(guiGraphics, pane.x() + 1, listY, pane.x() + pane.width() - 1, listY + listHeight);
        int rowY = listY + 4;
        for (String nick : friends) {
            int drawY = rowY - (int) Math.round(friendsScrollVisual);
            if (drawY + TRANSFER_FRIEND_ROW_HEIGHT > listY && drawY < listY + listHeight) {
                // The row matching the nick box, ignoring case, is highlighted.
                boolean selected = equalsIgnoreCase(trimmedWidgetValue(transferNickBox), nick);
                int fill = selected ? 0xCC18365F : 0xCC0C1830;
                int border = selected ? 0xFF4B9EFF : PANEL_BORDER;
                drawPanel(guiGraphics, pane.x() + 12, drawY, pane.width() - 24, TRANSFER_FRIEND_ROW_HEIGHT - 4, fill, border);
                drawTransferIdentityBadge(guiGraphics, nick, pane.x() + 20, drawY + 6, 22);
                guiGraphics.text(this.font, Component.literal(trimText(nick, pane.width() - 66)), pane.x() + 48, drawY + 13, TEXT_PRIMARY, false);
            }
            rowY += TRANSFER_FRIEND_ROW_HEIGHT;
        }
        // The scissor must be off before the scrollbar is drawn, otherwise the bar would be
        // clipped to the list area.
        guiGraphics.disableScissor();
        // The scrollbar only appears when the rows are taller than the list area.
        if (maxScroll > 0) {
            // The thumb is positioned from the visual offset so it moves in step with the rows.
            ScrollbarMetrics sb = scrollbarMetrics(pane, listHeight, contentH, friendsScrollVisual);
            if (sb.active()) {
                guiGraphics.fill(sb.trackX(), sb.trackY(), sb.trackX() + SCROLLBAR_TRACK_WIDTH, sb.trackY() + sb.trackHeight(), 0x223B80D9);
                guiGraphics.fill(sb.trackX(), sb.thumbY(), sb.trackX() + SCROLLBAR_TRACK_WIDTH, sb.thumbY() + sb.thumbHeight(), 0xAA6EB7FF);
            }
        }
    }


    private void drawTransferFormPane(GuiGraphicsExtractor guiGraphics, PaneBounds pane) {
        drawPanel(guiGraphics, pane.x(), pane.y(), pane.width(), pane.height(), 0xAA09111F, PANEL_BORDER);
        guiGraphics.text(this.font, Component.translatable("screen.carmona.bank.transfer.form_title"), pane.x() + 12, pane.y() + 10, TEXT_PRIMARY, false);
        // The edit boxes can be null before the widgets are created, so their labels are skipped.
        if (transferNickBox != null) {
            // Each field label sits 13 px above its box.
            guiGraphics.text(this.font, Component.translatable("screen.carmona.bank.transfer.field.nick"), transferNickBox.getX(), transferNickBox.getY() - 13, TEXT_SOFT, false);
        }
        if (transferAmountBox != null) {
            guiGraphics.text(this.font, Component.translatable("screen.carmona.bank.field.amount"), transferAmountBox.getX(), transferAmountBox.getY() - 13, TEXT_SOFT, false);
        }
        PaneBounds cardBox = transferCardBoxBounds(pane);
        JsonObject sourceCard = transferSelectedCard();
        if (sourceCard != null) {
            String name = trimText(cardDisplayName(sourceCard, false), cardBox.width() - 24);
            String masked = cardMaskedLabel(sourceCard, false);
            Double balanceValue = cardBalanceValue(sourceCard);
            String balanceText = balanceValue == null ? "-" : BankFormat.formatMoney(balanceValue);
            guiGraphics.text(this.font, Component.literal(name), cardBox.x() + 8, cardBox.y() + 3, TEXT_SOFT, false);
            guiGraphics.text(this.font, Component.literal(masked + "  " + balanceText), cardBox.x() + 8, cardBox.y() + 15, TEXT_MUTED, false);
        }
        if (transferCommentBox != null) {
            guiGraphics.text(this.font, Component.translatable("screen.carmona.bank.transfer.field.comment"), transferCommentBox.getX(), transferCommentBox.getY() - 13, TEXT_SOFT, false);
        }
    }


    private void drawTransferSuggestions(GuiGraphicsExtractor guiGraphics, PaneBounds pane) {
        List<TransferSuggestionHitbox> hitboxes = transferSuggestionHitboxes(pane);
        if (hitboxes.isEmpty()) {
            return;
        }
        PaneBounds bounds = transferSuggestionsBounds(pane);
        drawPanel(guiGraphics, bounds.x(), bounds.y(), bounds.width(), bounds.height(), 0xF0132138, PANEL_BORDER);
        for (int i = 0; i < hitboxes.size(); i++) {
            TransferSuggestionHitbox hitbox = hitboxes.get(i);
            guiGraphics.fill(hitbox.x(), hitbox.y(), hitbox.x() + hitbox.width(), hitbox.y() + hitbox.height(), 0x180F2340);
            String nick = BankJson.string(hitbox.suggestion(), "nick", "");
            drawTransferIdentityBadge(guiGraphics, nick, hitbox.x() + 6, hitbox.y() + 3, 18);
            guiGraphics.text(this.font, Component.literal(trimText(nick, hitbox.width() - 44)), hitbox.x() + 30, hitbox.y() + 9, TEXT_PRIMARY, false);
            // A separator goes between rows but not after the last one.
            if (i < hitboxes.size() - 1) {
                guiGraphics.fill(hitbox.x() + 6, hitbox.y() + hitbox.height() - 1, hitbox.x() + hitbox.width() - 6, hitbox.y() + hitbox.height(), 0x223B80D9);
            }
        }
    }


    private void drawTransferCardMenu(GuiGraphicsExtractor guiGraphics, Layout layout) {
        MenuBounds bounds = transferCardMenuBounds(layout);
        List<CardSlotView> cards = transferAvailableCards();
        drawPanel(guiGraphics, bounds.x(), bounds.y(), bounds.width(), bounds.height(), 0xF0132138, PANEL_BORDER);
        for (int i = 0; i < cards.size(); i++) {
            CardSlotView view = cards.get(i);
            int rowY = bounds.y() + 8 + i * TRANSFER_CARD_MENU_ROW_HEIGHT;
            JsonObject card = view.card();
            // This compares the card's own index, not its position in the menu, with
            // transferSelectedCardIndex.
            boolean selected = view.index() == transferSelectedCardIndex;
            String title = cardDisplayName(card, false);
            String detail = trimText(cardMaskedLabel(card, false), 52);
            String amount = cardBalanceValue(card) == null ? "-" : BankFormat.formatMoney(cardBalanceValue(card));
            // The label is trimmed to leave room for the right-aligned amount. The amount never
            // starts left of the label's x.
            String label = trimText(title + " \u00b7 " + detail, bounds.width() - 24 - this.font.width(amount));
            guiGraphics.text(this.font, Component.literal(label), bounds.x() + 10, rowY, selected ? TEXT_SOFT : TEXT_PRIMARY, false);
            // A missing balance is coloured as zero.
            guiGraphics.text(this.font, Component.literal(amount), Math.max(bounds.x() + 10, bounds.x() + bounds.width() - 10 - this.font.width(amount)), rowY, amountColor(cardBalanceValue(card) == null ? 0.0D : cardBalanceValue(card)), false);
            // A divider goes under every card row except the last.
            if (i < cards.size() - 1) {
                guiGraphics.fill(bounds.x() + 8, rowY + 14, bounds.x() + bounds.width() - 8, rowY + 15, 0x223B80D9);
            }
        }
    }


    /**
     * Form fields stack at offsets 44, 88, 118 and 156 from the pane top, each at least 120 px
     * wide.
     */
    private PaneBounds transferNickInputBounds(PaneBounds pane) {
        return new PaneBounds(pane.x() + 12, pane.y() + 44, Math.max(120, pane.width() - 24), 20);
    }


    private PaneBounds transferAmountInputBounds(PaneBounds pane) {
        return new PaneBounds(pane.x() + 12, pane.y() + 88, Math.max(120, pane.width() - 24), 20);
    }


    private PaneBounds transferCardBoxBounds(PaneBounds pane) {
        return new PaneBounds(pane.x() + 12, pane.y() + 118, Math.max(128, pane.width() - 24), 20);
    }


    private PaneBounds transferCommentInputBounds(PaneBounds pane) {
        return new PaneBounds(pane.x() + 12, pane.y() + 156, Math.max(120, pane.width() - 24), 20);
    }


    private PaneBounds transferFriendInputBounds(PaneBounds pane) {
        int width = Math.max(96, pane.width() - 46);
        return new PaneBounds(pane.x() + 12, pane.y() + pane.height() - 34, width, 20);
    }


    private PaneBounds transferSuggestionsBounds(PaneBounds pane) {
        PaneBounds nickBounds = transferNickInputBounds(pane);
        int rows = Math.min(TRANSFER_SUGGESTION_LIMIT, transferSuggestionItems().size());
        // The dropdown opens 4 px under the nick box and overlays the fields below it. Its height
        // is 4 px padding above and below plus 28 px per row, so 3 rows give 8 + 84 = 92.
        return new PaneBounds(nickBounds.x(), nickBounds.y() + nickBounds.height() + 4, nickBounds.width(), 8 + rows * TRANSFER_SUGGESTION_ROW_HEIGHT);
    }


    private MenuBounds transferCardMenuBounds(Layout layout) {
        PaneBounds formPane = transferPageLayout(layout).formPane();
        PaneBounds cardBox = transferCardBoxBounds(formPane);
        List<CardSlotView> cards = transferAvailableCards();
        int width = clamp(cardBox.width(), 172, 260);
        // At least one row of height is kept even with no cards. For example, 3 cards give 16 + 72
        // = 88.
        int height = 16 + Math.max(1, cards.size()) * TRANSFER_CARD_MENU_ROW_HEIGHT;
        // Right-aligned with the card box, so a menu clamped to 172..260 grows leftward.
        int x = cardBox.x() + cardBox.width() - width;
        int y = cardBox.y() + cardBox.height() + 4;
        int maxBottom = layout.top + layout.height - 12;
        // If the menu would pass 12 px above the layout bottom, it flips above the card box. It
        // never goes higher than 12 px below the layout top.
        if (y + height > maxBottom) {
            y = Math.max(layout.top + 12, cardBox.y() - height - 4);
        }
        return new MenuBounds(x, y, width, height);
    }


    private List<TransferFriendHitbox> transferFriendHitboxes(PaneBounds pane) {
        List<TransferFriendHitbox> hitboxes = new ArrayList<>();
        int listY = pane.y() + 42;
        int listHeight = pane.height() - 76;
        int rowY = listY + 4;
        for (String nick : transferFriends()) {
            int drawY = rowY - (int) Math.round(friendsScrollVisual);
            // This visibility test and the row positions must stay identical to
            // drawTransferFriendsPane, so that only rows actually drawn can be clicked. Both use
            // friendsScrollVisual, so clicks follow the eased position rather than the target.
            if (drawY + TRANSFER_FRIEND_ROW_HEIGHT > listY && drawY < listY + listHeight) {
                hitboxes.add(new TransferFriendHitbox(pane.x() + 12, drawY, pane.width() - 24, TRANSFER_FRIEND_ROW_HEIGHT - 4, nick));
            }
            rowY += TRANSFER_FRIEND_ROW_HEIGHT;
        }
        return hitboxes;
    }


    private List<TransferSuggestionHitbox> transferSuggestionHitboxes(PaneBounds pane) {
        List<TransferSuggestionHitbox> hitboxes = new ArrayList<>();
        JsonArray suggestions = transferSuggestionItems();
        if (suggestions.isEmpty()) {
            return hitboxes;
        }
        PaneBounds bounds = transferSuggestionsBounds(pane);
        int rowY = bounds.y() + 4;
        // The cap of 3 must match transferSuggestionsBounds. Otherwise the panel height and the
        // number of hitboxes disagree.
        for (int i = 0; i < Math.min(TRANSFER_SUGGESTION_LIMIT, suggestions.size()); i++) {
            // Gson's getAsJsonObject throws if an entry is not a JSON object.
            JsonObject suggestion = suggestions.get(i).getAsJsonObject();
            hitboxes.add(new TransferSuggestionHitbox(bounds.x() + 4, rowY, bounds.width() - 8, TRANSFER_SUGGESTION_ROW_HEIGHT, suggestion));
            rowY += TRANSFER_SUGGESTION_ROW_HEIGHT;
        }
        return hitboxes;
    }


    private boolean handleTransferPageClick(double mouseX, double mouseY) {
        TransferPageLayout layout = transferPageLayout(layout());
        // Suggestions are tested first, so a click on the dropdown is taken by it. The first hit
        // consumes the click.
        for (TransferSuggestionHitbox hitbox : transferSuggestionHitboxes(layout.formPane())) {
            if (pointInRect(mouseX, mouseY, hitbox.x(), hitbox.y(), hitbox.width(), hitbox.height())) {
                applyTransferNick(BankJson.string(hitbox.suggestion(), "nick", ""));
                return true;
            }
        }
        for (TransferFriendHitbox hitbox : transferFriendHitboxes(layout.friendsPane())) {
            if (pointInRect(mouseX, mouseY, hitbox.x(), hitbox.y(), hitbox.width(), hitbox.height())) {
                applyTransferNick(hitbox.nick());
                return true;
            }
        }
        return false;
    }


    private boolean handleTransferFriendRightClick(double mouseX, double mouseY) {
        TransferPageLayout layout = transferPageLayout(layout());
        for (TransferFriendHitbox hitbox : transferFriendHitboxes(layout.friendsPane())) {
            if (pointInRect(mouseX, mouseY, hitbox.x(), hitbox.y(), hitbox.width(), hitbox.height())) {
                // The friend is removed at once. The scroll target is re-clamped on the next draw.
                BankRuntimeConfig.removeTransferFriend(hitbox.nick());
                setStatus(Component.translatable("screen.carmona.bank.transfer.friend_input.removed", hitbox.nick()), STATUS_OK);
                updateAllUi();
                return true;
            }
        }
        return false;
    }


    private boolean handleTransferCardMenuClick(double mouseX, double mouseY, int button) {
        MenuBounds bounds = transferCardMenuBounds(layout());
        if (!pointInRect(mouseX, mouseY, bounds.x(), bounds.y(), bounds.width(), bounds.height())) {
            return false;
        }
        // Non-left clicks inside the menu are swallowed so they do not reach widgets underneath.
        if (button != 0) {
            return true;
        }
        List<CardSlotView> cards = transferAvailableCards();
        // Rows start 8 px below the menu top and are 24 px apart, as drawTransferCardMenu draws
        // them. A click in the top 8 px padding gives row -1, and one below the last row gives a
        // row past the end: either is consumed and the menu stays open.
        int row = (int) Math.floor((mouseY - bounds.y() - 8) / 24.0D);
        if (row >= 0 && row < cards.size()) {
            transferSelectedCardIndex = cards.get(row).index();
            transferCardMenuOpen = false;
            updateAllUi();
            return true;
        }
        return true;
    }


    private void toggleTransferCardMenu() {
        // With no cards the menu never opens, and the selection is settled before it does.
        if (transferAvailableCards().isEmpty()) {
            return;
        }
        ensureTransferSelectedCard();
        transferCardMenuOpen = !transferCardMenuOpen;
    }

    /**
     * Upper bound on saved transfer friends, enforced before the config is asked to add one.
     */
    private static final int MAX_TRANSFER_FRIENDS = 7;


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


    private void submitTransfer() {
        if (requestInFlight || this.page != BankPage.TRANSFER) {
            return;
        }

        String nick = trimmedWidgetValue(transferNickBox);
        // A decimal comma is accepted, so "12,5" parses as 12.5.
        String amountText = trimmedWidgetValue(transferAmountBox).replace(',', '.');
        String comment = trimmedWidgetValue(transferCommentBox);

        if (nick.isBlank()) {
            setStatus(Component.translatable("screen.carmona.bank.status.target_required"), STATUS_WARN);
            return;
        }

        if (equalsIgnoreCase(nick, currentPlayerName())) {
            setStatus(Component.translatable("screen.carmona.bank.transfer.self_forbidden"), STATUS_WARN);
            return;
        }

        double amount;

        try {
            amount = Double.parseDouble(amountText);
        } catch (NumberFormatException e) {
            setStatus(Component.translatable("screen.carmona.bank.status.invalid_amount"), STATUS_WARN);
            return;
        }

        if (amount <= 0.0D) {
            setStatus(Component.translatable("screen.carmona.bank.status.positive_amount"), STATUS_WARN);
            return;
        }

        JsonObject selectedCard = transferSelectedCard();

        if (selectedCard == null) {
            setStatus(Component.translatable("screen.carmona.bank.transfer.card_required"), STATUS_WARN);
            return;
        }

        // An id missing from the card JSON reads as -1 and is sent as null instead of a negative
        // id.
        int selectedCardId = BankJson.intValue(selectedCard, "id", -1);

        // Set before the async call so a second submit is ignored until one of the handlers clears
        // it on the client thread.
        requestInFlight = true;
        transferCardMenuOpen = false;
        updateAllUi();

        setStatus(Component.translatable("screen.carmona.bank.status.sending"), STATUS_INFO);

        BankApiService.transfer(currentPlayerName(), nick, amount, blankToNull(comment), selectedCardId < 0 ? null : selectedCardId)
                .thenAccept(result -> {
                    // Callbacks run off the client thread. UI state and widgets are only touched
                    // inside Minecraft.execute.
                    Minecraft.getInstance().execute(() -> {
                        requestInFlight = false;
                        setResultStatus(result);

                        // The amount and comment are cleared only on success. The nick stays for a
                        // repeated transfer.
                        if (result.isSuccess()) {
                            if (transferAmountBox != null) {
                                transferAmountBox.setValue("");
                            }

                            if (transferCommentBox != null) {
                                transferCommentBox.setValue("");
                            }
                        }

                        // Balances and history reload after any server answer, success or not, but
                        // not after an exceptional failure.
                        loadHomeData();
                        loadCardsData();
                        updateAllUi();
                    });
                })
                .exceptionally(error -> {
                    Minecraft.getInstance().execute(() -> {
                        requestInFlight = false;
                        updateAllUi();
                        setStatus(Component.literal(BankErrorText.unwrapMessage(error)), STATUS_ERROR);
                    });

                    return null;
                });
    }


    private void addTransferFriend() {
        String friendNick = trimmedWidgetValue(transferFriendBox);

        if (friendNick.isBlank()) {
            setStatus(Component.translatable("screen.carmona.bank.transfer.friend_input.required"), STATUS_WARN);
            return;
        }

        if (equalsIgnoreCase(friendNick, currentPlayerName())) {
            setStatus(Component.translatable("screen.carmona.bank.transfer.friend_input.self"), STATUS_WARN);
            return;
        }

        List<String> currentFriends = transferFriends();

        // The size limit only blocks a nick not yet in the list, so re-adding an existing friend
        // gets through to the config call. A false from the config shows the same limit message.
        if (currentFriends.size() >= MAX_TRANSFER_FRIENDS && currentFriends.stream().noneMatch(nick -> equalsIgnoreCase(nick, friendNick))) {
            setStatus(Component.translatable("screen.carmona.bank.transfer.friends.limit_error"), STATUS_WARN);
            return;
        }

        if (!BankRuntimeConfig.addTransferFriend(friendNick)) {
            setStatus(Component.translatable("screen.carmona.bank.transfer.friends.limit_error"), STATUS_WARN);
            return;
        }

        if (transferFriendBox != null) {
            transferFriendBox.setValue("");
        }

        setStatus(Component.translatable("screen.carmona.bank.transfer.friend_input.added", friendNick), STATUS_OK);
        updateAllUi();
    }


    private void applyTransferNick(String nick) {
        if (nick == null || nick.isBlank() || transferNickBox == null) {
            return;
        }

        transferNickBox.setValue(nick);
        transferSuggestionsLoading = false;
        // The query is set to the picked nick so the next updateTransferSuggestionsIfNeeded sees
        // no change and does not search again for a name already chosen.
        transferSuggestionsQuery = nick.trim();
        // A new token drops a search still under way, so its reply cannot reopen the list.
        transferSuggestionsRequestToken++;
        transferSuggestionsData = new JsonObject();
        transferCardMenuOpen = false;
    }


    /**
     * Selection order: keep the current card if it is still visible and not a merchant account.
     * Otherwise take the transfer default, then the general default, then the first available
     * card. Use -1 when there is none.
     */
    private void ensureTransferSelectedCard() {
        JsonObject current = cardByIndex(transferSelectedCardIndex);

        if (current != null && isVisibleCard(current) && !isMerchantAccount(current)) {
            return;
        }

        List<CardSlotView> playerCards = transferAvailableCards();

        if (playerCards.isEmpty()) {
            transferSelectedCardIndex = -1;
            return;
        }

        for (CardSlotView view : playerCards) {
            if (isTransferDefaultCard(view.card())) {
                transferSelectedCardIndex = view.index();
                return;
            }
        }

        for (CardSlotView view : playerCards) {
            if (isDefaultCard(view.card())) {
                transferSelectedCardIndex = view.index();
                return;
            }
        }

        transferSelectedCardIndex = playerCards.getFirst().index();
    }


    private JsonObject transferSelectedCard() {
        ensureTransferSelectedCard();

        JsonObject selected = cardByIndex(transferSelectedCardIndex);

        // Checked again after ensureTransferSelectedCard, so a null here means no usable card
        // exists.
        if (selected == null || !isVisibleCard(selected) || isMerchantAccount(selected)) {
            return null;
        }

        return selected;
    }


    private List<CardSlotView> transferAvailableCards() {
        return cardViews(false);
    }


    private List<String> transferFriends() {
        return BankRuntimeConfig.getTransferFriends();
    }


    private JsonArray transferSuggestionItems() {
        return items(this.transferSuggestionsData);
    }


    private void updateTransferSuggestionsIfNeeded() {
        if (this.transferNickBox == null) {
            return;
        }

        String query = trimmedWidgetValue(this.transferNickBox);

        if (!this.page.equals(BankPage.TRANSFER)) {
            return;
        }

        // Runs on every update, so repeated calls with the same trimmed text must not refire a
        // request or reset the list.
        if (query.equals(this.transferSuggestionsQuery)) {
            return;
        }

        this.transferSuggestionsQuery = query;

        if (query.isBlank()) {
            this.transferSuggestionsLoading = false;
            this.transferSuggestionsData = new JsonObject();
            return;
        }

        JsonObject localSuggestions = localTransferSuggestionsData(query);
        // Local matches show at once. With no connection or a one-character query, they are the
        // only suggestions.
        this.transferSuggestionsData = localSuggestions;

        if (!this.apiConnected || query.length() < 2) {
            this.transferSuggestionsLoading = false;
            return;
        }

        // Each remote search takes a new token, so only the response to the most recent request
        // may change the suggestions. A slower, older response arriving later is dropped.
        int requestToken = ++this.transferSuggestionsRequestToken;
        this.transferSuggestionsLoading = true;

        BankApiService.searchTransferUsers(currentPlayerName(), query, TRANSFER_SUGGESTION_LIMIT)
                .thenAccept(data -> {
                    Minecraft.getInstance().execute(() -> {
                        // Ignore responses to outdated requests or queries
                        if (requestToken != this.transferSuggestionsRequestToken
                                || (!equalsIgnoreCase(trimmedWidgetValue(this.transferNickBox), query)
                                && !trimmedWidgetValue(this.transferNickBox).equals(query))) {
                            return;
                        }

                        this.transferSuggestionsLoading = false;
                        this.transferSuggestionsData = mergeTransferSuggestions(data, localSuggestions);
                    });
                })
                .exceptionally(error -> {
                    Minecraft.getInstance().execute(() -> {
                        // Failures fall back to the local list only for the latest request. Unlike
                        // the success path, the box text is not rechecked here.
                        if (requestToken == this.transferSuggestionsRequestToken) {
                            this.transferSuggestionsLoading = false;
                            this.transferSuggestionsData = localSuggestions;
                        }
                    });

                    return null;
                });
    }


    private JsonObject localTransferSuggestionsData(String query) {
        JsonArray items = new JsonArray();

        for (String nick : localTransferNickCandidates(query)) {
            JsonObject item = new JsonObject();
            item.addProperty("nick", nick);
            // Local entries carry has_card=true so they look like remote items that passed the
            // card check.
            item.addProperty("has_card", true);
            items.add(item);
        }

        JsonObject data = new JsonObject();
        data.add("items", items);
        return data;
    }


    /**
     * Remote items come first and win over a local item with the same nick, compared in lower
     * case. The result holds at most 3 items, matching the limit passed to searchTransferUsers.
     */
    private JsonObject mergeTransferSuggestions(JsonObject remote, JsonObject local) {
        LinkedHashMap<String, JsonObject> merged = new LinkedHashMap<>();

        for (JsonElement element : items(remote)) {
            if (!element.isJsonObject()) {
                continue;
            }

            JsonObject item = element.getAsJsonObject();

            if (!isTransferSuggestionEligible(item)) {
                continue;
            }

            String nick = BankJson.string(item, "nick", "").trim();
            merged.putIfAbsent(nick.toLowerCase(Locale.ROOT), item);

            if (merged.size() >= TRANSFER_SUGGESTION_LIMIT) {
                break;
            }
        }

        // Local items skip isTransferSuggestionEligible. Self and blank nicks are already removed
        // by localTransferNickCandidates.
        for (JsonElement element : items(local)) {
            if (!element.isJsonObject()) {
                continue;
            }

            JsonObject item = element.getAsJsonObject();
            String nick = BankJson.string(item, "nick", "").trim();

            if (nick.isBlank()) {
                continue;
            }

            merged.putIfAbsent(nick.toLowerCase(Locale.ROOT), item);

            if (merged.size() >= TRANSFER_SUGGESTION_LIMIT) {
                break;
            }
        }

        JsonArray items = new JsonArray();
        for (JsonObject item : merged.values()) {
            items.add(item);
        }

        JsonObject data = new JsonObject();
        data.add("items", items);
        return data;
    }


    private boolean isTransferSuggestionEligible(JsonObject item) {
        String nick = BankJson.string(item, "nick", "").trim();

        if (nick.isBlank() || equalsIgnoreCase(nick, currentPlayerName())) {
            return false;
        }

        if (BankJson.boolValue(item, "is_blocked", false)
                || BankJson.boolValue(item, "blocked", false)
                || BankJson.boolValue(item, "banned", false)) {
            return false;
        }

        // The card check applies only when the server sent one of these fields. An item with none
        // of them is kept.
        if (item.has("has_card") || item.has("has_cards") || item.has("card_count") || item.has("cards_count")) {
            boolean hasCard = BankJson.boolValue(item, "has_card", false)
                    || BankJson.boolValue(item, "has_cards", false)
                    || BankJson.intValue(item, "card_count", 0) > 0
                    || BankJson.intValue(item, "cards_count", 0) > 0;

            if (!hasCard) {
                return false;
            }
        }

        return true;
    }


    private List<String> localTransferNickCandidates(String query) {
        // Matching is a case-insensitive substring test. A blank query accepts every candidate.
        // Friends come before recent counterparties, duplicates collapse, self is removed, and at
        // most 3 are kept.
        String normalizedQuery = query == null ? "" : query.trim().toLowerCase(Locale.ROOT);
        LinkedHashSet<String> nicks = new LinkedHashSet<>();

        for (String friend : transferFriends()) {
            if (!normalizedQuery.isBlank() && !friend.toLowerCase(Locale.ROOT).contains(normalizedQuery)) {
                continue;
            }

            nicks.add(friend);
        }

        for (String nick : recentTransferNickCandidates()) {
            if (!normalizedQuery.isBlank() && !nick.toLowerCase(Locale.ROOT).contains(normalizedQuery)) {
                continue;
            }

            nicks.add(nick);
        }

        List<String> result = new ArrayList<>();

        for (String nick : nicks) {
            if (equalsIgnoreCase(nick, currentPlayerName())) {
                continue;
            }

            result.add(nick);

            if (result.size() >= TRANSFER_SUGGESTION_LIMIT) {
                break;
            }
        }

        return result;
    }


    private List<String> recentTransferNickCandidates() {
        LinkedHashSet<String> nicks = new LinkedHashSet<>();

        // Card transactions are read before home data. The LinkedHashSet keeps the first
        // occurrence, so that order decides ranking.
        collectTransferNickCandidates(nicks, items(this.cardTransactionsData));
        collectTransferNickCandidates(nicks, items(this.homeData));

        return new ArrayList<>(nicks);
    }


    private void collectTransferNickCandidates(Set<String> nicks, JsonArray transactions) {
        for (JsonElement element : transactions) {
            if (!element.isJsonObject()) {
                continue;
            }

            JsonObject transaction = element.getAsJsonObject();
            TransactionKind kind = transactionKind(transaction);

            if (kind != TransactionKind.TRANSFER) {
                continue;
            }

            String counterparty = transactionCounterparty(transaction);

            if (counterparty.isBlank() || looksTechnicalValue(counterparty)) {
                continue;
            }

            nicks.add(counterparty);
        }
    }


    private void drawTransferIdentityBadge(GuiGraphicsExtractor context, String nick, int x, int y, int size) {
        if (tryDrawKnownPlayerFace(context, nick, x, y, size)) {
            return;
        }

        drawPanel(context, x, y, size, size, 0xCC123056, PANEL_BORDER);

        // One uppercase letter of the nick, or "?" when the nick is blank or null.
        String mark = nick != null && !nick.isBlank() ? nick.substring(0, 1).toUpperCase(Locale.ROOT) : "?";

        // Centred in the badge, but never closer than 4 px to its left or top edge.
        context.text(
                this.font,
                Component.literal(mark),
                x + Math.max(4, size / 2 - this.font.width(mark) / 2),
                y + Math.max(4, size / 2 - 4),
                TEXT_PRIMARY,
                false
        );
    }


    private boolean tryDrawKnownPlayerFace(GuiGraphicsExtractor context, String nick, int x, int y, int size) {
        if (this.minecraft == null || nick == null || nick.isBlank()) {
            return false;
        }

        // Face lookup order: the local player, then players in the loaded level, then a cached
        // skin. Only when all miss is a load started. The call returns false, so this frame draws
        // the letter badge instead.
        if (this.minecraft.player != null
                && equalsIgnoreCase(this.minecraft.player.getName().getString(), nick)) {
            PlayerFaceExtractor.extractRenderState(context, this.minecraft.player.getSkin(), x, y, size);
            return true;
        }

        if (this.minecraft.level != null) {
            for (AbstractClientPlayer player : this.minecraft.level.players()) {
                if (player != null && equalsIgnoreCase(player.getName().getString(), nick)) {
                    PlayerFaceExtractor.extractRenderState(context, player.getSkin(), x, y, size);
                    return true;
                }
            }
        }

        Identifier cachedSkin = BankSkinLoader.getCachedSkin(nick);

        if (cachedSkin != null) {
            // The whole 8x8 cached texture is stretched to size x size.
            context.blit(
                    RenderPipelines.GUI_TEXTURED,
                    cachedSkin,
                    x,
                    y,
                    0.0F,
                    0.0F,
                    size,
                    size,
                    8,
                    8,
                    8,
                    8
            );

            return true;
        }

        BankSkinLoader.loadSkin(nick);
        return false;
    }


    private CardsPageLayout cardsPageLayout(Layout layout) {
        int leftPadding = 16;
        int rightPadding = 16;

        int pageX = layout.contentX;
        int pageY = layout.top + PAGE_Y_OFFSET;
        int pageWidth = layout.contentWidth;
        int pageHeight = layout.height - PAGE_HEIGHT_OFFSET;

        int innerLeft = pageX + leftPadding;
        int innerRight = pageX + pageWidth - rightPadding;
        int availableWidth = Math.max(1, innerRight - innerLeft);
        // Stacked layout is used on compact content or when fewer than 308 px remain between the
        // paddings.
        if (cardsUseStackedLayout(pageWidth, availableWidth)) {
            int top = pageY + 36;
            int actionsY = pageY + pageHeight - 26;
            int stackGap = 8;
            // The floors (176 total, 108 history, 60 per card pane) win over the real height. On
            // short screens the stack can run past actionsY.
            int stackHeight = Math.max(176, actionsY - top - stackGap);
            int historyHeight = Math.max(108, Math.min(154, stackHeight / 2));
            int cardsAndAccountsHeight = Math.max(124, stackHeight - historyHeight - stackGap * 2);
            int cardsHeight = Math.max(60, Math.min(90, cardsAndAccountsHeight / 2));
            int accountsHeight = Math.max(60, cardsAndAccountsHeight - cardsHeight);
            if (cardsHeight + accountsHeight + historyHeight + stackGap * 2 > stackHeight) {
                // Example: stackHeight 176, history 108, cards 62 gives 176-108-62-16 = -10, so
                // accounts falls back to 60.
                accountsHeight = Math.max(60, stackHeight - historyHeight - cardsHeight - stackGap * 2);
            }

            PaneBounds cardsPane = new PaneBounds(innerLeft, top, availableWidth, cardsHeight);
            PaneBounds accountsPane = new PaneBounds(innerLeft, cardsPane.y() + cardsPane.height() + stackGap, availableWidth, accountsHeight);
            int historyY = accountsPane.y() + accountsPane.height() + stackGap;
            PaneBounds historyPane = new PaneBounds(innerLeft, historyY, availableWidth, Math.max(96, actionsY - historyY - stackGap));
            PaneBounds actionsPane = new PaneBounds(innerLeft, actionsY, availableWidth, 20);

            return new CardsPageLayout(cardsPane, accountsPane, historyPane, actionsPane);
        }

        // History takes half the width, at least 252, leaving at least 150 plus a 10 px gap for
        // the left column. Example: availableWidth 600 gives history 300 and left 290.
        int historyWidth = clamp(availableWidth * CARDS_DESKTOP_HISTORY_RATIO / 100, CARDS_HISTORY_MIN_WIDTH, Math.max(CARDS_HISTORY_MIN_WIDTH, availableWidth - CARDS_LEFT_MIN_WIDTH - CARDS_HISTORY_GAP));
        int leftWidth = Math.max(CARDS_LEFT_MIN_WIDTH, availableWidth - historyWidth - CARDS_HISTORY_GAP);
        if (leftWidth + historyWidth + CARDS_HISTORY_GAP > availableWidth) {
            historyWidth = Math.max(CARDS_HISTORY_MIN_WIDTH, availableWidth - leftWidth - CARDS_HISTORY_GAP);
        }

        int historyX = innerRight - historyWidth;

        int top = pageY + 36;
        int actionsY = pageY + pageHeight - 30;
        int leftColumnHeight = Math.max(144, actionsY - top - 10);
        int cardsHeight = Math.max(78, Math.min(98, (leftColumnHeight - 12) / 2));
        int accountsHeight = Math.max(68, leftColumnHeight - cardsHeight - 12);

        PaneBounds cardsPane = new PaneBounds(innerLeft, top, leftWidth, cardsHeight);
        PaneBounds accountsPane = new PaneBounds(innerLeft, top + cardsHeight + 12, leftWidth, accountsHeight);
        // History starts at top like the cards pane but runs to pageY+pageHeight-16, beside the
        // actions row.
        PaneBounds historyPane = new PaneBounds(historyX, top, historyWidth, pageHeight - 52);
        PaneBounds actionsPane = new PaneBounds(innerLeft, actionsY, leftWidth, 20);

        return new CardsPageLayout(cardsPane, accountsPane, historyPane, actionsPane);
    }


    private boolean cardsUseStackedLayout(int pageWidth, int availableWidth) {
        return compactContentWidth(pageWidth) || availableWidth < CARDS_STACKED_LAYOUT_WIDTH;
    }


    private PaneBounds cardsHistoryHeaderBounds(PaneBounds historyPane) {
        return new PaneBounds(historyPane.x() + 12, historyPane.y() + CARDS_HISTORY_HEADER_TOP, Math.max(72, historyPane.width() - 24), CARDS_HISTORY_HEADER_HEIGHT);
    }


    private PaneBounds cardsHistoryListBounds(PaneBounds historyPane) {
        PaneBounds header = cardsHistoryHeaderBounds(historyPane);
        int listY = header.y() + header.height() + CARDS_HISTORY_LIST_TOP_GAP;
        // The list starts 46 px below the pane top: 12 px offset, 26 px header and an 8 px gap.
        // Width and height have floors of 148 and 96.
        return new PaneBounds(historyPane.x() + 4, listY, Math.max(148, historyPane.width() - 8), Math.max(96, historyPane.height() - (listY - historyPane.y()) - CARDS_HISTORY_LIST_BOTTOM_GAP));
    }


    private int cardsHistoryAmountColumnWidth(int listWidth) {
        // A third of the list width, kept within 72..136. A 300 px list gives 100.
        return clamp(listWidth / 3, CARDS_HISTORY_AMOUNT_MIN_WIDTH, CARDS_HISTORY_AMOUNT_MAX_WIDTH);
    }


    private void drawCardSelectionSection(GuiGraphicsExtractor context, PaneBounds pane, Component title, List<CardSlotView> views, boolean merchant) {
        drawPanel(context, pane.x(), pane.y(), pane.width(), pane.height(), 0xAA09111F, PANEL_BORDER);
        context.text(this.font, title, pane.x() + 12, pane.y() + 10, TEXT_PRIMARY, false);

        // While loading or after an error, only the message is drawn. No tiles or scrollbar
        // appear.
        if (this.cardsLoading) {
            context.text(this.font, Component.translatable("screen.carmona.bank.loading"), pane.x() + 12, pane.y() + 30, TEXT_MUTED, false);
            return;
        }

        if (this.cardsError != null) {
            drawWrapped(context, Component.literal(this.cardsError), pane.x() + 12, pane.y() + 30, pane.width() - 24, STATUS_ERROR, 3);
            return;
        }

        // The clamped offset is used for both tiles and scrollbar so they stay in step when the
        // list shrinks.
        int scrollOffset = clampedCardSectionScroll(merchant, pane, views);
        List<CardTileHitbox> tiles = cardTileHitboxes(pane, views, scrollOffset);

        if (tiles.isEmpty()) {
            Component emptyText = Component.translatable(merchant ? "screen.carmona.bank.cards.accounts_empty" : "screen.carmona.bank.cards.empty");
            drawWrapped(context, emptyText, pane.x() + 12, pane.y() + 34, pane.width() - 24, TEXT_MUTED, 3);
            return;
        }

        for (CardTileHitbox tile : tiles) {
            drawCardTile(context, tile);
        }

        ScrollbarMetrics scrollbar = cardSectionScrollbarMetrics(pane, views, scrollOffset);

        if (!scrollbar.active()) {
            return;
        }

        // The track is a 3 px strip, and the thumb is drawn over it at the same x.
        context.fill(
                scrollbar.trackX(),
                scrollbar.trackY(),
                scrollbar.trackX() + SCROLLBAR_TRACK_WIDTH,
                scrollbar.trackY() + scrollbar.trackHeight(),
                0x223B80D9
        );

        context.fill(
                scrollbar.trackX(),
                scrollbar.thumbY(),
                scrollbar.trackX() + SCROLLBAR_TRACK_WIDTH,
                scrollbar.thumbY() + scrollbar.thumbHeight(),
                0xAA6EB7FF
        );
    }


    private void drawCardTile(GuiGraphicsExtractor guiGraphics, CardTileHitbox hitbox) {
        CardSlotView view = hitbox.view();
        JsonObject card = view.card();
        boolean selected = selectedCardIndex == view.index();
        int fill = selected ? 0xCC18365F : 0xCC0C1830;
        int border = selected ? 0xFF4B9EFF : PANEL_BORDER;
        drawPanel(guiGraphics, hitbox.x(), hitbox.y(), hitbox.width(), hitbox.height(), fill, border);
        // This draws a 4 px accent strip on the tile's left edge, brighter when the tile is
        // selected.
        guiGraphics.fill(hitbox.x(), hitbox.y(), hitbox.x() + 4, hitbox.y() + hitbox.height(), selected ? 0xFF4B9EFF : 0xFF274F83);

        String title = trimText(cardDisplayName(card, view.merchant()), hitbox.width() - 18);
        String number = trimText(cardMaskedLabel(card, view.merchant()), hitbox.width() - 18);
        String badge = trimText(cardBadgeLabel(card), hitbox.width() - 18);
        Double balanceValue = cardBalanceValue(card);
        // The balance is allowed at least 24 px even in very narrow tiles.
        String balance = trimText(balanceValue == null ? "-" : BankFormat.formatMoney(balanceValue.doubleValue()), Math.max(24, hitbox.width() - 18));

        guiGraphics.text(font, Component.literal(title), hitbox.x() + 10, hitbox.y() + 8, selected ? TEXT_PRIMARY : TEXT_SOFT, false);
        // The number line needs a tile at least 32 px tall, and the badge and balance line needs
        // 42. The 46 px tiles used here show both.
        if (hitbox.height() >= 32 && !number.isBlank()) {
            guiGraphics.text(font, Component.literal(number), hitbox.x() + 10, hitbox.y() + 22, TEXT_MUTED, false);
        }
        if (hitbox.height() >= 42) {
            int balanceWidth = font.width(balance);
            // The balance is right-aligned but never starts left of the text margin. The badge
            // gets whatever is left, but never less than 28 px.
            int balanceX = Math.max(hitbox.x() + 10, hitbox.x() + hitbox.width() - 10 - balanceWidth);
            int badgeWidth = Math.max(28, balanceX - hitbox.x() - 18);
            guiGraphics.text(font, Component.literal(trimText(badge, badgeWidth)), hitbox.x() + 10, hitbox.y() + hitbox.height() - 12, cardBadgeColor(card), false);
            guiGraphics.text(font, Component.literal(balance), balanceX, hitbox.y() + hitbox.height() - 12, balanceValue == null ? TEXT_MUTED : amountColor(balanceValue.doubleValue()), false);
        }
    }


    private void drawCardsHistorySidebar(GuiGraphicsExtractor guiGraphics, PaneBounds outerPane) {
        drawPanel(guiGraphics, outerPane.x(), outerPane.y(), outerPane.width(), outerPane.height(), 0xAA09111F, PANEL_BORDER);
        PaneBounds headerPane = cardsHistoryHeaderBounds(outerPane);
        guiGraphics.text(font, Component.literal(trimText(cardsHistoryTitleComponent().getString(), headerPane.width())), headerPane.x(), headerPane.y(), TEXT_PRIMARY, false);
        guiGraphics.text(font, Component.literal(trimText(cardsSelectionSummary(), headerPane.width())), headerPane.x(), headerPane.y() + 16, TEXT_MUTED, false);

        PaneBounds listPane = cardsHistoryListBounds(outerPane);
        // The loading state takes priority over an error. Both return before the scroll is
        // clamped.
        if (cardTransactionsLoading) {
            guiGraphics.text(font, Component.translatable("screen.carmona.bank.loading"), listPane.x(), listPane.y(), TEXT_MUTED, false);
            return;
        }
        if (cardTransactionsError != null) {
            drawWrapped(guiGraphics, Component.literal(cardTransactionsError), listPane.x(), listPane.y(), listPane.width(), STATUS_ERROR, 4);
            return;
        }
        List<CardsHistoryEntry> entries = cardsHistoryEntries(outerPane);
        if (entries.isEmpty()) {
            Component emptyText = hasAnyCardsOrAccounts()
                    ? Component.translatable("screen.carmona.bank.cards.transactions_empty")
                    : Component.translatable("screen.carmona.bank.cards.empty");
            drawWrapped(guiGraphics, emptyText, listPane.x(), listPane.y(), listPane.width(), TEXT_MUTED, 4);
            return;
        }

        // The floor of 1 keeps the scrollbar ratio defined on very short panes.
        int visibleContentHeight = Math.max(1, listPane.height() - 16);
        double maxScroll = cardsHistoryMaxScroll(entries, listPane.height());
        // The maximum depends on the current entries and pane height. Both scroll values are
        // clamped on every frame so they stay in range after the list shrinks or the screen is
        // resized.
        cardsHistoryTargetScroll = clampDouble(cardsHistoryTargetScroll, 0.0, maxScroll);
        cardsHistoryVisualScroll = clampDouble(cardsHistoryVisualScroll, 0.0, maxScroll);
        ScrollbarMetrics scrollbar = cardsHistoryScrollbarMetrics(listPane, visibleContentHeight, cardsHistoryContentHeight(entries), cardsHistoryVisualScroll);

        int rowLeft = listPane.x() + CARDS_HISTORY_ROW_INSET;
        // Rows are narrowed while a scrollbar is shown so it does not overlap them.
        int rowRight = listPane.x() + listPane.width() - (scrollbar.active() ? 10 : 4);
        int amountColumnWidth = cardsHistoryAmountColumnWidth(Math.max(1, rowRight - rowLeft));
        // The amount column never starts closer than 78 px to the row start, even on narrow panes.
        int amountColumnLeft = Math.max(rowLeft + 78, rowRight - amountColumnWidth);

        enableUiScissor(guiGraphics, listPane.x() + 1, listPane.y() + 1, listPane.x() + listPane.width() - 1, listPane.y() + listPane.height() - 1);
        // The cursor stays a double so that fractional visual scroll gives smooth movement. Each
        // row is rounded to a pixel only when it is drawn.
        double cursor = listPane.y() + 6 - cardsHistoryVisualScroll;
        for (CardsHistoryEntry entry : entries) {
            int drawY = (int) Math.round(cursor);
            // A row is skipped only when it lies wholly outside the list. The cursor still
            // advances so that later rows keep their positions.
            if (drawY >= listPane.y() + listPane.height() + entry.height() || drawY + entry.height() <= listPane.y()) {
                cursor += entry.height();
                continue;
            }
            if (entry.header()) {
                // A zero total is shown as blank, and the header label then gets the full row
                // width.
                String totalText = entry.total() == 0.0 ? "" : BankFormat.formatSignedMoney(entry.total());
                int headerRight = totalText.isBlank() ? rowRight : Math.max(amountColumnLeft + 4, rowRight - font.width(totalText));
                int labelWidth = Math.max(52, headerRight - rowLeft - (totalText.isBlank() ? 0 : 10));
                guiGraphics.text(font, Component.literal(trimText(entry.label(), labelWidth)), rowLeft, drawY + 2, TEXT_PRIMARY, false);
                if (!totalText.isBlank()) {
                    guiGraphics.text(font, Component.literal(totalText), headerRight, drawY + 2, amountColor(entry.total()), false);
                }
                cursor += entry.height();
                continue;
            }
            // A non-header entry without a transaction only takes up its height.
            if (entry.tx() == null) { cursor += entry.height(); continue; }
            JsonObject tx = entry.tx();
            boolean rolledBack = isRolledBack(tx);
            Double amountValue = cardsHistoryAmountValue(tx);
            String amountText = cardsHistoryAmountText(amountValue);
            int iconX = rowLeft + 4;
            int rowTextX = iconX + CARDS_HISTORY_ICON_SIZE + CARDS_HISTORY_TEXT_GAP;
            boolean showAmountColumn = amountValue != null;
            int textRight = showAmountColumn ? amountColumnLeft - 12 : rowRight - 2;
            int primaryWidth = Math.max(52, textRight - rowTextX);
            int secondaryWidth = Math.max(64, textRight - rowTextX);
            int bgColor = rolledBack ? 0x33FFD37A : CARDS_HISTORY_ROW_FILL;
            guiGraphics.fill(rowLeft, drawY + 1, rowRight, drawY + entry.height() - 2, bgColor);
            drawSoftCircle(guiGraphics, iconX, drawY + 2, CARDS_HISTORY_ICON_SIZE, rolledBack ? STATUS_WARN : categoryBadgeColor(tx), 0xFF2E6AA7);
            String iconText = rolledBack ? "~" : trimText(categoryBadgeIcon(tx), 10);
            guiGraphics.text(font, Component.literal(iconText), iconX + 5, drawY + 7, rolledBack ? STATUS_WARN : TEXT_PRIMARY, false);
            // Rolled-back rows replace the label and icon, and they hide the amount column.
            String label = rolledBack ? localizedText("Откачено", "Rolled back") : trimText(cardsHistoryPrimaryLabel(tx), primaryWidth);
            guiGraphics.text(font, Component.literal(label), rowTextX, drawY + 2, rolledBack ? STATUS_WARN : TEXT_PRIMARY, false);
            if (showAmountColumn && !rolledBack) {
                int amountDrawX = Math.max(amountColumnLeft + 4, rowRight - font.width(amountText));
                guiGraphics.text(font, Component.literal(amountText), amountDrawX, drawY + 2, cardsHistoryAmountColor(amountValue), false);
            }
            guiGraphics.text(font, Component.literal(trimText(cardsHistorySecondaryLabel(tx), secondaryWidth)), rowTextX, drawY + 16, rolledBack ? TEXT_DIM : TEXT_MUTED, false);
            guiGraphics.fill(rowLeft, drawY + entry.height() - 3, rowRight, drawY + entry.height() - 2, 0x223B80D9);
            cursor += entry.height();
        }
        // The scissor is turned off before the scrollbar is drawn, so the scrollbar is not clipped
        // to the list. The early returns above all happen before the scissor is enabled.
        guiGraphics.disableScissor();

        if (scrollbar.active()) {
            guiGraphics.fill(scrollbar.trackX(), scrollbar.trackY(), scrollbar.trackX() + SCROLLBAR_TRACK_WIDTH, scrollbar.trackY() + scrollbar.trackHeight(), 0x223B80D9);
            guiGraphics.fill(scrollbar.trackX(), scrollbar.thumbY(), scrollbar.trackX() + SCROLLBAR_TRACK_WIDTH, scrollbar.thumbY() + scrollbar.thumbHeight(), 0xAA6EB7FF);
        }
    }


    private boolean handleCardsSelectionClick(double mouseX, double mouseY, CardsPageLayout cardsLayout) {
        List<CardSlotView> cards = cardViews(false);
        List<CardSlotView> accounts = cardViews(true);
        for (CardTileHitbox hitbox : cardTileHitboxes(cardsLayout.cardsPane(), cards, clampedCardSectionScroll(false, cardsLayout.cardsPane(), cards))) {
            if (pointInRect(mouseX, mouseY, hitbox.x(), hitbox.y(), hitbox.width(), hitbox.height())) {
                // The same index field marks selection in both the cards list and the accounts
                // list, so a card and an account with equal index values would both be drawn as
                // selected. Clicking the tile that is already selected clears the selection to -1.
                selectedCardIndex = selectedCardIndex == hitbox.view().index() ? -1 : hitbox.view().index();
                // With no tile selected the history falls back to all transactions. Any selected
                // tile narrows it to that tile.
                showAllCardTransactions = selectedCardIndex < 0;
                cardContextMenuOpen = false;
                loadSelectedCardTransactions();
                updateAllUi();
                return true;
            }
        }
        for (CardTileHitbox hitbox : cardTileHitboxes(cardsLayout.accountsPane(), accounts, clampedCardSectionScroll(true, cardsLayout.accountsPane(), accounts))) {
            if (pointInRect(mouseX, mouseY, hitbox.x(), hitbox.y(), hitbox.width(), hitbox.height())) {
                selectedCardIndex = selectedCardIndex == hitbox.view().index() ? -1 : hitbox.view().index();
                showAllCardTransactions = selectedCardIndex < 0;
                cardContextMenuOpen = false;
                loadSelectedCardTransactions();
                updateAllUi();
                return true;
            }
        }
        return false;
    }


    /**
     * The cards pane is tested before the accounts pane, and the first hit wins. This only finds a
     * tile; it does not change the selection.
     */
    private CardTileHitbox cardsTileAt(double mouseX, double mouseY, CardsPageLayout cardsLayout) {
        for (CardTileHitbox hitbox : cardTileHitboxes(cardsLayout.cardsPane(), cardViews(false), clampedCardSectionScroll(false, cardsLayout.cardsPane(), cardViews(false)))) {
            if (pointInRect(mouseX, mouseY, hitbox.x(), hitbox.y(), hitbox.width(), hitbox.height())) {
                return hitbox;
            }
        }
        for (CardTileHitbox hitbox : cardTileHitboxes(cardsLayout.accountsPane(), cardViews(true), clampedCardSectionScroll(true, cardsLayout.accountsPane(), cardViews(true)))) {
            if (pointInRect(mouseX, mouseY, hitbox.x(), hitbox.y(), hitbox.width(), hitbox.height())) {
                return hitbox;
            }
        }
        return null;
    }


    private List<CardTileHitbox> cardTileHitboxes(PaneBounds pane, List<CardSlotView> views, int rowScroll) {
        List<CardTileHitbox> hitboxes = new ArrayList<>();
        int gap = 10;
        int top = pane.y() + CARD_SECTION_TOP_OFFSET;
        int innerWidth = Math.max(84, pane.width() - 26);
        int contentHeight = cardSectionContentHeight(pane);
        // A pane with less than 16 px of content area gets no tiles at all.
        if (contentHeight < 16) {
            return hitboxes;
        }
        int cols = cardSectionColumns(pane);
        // With two columns the pane is at least 184 wide, so each tile is at least (158 - 10) / 2
        // = 74 px. For a 200 px pane: innerWidth 174, tiles (174 - 10) / 2 = 82 px.
        int tileWidth = Math.max(70, (innerWidth - gap * (cols - 1)) / cols);
        int visibleRows = cardSectionVisibleRows(pane);
        int maxTiles = Math.max(1, cols * visibleRows);
        // Tiles are taken from the list in whole rows. The loop count is capped by the views left
        // after startIndex, so a scroll past the end gives no tiles instead of an index error.
        int startIndex = rowScroll * cols;
        for (int i = 0; i < Math.min(maxTiles, Math.max(0, views.size() - startIndex)); i++) {
            int row = i / cols;
            int col = i % cols;
            int tileX = pane.x() + 12 + col * (tileWidth + gap);
            int tileY = top + row * (CARD_TILE_HEIGHT + gap);
            hitboxes.add(new CardTileHitbox(tileX, tileY, tileWidth, CARD_TILE_HEIGHT, views.get(startIndex + i)));
        }
        return hitboxes;
    }


    private int cardSectionColumns(PaneBounds pane) {
        return pane.width() >= 184 ? 2 : 1;
    }


    private int cardSectionContentHeight(PaneBounds pane) {
        // This subtracts 30 for the header and 8 + 12 for padding. It never drops below 1.
        return Math.max(1, pane.height() - CARD_SECTION_TOP_OFFSET - CARD_SECTION_BOTTOM_FOOTER - 12);
    }


    private int cardSectionVisibleRows(PaneBounds pane) {
        int contentHeight = cardSectionContentHeight(pane);
        // The +10 allows for the last row having no gap below it, since n rows need 56n - 10 px.
        // For example, a content height of 150 gives (150 + 10) / 56 = 2 rows.
        return Math.max(1, (contentHeight + 10) / (CARD_TILE_HEIGHT + 10));
    }


    private int cardSectionTotalRows(PaneBounds pane, List<CardSlotView> views) {
        int cols = Math.max(1, cardSectionColumns(pane));
        // An empty list gives 0 rows, and a partial last row counts as a full one.
        return Math.max(0, (int) Math.ceil(views.size() / (double) cols));
    }


    private int cardSectionMaxScrollRows(PaneBounds pane, List<CardSlotView> views) {
        return Math.max(0, cardSectionTotalRows(pane, views) - cardSectionVisibleRows(pane));
    }


    private int clampedCardSectionScroll(boolean merchant, PaneBounds pane, List<CardSlotView> views) {
        int max = cardSectionMaxScrollRows(pane, views);
        // This clamps the scroll and also writes the clamped value back, so calling it for
        // hit-testing repairs a stale scroll.
        int clamped = clamp(cardSectionScrollRows(merchant), 0, max);
        setCardSectionScrollRows(merchant, clamped);
        return clamped;
    }


    private int cardSectionScrollRows(boolean merchant) {
        return merchant ? merchantAccountsScrollRows : cardsListScrollRows;
    }


    private void setCardSectionScrollRows(boolean merchant, int value) {
        if (merchant) {
            merchantAccountsScrollRows = value;
        } else {
            cardsListScrollRows = value;
        }
    }


    private boolean cardSectionDragging(boolean merchant) {
        return merchant ? merchantAccountsScrollbarDragging : cardsListScrollbarDragging;
    }


    private void setCardSectionDragging(boolean merchant, boolean dragging) {
        if (merchant) {
            merchantAccountsScrollbarDragging = dragging;
        } else {
            cardsListScrollbarDragging = dragging;
        }
    }


    private double cardSectionGrabOffset(boolean merchant) {
        return merchant ? merchantAccountsScrollbarGrabOffset : cardsListScrollbarGrabOffset;
    }


    private void setCardSectionGrabOffset(boolean merchant, double value) {
        if (merchant) {
            merchantAccountsScrollbarGrabOffset = value;
        } else {
            cardsListScrollbarGrabOffset = value;
        }
    }


    private ScrollbarMetrics cardSectionScrollbarMetrics(PaneBounds pane, List<CardSlotView> views, int rowScroll) {
        int totalRows = cardSectionTotalRows(pane, views);
        int visibleRows = cardSectionVisibleRows(pane);
        int visibleContentHeight = cardSectionContentHeight(pane);
        int contentHeight = Math.max(0, totalRows * CARD_TILE_HEIGHT + Math.max(0, totalRows - 1) * 10);
        // When everything fits, the metrics still carry the track geometry, with thumbRange 0 and
        // active false, so callers can read them without null checks.
        if (contentHeight <= visibleContentHeight || totalRows <= visibleRows) {
            return new ScrollbarMetrics(pane.x() + pane.width() - 5, pane.y() + 32, Math.max(18, pane.height() - CARD_SECTION_TOP_OFFSET - CARD_SECTION_BOTTOM_FOOTER), pane.y() + 32, Math.max(18, pane.height() - CARD_SECTION_TOP_OFFSET - CARD_SECTION_BOTTOM_FOOTER), 0, false);
        }
        int trackX = pane.x() + pane.width() - 5;
        int trackY = pane.y() + 32;
        int trackHeight = Math.max(18, pane.height() - CARD_SECTION_TOP_OFFSET - CARD_SECTION_BOTTOM_FOOTER);
        // The thumb size is proportional to the visible part, with a minimum of 18 px. For
        // example, track 112, visible 100 and content 166 give 112 * 100 / 166 = 67 px.
        int thumbHeight = Math.max(18, (int) Math.floor(trackHeight * (visibleContentHeight / (double) Math.max(visibleContentHeight, contentHeight))));
        int thumbRange = Math.max(1, trackHeight - thumbHeight);
        // Measured in the same whole rows as the scroll, so the last row puts the thumb at the
        // track end. The floor of 1 keeps the thumb position from dividing by zero.
        double maxScroll = Math.max(1.0, cardSectionMaxScrollRows(pane, views) * 56.0);
        // Scrolling moves by whole rows: one tile plus the gap below it.
        double visualScroll = rowScroll * 56.0;
        int thumbY = trackY + (int) Math.round((visualScroll / maxScroll) * thumbRange);
        return new ScrollbarMetrics(trackX, trackY, trackHeight, thumbY, thumbHeight, thumbRange, true);
    }


    private boolean handleCardSectionWheel(double mouseX, double mouseY, double scrollY, PaneBounds pane, List<CardSlotView> views, boolean merchant) {
        if (!pointInRect(mouseX, mouseY, pane.x(), pane.y(), pane.width(), pane.height())) {
            return false;
        }
        int maxScroll = cardSectionMaxScrollRows(pane, views);
        // When nothing can scroll, the event is left unconsumed so other handlers can take it.
        if (maxScroll <= 0) {
            return false;
        }
        // Each wheel event moves exactly one row whatever its magnitude. A negative scrollY (down)
        // moves later rows into view.
        int next = cardSectionScrollRows(merchant);
        if (scrollY < 0) {
            next += 1;
        }
        if (scrollY > 0) {
            next -= 1;
        }
        setCardSectionScrollRows(merchant, clamp(next, 0, maxScroll));
        return true;
    }


    private boolean handleCardSectionScrollbarClick(double mouseX, double mouseY, PaneBounds pane, List<CardSlotView> views, boolean merchant) {
        int rowScroll = clampedCardSectionScroll(merchant, pane, views);
        ScrollbarMetrics scrollbar = cardSectionScrollbarMetrics(pane, views, rowScroll);
        if (!pointInScrollbar(mouseX, mouseY, scrollbar)) {
            return false;
        }
        if (pointInScrollbarThumb(mouseX, mouseY, scrollbar)) {
            setCardSectionDragging(merchant, true);
            // Keeping the grab offset stops the thumb from jumping so that its top lands on the
            // cursor when a drag starts.
            setCardSectionGrabOffset(merchant, mouseY - scrollbar.thumbY());
        } else {
            int maxScroll = cardSectionMaxScrollRows(pane, views);
            // A click on the bare track centres the thumb on the cursor. The 0..1 position is
            // rounded to the nearest whole row.
            double position = clampDouble((mouseY - scrollbar.trackY() - scrollbar.thumbHeight() / 2.0) / Math.max(1.0, scrollbar.thumbRange()), 0.0, 1.0);
            setCardSectionScrollRows(merchant, clamp((int) Math.round(position * maxScroll), 0, maxScroll));
        }
        return true;
    }


    private boolean handleCardSectionScrollbarDrag(double mouseY, PaneBounds pane, List<CardSlotView> views, boolean merchant) {
        if (!cardSectionDragging(merchant)) return false;
        int rowScroll = clampedCardSectionScroll(merchant, pane, views);
        ScrollbarMetrics scrollbar = cardSectionScrollbarMetrics(pane, views, rowScroll);
        int maxScroll = cardSectionMaxScrollRows(pane, views);
        // While dragging, the event stays consumed even when there is nothing to scroll.
        if (maxScroll <= 0) {
            return true;
        }
        // The thumb top is held inside the track, so dragging past either end pins the scroll to
        // the first or last row.
        double thumbTop = clampDouble(mouseY - cardSectionGrabOffset(merchant), scrollbar.trackY(), scrollbar.trackY() + scrollbar.thumbRange());
        double position = (thumbTop - scrollbar.trackY()) / Math.max(1.0, scrollbar.thumbRange());
        setCardSectionScrollRows(merchant, clamp((int) Math.round(position * maxScroll), 0, maxScroll));
        return true;
    }


    private void drawLifePage(GuiGraphicsExtractor guiGraphics, Layout layout) {
        int x = layout.contentX;
        int y = layout.top + PAGE_Y_OFFSET;
        int width = layout.contentWidth;
        int height = layout.height - PAGE_HEIGHT_OFFSET;
        drawPanel(guiGraphics, x, y, width, height, PANEL_INNER, 0xFF214B84);
        guiGraphics.text(font, Component.translatable("screen.carmona.bank.section.life"), x + 16, y + 12, TEXT_PRIMARY, false);

        if (lifeLoading) {
            drawWrapped(guiGraphics, Component.translatable("screen.carmona.bank.loading"), x + 16, y + 40, width - 32, TEXT_MUTED, 2);
            return;
        }

        int gap = 8;
        int innerX = x + 12;
        int innerW = width - 24;
        int headerH = 34;
        int availH = height - headerH;

        // The left column takes 44% of the width after the gap. For innerW 400: leftW = 392 * 44 /
        // 100 = 172 and rightW = 220.
        int leftW = (innerW - gap) * 44 / 100;
        int rightW = innerW - leftW - gap;

        int topY = y + headerH;
        // Each panel row is at least 80 px tall even when availH is smaller.
        int topH = Math.max(80, availH / 2 - gap);
        int botH = Math.max(80, availH - topH - gap);
        int botY = topY + topH + gap;

        int leftX = innerX;
        int rightX = innerX + leftW + gap;

        drawLifeModulesPanel(guiGraphics, leftX, topY, leftW, topH);
        drawLifeBranchesPanel(guiGraphics, rightX, topY, rightW, topH);
        drawLifeRatesPanel(guiGraphics, leftX, botY, leftW, botH);
        drawLifeMarketPanel(guiGraphics, rightX, botY, rightW, botH);
    }


    private void drawPanelHeader(GuiGraphicsExtractor guiGraphics, int x, int y, int w, String title) {
        guiGraphics.text(font, Component.literal(title), x + 12, y + 10, TEXT_SOFT, false);
        String arrow = "\u27a1";
        guiGraphics.text(font, Component.literal(arrow), x + w - 22, y + 10, 0xFF4B9EFF, false);
    }


    private void drawLifeModulesPanel(GuiGraphicsExtractor guiGraphics, int x, int y, int w, int h) {
        drawPanel(guiGraphics, x, y, w, h, 0xAA09111F, PANEL_BORDER);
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
            guiGraphics.text(font, Component.literal((i + 1) + ". " + modules[i][0]), x + 14, rowY + 5, TEXT_PRIMARY, false);
            guiGraphics.text(font, Component.literal(modules[i][1] + " покуп."), x + w - 14 - font.width(modules[i][1] + " покуп."), rowY + 5, TEXT_MUTED, false);
        }
    }


    private void drawLifeBranchesPanel(GuiGraphicsExtractor guiGraphics, int x, int y, int w, int h) {
        drawPanel(guiGraphics, x, y, w, h, 0xAA09111F, PANEL_BORDER);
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
            guiGraphics.text(font, Component.literal((i + 1) + ". " + branches[i][0]), x + 14, rowY + 5, TEXT_PRIMARY, false);
            // Address is limited to half the panel width minus 16 so it does not run into the
            // branch name.
            String addr = trimText(branches[i][1], w / 2 - 16);
            // Shifted 16px further left to leave room for the "?" marker drawn at w - 18.
            guiGraphics.text(font, Component.literal(addr), x + w - 14 - font.width(addr) - 16, rowY + 5, TEXT_MUTED, false);
            guiGraphics.text(font, Component.literal("?"), x + w - 18, rowY + 5, 0xFF4B9EFF, false);
        }
    }


    private void drawLifeRatesPanel(GuiGraphicsExtractor guiGraphics, int x, int y, int w, int h) {
        drawPanel(guiGraphics, x, y, w, h, 0xAA09111F, PANEL_BORDER);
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
            guiGraphics.text(font, Component.literal(rates[i][0]), x + 34, rowY + 8, TEXT_PRIMARY, false);
            String price = rates[i][1];
            guiGraphics.text(font, Component.literal(price), x + w - 14 - font.width(price), rowY + 8, TEXT_SOFT, false);
            guiGraphics.fill(x + 14, rowY + 22, x + w - 14, rowY + 23, 0x223B80D9);
        }
    }


    private void drawLifeMarketPanel(GuiGraphicsExtractor guiGraphics, int x, int y, int w, int h) {
        drawPanel(guiGraphics, x, y, w, h, 0xAA09111F, PANEL_BORDER);
        drawPanelHeader(guiGraphics, x, y, w, localizedText("Нашли дешевле", "Cheaper elsewhere"));
        // Search column takes a quarter of the width and the list takes the rest after an 8px gap.
        // For w=400: searchW=100, listW=292, listX=x+108.
        int searchW = w * 25 / 100;
        int listW = w - searchW - 8;
        int listX = x + searchW + 8;
        guiGraphics.text(font, localizedComponent("Товар:", "Item:"), x + 10, y + 34, TEXT_MUTED, false);
        guiGraphics.fill(x + 10, y + 46, x + searchW - 4, y + 62, 0xCC0C1830);
        guiGraphics.text(font, localizedComponent("Лупа \u2315", "Search \u2315"), x + 14, y + 50, TEXT_SOFT, false);
        guiGraphics.text(font, localizedComponent("Цена от:", "Price from:"), x + 10, y + 74, TEXT_MUTED, false);
        guiGraphics.fill(x + 10, y + 86, x + searchW / 2 - 4, y + 102, 0xCC0C1830);
        guiGraphics.text(font, Component.literal("0"), x + 14, y + 90, TEXT_MUTED, false);
        guiGraphics.text(font, localizedComponent("до:", "to:"), x + searchW / 2 + 4, y + 86, TEXT_MUTED, false);
        guiGraphics.fill(x + searchW / 2 + 4, y + 86, x + searchW - 4, y + 102, 0xCC0C1830);
        guiGraphics.text(font, Component.literal("5"), x + searchW / 2 + 8, y + 90, TEXT_MUTED, false);
        guiGraphics.fill(x + 10, y + 110, x + 16, y + 116, 0xFF4B9EFF);
        guiGraphics.text(font, localizedComponent("В наличии", "In stock"), x + 22, y + 110, TEXT_PRIMARY, false);
        String[][] items = {
            {"Порох", "2 алм"},
            {"Железо", "0,03 алм"},
            {"Алмаз", "1 алм"}
        };
        guiGraphics.text(font, localizedComponent("Результаты:", "Results:"), listX, y + 34, TEXT_MUTED, false);
        for (int i = 0; i < items.length; i++) {
            int rowY = y + 50 + i * 22;
            if (rowY + 18 > y + h - 8) break;
            guiGraphics.fill(listX, rowY, listX + listW, rowY + 18, 0x180F2340);
            guiGraphics.text(font, Component.literal((i + 1) + ". " + items[i][0]), listX + 6, rowY + 3, TEXT_PRIMARY, false);
            String price = items[i][1];
            guiGraphics.text(font, Component.literal(price), listX + listW - 10 - font.width(price), rowY + 3, TEXT_SOFT, false);
            guiGraphics.text(font, Component.literal("?"), listX + listW - 8, rowY + 3, 0xFF4B9EFF, false);
        }
    }


    private void drawSupportPage(GuiGraphicsExtractor guiGraphics, Layout layout) {
        int x = layout.contentX();
        int y = layout.top() + PAGE_Y_OFFSET;
        int width = layout.contentWidth();
        int height = layout.height() - PAGE_HEIGHT_OFFSET;
        drawPanel(guiGraphics, x, y, width, height, PANEL_INNER, 0xFF214B84);
        guiGraphics.text(font, Component.translatable("screen.carmona.bank.support.title"), x + 16, y + 12, TEXT_PRIMARY, false);
        drawWrapped(guiGraphics, Component.translatable("screen.carmona.bank.support.desc"), x + 16, y + 30, width - 32,
                TEXT_MUTED, 2);

        // Excluding GAME and DISCORD leaves TELEGRAM, the only contact that gets a username label.
        if (supportContact != SupportContact.GAME && supportContact != SupportContact.DISCORD && supportUserBox != null) {
            guiGraphics.text(font, Component.translatable("screen.carmona.bank.support.username"),
                    supportUserBox.getX(), supportUserBox.getY() - 13, TEXT_SOFT, false);
        }
        // The label follows the box's visibility, so it is hidden whenever the message box is
        // hidden.
        if (supportMessageBox != null && supportMessageBox.visible) {
            guiGraphics.text(font, Component.translatable("screen.carmona.bank.support.message"),
                    supportMessageBox.getX(), supportMessageBox.getY() - 13, TEXT_SOFT, false);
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
        int y = layout.top() + PAGE_Y_OFFSET + 150 - 34;

        // Loading takes precedence over any known link status.
        if (discordStatusLoading) {
            drawPanel(guiGraphics, x, y, width, 26, PANEL_BG, PANEL_BORDER);
            guiGraphics.text(font, localizedComponent("Проверяем привязку Discord...", "Checking Discord link..."),
                    x + 10, y + 9, STATUS_INFO, false);
            return;
        }

        // Boolean.TRUE.equals avoids unboxing a null status.
        if (Boolean.TRUE.equals(discordLinked)) {
            drawPanel(guiGraphics, x, y, width, 26, 0xEE0F3A2A, 0xFF4FCB8E);
            // A blank name shows only the "linked" text, with no trailing colon.
            String who = discordLinkedName.isBlank() ? "" : ": " + discordLinkedName;
            guiGraphics.text(font, Component.literal(localizedText("✓ Discord привязан", "✓ Discord linked") + who),
                    x + 10, y + 9, STATUS_OK, false);
            return;
        }

        drawPanel(guiGraphics, x, y, width, 70, PANEL_BG, PANEL_BORDER);
        guiGraphics.text(font, localizedComponent("Привяжите аккаунт: введите /link discord на сервере MakeABuilders",
                "Link your account: run /link discord on the MakeABuilders server"),
                x + 10, y + 8, STATUS_WARN, false);
        guiGraphics.text(font, localizedComponent(
                "Без привязки Discord нельзя выбрать как способ связи.",
                "Without a linked Discord you can't select it as a contact method."),
                x + 10, y + 24, TEXT_PRIMARY, false);
        guiGraphics.text(font, localizedComponent("Выберите «Игра», чтобы отправить тикет без Discord.",
                "Choose \"Game\" to send a ticket without Discord."),
                x + 10, y + 38, TEXT_PRIMARY, false);
        guiGraphics.text(font, localizedComponent(
                "Carmona-бот недоступен — тикеты через «Игра» идут администрации.",
                "The Carmona bot is unavailable — tickets via \"Game\" go to the admins."),
                x + 10, y + 54, TEXT_MUTED, false);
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
        drawPanel(guiGraphics, boxX, boxY, boxWidth, boxHeight, PANEL_BG, PANEL_BORDER);
        guiGraphics.text(font, Component.literal(text), boxX + pad, boxY + 6, 0xFFFFD37A, false);
    }


    private void drawAdminPage(GuiGraphicsExtractor guiGraphics, Layout layout) {
        int x = layout.contentX();
        int y = layout.top() + PAGE_Y_OFFSET;
        int width = layout.contentWidth();
        int height = layout.height() - PAGE_HEIGHT_OFFSET;
        drawPanel(guiGraphics, x, y, width, height, PANEL_INNER, 0xFF214B84);
        guiGraphics.text(font, Component.translatable("screen.carmona.bank.section.admin"), x + 16, y + 12, TEXT_PRIMARY,
                false);

        // Loading is checked before the error, and both return early, so no section is drawn while
        // either state is set.
        if (adminLoading) {
            drawWrapped(guiGraphics, Component.translatable("screen.carmona.bank.loading"), x + 16, y + 40,
                    width - 32, TEXT_MUTED, 2);
            return;
        }
        if (adminError != null) {
            drawWrapped(guiGraphics, Component.literal(adminError), x + 16, y + 40, width - 32, STATUS_ERROR, 4);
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
        drawPanel(guiGraphics, x + 16, y + 40, width - 32, 200, 0xAA09111F, PANEL_BORDER);

        guiGraphics.text(font, Component.translatable("screen.carmona.bank.admin.operations"),
                x + 28, y + 52, TEXT_PRIMARY, false);
        if (targetBox != null) {
            guiGraphics.text(font, Component.translatable("screen.carmona.bank.admin.target"),
                    targetBox.getX() + 4, targetBox.getY() - 13, TEXT_SOFT, false);
        }
        if (amountBox != null) {
            guiGraphics.text(font, Component.translatable("screen.carmona.bank.field.amount"),
                    amountBox.getX() + 4, amountBox.getY() - 13, TEXT_SOFT, false);
        }
        if (noteBox != null) {
            guiGraphics.text(font, Component.translatable("screen.carmona.bank.field.note"),
                    noteBox.getX() + 4, noteBox.getY() - 13, TEXT_SOFT, false);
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
                    x + 28, y + 198, TEXT_SOFT, false);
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


    private void drawAdminRightsSection(GuiGraphicsExtractor guiGraphics, int x, int y, int width, int height) {
        drawPanel(guiGraphics, x + 16, y + 40, width - 32, height - 72, 0xAA09111F, PANEL_BORDER);

        int listX = adminUsersListX(x);
        int listY = adminUsersListY(y);
        int listWidth = adminUsersListWidth();
        int listHeight = adminUsersListHeight(height);
        int rightX = listX + listWidth + 16;
        int rightWidth = width - (rightX - x) - 32;

        drawPanel(guiGraphics, listX, listY, listWidth, listHeight, 0x66081424, PANEL_BORDER);
        guiGraphics.text(font, localizedComponent("Пользователи", "Users"), listX + 10, listY + 8, TEXT_PRIMARY, false);
        guiGraphics.text(font,
                localizedComponent("ЛКМ — выбрать · ПКМ — меню", "LMB — select · RMB — menu"),
                listX + 4, listY + listHeight - 12, TEXT_DIM, false);

        if (adminRightsError != null) {
            guiGraphics.text(font, Component.literal(adminRightsError), rightX, y + 66, STATUS_ERROR, false);
        }

        List<JsonObject> users = adminVisibleUsers();
        if (users.isEmpty()) {
            guiGraphics.text(font, localizedComponent("Список пуст", "List is empty"), listX + 10, listY + 28, TEXT_MUTED, false);
        } else {
            // The header takes 24 pixels and rows are 22 high. At least one row is always shown.
            int visibleRows = Math.max(1, (listHeight - 24) / RIGHTS_LIST_ROW_HEIGHT);
            int start = clamp(adminUsersScroll, 0, Math.max(0, users.size() - visibleRows));
            // The clamped scroll is written back, so it stays valid after the user list shrinks.
            adminUsersScroll = start;
            for (int i = 0; i < Math.min(visibleRows, users.size() - start); i++) {
                JsonObject user = users.get(start + i);
                String nick = BankJson.string(user, "nick", "?");
                String userRole = BankJson.string(user, "role", "user");
                int rowY = listY + 24 + i * RIGHTS_LIST_ROW_HEIGHT;
                // Nicknames are matched case-insensitively against the selected user.
                boolean selected = nick.equalsIgnoreCase(selectedRightsNick());
                if (selected) {
                    guiGraphics.fill(listX + 1, rowY + 1, listX + listWidth - 1, rowY + 21, 0x553B80D9);
                }
                guiGraphics.text(font, Component.literal(trimText(nick, listWidth - 14)), listX + 6, rowY + 4, selected ? TEXT_PRIMARY : TEXT_MUTED, false);
                guiGraphics.text(font, Component.literal(roleLabel(userRole)), listX + 6, rowY + 14, TEXT_DIM, false);
            }
        }

        String selNick = selectedRightsNick();
        // Without a selected user, the rights list and the blocked/active line are not drawn.
        if (selNick.isBlank()) {
            guiGraphics.text(font, localizedComponent("Выберите пользователя", "Select a user"), rightX, y + 70, TEXT_MUTED, false);
            return;
        }

        String role = BankJson.string(adminRightsData, "role", "user");
        int ry = y + 132;
        guiGraphics.text(font, localizedComponent("Права:", "Rights:"), rightX, ry, TEXT_SOFT, false);
        ry += 14;
        int rightRowY = y + 132 + 14;
        for (String right : ROLE_KEYS_RIGHTS) {
            // A right shows as on when it is in editableRights or is already granted by the role.
            // Role-granted rights therefore always appear on here.
            boolean hasRight = editableRights.contains(right) || roleHasRight(role, right);
            drawTinyToggle(guiGraphics, rightX, rightRowY - 3, hasRight, false, false);
            guiGraphics.text(font, Component.literal(rightLabel(right)), rightX + RIGHT_TOGGLE_SIZE + 6, rightRowY + 2, hasRight ? STATUS_OK : TEXT_MUTED, false);
            ry = rightRowY + 13;
            rightRowY += 13;
            // The loop stops once the rows pass 60 pixels above the bottom, leaving space for the
            // blocked/active line drawn at ry.
            if (ry > y + height - 60) break;
        }

        boolean isBlocked = BankJson.boolValue(adminSanctionsData, "is_blocked", false);
        guiGraphics.text(font,
                Component.literal(isBlocked ? localizedText("✗ Заблокирован", "✗ Blocked") : localizedText("✓ Активен", "✓ Active")),
                rightX, ry + 4, isBlocked ? STATUS_ERROR : STATUS_OK, false);
    }


    private void drawAdminHistorySection(GuiGraphicsExtractor guiGraphics, int x, int y, int width, int height) {
        drawPanel(guiGraphics, x + 16, y + 40, width - 32, height - 72, 0xAA09111F, PANEL_BORDER);
        PaneBounds control = adminHistoryControlBounds(x, y, width, height);
        PaneBounds listPane = adminHistoryListBounds(x, y, width, height);
        int listRight = listPane.x() + listPane.width();

        drawPanel(guiGraphics, control.x(), control.y(), control.width(), control.height(), 0x66081424, PANEL_BORDER);
        drawPanel(guiGraphics, listPane.x(), listPane.y(), listPane.width(), listPane.height(), 0x66081424, PANEL_BORDER);

        guiGraphics.text(font, Component.translatable("screen.carmona.bank.admin.history.title"), control.x() + 12, control.y() + 12, TEXT_PRIMARY, false);
        drawWrapped(guiGraphics, Component.translatable("screen.carmona.bank.admin.history.desc"), control.x() + 12, control.y() + 30, control.width() - 24, TEXT_MUTED, 3);

        guiGraphics.text(font, Component.translatable("screen.carmona.bank.admin.history.selected_count", selectedHistoryIds.size()),
                control.x() + 12, control.y() + 148, TEXT_MUTED, false);

        // While loading or on error the list is replaced by a message. The title, description and
        // selection count above are still drawn.
        if (adminHistoryLoading) {
            guiGraphics.text(font, Component.translatable("screen.carmona.bank.loading"), listPane.x() + 14, listPane.y() + 16, TEXT_MUTED, false);
            return;
        }
        if (adminHistoryError != null) {
            drawWrapped(guiGraphics, Component.literal(adminHistoryError), listPane.x() + 14, listPane.y() + 16, listPane.width() - 28, STATUS_ERROR, 3);
            return;
        }

        JsonArray txs = items(adminHistoryData);
        if (txs.isEmpty()) {
            guiGraphics.text(font, Component.translatable("screen.carmona.bank.admin.history.empty"), listPane.x() + 14, listPane.y() + 16, TEXT_MUTED, false);
            return;
        }

        int topPadding = 8;
        int visibleContentHeight = Math.max(1, listPane.height() - 16);
        double maxScroll = adminHistoryMaxScroll(txs.size(), listPane.height());
        // Both scroll values are clamped every frame, because the list size, and so maxScroll,
        // changes when history data is replaced.
        adminHistoryTargetScroll = clampDouble(adminHistoryTargetScroll, 0.0, maxScroll);
        adminHistoryVisualScroll = clampDouble(adminHistoryVisualScroll, 0.0, maxScroll);
        ScrollbarMetrics scrollbar = scrollbarMetrics(listPane, visibleContentHeight, adminHistoryContentHeight(txs.size()), adminHistoryVisualScroll);

        // The first row index is the whole-row part of the pixel scroll, and offset is the
        // remainder. At a visual scroll of 100 with 46-pixel rows, start is 2 and offset is 8.
        int start = clamp((int) Math.floor(adminHistoryVisualScroll / ADMIN_HISTORY_ROW_HEIGHT), 0, Math.max(0, txs.size() - 1));
        double offset = adminHistoryVisualScroll - start * ADMIN_HISTORY_ROW_HEIGHT;
        adminHistoryScroll = start;
        enableUiScissor(guiGraphics, listPane.x() + 1, listPane.y() + 1, listRight - 1, listPane.y() + listPane.height() - 1);
        // One extra row covers the partly visible row at the bottom. The count is capped by the
        // rows left after start.
        int shownRows = Math.min(Math.max(1, (int) Math.ceil((visibleContentHeight + offset) / ADMIN_HISTORY_ROW_HEIGHT) + 1), txs.size() - start);
        for (int i = 0; i < shownRows; i++) {
            JsonObject tx = txs.get(start + i).getAsJsonObject();
            int txId = BankJson.intValue(tx, "id", 0);
            int rowY = listPane.y() + topPadding + (int) Math.round(i * ADMIN_HISTORY_ROW_HEIGHT - offset);
            // Rows starting a full row below the pane end the loop. Rows wholly above it are
            // skipped, and the rows after them are still drawn.
            if (rowY >= listPane.y() + listPane.height() + ADMIN_HISTORY_ROW_HEIGHT) break;
            if (rowY + ADMIN_HISTORY_ROW_HEIGHT <= listPane.y() + 2) continue;

            boolean selected = selectedHistoryIds.contains(txId);
            if (selected) {
                guiGraphics.fill(listPane.x() + 1, rowY, listRight - 1, rowY + ADMIN_HISTORY_ROW_HEIGHT - 2, 0x553B80D9);
            }
            String stamp = BankFormat.formatShortDateTime(BankJson.string(tx, "timestamp", ""));
            String amount = BankFormat.formatSignedMoney(BankJson.doubleValue(tx, "amount", 0.0));
            int lineX = listPane.x() + 58;
            int amountRight = listRight - 14;
            // The amount never starts closer than 64 pixels to lineX. The text width below stays
            // at least 84.
            int amountDrawX = Math.max(lineX + 64, amountRight - font.width(amount));
            int contentWidth = Math.max(84, amountDrawX - lineX - 10);
            String type = trimText(historyTypeLabel(tx), contentWidth);
            String detail = trimText(isRolledBack(tx) ? rollbackListLabel(tx) : stamp, contentWidth);
            drawTinyToggle(guiGraphics, listPane.x() + 16, rowY + 11, selected, isRolledBack(tx), true);
            guiGraphics.text(font, Component.literal("#" + txId), lineX, rowY + 5, isRolledBack(tx) ? STATUS_WARN : TEXT_SOFT, false);
            guiGraphics.text(font, Component.literal(amount), amountDrawX, rowY + 5, amountColor(BankJson.doubleValue(tx, "amount", 0.0)), false);
            guiGraphics.text(font, Component.literal(type), lineX, rowY + 18, isRolledBack(tx) ? TEXT_MUTED : TEXT_PRIMARY, false);
            guiGraphics.text(font, Component.literal(detail), lineX, rowY + 30, isRolledBack(tx) ? STATUS_WARN : TEXT_MUTED, false);
            if (i < shownRows - 1) {
                guiGraphics.fill(listPane.x() + 10, rowY + ADMIN_HISTORY_ROW_HEIGHT - 6, listRight - 10, rowY + ADMIN_HISTORY_ROW_HEIGHT - 5, 0x223B80D9);
            }
        }
        // The scissor is turned off before the scrollbar, so the bar is not clipped by the list
        // area.
        guiGraphics.disableScissor();
        if (scrollbar.active()) {
            guiGraphics.fill(scrollbar.trackX(), scrollbar.trackY(), scrollbar.trackX() + SCROLLBAR_TRACK_WIDTH, scrollbar.trackY() + scrollbar.trackHeight(), 0x223B80D9);
            guiGraphics.fill(scrollbar.trackX(), scrollbar.thumbY(), scrollbar.trackX() + SCROLLBAR_TRACK_WIDTH, scrollbar.thumbY() + scrollbar.thumbHeight(), 0xAA6EB7FF);
        }
    }


    private void drawAdminBankManagementSection(GuiGraphicsExtractor guiGraphics, int x, int y, int width, int height) {
        drawPanel(guiGraphics, x + 16, y + 40, width - 32, height - 72, 0xAA09111F, PANEL_BORDER);
        PaneBounds menuPane = adminBankMenuBounds(x, y, width, height);
        PaneBounds contentPane = adminBankContentBounds(x, y, width, height);
        drawPanel(guiGraphics, menuPane.x(), menuPane.y(), menuPane.width(), menuPane.height(), 0x66081424, PANEL_BORDER);
        drawPanel(guiGraphics, contentPane.x(), contentPane.y(), contentPane.width(), contentPane.height(), 0x66081424, PANEL_BORDER);
        guiGraphics.text(font, localizedComponent("Банкоматы", "ATMs"), menuPane.x() + 10, menuPane.y() + 10, TEXT_PRIMARY, false);
        switch (adminManagementSection) {
            case ADD_ATM -> drawAdminAddAtmForm(guiGraphics, contentPane);
            case LIST_ATM -> drawAdminAtmList(guiGraphics, contentPane);
            // Other sections draw only the menu pane and an empty content pane.
            default -> { }
        }
    }


    private void drawAdminAddAtmForm(GuiGraphicsExtractor guiGraphics, PaneBounds contentPane) {
        int cx = contentPane.x() + 12;
        int cy = contentPane.y() + 8;
        guiGraphics.text(font, localizedComponent("Добавить банкомат", "Add ATM"), cx, cy, TEXT_PRIMARY, false);
        if (adminBankError != null && !adminBankError.isBlank()) {
            guiGraphics.text(font, Component.literal(adminBankError), cx, cy + 168, STATUS_ERROR, false);
        }
    }


    private void drawAdminAtmList(GuiGraphicsExtractor guiGraphics, PaneBounds contentPane) {
        int cx = contentPane.x() + 12;
        int cy = contentPane.y() + 8;
        int rowH = 18;
        guiGraphics.text(font, Component.literal(localizedText("Список банкоматов (", "ATM list (") + items(atmListData).size() + ")"), cx, cy, TEXT_PRIMARY, false);
        cy += rowH;
        if (atmListLoading) {
            guiGraphics.text(font, localizedComponent("Загрузка...", "Loading..."), cx, cy, TEXT_MUTED, false);
            return;
        }
        JsonArray atms = items(atmListData);
        if (atms.isEmpty()) {
            guiGraphics.text(font, localizedComponent("Банкоматов нет", "No ATMs"), cx, cy, TEXT_MUTED, false);
            return;
        }
        int listWidth = contentPane.width() - 24;
        for (JsonElement el : atms) {
            // Non-object entries are skipped, but the count in the title above still includes
            // them.
            if (!el.isJsonObject()) continue;
            JsonObject atm = el.getAsJsonObject();
            // The displayed number falls back from atm_number to code, and then to an empty
            // string.
            String code = BankJson.string(atm, "atm_number", BankJson.string(atm, "code", ""));
            String dim = BankJson.string(atm, "dimension", "overworld");
            String coords = BankJson.intValue(atm, "coord_x", 0) + "," + BankJson.intValue(atm, "coord_y", 0) + "," + BankJson.intValue(atm, "coord_z", 0);
            guiGraphics.fill(cx - 2, cy - 1, cx + listWidth, cy + 14, 0x330C1830);
            guiGraphics.text(font, Component.literal(trimText(code, 60)), cx, cy + 1, TEXT_PRIMARY, false);
            String coordText = coords + " [" + dim + "]";
            guiGraphics.text(font, Component.literal(trimText(coordText, listWidth - 80)), cx + 64, cy + 1, TEXT_MUTED, false);
            // The row whose code equals atmListDeleteCode shows "..." in place of the delete
            // cross.
            String delLabel = code.equals(atmListDeleteCode) ? "..." : "✕";
            int delX = cx + listWidth - 16;
            guiGraphics.fill(delX, cy, delX + 14, cy + 14, 0xFF8B2020);
            guiGraphics.text(font, Component.literal(delLabel), delX + 4, cy + 2, TEXT_PRIMARY, false);
            cy += rowH;
            // There is no scrolling here. Once the next row would start within 16 pixels of the
            // pane bottom, the remaining ATMs are not drawn.
            if (cy > contentPane.y() + contentPane.height() - 16) break;
        }
    }


    private void drawStatusBar(GuiGraphicsExtractor guiGraphics, int x, int y, int width, int height) {
        if (status == null) return;
        long age = System.currentTimeMillis() - statusStartedAt;
        if (age > 4300L) {
            status = null;
            return;
        }
        int maxBoxWidth = Math.max(92, width - 12);
        // The width is the text width plus 28 pixels of padding. It is never below 220 (or
        // maxBoxWidth if that is smaller) and never above maxBoxWidth. With width 300 and text 150
        // wide, this gives max(220, 178) = 220.
        int boxWidth = Math.min(maxBoxWidth, Math.max(Math.min(220, maxBoxWidth), font.width(status) + 28));
        int targetX = x;
        // The start position is the box's own width plus 28 pixels left of x, so at progress 0 the
        // box sits wholly to the left of its target.
        int startX = x - boxWidth - 28;
        // Boxes narrower than 180 get a taller body, so the wrapped text can take three lines
        // instead of two.
        int boxHeight = boxWidth < 180 ? 40 : 28;
        double progress;
        // Timeline: the box slides in over the first 240 ms, holds until 3800 ms, then slides back
        // out over the next 500 ms. Once age passes 4300 ms, status is cleared above.
        if (age < 240L) {
            progress = age / 240.0;
        } else if (age > 3800L) {
            progress = Math.max(0.0, 1.0 - ((age - 3800L) / 500.0));
        } else {
            progress = 1.0;
        }
        // Ease-out cubic: a progress of 0.5 becomes 1 - 0.5^3 = 0.875, so the box moves quickly at
        // first and slows as it nears targetX. Sliding out uses the same curve on a falling
        // progress.
        progress = 1.0 - Math.pow(1.0 - progress, 3);
        int drawX = (int) Math.round(startX + (targetX - startX) * progress);
        int drawY = y;
        drawPanel(guiGraphics, drawX, drawY, boxWidth, boxHeight, 0xEE132742, PANEL_BORDER);
        guiGraphics.fill(drawX, drawY, drawX + 4, drawY + boxHeight, statusColor);
        drawWrapped(guiGraphics, status, drawX + 12, drawY + 9, boxWidth - 20, statusColor, boxWidth < 180 ? 3 : 2);
    }


    private void drawChart(GuiGraphicsExtractor guiGraphics, int x, int y, int width, List<CategorySlice> slices, long total) {
        int size = Math.min(width, 112);
        int radius = size / 2 - 2;
        int centerX = x + size / 2;
        int centerY = y + size / 2;

        // This fills one pixel at a time inside a circle of radius at most 54 (size is capped at
        // 112). Every pixel walks the slice list.
        for (int py = centerY - radius; py <= centerY + radius; py++) {
            for (int px = centerX - radius; px <= centerX + radius; px++) {
                int dx = px - centerX;
                int dy = py - centerY;
                if (dx * dx + dy * dy > radius * radius) continue;
                // Adding a quarter turn moves angle zero from the right side to the top of the
                // circle. Screen y grows downwards, so the slices run clockwise.
                double angle = Math.atan2(dy, dx) + Math.PI / 2.0;
                if (angle < 0) angle += Math.PI * 2.0;
                double ratio = angle / (Math.PI * 2.0);
                double cumulative = 0;
                int color = 0xCC102244;
                for (CategorySlice slice : slices) {
                    // Slices are laid out in list order as fractions of total. Pixels past the
                    // last cumulative fraction keep the background color.
                    cumulative += slice.value() / (double) total;
                    if (ratio <= cumulative) {
                        color = slice.color();
                        break;
                    }
                }
                guiGraphics.fill(px, py, px + 1, py + 1, color);
            }
        }
    }


    private void drawLifeTransactions(GuiGraphicsExtractor guiGraphics, PaneBounds pane) {
        JsonArray txs = items(lifeTransactionsData);
        if (txs.isEmpty()) {
            guiGraphics.text(font, Component.translatable("screen.carmona.bank.life.history_empty"), pane.x(), pane.y(), TEXT_MUTED, false);
            return;
        }
        int contentX = pane.x() + 20;
        int visibleContentHeight = Math.max(1, pane.height() - 8);
        int maxScroll = lifeHistoryMaxScroll(txs.size(), pane.height());
        lifeHistoryScroll = clamp(lifeHistoryScroll, 0, maxScroll);
        lifeHistoryTargetScroll = clamp(lifeHistoryTargetScroll, 0, maxScroll);
        lifeHistoryVisualScroll = clampDouble(lifeHistoryVisualScroll, 0.0, maxScroll);
        ScrollbarMetrics scrollbar = scrollbarMetrics(pane, visibleContentHeight, lifeHistoryContentHeight(txs.size()), lifeHistoryVisualScroll);
        // This uses the same row math as the admin history, with 38-pixel rows. A visual scroll of
        // 80 gives start 2 and offset 4.
        int start = clamp((int) Math.floor(lifeHistoryVisualScroll / LIFE_HISTORY_ROW_HEIGHT), 0, Math.max(0, txs.size() - 1));
        double offset = lifeHistoryVisualScroll - start * LIFE_HISTORY_ROW_HEIGHT;
        enableUiScissor(guiGraphics, pane.x() + 1, pane.y() + 1, pane.x() + pane.width() - 1, pane.y() + pane.height() - 1);
        int shownRows = Math.min(Math.max(1, (int) Math.ceil((visibleContentHeight + offset) / LIFE_HISTORY_ROW_HEIGHT) + 1), txs.size() - start);
        for (int i = 0; i < shownRows; i++) {
            JsonObject tx = txs.get(start + i).getAsJsonObject();
            int rowY = pane.y() + 4 + (int) Math.round(i * LIFE_HISTORY_ROW_HEIGHT - offset);
            // Rows lying entirely above the pane, or more than a row below it, are skipped.
            if (rowY >= pane.y() + pane.height() + LIFE_HISTORY_ROW_HEIGHT || rowY + LIFE_HISTORY_ROW_HEIGHT <= pane.y()) continue;
            String stamp = BankFormat.formatShortDateTime(BankJson.string(tx, "timestamp", ""));
            String amount = BankFormat.formatSignedMoney(BankJson.doubleValue(tx, "amount", 0.0));
            int amountRight = pane.x() + pane.width() - 14;
            int amountDrawX = amountRight - font.width(amount);
            // The type text gets at least 120 pixels, even when the amount leaves less room.
            int textWidth = Math.max(120, amountDrawX - contentX - 12);
            String type = historyTypeLabel(tx);
            if (isRolledBack(tx)) {
                type = type + " · " + rollbackListLabel(tx);
            }
            type = trimText(type, textWidth);
            guiGraphics.text(font, Component.literal(stamp), contentX, rowY, TEXT_MUTED, false);
            guiGraphics.text(font, Component.literal(amount), amountDrawX, rowY,
                    amountColor(BankJson.doubleValue(tx, "amount", 0.0)), false);
            guiGraphics.text(font, Component.literal(type), contentX, rowY + 18, isRolledBack(tx) ? STATUS_WARN : TEXT_PRIMARY, false);
            if (i < shownRows - 1) {
                guiGraphics.fill(contentX, rowY + LIFE_HISTORY_ROW_HEIGHT - 6, pane.x() + pane.width() - 12, rowY + LIFE_HISTORY_ROW_HEIGHT - 5, 0x223B80D9);
            }
        }
        guiGraphics.disableScissor();
        if (scrollbar.active()) {
            guiGraphics.fill(scrollbar.trackX(), scrollbar.trackY(), scrollbar.trackX() + SCROLLBAR_TRACK_WIDTH, scrollbar.trackY() + scrollbar.trackHeight(), 0x223B80D9);
            guiGraphics.fill(scrollbar.trackX(), scrollbar.thumbY(), scrollbar.trackX() + SCROLLBAR_TRACK_WIDTH, scrollbar.thumbY() + scrollbar.thumbHeight(), 0xAA6EB7FF);
        }
    }


    private record CardCloseTargetHitbox(int x, int y, int width, int height, CardSlotView view) {
    }


    private void drawRollbackDialog(GuiGraphicsExtractor guiGraphics, Layout layout) {
        ModalBounds modal = rollbackDialogBounds(layout);
        drawModalBackdrop(guiGraphics);
        drawPanel(guiGraphics, modal.x(), modal.y(), modal.width(), modal.height(), 0xF0132138, PANEL_BORDER);
        guiGraphics.text(font, Component.translatable("screen.carmona.bank.admin.history.rollback_title"), modal.x() + 16, modal.y() + 12, TEXT_PRIMARY, false);
        guiGraphics.text(font, Component.translatable("screen.carmona.bank.admin.history.selected_count", selectedHistoryIds.size()), modal.x() + 16, modal.y() + 30, TEXT_MUTED, false);
        drawRightToggleLabel(guiGraphics, modal.x() + 16, modal.y() + 50, rollbackRestoreBalance, Component.translatable("screen.carmona.bank.admin.history.restore_balance"));
        drawRightToggleLabel(guiGraphics, modal.x() + 16, modal.y() + 74, rollbackTakeItems, Component.translatable("screen.carmona.bank.admin.history.take_items"));
        // The items label is shown only while item taking is switched on.
        if (rollbackTakeItems) {
            guiGraphics.text(font, Component.translatable("screen.carmona.bank.admin.history.items"), modal.x() + 16, modal.y() + 98, TEXT_SOFT, false);
        }
        drawDialogButton(guiGraphics, rollbackDialogCancelBounds(layout), Component.translatable("screen.carmona.bank.button.close"), false);
        drawDialogButton(guiGraphics, rollbackDialogApplyBounds(layout), Component.translatable("screen.carmona.bank.admin.history.rollback_confirm"), true);
    }


    private void drawTransactionDetailDialog(GuiGraphicsExtractor guiGraphics, Layout layout) {
        ModalBounds modal = transactionDialogBounds(layout);
        drawModalBackdrop(guiGraphics);
        drawPanel(guiGraphics, modal.x(), modal.y(), modal.width(), modal.height(), 0xF0132138, PANEL_BORDER);
        drawTransactionDialogBody(guiGraphics, modal, transactionDetailTx);
    }


    private void drawLifeTransactionDialog(GuiGraphicsExtractor guiGraphics, Layout layout) {
        ModalBounds modal = lifeDialogBounds(layout);
        drawModalBackdrop(guiGraphics);
        drawPanel(guiGraphics, modal.x(), modal.y(), modal.width(), modal.height(), 0xF0132138, PANEL_BORDER);
        drawTransactionDialogBody(guiGraphics, modal, lifeDetailTx);
    }


    private void drawTransactionDialogBody(GuiGraphicsExtractor guiGraphics, ModalBounds modal, JsonObject tx) {
        guiGraphics.text(font, Component.translatable("screen.carmona.bank.life.history"), modal.x() + 16, modal.y() + 12, TEXT_PRIMARY, false);
        // The heading is drawn before the null check, so an empty dialog still has a title.
        if (tx == null) {
            return;
        }
        if (isRolledBack(tx)) {
            guiGraphics.text(font, Component.translatable("screen.carmona.bank.tx.rolled_back"), modal.x() + modal.width() - 104, modal.y() + 12, STATUS_WARN, false);
        }
        int cursorY = modal.y() + 30;
        int txId = BankJson.intValue(tx, "id", -1);
        // A missing id defaults to -1 and skips the id row and its 16px.
        if (txId >= 0) {
            guiGraphics.text(font, Component.literal("#" + txId), modal.x() + 16, cursorY, TEXT_SOFT, false);
            cursorY += 16;
        }
        guiGraphics.text(font, Component.literal(transactionDetailTitle(tx)), modal.x() + 16, cursorY, TEXT_PRIMARY, false);
        cursorY += 20;
        guiGraphics.text(font, labeledValue(localizedText("Дата и время: ", "Date and time: "), BankFormat.formatFullDateTime(BankJson.string(tx, "timestamp", ""))), modal.x() + 16, cursorY, TEXT_MUTED, false);
        cursorY += 18;
        // The second time row appears only when the timestamp parses; otherwise the rows below
        // move up 18px.
        LocalDateTime parsedTs = BankFormat.parseDateTime(BankJson.string(tx, "timestamp", ""));
        if (parsedTs != null) {
            String mskTime = BankFormat.toMskString(parsedTs);
            guiGraphics.text(font, labeledValue("МСК: ", mskTime), modal.x() + 16, cursorY, TEXT_SOFT, false);
            cursorY += 18;
        }
        guiGraphics.text(font, Component.literal(BankFormat.formatSignedMoney(BankJson.doubleValue(tx, "amount", 0.0))), modal.x() + 16, cursorY, amountColor(BankJson.doubleValue(tx, "amount", 0.0)), false);
        cursorY += 18;
        Component party = transactionPartyComponent(tx);
        if (party != null) {
            guiGraphics.text(font, party, modal.x() + 16, cursorY, TEXT_SOFT, false);
            cursorY += 18;
        }
        String note = BankJson.string(tx, "note", "");
        if (!note.isBlank()) {
            guiGraphics.text(font, localizedComponent("Заметка", "Note"), modal.x() + 16, cursorY, TEXT_SOFT, false);
            cursorY += 14;
            List<FormattedCharSequence> noteLines = font.split(Component.literal(note), modal.width() - 32);
            // At most three wrapped note lines are shown and the rest are dropped. Five lines
            // still advance the cursor by 3*11+10 = 43.
            for (int i = 0; i < Math.min(3, noteLines.size()); i++) {
                guiGraphics.text(font, noteLines.get(i), modal.x() + 16, cursorY + i * 11, TEXT_MUTED, false);
            }
            cursorY += Math.min(3, noteLines.size()) * 11 + 10;
        }
        // The rollback footer follows the note, so its position depends on how many note lines
        // were drawn.
        if (isRolledBack(tx)) {
            guiGraphics.text(font, Component.translatable("screen.carmona.bank.tx.rolled_back.by", rollbackActor(tx)), modal.x() + 16, cursorY, STATUS_WARN, false);
            cursorY += 14;
            guiGraphics.text(font, Component.translatable("screen.carmona.bank.tx.rolled_back.at", rollbackStamp(tx)), modal.x() + 16, cursorY, TEXT_MUTED, false);
        }
    }


    private void drawCardCloseDialog(GuiGraphicsExtractor guiGraphics, Layout layout) {
        ModalBounds modal = cardCloseDialogBounds(layout);
        drawModalBackdrop(guiGraphics);
        drawPanel(guiGraphics, modal.x(), modal.y(), modal.width(), modal.height(), 0xF0132138, PANEL_BORDER);
        guiGraphics.text(font, Component.translatable("screen.carmona.bank.cards.close.title"), modal.x() + 16, modal.y() + 12, TEXT_PRIMARY, false);
        JsonObject source = cardByIndex(cardCloseSourceIndex);
        if (source != null) {
            guiGraphics.text(font, Component.literal(trimText(cardDisplayName(source, false), modal.width() - 32)), modal.x() + 16, modal.y() + 32, TEXT_SOFT, false);
            guiGraphics.text(font, Component.literal(cardBalanceLabel(source)), modal.x() + 16, modal.y() + 48, TEXT_MUTED, false);
        }
        // No source card or an unknown balance is treated like a positive balance, so a target is
        // still asked for. Only a known balance of zero or less shows the zero-balance text. The
        // null check runs first, so unboxing never sees null.
        Double balance = source == null ? null : cardBalanceValue(source);
        boolean needsTarget = balance == null || balance > 0;
        int contentY = modal.y() + 68;
        if (needsTarget) {
            drawWrapped(guiGraphics, Component.translatable("screen.carmona.bank.cards.close.desc"), modal.x() + 16, contentY, modal.width() - 32, TEXT_MUTED, 2);
            List<CardCloseTargetHitbox> hitboxes = cardCloseTargetHitboxes(modal);
            if (hitboxes.isEmpty()) {
                drawWrapped(guiGraphics, Component.translatable("screen.carmona.bank.cards.close.no_target"), modal.x() + 16, contentY + 26, modal.width() - 32, STATUS_WARN, 2);
            } else {
                for (CardCloseTargetHitbox hitbox : hitboxes) {
                    boolean selected = cardCloseTargetIndex == hitbox.view().index();
                    int fill = selected ? 0xCC18365F : 0xCC0C1830;
                    int border = selected ? 0xFF4B9EFF : PANEL_BORDER;
                    drawPanel(guiGraphics, hitbox.x(), hitbox.y(), hitbox.width(), hitbox.height(), fill, border);
                    drawTinyToggle(guiGraphics, hitbox.x() + 10, hitbox.y() + 9, selected, false, false);
                    // Name, mask and balance are each trimmed to width - 94, leaving room for the
                    // 34px toggle column and the right-side balance.
                    String name = trimText(cardDisplayName(hitbox.view().card(), false), hitbox.width() - 94);
                    String masked = trimText(cardMaskedLabel(hitbox.view().card(), false), hitbox.width() - 94);
                    String balanceLabel = trimText(cardBalanceLabel(hitbox.view().card()), hitbox.width() - 94);
                    guiGraphics.text(font, Component.literal(name), hitbox.x() + 34, hitbox.y() + 8, TEXT_PRIMARY, false);
                    guiGraphics.text(font, Component.literal(masked), hitbox.x() + 34, hitbox.y() + 19, TEXT_MUTED, false);
                    // Right-aligned 10px from the box edge by subtracting the balance text's
                    // rendered width.
                    guiGraphics.text(font, Component.literal(balanceLabel), hitbox.x() + hitbox.width() - 10 - font.width(balanceLabel), hitbox.y() + 19, TEXT_SOFT, false);
                }
            }
        } else {
            drawWrapped(guiGraphics, Component.translatable("screen.carmona.bank.cards.close.zero_balance"), modal.x() + 16, contentY, modal.width() - 32, TEXT_MUTED, 2);
        }
        drawDialogButton(guiGraphics, cardCloseCancelBounds(layout), Component.translatable("screen.carmona.bank.button.close"), false);
        drawDialogButton(guiGraphics, cardCloseConfirmBounds(layout), Component.translatable("screen.carmona.bank.cards.close.confirm"), true);
    }


    /**
     * Divisor for stack math in the purchase dialog, so it never returns less than 1. It is 1 for
     * non-stackable items. It falls back to 64 with no item, a blank barrel material, an empty or
     * unresolved stack, a non-positive engine size, or any thrown error.
     */
    private int getStackMaxSize() {
        if (shopPurchaseItem == null) return 64;
        if (!shopPurchaseItem.stackable) return 1;
        if (shopBarrelMaterial == null || shopBarrelMaterial.isBlank()) return 64;
        try {
            ItemStack stack = resolveShopItemStack(shopPurchaseItem.name);
            if (stack == null || stack.isEmpty()) return 64;
            int engineMax = stack.getMaxStackSize();
            if (engineMax <= 0) return 64;
            return engineMax;
        } catch (Throwable e) {
            return 64;
        }
    }


    private void drawShopPurchaseDialog(GuiGraphicsExtractor guiGraphics, Layout layout) {
        if (shopPurchaseItem == null) return;

        // The modal is capped at 500x380 but shrinks to keep a 10px margin on each side in small
        // layouts.
        int modalW = Math.min(500, layout.width - 20);
        int modalH = Math.min(380, layout.height - 20);
        int modalX = layout.left + (layout.width - modalW) / 2;
        int modalY = layout.top + (layout.height - modalH) / 2;
        int pad = 16;
        int cx = modalX + pad;

        guiGraphics.fillGradient(0, 0, width, height, 0x80071220, 0x80071220);

        boolean nonStackable = !shopPurchaseItem.stackable;
        int stackMax = getStackMaxSize();
        // Stackable totals are stacks times stack size plus loose pieces. For example, 2 stacks of
        // 64 plus 5 gives 133. Non-stackable items count only the quantity field.
        int totalItems = nonStackable
                ? effectiveShopQty()
                : (effectiveShopMultiplier() * stackMax + effectiveShopQty());
        double totalCost = totalItems * shopPurchaseItem.pricePerUnit();
        double priceTotal;
        try {
            priceTotal = BankAmountScaler.toScaledDouble(balanceMultiplier(), totalCost);
        } catch (Throwable e) {
            priceTotal = BankAmountScaler.toScaledDouble(balanceMultiplier(), totalCost);
        }
        // A positive cost that scales below 1 is raised to 1, so a paid item never comes out free.
        // A zero cost stays zero, and that keeps Pay disabled.
        if (priceTotal < 1.0 && totalCost > 0) priceTotal = 1.0;
        double cardBalance = tortovayaCardBalance() != null ? tortovayaCardBalance() : 0.0;
        // Pay requires all four conditions: the card covers the scaled price, at least one item is
        // chosen, the total is within barrel stock, and the price is positive. A missing card
        // balance counts as 0.
        boolean canPay = cardBalance >= priceTotal && totalItems > 0 && totalItems <= shopBarrelAvailable && priceTotal > 0;
        // Negative stock is clamped to 0, so the slider and stock text never go below zero.
        int maxQty = Math.max(0, shopBarrelAvailable);

        int itemTexY = modalY + 12;
        ItemStack shopItemStack = resolveShopItemStack(shopPurchaseItem.name);
        if (!shopItemStack.isEmpty()) {
            guiGraphics.pose().pushMatrix();
            // Under 2x scale every coordinate is halved. The -16 centres the 32px-wide scaled icon
            // on the modal's middle.
            guiGraphics.pose().scale(2.0f, 2.0f);
            guiGraphics.item(shopItemStack, (int)((modalX + modalW / 2 - 16) / 2.0f), (int)(itemTexY / 2.0f));
            guiGraphics.pose().popMatrix();
        }
        guiGraphics.text(font, Component.literal(shopPurchaseItem.name),
            modalX + modalW / 2 - font.width(shopPurchaseItem.name) / 2, itemTexY + 40, TEXT_PRIMARY, false);

        int rightX = modalX + modalW / 2 + 10;
        int rightY = modalY + 70;

        int cy = modalY + 70;
        guiGraphics.text(font, localizedComponent("Количество:", "Quantity:"), cx, cy, TEXT_MUTED, false);
        cy += 14;
        String qtyDisplay = shopPurchaseQtyActiveField == 1 ? shopPurchaseQtyInput + "_" : String.valueOf(shopPurchaseQty);
        guiGraphics.fill(cx, cy - 2, cx + 80, cy + 12, shopPurchaseQtyActiveField == 1 ? 0xCC1A3A6A : 0xCC0C1830);
        guiGraphics.text(font, Component.literal(qtyDisplay), cx + 4, cy, TEXT_PRIMARY, false);
        int sliderX = cx + 90;
        int sliderY = cy - 2;
        int sliderW = modalW / 2 - 110;
        guiGraphics.fill(sliderX, sliderY + 5, sliderX + sliderW, sliderY + 7, 0x443B80D9);
        // Maps 1..maxQty onto 0..1. For example, stock 101 and 51 items gives 0.5. With stock of 1
        // or less, the knob stays at the left. The clamp keeps it on the track when the total is
        // outside the stock range.
        double sliderPos = maxQty > 1 ? clampDouble((double) (totalItems - 1) / (maxQty - 1), 0.0, 1.0) : 0.0;
        guiGraphics.fill(sliderX + (int)(sliderPos * sliderW) - 3, sliderY, sliderX + (int)(sliderPos * sliderW) + 3, sliderY + 12, 0xFF6EB7FF);
        cy += 24;

        if (!nonStackable) {
            guiGraphics.text(font, localizedComponent("Стаков:", "Stacks:"), cx, cy, TEXT_MUTED, false);
            cy += 14;
            String stacksDisplay = shopPurchaseQtyActiveField == 2 ? shopPurchaseStacksInput + "_" : String.valueOf(shopPurchaseMultiplier);
            guiGraphics.fill(cx, cy - 2, cx + 80, cy + 12, shopPurchaseQtyActiveField == 2 ? 0xCC1A3A6A : 0xCC0C1830);
            guiGraphics.text(font, Component.literal(stacksDisplay), cx + 4, cy, TEXT_PRIMARY, false);
            cy += 24;
        }

        String availText;
        if (nonStackable) {
            availText = localizedText("В наличии: " + maxQty + " шт", "In stock: " + maxQty + " pcs");
        } else {
            // For example, stock 150 with 64 per stack reads as 2 stacks and 22 pieces.
            int fullStacks = maxQty / stackMax;
            int remain = maxQty % stackMax;
            availText = localizedText(
                    "В наличии: " + fullStacks + " стак(ов)" + (remain > 0 ? " и " + remain + " шт" : ""),
                    "In stock: " + fullStacks + " stack(s)" + (remain > 0 ? " and " + remain + " pcs" : "")
            );
        }
        guiGraphics.text(font, Component.literal(availText), cx, cy, TEXT_SOFT, false);

        guiGraphics.text(font, localizedComponent("Итого", "Total"), rightX, rightY, TEXT_MUTED, false);
        String totalItemsText;
        if (nonStackable || stackMax <= 1) {
            totalItemsText = localizedText(totalItems + " шт", totalItems + " pcs");
        } else {
            int fullStacks = totalItems / stackMax;
            int pieces = totalItems % stackMax;
            if (fullStacks > 0 && pieces > 0) {
                totalItemsText = localizedText(fullStacks + " ст. и " + pieces + " шт", fullStacks + " st. and " + pieces + " pcs");
            } else if (fullStacks > 0) {
                totalItemsText = localizedText(fullStacks + " ст.", fullStacks + " st.");
            } else {
                totalItemsText = localizedText(pieces + " шт", pieces + " pcs");
            }
        }
        guiGraphics.text(font, Component.literal(totalItemsText), rightX, rightY + 14, TEXT_PRIMARY, false);
        rightY += 32;

        // Locale.US keeps a dot as the decimal separator whatever the client locale is.
        String costText = String.format(Locale.US, "%.2f %s", totalCost, Component.translatable("screen.carmona.bank.currency").getString());
        guiGraphics.text(font, localizedComponent("К оплате", "To pay"), rightX, rightY, TEXT_MUTED, false);
        guiGraphics.text(font, Component.literal(costText), rightX, rightY + 14, priceTotal > 0 ? TEXT_SOFT : TEXT_MUTED, false);
        rightY += 32;

        guiGraphics.text(font, Component.literal(localizedText("Баланс: ", "Balance: ") + BankFormat.formatMoney(cardBalance)), rightX, rightY, canPay ? TEXT_SOFT : STATUS_ERROR, false);

        int btnW = 120, btnH = 28, btnGap = 16;
        int btnY = modalY + modalH - btnH - pad;
        // The two buttons sit either side of the modal's centre, splitting the 16px gap evenly.
        int cancelX = modalX + modalW / 2 - btnW - btnGap / 2;
        int payX = modalX + modalW / 2 + btnGap / 2;

        guiGraphics.fill(cancelX, btnY, cancelX + btnW, btnY + btnH, 0xFF8B2020);
        Component cancelLabel = Component.translatable("screen.carmona.bank.button.close");
        // Vertical centring treats the text as 8px tall: (28 - 8) / 2 = 10.
        guiGraphics.text(font, cancelLabel, cancelX + btnW / 2 - font.width(cancelLabel) / 2, btnY + (btnH - 8) / 2, TEXT_PRIMARY, false);

        int payFill = canPay ? 0xFF1A6B4A : 0xFF333333;
        guiGraphics.fill(payX, btnY, payX + btnW, btnY + btnH, payFill);
        String payText = localizedComponent("Оплатить", "Pay").getString();
        guiGraphics.text(font, localizedComponent("Оплатить", "Pay"), payX + btnW / 2 - font.width(payText) / 2, btnY + (btnH - 8) / 2, canPay ? TEXT_PRIMARY : TEXT_MUTED, false);
    }


    private void drawDialogButton(GuiGraphicsExtractor guiGraphics, ModalBounds bounds, Component label, boolean primary) {
        int fill = primary ? 0xFF2F5E95 : 0xFF1A2940;
        drawPanel(guiGraphics, bounds.x(), bounds.y(), bounds.width(), bounds.height(), fill, PANEL_BORDER);
        drawCentered(guiGraphics, label, bounds.x() + bounds.width() / 2, bounds.y() + 6, TEXT_PRIMARY);
    }


    private void drawMiniList(GuiGraphicsExtractor guiGraphics, Component title, int x, int y, JsonArray data, Component emptyText) {
        guiGraphics.text(font, title, x, y, TEXT_SOFT, false);
        if (data.isEmpty()) {
            guiGraphics.text(font, emptyText, x, y + 18, TEXT_MUTED, false);
            return;
        }
        // Only the first entry is listed, however long the array is. Each entry must be a JSON
        // object, and a missing title reads as "item".
        for (int i = 0; i < Math.min(data.size(), 1); i++) {
            String titleText = BankJson.string(data.get(i).getAsJsonObject(), "title", "item");
            guiGraphics.text(font, trimText(titleText, 150), x, y + 18 + i * 16, TEXT_PRIMARY, false);
        }
    }


    private int homeAssistantReservedHeight(Layout layout) {
        // Open, this reserves the panel height plus 22px for the toggle over its top edge. Closed,
        // it reserves only the 34px toggle strip.
        return homeAssistantOpen ? homeAssistantPanelBounds(layout).height() + 22 : 34;
    }


    private PaneBounds homeAssistantPanelBounds(Layout layout) {
        int pageY = layout.top + PAGE_Y_OFFSET;
        int pageHeight = layout.height - PAGE_HEIGHT_OFFSET;
        // The panel is never narrower than 160px, even when the content area is.
        int width = Math.max(160, layout.contentWidth - 32);
        int height = compactContentWidth(layout.contentWidth) ? 124 : 112;
        int x = layout.contentX + 16;
        // The panel bottom sits 12px above the page bottom. The page starts 54px below the layout
        // top and is 72px shorter than the layout.
        int y = pageY + pageHeight - height - 12;
        return new PaneBounds(x, y, width, height);
    }


    private PaneBounds homeAssistantToggleBounds(Layout layout) {
        int pageY = layout.top + PAGE_Y_OFFSET;
        int pageHeight = layout.height - PAGE_HEIGHT_OFFSET;
        int width = compactContentWidth(layout.contentWidth) ? 152 : 176;
        int height = 20;
        int x = layout.contentX + (layout.contentWidth - width) / 2;
        // When open, the toggle straddles the panel's top edge by half its height. When closed, it
        // sits 28px above the page bottom.
        int y = homeAssistantOpen ? homeAssistantPanelBounds(layout).y() - 10 : pageY + pageHeight - 28;
        return new PaneBounds(x, y, width, height);
    }


    private PaneBounds homeAssistantSendBounds(Layout layout) {
        PaneBounds pane = homeAssistantPanelBounds(layout);
        int width = compactContentWidth(layout.contentWidth) ? 92 : 104;
        // Send sits 12px from the panel's right edge and 30px from its bottom, sharing a row with
        // the input.
        return new PaneBounds(pane.x() + pane.width() - width - 12, pane.y() + pane.height() - 30, width, 20);
    }


    private PaneBounds homeAssistantInputBounds(Layout layout) {
        PaneBounds pane = homeAssistantPanelBounds(layout);
        PaneBounds send = homeAssistantSendBounds(layout);
        // The input fills the space left of Send, less 28px of padding and gap, and is never
        // narrower than 96px.
        int width = Math.max(96, send.x() - pane.x() - 28);
        return new PaneBounds(pane.x() + 12, pane.y() + pane.height() - 30, width, 20);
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
        homeAssistantThinkingUntil = now + HOME_ASSISTANT_THINK_DURATION_MS;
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
        int phase = (int) Math.min(1L, elapsed / HOME_ASSISTANT_THINK_PHASE_MS);
        int phraseIndex = Math.floorMod(homeAssistantThinkingSeed + phase, phrases.size());
        // For example, at 4500 ms the remainder is 1500, giving 2 dots, and the phase is 1, so the
        // phrase after the seed is shown.
        int dots = (int) Math.min(3L, 1L + ((elapsed % HOME_ASSISTANT_THINK_PHASE_MS) / HOME_ASSISTANT_DOT_STEP_MS));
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
        if (containsAnyToken(normalized, "карт", "счет", "счёт")) {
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
        if (section == AdminSection.RIGHTS && adminNickBox != null) {
            // The rights target is reloaded on every entry, so the role and rights shown are those
            // of the nick in the box, as Load would show them.
            if (adminNickBox.getValue().isBlank()) adminNickBox.setValue(selectedRightsNick());
            loadRightsTarget();
        }
        if (section == AdminSection.BANK_MANAGEMENT && adminAtmDimensionButton != null) {
            // The button label is rebuilt from adminAtmDimensionIndex so it matches the stored
            // index when the section is shown again.
            adminAtmDimensionButton.setMessage(Component.literal(dimensionLabel(adminAtmDimensionIndex)));
        }
        updateAllUi();
    }


    /**
     * state is read only when apiReachable is false; a reachable result always carries
     * CONNECTING_API.
     */
    private record ProbeResult(boolean apiReachable, ConnectionDisplayState state) {
    }


    private void switchAdminManagementSection(AdminManagementSection section) {
        adminManagementSection = section;
        // Only the list section needs data from the API; switching to ADD_ATM just redraws.
        if (section == AdminManagementSection.LIST_ATM) {
            loadAtmList();
        }
        updateAllUi();
    }


    private void loadAtmList() {
        atmListLoading = true;
        BankApiService.listAtms().thenAccept(data ->
                Minecraft.getInstance().execute(() -> {
                    atmListLoading = false;
                    atmListData = data;
                    updateAllUi();
                })
        ).exceptionally(ex -> {
            Minecraft.getInstance().execute(() -> {
                atmListLoading = false;
                setStatus(Component.literal(BankErrorText.unwrapMessage(ex)), STATUS_ERROR);
            });
            return null;
        });
    }


    private void deleteAtmFromList(String atmNumber) {
        // Marks the row being deleted; cleared on success and on failure.
        atmListDeleteCode = atmNumber;
        setStatus(localizedComponent(
                "Удаляем банкомат...",
                "Deleting ATM..."
        ), STATUS_INFO);
        BankApiService.deleteAtm(atmNumber).thenAccept(r ->
                Minecraft.getInstance().execute(() -> {
                            atmListDeleteCode = "";
                            setResultStatus(r);
                            if (r.isSuccess()) {
                                // Other clients are told to refresh only when the delete
                                // succeeded.
                                CarmonaClient.sendRefreshAtms();
                            }
                            // The list is reloaded whatever the result, so it matches the server.
                            loadAtmList();
                        })
        ).exceptionally(ex -> {
            Minecraft.getInstance().execute(() -> {
                atmListDeleteCode = "";
                setStatus(Component.literal(BankErrorText.unwrapMessage(ex)), STATUS_ERROR);
            });
            return null;
        });
    }


    private void switchAdminAction(BankAction action) {
        adminAction = action;
        syncAdminForm();
        updateAllUi();
    }


    private void setSupportContact(SupportContact contact) {
        supportContact = contact;
        if (contact == SupportContact.DISCORD) {
            // Reset to null so the screen shows loading until the new check answers.
            discordLinked = null;
            checkDiscordLinkStatus();
        }
        updateAllUi();
    }


    private void checkDiscordLinkStatus() {
        // Skip when a check is already out; its answer fills discordLinked.
        if (discordStatusLoading) return;
        discordStatusLoading = true;
        BankApiService.getDiscordLinkStatus(currentPlayerName()).thenAccept(r ->
                Minecraft.getInstance().execute(() -> {
                    discordStatusLoading = false;
                    if (r.isSuccess()) {
                        try {
                            JsonObject obj = r.asJsonObject();
                            discordLinked = BankJson.boolValue(obj, "linked", false);
                            discordLinkedName = BankJson.string(obj, "discord_username", "");
                        } catch (Exception e) {
                            discordLinked = false;
                        }
                    } else {
                        discordLinked = false;
                    }
                    updateAllUi();
                })
        ).exceptionally(ex -> {
            Minecraft.getInstance().execute(() -> {
                discordStatusLoading = false;
                discordLinked = false;
                updateAllUi();
            });
            return null;
        });
    }


    private void probeConnection() {
        if (!hasLicensedAccount()) {
            connectionProbeInFlight = false;
            connectionDisplayState = ConnectionDisplayState.LICENSE_REQUIRED;
            apiConnected = false;
            adminAvailable = false;
            logoFadeStartedAt = -1L;
            // Without a licensed account the next probe time is pushed as far as it can go and the
            // API is never pinged.
            nextConnectionProbeAt = Long.MAX_VALUE;
            return;
        }
        // Only one probe runs at a time; the flag is cleared only on the client thread once a
        // result or host check is in.
        if (connectionProbeInFlight) return;
        // Read before the async call, so page data reloads only when the state goes from
        // disconnected to connected, not on every successful probe.
        boolean wasConnected = apiConnected;
        connectionProbeInFlight = true;
        // When the API does not answer, tell a down API apart from a missing network
        BankApiService.ping().thenCompose(ok -> {
            if (ok) {
                return CompletableFuture.completedFuture(new ProbeResult(true, ConnectionDisplayState.CONNECTING_API));
            }
            return BankApiService.canReachApiHost()
                    .thenApply(hostReachable -> new ProbeResult(
                            false,
                            hostReachable ? ConnectionDisplayState.CONNECTING_API : ConnectionDisplayState.WAITING_NETWORK
                    ));
        }).thenAccept(result ->
                Minecraft.getInstance().execute(() -> {
                            connectionProbeInFlight = false;
                            if (result.apiReachable()) {
                                markConnected();
                                // Admin users load once, on the first successful probe; later
                                // reconnects rely on loadCurrentPageData.
                                if (!initialLoadsStarted) {
                                    initialLoadsStarted = true;
                                    loadAdminUsers(true);
                                }
                                if (!wasConnected) {
                                    loadCurrentPageData();
                                }
                            } else {
                                connectionDisplayState = result.state();
                                apiConnected = false;
                                adminAvailable = false;
                                logoFadeStartedAt = -1L;
                                rememberConnectionState(false, result.state());
                                setConnectionErrorStatus(result.state());
                            }
                        })
        ).exceptionally(ex -> {
            // A failed ping still checks the host, so a network outage shows WAITING_NETWORK
            // rather than a generic API error.
            BankApiService.canReachApiHost().thenAccept(hostReachable -> Minecraft.getInstance().execute(() -> {
                connectionProbeInFlight = false;
                connectionDisplayState = hostReachable ? ConnectionDisplayState.CONNECTING_API : ConnectionDisplayState.WAITING_NETWORK;
                apiConnected = false;
                adminAvailable = false;
                logoFadeStartedAt = -1L;
                rememberConnectionState(false, connectionDisplayState);
                setConnectionErrorStatus(connectionDisplayState);
            }));
            return null;
        });
    }


    private void loadCurrentPageData() {
        // Home data loads whatever the page; other pages add their own.
        loadHomeData();
        if (page == BankPage.CARDS) {
            loadCardsData();
        }
        // The transfer page needs the same card data as the cards page.
        if (page == BankPage.TRANSFER) {
            loadCardsData();
        }
        if (page == BankPage.LIFE) {
            loadLifeData();
        }
        if (page == BankPage.ADMIN) {
            loadAdminUsers(true);
            // The rights target reloads only when a nickname is typed.
            if (adminSection == AdminSection.RIGHTS && adminNickBox != null && !adminNickBox.getValue().isBlank()) {
                loadRightsTarget();
            }
            if (adminSection == AdminSection.HISTORY) {
                loadAdminHistory();
            }
        }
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
        int pageY = layout.top + PAGE_Y_OFFSET;
        int pageWidth = layout.contentWidth;
        int pageHeight = layout.height - PAGE_HEIGHT_OFFSET;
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
        // history section can be shown.
        if (historySection) {
            PaneBounds control = adminHistoryControlBounds(contentX, pageY, pageWidth, pageHeight);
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
            PaneBounds menuPane = adminBankMenuBounds(contentX, pageY, pageWidth, pageHeight);
            PaneBounds contentPane = adminBankContentBounds(contentX, pageY, pageWidth, pageHeight);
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

    private int merchantRenameCardId = -1;

    private int withdrawDiamondsCardId = -1;

    private int transferToPersonalCardId = -1;


    /**
     * For transfers, the target is cleared if it still holds the player's own name. For the other
     * actions, a blank target is filled with that name. A blank history nick is always filled with
     * it.
     */
    private void syncAdminForm() {
        if (targetBox == null) {
            return;
        }

        if (adminAction == BankAction.TRANSFER) {
            if (targetBox.getValue().equals(currentPlayerName())) {
                targetBox.setValue("");
            }
        } else {
            if (targetBox.getValue().isBlank()) {
                targetBox.setValue(currentPlayerName());
            }
        }

        if (historyNickBox != null && historyNickBox.getValue().isBlank()) {
            historyNickBox.setValue(currentPlayerName());
        }
    }


    private void cycleAtmDimension() {
        // Wraps around, so index 2 steps back to 0.
        adminAtmDimensionIndex = (adminAtmDimensionIndex + 1) % DIMENSION_KEYS.length;
        if (adminAtmDimensionButton != null) {
            adminAtmDimensionButton.setMessage(Component.literal(dimensionLabel(adminAtmDimensionIndex)));
        }
        if (adminAtmDimensionBox != null) {
            adminAtmDimensionBox.setValue(DIMENSION_KEYS[adminAtmDimensionIndex]);
        }
    }


    /**
     * Fills the coordinate boxes from the block under the crosshair. Any exception thrown along
     * the way is turned into a status message instead of propagating.
     */
    private void pickBlockUnderSight() {
        try {
            Minecraft mc = Minecraft.getInstance();
            if (mc.hitResult instanceof BlockHitResult bhr && bhr.getBlockPos() != null) {
                BlockPos pos = bhr.getBlockPos();
                if (adminAtmXBox != null) {
                    adminAtmXBox.setValue(String.valueOf(pos.getX()));
                }
                if (adminAtmYBox != null) {
                    adminAtmYBox.setValue(String.valueOf(pos.getY()));
                }
                if (adminAtmZBox != null) {
                    adminAtmZBox.setValue(String.valueOf(pos.getZ()));
                }
                // dimension: pick from known keys that match current dimension key
                String dimKey = currentDimensionKey();
                // The index changes only when the current dimension key matches one of
                // DIMENSION_KEYS, ignoring case. Any other dimension keeps the previous choice.
                for (int i = 0; i < DIMENSION_KEYS.length; i++) {
                    if (DIMENSION_KEYS[i].equalsIgnoreCase(dimKey)) {
                        adminAtmDimensionIndex = i;
                        if (adminAtmDimensionButton != null) {
                            adminAtmDimensionButton.setMessage(Component.literal(dimensionLabel(i)));
                        }
                        break;
                    }
                }
                setStatus(Component.literal(localizedText("Координаты блока под взглядом: ", "Block coordinates under cursor: ") + pos.getX() + ", " + pos.getY() + ", " + pos.getZ()), STATUS_OK);
            } else {
                setStatus(localizedComponent("Смотрите на блок-банкомат (бочка/сундук)", "Look at an ATM block (barrel/chest)"), STATUS_WARN);
            }
        } catch (Throwable t) {
            setStatus(localizedComponent("Не удалось определить блок под взглядом", "Couldn't detect the block under cursor"), STATUS_ERROR);
        }
    }


    private void submitAddAtm() {
        if (requestInFlight) {
            return;
        }

        String code = adminAtmCodeBox == null ? "" : adminAtmCodeBox.getValue().trim();
        // The dimension sent comes from the cycled index, not from the text in
        // adminAtmDimensionBox.
        String dimension = DIMENSION_KEYS[adminAtmDimensionIndex];
        if (code.isBlank()) {
            setStatus(Component.translatable("screen.carmona.bank.admin.management.add_atm.code_required"), STATUS_WARN);
            return;
        }

        Double x = parseCoordinateField(adminAtmXBox);
        Double y = parseCoordinateField(adminAtmYBox);
        Double z = parseCoordinateField(adminAtmZBox);
        if (x == null || y == null || z == null) {
            setStatus(Component.translatable("screen.carmona.bank.admin.management.add_atm.coords_required"), STATUS_WARN);
            return;
        }

        // Set before the request so that repeated submits return early above. Both the success and
        // the failure callbacks clear it.
        requestInFlight = true;
        adminBankError = null;
        updateAllUi();

        BankApiService.adminAddAtm(code, x, y, z, dimension)
                .thenAccept(result -> Minecraft.getInstance().execute(() -> {
                    requestInFlight = false;
                    if (result.isSuccess()) {
                        if (adminAtmCodeBox != null) adminAtmCodeBox.setValue("");
                        if (adminAtmXBox != null) adminAtmXBox.setValue("");
                        if (adminAtmYBox != null) adminAtmYBox.setValue("");
                        if (adminAtmZBox != null) adminAtmZBox.setValue("");
                        // This resets only the box text. adminAtmDimensionIndex, and so the next
                        // submitted dimension, stays as it was.
                        if (adminAtmDimensionBox != null) adminAtmDimensionBox.setValue(currentDimensionKey());
                        setStatus(Component.translatable("screen.carmona.bank.admin.management.add_atm.created", code), STATUS_OK);
                        CarmonaClient.sendRefreshAtms();
                    } else {
                        adminBankError = result.summarize();
                        setStatus(Component.literal(adminBankError), STATUS_ERROR);
                    }
                    updateAllUi();
                }))
                .exceptionally(ex -> {
                    Minecraft.getInstance().execute(() -> {
                        requestInFlight = false;
                        adminBankError = BankErrorText.unwrapMessage(ex);
                        setStatus(Component.literal(adminBankError), STATUS_ERROR);
                        updateAllUi();
                    });
                    return null;
                });
    }


    /**
     * Returns null for a missing box, blank text or an unparsable number. A comma is taken as the
     * decimal point, so "12,5" gives 12.5 and "1,234" gives 1.234.
     */
    private Double parseCoordinateField(EditBox box) {
        if (box == null) {
            return null;
        }

        String raw = box.getValue().trim().replace(',', '.');
        if (raw.isBlank()) {
            return null;
        }

        try {
            return Double.parseDouble(raw);
        } catch (NumberFormatException ignored) {
            return null;
        }
    }


    /**
     * The index is clamped, not wrapped. With 3 cards, index 2 plus 1 stays at 2. With no
     * selection, any delta selects card 0.
     */
    private void changeCard(int delta) {
        JsonArray cards = items(cardsData);
        if (cards.isEmpty()) {
            return;
        }

        int nextIndex = selectedCardIndex < 0 ? 0 : selectedCardIndex + delta;
        selectedCardIndex = clamp(nextIndex, 0, cards.size() - 1);
        loadSelectedCardTransactions();
        updateAllUi();
    }


    private void requestCreateCard() {
        if (!canCreatePersonalCard()) {
            setStatus(Component.translatable("screen.carmona.bank.cards.limit_reached"), STATUS_WARN);
            return;
        }

        String nick = currentPlayerName();
        String cardName = "Тортовая";
        setStatus(Component.translatable("screen.carmona.bank.status.sending"), STATUS_INFO);

        BankApiService.createCard(nick, cardName, "default", 0L, "diamond")
            .thenAccept(r -> Minecraft.getInstance().execute(() -> {
                setResultStatus(r);
                loadCardsData();
            })).exceptionally(ex -> { Minecraft.getInstance().execute(() -> setStatus(Component.literal(BankErrorText.unwrapMessage(ex)), STATUS_ERROR)); return null; });
    }


    private int personalCardCount() {
        return cardViews(false).size();
    }


    private boolean canCreatePersonalCard() {
        // A personal card can only be created while the player has none.
        return personalCardCount() < MAX_PERSONAL_CARDS;
    }


    private int merchantAccountCount() {
        return cardViews(true).size();
    }


    private void setCurrentCardDefault() {
        JsonObject card = selectedCard();
        if (card == null || isMerchantAccount(card)) {
            return;
        }

        // Reports "already default" only when the card holds both default flags. If it holds
        // either flag alone, both requests are sent again.
        if (isDefaultCard(card) && isTransferDefaultCard(card)) {
            setStatus(Component.translatable("screen.carmona.bank.cards.default_current"), STATUS_WARN);
            return;
        }

        int cardId = BankJson.intValue(card, "id", -1);
        if (cardId < 0) {
            return;
        }

        setStatus(Component.translatable("screen.carmona.bank.status.sending"), STATUS_INFO);
        BankApiService.setDefaultCard(cardId)
                .thenCompose(r -> {
                    if (!r.isSuccess()) {
                        return CompletableFuture.completedFuture(r);
                    }
                    return BankApiService.setTransferDefaultCard(cardId)
                            .thenApply(r2 -> r2.isSuccess() ? r : r2);
                })
                .thenAccept(r -> Minecraft.getInstance().execute(() -> {
                    setResultStatus(r);
                    loadCardsData();
                }))
                .exceptionally(ex -> {
                    Minecraft.getInstance().execute(() -> setStatus(Component.literal(BankErrorText.unwrapMessage(ex)), STATUS_ERROR));
                    return null;
                });
    }


    private void requestCreateMerchantAccount() {
        // At most one merchant account is allowed, the same limit as for personal cards.
        if (merchantAccountCount() >= 1) {
            setStatus(Component.translatable("screen.carmona.bank.cards.limit_reached"), STATUS_WARN);
            return;
        }

        String nick = currentPlayerName();
        String accountName = localizedText("Магазин ", "Shop ") + currentPlayerName();
        setStatus(Component.translatable("screen.carmona.bank.status.sending"), STATUS_INFO);
        BankApiService.createMerchantAccount(nick, accountName, "default", 0L, "diamond")
            .thenAccept(r -> Minecraft.getInstance().execute(() -> {
                setResultStatus(r);
                loadCardsData();
                })).exceptionally(ex -> { Minecraft.getInstance().execute(() -> setStatus(Component.literal(BankErrorText.unwrapMessage(ex)), STATUS_ERROR)); return null; });
    }


    private void requestCloseCurrentCard() {
        JsonObject card = selectedCard();
        if (card == null) {
            return;
        }

        // Only merchant accounts can be closed from this screen.
        if (!isMerchantAccount(card)) {
            setStatus(Component.translatable("screen.carmona.bank.cards.close.personal_forbidden"), STATUS_WARN);
            return;
        }

        int cardId = BankJson.intValue(card, "id", -1);
        if (cardId < 0) {
            return;
        }

        Double balance = cardBalanceValue(card);
        // An unknown (null) balance is treated like a positive one, so a target is required. Only
        // a balance of exactly zero or less closes without one.
        boolean needsTransferTarget = balance == null || balance > 0;
        List<CardSlotView> targets = closeCardTargets(selectedCardIndex);
        if (needsTransferTarget) {
            if (targets.isEmpty()) {
                setStatus(Component.translatable("screen.carmona.bank.cards.close.no_target"), STATUS_WARN);
                return;
            }
            cardCloseDialogOpen = true;
            cardCloseSourceIndex = selectedCardIndex;
            // A single possible target is preselected. With several, -1 forces an explicit pick,
            // which confirmCloseCard checks.
            cardCloseTargetIndex = targets.size() == 1 ? targets.get(0).index() : -1;
            cardContextMenuOpen = false;
            updateAllUi();
            return;
        }

        performCloseCard(cardId, null);
    }


    private void performCloseCard(int cardId, Integer targetCardId) {
        cardContextMenuOpen = false;
        // The source index is captured before the request. If no close dialog was opened, it falls
        // back to the current selection.
        int sourceIndex = cardCloseSourceIndex >= 0 ? cardCloseSourceIndex : selectedCardIndex;
        setStatus(Component.translatable("screen.carmona.bank.status.sending"), STATUS_INFO);
        BankApiService.closeCard(cardId, targetCardId).thenAccept(r -> Minecraft.getInstance().execute(() -> {
            // Success or failure both close the dialog. The exceptional path below only sets a
            // status and leaves the dialog state alone.
            closeCardCloseDialog();
            setResultStatus(r);
            // Clears the selection only if the user is still on the closed card when the response
            // arrives. Moving to another card meanwhile keeps that choice.
            if (r.isSuccess() && selectedCardIndex == sourceIndex) {
                selectedCardIndex = -1;
            }
            loadCardsData();
        })).exceptionally(ex -> { Minecraft.getInstance().execute(() -> setStatus(Component.literal(BankErrorText.unwrapMessage(ex)), STATUS_ERROR)); return null; });
    }


    private void closeCardCloseDialog() {
        cardCloseDialogOpen = false;
        cardCloseSourceIndex = -1;
        cardCloseTargetIndex = -1;
    }


    private void openWithdrawDiamondsDialog() {
        JsonObject card = selectedCard();
        if (card == null) return;
        withdrawDiamondsMode = true;
        withdrawDiamondsInput.clear();
        // The id becomes -1 when the card has none, and applyWithdrawDiamonds then returns without
        // sending anything.
        withdrawDiamondsCardId = BankJson.intValue(card, "id", -1);
        setStatus(localizedComponent("Введите количество алмазов для вывода (Enter - подтвердить, Esc - отмена)", "Enter the number of diamonds to withdraw (Enter — confirm, Esc — cancel)"), STATUS_INFO);
    }


    private void openTransferToPersonalDialog() {
        JsonObject card = selectedCard();
        if (card == null) return;
        transferToPersonalMode = true;
        transferToPersonalInput.clear();
        transferToPersonalCardId = BankJson.intValue(card, "id", -1);
        setStatus(localizedComponent("Введите сумму для перевода на личную карту (Enter - подтвердить)", "Enter the amount to transfer to your personal card (Enter — confirm)"), STATUS_INFO);
    }


    private void applyWithdrawDiamonds() {
        if (!withdrawDiamondsMode || withdrawDiamondsCardId < 0) return;
        String raw = withdrawDiamondsInput.value().trim();
        if (raw.isBlank()) { withdrawDiamondsMode = false; return; }
        double amount;
        try { amount = Double.parseDouble(raw.replace(',', '.')); } catch (NumberFormatException e) { setStatus(localizedComponent("Некорректное число", "Invalid number"), STATUS_WARN); withdrawDiamondsMode = false; return; }
        // Input below one whole diamond, zero or negative included, closes the dialog without a
        // message.
        if (amount < 1) { withdrawDiamondsMode = false; return; }
        final int cardId = withdrawDiamondsCardId;
        // Fractions are dropped, so 2.7 withdraws 2 diamonds.
        final int diamondCount = (int) Math.floor(amount);
        withdrawDiamondsMode = false;
        setStatus(localizedComponent("Выводим алмазы...", "Withdrawing diamonds..."), STATUS_INFO);
        BankApiService.withdrawDiamonds(cardId, diamondCount, "diamond").thenAccept(r -> Minecraft.getInstance().execute(() -> {
            if (r.isSuccess()) {
                JsonObject resp = r.asJsonObject();
                // A missing nonce becomes "". The diamonds are handed out only after the server
                // reports success.
                String nonce = BankJson.string(resp, "nonce", "");
                CarmonaClient.sendGiveDiamonds(diamondCount, nonce);
                setStatus(Component.literal(localizedText("Выведено " + diamondCount + " алмазов", "Withdrew " + diamondCount + " diamonds")), STATUS_OK);
            } else {
                setResultStatus(r);
            }
            loadCardsData();
        })).exceptionally(ex -> { Minecraft.getInstance().execute(() -> setStatus(Component.literal(BankErrorText.unwrapMessage(ex)), STATUS_ERROR)); return null; });
    }


    private void applyTransferToPersonal() {
        if (!transferToPersonalMode || transferToPersonalCardId < 0) return;
        String raw = transferToPersonalInput.value().trim();
        if (raw.isBlank()) { transferToPersonalMode = false; return; }
        double amount;
        try { amount = Double.parseDouble(raw.replace(',', '.')); } catch (NumberFormatException e) { setStatus(localizedComponent("Некорректное число", "Invalid number"), STATUS_WARN); transferToPersonalMode = false; return; }
        if (amount <= 0) { transferToPersonalMode = false; return; }
        final int cardId = transferToPersonalCardId;
        // Unlike the diamond withdrawal, the amount is sent with its fraction.
        final double finalAmount = amount;
        transferToPersonalMode = false;
        setStatus(localizedComponent("Переводим...", "Transferring..."), STATUS_INFO);
        BankApiService.transferCardToPersonal(cardId, finalAmount).thenAccept(r -> Minecraft.getInstance().execute(() -> {
                setResultStatus(r);
            loadCardsData();
        })).exceptionally(ex -> { Minecraft.getInstance().execute(() -> setStatus(Component.literal(BankErrorText.unwrapMessage(ex)), STATUS_ERROR)); return null; });
    }


    private void renameMerchant() {
        JsonObject card = selectedCard();
        if (card == null || !isMerchantAccount(card)) return;
        int cardId = BankJson.intValue(card, "id", -1);
        if (cardId < 0) return;
        merchantRenameCardId = cardId;
        merchantRenameMode = true;
        merchantRenameInput = "";
        setStatus(localizedComponent("Введите новое имя (Enter - подтвердить, Esc - отмена)", "Enter a new name (Enter — confirm, Esc — cancel)"), STATUS_INFO);
    }


    private void applyMerchantRename() {
        if (!merchantRenameMode || merchantRenameCardId < 0) return;
        String newName = merchantRenameInput.trim();
        if (newName.isBlank()) {
            setStatus(localizedComponent("Имя не может быть пустым", "Name can't be empty"), STATUS_WARN);
            merchantRenameMode = false;
            return;
        }
        final String finalName = newName;
        merchantRenameMode = false;
        setStatus(Component.translatable("screen.carmona.bank.status.sending"), STATUS_INFO);
        BankApiService.renameCard(merchantRenameCardId, finalName)
            .thenAccept(r -> Minecraft.getInstance().execute(() -> {
                setResultStatus(r);
            loadCardsData();
        })).exceptionally(ex -> { Minecraft.getInstance().execute(() -> setStatus(Component.literal(BankErrorText.unwrapMessage(ex)), STATUS_ERROR)); return null; });
        // The id was already passed to renameCard above, so resetting it here does not affect the
        // pending request.
        merchantRenameCardId = -1;
    }


    /**
     * The source and target are positions in the current cardsData and are resolved to card ids
     * only here.
     */
    private void confirmCloseCard() {
        JsonObject sourceCard = cardByIndex(cardCloseSourceIndex);
        if (sourceCard == null) {
            closeCardCloseDialog();
            return;
        }

        int cardId = BankJson.intValue(sourceCard, "id", -1);
        if (cardId < 0) {
            closeCardCloseDialog();
            return;
        }

        // The balance is read again from the source card at confirm time, because cardsData may
        // have been reloaded since the dialog opened.
        Double balance = cardBalanceValue(sourceCard);
        boolean needsTransferTarget = balance == null || balance > 0;
        Integer targetCardId = null;
        if (needsTransferTarget) {
            JsonObject targetCard = cardByIndex(cardCloseTargetIndex);
            if (targetCard == null) {
                setStatus(Component.translatable("screen.carmona.bank.cards.close.pick_target"), STATUS_WARN);
                return;
            }
            targetCardId = BankJson.intValue(targetCard, "id", -1);
            if (targetCardId == null || targetCardId < 0) {
                setStatus(Component.translatable("screen.carmona.bank.cards.close.pick_target"), STATUS_WARN);
                return;
            }
        }

        performCloseCard(cardId, targetCardId);
    }


    /**
     * Returns null for any index outside the current list, including -1.
     */
    private JsonObject cardByIndex(int index) {
        JsonArray cards = items(cardsData);
        if (index < 0 || index >= cards.size()) {
            return null;
        }
        return cards.get(index).getAsJsonObject();
    }


    private List<CardSlotView> closeCardTargets(int sourceIndex) {
        List<CardSlotView> targets = new ArrayList<>();
        for (CardSlotView view : cardViews(false)) {
            // The source card is never offered as its own target. Closed, closing and archived
            // cards are skipped, and a card with no status counts as "active".
            if (view.index() == sourceIndex) continue;
            JsonObject card = view.card();
            String status = BankJson.string(card, "status", "active").toLowerCase(Locale.ROOT);
            if (status.equals("closed") || status.equals("closing") || status.equals("archived")) continue;
            targets.add(view);
        }
        return targets;
    }


    private Double cardBalanceValue(JsonObject card) {
        return doubleAny(card, "balance", "available_balance", "current_balance", "card_balance", "account_balance", "money", "total_balance", "available", "amount");
    }


    private String cardBalanceLabel(JsonObject card) {
        Double balance = cardBalanceValue(card);
        // With no balance value the label shows a dash instead of an amount.
        if (balance == null) return localizedText("\u0411\u0430\u043b\u0430\u043d\u0441: -", "Balance: -");
        return localizedText("\u0411\u0430\u043b\u0430\u043d\u0441: ", "Balance: ") + BankFormat.formatMoney(balance);
    }


    // ── Support ticket ───────────────────────────────────────────────────────

    private void submitSupportTicket() {
        // discordLinked is null until the link state is known, and null counts as not linked here.
        if (supportContact == SupportContact.DISCORD && !Boolean.TRUE.equals(discordLinked)) {
            setStatus(localizedComponent(
                "Сначала привяжите аккаунт Discord (см. инструкцию выше)",
                "Link your Discord account first (see the instructions above)"), STATUS_WARN);
            return;
        }
        // Only TELEGRAM needs a typed contact. Game tickets use the player name, and Discord
        // tickets use the linked name.
        boolean needsContact = supportContact != SupportContact.GAME
            && supportContact != SupportContact.DISCORD;
        String username;
        if (supportContact == SupportContact.DISCORD) {
            // A linked account with a blank name still sends the fixed "discord" contact, so the
            // contact is never empty.
            username = discordLinkedName.isBlank() ? "discord" : discordLinkedName;
        } else if (needsContact && supportUserBox != null) {
            username = supportUserBox.getValue().trim();
        } else {
            username = currentPlayerName();
        }
        String message = supportMessageBox == null ? "" : supportMessageBox.getValue().trim();
        // Для игры и Discord контакт не нужен
        if (needsContact && username.isBlank() || message.isBlank()) {
            setStatus(Component.translatable("screen.carmona.bank.support.status.fill_all"), STATUS_WARN);
            return;
        }
        setStatus(Component.translatable("screen.carmona.bank.status.sending"), STATUS_INFO);
        final SupportContact sentContact = supportContact;
        BankApiService.createSupportTicket(
            currentPlayerName(),
            supportContact.name().toLowerCase(Locale.ROOT),
            username, message, "minecraft_mod"
        ).thenAccept(result -> Minecraft.getInstance().execute(() -> {
            if (result.isSuccess()) {
                if (supportUserBox != null) supportUserBox.setValue("");
                if (supportMessageBox != null) supportMessageBox.setValue("");
                // The message follows the contact the ticket was sent with, even if it was switched
                // while the request ran.
                if (sentContact == SupportContact.GAME) {
                    setStatus(Component.literal(
                        "Тикет создан. Тип связи: игра. Carmona-бот недоступен — администрация свяжется с вами в игре."),
                        STATUS_OK);
                } else if (sentContact == SupportContact.DISCORD) {
                    setStatus(Component.literal(
                        "Тикет создан и отправлен в Discord."),
                        STATUS_OK);
                } else {
                    setResultStatus(result);
                }
            } else {
                setResultStatus(result);
            }
        })).exceptionally(ex -> {
            Minecraft.getInstance().execute(() ->
                setStatus(Component.literal(BankErrorText.unwrapMessage(ex)), STATUS_ERROR)
            );
            return null;
        });
    }


    // ── Admin: rights / sanctions ────────────────────────────────────────────

    private void changeAdmin(boolean grant) {
        String nick = selectedRightsNick();
        if (nick.isBlank()) {
            setStatus(Component.translatable("screen.carmona.bank.admin.status.nick_required"), STATUS_WARN);
            return;
        }
        // The current role is checked locally so a grant to an admin, or a revoke from a
        // non-admin, sends no request.
        boolean alreadyAdmin = isAdminRoleByNick(nick);
        if (grant && alreadyAdmin) {
            setStatus(Component.translatable("screen.carmona.bank.admin.status.already_admin"), STATUS_WARN);
            return;
        }
        if (!grant && !alreadyAdmin) {
            setStatus(Component.translatable("screen.carmona.bank.admin.status.not_admin"), STATUS_WARN);
            return;
        }
        CompletableFuture<BankApiResult> future = grant
            ? BankApiService.adminGrant(nick)
            : BankApiService.adminRevoke(nick);
        future.thenAccept(result -> Minecraft.getInstance().execute(() -> {
            setResultStatus(result);
            adminNickBox.setValue("");
            loadAdminUsers(true);
        })).exceptionally(ex -> {
            Minecraft.getInstance().execute(() ->
                setStatus(Component.literal(BankErrorText.unwrapMessage(ex)), STATUS_ERROR)
            );
            return null;
        });
    }


    private void loadRightsTarget() {
        String nick = selectedRightsNick();
        if (nick.isBlank()) {
            setStatus(Component.translatable("screen.carmona.bank.admin.status.nick_required"), STATUS_WARN);
            return;
        }
        selectedAdminNick = nick;
        adminRightsError = null;
        CompletableFuture<JsonObject> rightsFuture = BankApiService.adminUserRights(nick);
        CompletableFuture<JsonObject> sanctionsFuture = BankApiService.adminUserSanctions(nick);
        // If either request fails, the exceptionally branch handles it and neither data object is
        // replaced.
        CompletableFuture.allOf(rightsFuture, sanctionsFuture)
            .thenRun(() -> Minecraft.getInstance().execute(() -> {
                // join does not block here: thenRun only runs after allOf, and allOf means both
                // futures completed normally.
                adminRightsData = rightsFuture.join();
                adminSanctionsData = sanctionsFuture.join();
                // The editable list is rebuilt entirely from the server reply. A missing or
                // non-array "rights" field gives an empty list.
                editableRights.clear();
                JsonArray rights = adminRightsData.has("rights") && adminRightsData.get("rights").isJsonArray()
                    ? adminRightsData.getAsJsonArray("rights") : new JsonArray();
                for (JsonElement right : rights) editableRights.add(right.getAsString());
                setStatus(Component.translatable("screen.carmona.bank.admin.rights.loaded", nick), STATUS_OK);
                updateAllUi();
            }))
            .exceptionally(ex -> {
                Minecraft.getInstance().execute(() -> {
                    adminRightsError = BankErrorText.unwrapMessage(ex);
                    setStatus(Component.literal(adminRightsError), STATUS_ERROR);
                });
                return null;
            });
    }


    private void cycleUserRole() {
        String nick = selectedRightsNick();
        if (nick.isBlank()) return;
        String currentRole = BankJson.string(adminRightsData, "role", "user");
        // indexOf returns -1 for a role not in the list.
        int idx = Arrays.asList(ROLE_KEYS).indexOf(currentRole);
        if (idx < 0) idx = 0;
        // The role order in ROLE_KEYS is the cycle order, wrapping at the end. For example "admin"
        // (3) becomes "server_owner" (4), "bank_owner" (5) becomes "user" (0), and a role not in
        // the list is treated as index 0 and becomes "moderator".
        int nextIdx = (idx + 1) % ROLE_KEYS.length;
        String newRole = ROLE_KEYS[nextIdx];
        // The role is written into the local data and onto the button before the server answers.
        // loadRightsTarget then replaces adminRightsData with whatever the server reports.
        adminRightsData.addProperty("role", newRole);
        setStatus(Component.literal(localizedText("Роль: ", "Role: ") + roleLabel(newRole)), STATUS_INFO);
        if (adminRoleCycleButton != null) {
            adminRoleCycleButton.setMessage(Component.literal(
                localizedText("Роль: ", "Role: ") + roleLabel(newRole)));
        }
        BankApiService.adminSetUserRole(nick, newRole).thenAccept(result -> Minecraft.getInstance().execute(() -> {
            setResultStatus(result);
            loadRightsTarget();
        })).exceptionally(ex -> {
            Minecraft.getInstance().execute(() ->
                setStatus(Component.literal(BankErrorText.unwrapMessage(ex)), STATUS_ERROR)
            );
            return null;
        });
    }


    private void saveRights() {
        String nick = selectedRightsNick();
        if (nick.isBlank()) {
            setStatus(Component.translatable("screen.carmona.bank.admin.status.nick_required"), STATUS_WARN);
            return;
        }
        // The list is copied so that toggles made while the request runs do not change what is
        // sent.
        BankApiService.adminSetUserRights(nick, List.copyOf(editableRights))
            .thenAccept(result -> Minecraft.getInstance().execute(() -> {
                setResultStatus(result);
                loadRightsTarget();
                loadAdminUsers(true);
            }))
            .exceptionally(ex -> {
                Minecraft.getInstance().execute(() ->
                    setStatus(Component.literal(BankErrorText.unwrapMessage(ex)), STATUS_ERROR)
                );
                return null;
            });
    }


    private void setBlocked(boolean blocked) {
        String nick = selectedRightsNick();
        if (nick.isBlank()) {
            setStatus(Component.translatable("screen.carmona.bank.admin.status.nick_required"), STATUS_WARN);
            return;
        }
        CompletableFuture<BankApiResult> future = blocked
            ? BankApiService.blockUser(nick)
            : BankApiService.unblockUser(nick);
        future.thenAccept(result -> Minecraft.getInstance().execute(() -> {
            setResultStatus(result);
            loadRightsTarget();
            loadAdminUsers(true);
        }))
        .exceptionally(ex -> {
            Minecraft.getInstance().execute(() ->
                setStatus(Component.literal(BankErrorText.unwrapMessage(ex)), STATUS_ERROR)
            );
            return null;
        });
    }


    private void createAbuseCase() {
        String nick = selectedRightsNick();
        String reason = abuseReasonBox == null ? "" : abuseReasonBox.getValue().trim();
        if (nick.isBlank()) {
            setStatus(Component.translatable("screen.carmona.bank.admin.status.nick_required"), STATUS_WARN);
            return;
        }
        if (reason.isBlank()) {
            setStatus(Component.translatable("screen.carmona.bank.admin.case.reason_required"), STATUS_WARN);
            return;
        }
        BankApiService.createAbuseCase(nick, currentPlayerName(), "minecraft_mod", reason, "")
            .thenAccept(result -> Minecraft.getInstance().execute(() -> {
                setResultStatus(result);
                if (abuseReasonBox != null) abuseReasonBox.setValue("");
                loadRightsTarget();
            }))
            .exceptionally(ex -> {
                Minecraft.getInstance().execute(() ->
                    setStatus(Component.literal(BankErrorText.unwrapMessage(ex)), STATUS_ERROR)
                );
                return null;
            });
    }


    private void resolveAbuseCase() {
        String raw = abuseCaseIdBox == null ? "" : abuseCaseIdBox.getValue().trim();
        if (raw.isBlank()) {
            setStatus(Component.translatable("screen.carmona.bank.admin.case.id_required"), STATUS_WARN);
            return;
        }
        int caseId;
        try {
            // parseInt rejects non-digits and values outside the int range. Both cases show the
            // "invalid id" status.
            caseId = Integer.parseInt(raw);
        } catch (NumberFormatException ex) {
            setStatus(Component.translatable("screen.carmona.bank.admin.case.id_invalid"), STATUS_WARN);
            return;
        }
        BankApiService.resolveAbuseCase(caseId, "resolved from client panel", "resolved")
            .thenAccept(result -> Minecraft.getInstance().execute(() -> {
                setResultStatus(result);
                if (abuseCaseIdBox != null) abuseCaseIdBox.setValue("");
                loadRightsTarget();
            }))
            .exceptionally(ex -> {
                Minecraft.getInstance().execute(() ->
                    setStatus(Component.literal(BankErrorText.unwrapMessage(ex)), STATUS_ERROR)
                );
                return null;
            });
    }


    /**
     * Every toggle saves at once, and the reload after saving overwrites editableRights with the
     * server's list.
     */
    private void toggleEditableRight(String right) {
        if (editableRights.contains(right)) {
            editableRights.remove(right);
        } else {
            editableRights.add(right);
        }
        updateAllUi();
        saveRights();
    }


    // ── Admin: money actions ─────────────────────────────────────────────────

    private void submitAdminAction() {
        // This blocks a second submit while one is pending, and also blocks submits from outside
        // the admin balance section.
        if (requestInFlight || page != BankPage.ADMIN || adminSection != AdminSection.BALANCE) return;
        String target = targetBox.getValue().trim();
        // A comma decimal separator is accepted, so "12,5" is parsed as 12.5.
        String amountRaw = amountBox.getValue().trim().replace(',', '.');
        String note = noteBox.getValue().trim();
        if (target.isBlank()) {
            setStatus(Component.translatable("screen.carmona.bank.status.target_required"), STATUS_WARN);
            return;
        }
        double amount;
        try {
            amount = Double.parseDouble(amountRaw);
        } catch (NumberFormatException ex) {
            setStatus(Component.translatable("screen.carmona.bank.status.invalid_amount"), STATUS_WARN);
            return;
        }
        // ADJUST accepts zero and negative amounts. The other actions need a value above zero.
        if (amount <= 0 && adminAction != BankAction.ADJUST) {
            setStatus(Component.translatable("screen.carmona.bank.status.positive_amount"), STATUS_WARN);
            return;
        }
        CompletableFuture<BankApiResult> future = switch (adminAction) {
            case TRANSFER -> BankApiService.transfer(currentPlayerName(), target, amount, blankToNull(note));
            case DEPOSIT  -> BankApiService.deposit(target, amount, blankToNull(note));
            case WITHDRAW -> BankApiService.withdraw(target, amount, blankToNull(note));
            case ADJUST   -> BankApiService.adjust(target, amount, blankToNull(note));
        };
        // requestInFlight is cleared in both the success and failure callbacks, so the submit
        // guard above is released either way.
        requestInFlight = true;
        updateAllUi();
        setStatus(Component.translatable("screen.carmona.bank.status.sending"), STATUS_INFO);
        // After a money action every view that shows balances or history is reloaded.
        future.thenAccept(result -> Minecraft.getInstance().execute(() -> {
            requestInFlight = false;
            updateAllUi();
            setResultStatus(result);
            loadHomeData();
            loadLifeData();
            loadCardsData();
            loadAdminHistory();
            loadAdminUsers(true);
        })).exceptionally(ex -> {
            Minecraft.getInstance().execute(() -> {
                requestInFlight = false;
                updateAllUi();
                setStatus(Component.literal(BankErrorText.unwrapMessage(ex)), STATUS_ERROR);
            });
            return null;
        });
    }


    // ── Admin: rollback ──────────────────────────────────────────────────────

    private void rollbackByTextId() {
        // The "sending" status is replaced at once when nothing is selected.
        setStatus(Component.translatable("screen.carmona.bank.status.sending"), STATUS_INFO);
        List<Integer> txIds = selectedHistoryIds();
        if (txIds.isEmpty()) {
            setStatus(Component.translatable("screen.carmona.bank.admin.history.select_first"), STATUS_WARN);
            return;
        }
        List<CompletableFuture<BankApiResult>> futures = new ArrayList<>();
        for (Integer txId : txIds) {
            // Each selected transaction gets its own request, and all are started at once with the
            // same restore and take-items flags. parseRollbackItems is called once per
            // transaction.
            futures.add(BankApiService.rollbackTransactionFull(txId, rollbackRestoreBalance, rollbackTakeItems, parseRollbackItems()));
        }
        // allOf completes exceptionally as soon as any rollback request fails, and then only the
        // error message is shown. The count below runs only when every request completed normally.
        // It counts results reporting success, so 2 of 3 gives "Rolled back 2 of 3" in the warning
        // colour.
        CompletableFuture.allOf(futures.toArray(CompletableFuture[]::new))
            .thenRun(() -> Minecraft.getInstance().execute(() -> {
                int ok = 0;
                for (CompletableFuture<BankApiResult> f : futures) {
                    try { if (f.join().isSuccess()) ok++; } catch (Exception ignored) {}
                }
                setStatus(Component.literal(localizedText("Откатили ", "Rolled back ") + ok + " " + localizedText("из ", "of ") + txIds.size()),
                    ok == txIds.size() ? STATUS_OK : STATUS_WARN);
                markTransactionsRolledBack(txIds);
                selectedHistoryIds.clear();
                rollbackDialogOpen = false;
                rollbackPreviewData = new JsonObject();
                loadAdminHistory();
                loadHomeData();
                loadCardsData();
                updateAllUi();
            })).exceptionally(ex -> {
                Minecraft.getInstance().execute(() ->
                    setStatus(Component.literal(BankErrorText.unwrapMessage(ex)), STATUS_ERROR)
                );
                return null;
            });
    }


    private void loadRollbackPreviewByTextId() {
        int txId = parseHistoryTxId();
        // parseHistoryTxId has already set a status for -1. Any typed negative id is also dropped
        // here without a message.
        if (txId < 0) return;
        loadRollbackPreview(txId);
    }


    private void loadRollbackPreview(int txId) {
        BankApiService.getRollbackPreview(txId)
            .thenAccept(data -> Minecraft.getInstance().execute(() -> {
                rollbackPreviewData = data;
                setStatus(Component.translatable("screen.carmona.bank.admin.history.preview_loaded", txId), STATUS_OK);
            }))
            .exceptionally(ex -> {
                Minecraft.getInstance().execute(() ->
                    setStatus(Component.literal(BankErrorText.unwrapMessage(ex)), STATUS_ERROR)
                );
                return null;
            });
    }


    private int parseHistoryTxId() {
        // When any rows are selected, the earliest selected id wins over the text box.
        // LinkedHashSet keeps selection order.
        if (!selectedHistoryIds.isEmpty()) return selectedHistoryIds.iterator().next();
        String txRaw = historyTxIdBox == null ? "" : historyTxIdBox.getValue().trim();
        if (txRaw.isBlank()) {
            setStatus(Component.translatable("screen.carmona.bank.admin.history.select_first"), STATUS_WARN);
            return -1;
        }
        try {
            return Integer.parseInt(txRaw);
        } catch (NumberFormatException ex) {
            setStatus(Component.translatable("screen.carmona.bank.admin.history.bad_txid"), STATUS_WARN);
            return -1;
        }
    }


    private void toggleRollbackRestore() {
        rollbackRestoreBalance = !rollbackRestoreBalance;
        updateAllUi();
    }


    private void toggleRollbackItems() {
        rollbackTakeItems = !rollbackTakeItems;
        updateAllUi();
    }


    private void openRollbackDialog() {
        if (selectedHistoryIds().isEmpty()) {
            setStatus(Component.translatable("screen.carmona.bank.admin.history.select_first"), STATUS_WARN);
            return;
        }
        // Закрываем detail-диалог если он открыт
        transactionDetailTx = null;
        rollbackDialogOpen = true;
        updateAllUi();
    }


    private void closeRollbackDialog() {
        rollbackDialogOpen = false;
        updateAllUi();
    }


    // ── Load data ────────────────────────────────────────────────────────────

    private void loadHomeData() {
        // Only one home load runs at a time. A call made while one is running is dropped, not
        // queued, so homeLoading must be cleared on both the success and failure paths.
        if (homeLoading) {
            return;
        }
        homeLoading = true;
        homeError = null;
        // This loads the player's transactions for the past week, with a limit of 9999.
        CompletableFuture<JsonObject> txFuture = BankApiService.getTransactions(currentPlayerName(), "week", 9999);
        // Cards are fetched only on the HOME page. On other pages the cached cardsData is passed
        // through unchanged.
        CompletableFuture<JsonObject> cardsFuture = page == BankPage.HOME
            ? BankApiService.getCards(currentPlayerName())
            : CompletableFuture.completedFuture(cardsData);
        CompletableFuture.allOf(txFuture, cardsFuture)
            .thenRun(() -> Minecraft.getInstance().execute(() -> {
                homeLoading = false;
                homeData = txFuture.join();
                // The page is checked again here because it may have changed while the requests
                // ran. Cards are stored only if HOME is still shown.
                if (page == BankPage.HOME) {
                    cardsData = cardsFuture.join();
                }
                markConnected();
                updateAllUi();
            }))
            .exceptionally(ex -> {
                Minecraft.getInstance().execute(() -> {
                    homeLoading = false;
                    // The error is cleared first and set only when shouldShowApiError accepts the
                    // exception. Otherwise a failed load leaves the old data with no message.
                    homeError = null;
                    if (shouldShowApiError(ex)) {
                        homeError = BankErrorText.unwrapMessage(ex);
                        setStatus(Component.literal(homeError), STATUS_ERROR);
                    }
                });
                return null;
            });
    }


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
							JsonObject c = cardByIndex(i);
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
							setStatus(Component.literal(cardsError), STATUS_ERROR);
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
		CompletableFuture<JsonObject> future;
		// An invisible or missing selection also uses the all-cards query.
		if (showAllCardTransactions || card == null) {
			future = BankApiService.getTransactions(currentPlayerName(), "all", CARD_HISTORY_FETCH_LIMIT);
		} else {
			int cardId = BankJson.intValue(card, "id", -1);
			// A card without a usable id gets an empty history and no request.
			if (cardId < 0) {
				cardTransactionsLoading = false;
				cardTransactionsData = new JsonObject();
				
				return;
			}
			future = BankApiService.getTransactionsByCard(currentPlayerName(), cardId, CARD_HISTORY_FETCH_LIMIT);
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
							setStatus(Component.literal(cardTransactionsError), STATUS_ERROR);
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
					return new JsonObject();
				});
		var subscriptionsFuture = BankApiService.getSubscriptions(currentPlayerName())
				.exceptionally(ex -> {
					return new JsonObject();
				});
		// ATM lookup failures are carried as an "_error" marker so the combined load still completes.
		var atmFuture = BankApiService.getNearestAtm(currentX(), currentY(), currentZ(), currentDimensionKey())
				.exceptionally(ex -> {
					var error = new JsonObject();
					error.addProperty("_error", BankErrorText.unwrapMessage(ex));
					return error;
				});
		// Only this future has no fallback, so a failed history request fails allOf and lands in
		// the exceptionally handler below, leaving the other results unapplied.
		var transactionsFuture = BankApiService.getTransactions(currentPlayerName(), "all", 160);
		CompletableFuture.allOf(templatesFuture, subscriptionsFuture, atmFuture, transactionsFuture)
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
						atmData = new JsonObject();
					}
					markConnected();
					
				}))
				.exceptionally(ex -> {
					Minecraft.getInstance().execute(() -> {
						lifeLoading = false;
						lifeError = null;
						if (shouldShowApiError(ex)) {
							lifeError = BankErrorText.unwrapMessage(ex);
							setStatus(Component.literal(lifeError), STATUS_ERROR);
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
							setStatus(Component.literal(adminError), STATUS_ERROR);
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
		if (historyTxIdBox != null) historyTxIdBox.setValue("");
		rollbackDialogOpen = false;
		BankApiService.getTransactions(nick, "all", 9999)
				.thenAccept(data -> Minecraft.getInstance().execute(() -> {
					adminHistoryLoading = false;
					adminHistoryData = data;
					markConnected();
					// Load and Roll back were disabled while loading.
					updateAllUi();
				}))
				.exceptionally(ex -> {
					Minecraft.getInstance().execute(() -> {
						adminHistoryLoading = false;
						adminHistoryError = null;
						if (shouldShowApiError(ex)) {
							adminHistoryError = BankErrorText.unwrapMessage(ex);
							setStatus(Component.literal(adminHistoryError), STATUS_ERROR);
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
	private List<JsonObject> parseRollbackItems() {
		List<JsonObject> items = new ArrayList<>();
		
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
				
				JsonObject item = new JsonObject();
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
		String type = BankJson.string(tx, "type", "").toLowerCase(Locale.ROOT);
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
		String key = raw == null ? "" : raw.toLowerCase(Locale.ROOT);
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
		String key = raw == null ? "" : raw.toLowerCase(Locale.ROOT);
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


    private String shortTypeLabel(final JsonObject tx) {
        return switch (this.transactionKind(tx)) {
            case TRANSFER -> this.localizedText("Перевод", "Transfer");
            case DEPOSIT -> Component.translatable("screen.carmona.bank.tx.deposit").getString();
            case WITHDRAW -> Component.translatable("screen.carmona.bank.tx.withdraw").getString();
            case ADJUST -> Component.translatable("screen.carmona.bank.tx.adjust").getString();
            case QUICK_PAYMENT -> this.localizedText("Покупка", "Purchase");
            // Looks for the first non-blank shop name field, then falls back to target_user.
            // Example: merchant_name "Bob" gives «Bob» after the base text.
            case SHOP_PURCHASE -> {
                String merchant = "";
                String[] keys = {"merchant_name", "shop_name", "store_name"};

                for (String key : keys) {
                    merchant = BankJson.string(tx, key, "");
                    if (!merchant.isBlank()) {
                        break;
                    }
                }

                if (merchant.isBlank()) {
                    merchant = BankJson.string(tx, "target_user", "");
                }

                String result = "Покупка в магазине";
                if (!merchant.isBlank()) {
                    result = result + " «" + merchant + "»";
                }

                yield result;
            }

            case SHOP_SALE -> {
                String merchant = "";
                String[] keys = {"merchant_name", "shop_name", "store_name"};

                for (String key : keys) {
                    merchant = BankJson.string(tx, key, "");
                    if (!merchant.isBlank()) {
                        break;
                    }
                }

                // For a sale, target_user is shown as the buyer in brackets, not used as the shop
                // name.
                String buyer = BankJson.string(tx, "target_user", "");
                String result = "Продажа в магазине";
                if (!merchant.isBlank()) {
                    result = result + " «" + merchant + "»";
                }

                if (!buyer.isBlank()) {
                    result = result + " (" + buyer + ")";
                }

                yield result;
            }

            case WITHDRAWAL ->
                    this.localizedText("Вывод алмазов", "Withdraw diamonds");
            case UNKNOWN ->
                    this.localizedText("Операция", "Operation");
        };
    }


    private String lifeHistoryLabel(JsonObject tx) {
        return this.historyTypeLabel(tx);
    }


    /**
     * Ids rolled back from this screen win over whatever the data says, so a row stays marked even
     * if its JSON is replaced by a copy without rollback flags. Rows without an id read as -1 and
     * skip this check.
     */
    private boolean isRolledBack(final JsonObject tx) {
        int txId = BankJson.intValue(tx, "id", -1);
        if (txId >= 0 && this.locallyRolledBackIds.contains(txId)) {
            return true;
        } else if (!BankJson.boolValue(tx, "rolled_back", false) && !BankJson.boolValue(tx, "is_rolled_back", false)) {
            String rollbackStatus = BankJson.string(tx, "rollback_status", "");
            if (!rollbackStatus.equalsIgnoreCase("rolled_back") && !rollbackStatus.equalsIgnoreCase("done") && !rollbackStatus.equalsIgnoreCase("applied")) {
                String status = BankJson.string(tx, "status", "");
                return status.equalsIgnoreCase("rolled_back")
                        || status.equalsIgnoreCase("reversed")
                        || status.equalsIgnoreCase("reverted")
                        || status.equalsIgnoreCase("rollback_applied");
            } else {
                return true;
            }
        } else {
            return true;
        }
    }


    /**
     * The id is recorded in the set first, then every cached list is patched in place. Both the
     * set and the JSON flags then agree on each row that is still held.
     */
    private void markTransactionsRolledBack(final List<Integer> txIds) {
        this.locallyRolledBackIds.addAll(txIds);
        this.markRolledBackInArray(items(this.homeData), txIds);
        this.markRolledBackInArray(items(this.lifeTransactionsData), txIds);
        this.markRolledBackInArray(items(this.adminHistoryData), txIds);
        this.markRolledBackInArray(items(this.cardTransactionsData), txIds);
    }


    private void markRolledBackInArray(final JsonArray items, final List<Integer> txIds) {
        // The stamp and the actor are taken once per array, so every row matched in one call gets
        // the same time and name. These fields are the first ones rollbackActor and
        // rollbackRawStamp look for.
        String rollbackStamp = LocalDateTime.now().format(BankFormat.TIMESTAMP_INPUT);
        String rollbackBy = this.currentPlayerName();

        for (JsonElement element : items) {
            if (element.isJsonObject()) {
                JsonObject tx = element.getAsJsonObject();
                int txId = BankJson.intValue(tx, "id", -1);
                if (txIds.contains(txId)) {
                    tx.addProperty("rolled_back", true);
                    tx.addProperty("status", "rolled_back");
                    tx.addProperty("rollback_status", "rolled_back");
                    tx.addProperty("rolled_back_at", rollbackStamp);
                    tx.addProperty("rolled_back_by", rollbackBy);
                }
            }
        }
    }



    private Component toggleMessage(String key, boolean enabled) {
        String state = enabled
                ? Component.translatable("screen.carmona.bank.toggle.on").getString()
                : Component.translatable("screen.carmona.bank.toggle.off").getString();
        return Component.literal(Component.translatable(key).getString() + " " + state);
    }


    private Component checkMessage(String key, boolean enabled) {
        return Component.literal((enabled ? "[x] " : "[ ] ") + Component.translatable(key).getString());
    }


    /**
     * The compact layout reserves more height above and below the list. It never returns less than
     * one 38-pixel row. Example: pageHeight 400 gives 288, or 194 when compact.
     */
    private int lifeHistoryViewportHeight(int pageWidth, int pageHeight) {
        if (this.compactContentWidth(pageWidth)) {
            return Math.max(LIFE_HISTORY_ROW_HEIGHT, pageHeight - 206);
        }
        return Math.max(LIFE_HISTORY_ROW_HEIGHT, pageHeight - 112);
    }


    private int lifeHistoryContentHeight(int itemCount) {
        return Math.max(0, itemCount * LIFE_HISTORY_ROW_HEIGHT);
    }


    /**
     * Eight pixels of the viewport are held back from scrolling, and the result never drops below
     * zero. Example: 10 rows make 380 of content; with a 288 viewport, 380 - 280 = 100 of scroll.
     */
    private int lifeHistoryMaxScroll(int itemCount, int viewportHeight) {
        int visibleContentHeight = Math.max(1, viewportHeight - 8);
        return Math.max(0, this.lifeHistoryContentHeight(itemCount) - visibleContentHeight);
    }


    /**
     * Partial rows are dropped by the floor, and at least one row is always reported. Example: a
     * 288 viewport gives 7 rows.
     */
    private int lifeHistoryVisibleRows(int pageWidth, int pageHeight) {
        return Math.max(1, (int) Math.floor((double) this.lifeHistoryViewportHeight(pageWidth, pageHeight) / LIFE_HISTORY_ROW_HEIGHT));
    }


    /**
     * The wide layout aims for 69% of the page, capped so 176 pixels stay free, but never below
     * 264. Example: width 600 gives min(424, 414) = 414. Width 400 gives 276, because the cap
     * cannot fall below 276.
     */
    private int lifeHistorySectionWidth(int pageWidth) {
        if (this.compactContentWidth(pageWidth)) {
            return Math.max(104, pageWidth - 24);
        } else {
            int preferred = pageWidth * 69 / 100;
            int max = Math.max(276, pageWidth - 176);
            return Math.max(264, Math.min(max, preferred));
        }
    }


    private int lifeHistoryListX(int pageX) {
        return pageX + 28;
    }


    private int lifeHistoryListY(int pageY) {
        return pageY + 72;
    }


    /**
     * The list is inset 34 pixels inside its section, which pairs with the 28-pixel x offset.
     */
    private int lifeHistoryListWidth(int pageWidth) {
        return this.lifeHistorySectionWidth(pageWidth) - 34;
    }


    private PaneBounds lifeHistoryListBounds(int pageX, int pageY, int pageWidth, int pageHeight) {
        return new PaneBounds(
                this.lifeHistoryListX(pageX),
                this.lifeHistoryListY(pageY),
                this.lifeHistoryListWidth(pageWidth),
                this.lifeHistoryViewportHeight(pageWidth, pageHeight)
        );
    }


    /**
     * A user counts as admin through a role with a positive priority or through any one of the
     * listed rights.
     */
    private boolean isAdminRole(JsonObject user) {
        String role = BankJson.string(user, "role", "user").toLowerCase(Locale.ROOT);
        if (rolePriority(role) > 0) return true;
        for (String r : ROLE_KEYS_RIGHTS) {
            if (rightListHas(user, r)) return true;
        }
        return false;
    }


    /**
     * Only the first user whose nick matches, ignoring case, decides the result. A null or blank
     * nick, or no match, gives false.
     */
    private boolean isAdminRoleByNick(String nick) {
        if (nick == null || nick.isBlank()) return false;
        for (JsonElement element : items(adminUsersData)) {
            if (!element.isJsonObject()) continue;
            JsonObject user = element.getAsJsonObject();
            if (!nick.equalsIgnoreCase(BankJson.string(user, "nick", ""))) continue;
            String role = BankJson.string(user, "role", "user").toLowerCase(Locale.ROOT);
            if (rolePriority(role) > 0) return true;
            for (String r : ROLE_KEYS_RIGHTS) {
                if (rightListHas(user, r)) return true;
            }
            return false;
        }
        return false;
    }


    private boolean isBlockedUser(JsonObject user) {
        if (BankJson.boolValue(user, "is_blocked", false)) return true;
        String status = BankJson.string(user, "status", "");
        return status.equalsIgnoreCase("blocked") || status.equalsIgnoreCase("banned");
    }


    /**
     * When no actor is recorded, the current player is shown instead.
     */
    private String rollbackActor(JsonObject tx) {
        String actor = BankJson.string(tx, "rolled_back_by", "");
        if (actor.isBlank()) actor = BankJson.string(tx, "rollback_by", "");
        if (actor.isBlank()) actor = BankJson.string(tx, "rollback_admin", "");
        return actor.isBlank() ? this.currentPlayerName() : actor;
    }


    /**
     * Fields are tried in this order, and updated_at is the last resort. The result is an empty
     * string when none is set.
     */
    private String rollbackRawStamp(JsonObject tx) {
        String stamp = BankJson.string(tx, "rolled_back_at", "");
        if (stamp.isBlank()) stamp = BankJson.string(tx, "rollback_at", "");
        if (stamp.isBlank()) stamp = BankJson.string(tx, "reverted_at", "");
        if (stamp.isBlank()) stamp = BankJson.string(tx, "rollback_timestamp", "");
        if (stamp.isBlank()) stamp = BankJson.string(tx, "rolled_back_on", "");
        if (stamp.isBlank()) stamp = BankJson.string(tx, "rollback_date", "");
        if (stamp.isBlank()) stamp = BankJson.string(tx, "updated_at", "");
        return stamp;
    }


    private String rollbackStamp(JsonObject tx) {
        String formatted = BankFormat.formatFullDateTime(this.rollbackRawStamp(tx));
        return formatted.isBlank() ? "-" : formatted;
    }


    private String rollbackDate(JsonObject tx) {
        String formatted = BankFormat.formatDateOnly(this.rollbackRawStamp(tx));
        return formatted.isBlank() ? "-" : formatted;
    }


    private String rollbackTime(JsonObject tx) {
        String formatted = BankFormat.formatTimeOnly(this.rollbackRawStamp(tx));
        return formatted.isBlank() ? "-" : formatted;
    }


    /**
     * Falls back to the transaction's own timestamp. Unlike the other rollback stamps, this gives
     * "" rather than "-" when nothing formats.
     */
    private String rollbackShortStamp(JsonObject tx) {
        String stamp = this.rollbackRawStamp(tx);
        if (stamp.isBlank()) {
            stamp = BankJson.string(tx, "timestamp", "");
        }

        String formatted = BankFormat.formatShortDateTime(stamp);
        return formatted.isBlank() ? "" : formatted;
    }


    private String rollbackListLabel(JsonObject tx) {
        return Component.translatable("screen.carmona.bank.tx.rolled_back").getString();
    }


    private String rawTransactionType(final JsonObject tx) {
        return BankJson.string(tx, "type", "").toLowerCase(Locale.ROOT);
    }


    /**
     * Matching is on the lowercased raw type. Moves to a personal account or out of a merchant
     * account are grouped with diamond withdrawals.
     */
    private TransactionKind transactionKind(final JsonObject tx) {
        return switch (this.rawTransactionType(tx)) {
            case "transfer_out", "transfer_in" -> TransactionKind.TRANSFER;
            case "deposit", "api_deposit" -> TransactionKind.DEPOSIT;
            case "withdraw", "api_withdraw" -> TransactionKind.WITHDRAW;
            case "adjust", "admin_adjust" -> TransactionKind.ADJUST;
            case "api_quick_payment" -> TransactionKind.QUICK_PAYMENT;
            case "shop_purchase" -> TransactionKind.SHOP_PURCHASE;
            case "shop_sale" -> TransactionKind.SHOP_SALE;
            case "withdraw_diamonds", "transfer_to_personal", "transfer_from_merchant" ->
                    TransactionKind.WITHDRAWAL;
            default -> TransactionKind.UNKNOWN;
        };
    }


    /**
     * An incoming transfer prefers the sender and falls back to target_user. Other types prefer
     * target_user and fall back to from_user.
     */
    private String transactionCounterparty(final JsonObject tx) {
        String rawType = this.rawTransactionType(tx);
        if ("transfer_out".equals(rawType)) {
            return BankJson.string(tx, "target_user", "");
        } else if ("transfer_in".equals(rawType)) {
            String source = BankJson.string(tx, "from_user", "");
            return source.isBlank() ? BankJson.string(tx, "target_user", "") : source;
        } else {
            String target = BankJson.string(tx, "target_user", "");
            if (!target.isBlank()) {
                return target;
            } else {
                return BankJson.string(tx, "from_user", "");
            }
        }
    }


    /**
     * Only transfers with a known counterparty get the translated "to/from" title. Everything else
     * falls back to the short type label.
     */
    private String transactionDetailTitle(final JsonObject tx) {
        String target = this.transactionCounterparty(tx);
        String rawType = this.rawTransactionType(tx);
        if ("transfer_out".equals(rawType) && !target.isBlank()) {
            return Component.translatable("screen.carmona.bank.tx.transfer_out", target).getString();
        } else {
            return "transfer_in".equals(rawType) && !target.isBlank()
                    ? Component.translatable("screen.carmona.bank.tx.transfer_in", target).getString()
                    : this.shortTypeLabel(tx);
        }
    }


    /**
     * Returns null for types other than transfers, for a blank counterparty, and for values that
     * look like type codes.
     */
    private Component transactionPartyComponent(final JsonObject tx) {
        String rawType = this.rawTransactionType(tx);
        String target = this.transactionCounterparty(tx);
        if (target.isBlank() || this.looksTechnicalValue(target)) {
            return null;
        } else if ("transfer_out".equals(rawType)) {
            return this.labeledValue(this.localizedText("Кому: ", "To: "), target);
        } else {
            return "transfer_in".equals(rawType) ? this.labeledValue(this.localizedText("От: ", "From: "), target) : null;
        }
    }


    /**
     * Catches counterparties that are really type codes. The value is trimmed and lowercased
     * first, and null or blank is not technical.
     */
    private boolean looksTechnicalValue(String value) {
        if (value == null || value.isBlank()) {
            return false;
        } else {
            String normalized = value.trim().toLowerCase(Locale.ROOT);
            return normalized.startsWith("api_")
                    || normalized.startsWith("admin_")
                    || normalized.equals("deposit")
                    || normalized.equals("withdraw")
                    || normalized.equals("adjust")
                    || normalized.equals("transfer_in")
                    || normalized.equals("transfer_out")
                    || normalized.equals("api_adjust")
                    || normalized.equals("api_deposit")
                    || normalized.equals("api_withdraw")
                    || normalized.equals("api_quick_payment");
        }
    }


    private List<JsonObject> adminVisibleUsers() {
        List<JsonObject> users = new ArrayList<>();
        for (JsonElement element : items(adminUsersData)) {
            JsonObject user = element.getAsJsonObject();
            String nick = BankJson.string(user, "nick", "");
            boolean hasAdminRight = isAdminRole(user);
            for (String r : ROLE_KEYS_RIGHTS) {
                if (rightListHas(user, r)) {
                    hasAdminRight = true;
                    break;
                }
            }
            // The user whose rights are being edited is always listed, even without any admin role
            // or right.
            if (hasAdminRight || nick.equalsIgnoreCase(selectedRightsNick())) {
                users.add(user);
            }
        }
        // Highest role priority comes first, and ties are ordered by nick ignoring case. Unknown
        // roles sort with plain users at priority 0.
        users.sort(Comparator
                .<JsonObject>comparingInt(u -> -rolePriority(BankJson.string(u, "role", "user")))
                .thenComparing(u -> BankJson.string(u, "nick", "").toLowerCase(Locale.ROOT)));
        return users;
    }


    /**
     * A null role counts as a plain user. Any role not named here scores 0, so it counts as admin
     * only through a right.
     */
    private int rolePriority(String role) {
        return switch (role == null ? "user" : role.toLowerCase(Locale.ROOT)) {
            case "bank_owner" -> 6;
            case "server_owner" -> 5;
            case "admin" -> 4;
            case "developer" -> 3;
            case "moderator" -> 2;
            default -> 0;
        };
    }


    /**
     * Matching ignores case. A missing rights field, or one that is not an array, means no rights.
     */
    private boolean rightListHas(JsonObject user, String right) {
        if (user.has("rights") && user.get("rights").isJsonArray()) {
            JsonArray arr = user.getAsJsonArray("rights");
            for (JsonElement el : arr) {
                if (el.getAsString().equalsIgnoreCase(right)) return true;
            }
            return false;
        }
        return false;
    }


    /**
     * Gives 0 both for an unknown nick and for a real zero balance. The first nick match wins.
     */
    private long getAdminTargetBalance(String nick) {
        if (nick == null || nick.isBlank()) return 0;
        for (JsonElement element : items(adminUsersData)) {
            JsonObject user = element.getAsJsonObject();
            if (nick.equalsIgnoreCase(BankJson.string(user, "nick", ""))) {
                return BankJson.longValue(user, "balance", 0L);
            }
        }
        return 0;
    }


    /**
     * Order of preference: the trimmed text of the nick box, then the selected nick, then the
     * current player.
     */
    private String selectedRightsNick() {
        if (this.adminNickBox != null && !this.adminNickBox.getValue().isBlank()) {
            return this.adminNickBox.getValue().trim();
        }
        return this.selectedAdminNick != null && !this.selectedAdminNick.isBlank()
                ? this.selectedAdminNick
                : this.currentPlayerName();
    }


    /**
     * The field and the box are set before loading, so selectedRightsNick already returns this
     * nick. A null or blank nick is ignored.
     */
    private void selectAdminUser(final String nick) {
        if (nick != null && !nick.isBlank()) {
            this.selectedAdminNick = nick;
            if (this.adminNickBox != null) {
                this.adminNickBox.setValue(nick);
            }

            this.loadRightsTarget();
        }
    }


    /**
     * index is the card's position in the full cards array, not in the filtered list. It stays
     * usable for finding the card in cardsData when hidden cards or cards of the other kind are
     * skipped.
     */
    private List<CardSlotView> cardViews(final boolean merchant) {
        List<CardSlotView> views = new ArrayList<>();
        JsonArray cards = items(this.cardsData);

        for (int i = 0; i < cards.size(); i++) {
            JsonObject card = cards.get(i).getAsJsonObject();
            if (this.isVisibleCard(card) && this.isMerchantAccount(card) == merchant) {
                views.add(new CardSlotView(card, i, merchant));
            }
        }

        return views;
    }


    /**
     * A card without a status counts as active and is shown. The status check ignores case.
     */
    private boolean isVisibleCard(JsonObject card) {
        if (card == null) {
            return false;
        } else {
            String status = BankJson.string(card, "status", "active").toLowerCase(Locale.ROOT);
            return !status.equals("closed")
                    && !status.equals("closing")
                    && !status.equals("archived")
                    && !status.equals("deleted");
        }
    }


    /**
     * Explicit boolean flags win. Otherwise any type text containing merchant, business, store or
     * shop counts, so a value such as "shop_card" matches.
     */
    private boolean isMerchantAccount(JsonObject card) {
        if (card == null) {
            return false;
        } else if (this.booleanValueAny(card, "merchant", "is_merchant", "business", "is_business", "store_account")) {
            return true;
        } else {
            String type = this.stringAny(card, "account_type", "scope", "owner_type", "product_type", "card_type", "kind", "type").toLowerCase(Locale.ROOT);
            return type.contains("merchant") || type.contains("business") || type.contains("store") || type.contains("shop");
        }
    }


    private String cardDisplayName(JsonObject card, boolean merchant) {
        String fallback = merchant ? this.localizedText("Магазин", "Shop") : this.localizedText("Карта", "Card");
        String name = this.stringAny(card, "card_name", "display_name", "account_name", "merchant_name", "shop_name", "store_name", "name");
        return name.isBlank() ? fallback : name;
    }


    /**
     * A merchant card without a shop code gets an empty label.
     */
    private String cardMaskedLabel(JsonObject card, boolean merchant) {
        if (merchant) {
            String shopCode = BankJson.string(card, "shop_code", "");
            if (!shopCode.isBlank()) {
                return "Код: " + shopCode;
            } else {
                return "";
            }
        } else {
            String number = this.stringAny(card, "masked_number", "masked_card_number", "card_number_masked", "masked_account_number", "account_masked", "number_masked");
            if (!number.isBlank()) {
                return number;
            } else {
                String last4 = this.stringAny(card, "last4", "last_digits", "tail");
                if (!last4.isBlank()) {
                    return "... " + last4;
                } else {
                    int id = BankJson.intValue(card, "id", -1);
                    if (id >= 0) {
                        return (merchant ? this.localizedText("Счет", "Account") : this.localizedText("Карта", "Card")) + " #" + id;
                    } else {
                        return merchant
                                ? this.localizedText("Магазин", "Shop")
                                : this.localizedText("Банковская карта", "Bank card");
                    }
                }
            }
        }
    }


    /**
     * The frozen state is listed first. The plain status appears only when no other tag applies,
     * so an active default card shows just its badges.
     */
    private String cardBadgeLabel(final JsonObject card) {
        List<String> tags = new ArrayList<>();
        String status = BankJson.string(card, "status", "active");
        if (status.equalsIgnoreCase("frozen")) {
            tags.add(cardStatusLabel(status));
        }

        if (this.isDefaultCard(card)) {
            tags.add(Component.translatable("screen.carmona.bank.cards.badge.default").getString());
        }

        if (this.isTransferDefaultCard(card)) {
            tags.add(Component.translatable("screen.carmona.bank.cards.badge.transfer").getString());
        }

        if (tags.isEmpty()) {
            tags.add(cardStatusLabel(status));
        }

        return String.join(" · ", tags);
    }


    /**
     * Frozen overrides the default-card color, and default and transfer-default cards share one
     * color.
     */
    private int cardBadgeColor(final JsonObject card) {
        String status = BankJson.string(card, "status", "active");
        if (status.equalsIgnoreCase("frozen")) {
            return STATUS_WARN;
        } else {
            return !this.isDefaultCard(card) && !this.isTransferDefaultCard(card) ? TEXT_MUTED : TEXT_SOFT;
        }
    }


    private boolean isDefaultCard(final JsonObject card) {
        return this.booleanValueAny(card, "is_default", "default_card", "default_for_payments", "main_card");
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
			entries.add(new CardsHistoryEntry(true, labels.getOrDefault(key, ""), totals.getOrDefault(key, 0.0D), null, CARD_HISTORY_GROUP_HEIGHT));
			for (JsonObject tx : entry.getValue()) {
				entries.add(new CardsHistoryEntry(false, "", 0.0D, tx, CARD_HISTORY_ITEM_HEIGHT));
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
		return amount == null ? TEXT_DIM : amountColor(amount);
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
		return Math.max(0, itemCount * ADMIN_HISTORY_ROW_HEIGHT);
	}


    private record CardContextAction(CardContextActionType type, String label, boolean enabled) {
    }

    /**
     * Sixteen pixels of the viewport are reserved as padding, and at least 1 px always stays
     * visible. The result is never negative.
     */
    private double adminHistoryMaxScroll(int rows, int viewportHeight) {
        int contentHeight = adminHistoryContentHeight(rows);
        int visibleHeight = Math.max(1, viewportHeight - 16);
        return Math.max(0, contentHeight - visibleHeight);
    }

    private int adminHistoryListX(int contentX, int contentWidth) {
        return contentX + 24 + adminHistoryControlWidth(contentWidth) + 8;
    }

    private int adminHistoryListWidth(int contentX, int contentWidth) {
        int listRight = contentX + contentWidth - 24;
        // The list keeps at least 196 px even when that pushes it past the right margin.
        return Math.max(196, listRight - adminHistoryListX(contentX, contentWidth));
    }

    private PaneBounds adminHistoryControlBounds(int contentX, int contentY, int contentWidth, int contentHeight) {
        return new PaneBounds(
                contentX + 24,
                contentY + 48,
                adminHistoryControlWidth(contentWidth),
                adminHistoryViewportHeight(contentHeight)
        );
    }

    private PaneBounds adminHistoryListBounds(int contentX, int contentY, int contentWidth, int contentHeight) {
        PaneBounds controls = adminHistoryControlBounds(contentX, contentY, contentWidth, contentHeight);
        int listX = controls.x() + controls.width() + 8;
        int listRight = contentX + contentWidth - 24;
        return new PaneBounds(listX, controls.y(), Math.max(196, listRight - listX), adminHistoryViewportHeight(contentHeight));
    }

    private PaneBounds adminBankMenuBounds(int contentX, int contentY, int contentWidth, int contentHeight) {
        int width = 130;
        // The height is clamped to 80..160. For example, contentHeight 200 gives 140, and
        // contentHeight 100 gives 80.
        int height = Math.max(80, Math.min(contentHeight - 60, 160));
        return new PaneBounds(contentX + 16, contentY + 40, width, height);
    }

    private PaneBounds adminBankContentBounds(int contentX, int contentY, int contentWidth, int contentHeight) {
        PaneBounds menu = adminBankMenuBounds(contentX, contentY, contentWidth, contentHeight);
        int left = menu.x() + menu.width() + 12;
        int right = contentX + contentWidth - 16;
        // The content keeps at least 200 px width even if it then extends past the right edge.
        return new PaneBounds(left, menu.y(), Math.max(200, right - left), menu.height());
    }

    private ScrollbarMetrics scrollbarMetrics(PaneBounds bounds, int viewportHeight, int contentHeight, double scroll) {
        int trackX = bounds.x() + 6;
        int trackY = bounds.y() + 10;
        int trackHeight = Math.max(24, bounds.height() - 20);
        boolean active = contentHeight > viewportHeight;
        if (!active) {
            return new ScrollbarMetrics(trackX, trackY, trackHeight, trackY, trackHeight, 0, false);
        }
        // The thumb is proportional to the visible share of the content, with a minimum of 18 px.
        // For example, track 100, viewport 50, content 200 gives thumb 25, range 75 and maxScroll
        // 150. A scroll of 75 puts thumbY at trackY + 38, since 37.5 rounds up.
        int thumbHeight = Math.max(18, (int) Math.floor(trackHeight * ((double) viewportHeight / Math.max(viewportHeight, contentHeight))));
        int thumbRange = Math.max(1, trackHeight - thumbHeight);
        // The 1.0 floor keeps the division defined.
        double maxScroll = Math.max(1.0, contentHeight - viewportHeight);
        int thumbY = trackY + (int) Math.round((scroll / maxScroll) * thumbRange);
        return new ScrollbarMetrics(trackX, trackY, trackHeight, thumbY, thumbHeight, thumbRange, true);
    }

    private ScrollbarMetrics cardsHistoryScrollbarMetrics(PaneBounds historyBounds, int viewportHeight, int contentHeight, double scroll) {
        // This uses the same math as scrollbarMetrics, but the track sits 6 px inside the right
        // edge of the pane instead of the left.
        int trackX = historyBounds.x() + historyBounds.width() - 6;
        int trackY = historyBounds.y() + 10;
        int trackHeight = Math.max(24, historyBounds.height() - 20);
        boolean active = contentHeight > viewportHeight;
        if (!active) {
            return new ScrollbarMetrics(trackX, trackY, trackHeight, trackY, trackHeight, 0, false);
        }
        int thumbHeight = Math.max(18, (int) Math.floor(trackHeight * ((double) viewportHeight / Math.max(viewportHeight, contentHeight))));
        int thumbRange = Math.max(1, trackHeight - thumbHeight);
        double maxScroll = Math.max(1.0, contentHeight - viewportHeight);
        int thumbY = trackY + (int) Math.round((scroll / maxScroll) * thumbRange);
        return new ScrollbarMetrics(trackX, trackY, trackHeight, thumbY, thumbHeight, thumbRange, true);
    }

    private boolean pointInScrollbar(double mouseX, double mouseY, ScrollbarMetrics metrics) {
        // The hit area is wider than the drawn track: 4 px to its left and 11 px across. The thumb
        // area is 7 px wide.
        return metrics.active() && pointInRect(mouseX, mouseY, metrics.trackX() - 4, metrics.trackY(), SCROLLBAR_HOT_WIDTH, metrics.trackHeight());
    }

    private boolean pointInScrollbarThumb(double mouseX, double mouseY, ScrollbarMetrics metrics) {
        return metrics.active() && pointInRect(mouseX, mouseY, metrics.trackX() - 2, metrics.thumbY(), 7, metrics.thumbHeight());
    }

    private double currentX() {
        return minecraft != null && minecraft.player != null ? minecraft.player.getX() : 0.0D;
    }

    private double currentY() {
        return minecraft != null && minecraft.player != null ? minecraft.player.getY() : 0.0D;
    }

    private double currentZ() {
        return minecraft != null && minecraft.player != null ? minecraft.player.getZ() : 0.0D;
    }

    private String currentDimensionKey() {
        if (minecraft == null || minecraft.player == null) {
            return "overworld";
        }

        String dim = minecraft.player.level().dimension().toString().toLowerCase(Locale.ROOT);
        // Nether is tested before end. Any other key containing "end" maps to the_end. Everything
        // else, including the no-player case, falls back to overworld.
        if (dim.contains("the_nether") || dim.contains("nether")) {
            return "the_nether";
        }
        if (dim.contains("the_end") || dim.contains("end")) {
            return "the_end";
        }
        return "overworld";
    }

    private boolean hasAtmData() {
        if (atmData == null || atmData.entrySet().isEmpty()) {
            return false;
        }
        String atmName = BankJson.string(atmData, "name", "");
        int atmX = BankJson.intValue(atmData, "x", 0);
        int atmY = BankJson.intValue(atmData, "y", 0);
        int atmZ = BankJson.intValue(atmData, "z", 0);
        // A blank name or an ATM at exactly 0,0,0 both count as no ATM data.
        return !atmName.isBlank() && (atmX != 0 || atmY != 0 || atmZ != 0);
    }

    private Component connectingText() {
        if (connectionDisplayState == ConnectionDisplayState.LICENSE_REQUIRED) {
            return Component.translatable("screen.carmona.bank.license_required");
        }
        // The dot count cycles every 450 ms through 0 to 3 dots, one full cycle per 1800 ms. For
        // example, 1000 ms elapsed gives 1000 / 450 = 2, which shows "..".
        int dots = (int) ((System.currentTimeMillis() - connectAnimationStartedAt) / 450L % 4L);
        String suffix = switch (dots) {
            case 1 -> ".";
            case 2 -> "..";
            case 3 -> "...";
            default -> "";
        };
        String key = connectionDisplayState == ConnectionDisplayState.WAITING_NETWORK
                ? "screen.carmona.bank.waiting_network"
                : "screen.carmona.bank.connecting";
        return Component.translatable(key, suffix);
    }

    private void markConnected() {
        // The fade starts only on the transition from disconnected, so repeated calls do not
        // restart it.
        if (!apiConnected) {
            logoFadeStartedAt = System.currentTimeMillis();
        }
        connectionDisplayState = ConnectionDisplayState.CONNECTED;
        apiConnected = true;
        rememberConnectionState(true, ConnectionDisplayState.CONNECTED);
    }

    private void setStatus(Component text, int color) {
        status = text;
        statusColor = color;
        statusStartedAt = System.currentTimeMillis();
    }

    private void setResultStatus(BankApiResult result) {
        if (result == null) {
            // A null result is shown as the generic error CB-999.
            setStatus(Component.literal(BankErrorText.formatGenericError("CB-999")), STATUS_ERROR);
            return;
        }
        if (result.isSuccess()) {
            setStatus(localizedComponent("Готово!", "Done!"), STATUS_OK);
            return;
        }
        String message = sanitizeFriendlyMessage(result.summarize());
        if (message == null || message.isBlank()) {
            message = localizedText("Произошла ошибка. Попробуйте позже.", "An error occurred. Please try again later.");
        }
        setStatus(Component.literal(message), STATUS_ERROR);
    }

    // Maps raw server error text to a short user-facing message.
    private String sanitizeFriendlyMessage(String raw) {
        if (raw == null) {
            return null;
        }
        String low = raw.toLowerCase(Locale.ROOT);
        if (low.contains("not registered") || low.contains("не зарегистрирован")) {
            return "Игрок еще не пользуется Кармона";
        }
        if (low.contains("not found") || low.contains("404")) {
            return "Пользователь не найден.";
        }
        if (low.contains("insufficient") || low.contains("недостаточно")) {
            return "Недостаточно средств.";
        }
        if (low.contains("blocked") || low.contains("заблокирован")) {
            return "Аккаунт заблокирован.";
        }
        if (low.contains("self") || low.contains("same user")) {
            return "Нельзя переводить самому себе.";
        }
        if (low.contains("limit") || low.contains("лимит")) {
            return "Достигнут лимит. Удалите старую карту.";
        }
        if (low.contains("card name required")) {
            return "Введите название карты.";
        }
        if (low.contains("invalid")) {
            return "Проверьте введённые данные.";
        }
        if (low.contains("system error") || low.contains("500")) {
            return "Ошибка сервера. Попробуйте позже.";
        }
        return raw;
    }

    /**
     * WAITING_NETWORK reports an internet error, CB-001. Any other state reports a server error,
     * CB-002.
     */
    private void setConnectionErrorStatus(ConnectionDisplayState state) {
        String message = state == ConnectionDisplayState.WAITING_NETWORK
                ? BankErrorText.formatInternetError("CB-001")
                : BankErrorText.formatServerError("CB-002");
        setStatus(Component.literal(message), STATUS_ERROR);
    }

    private void restoreCachedConnectionState() {
        // A stale or never-filled cache sets the next probe time to 0, which is already in the
        // past.
        if (!connectionCacheFresh()) {
            nextConnectionProbeAt = 0L;
            return;
        }
        apiConnected = sharedApiConnected;
        connectionDisplayState = sharedApiConnected ? ConnectionDisplayState.CONNECTED : sharedConnectionDisplayState;
        // The next probe is due 60 s after the last shared check, not 60 s after this screen
        // opened.
        nextConnectionProbeAt = sharedConnectionCheckedAt + CONNECTION_PING_INTERVAL_MS;
        if (apiConnected) {
            // A cached connection restarts the logo fade on each reopen.
            logoFadeStartedAt = System.currentTimeMillis();
        }
    }

    private void rememberConnectionState(boolean connected, ConnectionDisplayState state) {
        sharedApiConnected = connected;
        sharedConnectionDisplayState = connected ? ConnectionDisplayState.CONNECTED : state;
        sharedConnectionCheckedAt = System.currentTimeMillis();
        nextConnectionProbeAt = sharedConnectionCheckedAt + CONNECTION_PING_INTERVAL_MS;
    }

    private boolean connectionCacheFresh() {
        // A checkedAt of 0 means no check has happened yet.
        return sharedConnectionCheckedAt > 0L
                && System.currentTimeMillis() < sharedConnectionCheckedAt + CONNECTION_PING_INTERVAL_MS;
    }

    private float logoFadeProgress() {
        // Progress is 0 before any connection and 1 when connected without a fade start. Otherwise
        // it rises linearly over 420 ms, so 210 ms gives 0.5.
        if (!apiConnected && logoFadeStartedAt < 0L) {
            return 0.0F;
        }
        if (logoFadeStartedAt < 0L) {
            return 1.0F;
        }
        return Math.min(1.0F, (System.currentTimeMillis() - logoFadeStartedAt) / 420.0F);
    }

    private boolean shouldShowApiError(Throwable error) {
        // An error is shown only when its unwrapped message has visible text.
        String message = BankErrorText.unwrapMessage(error).trim();
        return !message.isBlank();
    }

    private long balanceMultiplier() {
        return 1L;
    }

    /**
     * The fill is drawn first so the 1 px border lines land on top of its edges.
     */
    private void drawPanel(GuiGraphicsExtractor guiGraphics, int x, int y, int width, int height, int fill, int border) {
        guiGraphics.fill(x, y, x + width, y + height, fill);
        guiGraphics.fill(x, y, x + width, y + 1, border);
        guiGraphics.fill(x, y + height - 1, x + width, y + height, border);
        guiGraphics.fill(x, y, x + 1, y + height, border);
        guiGraphics.fill(x + width - 1, y, x + width, y + height, border);
    }

    private void drawRightToggleLabel(GuiGraphicsExtractor guiGraphics, int x, int y, boolean enabled, Component label) {
        drawTinyToggle(guiGraphics, x, y, enabled, false, false);
        guiGraphics.text(font, label, x + RIGHT_TOGGLE_SIZE + 8, y + 5, TEXT_MUTED, false);
    }

    private void drawTinyToggle(GuiGraphicsExtractor guiGraphics, int x, int y, boolean enabled, boolean locked, boolean warning) {
        int fill = locked ? -14998477 : -14405049;
        int border = locked && warning ? STATUS_WARN : PANEL_BORDER;
        drawPanel(guiGraphics, x, y, RIGHT_TOGGLE_SIZE, RIGHT_TOGGLE_SIZE, fill, border);
        // A locked toggle shows the X even when it is not enabled.
        if (enabled || locked) {
            int color = locked ? STATUS_WARN : TEXT_PRIMARY;
            guiGraphics.text(font, Component.literal("X"), x + 5, y + 4, color, false);
        }
    }

    private void drawCardContextMenu(GuiGraphicsExtractor guiGraphics, Layout layout) {
        MenuBounds bounds = cardContextMenuBounds(layout);
        List<CardContextAction> actions = cardContextActions();
        drawPanel(guiGraphics, bounds.x(), bounds.y(), bounds.width(), bounds.height(), -267181768, PANEL_BORDER);
        for (int i = 0; i < actions.size(); i++) {
            int y = bounds.y() + 8 + i * 20;
            CardContextAction action = actions.get(i);
            int color = action.enabled() ? TEXT_PRIMARY : TEXT_MUTED;
            guiGraphics.text(font, Component.literal(trimText(action.label(), bounds.width() - 20)), bounds.x() + 10, y, color, false);
            if (i < actions.size() - 1) {
                guiGraphics.fill(bounds.x() + 8, y + 12, bounds.x() + bounds.width() - 8, y + 13, 574324953);
            }
        }
    }

    private void drawAdminUserContextMenu(GuiGraphicsExtractor guiGraphics, Layout layout) {
        MenuBounds bounds = adminUserMenuBounds(layout);
        drawPanel(guiGraphics, bounds.x(), bounds.y(), bounds.width(), bounds.height(), -267181768, PANEL_BORDER);
        String[] labels = {
                "screen.carmona.bank.admin.add",
                "screen.carmona.bank.admin.remove",
                "screen.carmona.bank.admin.block",
                "screen.carmona.bank.admin.unblock"
        };
        for (int index = 0; index < labels.length; index++) {
            int y = bounds.y() + 8 + index * 20;
            // The case order must match the order of the labels array.
            boolean enabled = switch (index) {
                case 0 -> adminUserMenuCanGrant;
                case 1 -> adminUserMenuCanRevoke;
                case 2 -> adminUserMenuCanBlock;
                case 3 -> adminUserMenuCanUnblock;
                default -> true;
            };
            int color = enabled ? TEXT_PRIMARY : TEXT_MUTED;
            guiGraphics.text(font, Component.translatable(labels[index]), bounds.x() + 10, y, color, false);
            if (index < labels.length - 1) {
                guiGraphics.fill(bounds.x() + 8, y + 12, bounds.x() + bounds.width() - 8, y + 13, 574324953);
            }
        }
    }

    private boolean handleAdminUserMenuClick(double mouseX, double mouseY, int button) {
        MenuBounds bounds = adminUserMenuBounds(layout());
        // The right and bottom edges count as inside. Non-left clicks inside the menu are consumed
        // but do nothing and leave it open.
        if (mouseX < bounds.x() || mouseX > bounds.x() + bounds.width() || mouseY < bounds.y() || mouseY > bounds.y() + bounds.height()) {
            return false;
        }
        if (button != 0) {
            return true;
        }
        // Rows are 20 px tall and start 8 px below the top. For example, mouseY = top + 50 gives
        // 42 / 20 = 2, which is block. Clicks in the 8 px top padding give row -1 and do nothing.
        int index = (int) Math.floor((mouseY - bounds.y() - 8.0) / 20.0);
        if (index < 0 || index > 3) {
            return true;
        }
        // The nick is pushed into the box and into selectedAdminNick before the action runs. A
        // blank menu nick leaves the box as it is but still overwrites selectedAdminNick.
        if (adminNickBox != null && !adminUserMenuNick.isBlank()) {
            adminNickBox.setValue(adminUserMenuNick);
        }
        selectedAdminNick = adminUserMenuNick;
        switch (index) {
            case 0 -> {
                if (adminUserMenuCanGrant) {
                    changeAdmin(true);
                }
            }
            case 1 -> {
                if (adminUserMenuCanRevoke) {
                    changeAdmin(false);
                }
            }
            case 2 -> {
                if (adminUserMenuCanBlock) {
                    setBlocked(true);
                }
            }
            case 3 -> {
                if (adminUserMenuCanUnblock) {
                    setBlocked(false);
                }
            }
            default -> {
            }
        }
        // Any left click on a row closes the menu, even when that row's action is disabled.
        adminUserMenuOpen = false;
        return true;
    }


    private enum CardContextActionType {
        SELECT_OR_CLEAR,
        SET_DEFAULT,
        CLOSE,
        CREATE,
        OPEN_ACCOUNT,
        RENAME_MERCHANT,
        WITHDRAW_DIAMONDS,
        TRANSFER_TO_PERSONAL
    }


    /**
     * Returns false for clicks outside the menu so they reach the widgets underneath. Any click
     * inside the menu is consumed, even a non-left button, a padding row or a disabled action, and
     * only a completed action closes the menu.
     */
    private boolean handleCardContextMenuClick(double mouseX, double mouseY, int button) {
        Layout layout = layout();
        MenuBounds menu = cardContextMenuBounds(layout);
        if (mouseX < menu.x() || mouseX > menu.x() + menu.width() || mouseY < menu.y() || mouseY > menu.y() + menu.height()) {
            return false;
        }
        if (button != 0) {
            return true;
        }
        List<CardContextAction> actions = cardContextActions();
        // Rows are 20 px high below an 8 px top padding.
        int index = (int) Math.floor((mouseY - menu.y() - 8) / 20);
        if (index < 0 || index >= actions.size()) {
            return true;
        }
        // The row index maps straight into cardContextActions(), so that list must be built the
        // same way here as when the menu was drawn.
        CardContextAction action = actions.get(index);
        if (!action.enabled()) {
            return true;
        }
        int target = cardContextMenuIndex;
        // Read before any branch assigns selectedCardIndex, so SELECT_OR_CLEAR toggles: picking
        // the already selected card sets the index to -1.
        boolean cleared = selectedCardIndex == target;
        switch (action.type()) {
            case SELECT_OR_CLEAR -> {
                selectedCardIndex = target;
                selectedCardIndex = cleared ? -1 : target;
                showAllCardTransactions = selectedCardIndex < 0;
                loadSelectedCardTransactions();
            }
            case SET_DEFAULT -> {
                selectedCardIndex = target;
                setCurrentCardDefault();
            }
            case CLOSE -> {
                selectedCardIndex = target;
                requestCloseCurrentCard();
            }
            // Create and open-account act on an empty area, so they leave the selection unchanged.
            case CREATE -> requestCreateCard();
            case OPEN_ACCOUNT -> requestCreateMerchantAccount();
            case RENAME_MERCHANT -> {
                selectedCardIndex = target;
                renameMerchant();
            }
            case WITHDRAW_DIAMONDS -> {
                selectedCardIndex = target;
                openWithdrawDiamondsDialog();
            }
            case TRANSFER_TO_PERSONAL -> {
                selectedCardIndex = target;
                openTransferToPersonalDialog();
            }
        }
        cardContextMenuOpen = false;
        cardContextArea = CardContextArea.NONE;
        return true;
    }


    /**
     * The button check comes before the bounds check, so a non-left click is swallowed even
     * outside the dialog while it is open.
     */
    private boolean handleCardCloseDialogClick(double mouseX, double mouseY, int button) {
        if (button != 0) {
            return true;
        }
        Layout layout = layout();
        ModalBounds dialog = cardCloseDialogBounds(layout);
        if (mouseX < dialog.x() || mouseX > dialog.x() + dialog.width() || mouseY < dialog.y() || mouseY > dialog.y() + dialog.height()) {
            return false;
        }
        // Target rows are tested first. A click on a row only changes the chosen target and does
        // not confirm.
        for (CardCloseTargetHitbox hitbox : cardCloseTargetHitboxes(dialog)) {
            if (pointInRect(mouseX, mouseY, hitbox.x(), hitbox.y(), hitbox.width(), hitbox.height())) {
                cardCloseTargetIndex = hitbox.view().index();
                return true;
            }
        }
        ModalBounds cancel = cardCloseCancelBounds(layout);
        if (pointInRect(mouseX, mouseY, cancel.x(), cancel.y(), cancel.width(), cancel.height())) {
            closeCardCloseDialog();
            return true;
        }
        ModalBounds confirm = cardCloseConfirmBounds(layout);
        if (pointInRect(mouseX, mouseY, confirm.x(), confirm.y(), confirm.width(), confirm.height())) {
            confirmCloseCard();
            return true;
        }
        return true;
    }


    private boolean handleRollbackDialogClick(double mouseX, double mouseY, int button) {
        if (button != 0) {
            return true;
        }
        Layout layout = layout();
        ModalBounds dialog = rollbackDialogBounds(layout);
        if (mouseX < dialog.x() || mouseX > dialog.x() + dialog.width() || mouseY < dialog.y() || mouseY > dialog.y() + dialog.height()) {
            return false;
        }
        // The two checkboxes are 16x16 at fixed offsets 50 and 74 from the dialog top. They must
        // match where the dialog draws them.
        if (pointInRect(mouseX, mouseY, dialog.x() + 16, dialog.y() + 50, RIGHT_TOGGLE_SIZE, RIGHT_TOGGLE_SIZE)) {
            toggleRollbackRestore();
            return true;
        }
        if (pointInRect(mouseX, mouseY, dialog.x() + 16, dialog.y() + 74, RIGHT_TOGGLE_SIZE, RIGHT_TOGGLE_SIZE)) {
            toggleRollbackItems();
            return true;
        }
        ModalBounds cancel = rollbackDialogCancelBounds(layout);
        if (pointInRect(mouseX, mouseY, cancel.x(), cancel.y(), cancel.width(), cancel.height())) {
            closeRollbackDialog();
            return true;
        }
        ModalBounds apply = rollbackDialogApplyBounds(layout);
        if (pointInRect(mouseX, mouseY, apply.x(), apply.y(), apply.width(), apply.height())) {
            rollbackByTextId();
            return true;
        }
        return true;
    }


    /**
     * Rows start 146 px below y and step 13 px. Each hit strip runs from 2 px above the row to 10
     * px below it, so neighbouring strips never overlap. For example, the third right
     * ("view_history") is hit between y+170 and y+182.
     */
    private boolean handleRightsToggleClick(double mouseX, double mouseY, int x, int y, int width) {
        int listX = adminUsersListX(x);
        int listW = adminUsersListWidth();
        int rightsX = listX + listW + 16;
        int rightsW = width - (rightsX - x) - 16;
        int rowY = y + 132 + 14;
        // Array order is row order, so reordering ROLE_KEYS_RIGHTS moves rows on screen and in hit
        // testing together.
        for (String right : ROLE_KEYS_RIGHTS) {
            if (pointInRect(mouseX, mouseY, rightsX, rowY - 2, rightsW, 12)) {
                toggleEditableRight(right);
                return true;
            }
            rowY += 13;
        }
        return false;
    }


    /**
     * Both edges are inclusive, so the tested area is one pixel wider and taller than width and
     * height.
     */
    private boolean pointInRect(double mouseX, double mouseY, int x, int y, int width, int height) {
        return mouseX >= x && mouseX <= x + width && mouseY >= y && mouseY <= y + height;
    }


    /**
     * Lines are 11 px apart. Lines past maxLines are dropped with no ellipsis.
     */
    private void drawWrapped(GuiGraphicsExtractor guiGraphics, Component text, int x, int y, int width, int color, int maxLines) {
        List<FormattedCharSequence> lines = this.font.split(text, width);
        for (int index = 0; index < Math.min(lines.size(), maxLines); index++) {
            guiGraphics.text(this.font, lines.get(index), x, y + index * LINE_HEIGHT, color, false);
        }
    }


    private void drawCentered(GuiGraphicsExtractor guiGraphics, Component text, int centerX, int y, int color) {
        guiGraphics.text(this.font, text, centerX - this.font.width(text) / 2, y, color, false);
    }


    /**
     * Under the scaled pose every coordinate is multiplied by scale, so the position is divided
     * first and the text width stays unscaled. For example, centerX 200, scale 2 and text width 40
     * give drawX 80, which draws from 160 to 240 on screen.
     */
    private void drawBigCentered(GuiGraphicsExtractor guiGraphics, Component text, int centerX, int y, int color, float scale) {
        // The push/pop pair keeps the scale from leaking into later draws.
        guiGraphics.pose().pushMatrix();
        guiGraphics.pose().scale(scale, scale);
        float drawX = (centerX / scale) - (this.font.width(text) / 2.0F);
        float drawY = y / scale;
        guiGraphics.text(this.font, text, Math.round(drawX), Math.round(drawY), color, false);
        guiGraphics.pose().popMatrix();
    }


    private void setVisible(Button widget, boolean visible, boolean active) {
        if (widget == null) {
            return;
        }
        widget.visible = visible;
        widget.active = active;
    }


    private void setVisible(EditBox widget, boolean visible, boolean active) {
        if (widget == null) {
            return;
        }
        widget.visible = visible;
        widget.setEditable(active);
        // A hidden or read-only box can still give up focus, so it cannot keep catching
        // keystrokes.
        widget.setCanLoseFocus(true);
    }


    private int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }


    private double clampDouble(double value, double min, double max) {
        return Math.max(min, Math.min(max, value));
    }


    private String blankToNull(String value) {
        // Whitespace-only input counts as empty.
        return value == null || value.isBlank() ? null : value;
    }


    private Component toggleBox(boolean enabled) {
        return Component.literal(enabled ? "X" : "");
    }


    private ModalBounds rollbackDialogBounds(Layout layout) {
        int width = 332;
        // The dialog grows by 34 px when items are taken. Cancel and apply are placed from the
        // bottom edge, so they move with it.
        int height = rollbackTakeItems ? 162 : 128;
        int x = layout.left + (layout.width - width) / 2;
        int y = layout.top + (layout.height - height) / 2;
        return new ModalBounds(x, y, width, height);
    }


    private ModalBounds rollbackDialogCancelBounds(Layout layout) {
        ModalBounds dialog = rollbackDialogBounds(layout);
        return new ModalBounds(dialog.x() + 16, dialog.y() + dialog.height() - 32, 116, 20);
    }


    private ModalBounds rollbackDialogApplyBounds(Layout layout) {
        ModalBounds dialog = rollbackDialogBounds(layout);
        // The 132 offset is the 116 px button plus a 16 px margin, which mirrors cancel on the
        // left.
        return new ModalBounds(dialog.x() + dialog.width() - 132, dialog.y() + dialog.height() - 32, 116, 20);
    }


    private MenuBounds adminUserMenuBounds(Layout layout) {
        int width = 120;
        int height = 88;
        // The min clamps run before the max clamps, so on a layout too small for the menu the
        // top-left 10 px margin wins.
        int x = Math.min(adminUserMenuX, layout.left + layout.width - width - 10);
        int y = Math.min(adminUserMenuY, layout.top + layout.height - height - 10);
        x = Math.max(layout.left + 10, x);
        y = Math.max(layout.top + 10, y);
        return new MenuBounds(x, y, width, height);
    }


    private MenuBounds cardContextMenuBounds(Layout layout) {
        List<CardContextAction> actions = cardContextActions();
        int width = 198;
        // The height is 8 px padding above and below plus 20 px per row, with 28 as the minimum
        // when there are no actions. For example, 4 actions give 96.
        int height = Math.max(28, 16 + actions.size() * 20);
        int x = Math.min(cardContextMenuX, layout.left + layout.width - width - 10);
        int y = Math.min(cardContextMenuY, layout.top + layout.height - height - 10);
        x = Math.max(layout.left + 10, x);
        y = Math.max(layout.top + 10, y);
        return new MenuBounds(x, y, width, height);
    }


    /**
     * Returns null when the menu was opened on an empty area (index -1) or the index is outside
     * the loaded cards.
     */
    private JsonObject contextMenuCard() {
        JsonArray cards = items(cardsData);
        if (cardContextMenuIndex >= 0 && cardContextMenuIndex < cards.size()) {
            return cards.get(cardContextMenuIndex).getAsJsonObject();
        }
        return null;
    }


    /**
     * Entry order defines row order for both drawing and clicking.
     */
    private List<CardContextAction> cardContextActions() {
        List<CardContextAction> actions = new ArrayList<>();
        JsonObject card = contextMenuCard();
        boolean merchant = isMerchantAccount(card);
        if (card != null) {
            actions.add(new CardContextAction(
                    CardContextActionType.SELECT_OR_CLEAR,
                    selectedCardIndex == cardContextMenuIndex
                            ? Component.translatable("screen.carmona.bank.cards.menu.clear").getString()
                            : Component.translatable("screen.carmona.bank.cards.menu.select").getString(),
                    true
            ));
        }
        if (card != null && !merchant) {
            // Set-default is disabled only when the card is both the default card and the transfer
            // default.
            boolean active = isDefaultCard(card) && isTransferDefaultCard(card);
            actions.add(new CardContextAction(
                    CardContextActionType.WITHDRAW_DIAMONDS,
                    localizedText("Вывести алмазы", "Withdraw diamonds"),
                    true
            ));
            actions.add(new CardContextAction(
                    CardContextActionType.SET_DEFAULT,
                    active ? Component.translatable("screen.carmona.bank.cards.default_current").getString()
                    : Component.translatable("screen.carmona.bank.cards.set_default").getString(),
                    !active
            ));
            actions.add(new CardContextAction(
                    CardContextActionType.CLOSE,
                    Component.translatable("screen.carmona.bank.cards.close.action").getString(),
                    true
            ));
        }
        if (card != null && merchant) {
            actions.add(new CardContextAction(
                    CardContextActionType.TRANSFER_TO_PERSONAL,
                    localizedText("Перевести на личную карту", "Move to personal card"),
                    true
            ));
            actions.add(new CardContextAction(
                    CardContextActionType.RENAME_MERCHANT,
                    localizedText("Переименовать магазин", "Rename shop"),
                    true
            ));
            actions.add(new CardContextAction(
                    CardContextActionType.CLOSE,
                    Component.translatable("screen.carmona.bank.cards.close.action").getString(),
                    true
            ));
        }
        if (card == null && cardContextArea == CardContextArea.PERSONAL_EMPTY) {
            actions.add(new CardContextAction(
                    CardContextActionType.CREATE,
                    Component.translatable(canCreatePersonalCard() ? "screen.carmona.bank.cards.create" : "screen.carmona.bank.cards.create.disabled").getString(),
                    canCreatePersonalCard()
            ));
        }
        if (card == null && cardContextArea == CardContextArea.MERCHANT_EMPTY) {
            actions.add(new CardContextAction(
                    CardContextActionType.OPEN_ACCOUNT,
                    Component.translatable("screen.carmona.bank.cards.open_account").getString(),
                    true
            ));
        }
        return actions;
    }


    private ModalBounds lifeDialogBounds(Layout layout) {
        int width = 344;
        int height = 236;
        int x = layout.left + (layout.width - width) / 2;
        int y = layout.top + (layout.height - height) / 2;
        return new ModalBounds(x, y, width, height);
    }


    private ModalBounds cardCloseDialogBounds(Layout layout) {
        JsonObject source = cardByIndex(cardCloseSourceIndex);
        Double balance = source == null ? null : cardBalanceValue(source);
        boolean needsTarget = balance == null || balance > 0.0D;
        // A target is needed when the balance is unknown or positive. At least one slot is
        // reserved even with no candidates. For example, 2 targets give a height of 178 + 76 =
        // 254, capped at the layout height minus 20.
        int targetCount = needsTarget ? Math.max(1, closeCardTargets(cardCloseSourceIndex).size()) : 0;
        // The width follows the layout minus 20 px and is kept between 276 and 388.
        int width = Math.min(388, Math.max(276, layout.width - 20));
        int height = Math.min(layout.height - 20, needsTarget ? 178 + targetCount * 38 : 188);
        int x = layout.left + (layout.width - width) / 2;
        int y = layout.top + (layout.height - height) / 2;
        return new ModalBounds(x, y, width, height);
    }


    private ModalBounds cardCloseCancelBounds(Layout layout) {
        ModalBounds dialog = cardCloseDialogBounds(layout);
        return new ModalBounds(dialog.x() + 16, dialog.y() + dialog.height() - 32, 116, 20);
    }


    private ModalBounds cardCloseConfirmBounds(Layout layout) {
        ModalBounds dialog = cardCloseDialogBounds(layout);
        return new ModalBounds(dialog.x() + dialog.width() - 132, dialog.y() + dialog.height() - 32, 116, 20);
    }


    private List<CardCloseTargetHitbox> cardCloseTargetHitboxes(ModalBounds dialog) {
        List<CardCloseTargetHitbox> hitboxes = new ArrayList<>();
        // Rows are 34 px high on a 38 px pitch starting 98 px down. This matches the 38 px per
        // target added in cardCloseDialogBounds.
        int rowY = dialog.y() + 98;
        for (CardSlotView view : closeCardTargets(cardCloseSourceIndex)) {
            hitboxes.add(new CardCloseTargetHitbox(dialog.x() + 16, rowY, dialog.width() - 32, 34, view));
            rowY += 38;
        }
        return hitboxes;
    }


    private ModalBounds transactionDialogBounds(Layout layout) {
        int width = 344;
        int height = 236;
        int x = layout.left + (layout.width - width) / 2;
        int y = layout.top + (layout.height - height) / 2;
        return new ModalBounds(x, y, width, height);
    }


    /**
     * The backdrop is drawn in UI units, so the screen size is divided by the scale to cover the
     * whole screen. The 0.0001 floor prevents division by zero. For example, a width of 300 at
     * scale 0.5 gives 600.
     */
    private int uiCanvasWidth() {
        return (int) Math.ceil(this.width / Math.max(0.0001D, viewport().scale()));
    }


    private int uiCanvasHeight() {
        return (int) Math.ceil(this.height / Math.max(0.0001D, viewport().scale()));
    }


    private void drawModalBackdrop(GuiGraphicsExtractor guiGraphics) {
        guiGraphics.fill(0, 0, uiCanvasWidth(), uiCanvasHeight(), 0xF409111F);
    }


    private Layout layout() {
        UiViewport viewport = viewport();
        int width = viewport.width();
        int height = viewport.height();
        int left = (int) Math.round(viewport.left());
        int top = (int) Math.round(viewport.top());
        // A 760 px wide layout gives a 170 px sidebar and a 26 px gap, so contentX is left+196 and
        // contentW is 552 after the 12 px right margin.
        int sidebar = clamp(width / 4, 104, 170);
        int gap = width < 420 ? 12 : width < 620 ? 18 : 26;
        int contentX = left + sidebar + gap;
        int contentW = width - sidebar - gap - 12;
        return new Layout(left, top, width, height, sidebar, contentX, contentW);
    }


    private UiViewport viewport() {
        // An 8 px margin is kept around the screen. The 240x180 floor means a very small screen
        // still gets a positive scale.
        double scaleLimitWidth = Math.max(240.0D, this.width - 8.0D);
        double scaleLimitHeight = Math.max(180.0D, this.height - 8.0D);
        // Scale stays at 1 whenever at least 420x252 is usable. The layout then uses the real
        // size, centred with 4 px margins.
        if (scaleLimitWidth >= RESPONSIVE_UI_MIN_WIDTH && scaleLimitHeight >= RESPONSIVE_UI_MIN_HEIGHT) {
            return new UiViewport(1.0D, (this.width - scaleLimitWidth) / 2.0D, (this.height - scaleLimitHeight) / 2.0D, (int) Math.floor(scaleLimitWidth), (int) Math.floor(scaleLimitHeight));
        }

        // Small screens: scale a fixed 760x420 canvas down to fit.
        double scale = Math.min(1.0D, Math.min(scaleLimitWidth / DESIGN_LAYOUT_WIDTH, scaleLimitHeight / DESIGN_LAYOUT_HEIGHT));
        double scaledWidth = DESIGN_LAYOUT_WIDTH * scale;
        double scaledHeight = DESIGN_LAYOUT_HEIGHT * scale;
        // left and top are divided by the scale so they are in UI units like the rest of the
        // layout. For example, a 400x240 screen gives limits of 392x232 and a scale of about
        // 0.516, so left is 4 px on screen but about 7.8 UI units.
        double left = (this.width - scaledWidth) / 2.0D / scale;
        double top = (this.height - scaledHeight) / 2.0D / scale;
        return new UiViewport(scale, left, top, DESIGN_LAYOUT_WIDTH, DESIGN_LAYOUT_HEIGHT);
    }


    /**
     * Only the scale is removed. The viewport offset is already part of the layout coordinates.
     */
    private double toUiX(double mouseX) {
        return mouseX / viewport().scale();
    }


    private double toUiY(double mouseY) {
        return mouseY / viewport().scale();
    }


    private double toUiDelta(double delta) {
        return delta / viewport().scale();
    }


    private MouseButtonEvent toUiEvent(MouseButtonEvent event) {
        double scale = viewport().scale();
        // Near scale 1 the original event is reused and no copy is made.
        if (Math.abs(scale - 1.0D) < 0.0001D) {
            return event;
        }
        return new MouseButtonEvent(event.x() / scale, event.y() / scale, event.buttonInfo());
    }


    /**
     * Converts UI coordinates back to screen pixels. Rounding outward with floor and ceil keeps
     * partial edge pixels inside the clip.
     */
    private void enableUiScissor(GuiGraphicsExtractor guiGraphics, int x0, int y0, int x1, int y1) {
        double scale = viewport().scale();
        int left = (int) Math.floor(x0 * scale);
        int top = (int) Math.floor(y0 * scale);
        int right = (int) Math.ceil(x1 * scale);
        int bottom = (int) Math.ceil(y1 * scale);
        guiGraphics.enableScissor(left, top, right, bottom);
    }

    private String shopBarrelKey = "";

	// ── Shop / purchase state ─────────────────────────────────────────────

	/** Resolves the item stack shown for a shop item, by barrel material first and display name second. */
	private ItemStack resolveShopItemStack(String name) {
		// Prefer the barrel's stored material.
		if (this.shopBarrelMaterial != null && !this.shopBarrelMaterial.isBlank()) {
			try {
				Identifier id = Identifier.tryParse(this.shopBarrelMaterial);
				if (id != null) {
					var ref = BuiltInRegistries.ITEM.get(id);
					if (ref.isPresent()) {
						Item it = ref.get().value();
						// Air would give an empty stack, so it falls through to the name lookup
						// instead.
						if (it != Items.AIR) {
							return new ItemStack(it);
						}
					}
				}
			} catch (Throwable ignored) {}
		}

		// Fallback: resolve by display name from the item registry.
		if (name == null || name.isBlank()) return ItemStack.EMPTY;
		String wanted = name.trim();
		try {
			// This is a linear scan of the whole item registry that compares the client-side
			// display name, ignoring case; the first match wins.
			return BuiltInRegistries.ITEM.stream()
					.filter(item -> item.getName(new ItemStack(item)).getString().trim().equalsIgnoreCase(wanted))
					.findFirst()
					.map(ItemStack::new)
					.orElse(ItemStack.EMPTY);
		} catch (Throwable ignored) {
			return ItemStack.EMPTY;
		}
	}


	/**
	 * Open the purchase dialog. The item's stackability is taken from the
	 * registry stack size of the barrel material, falling back to the
	 * item's own stackable flag when the material is unknown.
	 */
	public void openShopPurchase(ShopItem item, int barrelAvailable, String material, String barrelKey) {
		this.shopBarrelMaterial = material;
		this.shopBarrelKey = barrelKey;
		this.shopBarrelAvailable = barrelAvailable;

		// The registry max stack size takes precedence over the item's own flag; an unknown
		// material falls back to 64 or 1.
		int engineMax = this.getStackMaxSizeFor(material, item.stackable);
		boolean engineStackable = engineMax > 1;
		// The item is rebuilt so that its stackable flag matches the registry rather than the
		// caller's value.
		this.shopPurchaseItem = new ShopItem(
				item.name, item.pricePerN, item.amountPerPrice,
				item.shopCode, engineStackable);

		if (!engineStackable) {
			this.shopPurchaseQty = Math.max(1, item.amountPerPrice);
			// Non-stackable items are bought as single units, so the stack count is zero and the
			// whole amount goes in the quantity.
			this.shopPurchaseMultiplier = 0;
		} else {
			// Split the recommended amount into full stacks and a remainder.
			int recommended = Math.max(1, item.amountPerPrice);
			// Split the recommended amount into full stacks plus a remainder, e.g. 100 with a max
			// of 64 gives 1 stack and 36 items, and 128 gives 2 stacks and 0 items.
			this.shopPurchaseMultiplier = recommended / engineMax;
			this.shopPurchaseQty = recommended % engineMax;
			if (this.shopPurchaseMultiplier == 0 && this.shopPurchaseQty == 0) {
				this.shopPurchaseQty = 1;
			}
		}
		// Clear typed input so text from a previously opened dialog does not carry over.
		this.shopPurchaseQtyInput = "";
		this.shopPurchaseStacksInput = "";
		this.shopPurchaseDialogOpen = true;
	}


	/**
	 * Returns the registry max stack size for the given item key, or 64/1
	 * depending on the fallback flag when the key cannot be resolved.
	 */
	private int getStackMaxSizeFor(String itemNameOrKey, boolean serverStackable) {
		if (itemNameOrKey != null && !itemNameOrKey.isBlank()) {
			try {
				Identifier id = Identifier.tryParse(itemNameOrKey);
				if (id != null) {
					var ref = BuiltInRegistries.ITEM.get(id);
					if (ref.isPresent()) {
						ItemStack probe = new ItemStack(ref.get().value());
						// Air produces an empty stack, which is treated as unresolved.
						if (!probe.isEmpty()) {
							int engineMax = probe.getMaxStackSize();
							if (engineMax > 0) {
								return engineMax;
							}
						}
					}
				}
			} catch (Throwable ignored) {}
		}
		// Fallback: obey the flag
		return serverStackable ? 64 : 1;
	}


	/** Updates the barrel availability while the purchase dialog is open. */
	public void updateShopAvailable(int available) {
		// Updates that arrive while no dialog is open are dropped.
		if (this.shopPurchaseDialogOpen && this.shopPurchaseItem != null) {
			this.shopBarrelAvailable = available;
			Carmona.LOGGER.info("[Carmona] Updated available=" + available);
		}
	}


	/**
	 * Applies the server's availability and, when valid, its price/amount/code
	 * to the open purchase dialog's item.
	 */
	public void updateShopAvailable(JsonObject check) {
		if (check == null || !this.shopPurchaseDialogOpen || this.shopPurchaseItem == null) return;

		// 1. Available stock.
		if (check.has("available")) {
			// A malformed value is ignored, and the previous availability stays.
			try { this.shopBarrelAvailable = check.get("available").getAsInt(); } catch (Exception ignored) {}
		}

		// 2. Price, amount, code, server authoritative values.
		double serverPricePerN = BankJson.doubleValue(check, "price_per_n", 0.0);
		int serverAmountPerPrice = BankJson.intValue(check, "amount_per_price", 0);
		String serverShopCode = BankJson.string(check, "shop_code", "");
		// Price, amount and code are applied only together; if any is missing or out of range,
		// such as a code outside 4 to 8 characters, the item stays unchanged.
		if (serverPricePerN > 0 && serverAmountPerPrice > 0
				&& serverShopCode.length() >= 4 && serverShopCode.length() <= 8) {
			// The server check carries no stackable flag, so the registry-derived value set when
			// the dialog opened is kept.
			boolean keepStackable = this.shopPurchaseItem.stackable;
			// Recreate shopPurchaseItem with server price & amount (keep stackable bit)
			this.shopPurchaseItem = new ShopItem(
					this.shopPurchaseItem.name,
					serverPricePerN,
					serverAmountPerPrice,
					serverShopCode,
					keepStackable);
			Carmona.LOGGER.info("[Carmona] Applied server-authoritative price="
					+ serverPricePerN + " amount=" + serverAmountPerPrice + " code=" + serverShopCode);
		}
	}
}
