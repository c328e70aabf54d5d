package com.jalvenix.bank;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

public final class BankScreen extends Screen {
    private enum ConnectionDisplayState {
        CONNECTING_API,
        WAITING_NETWORK,
        LICENSE_REQUIRED,
        CONNECTED
    }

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
    private JsonObject cardsData = new JsonObject();
    private int selectedCardIndex = -1;
    private boolean rollbackTakeItems;
    private boolean cardContextMenuOpen;
    private int cardContextMenuIndex = -1;
    private int cardContextMenuX;
    private int cardContextMenuY;
    private CardContextArea cardContextArea = CardContextArea.NONE;
    private int cardCloseSourceIndex = -1;
    private int cardCloseTargetIndex = -1;
    private int adminUserMenuX;
    private int adminUserMenuY;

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

    private enum CardContextArea {
        NONE,
        PERSONAL_EMPTY,
        MERCHANT_EMPTY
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
        int index = (int) ((mouseY - menu.y() - 8) / 20);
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
        if (pointInRect(mouseX, mouseY, dialog.x() + 16, dialog.y() + 50, 16, 16)) {
            toggleRollbackRestore();
            return true;
        }
        if (pointInRect(mouseX, mouseY, dialog.x() + 16, dialog.y() + 74, 16, 16)) {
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
            guiGraphics.text(this.font, lines.get(index), x, y + index * 11, color, false);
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

    private record UiViewport(double scale, double left, double top, int width, int height) {
    }

    private UiViewport viewport() {
        // An 8 px margin is kept around the screen. The 240x180 floor means a very small screen
        // still gets a positive scale.
        double scaleLimitWidth = Math.max(240.0D, this.width - 8.0D);
        double scaleLimitHeight = Math.max(180.0D, this.height - 8.0D);
        // Scale stays at 1 whenever at least 420x252 is usable. The layout then uses the real
        // size, centred with 4 px margins.
        if (scaleLimitWidth >= 420.0D && scaleLimitHeight >= 252.0D) {
            return new UiViewport(1.0D, (this.width - scaleLimitWidth) / 2.0D, (this.height - scaleLimitHeight) / 2.0D, (int) Math.floor(scaleLimitWidth), (int) Math.floor(scaleLimitHeight));
        }

        // Small screens: scale a fixed 760x420 canvas down to fit.
        double scale = Math.min(1.0D, Math.min(scaleLimitWidth / 760.0D, scaleLimitHeight / 420.0D));
        double scaledWidth = 760.0D * scale;
        double scaledHeight = 420.0D * scale;
        // left and top are divided by the scale so they are in UI units like the rest of the
        // layout. For example, a 400x240 screen gives limits of 392x232 and a scale of about
        // 0.516, so left is 4 px on screen but about 7.8 UI units.
        double left = (this.width - scaledWidth) / 2.0D / scale;
        double top = (this.height - scaledHeight) / 2.0D / scale;
        return new UiViewport(scale, left, top, 760, 420);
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

    private record Layout(int left, int top, int width, int height, int sidebarWidth, int contentX, int contentWidth) {
    }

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

    private record CategorySlice(String key, long value, int color) {
    }

    private record ProbeResult(boolean apiReachable, ConnectionDisplayState state) {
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

    private record CardSlotView(JsonObject card, int index, boolean merchant) {
    }

    private record CardTileHitbox(int x, int y, int width, int height, CardSlotView view) {
    }

    private record TransferFriendHitbox(int x, int y, int width, int height, String nick) {
    }

    private record TransferSuggestionHitbox(int x, int y, int width, int height, JsonObject suggestion) {
    }

    private record CardsHistoryEntry(boolean header, String label, double total, JsonObject tx, int height) {
    }

    private record ModalBounds(int x, int y, int width, int height) {
    }

    private record MenuBounds(int x, int y, int width, int height) {
    }

    private record ScrollbarMetrics(int trackX, int trackY, int trackHeight, int thumbY, int thumbHeight, int thumbRange, boolean active) {
    }

    private record CardContextAction(CardContextActionType type, String label, boolean enabled) {
    }

    private record CardCloseTargetHitbox(int x, int y, int width, int height, CardSlotView view) {
    }

    private int shopPurchaseQty = 1;
    private int shopPurchaseMultiplier = 1;
    private boolean shopPurchaseDialogOpen;
    private int shopBarrelAvailable;
    private String shopBarrelMaterial = "";
    private String shopBarrelKey = "";
    public int shopFrameId = -1;
    private String shopPurchaseQtyInput = "";
    private String shopPurchaseStacksInput = "";
    private boolean shopSliderDragging;
    private int shopPurchaseQtyActiveField = 0;

    private boolean merchantRenameMode;
    private String merchantRenameInput = "";
    private int merchantRenameCardId = -1;

    private boolean withdrawDiamondsMode;
    private final NumericInputBuffer withdrawDiamondsInput = new NumericInputBuffer(true, 10);
    private int withdrawDiamondsCardId = -1;

    private boolean transferToPersonalMode;
    private final NumericInputBuffer transferToPersonalInput = new NumericInputBuffer(true, 10);
    private int transferToPersonalCardId = -1;
}
