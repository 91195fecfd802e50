/*
 * Disabling runs no onDisable, unlike Bukkit, and the data folder is plugins/NAME under the
 * working folder rather than beside the jar.
 */
package org.bukkit.plugin.java;

import java.io.File;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;

/**
 * Stand-in for Bukkit's JavaPlugin: a plug-in's main class. Its data folder is plugins/NAME under
 * the working folder.
 */
public abstract class JavaPlugin implements Plugin {

    private PluginDescriptionFile description;

    private boolean enabled;

    public final void init(PluginDescriptionFile description) {
        this.description = description;
    }

    public Server getServer() {
        return Bukkit.getServer();
    }

    public PluginDescriptionFile getDescription() {
        return description;
    }

    public File getDataFolder() {
        return new File("plugins", description.getName());
    }

    public Logger getLogger() {
        return Logger.getLogger(description.getName());
    }

    public final boolean isEnabled() {
        return enabled;
    }

    /**
     * Enabling calls onEnable, which may disable the plug-in again.
     */
    public final void setEnabled(boolean enabled) {
        this.enabled = enabled;
        if (enabled) {
            onEnable();
        }
    }

    public void onEnable() {
    }

    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        return false;
    }
}
