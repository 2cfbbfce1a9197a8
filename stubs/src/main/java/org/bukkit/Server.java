// Stand-in for the Minecraft server: its worlds, players, scheduler and the plug-ins it loads.
package org.bukkit;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

public class Server {
    private final PluginManager pluginManager = new PluginManager();
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final Map<String, World> worlds = new HashMap<String, World>();
    private final Map<String, Player> players = new HashMap<String, Player>();

    public PluginManager getPluginManager() { return pluginManager; }
    public BukkitScheduler getScheduler() { return scheduler; }
    public World getWorld(String name) { return worlds.get(name); }
    /**
     * Exact and case-sensitive; Bukkit also matches a name prefix, ignoring case.
     */
    public Player getPlayer(String name) { return players.get(name); }

    public World createWorld(String name, double x, double y, double z) {
        World world = new World(name, x, y, z);
        worlds.put(name, world);
        return world;
    }

    public Player join(String name) {
        Player player = new Player(this, name, worlds.values().iterator().next().getSpawnLocation());
        players.put(name, player);
        return player;
    }

    // Loads and enables each plug-in named by a plugin.yml on the class path, with its data folder in folder/plugins
    public void start(File folder) throws Exception {
        pluginManager.loadPlugins(this, new File(folder, "plugins"));
    }

    public void stop() {
        pluginManager.disablePlugins();
    }
}
