package org.bukkit;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Stand-in for the Bukkit Server: its plug-in and service managers, the players it has seen, who
 * is online, and the console. A player's UUID is made from the name, as in offline mode.
 */
public class Server {

    private final PluginManager pluginManager = new PluginManager();

    private final ServicesManager servicesManager = new ServicesManager();

    private final Map<UUID, OfflinePlayer> players = new HashMap<UUID, OfflinePlayer>();

    private final List<Player> onlinePlayers = new ArrayList<Player>();

    private final CommandSender consoleSender = new CommandSender() {
        public String getName() {
            return "CONSOLE";
        }

        public boolean hasPermission(String permission) {
            return true;
        }

        public void sendMessage(String message) {
            System.out.println(message);
        }
    };

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public ServicesManager getServicesManager() {
        return servicesManager;
    }

    public Collection<Player> getOnlinePlayers() {
        return onlinePlayers;
    }

    public OfflinePlayer getOfflinePlayer(String name) {
        UUID uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        return players.computeIfAbsent(uuid, key -> new OfflinePlayer(key, name));
    }

    public OfflinePlayer getOfflinePlayer(UUID uuid) {
        return players.getOrDefault(uuid, new OfflinePlayer(uuid, null));
    }

    public Player getPlayer(String name) {
        for (Player player : onlinePlayers) {
            if (player.getName().equalsIgnoreCase(name)) {
                return player;
            }
        }
        return null;
    }

    public CommandSender getConsoleSender() {
        return consoleSender;
    }

    /**
     * The player comes online in place of the offline player of the same UUID, and the join event
     * is called.
     */
    public void join(Player player) throws ReflectiveOperationException {
        players.put(player.getUniqueId(), player);
        onlinePlayers.add(player);
        pluginManager.callEvent(new PlayerJoinEvent(player));
    }

    /**
     * Runs the command through the first enabled plug-in that declares it in its plugin.yml.
     */
    public void dispatchCommand(CommandSender sender, String commandLine) {
        String[] words = commandLine.trim().split(" +");
        String name = words[0].toLowerCase();
        for (JavaPlugin plugin : pluginManager.getPlugins()) {
            if (plugin.isEnabled() && plugin.getDescription().getCommands().containsKey(name)) {
                plugin.onCommand(sender, new Command(name), words[0], Arrays.copyOfRange(words, 1, words.length));
                return;
            }
        }
        sender.sendMessage("Unknown command");
    }
}
