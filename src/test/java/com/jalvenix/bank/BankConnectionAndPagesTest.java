/*
 * Runs clients against the bank screen to check who sees the admin entry, what a bank that stops
 * answering shows, and how sidebar pages and Escape behave. Each host gets its own subdirectory,
 * so their game directories stay apart. The down-bank case runs a direct ping on a separate thread
 * while the host ticks on the test thread. Escape is shown to close the top layer first: the
 * assistant, suggestion list or user menu, and only then the screen.
 */
package com.jalvenix.bank;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalvenix.TestHosts;

import java.nio.file.Path;
import java.util.Comparator;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeoutException;

import host.Host;

import net.minecraft.client.gui.GuiGraphicsExtractor.DrawnText;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.lwjgl.glfw.GLFW;

class BankConnectionAndPagesTest {

    @TempDir
    Path gameDir;

    @Test
    void adminButtonShowsOnlyForTheAdminAndADownBankShowsTheServerError() {
        Host admin = TestHosts.openBank(Host.ADMIN, gameDir.resolve("admin"));
        TestHosts.waitForText(admin, "Admin");

        Host second = TestHosts.openBank(Host.SECOND_PLAYER, gameDir.resolve("second"));
        // Waiting for the balance text first means the screen has loaded before "Admin" is checked
        // as absent for 1 s.
        TestHosts.waitForText(second, "You currently have 100 diamonds");
        assertFalse(second.runUntil(() -> TestHosts.shows(second, "Admin"), 1000), second.frameTexts().toString());

        // The bank drops every RPC: the screen's loads and a direct call all time out after 15 s.
        Host down = new Host(Host.ADMIN, gameDir.resolve("down"));
        // The server then drops every bank RPC.
        down.server.bankAnswering = false;
        TestHosts.behindLicence();
        TestHosts.pressV(down);
        CompletableFuture<Throwable> direct = new CompletableFuture<>();
        // The ping blocks until it times out, so it runs on its own thread while the host keeps
        // ticking here; the future holds the thrown error, or null.
        new Thread(() -> {
            try {
                BankApiClient.fromEnv().ping();
                direct.complete(null);
            } catch (Throwable ex) {
                direct.complete(ex);
            }
        }).start();
        String serverError = BankErrorText.formatServerError(BankErrorText.ERROR_CODE_SERVER);
        // 25 s leaves room for the 15 s timeout plus ticking.
        assertTrue(down.runUntil(() -> TestHosts.shows(down, serverError) && direct.isDone(), 25000), down.frameTexts().toString());
        assertFalse(TestHosts.shows(down, "Admin"));
        Throwable failure = direct.join();
        assertInstanceOf(BankApiException.class, failure);
        // The failure is a BankApiException wrapping the TimeoutException.
        assertInstanceOf(TimeoutException.class, failure.getCause());
    }

    @Test
    void sidebarButtonsOpenEachPageAndEscClosesOneLayerThenTheScreen() {
        Host host = TestHosts.openBank(Host.ADMIN, gameDir);
        TestHosts.waitForText(host, "Admin");
        // Each pair is a sidebar label and a text only that page draws; Home comes last.
        String[][] pages = {
                {"Cards", "Cards and accounts"}, {"Transfers", "New transfer"}, {"Support", "Describe your problem and we"},
                {"Admin", "Balance operations"}, {"Home", "Balances overview"}};
        for (String[] page : pages) {
            clickSidebar(host, page[0]);
            TestHosts.waitForText(host, page[1]);
        }

        host.clickText("Ask AI", 0);
        TestHosts.waitForText(host, "AI assistant");
        host.pressKey(GLFW.GLFW_KEY_ESCAPE);
        // One tick lets the closed layer drop out of the next frame before the check.
        host.tick();
        assertFalse(TestHosts.shows(host, "AI assistant"));
        assertInstanceOf(BankScreen.class, host.screen());

        // The transfer suggestions list and the admin user menu are layers too.
        clickSidebar(host, "Transfers");
        TestHosts.waitForText(host, "New transfer");
        TransferPageTest.typeBelow(host, "Recipient", "Ste");
        TestHosts.waitForText(host, "Steve");
        host.pressKey(GLFW.GLFW_KEY_ESCAPE);
        host.tick();
        assertFalse(TestHosts.shows(host, "Steve"), host.frameTexts().toString());
        assertInstanceOf(BankScreen.class, host.screen());
        AdminPageTest.openAdmin(host, "Rights");
        TestHosts.waitForText(host, "Role: Administration");
        // This opens the user menu for Alex, whose "Make admin" entry marks it as open.
        host.clickText("Alex", 1);
        TestHosts.waitForText(host, "Make admin");
        host.pressKey(GLFW.GLFW_KEY_ESCAPE);
        host.tick();
        assertFalse(TestHosts.shows(host, "Make admin"));
        assertInstanceOf(BankScreen.class, host.screen());
        host.pressKey(GLFW.GLFW_KEY_ESCAPE);
        // With no layer left, Escape closes the whole screen at once.
        assertNull(host.screen());
    }

    /** The sidebar button is the leftmost text with that label (page content may repeat it). */
    private static void clickSidebar(Host host, String label) {
        DrawnText button = host.frame().stream().filter(t -> t.text().equals(label))
                .min(Comparator.comparingInt(DrawnText::x)).orElseThrow();
        // The click lands in the middle of the label's width, 4 px below its top.
        host.click(button.x() + button.width() / 2.0, button.y() + 4, 0);
    }
}
