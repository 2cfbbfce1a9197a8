/*
 * Builds a world spawning at (0, 64, 0) and sets the radius to 20 with a settings sign written as
 * an op. It then moves the player, prints x, types 1234 on tap signs and stops the server.
 */
package com.Norreto.keypad;

import java.io.File;

import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.Sign;
import org.bukkit.entity.Player;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerInteractEvent;

// Start example: the stand-in server loads the plug-ins from their plugin.yml in run/, and one player uses the signs.
public class KeypadExample {
    public static void main(String[] args) throws Exception {
        Server server = new Server();
        World world = server.createWorld("world", 0, 64, 0);
        server.start(new File("run"));

        Player player = server.join("Steve");
        player.op = true;
        player.writeSign(new Block(new Location(world, 2, 64, 0), new Sign()), "[settings]", "radius 20", "", "");
        player.move(new Location(world, 5, 64, 5));
        // The tick runs the tasks due within one tick before x is printed.
        server.getScheduler().tick();
        System.out.println("Steve is at x=" + player.getLocation().getX() + " before login");

        // split("") yields the digits 1 to 4, each written on a fresh sign at (3, 64, 0) and then
        // right-clicked.
        for (String digit : "1234".split("")) {
            Block button = new Block(new Location(world, 3, 64, 0), new Sign());
            player.writeSign(button, "[Tap]", digit, "", "");
            server.getPluginManager().callEvent(new PlayerInteractEvent(player, Action.RIGHT_CLICK_BLOCK, button));
        }

        server.stop();
    }
}
