package org.bukkit.scheduler;

/**
 * Stand-in for Bukkit's BukkitTask: the task that BukkitScheduler.runTask gives back.
 */
public interface BukkitTask {
}
