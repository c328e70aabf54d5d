package com.jalvenix.bank;
import com.google.gson.JsonObject;
import java.util.List;
import java.util.Locale;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public final class BankScreen extends Screen {
    /**
     * Connection state is static so it is shared by every BankScreen instance, letting a reopened
     * screen reuse a check made within the last 60 s instead of showing the connecting state
     * again.
     */
    private static volatile long sharedConnectionCheckedAt = 0L;
    private static volatile boolean sharedApiConnected = false;
    private static volatile ConnectionDisplayState sharedConnectionDisplayState = ConnectionDisplayState.CONNECTING_API;

    private enum ConnectionDisplayState {
        CONNECTING_API,
        WAITING_NETWORK,
        LICENSE_REQUIRED,
        CONNECTED
    }

    private record Layout(int left, int top, int width, int height, int sidebarWidth, int contentX, int contentWidth) {
    }

    private record PaneBounds(int x, int y, int width, int height) {
    }

    private record MenuBounds(int x, int y, int width, int height) {
    }

    private record ScrollbarMetrics(int trackX, int trackY, int trackHeight, int thumbY, int thumbHeight, int thumbRange, boolean active) {
    }

    private record CardContextAction(CardContextActionType type, String label, boolean enabled) {
    }

    private EditBox adminNickBox;

    private JsonObject atmData = new JsonObject();
    private Component status;
    private int statusColor = -8401921;
    private long statusStartedAt;
  
    private boolean apiConnected;
    private ConnectionDisplayState connectionDisplayState = ConnectionDisplayState.CONNECTING_API;
    private long connectAnimationStartedAt;
    private long logoFadeStartedAt = -1L;
    private long nextConnectionProbeAt;
    private String selectedAdminNick = "";
    private boolean adminUserMenuOpen;
    private String adminUserMenuNick = "";
    private boolean adminUserMenuCanGrant = true;
    private boolean adminUserMenuCanRevoke = true;
    private boolean adminUserMenuCanBlock = true;
    private boolean adminUserMenuCanUnblock = true;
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
        int thumbHeight = Math.max(18, (int) Math.floor((double) trackHeight * ((double) viewportHeight / Math.max(viewportHeight, contentHeight))));
        int thumbRange = Math.max(1, trackHeight - thumbHeight);
        double maxScroll = Math.max(1.0, contentHeight - viewportHeight);
        int thumbY = trackY + (int) Math.round((scroll / maxScroll) * thumbRange);
        return new ScrollbarMetrics(trackX, trackY, trackHeight, thumbY, thumbHeight, thumbRange, true);
    }
    private boolean pointInScrollbar(double mouseX, double mouseY, ScrollbarMetrics metrics) {
        // The hit area is wider than the drawn track: 4 px to its left and 11 px across. The thumb
        // area is 7 px wide.
        return metrics.active() && pointInRect(mouseX, mouseY, metrics.trackX() - 4, metrics.trackY(), 11, metrics.trackHeight());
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
            setStatus(Component.literal(BankErrorText.formatGenericError("CB-999")), -29804);
            return;
        }
        if (result.isSuccess()) {
            setStatus(localizedComponent("Готово!", "Done!"), -8396111);
            return;
        }
        String message = sanitizeFriendlyMessage(result.summarize());
        if (message == null || message.isBlank()) {
            message = localizedText("Произошла ошибка. Попробуйте позже.", "An error occurred. Please try again later.");
        }
        setStatus(Component.literal(message), -29804);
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
        setStatus(Component.literal(message), -29804);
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
        nextConnectionProbeAt = sharedConnectionCheckedAt + 60000L;
        if (apiConnected) {
            // A cached connection restarts the logo fade on each reopen.
            logoFadeStartedAt = System.currentTimeMillis();
        }
    }
    private void rememberConnectionState(boolean connected, ConnectionDisplayState state) {
        sharedApiConnected = connected;
        sharedConnectionDisplayState = connected ? ConnectionDisplayState.CONNECTED : state;
        sharedConnectionCheckedAt = System.currentTimeMillis();
        nextConnectionProbeAt = sharedConnectionCheckedAt + 60000L;
    }
    private boolean connectionCacheFresh() {
        // A checkedAt of 0 means no check has happened yet.
        return sharedConnectionCheckedAt > 0L
                && System.currentTimeMillis() < sharedConnectionCheckedAt + 60000L;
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
        guiGraphics.text(font, label, x + 16 + 8, y + 5, -6637864, false);
    }
    private void drawTinyToggle(GuiGraphicsExtractor guiGraphics, int x, int y, boolean enabled, boolean locked, boolean warning) {
        int fill = locked ? -14998477 : -14405049;
        int border = locked && warning ? -11398 : -13800534;
        drawPanel(guiGraphics, x, y, 16, 16, fill, border);
        // A locked toggle shows the X even when it is not enabled.
        if (enabled || locked) {
            int color = locked ? -11398 : -854017;
            guiGraphics.text(font, Component.literal("X"), x + 5, y + 4, color, false);
        }
    }
    private void drawCardContextMenu(GuiGraphicsExtractor guiGraphics, Layout layout) {
        MenuBounds bounds = cardContextMenuBounds(layout);
        List<CardContextAction> actions = cardContextActions();
        drawPanel(guiGraphics, bounds.x(), bounds.y(), bounds.width(), bounds.height(), -267181768, -13800534);
        for (int i = 0; i < actions.size(); i++) {
            int y = bounds.y() + 8 + i * 20;
            CardContextAction action = actions.get(i);
            int color = action.enabled() ? -854017 : -6637864;
            guiGraphics.text(font, Component.literal(trimText(action.label(), bounds.width() - 20)), bounds.x() + 10, y, color, false);
            if (i < actions.size() - 1) {
                guiGraphics.fill(bounds.x() + 8, y + 12, bounds.x() + bounds.width() - 8, y + 13, 574324953);
            }
        }
    }
    private void drawAdminUserContextMenu(GuiGraphicsExtractor guiGraphics, Layout layout) {
        MenuBounds bounds = adminUserMenuBounds(layout);
        drawPanel(guiGraphics, bounds.x(), bounds.y(), bounds.width(), bounds.height(), -267181768, -13800534);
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
            int color = enabled ? -854017 : -6637864;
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
        // 42 / 20 = 2, which is block. The int cast truncates toward zero, so clicks in the 8 px
        // top padding also give row 0.
        int index = (int) ((mouseY - bounds.y() - 8.0) / 20.0);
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
}
