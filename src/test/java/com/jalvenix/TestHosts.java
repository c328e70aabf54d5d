package com.jalvenix;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalvenix.bank.BankScreen;

import java.lang.reflect.Field;
import java.nio.file.Path;

import host.Host;

import org.lwjgl.glfw.GLFW;

/** Test helpers: a host per test, and the bank screen opened with V behind the licence check. */
public final class TestHosts {

    private TestHosts() {}

    /**
     * Sets BankScreen's static connection cache as if a licensed session had just connected, so
     * the screen skips its probe (the offline account never passes the licence check itself).
     */
    public static void behindLicence() {
        setStatic("sharedApiConnected", true);
        setStatic("sharedConnectionCheckedAt", System.currentTimeMillis());
    }

    /** Clears the cache, so the next screen probes again. */
    public static void resetConnectionCache() {
        setStatic("sharedApiConnected", false);
        setStatic("sharedConnectionCheckedAt", 0L);
    }

    /** Presses V and waits for the bank screen; the caller decides the licence state before. */
    public static BankScreen pressV(Host host) {
        host.pressKey(GLFW.GLFW_KEY_V);
        assertTrue(host.runUntil(() -> host.screen() instanceof BankScreen, 5000), "the bank screen did not open");
        return (BankScreen) host.screen();
    }

    /** Starts a host for the player and opens the bank behind the licence check. */
    public static Host openBank(String player, Path gameDir) {
        Host host = new Host(player, gameDir);
        behindLicence();
        pressV(host);
        return host;
    }

    /** Ticks until some text of the frame contains the given text. */
    public static void waitForText(Host host, String text) {
        assertTrue(host.runUntil(() -> shows(host, text), 8000), "\"" + text + "\" never showed: " + host.frameTexts());
    }

    public static boolean shows(Host host, String text) {
        return host.frameTexts().stream().anyMatch(t -> t.contains(text));
    }

    private static void setStatic(String name, Object value) {
        try {
            Field field = BankScreen.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
