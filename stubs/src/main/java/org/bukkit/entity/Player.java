package org.bukkit.entity;

import java.util.Collection;
import java.util.UUID;

import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;

/**
 * Stand-in for Bukkit's Player: an online player who holds a permission when op or when it was
 * granted on joining. What the player is sent prints on standard output as "[NAME] message".
 */
public class Player extends OfflinePlayer implements CommandSender {

    private final boolean op;

    private final Collection<String> permissions;

    public Player(UUID uuid, String name, boolean op, Collection<String> permissions) {
        super(uuid, name);
        this.op = op;
        this.permissions = permissions;
    }

    public boolean isOnline() {
        return true;
    }

    public boolean isOp() {
        return op;
    }

    public boolean hasPermission(String permission) {
        return op || permissions.contains(permission);
    }

    public void sendMessage(String message) {
        System.out.println("[" + getName() + "] " + message);
    }
}
