package com.jalvenix.bank;

/**
 * Reads a setting: the JVM system property of that name, else the environment variable, else null.
 */
public final class BankEnv {

    private BankEnv() {}

    public static String get(String name) {
        String value = System.getProperty(name);
        return value != null ? value : System.getenv(name);
    }
}
