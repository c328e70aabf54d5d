package com.jalvenix.bank;

/**
 * A bank RPC that got no reply: a timeout, an interruption or a failed send.
 */
public final class BankApiException extends Exception {
    public BankApiException(String message, Throwable cause) {
        super(message, cause);
    }
}
