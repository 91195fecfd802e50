package org.bukkit.scheduler;

import org.bukkit.plugin.Plugin;

/**
 * Stand-in for Bukkit's BukkitScheduler: runs a plug-in's task.
 */
public interface BukkitScheduler {

    BukkitTask runTask(Plugin plugin, Runnable task);
}
