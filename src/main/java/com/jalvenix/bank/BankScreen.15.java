package com.jalvenix.bank;
import com.jalvenix.CarmonaClient;
import com.google.gson.JsonObject;
import java.util.concurrent.CompletableFuture;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public final class BankScreen extends Screen {
    private BankPage page = BankPage.HOME;
    private AdminSection adminSection = AdminSection.BALANCE;
    private BankAction adminAction = BankAction.DEPOSIT;
    private SupportContact supportContact = SupportContact.GAME;
    private Boolean discordLinked = null; // null = loading
    private String discordLinkedName = "";
    private boolean discordStatusLoading;
    private JsonObject atmListData = new JsonObject();
    private boolean atmListLoading;
    private String atmListDeleteCode = "";
    private EditBox adminNickBox;
    private boolean apiConnected;
    private ConnectionDisplayState connectionDisplayState = ConnectionDisplayState.CONNECTING_API;
    /**
     * -1 means no fade has started; every disconnect path resets it.
     */
    private long logoFadeStartedAt = -1L;
    private boolean connectionProbeInFlight;
    private boolean initialLoadsStarted;
    private long nextConnectionProbeAt;
    private boolean adminAvailable;
    private AdminManagementSection adminManagementSection = AdminManagementSection.ADD_ATM;

    /**
     * state is read only when apiReachable is false; a reachable result always carries
     * CONNECTING_API.
     */
    private record ProbeResult(boolean apiReachable, ConnectionDisplayState state) {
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

    private enum AdminManagementSection {
        ADD_ATM,
        LIST_ATM
    }

    private enum SupportContact {
        TELEGRAM("screen.carmona.bank.support.contact.telegram"),
        DISCORD("screen.carmona.bank.support.contact.discord"),
        GAME("screen.carmona.bank.support.contact.game");

        private final String key;

        SupportContact(String key) {
            this.key = key;
        }

        public Component label() {
            return Component.translatable(key);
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
         * Key is built from the action name; DEPOSIT gives
         * "screen.carmona.bank.action.deposit.label".
         */
        public Component buttonLabel() {
            return Component.translatable("screen.carmona.bank.action." + key + ".label");
        }

        public Component targetHint() {
            return Component.translatable("screen.carmona.bank.action." + key + ".hint");
        }

        public Component submitLabel() {
            return Component.translatable("screen.carmona.bank.action." + key + ".submit");
        }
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
                setStatus(Component.literal(BankErrorText.unwrapMessage(ex)), -29804);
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
        ), -8401921);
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
                setStatus(Component.literal(BankErrorText.unwrapMessage(ex)), -29804);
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

}
