// Stand-in for the Minecraft server's Bukkit API, so GracePlugin runs here without a server:
// a task the server's scheduler runs on its ticks.
package org.bukkit.scheduler;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.plugin.Plugin;

public abstract class BukkitRunnable implements Runnable {

    private Server.Task task;

    /** Runs after delay ticks (0: the next tick), then every period ticks until cancelled. */
    public void runTaskTimer(Plugin plugin, long delay, long period) {
        task = Bukkit.getServer().schedule(plugin, this, delay, period);
    }

    /** Runs once, after delay ticks. */
    public void runTaskLater(Plugin plugin, long delay) {
        task = Bukkit.getServer().schedule(plugin, this, delay, 0);
    }

    public void cancel() {
        if (task == null) throw new IllegalStateException("Not scheduled yet");
        task.cancel();
    }
}
