// Stand-in for Bukkit's EventPriority, in the order the handlers are called.
package org.bukkit.event;

/**
 * Lacks Bukkit's LOW, HIGH and MONITOR.
 */
public enum EventPriority {
    LOWEST, NORMAL, HIGHEST
}
