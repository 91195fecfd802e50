package org.bukkit;

import java.util.UUID;

/**
 * Stand-in for Bukkit's OfflinePlayer: a player known by UUID and name, online or not.
 */
public class OfflinePlayer {

    private final UUID uuid;

    private final String name;

    public OfflinePlayer(UUID uuid, String name) {
        this.uuid = uuid;
        this.name = name;
    }

    public UUID getUniqueId() {
        return uuid;
    }

    public String getName() {
        return name;
    }

    /**
     * The stand-in keeps no player data, so no one has played before it started.
     */
    public boolean hasPlayedBefore() {
        return false;
    }

    public boolean isOnline() {
        return false;
    }
}
