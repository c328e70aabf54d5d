/*
 * Checks BankErrorText.unwrapMessage, which turns a throwable's message into the text shown. Each
 * family of messages maps to a code through the internet, server and generic formatters. Known
 * balance errors get their own sentence, "API request failed:" prefixes are stripped, and already
 * formatted text passes through after trimming. Completion wrappers are unwrapped to their cause.
 */
package com.jalvenix.bank;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.UnknownHostException;
import java.util.concurrent.CompletionException;

import org.junit.jupiter.api.Test;

class BankErrorTextTest {

    private static String shown(String message) {
        // Wraps the message in a plain exception, so only the text decides the result.
        return BankErrorText.unwrapMessage(new RuntimeException(message));
    }

    @Test
    void eachFamilyOfMessagesGetsItsCode() {
        assertEquals("Возникла ошибка, проверьте подключение к интернету. Код: CB-001", shown("Network is unreachable"));
        assertEquals(BankErrorText.formatInternetError("CB-001"), shown("java.net.UnknownHostException: bank"));
        assertEquals("Возникла ошибка, проверьте подключение к серверу. Код: CB-002", shown("Bank RPC failed: TimeoutException"));
        assertEquals(BankErrorText.formatServerError("CB-002"), shown("Connection refused"));
        assertEquals("Возникла ошибка. Код: CB-101", shown("secure bootstrap unavailable"));
        // Checked before "authentication"/"unauthorized", so it is not reported as CB-201.
        assertEquals(BankErrorText.formatGenericError("CB-102"), shown("Secure session authentication failed"));
        assertEquals(BankErrorText.formatGenericError("CB-103"), shown("missing CARMONA_API_KEY"));
        assertEquals(BankErrorText.formatGenericError("CB-201"), shown("HTTP 401"));
        assertEquals(BankErrorText.formatGenericError("CB-202"), shown("Forbidden"));
        assertEquals(BankErrorText.formatGenericError("CB-999"), shown("something odd"));
        // A blank message falls through to the catch-all CB-999.
        assertEquals(BankErrorText.formatGenericError("CB-999"), shown("   "));
        assertEquals("Недостаточно средств.", shown("Insufficient balance on card"));
    }

    @Test
    void prefixesAreStrippedFormattedTextPassesAndWrappersAreUnwrapped() {
        // The prefix is stripped twice and without case, leaving the balance message.
        assertEquals("Недостаточно средств.", shown("API request failed: api request failed: insufficient balance"));
        assertEquals(BankErrorText.formatGenericError("CB-202"), shown("API request failed: 403"));
        String formatted = BankErrorText.formatServerError("CB-002");
        // Text already in the formatted form is trimmed and returned as is.
        assertEquals(formatted, shown("  " + formatted + " "));
        // A message-less cause is named by its class: UnknownHostException gives CB-001.
        Throwable wrapped = new CompletionException(new CompletionException(new UnknownHostException()));
        assertEquals(BankErrorText.formatInternetError("CB-001"), BankErrorText.unwrapMessage(wrapped));
    }
}
