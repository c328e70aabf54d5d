/*
 * Calls BankApiService methods directly and checks the bank's answers and the balances they leave
 * behind. Each call returns a CompletableFuture that completes only while the host ticks the
 * client, so await ticks until it is done. Balances are read straight from the bank's handler
 * rather than through the client. The expected numbers rest on the bank's starting data: the
 * admin's card 1 holds 500, the second player has 100, and transaction 3 moved 60 between them.
 */
package com.jalvenix.bank;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import host.Host;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The bank calls the screen never makes, answered by the bank over the game server. */
class BankApiServiceCallsTest {

    @TempDir
    Path gameDir;

    private Host host;

    @BeforeEach
    void startHost() {
        // A fresh host per test keeps one test's payments from shifting another's balances.
        host = new Host(Host.ADMIN, gameDir);
    }

    @Test
    void cardsReadFreezeUnfreezeAndListTheirHistory() {
        JsonObject card = await(BankApiService.getCard(1));
        assertEquals("Тортовая", card.get("card_name").getAsString());
        assertEquals(500.0, card.get("balance").getAsDouble());

        assertTrue(await(BankApiService.freezeCard(1)).isSuccess());
        assertEquals("frozen", await(BankApiService.getCard(1)).get("status").getAsString());
        // A transfer while the card is frozen is refused with 403.
        BankApiResult refused = await(BankApiService.transfer(Host.ADMIN, Host.SECOND_PLAYER, 10, "rent"));
        assertEquals(403, refused.getStatusCode());
        assertTrue(await(BankApiService.unfreezeCard(1)).isSuccess());
        assertEquals("active", await(BankApiService.getCard(1)).get("status").getAsString());

        // History lists newest first, and the limit of 2 keeps the first two ids.
        assertEquals(List.of(7, 5, 3, 2, 1), ids(await(BankApiService.getCardTransactions(1))));
        assertEquals(List.of(7, 5), ids(await(BankApiService.getCardTransactions(1, 2))));
    }

    @Test
    void aRolledBackTransactionReadsRolledBackAndBothBalancesAreRestored() {
        JsonObject tx = await(BankApiService.getTransaction(3));
        assertEquals("transfer_out", tx.get("type").getAsString());
        assertEquals(-60.0, tx.get("amount").getAsDouble());
        JsonObject preview = await(BankApiService.getRollbackPreview(3));
        assertTrue(preview.get("can_rollback").getAsBoolean());
        // Undoing the outgoing 60 brings the admin's 500 back to 560.
        assertEquals(560.0, preview.get("balance_after").getAsDouble());

        assertTrue(await(BankApiService.rollbackTransaction(3)).isSuccess());
        JsonObject rolledBack = await(BankApiService.getTransaction(3));
        assertTrue(rolledBack.get("rolled_back").getAsBoolean());
        assertEquals(Host.ADMIN, rolledBack.get("rolled_back_by").getAsString());
        assertEquals(560.0, balance(Host.ADMIN, 0));
        // The second player drops to 40 (100 minus the 60 the transfer had credited).
        assertEquals(40.0, balance(Host.SECOND_PLAYER, 0));
        // Rolling back the same transaction a second time is a conflict, 409.
        assertEquals(409, await(BankApiService.rollbackTransaction(3)).getStatusCode());
    }

    @Test
    void paymentsDebitTheCardAndPlansAreKept() {
        assertTrue(await(BankApiService.quickPayment(Host.ADMIN, 20, "Coffee", "food", "", "")).isSuccess());
        assertEquals(480.0, balance(Host.ADMIN, 0));
        assertTrue(await(BankApiService.transfer(Host.ADMIN, Host.SECOND_PLAYER, 30, "rent")).isSuccess());
        // 30 is added to the second player's 100, giving 130; the admin is now at 450.
        assertEquals(130.0, balance(Host.SECOND_PLAYER, 0));
        assertTrue(await(BankApiService.shopBuy(Host.ADMIN, "1234", "Алмазы", 5, 10, "")).isSuccess());
        assertEquals(440.0, balance(Host.ADMIN, 0));
        // The shop purchase takes 10 from the admin (450 to 440) and credits it to the second
        // player's card at index 1.
        assertEquals(10.0, balance(Host.SECOND_PLAYER, 1));
        // 1000 is over the admin's 440, so the payment is refused with 400.
        assertEquals(400, await(BankApiService.quickPayment(Host.ADMIN, 1000, "", "", "", "")).getStatusCode());

        assertTrue(await(BankApiService.createTemplate(Host.ADMIN, "Rent", Host.SECOND_PLAYER, 30, "")).isSuccess());
        JsonObject template = first(await(BankApiService.getTemplates(Host.ADMIN)));
        assertEquals("Rent", template.get("title").getAsString());
        // An empty category comes back as "uncategorized".
        assertEquals("uncategorized", template.get("category").getAsString());
        assertTrue(await(BankApiService.createSubscription(Host.ADMIN, "Maps", 15, "", "")).isSuccess());
        JsonObject subscription = first(await(BankApiService.getSubscriptions(Host.ADMIN)));
        assertEquals("month", subscription.get("period").getAsString());
        // A new subscription defaults to a monthly period and carries no next charge field.
        assertFalse(subscription.has("next_charge_at"));
    }

    @Test
    void adminLookupsAnswerFromTheBank() {
        JsonObject me = await(BankApiService.adminMe(0));
        assertEquals(Host.ADMIN, me.get("nick").getAsString());
        assertTrue(me.get("is_admin").getAsBoolean());
        assertTrue(await(BankApiService.getRoles()).getAsJsonArray("items").toString().contains("\"bank_owner\""));

        assertTrue(await(BankApiService.createAbuseCase(Host.SECOND_PLAYER, Host.ADMIN, "", "spam", "chat log")).isSuccess());
        int caseId = first(await(BankApiService.getAbuseCases("open"))).get("id").getAsInt();
        assertTrue(await(BankApiService.resolveAbuseCase(caseId, "warned", "")).isSuccess());
        assertTrue(await(BankApiService.getAbuseCases("open")).getAsJsonArray("items").isEmpty());
        // With an empty filter every case is listed, including the one just resolved.
        assertEquals("resolved", first(await(BankApiService.getAbuseCases(""))).get("status").getAsString());

        await(BankApiService.adminAddAtm("FAR", 100, 64, 100, "overworld"));
        await(BankApiService.adminAddAtm("NEAR", 10, 64, 10, "overworld"));
        await(BankApiService.adminAddAtm("NETHER", 1, 64, 1, "the_nether"));
        // NETHER at (1, 1) is closest to the origin but lies in another dimension, so NEAR at (10,
        // 10) wins over FAR at (100, 100).
        assertEquals("NEAR", await(BankApiService.getNearestAtm(0, 64, 0, "overworld")).get("atm_number").getAsString());
    }

    /** Ticks the client (which sends the RPC) until the call is answered. */
    private <T> T await(CompletableFuture<T> future) {
        // 8 s of ticks are allowed before the test fails with its message.
        assertTrue(host.runUntil(future::isDone, 8000), "no answer from the bank");
        return future.join();
    }

    /** The balance of the player's card at that index, as the bank holds it. */
    private double balance(String nick, int index) {
        // The request goes to the bank as the admin, whatever nick is asked for.
        String body = host.bank.handle(Host.ADMIN, "GET", "/user/" + nick + "/cards", null, null).body();
        return JsonParser.parseString(body).getAsJsonObject().getAsJsonArray("items").get(index).getAsJsonObject()
                .get("balance").getAsDouble();
    }

    private static JsonObject first(JsonObject list) {
        return list.getAsJsonArray("items").get(0).getAsJsonObject();
    }

    private static List<Integer> ids(JsonObject list) {
        List<Integer> ids = new ArrayList<>();
        for (JsonElement item : list.getAsJsonArray("items")) ids.add(item.getAsJsonObject().get("id").getAsInt());
        return ids;
    }
}
