/*
 * Covers personal grace, saved per player in data.yml as an end time in epoch milliseconds:
 * granting, checking and resetting it from the console, and the grant on join with its action-bar
 * countdown, end notice and completed state. A player whose grace has completed is not given a new
 * one when joining again.
 */
package com.yourname.graceplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

/** J19 and J20: personal grace, granted by command and started on join. */
class PersonalGraceTest extends HostTestBase {

    @Test
    void grantCheckAndResetPersonalGrace() {
        Player bob = join("Bob");
        // 120 seconds is shown as 2 minutes and 0 seconds to both the console and the player.
        assertTrue(saw(console("grace grant Bob 120"), "Granted Bob personal grace for 2 minute(s) and 0 second(s)!"));
        assertTrue(saw(bob.getMessages(), "You have been granted personal grace for 2 minute(s) and 0 second(s)!"));
        assertTrue(yml("data.yml").getLong("player-grace." + bob.getUniqueId()) > System.currentTimeMillis());
        assertTrue(saw(console("grace check Bob"), "Bob's personal grace: ACTIVE ("));
        assertTrue(saw(console("grace reset Bob"), "Reset Bob's personal grace data."));
        assertFalse(yml("data.yml").contains("player-grace." + bob.getUniqueId()));
        assertTrue(saw(console("grace check Bob"), "Bob has no personal grace data."));
        // An unknown name and a negative time each get their own refusal.
        assertTrue(saw(console("grace grant Nobody"), "Player 'Nobody' was not found!"));
        assertTrue(saw(console("grace grant Bob -5"), "Time must be a positive number!"));
    }

    @Test
    void joiningStartsAPersonalGraceOnceThatExpires() throws Exception {
        configure("per-player-grace-enabled", true, "per-player-grace-duration", 2, "action-bar-countdown", true);
        Player p = join("Joy");
        assertTrue(saw(p.getMessages(), "Personal grace period started! Time: 2 second(s)"));
        assertTrue(saw(p.getMessages(), "Personal grace period is active! Time remaining: "));
        server.tick(20);
        // A second of ticks into the two-second grace, the bar reads 00:01 or 00:02.
        assertTrue(plain(p.getActionBar()).matches("Personal Grace: 00:0[12]"));
        tickUntil(() -> p.getTitle() != null, 4000);
        assertEquals("Personal Grace Ended!", plain(p.getTitle()));
        assertTrue(saw(p.getMessages(), "YOUR PERSONAL GRACE HAS ENDED! PVP IS NOW ENABLED FOR YOU!"));
        assertTrue(saw(console("grace check Joy"), "Joy's personal grace: COMPLETED"));
        server.quit(p);
        int seen = p.getMessages().size();
        server.join("Joy");
        // Only messages added since the rejoin are searched, and none announces a new grace.
        assertFalse(saw(p.getMessages().subList(seen, p.getMessages().size()), "Personal grace period started!"));
    }
}
