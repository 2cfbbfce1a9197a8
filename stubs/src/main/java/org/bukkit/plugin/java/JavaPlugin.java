// Stand-in for Bukkit's JavaPlugin: what the server hands a plug-in, and the calls it makes to it.
package org.bukkit.plugin.java;

import java.io.File;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.entity.Player;

public class JavaPlugin {
    private Server server;
    private File dataFolder;
    private Logger logger;

    public final void init(Server server, File dataFolder, String name) {
        this.server = server;
        this.dataFolder = dataFolder;
        this.logger = Logger.getLogger(name);
    }

    public Server getServer() { return server; }
    public File getDataFolder() { return dataFolder; }
    public Logger getLogger() { return logger; }

    public void onEnable() {
    }

    public void onDisable() {
    }

    public boolean onCommand(Player player, String label, String[] args) {
        return false;
    }
}
