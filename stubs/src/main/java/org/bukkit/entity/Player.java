// Stand-in for the Minecraft server's Bukkit API, so GracePlugin runs here without a server:
// a connected player who keeps what the server and plug-ins did to them, for a test to read.
package org.bukkit.entity;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.BaseComponent;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

/**
 * Host-side calls (grant, chat, move, die, setOnline and the getters of what was received) stand
 * for the player's client; the others are the server's API.
 */
public class Player implements LivingEntity, CommandSender, OfflinePlayer {

    private final Server server;
    private final String name;
    private final UUID id;
    private final Set<String> permissions = new HashSet<>();
    private final List<String> messages = new ArrayList<>();
    private final List<Sound> sounds = new ArrayList<>();
    private final Inventory inventory = new Inventory(36, "Inventory");
    private final Spigot spigot = new Spigot();
    private Location location;
    private boolean online;
    private boolean playedBefore;
    private String title;
    private String subtitle;
    private String actionBar;
    private InventoryView openInventory;
    private GameMode gameMode = GameMode.SURVIVAL;
    private boolean allowFlight;
    private boolean flying;
    private boolean dead;
    private double health = 20;
    private int foodLevel = 20;
    private float saturation = 5;
    private String kickReason;

    public Player(Server server, String name, UUID id, Location location) {
        this.server = server;
        this.name = name;
        this.id = id;
        this.location = location;
    }

    // ===== Identity and connection =====

    @Override public String getName() { return name; }
    @Override public UUID getUniqueId() { return id; }
    @Override public boolean hasPlayedBefore() { return playedBefore; }
    @Override public boolean isOnline() { return online; }

    /** Host side: a later connection finds the player has played before. */
    public void setOnline(boolean online) {
        if (this.online && !online) playedBefore = true;
        this.online = online;
    }

    /** This stand-in's players connect from this machine. */
    public InetSocketAddress getAddress() { return new InetSocketAddress(InetAddress.getLoopbackAddress(), 25565); }

    public void kickPlayer(String reason) {
        kickReason = reason;
        server.quit(this);
    }

    public String getKickReason() { return kickReason; }

    // ===== Permissions and commands =====

    /** Host side: what a permissions plug-in would grant. */
    public Player grant(String... granted) {
        permissions.addAll(Arrays.asList(granted));
        return this;
    }

    @Override
    public boolean hasPermission(String permission) { return permissions.contains(permission); }

    public boolean performCommand(String line) { return server.dispatchCommand(this, line); }

    /** Host side: the player types a line; a command is announced to plug-ins before it runs. */
    public void chat(String line) {
        if (!line.startsWith("/")) {
            server.broadcastMessage("<" + name + "> " + line);
            return;
        }
        PlayerCommandPreprocessEvent event = new PlayerCommandPreprocessEvent(this, line);
        server.getPluginManager().callEvent(event);
        if (!event.isCancelled()) server.dispatchCommand(this, line.substring(1));
    }

    // ===== What the player is shown =====

    @Override
    public void sendMessage(String message) {
        messages.add(message);
        server.log("-> " + name + ": " + message);
    }

    public List<String> getMessages() { return messages; }

    public void sendTitle(String title, String subtitle, int fadeIn, int stay, int fadeOut) {
        this.title = title;
        this.subtitle = subtitle;
    }

    public String getTitle() { return title; }
    public String getSubtitle() { return subtitle; }
    public String getActionBar() { return actionBar; }

    public void playSound(Location at, Sound sound, float volume, float pitch) { sounds.add(sound); }
    public List<Sound> getSounds() { return sounds; }

    public Spigot spigot() { return spigot; }

    /** The chat-component side of the API. */
    public class Spigot {

        public void sendMessage(ChatMessageType type, BaseComponent... components) {
            String text = BaseComponent.toPlainText(components);
            if (type == ChatMessageType.ACTION_BAR) actionBar = text;
            else Player.this.sendMessage(text);
        }

        /** Brings a dead player back with full health. */
        public void respawn() {
            if (!dead) return;
            dead = false;
            health = getMaxHealth();
        }
    }

    // ===== Inventories =====

    public Inventory getInventory() { return inventory; }

    public InventoryView openInventory(Inventory top) {
        openInventory = new InventoryView(this, top);
        return openInventory;
    }

    public InventoryView getOpenInventory() { return openInventory; }
    public void closeInventory() { openInventory = null; }

    // ===== Place and movement =====

    @Override public Location getLocation() { return location; }
    public World getWorld() { return location.getWorld(); }

    /** Moves the player at once; a new world is announced with PlayerChangedWorldEvent. */
    public boolean teleport(Location to) {
        World from = getWorld();
        location = to;
        if (from != to.getWorld()) server.getPluginManager().callEvent(new PlayerChangedWorldEvent(this, from));
        return true;
    }

    /** Host side: the player walks; plug-ins may cancel the move. */
    public void move(Location to) {
        PlayerMoveEvent event = new PlayerMoveEvent(this, location, to);
        server.getPluginManager().callEvent(event);
        if (!event.isCancelled()) location = to;
    }

    public GameMode getGameMode() { return gameMode; }
    public void setGameMode(GameMode mode) { gameMode = mode; }
    public boolean getAllowFlight() { return allowFlight; }
    public void setAllowFlight(boolean flight) { allowFlight = flight; }
    public boolean isFlying() { return flying; }
    public void setFlying(boolean value) { flying = value; }

    // ===== Health, food and death =====

    public double getMaxHealth() { return 20; }
    public double getHealth() { return health; }
    public void setHealth(double value) { health = value; }
    public int getFoodLevel() { return foodLevel; }
    public void setFoodLevel(int value) { foodLevel = value; }
    public float getSaturation() { return saturation; }
    public void setSaturation(float value) { saturation = value; }
    public boolean isDead() { return dead; }

    /**
     * Host side: the player dies. Plug-ins see PlayerDeathEvent; the inventory is emptied unless
     * they keep it, and a remaining death message is broadcast.
     */
    public PlayerDeathEvent die() {
        health = 0;
        dead = true;
        List<ItemStack> drops = new ArrayList<>(Arrays.stream(inventory.getContents()).filter(Objects::nonNull).toList());
        PlayerDeathEvent event = new PlayerDeathEvent(this, drops, 7, name + " died");
        server.getPluginManager().callEvent(event);
        if (!event.getKeepInventory()) inventory.clear();
        if (event.getDeathMessage() != null) server.broadcastMessage(event.getDeathMessage());
        return event;
    }
}
