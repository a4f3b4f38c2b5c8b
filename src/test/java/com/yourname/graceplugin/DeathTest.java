/*
 * Covers death during grace: an extra life that cancels the loss and restores the player, the
 * daily refill of extra lives, and the deathban with its ban entries, spectator mode and later
 * kick. Player.die returns the fired PlayerDeathEvent, so the plugin's changes to it can be read,
 * and server.tick lets the work it schedules for later ticks run.
 */
package com.yourname.graceplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.LocalDate;
import java.util.UUID;

import org.bukkit.BanList;
import org.bukkit.GameMode;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

/** J27 and J28: dying during grace. */
class DeathTest extends HostTestBase {

    BanList.Entry nameBan(String name) {
        return server.getBanList(BanList.Type.NAME).getBanEntry(name);
    }

    @Test
    void anExtraLifeKeepsThePlayerAndTheirInventory() throws Exception {
        configure("extra-life-enabled", true, "extra-lives", 2);
        Player p = join("Liv");
        Player other = join("Oli");
        p.getInventory().addItem(new ItemStack(Material.BOOK));
        console("grace start world 100");
        // The event is read after the listeners ran: kept inventory and level, no drops, no death
        // message and no dropped experience.
        PlayerDeathEvent death = p.die();
        assertTrue(death.getKeepInventory() && death.getKeepLevel() && death.getDrops().isEmpty());
        assertNull(death.getDeathMessage());
        assertEquals(0, death.getDroppedExp());
        assertEquals(Material.BOOK, p.getInventory().getItem(0).getType());
        assertTrue(saw(other.getMessages(), "Liv used their extra life during the grace period!"));
        // The revival to full health, food and saturation of 20 happens on a later tick, not
        // inside the event.
        server.tick();
        assertFalse(p.isDead());
        assertEquals(20, p.getHealth());
        assertEquals(20, p.getFoodLevel());
        assertEquals(20, p.getSaturation());
        assertTrue(saw(p.getMessages(), "You used your extra life!"));
        assertTrue(saw(p.getMessages(), "You have 1 extra live(s) remaining."));
        // Two lives less the one used leaves 1; the -1 default makes a missing entry fail.
        assertEquals(1, yml("data.yml").getInt("extra-lives." + p.getUniqueId(), -1));
        assertNull(nameBan("Liv"));
    }

    @Test
    void extraLivesComeBackOnANewDay() throws Exception {
        // The UUID is taken from the offline player so data.yml can be seeded before the first
        // join.
        UUID id = server.getOfflinePlayer("Day").getUniqueId();
        edit("config.yml", "extra-life-enabled", true, "extra-lives-daily-reset", true);
        server.disablePlugin(plugin);
        // Editing while disabled means the re-enabled plugin loads exactly 0 lives and a reset
        // date long past.
        edit("data.yml", "extra-lives." + id, 0, "extra-lives-reset." + id, "2000-01-01");
        enable();
        join("Day");
        // The join sees a reset date before today, refills to 1 and stamps today's date.
        assertEquals(1, yml("data.yml").getInt("extra-lives." + id));
        assertEquals(LocalDate.now().toString(), yml("data.yml").getString("extra-lives-reset." + id));
    }

    @Test
    void deathDuringGraceBansSpectatesAndKicks() throws Exception {
        configure("deathban.ban-delay", 0, "deathban.ban-ip", true, "deathban.ban-time", 3600);
        Player p = join("Ban");
        Player other = join("Oth");
        // With no grace running, a death bans no one.
        p.die();
        server.tick();
        assertNull(nameBan("Ban"));
        console("grace start world 100");
        p.die();
        server.tick();
        BanList.Entry ban = nameBan("Ban");
        assertEquals("You have been eliminated!", ban.reason());
        // A ban-time of 3600 seconds puts the expiry an hour ahead; the window allows ten seconds
        // for elapsed time.
        assertTrue(between(ban.expires().getTime() - System.currentTimeMillis(), 3_590_000, 3_600_000));
        assertNotNull(server.getBanList(BanList.Type.IP).getBanEntry(p.getAddress().getAddress().getHostAddress()));
        assertEquals(GameMode.SPECTATOR, p.getGameMode());
        assertTrue(saw(other.getMessages(), "Ban was deathbanned: You have been eliminated!"));
        // The player first stays online as a spectator; 100 ticks later they have been kicked with
        // the ban reason.
        server.tick(100);
        assertFalse(p.isOnline());
        assertEquals("You have been eliminated!", p.getKickReason());
    }

    @Test
    void perWorldOverridesAndTheIgnorePermissionSpareAPlayer() throws Exception {
        configure("deathban.ban-delay", 0, "worlds.world.deathban.enabled", false);
        console("grace start world 100");
        join("Per").die();
        server.tick();
        assertNull(nameBan("Per"));
        configure("worlds.world.deathban.enabled", true, "deathban.ignore-permission", true,
                "deathban.spectator-after-death", false);
        // The player with grace.deathban.ignore dies first, then an ordinary one, and both deaths
        // are handled on the same tick.
        join("Ign", "grace.deathban.ignore").die();
        Player hit = join("Hit");
        hit.die();
        server.tick();
        assertNull(nameBan("Ign"));
        assertNotNull(nameBan("Hit"));
        assertFalse(hit.isOnline());
    }
}
