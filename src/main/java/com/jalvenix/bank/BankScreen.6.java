package com.jalvenix.bank;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import java.util.List;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.PlayerFaceExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

/**
 * Each scrollable list keeps a target scroll and a visual scroll. Input moves the target, and
 * tick() eases the visual value toward it.
 */
public final class BankScreen extends Screen {
    private static final Identifier LOGO_TEXTURE = Identifier.fromNamespaceAndPath("carmona", "textures/gui/logo.png");
    private BankPage page = BankPage.HOME;
    private AdminSection adminSection = AdminSection.BALANCE;
    private boolean apiConnected;
    private ConnectionDisplayState connectionDisplayState = ConnectionDisplayState.CONNECTING_API;
    private boolean connectionProbeInFlight;
    private long nextConnectionProbeAt;
    private boolean homeLoading;
    private double cardsHistoryTargetScroll;
    private double cardsHistoryVisualScroll;
    private int lifeHistoryScroll;
    private int lifeHistoryTargetScroll;
    private double adminHistoryTargetScroll;
    private double adminHistoryVisualScroll;
    private double lifeHistoryVisualScroll;
    private boolean cardsHistoryScrollbarDragging;
    private double cardsHistoryScrollbarGrabOffset;
    private JsonObject lifeTransactionsData = new JsonObject();
    private JsonObject adminHistoryData = new JsonObject();
    private String homeError;
    private boolean homeAssistantOpen;
    private boolean homeAssistantThinking;
    private long homeAssistantThinkingUntil;
    private String homeAssistantPendingResponse = "";
    private String homeAssistantResponse = "";
    private boolean lifeHistoryScrollbarDragging;
    private double lifeHistoryScrollbarGrabOffset;
    private boolean adminHistoryScrollbarDragging;
    private double adminHistoryScrollbarGrabOffset;
    private boolean cardsListScrollbarDragging;
    private boolean merchantAccountsScrollbarDragging;
    private ShopItem shopPurchaseItem;

    private record Layout(int left, int top, int width, int height, int sidebarWidth, int contentX, int contentWidth) {
    }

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

    private boolean shopPurchaseDialogOpen;
    private boolean shopSliderDragging;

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
            int y = layout.top + 54;
            int width = layout.contentWidth;
            JsonArray txs = items(lifeTransactionsData);
            PaneBounds pane = lifeHistoryListBounds(x, y, width, layout.height - 72);
            // The life history viewport trims 8 px from the pane, where the cards and admin lists
            // trim 16.
            int distHeight = Math.max(1, pane.height() - 8);
            int total = lifeHistoryContentHeight(txs.size());
            int maxScroll = lifeHistoryMaxScroll(txs.size(), pane.height());
            if (maxScroll <= 0) return true;
            ScrollbarMetrics metrics = scrollbarMetrics(pane, distHeight, total, lifeHistoryVisualScroll);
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
            int y = layout.top + 54;
            int width = layout.contentWidth;
            JsonArray txs = items(adminHistoryData);
            PaneBounds pane = adminHistoryListBounds(x, y, width, layout.height - 72);
            int distHeight = Math.max(1, pane.height() - 16);
            double maxScroll = adminHistoryMaxScroll(txs.size(), pane.height());
            if (maxScroll <= 0.0) return true;
            ScrollbarMetrics metrics = scrollbarMetrics(pane, distHeight, adminHistoryContentHeight(txs.size()), adminHistoryVisualScroll);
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
        drawPanel(guiGraphics, layout.left + 10, layout.top + 64, layout.sidebarWidth, layout.height - 70, -871819479, -11821313);
        guiGraphics.fill(layout.left + 10, layout.top + 64, layout.left + 14, layout.top + layout.height - 10, -11821313);
        int logoPadX = 16;
        int maxLogoW = Math.max(40, layout.sidebarWidth - logoPadX * 2);
        int drawW = Math.min(1016, maxLogoW);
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
                drawBigCentered(guiGraphics, connectingText(), logoCenterX, layout.top + 24, -29804, 1.6f);
                int msgY = layout.top + 50;
                drawWrapped(guiGraphics, Component.translatable("screen.carmona.bank.license_hint1"), layout.left + 18, msgY, layout.sidebarWidth - 16, -6637864, 3);
                int btnY = msgY + 40;
                int btnW = layout.sidebarWidth - 30;
                int btnX = layout.left + 15;
                guiGraphics.fill(btnX, btnY, btnX + btnW, btnY + 24, -13800534);
                guiGraphics.text(font, Component.translatable("screen.carmona.bank.support.title"), btnX + btnW / 2 - font.width(Component.translatable("screen.carmona.bank.support.title")) / 2, btnY + 7, -854017, false);
            } else {
                // While waiting for the network the status text uses a different colour from the
                // plain connecting state.
                drawBigCentered(guiGraphics, connectingText(), logoCenterX, layout.top + 24, connectionDisplayState == ConnectionDisplayState.WAITING_NETWORK ? -11398 : -854017, 1.95f);
            }
            return;
        }
        guiGraphics.blit(RenderPipelines.GUI_TEXTURED, LOGO_TEXTURE, logoX, logoY, 0, 0, drawW, drawH, 1016, 297, 1016, 297);
    }

    private void drawWelcomeCard(GuiGraphicsExtractor guiGraphics, Layout layout) {
        int x = layout.contentX;
        int y = layout.top + 2;
        int width = layout.contentWidth;
        int height = 34;
        guiGraphics.fill(x, y, x + width, y + height, -871357884);
        guiGraphics.fill(x, y, x + 4, y + height, -11821313);
        // Without a player only the card background and accent bar are drawn.
        if (minecraft == null || minecraft.player == null) return;
        PlayerFaceExtractor.extractRenderState(guiGraphics, minecraft.player.getSkin(), x + 24, y + 3, 28);
        int textWidth = Math.max(40, width - 74);
        String welcome = trimText(Component.translatable("screen.carmona.bank.welcome", minecraft.player.getName()).getString(), textWidth);
        guiGraphics.text(font, Component.literal(welcome), x + 62, y + 7, -854017, false);
        guiGraphics.text(font, Component.literal(trimText(page.label().getString(), textWidth)), x + 62, y + 19, -9186305, false);
    }

    private void drawHomePage(GuiGraphicsExtractor guiGraphics, Layout layout) {
        int x = layout.contentX;
        int y = layout.top + 54;
        int width = layout.contentWidth;
        int height = layout.height - 72;
        boolean compactLayout = compactContentWidth(width);

        drawPanel(guiGraphics, x, y, width, height, -871357884, -14595196);
        guiGraphics.text(font, Component.translatable("screen.carmona.bank.home.title"), x + 16, y + 12, -854017, false);

        // The order matters. The connection message wins while not connected and not loading,
        // loading comes next, and the error shows only once connected.
        if ((!apiConnected && !homeLoading)) {
            if (connectionDisplayState == ConnectionDisplayState.LICENSE_REQUIRED) {
                drawPanel(guiGraphics, x + 16, y + 34, width - 32, height - 50, -1442246369, -29804);
                drawWrapped(guiGraphics, Component.translatable("screen.carmona.bank.license_required"), x + 28, y + 50, width - 56, -29804, 2);
                drawWrapped(guiGraphics, Component.translatable("screen.carmona.bank.license_hint1"), x + 28, y + 80, width - 56, -6637864, 4);
                int btnW = 180;
                int btnX = x + (width - btnW) / 2;
                int btnY = y + 130;
                guiGraphics.fill(btnX, btnY, btnX + btnW, btnY + 24, -13800534);
                String btnTxt = Component.translatable("screen.carmona.bank.support.title").getString();
                guiGraphics.text(font, btnTxt, btnX + (btnW - font.width(btnTxt)) / 2, btnY + 7, -854017, false);
            } else {
                drawWrapped(guiGraphics, connectingText(), x + 16, y + 34, width - 32, -6637864, 2);
            }
            return;
        }
        if (homeLoading) {
            drawWrapped(guiGraphics, Component.translatable("screen.carmona.bank.loading"), x + 16, y + 34, width - 32, -6637864, 2);
            return;
        }
        if (homeError != null && apiConnected) {
            drawWrapped(guiGraphics, Component.literal(homeError), x + 16, y + 34, width - 32, -29804, 4);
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

        guiGraphics.text(font, localizedComponent("Обзор по балансам", "Balances overview"), summaryPane.x(), summaryPane.y() + 2, -854017, false);
        drawWrapped(guiGraphics, Component.literal(homeOverviewLead(overview)), summaryPane.x(), summaryPane.y() + 18, summaryPane.width(), -6637864, 3);

        drawHomeChartPanel(guiGraphics, chartPane, overview, compactLayout);
        drawHomeInsightPanel(guiGraphics, insightPane, overview);
    }

    private void drawHomeChartPanel(GuiGraphicsExtractor guiGraphics, PaneBounds pane, HomeOverview overview, boolean compactLayout) {
        drawPanel(guiGraphics, pane.x(), pane.y(), pane.width(), pane.height(), -1442246369, -13800534);
        guiGraphics.text(font, Component.translatable("screen.carmona.bank.home.ai.chart"), pane.x() + 12, pane.y() + 10, -854017, false);

        // The chart is skipped when nothing was spent or there are no slices, which also keeps the
        // percent division away from zero.
        if (overview.totalSpent() <= 0 || overview.slices().isEmpty()) {
            drawCentered(guiGraphics, Component.translatable("screen.carmona.bank.main.no_data"), pane.x() + pane.width() / 2, pane.y() + 44, -9186305);
            drawWrapped(guiGraphics, Component.translatable("screen.carmona.bank.main.no_data.desc"), pane.x() + 12, pane.y() + 62, pane.width() - 24, -6637864, 4);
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
        guiGraphics.text(font, Component.translatable("screen.carmona.bank.main.total", BankFormat.formatMoney(overview.totalSpent())), pane.x() + 12, pane.y() + pane.height() - 18, -9186305, false);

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
            guiGraphics.text(font, Component.literal(trimText(categoryLabel(slice.key()), labelWidth)), legendX + 16, rowY + 1, -6637864, false);
            guiGraphics.text(font, Component.literal(percentText), legendX + legendWidth - percentWidth, rowY + 1, -9186305, false);
        }
    }

    private void drawHomeInsightPanel(GuiGraphicsExtractor guiGraphics, PaneBounds pane, HomeOverview overview) {
        guiGraphics.text(font, Component.translatable("screen.carmona.bank.home.ai.insights"), pane.x(), pane.y() + 2, -854017, false);
        int currentY = pane.y() + 20;
        for (String insight : homeOverviewLines(overview)) {
            drawWrapped(guiGraphics, Component.literal(insight), pane.x(), currentY, pane.width(), -6637864, 3);
            currentY += 32;
            // Each insight gets a fixed 32 px. The loop stops once the next start would pass 8 px
            // above the pane bottom.
            if (currentY > pane.y() + pane.height() - 8) break;
        }
    }

    private void drawHomeAssistantToggle(GuiGraphicsExtractor guiGraphics, PaneBounds bounds) {
        int fill = homeAssistantOpen ? -15254680 : -871556821;
        int border = homeAssistantOpen ? -11821313 : -13800534;
        drawPanel(guiGraphics, bounds.x(), bounds.y(), bounds.width(), bounds.height(), fill, border);
        drawCentered(guiGraphics, Component.translatable("screen.carmona.bank.home.ai.ask"), bounds.x() + bounds.width() / 2, bounds.y() + 6, -854017);
    }

    private record CategorySlice(String key, long value, int color) { }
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
    ) { }
    private record CardsPageLayout(PaneBounds cardsPane, PaneBounds accountsPane, PaneBounds historyPane, PaneBounds actionsPane) {
    }
    private record PaneBounds(int x, int y, int width, int height) {
    }
    /**
     * Header entries and transaction rows share this record. Each carries its own height, so list
     * height is the sum of the entries.
     */
    private record CardsHistoryEntry(boolean header, String label, double total, JsonObject tx, int height) {
    }
    /**
     * thumbRange is how far the thumb top can move within the track, and it is what the drag
     * handlers scale against maxScroll.
     */
    private record ScrollbarMetrics(int trackX, int trackY, int trackHeight, int thumbY, int thumbHeight, int thumbRange, boolean active) {
    }
}
