// Stand-in for Bukkit's scheduler: delayed tasks run when the server has ticked that often.
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.plugin.java.JavaPlugin;

public class BukkitScheduler {
    private final Map<Runnable, Long> tasks = new LinkedHashMap<Runnable, Long>();
    private long ticks;

    public void scheduleSyncDelayedTask(JavaPlugin plugin, Runnable task, long delay) {
        // Rescheduling the same Runnable replaces its run time here; Bukkit would queue a second
        // task.
        tasks.put(task, ticks + delay);
    }

    public void tick() {
        ticks++;

        for (Runnable task : new ArrayList<Runnable>(tasks.keySet())) {
            if (tasks.get(task) <= ticks) {
                tasks.remove(task);
                task.run();
            }
        }
    }
}
