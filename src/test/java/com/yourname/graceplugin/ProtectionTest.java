/*
 * Covers the listeners that decide what players may do: PvP during world or personal grace, damage
 * flags and no-damage-everything, action flags resolved from region, then world, then global,
 * blocked commands, flight and hunger. Each check fires a Bukkit event through fire or hit and
 * reads isCancelled, changing flags in between with grace flag, configure, or a grace.yml edit
 * followed by grace reload.
 */
package com.yourname.graceplugin;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.block.Block;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.event.entity.CreatureSpawnEvent.SpawnReason;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityPickupItemEvent;
import org.bukkit.event.entity.FoodLevelChangeEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.junit.jupiter.api.Test;

/** J21 to J26: what players may do, decided by the grace and the flags. */
class ProtectionTest extends HostTestBase {

    /** An arrow shot by the given player, flying at the victim. */
    static Projectile arrow(Player shooter, Player victim) {
        // Only the location and the shooter are given, which is enough to trace the damage back to
        // the shooting player.
        return new Projectile() {
            @Override public Location getLocation() { return victim.getLocation(); }
            @Override public Object getShooter() { return shooter; }
        };
    }

    @Test
    void pvpIsBlockedDuringGraceUnlessBypassed() {
        Player a = join("Att");
        Player v = join("Vic");
        console("grace start world 100");
        assertTrue(hit(a, v).isCancelled());
        assertTrue(saw(a.getMessages(), "PVP is disabled during grace period!"));
        // An arrow counts as the shooter's PvP and is cancelled like a melee hit.
        assertTrue(hit(arrow(a, v), v).isCancelled());
        a.grant("grace.bypass");
        assertFalse(hit(a, v).isCancelled());
        console("grace stop");
        Player c = join("Cat");
        assertFalse(hit(c, v).isCancelled());
        console("grace flag allow-pvp false");
        // After the grace, a false global allow-pvp blocks on its own, with a shorter message.
        assertTrue(hit(c, v).isCancelled());
        assertTrue(saw(c.getMessages(), "PVP is disabled!"));
    }

    @Test
    void personalGraceOnEitherSideBlocksPvp() throws Exception {
        // The veteran joins before per-player grace is turned on and gets none; the newcomer joins
        // after and is protected.
        Player veteran = join("Vet");
        configure("per-player-grace-enabled", true);
        Player newcomer = join("New");
        // Protection on either side cancels the hit in both directions; resetting the newcomer
        // lets it through.
        assertTrue(hit(veteran, newcomer).isCancelled());
        assertTrue(hit(newcomer, veteran).isCancelled());
        console("grace reset New");
        assertFalse(hit(veteran, newcomer).isCancelled());
    }

    @Test
    void damageFlagsAndNoDamageEverything() throws Exception {
        Player p = join("Dan");
        assertFalse(fire(new EntityDamageEvent(p)).isCancelled());
        console("grace flag allow-player-damage false");
        assertTrue(fire(new EntityDamageEvent(p)).isCancelled());
        console("grace flag allow-player-damage true");
        configure("no-damage-everything", true);
        // no-damage-everything only acts while a grace runs, so the damage passes until the start.
        assertFalse(fire(new EntityDamageEvent(p)).isCancelled());
        console("grace start world 100");
        assertTrue(fire(new EntityDamageEvent(p)).isCancelled());
        LivingEntity mob = () -> at(3, 64, 3);
        // The mob is a lambda giving only its location; hitting it depends on allow-mob-damage,
        // not on the grace.
        assertFalse(hit(p, mob).isCancelled());
        console("grace flag allow-mob-damage false");
        assertTrue(hit(p, mob).isCancelled());
        assertTrue(saw(p.getMessages(), "Mob damage is disabled here."));
    }

    @Test
    void actionFlagsFollowRegionThenWorldThenGlobal() throws Exception {
        Player p = join("Eve");
        configure("worlds.world.flags.allow-item-drop", false);
        // Outside any region the world flag denies drops, and the player is told why.
        assertTrue(fire(new PlayerDropItemEvent(p)).isCancelled());
        assertTrue(saw(p.getMessages(), "You cannot drop items here."));
        // Region spawn spans -5 to 5 on x and z and 0 to 100 on y; its flags allow drops over the
        // world's denial and deny placing.
        edit("grace.yml", "regions.spawn.world", "world", "regions.spawn.min.x", -5, "regions.spawn.min.y", 0,
                "regions.spawn.min.z", -5, "regions.spawn.max.x", 5, "regions.spawn.max.y", 100, "regions.spawn.max.z", 5,
                "regions.spawn.flags.allow-item-drop", true, "regions.spawn.flags.allow-block-placing", false);
        console("grace reload");
        assertFalse(fire(new PlayerDropItemEvent(p)).isCancelled());
        // At x 0 the block is inside spawn and refused; at x 9 it is outside, where placing is
        // allowed.
        assertTrue(fire(new BlockPlaceEvent(new Block(at(0, 64, 0)), p)).isCancelled());
        assertFalse(fire(new BlockPlaceEvent(new Block(at(9, 64, 0)), p)).isCancelled());
        console("grace flag allow-block-breaking false");
        assertTrue(fire(new BlockBreakEvent(new Block(at(20, 64, 20)), p)).isCancelled());
        console("grace flag allow-item-pickup false");
        assertTrue(fire(new EntityPickupItemEvent(p)).isCancelled());
        console("grace flag allow-mob-spawning false");
        LivingEntity mob = () -> at(20, 64, 20);
        // allow-mob-spawning false cancels natural spawns but leaves custom spawns alone.
        assertTrue(fire(new CreatureSpawnEvent(mob, SpawnReason.NATURAL)).isCancelled());
        assertFalse(fire(new CreatureSpawnEvent(mob, SpawnReason.CUSTOM)).isCancelled());
    }

    @Test
    void blockedCommandsStopWhereCommandsAreNotAllowed() throws Exception {
        configure("blocked-commands", List.of("fly"));
        Player p = join("Fay", "grace.status");
        p.chat("/fly");
        // With commands allowed, /fly passes on to the server, which answers that it does not know
        // it.
        assertTrue(saw(p.getMessages(), "Unknown command."));
        console("grace flag allow-commands false");
        int seen = p.getMessages().size();
        p.chat("/fly");
        // The namespaced form with arguments is blocked too, and exactly two refusals appear.
        p.chat("/essentials:fly now");
        List<String> since = p.getMessages().subList(seen, p.getMessages().size());
        assertTrue(since.stream().allMatch(m -> plain(m).equals("You cannot use that command here.")) && since.size() == 2);
        p.chat("/grace status");
        assertTrue(saw(p.getMessages(), "=== Grace Period Status ==="));
    }

    @Test
    void flightFollowsTheFlagWhereThePlayerIs() throws Exception {
        console("grace flag allow-flight false");
        Player p = join("Fin");
        p.setAllowFlight(true);
        p.setFlying(true);
        p.move(at(3, 64, 0));
        // A move under a false flag takes away both the permission to fly and flying itself.
        assertFalse(p.getAllowFlight() || p.isFlying());
        console("grace flag allow-flight true");
        // Allowing flight again does not restore it on a move in the same world, but moving to
        // another world does.
        p.move(at(3.5, 64, 0.2));
        assertFalse(p.getAllowFlight());
        p.teleport(server.createWorld("other").getSpawnLocation());
        assertTrue(p.getAllowFlight());
        // An allowed flag gives flight back only where it took it, never to a player who had none.
        assertFalse(join("Gus").getAllowFlight());
        console("grace flag allow-flight false");
        p.setGameMode(GameMode.CREATIVE);
        p.move(new Location(p.getWorld(), 9, 64, 9));
        assertTrue(p.getAllowFlight());
        // A move is judged where it ends, both into and out of a region.
        console("grace flag allow-flight true");
        edit("grace.yml", "regions.nofly.world", "world", "regions.nofly.min.x", 10, "regions.nofly.min.y", 0,
                "regions.nofly.min.z", 0, "regions.nofly.max.x", 20, "regions.nofly.max.y", 100, "regions.nofly.max.z", 5,
                "regions.nofly.flags.allow-flight", false);
        console("grace reload");
        Player w = join("Wil");
        w.setAllowFlight(true);
        w.setFlying(true);
        // x 10 is the region's min edge, so the player is inside and loses flight; x 9 is outside,
        // where the global true gives it back.
        w.move(at(10, 64, 0));
        assertFalse(w.getAllowFlight() || w.isFlying());
        w.move(at(9, 64, 0));
        assertTrue(w.getAllowFlight());
    }

    @Test
    void noHungerLossKeepsFoodDuringGrace() throws Exception {
        configure("no-hunger-loss", true);
        Player p = join("Hal");
        p.setFoodLevel(10);
        assertFalse(fire(new FoodLevelChangeEvent(p, 9)).isCancelled());
        console("grace start world 100");
        // During grace a drop from 10 to 9 is cancelled; a rise to 15 is not.
        assertTrue(fire(new FoodLevelChangeEvent(p, 9)).isCancelled());
        assertFalse(fire(new FoodLevelChangeEvent(p, 15)).isCancelled());
    }
}
