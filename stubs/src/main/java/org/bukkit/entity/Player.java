// Stand-in for Bukkit's Player, with what the server does when a player moves or writes a sign.
package org.bukkit.entity;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.Sign;
import org.bukkit.event.block.SignChangeEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerTeleportEvent;

public class Player {
    public boolean op;
    public final Set<String> permissions = new HashSet<String>();
    public final List<String> messages = new ArrayList<String>();

    private final Server server;
    private final String name;
    private Location location;

    public Player(Server server, String name, Location location) {
        this.server = server;
        this.name = name;
        this.location = location;
    }

    public String getName() { return name; }
    public boolean isOp() { return op; }
    /**
     * Bukkit also grants an op any permission left at its default; this stub ignores op and checks
     * only the names added to permissions.
     */
    public boolean hasPermission(String permission) { return permissions.contains(permission); }
    public Location getLocation() { return location; }
    public World getWorld() { return location.getWorld(); }

    public void sendMessage(String message) {
        messages.add(message);
        System.out.println("[" + name + "] " + message);
    }

    public boolean performCommand(String command) {
        System.out.println(name + " issued server command: /" + command);
        return server.getPluginManager().dispatch(this, command);
    }

    public void teleport(Location to) {
        go(new PlayerTeleportEvent(this, location, to));
    }

    public void move(Location to) {
        go(new PlayerMoveEvent(this, location, to));
    }

    private void go(PlayerMoveEvent event) {
        if (!server.getPluginManager().callEvent(event).isCancelled()) {
            location = event.getTo();
        }
    }

    public SignChangeEvent writeSign(Block block, String... lines) {
        SignChangeEvent event = server.getPluginManager().callEvent(new SignChangeEvent(block, this, lines.clone()));

        for (int i = 0; i < 4 && !event.isCancelled(); i++) {
            ((Sign) block.getState()).setLine(i, event.getLine(i));
        }

        return event;
    }
}
