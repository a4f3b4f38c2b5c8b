// Stand-in for the Minecraft server's Bukkit API, so GracePlugin runs here without a server:
// a boss bar that keeps its title, progress and viewers; its colour and style are not drawn here.
package org.bukkit.boss;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.entity.Player;

public class BossBar {

    private final List<Player> players = new ArrayList<>();
    private String title;
    private double progress = 1.0;

    public BossBar(String title) {
        this.title = title;
    }

    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }
    public double getProgress() { return progress; }
    public void setProgress(double progress) { this.progress = progress; }
    public List<Player> getPlayers() { return new ArrayList<>(players); }

    public void addPlayer(Player player) {
        if (!players.contains(player)) players.add(player);
    }

    public void removePlayer(Player player) { players.remove(player); }
    public void removeAll() { players.clear(); }
}
