/*
 * Turns failures from bank calls into short Russian messages for the user. unwrapMessage walks
 * past CompletionException wrappers to the inner throwable's message, or to its class name when
 * the message is blank. classifyUiError then matches lower-cased substrings in a fixed order to
 * pick a CB code and a text template. A message already built by one of the format methods here is
 * shown as is, and an "API request failed: " prefix is dropped before the rest is matched again.
 */
package com.jalvenix.bank;

import java.util.Locale;
import java.util.concurrent.CompletionException;

final class BankErrorText {
    /**
     * Each code is appended to the text built for its branch in classifyUiError. CB-999 is the
     * fallback for blank or unmatched input.
     */
    public static final String ERROR_CODE_NETWORK = "CB-001";
    public static final String ERROR_CODE_SERVER = "CB-002";
    public static final String ERROR_CODE_SECURE_SESSION_UNAVAILABLE = "CB-101";
    public static final String ERROR_CODE_SECURE_SESSION_FAILED = "CB-102";
    public static final String ERROR_CODE_SECURE_SESSION_LEGACY = "CB-103";
    public static final String ERROR_CODE_UNAUTHORIZED = "CB-201";
    public static final String ERROR_CODE_FORBIDDEN = "CB-202";
    public static final String ERROR_CODE_UNKNOWN = "CB-999";

    private BankErrorText() {
    }

    /**
     * Example: a CompletionException wrapping RuntimeException("API request failed: Insufficient
     * balance") unwraps to that message. The prefix is then dropped, and the insufficient-balance
     * branch returns its text with no code.
     */
    public static String unwrapMessage(Throwable throwable) {
        return sanitizeApiMessage(extractRawMessage(throwable));
    }

    private static String extractRawMessage(Throwable throwable) {
        Throwable current = throwable;
        // Strips any number of nested CompletionException layers and stops at a layer with no
        // cause. ExecutionException and other wrappers are not unwrapped. throwable must be
        // non-null.
        while (current instanceof CompletionException && current.getCause() != null) {
            current = current.getCause();
        }
        // A blank message falls back to the simple class name. For example, a message-less
        // UnknownHostException yields "UnknownHostException", which the network branch then
        // matches through "unknownhost".
        return current.getMessage() == null || current.getMessage().isBlank()
                ? current.getClass().getSimpleName()
                : current.getMessage();
    }

    private static String sanitizeApiMessage(String raw) {
        return classifyUiError(raw).displayText();
    }

    /**
     * The checks run top to bottom and the first match wins, so order matters. A text containing
     * both "forbidden" and "timeout" gets CB-202, not CB-002. "401" and "403" are matched as plain
     * substrings anywhere in the text.
     */
    private static UiError classifyUiError(String raw) {
        if (raw == null || raw.isBlank()) {
            return new UiError(ERROR_CODE_UNKNOWN, formatGenericError(ERROR_CODE_UNKNOWN));
        }

        String trimmed = raw.trim();
        // normalized is used only for matching. trimmed keeps the original case, both for
        // pass-through text and for the recursive call.
        String normalized = raw.toLowerCase(Locale.ROOT).trim();
        if (normalized.startsWith("возникла ошибка")) {
            return new UiError("", trimmed);
        }
        if (normalized.startsWith("api request failed: ")) {
            // The prefix is cut from trimmed by its length, which lines up with the match on
            // normalized because both are trimmed the same way. Whatever remains goes through
            // every check again.
            return classifyUiError(trimmed.substring("API request failed: ".length()));
        }

        if (normalized.contains("insufficient balance")) {
            return new UiError("", "Недостаточно средств.");
        }

        if (normalized.contains("secure bootstrap unavailable")
                || normalized.contains("secure session response has no token")) {
            return new UiError(ERROR_CODE_SECURE_SESSION_UNAVAILABLE,
                    formatGenericError(ERROR_CODE_SECURE_SESSION_UNAVAILABLE));
        }

        if (normalized.contains("secure session handshake failed")
                || normalized.contains("secure session authentication failed")
                || normalized.contains("invalid x25519 server public key")
                || normalized.contains("could not derive secure session secret")
                || normalized.contains("could not derive secure session key")
                || normalized.contains("secure bootstrap returned incomplete data")) {
            return new UiError(ERROR_CODE_SECURE_SESSION_FAILED,
                    formatGenericError(ERROR_CODE_SECURE_SESSION_FAILED));
        }

        if (normalized.contains("server session flow still requires legacy transport encryption")
                || normalized.contains("secure session transport key is missing")
                || normalized.contains("missing legacy encryption")
                || normalized.contains("legacy encrypted api requests")
                || normalized.contains("missing carmona_api_key")
                || normalized.contains("missing carmona_api_enc_key")) {
            return new UiError(ERROR_CODE_SECURE_SESSION_LEGACY,
                    formatGenericError(ERROR_CODE_SECURE_SESSION_LEGACY));
        }

        if (normalized.contains("401") || normalized.contains("unauthorized")) {
            return new UiError(ERROR_CODE_UNAUTHORIZED,
                    formatGenericError(ERROR_CODE_UNAUTHORIZED));
        }
        if (normalized.contains("403") || normalized.contains("forbidden")) {
            return new UiError(ERROR_CODE_FORBIDDEN,
                    formatGenericError(ERROR_CODE_FORBIDDEN));
        }

        if (normalized.contains("network is unreachable")
                || normalized.contains("no route to host")
                || normalized.contains("unknownhost")
                || normalized.contains("unresolvedaddressexception")) {
            return new UiError(ERROR_CODE_NETWORK, formatInternetError(ERROR_CODE_NETWORK));
        }

        if (normalized.contains("connection refused")
                || normalized.contains("timed out")
                || normalized.contains("timeout")
                || normalized.contains("api unavailable")
                || normalized.contains("connectexception")) {
            return new UiError(ERROR_CODE_SERVER, formatServerError(ERROR_CODE_SERVER));
        }

        return new UiError(ERROR_CODE_UNKNOWN, formatGenericError(ERROR_CODE_UNKNOWN));
    }

    /**
     * All three templates start with the phrase that the pass-through check at the top of
     * classifyUiError looks for. Feeding a formatted message back in therefore returns it
     * unchanged, with an empty code.
     */
    public static String formatGenericError(String code) {
        return "Возникла ошибка. Код: " + code;
    }

    public static String formatInternetError(String code) {
        return "Возникла ошибка, проверьте подключение к интернету. Код: " + code;
    }

    public static String formatServerError(String code) {
        return "Возникла ошибка, проверьте подключение к серверу. Код: " + code;
    }

    /**
     * code is kept next to the text, but only displayText leaves this class.
     */
    private record UiError(String code, String displayText) {
    }
}
