package org.bukkit.plugin;

import java.util.logging.Logger;

/**
 * Stand-in for Bukkit's Plugin: a plug-in known by its plugin.yml.
 */
public interface Plugin {

    Logger getLogger();

    PluginDescriptionFile getDescription();
}
