package com.jalvenix.bank;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public final class BankScreen extends Screen {
    /**
     * The array order is the order in which the rights are listed in the admin panel.
     */
    private static final String[] ROLE_KEYS_RIGHTS = {"admin_panel", "manage_users", "manage_balance", "view_history",
            "rollback_transactions", "manage_abuse", "manage_atms", "manage_server", "manage_roles"};
    private JsonObject atmListData = new JsonObject();
    private boolean atmListLoading;
    private String atmListDeleteCode = "";
    private Component status;
    private int statusColor = -8401921;
    private long statusStartedAt;
    private boolean adminHistoryLoading;
    private int lifeHistoryScroll;
    private int lifeHistoryTargetScroll;
    private int adminHistoryScroll;
    private double adminHistoryTargetScroll;
    private double adminHistoryVisualScroll;
    private int adminUsersScroll;
    private double lifeHistoryVisualScroll;
    private JsonObject lifeTransactionsData = new JsonObject();
    private JsonObject adminRightsData = new JsonObject();
    private JsonObject adminSanctionsData = new JsonObject();
    private JsonObject adminHistoryData = new JsonObject();
    private String adminRightsError;
    private String adminHistoryError;
    private String adminBankError;
    private final List<String> editableRights = new ArrayList<>();
    /**
     * Selected transaction ids, kept in insertion order. A transaction without an id is read as 0.
     */
    private final Set<Integer> selectedHistoryIds = new LinkedHashSet<>();
    private AdminManagementSection adminManagementSection = AdminManagementSection.ADD_ATM;

    private void drawAdminRightsSection(GuiGraphicsExtractor guiGraphics, int x, int y, int width, int height) {
        drawPanel(guiGraphics, x + 16, y + 40, width - 32, height - 72, 0xAA09111F, 0xFF2D6BAA);

        int listX = adminUsersListX(x);
        int listY = adminUsersListY(y);
        int listWidth = adminUsersListWidth();
        int listHeight = adminUsersListHeight(height);
        int rightX = listX + listWidth + 16;
        int rightWidth = width - (rightX - x) - 32;

        drawPanel(guiGraphics, listX, listY, listWidth, listHeight, 0x66081424, 0xFF2D6BAA);
        guiGraphics.text(font, localizedComponent("Пользователи", "Users"), listX + 10, listY + 8, 0xFFF2F7FF, false);
        guiGraphics.text(font,
                localizedComponent("ЛКМ — выбрать · ПКМ — меню", "LMB — select · RMB — menu"),
                listX + 4, listY + listHeight - 12, 0xFF74859A, false);

        if (adminRightsError != null) {
            guiGraphics.text(font, Component.literal(adminRightsError), rightX, y + 66, 0xFFFF8B94, false);
        }

        List<JsonObject> users = adminVisibleUsers();
        if (users.isEmpty()) {
            guiGraphics.text(font, localizedComponent("Список пуст", "List is empty"), listX + 10, listY + 28, 0xFF9AB6D8, false);
        } else {
            // The header takes 24 pixels and rows are 22 high. At least one row is always shown.
            int visibleRows = Math.max(1, (listHeight - 24) / 22);
            int start = clamp(adminUsersScroll, 0, Math.max(0, users.size() - visibleRows));
            // The clamped scroll is written back, so it stays valid after the user list shrinks.
            adminUsersScroll = start;
            for (int i = 0; i < Math.min(visibleRows, users.size() - start); i++) {
                JsonObject user = users.get(start + i);
                String nick = BankJson.string(user, "nick", "?");
                String userRole = BankJson.string(user, "role", "user");
                int rowY = listY + 24 + i * 22;
                // Nicknames are matched case-insensitively against the selected user.
                boolean selected = nick.equalsIgnoreCase(selectedRightsNick());
                if (selected) {
                    guiGraphics.fill(listX + 1, rowY + 1, listX + listWidth - 1, rowY + 21, 0x553B80D9);
                }
                guiGraphics.text(font, Component.literal(trimText(nick, listWidth - 14)), listX + 6, rowY + 4, selected ? 0xFFF2F7FF : 0xFF9AB6D8, false);
                guiGraphics.text(font, Component.literal(roleLabel(userRole)), listX + 6, rowY + 14, 0xFF74859A, false);
            }
        }

        String selNick = selectedRightsNick();
        // Without a selected user, the rights list and the blocked/active line are not drawn.
        if (selNick.isBlank()) {
            guiGraphics.text(font, localizedComponent("Выберите пользователя", "Select a user"), rightX, y + 70, 0xFF9AB6D8, false);
            return;
        }

        String role = BankJson.string(adminRightsData, "role", "user");
        int ry = y + 132;
        guiGraphics.text(font, localizedComponent("Права:", "Rights:"), rightX, ry, 0xFF73D3FF, false);
        ry += 14;
        int rightRowY = y + 132 + 14;
        for (String right : ROLE_KEYS_RIGHTS) {
            // A right shows as on when it is in editableRights or is already granted by the role.
            // Role-granted rights therefore always appear on here.
            boolean hasRight = editableRights.contains(right) || roleHasRight(role, right);
            drawTinyToggle(guiGraphics, rightX, rightRowY - 3, hasRight, false, false);
            guiGraphics.text(font, Component.literal(rightLabel(right)), rightX + 16 + 6, rightRowY + 2, hasRight ? 0xFF7FE2B1 : 0xFF9AB6D8, false);
            ry = rightRowY + 13;
            rightRowY += 13;
            // The loop stops once the rows pass 60 pixels above the bottom, leaving space for the
            // blocked/active line drawn at ry.
            if (ry > y + height - 60) break;
        }

        boolean isBlocked = BankJson.boolValue(adminSanctionsData, "is_blocked", false);
        guiGraphics.text(font,
                Component.literal(isBlocked ? localizedText("✗ Заблокирован", "✗ Blocked") : localizedText("✓ Активен", "✓ Active")),
                rightX, ry + 4, isBlocked ? 0xFFFF8B94 : 0xFF7FE2B1, false);
    }

    private void drawAdminHistorySection(GuiGraphicsExtractor guiGraphics, int x, int y, int width, int height) {
        drawPanel(guiGraphics, x + 16, y + 40, width - 32, height - 72, 0xAA09111F, 0xFF2D6BAA);
        PaneBounds control = adminHistoryControlBounds(x, y, width, height);
        PaneBounds listPane = adminHistoryListBounds(x, y, width, height);
        int listRight = listPane.x() + listPane.width();

        drawPanel(guiGraphics, control.x(), control.y(), control.width(), control.height(), 0x66081424, 0xFF2D6BAA);
        drawPanel(guiGraphics, listPane.x(), listPane.y(), listPane.width(), listPane.height(), 0x66081424, 0xFF2D6BAA);

        guiGraphics.text(font, Component.translatable("screen.carmona.bank.admin.history.title"), control.x() + 12, control.y() + 12, 0xFFF2F7FF, false);
        drawWrapped(guiGraphics, Component.translatable("screen.carmona.bank.admin.history.desc"), control.x() + 12, control.y() + 30, control.width() - 24, 0xFF9AB6D8, 3);

        guiGraphics.text(font, Component.translatable("screen.carmona.bank.admin.history.selected_count", selectedHistoryIds.size()),
                control.x() + 12, control.y() + 148, 0xFF9AB6D8, false);

        // While loading or on error the list is replaced by a message. The title, description and
        // selection count above are still drawn.
        if (adminHistoryLoading) {
            guiGraphics.text(font, Component.translatable("screen.carmona.bank.loading"), listPane.x() + 14, listPane.y() + 16, 0xFF9AB6D8, false);
            return;
        }
        if (adminHistoryError != null) {
            drawWrapped(guiGraphics, Component.literal(adminHistoryError), listPane.x() + 14, listPane.y() + 16, listPane.width() - 28, 0xFFFF8B94, 3);
            return;
        }

        JsonArray txs = items(adminHistoryData);
        if (txs.isEmpty()) {
            guiGraphics.text(font, Component.translatable("screen.carmona.bank.admin.history.empty"), listPane.x() + 14, listPane.y() + 16, 0xFF9AB6D8, false);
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
        int start = clamp((int) Math.floor(adminHistoryVisualScroll / 46.0), 0, Math.max(0, txs.size() - 1));
        double offset = adminHistoryVisualScroll - start * 46;
        adminHistoryScroll = start;
        enableUiScissor(guiGraphics, listPane.x() + 1, listPane.y() + 1, listRight - 1, listPane.y() + listPane.height() - 1);
        // One extra row covers the partly visible row at the bottom. The count is capped by the
        // rows left after start.
        int shownRows = Math.min(Math.max(1, (int) Math.ceil((visibleContentHeight + offset) / 46.0) + 1), txs.size() - start);
        for (int i = 0; i < shownRows; i++) {
            JsonObject tx = txs.get(start + i).getAsJsonObject();
            int txId = BankJson.intValue(tx, "id", 0);
            int rowY = listPane.y() + topPadding + (int) Math.round(i * 46 - offset);
            // Rows starting a full row below the pane end the loop. Rows wholly above it are
            // skipped, and the rows after them are still drawn.
            if (rowY >= listPane.y() + listPane.height() + 46) break;
            if (rowY + 46 <= listPane.y() + 2) continue;

            boolean selected = selectedHistoryIds.contains(txId);
            if (selected) {
                guiGraphics.fill(listPane.x() + 1, rowY, listRight - 1, rowY + 46 - 2, 0x553B80D9);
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
            guiGraphics.text(font, Component.literal("#" + txId), lineX, rowY + 5, isRolledBack(tx) ? 0xFFFFD37A : 0xFF73D3FF, false);
            guiGraphics.text(font, Component.literal(amount), amountDrawX, rowY + 5, amountColor(BankJson.doubleValue(tx, "amount", 0.0)), false);
            guiGraphics.text(font, Component.literal(type), lineX, rowY + 18, isRolledBack(tx) ? 0xFF9AB6D8 : 0xFFF2F7FF, false);
            guiGraphics.text(font, Component.literal(detail), lineX, rowY + 30, isRolledBack(tx) ? 0xFFFFD37A : 0xFF9AB6D8, false);
            if (i < shownRows - 1) {
                guiGraphics.fill(listPane.x() + 10, rowY + 46 - 6, listRight - 10, rowY + 46 - 5, 0x223B80D9);
            }
        }
        // The scissor is turned off before the scrollbar, so the bar is not clipped by the list
        // area.
        guiGraphics.disableScissor();
        if (scrollbar.active()) {
            guiGraphics.fill(scrollbar.trackX(), scrollbar.trackY(), scrollbar.trackX() + 3, scrollbar.trackY() + scrollbar.trackHeight(), 0x223B80D9);
            guiGraphics.fill(scrollbar.trackX(), scrollbar.thumbY(), scrollbar.trackX() + 3, scrollbar.thumbY() + scrollbar.thumbHeight(), 0xAA6EB7FF);
        }
    }

    private void drawAdminBankManagementSection(GuiGraphicsExtractor guiGraphics, int x, int y, int width, int height) {
        drawPanel(guiGraphics, x + 16, y + 40, width - 32, height - 72, 0xAA09111F, 0xFF2D6BAA);
        PaneBounds menuPane = adminBankMenuBounds(x, y, width, height);
        PaneBounds contentPane = adminBankContentBounds(x, y, width, height);
        drawPanel(guiGraphics, menuPane.x(), menuPane.y(), menuPane.width(), menuPane.height(), 0x66081424, 0xFF2D6BAA);
        drawPanel(guiGraphics, contentPane.x(), contentPane.y(), contentPane.width(), contentPane.height(), 0x66081424, 0xFF2D6BAA);
        guiGraphics.text(font, localizedComponent("Банкоматы", "ATMs"), menuPane.x() + 10, menuPane.y() + 10, 0xFFF2F7FF, false);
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
        guiGraphics.text(font, localizedComponent("Добавить банкомат", "Add ATM"), cx, cy, 0xFFF2F7FF, false);
        if (adminBankError != null && !adminBankError.isBlank()) {
            guiGraphics.text(font, Component.literal(adminBankError), cx, cy + 168, 0xFFFF8B94, false);
        }
    }

    private void drawAdminAtmList(GuiGraphicsExtractor guiGraphics, PaneBounds contentPane) {
        int cx = contentPane.x() + 12;
        int cy = contentPane.y() + 8;
        int rowH = 18;
        guiGraphics.text(font, Component.literal(localizedText("Список банкоматов (", "ATM list (") + items(atmListData).size() + ")"), cx, cy, 0xFFF2F7FF, false);
        cy += rowH;
        if (atmListLoading) {
            guiGraphics.text(font, localizedComponent("Загрузка...", "Loading..."), cx, cy, 0xFF9AB6D8, false);
            return;
        }
        JsonArray atms = items(atmListData);
        if (atms.isEmpty()) {
            guiGraphics.text(font, localizedComponent("Банкоматов нет", "No ATMs"), cx, cy, 0xFF9AB6D8, false);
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
            guiGraphics.text(font, Component.literal(trimText(code, 60)), cx, cy + 1, 0xFFF2F7FF, false);
            String coordText = coords + " [" + dim + "]";
            guiGraphics.text(font, Component.literal(trimText(coordText, listWidth - 80)), cx + 64, cy + 1, 0xFF9AB6D8, false);
            // The row whose code equals atmListDeleteCode shows "..." in place of the delete
            // cross.
            String delLabel = code.equals(atmListDeleteCode) ? "..." : "✕";
            int delX = cx + listWidth - 16;
            guiGraphics.fill(delX, cy, delX + 14, cy + 14, 0xFF8B2020);
            guiGraphics.text(font, Component.literal(delLabel), delX + 4, cy + 2, 0xFFF2F7FF, false);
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
        drawPanel(guiGraphics, drawX, drawY, boxWidth, boxHeight, 0xEE132742, 0xFF2D6BAA);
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
            guiGraphics.text(font, Component.translatable("screen.carmona.bank.life.history_empty"), pane.x(), pane.y(), 0xFF9AB6D8, false);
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
        int start = clamp((int) Math.floor(lifeHistoryVisualScroll / 38.0), 0, Math.max(0, txs.size() - 1));
        double offset = lifeHistoryVisualScroll - start * 38;
        enableUiScissor(guiGraphics, pane.x() + 1, pane.y() + 1, pane.x() + pane.width() - 1, pane.y() + pane.height() - 1);
        int shownRows = Math.min(Math.max(1, (int) Math.ceil((visibleContentHeight + offset) / 38.0) + 1), txs.size() - start);
        for (int i = 0; i < shownRows; i++) {
            JsonObject tx = txs.get(start + i).getAsJsonObject();
            int rowY = pane.y() + 4 + (int) Math.round(i * 38 - offset);
            // Rows lying entirely above the pane, or more than a row below it, are skipped.
            if (rowY >= pane.y() + pane.height() + 38 || rowY + 38 <= pane.y()) continue;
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
            guiGraphics.text(font, Component.literal(stamp), contentX, rowY, 0xFF9AB6D8, false);
            guiGraphics.text(font, Component.literal(amount), amountDrawX, rowY,
                    amountColor(BankJson.doubleValue(tx, "amount", 0.0)), false);
            guiGraphics.text(font, Component.literal(type), contentX, rowY + 18, isRolledBack(tx) ? 0xFFFFD37A : 0xFFF2F7FF, false);
            if (i < shownRows - 1) {
                guiGraphics.fill(contentX, rowY + 38 - 6, pane.x() + pane.width() - 12, rowY + 38 - 5, 0x223B80D9);
            }
        }
        guiGraphics.disableScissor();
        if (scrollbar.active()) {
            guiGraphics.fill(scrollbar.trackX(), scrollbar.trackY(), scrollbar.trackX() + 3, scrollbar.trackY() + scrollbar.trackHeight(), 0x223B80D9);
            guiGraphics.fill(scrollbar.trackX(), scrollbar.thumbY(), scrollbar.trackX() + 3, scrollbar.thumbY() + scrollbar.thumbHeight(), 0xAA6EB7FF);
        }
    }

    private record CategorySlice(String key, long value, int color) {
    }

    private record PaneBounds(int x, int y, int width, int height) {
    }

    private record ScrollbarMetrics(int trackX, int trackY, int trackHeight, int thumbY, int thumbHeight, int thumbRange, boolean active) {
    }
}
