/*
 * Drives a hosted client through the bank screen's admin page to check who gets the "Admin" entry,
 * which rights each role draws on the Rights section, and how the user list is ordered. Tests
 * first give nicks a role and rights through setUser, which posts to the bank's admin paths. They
 * then open the screen or the admin page and poll the drawn texts with until, since drawing trails
 * the calls. The clicking, filling and RPC helpers come from AdminPageTest, and userList reads the
 * drawn list by its pixel position under the "Users" header.
 */
package com.jalvenix.bank;

import static com.jalvenix.bank.AdminPageTest.call;
import static com.jalvenix.bank.AdminPageTest.clickLast;
import static com.jalvenix.bank.AdminPageTest.fill;
import static com.jalvenix.bank.AdminPageTest.first;
import static com.jalvenix.bank.AdminPageTest.last;
import static com.jalvenix.bank.AdminPageTest.onRights;
import static com.jalvenix.bank.AdminPageTest.openAdmin;
import static com.jalvenix.bank.AdminPageTest.quiet;
import static com.jalvenix.bank.AdminPageTest.until;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.jalvenix.TestHosts;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import host.Host;

import net.minecraft.client.gui.GuiGraphicsExtractor.DrawnText;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The rules under the admin page: who counts as admin, what each role grants, the user list's filter and order. */
class AdminRulesTest {

    /**
     * JUnit gives each test a fresh directory, used as the host's game directory.
     */
    @TempDir
    Path gameDir;

    @Test
    void theAdminPageShowsForTheAdminRoleOrAnAdminRightButNotForAnOwnerRoleAlone() {
        Host host = new Host(Host.SECOND_PLAYER, gameDir);
        TestHosts.behindLicence();
        // Each row is a role followed by its extra rights: the admin role alone, a plain user with
        // admin_panel, and a moderator with manage_balance; each one must make "Admin" appear.
        for (String[] admin : new String[][] {{"admin"}, {"user", "admin_panel"}, {"moderator", "manage_balance"}}) {
            // Everything after the role is passed as rights, so {"admin"} passes an empty array.
            setUser(host, "Steve", admin[0], Arrays.copyOfRange(admin, 1, admin.length));
            // The check runs against a screen opened after the role change, not the one already
            // open.
            reopen(host);
            until(host, () -> host.frameTexts().contains("Admin"));
        }
        // An owner role with manage_users shows the page; dropping that right on the Rights section hides it.
        for (String owner : new String[] {"server_owner", "bank_owner"}) {
            // Both owner roles start with manage_users, which is what shows the page here.
            setUser(host, "Steve", owner, "manage_users", "view_history");
            reopen(host);
            openAdmin(host, "Rights");
            clickLast(host, "Load");
            // Waiting for the loaded message first makes the following click land on Steve's
            // loaded rights.
            TestHosts.waitForText(host, "Rights loaded: Steve");
            // Clicking "Manage users" turns that right off, leaving view_history, and with it the
            // owner role alone must hide "Admin".
            host.clickText("Manage users", 0);
            until(host, () -> !host.frameTexts().contains("Admin"));
            // The bank's stored rights must hold only view_history, so the click was saved and not
            // just drawn.
            assertEquals("[\"view_history\"]", call(host, "GET", "/admin/users/Steve/rights", null, null).get("rights").toString());
        }
    }

    @Test
    void eachRoleDrawsTheRightsItGrants() {
        Host host = openAdmin(TestHosts.openBank(Host.ADMIN, gameDir), "Rights");
        // The text found at the last drawn "Alex" is replaced with Steve's nick before loading.
        fill(host, last(host, "Alex"), "Steve");
        clickLast(host, "Load");
        TestHosts.waitForText(host, "Rights loaded: Steve");
        // A fresh user with the plain role has no rights drawn.
        assertEquals(List.of(), onRights(host));
        List<String> moderator = List.of("Balance", "History", "Rollbacks", "Reports");
        List<String> admin = List.of("Admin panel", "Manage users", "Balance", "History", "Rollbacks", "Reports", "ATMs");
        // Each step clicks the current role label and waits for the next one, so the roles cycle
        // from User to Owner (bank).
        String[][] steps = {{"User", "Moderator"}, {"Moderator", "Developer"}, {"Developer", "Administration"},
                {"Administration", "Owner (server)"}, {"Owner (server)", "Owner (bank)"}};
        // granted.get(i) is what the role reached by step i draws; for example, step 1 reaches
        // Developer, which draws the same four rights as Moderator.
        List<List<String>> granted = List.of(moderator, moderator, admin,
                List.of("Admin panel", "Manage users", "Balance", "History", "Rollbacks", "Reports", "ATMs", "Server"),
                List.of("Admin panel", "Manage users", "Balance", "History", "Rollbacks", "Reports", "ATMs", "Server", "Roles"));
        for (int i = 0; i < steps.length; i++) {
            host.clickText("Role: " + steps[i][0], 0);
            quiet(host);
            TestHosts.waitForText(host, "Role: " + steps[i][1]);
            assertEquals(granted.get(i), onRights(host));
        }
    }

    @Test
    void theUserListHoldsRolesRightsAndTheSelectedNickByPriorityThenNick() {
        Host host = TestHosts.openBank(Host.ADMIN, gameDir);
        setUser(host, "Zed", "moderator");
        setUser(host, "Bob", "bank_owner");
        setUser(host, "Amy", "moderator");
        setUser(host, "Carl", "user", "view_history");
        setUser(host, "Dave", "user");
        openAdmin(host, "Rights");
        // Expected order: Bob (bank_owner) first, then Alex, then the moderators Amy and Zed by
        // nick, then Carl, a user with a right; Dave, a user with no rights, is not listed.
        until(host, () -> userList(host).equals(List.of("Bob", "Alex", "Amy", "Zed", "Carl")));
        fill(host, last(host, "Alex"), "Dave");
        clickLast(host, "Load");
        TestHosts.waitForText(host, "Rights loaded: Dave");
        // Once loaded, Dave is listed as the selected nick, placed last.
        until(host, () -> userList(host).equals(List.of("Bob", "Alex", "Amy", "Zed", "Carl", "Dave")));
    }

    /** Registers the nick at the bank and gives it the role and rights, as Alex through the bank's admin paths. */
    private static void setUser(Host host, String nick, String role, String... rights) {
        host.bank.handle(nick, "GET", "/health", null, null);
        JsonObject body = new JsonObject();
        body.addProperty("role", role);
        call(host, "POST", "/admin/users/" + nick + "/role", null, body);
        JsonArray list = new JsonArray();
        for (String right : rights) list.add(right);
        // A new body is built so the rights request carries no role field; with no rights given it
        // sends an empty array.
        body = new JsonObject();
        body.add("rights", list);
        call(host, "POST", "/admin/users/" + nick + "/rights", null, body);
    }

    private static void reopen(Host host) {
        // GLFW key 256 is Escape, which closes an open screen; the press is skipped when none is
        // open.
        if (host.screen() != null) host.pressKey(256);
        // The V press must come after the old screen is gone so it opens a fresh one.
        until(host, () -> host.screen() == null);
        TestHosts.pressV(host);
    }

    /** The nicks of the drawn user list, top to bottom: the texts 20 px and then every 22 px below the "Users" header. */
    private static List<String> userList(Host host) {
        DrawnText header = first(host, "Users");
        // Entries sit 4 px left of the header's x; with the header at y 100, the rows are at 120,
        // 142 and 164, and the modulo drops texts drawn between rows.
        return host.frame().stream().filter(t -> t.x() == header.x() - 4 && t.y() > header.y()
                && (t.y() - header.y() - 20) % 22 == 0).map(DrawnText::text).toList();
    }
}
