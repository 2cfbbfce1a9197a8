/*
 * Drives the Keypad plug-in through the stub server and checks sign lines, player messages, the
 * text of config.yml and the AuthMe stub's PlayerCache. Each test gets a new Server and temporary
 * folder, starts the server, then fires sign writes, clicks, breaks, moves and teleports.
 * PlayerCache is a static singleton, so a name logged in during one test stays logged in for later
 * ones.
 */
package com.Norreto.keypad;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.Sign;
import org.bukkit.entity.Player;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import uk.org.whoami.authme.cache.auth.PlayerCache;

public class KeypadPluginTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Server server;
    private World world;
    private File config;

    @Before
    public void setUp() {
        server = new Server();
        world = server.createWorld("world", 0, 64, 0);
        // The stub gives each plug-in plugins/<name> under the start folder as its data folder, so
        // this is the file of the plug-in named Keypad.
        config = new File(folder.getRoot(), "plugins/Keypad/config.yml");
    }

    /**
     * Seed config.yml before calling this, since plug-ins enable inside start; the player joins at
     * (0, 64, 0).
     */
    private Player start(String name) throws Exception {
        server.start(folder.getRoot());
        return server.join(name);
    }

    private String config() throws Exception {
        return new String(Files.readAllBytes(config.toPath()), "UTF-8");
    }

    private Block sign(double x) {
        return new Block(new Location(world, x, 64, 0), new Sign());
    }

    /**
     * Each digit gets a fresh sign at x = 1, written as an op and then right-clicked.
     */
    private void tap(Player player, String... digits) {
        for (String digit : digits) {
            Block block = sign(1);
            player.op = true;
            player.writeSign(block, "[Tap]", digit, "", "");
            server.getPluginManager().callEvent(new PlayerInteractEvent(player, Action.RIGHT_CLICK_BLOCK, block));
        }
    }

    @Test
    public void enableCreatesConfigAndDisableSavesRadius() throws Exception {
        server.start(folder.getRoot());
        assertTrue(config.exists());
        server.stop();
        assertTrue(config().contains("radius: 10.0"));
    }

    @Test
    public void enableClampsSavedRadiusAndKeepsSettingsSign() throws Exception {
        config.getParentFile().mkdirs();
        // Seeds radius 250 and a settings sign at x 3; saving must clamp the radius to 100.0 and
        // keep x: 3.
        Files.write(config.toPath(), "settings:\n  radius: 250\nsettings-sign:\n  world: world\n  x: 3\n  y: 64\n  z: 0\n".getBytes("UTF-8"));
        server.start(folder.getRoot());
        server.stop();
        assertTrue(config().contains("radius: 100.0") && config().contains("x: 3"));
    }

    @Test
    public void tapSignBecomesButtonOnlyWithPermissionAndDigit() throws Exception {
        Player player = start("Builder");
        player.permissions.add("keypad.place");
        Block block = sign(1);
        player.writeSign(block, "&b[Tap]", "7", "", "");
        assertArrayEquals(new String[] {ChatColor.AQUA + "[Tap]", "", "7", ""}, ((Sign) block.getState()).getLines());
        assertTrue(player.writeSign(sign(2), "[Tap]", "", "", "").isCancelled());
        assertTrue(player.messages.toString().contains("Put a digit"));
        player.permissions.clear();
        assertTrue(player.writeSign(sign(3), "[Tap]", "5", "", "").isCancelled());
    }

    @Test
    public void settingsSignSetsRadiusUpTo100AndRefusesBadInput() throws Exception {
        Player player = start("Admin");
        player.op = true;
        Block block = sign(5);
        player.writeSign(block, "[settings]", "radius 20", "", "");
        assertArrayEquals(new String[] {ChatColor.AQUA + "[settings]", "radius 20", "", ""}, ((Sign) block.getState()).getLines());
        // Saved at once, while the server still runs: radius 20.0 and the sign's x of 5.
        assertTrue(config().contains("radius: 20.0") && config().contains("x: 5"));
        player.writeSign(sign(6), "[settings]", "radius 150", "", "");
        assertTrue(config().contains("radius: 100.0") && player.messages.toString().contains("Maximum radius"));

        for (String line : new String[] {"radius -1", "radius abc", ""}) {
            assertTrue(player.writeSign(sign(7), "[settings]", line, "", "").isCancelled());
        }

        // List.toString keeps message order, so the pattern requires the negative, non-number and
        // usage refusals in that sequence.
        assertTrue(player.messages.toString().matches(".*negative.*Invalid radius.*Use: \\[settings\\].*"));
        player.op = false;
        assertTrue(player.writeSign(sign(7), "[settings]", "radius 5", "", "").isCancelled());
    }

    @Test
    public void typedPinRegistersNewPlayerThenLogsIn() throws Exception {
        Player player = start("Newbie");
        // The later 1, 3, 4, 5 is this sequence without the 2 and its backspace, so logging in
        // again relies on backspace deleting the last digit.
        tap(player, "1", "2", "backspace", "3", "4", "5");
        assertTrue(player.messages.contains(ChatColor.AQUA + "Code: " + ChatColor.WHITE + "1"));
        assertTrue(PlayerCache.getInstance().isAuthenticated("newbie"));
        // Removing the name logs the player out; the account remains.
        PlayerCache.getInstance().removePlayer("newbie");
        tap(player, "1", "3", "4", "5");
        assertTrue(PlayerCache.getInstance().isAuthenticated("newbie"));
    }

    @Test
    public void signsNeedPermissionToBreak() throws Exception {
        Player player = start("Griefer");
        player.op = true;
        Block tap = sign(1);
        Block settings = sign(5);
        player.writeSign(tap, "[Tap]", "1", "", "");
        player.writeSign(settings, "[settings]", "radius 20", "", "");
        player.op = false;
        assertTrue(server.getPluginManager().callEvent(new BlockBreakEvent(tap, player)).isCancelled());
        assertTrue(player.messages.toString().contains("keypad.break"));
        player.permissions.add("keypad.break");
        assertFalse(server.getPluginManager().callEvent(new BlockBreakEvent(settings, player)).isCancelled());
        // Read before stop, so the break itself must drop the saved settings-sign position.
        assertFalse(config().contains("settings-sign"));
    }

    @Test
    public void playerNotLoggedInWalksOnlyWithinRadius() throws Exception {
        Player player = start("Walker");
        player.move(new Location(world, 4, 64, 4));
        // The AuthMe stub cancels moves of players not logged in, yet (4, 64, 4) is expected after
        // one tick; it lies about 5.7 blocks from spawn, inside radius 10.
        server.getScheduler().tick();
        assertEquals(4, player.getLocation().getX(), 0);
        player.move(new Location(world, 50, 64, 0));
        server.getScheduler().tick();
        // x = 50 lies beyond the radius of 10, so the player stays at x = 4.
        assertEquals(4, player.getLocation().getX(), 0);
    }

    @Test
    public void playerNotLoggedInIsTeleportedOnlyWithinRadius() throws Exception {
        Player player = start("Traveller");
        player.teleport(new Location(world, 50, 64, 0));
        // The AuthMe stub handles only the exact PlayerMoveEvent class, so only the radius decides
        // teleports: x 50 is refused, leaving the player at spawn.
        assertEquals(0, player.getLocation().getX(), 0);
        player.teleport(new Location(world, 4, 64, 4));
        assertEquals(4, player.getLocation().getX(), 0);
        PlayerCache.getInstance().addPlayer("traveller");
        player.teleport(new Location(world, 50, 64, 0));
        assertEquals(50, player.getLocation().getX(), 0);
    }
}
