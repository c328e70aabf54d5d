/*
 * Checks the Home page for the admin player: the summary sentence, the spending chart's category
 * shares and the AI assistant panel. The balance in the sentence is compared with the sum of every
 * card the bank lists for Alex. The shares come from the legend rows of the chart, and the
 * assistant is driven by typing a question and waiting for its answer.
 */
package com.jalvenix.bank;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.jalvenix.TestHosts;

import java.nio.file.Path;

import host.Host;

import net.minecraft.client.gui.GuiGraphicsExtractor.DrawnText;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.lwjgl.glfw.GLFW;

class HomeTest {

    @TempDir
    Path gameDir;

    @Test
    void homeShowsTheBalanceTotalAndTheTopCategoriesWithTheirShares() {
        Host host = TestHosts.openBank(Host.ADMIN, gameDir);
        TestHosts.waitForText(host, "Shops");
        JsonObject cards = JsonParser.parseString(host.bank.handle(Host.ADMIN, "GET", "/user/Alex/cards", null, null).body()).getAsJsonObject();
        double total = 0;
        // Every card and merchant account counts; the sentence shows the total rounded to whole
        // diamonds.
        for (var card : cards.getAsJsonArray("items")) total += card.getAsJsonObject().get("balance").getAsDouble();
        assertTrue(TestHosts.shows(host, "You currently have " + Math.round(total) + " diamonds across cards and accounts. This week you spent 200 diamonds."),
                host.frameTexts().toString());
        // Week spending: shopping 80 + 25, transfers 60, subscriptions 35 (the deposit is income).
        assertEquals("53%", shareOf(host, "Shops"));
        // Of the 200 spent: 105 is 52.5 and is drawn as 53%, 60 gives 30%, and 35 is 17.5, drawn
        // as 18%.
        assertEquals("30%", shareOf(host, "Transfers"));
        assertEquals("18%", shareOf(host, "Subscriptions"));
        assertTrue(TestHosts.shows(host, "The biggest category is Shops: 53% of all"));
    }

    @Test
    void theAssistantOpensFromItsToggleThinksAndAnswersFromTheHomeData() {
        Host host = TestHosts.openBank(Host.ADMIN, gameDir);
        TestHosts.waitForText(host, "Ask AI");
        host.clickText("Ask AI", 0);
        TestHosts.waitForText(host, "AI assistant");
        host.typeText("balance");
        host.clickText("Send", 0);
        // The question is echoed while the answer is still being prepared.
        TestHosts.waitForText(host, "Collecting data...");
        assertTrue(TestHosts.shows(host, "Question: balance"));
        // The answer arrives later, so it is polled, with 10000 as the limit.
        assertTrue(host.runUntil(() -> TestHosts.shows(host,
                "Looking at the whole week, you have 4 spends, and the leading category is Shops."), 10000), host.frameTexts().toString());

        // Enter after the answer sends the general-overview question, and the thinking text shows
        // again.
        host.pressKey(GLFW.GLFW_KEY_ENTER);
        TestHosts.waitForText(host, "Question: Give me a general overview");
        assertTrue(TestHosts.shows(host, "Collecting data..."));
    }

    /** The percent drawn on the legend row of the category (the chart's rows, not the sidebar). */
    private static String shareOf(Host host, String category) {
        // The x limit skips the sidebar's Shops entry; when nothing matches, the error lists every
        // drawn text.
        DrawnText label = host.frame().stream().filter(t -> t.text().equals(category)).filter(t -> t.x() > 200)
                .findFirst().orElseThrow(() -> new AssertionError(category + " missing: " + host.frameTexts()));
        // The share is the first text ending in % on the label's line, or "none" if there is none.
        return host.frame().stream().filter(t -> t.y() == label.y() && t.text().endsWith("%")).findFirst()
                .map(DrawnText::text).orElse("none");
    }
}
