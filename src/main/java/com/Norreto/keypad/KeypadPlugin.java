/*
 * Turns signs into a four-digit PIN keypad that logs players in or registers them through AuthMe,
 * and lets players who are not yet authenticated move near world spawn. The sign-placement handler
 * rewrites "[Tap]" signs into digit or backspace buttons, and "[settings]" signs into the holder
 * of the movement radius. Right-clicks on buttons build a per-player code in the input map until a
 * fourth digit triggers submitPin. The movement and teleport handlers combine isAuthenticated and
 * isWithinSpawnRadius, sharing movementRadius with the settings sign. Settings are read from
 * config.yml before the listeners are registered and are written back on disable and whenever the
 * settings sign changes.
 */
package com.Norreto.keypad;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.block.Sign;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.SignChangeEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.plugin.java.JavaPlugin;

public class KeypadPlugin extends JavaPlugin implements Listener {

    /**
     * Partial codes keyed by player name, holding up to three digits between taps. An entry is
     * removed after the fourth digit, or on a backspace with nothing left to delete. Names are
     * used as given here, unlike the lowercased names passed to AuthMe.
     */
    private final Map<String, String> input = new HashMap<String, String>();

    private File settingsFile;
    private YamlConfiguration settings;
    /**
     * Block location of the current settings sign, or null when none is recorded. It is saved as
     * whole-block coordinates.
     */
    private Location settingsLocation;
    /**
     * Horizontal distance in blocks from world spawn within which unauthenticated players may
     * move. loadSettings and the settings sign both cap high values at MAX_RADIUS.
     */
    private double movementRadius = 10.0;

    private static final double MAX_RADIUS = 100.0;

    @Override
    public void onEnable() {
        if (!this.getDataFolder().exists()) {
            this.getDataFolder().mkdirs();
        }

        // Settings are loaded before registerEvents so that the first events already use the
        // stored radius and sign location.
        loadSettings();

        this.getServer().getPluginManager().registerEvents(this, this);

        getLogger().info("Morgan42's keypad plugin, enjoy!.");
        getLogger().info("Keypad movement radius: " + formatRadius(movementRadius) + " blocks from world spawn.");
    }

    @Override
    public void onDisable() {
        // Drops any half-entered codes; the save that follows persists the radius and the sign
        // location.
        input.clear();
        saveSettings();

        getLogger().info("Morgan's Keypad disabled!");
    }

    /**
     * Reads config.yml, creating an empty file first if it is absent. A missing radius falls back
     * to 10, and out-of-range values are clamped, so -5 becomes 0 and 250 becomes 100. The sign
     * location is restored only if its world is loaded at this point; otherwise settingsLocation
     * stays null, and the next save removes the settings-sign section.
     */
    private void loadSettings() {
        settingsFile = new File(this.getDataFolder(), "config.yml");

        if (!settingsFile.exists()) {
            try {
                settingsFile.createNewFile();
                getLogger().info("Created config.yml, wahoo =D");
            } catch (IOException e) {
                getLogger().severe("Could not create config.yml ?: " + e.getMessage());
            }
        }

        settings = YamlConfiguration.loadConfiguration(settingsFile);

        movementRadius = settings.getDouble("settings.radius", 10.0);

        if (movementRadius < 0.0) {
            movementRadius = 0.0;
        }

        if (movementRadius > MAX_RADIUS) {
            movementRadius = MAX_RADIUS;
        }

        if (settings.contains("settings-sign.world")) {
            String worldName = settings.getString("settings-sign.world");
            World world = this.getServer().getWorld(worldName);

            if (world != null) {
                double x = settings.getDouble("settings-sign.x");
                double y = settings.getDouble("settings-sign.y");
                double z = settings.getDouble("settings-sign.z");

                settingsLocation = new Location(world, x, y, z);
            }
        }
    }

    /**
     * Writes the radius and the sign's block coordinates back to config.yml, and returns without
     * writing if settings never loaded. Because coordinates are stored as integers, a reloaded
     * location sits on the block corner.
     */
    private void saveSettings() {
        if (settings == null) {
            return;
        }

        settings.set("settings.radius", movementRadius);

        if (settingsLocation != null && settingsLocation.getWorld() != null) {
            settings.set("settings-sign.world", settingsLocation.getWorld().getName());
            settings.set("settings-sign.x", settingsLocation.getBlockX());
            settings.set("settings-sign.y", settingsLocation.getBlockY());
            settings.set("settings-sign.z", settingsLocation.getBlockZ());
        } else {
            // Setting the path to null deletes the whole settings-sign section, so a stale
            // location is not reloaded.
            settings.set("settings-sign", null);
        }

        try {
            settings.save(settingsFile);
        } catch (IOException e) {
            getLogger().severe("Could not save config.yml: " + e.getMessage());
        }
    }

    @EventHandler(priority = EventPriority.NORMAL)
    public void onSignChange(SignChangeEvent event) {
        Player player = event.getPlayer();

        String tap = null;
        String digit = null;
        boolean settingsSign = false;
        String radius = null;

        // Scans all four lines, with later lines overriding earlier ones; with two digit lines,
        // the last one wins. "&b" codes are stripped before matching the markers and the radius,
        // but digit and backspace matching use the raw line.
        for (int i = 0; i < 4; i++) {
            String line = event.getLine(i);

            if (line == null) {
                continue;
            }

            String clean = line.replace("&b", "").replace("&B", "").trim();

            if (clean.equalsIgnoreCase("[Tap]")) {
                tap = clean;
            } else if (clean.equalsIgnoreCase("[settings]")) {
                settingsSign = true;
            } else if (clean.toLowerCase().startsWith("radius ")) {
                // substring(7) drops the seven characters of "radius ", so "Radius 12.5" yields
                // "12.5".
                radius = clean.substring(7).trim();
            } else if (line.length() == 1 && Character.isDigit(line.charAt(0))) {
                digit = line;
            } else if (line.equalsIgnoreCase("backspace")) {
                digit = "backspace";
            }
        }

        // A settings marker takes precedence over a [Tap] marker on the same sign.
        if (settingsSign) {
            if (!(player.isOp() || player.hasPermission("keypad.place"))) {
                event.setCancelled(true);
                player.sendMessage(ChatColor.RED + "You do not have permission " + "to create settings signs.");
                return;
            }

            if (radius == null) {
                event.setCancelled(true);
                player.sendMessage(ChatColor.RED + "Use: [settings] and radius 10");
                return;
            }

            // For example, "radius 250" is capped to 100 with a warning, "radius -3" cancels the
            // sign, and "radius abc" reaches the NumberFormatException branch. On success the sign
            // is rewritten to a fixed form, so onBlockBreak can recognise it by its
            // colour-stripped first line.
            try {
                double value = Double.parseDouble(radius);

                if (value < 0.0) {
                    event.setCancelled(true);
                    player.sendMessage(ChatColor.RED + "Radius cannot be negative.");
                    return;
                }

                if (value > MAX_RADIUS) {
                    value = MAX_RADIUS;
                    player.sendMessage(ChatColor.YELLOW + "Maximum radius is 100 blocks. " + "Radius has been set to 100.");
                }

                movementRadius = value;

                // Only one settings sign is tracked; placing another one moves the stored location
                // and leaves the old sign in place.
                settingsLocation = event.getBlock().getLocation();

                event.setLine(0, ChatColor.AQUA + "[settings]");
                event.setLine(1, "radius " + formatRadius(value));
                event.setLine(2, "");
                event.setLine(3, "");

                saveSettings();

                player.sendMessage(ChatColor.GREEN + "Keypad movement radius set to " + formatRadius(value) + " blocks from world spawn.");
                player.sendMessage(ChatColor.GREEN + "Settings sign location saved.");

            } catch (NumberFormatException e) {
                event.setCancelled(true);
                player.sendMessage(ChatColor.RED + "Invalid radius. " + "Use something like: radius 10");
            }

            return;
        }

        if (tap == null) {
            return;
        }

        // Players without permission have the placement cancelled with no message.
        if (!(player.isOp() || player.hasPermission("keypad.place"))) {
            event.setCancelled(true);
            return;
        }

        if (digit == null) {
            event.setCancelled(true);
            player.sendMessage(ChatColor.RED + "Put a digit (0-9) or " + "'backspace' somewhere on the sign.");
            return;
        }

        event.setLine(0, ChatColor.AQUA + "[Tap]");
        event.setLine(1, "");
        event.setLine(2, digit);
        event.setLine(3, "");

        player.sendMessage(ChatColor.GREEN + "Keypad button " + digit + " successfully created! =D");
    }

    /**
     * Reads the player's pending code, then either applies a backspace or appends one digit and
     * echoes the result. At four digits it hands the code to submitPin and clears the entry. For
     * example, taps 1, 2, backspace, 3 produce "1", "12", "1", "13".
     */
    @EventHandler(priority = EventPriority.NORMAL)
    public void onPlayerInteract(PlayerInteractEvent event) {
        if (event.getAction() != Action.RIGHT_CLICK_BLOCK) {
            return;
        }

        if (event.getClickedBlock() == null) {
            return;
        }

        if (!(event.getClickedBlock().getState() instanceof Sign)) {
            return;
        }

        Sign sign = (Sign) event.getClickedBlock().getState();

        String firstLine = sign.getLine(0);
        String thirdLine = sign.getLine(2);

        // stripColor removes the AQUA prefix written when the button was created.
        firstLine = ChatColor.stripColor(firstLine);

        if (!firstLine.equalsIgnoreCase("[Tap]")) {
            return;
        }

        if (thirdLine == null || thirdLine.length() == 0) {
            return;
        }

        Player player = event.getPlayer();
        String code = input.get(player.getName());

        if (code == null) {
            code = "";
        }

        // A backspace on an empty code removes the entry. After a deletion the shortened code is
        // stored even when empty, so "5" becomes "" and stays in the map.
        if (thirdLine.equalsIgnoreCase("backspace")) {
            if (code.length() > 0) {
                code = code.substring(0, code.length() - 1);
                input.put(player.getName(), code);
            } else {
                input.remove(player.getName());
            }

            player.sendMessage(ChatColor.AQUA + "Code: " + ChatColor.WHITE + (code.length() == 0 ? "Tap the sign" : code));
            return;
        }

        // Third lines that are not a single digit, such as blank lines on signs made some other
        // way, are ignored.
        if (thirdLine.length() != 1 || !Character.isDigit(thirdLine.charAt(0))) {
            return;
        }

        // Refuses further digits once four are held, although entries are normally cleared right
        // after submitting.
        if (code.length() >= 4) {
            return;
        }

        code = code + thirdLine;
        input.put(player.getName(), code);

        player.sendMessage(ChatColor.AQUA + "Code: " + ChatColor.WHITE + code);

        // A full four-digit code is sent to AuthMe as login or register
        if (code.length() == 4) {
            submitPin(player, code);
            input.remove(player.getName());
        }
    }

    @EventHandler(priority = EventPriority.NORMAL)
    public void onBlockBreak(BlockBreakEvent event) {
        if (!(event.getBlock().getState() instanceof Sign)) {
            return;
        }

        Sign sign = (Sign) event.getBlock().getState();
        String firstLine = ChatColor.stripColor(sign.getLine(0));

        if (firstLine.equalsIgnoreCase("[Tap]")) {
            if (!(event.getPlayer().isOp() || event.getPlayer().hasPermission("keypad.break"))) {
                event.setCancelled(true);
                event.getPlayer().sendMessage(ChatColor.RED + "You need '/op' or keypad.break " + "to break the keypad.");
            }

            return;
        }

        if (firstLine.equalsIgnoreCase("[settings]")) {
            if (!(event.getPlayer().isOp() || event.getPlayer().hasPermission("keypad.break"))) {
                event.setCancelled(true);
                return;
            }

            if (isSettingsSignLocation(event.getBlock().getLocation())) {
                settingsLocation = null;
                saveSettings();
            }
        }
    }

    private boolean isSettingsSignLocation(Location location) {
        if (settingsLocation == null) {
            return false;
        }

        if (settingsLocation.getWorld() == null) {
            return false;
        }

        if (location == null || location.getWorld() == null) {
            return false;
        }

        if (!settingsLocation.getWorld().getName().equals(location.getWorld().getName())) {
            return false;
        }

        return settingsLocation.getBlockX() == location.getBlockX() && settingsLocation.getBlockY() == location.getBlockY() && settingsLocation.getBlockZ() == location.getBlockZ();
    }

    /**
     * Runs at HIGHEST and also receives cancelled events, so it sees moves that other listeners
     * have blocked. Authenticated players and head-only turns with unchanged x, y and z are
     * skipped. For a cancelled move whose destination lies inside the spawn radius, it schedules a
     * teleport there one tick later. The task re-checks that the player is online, still
     * unauthenticated and the spot still inside the radius.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = false)
    public void onPlayerMove(PlayerMoveEvent event) {
        final Player player = event.getPlayer();

        if (isAuthenticated(player)) {
            return;
        }

        Location from = event.getFrom();
        Location to = event.getTo();

        if (from == null || to == null) {
            return;
        }

        if (from.getX() == to.getX() && from.getY() == to.getY() && from.getZ() == to.getZ()) {
            return;
        }

        if (!isWithinSpawnRadius(to)) {
            return;
        }

        // Another plugin blocked the move; allow it a tick later while inside the spawn radius
        if (event.isCancelled()) {
            // Cloned so that later changes to the event's Location object do not move the target.
            final Location allowedLocation = to.clone();

            this.getServer().getScheduler().scheduleSyncDelayedTask(this, new Runnable() {
                @Override
                public void run() {
                    // Looks the player up again by name, because they may have left during the
                    // tick.
                    Player currentPlayer = KeypadPlugin.this.getServer().getPlayer(player.getName());

                    if (currentPlayer == null) {
                        return;
                    }

                    if (isAuthenticated(currentPlayer)) {
                        return;
                    }

                    if (!isWithinSpawnRadius(allowedLocation)) {
                        return;
                    }

                    currentPlayer.teleport(allowedLocation);
                }
            }, 1L);
        }
    }

    /**
     * For unauthenticated players, uncancels every teleport. Targets inside the radius go ahead,
     * and all others are redirected to the spawn of the player's current world, not the
     * destination's world.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = false)
    public void onPlayerTeleport(PlayerTeleportEvent event) {
        Player player = event.getPlayer();

        if (isAuthenticated(player)) {
            return;
        }

        Location to = event.getTo();

        if (to == null) {
            return;
        }

        if (isWithinSpawnRadius(to)) {
            event.setCancelled(false);
            return;
        }

        if (!isWithinSpawnRadius(to)) {
            event.setCancelled(false);
            event.setTo(player.getWorld().getSpawnLocation());
        }
    }

    /**
     * Compares horizontal distance only, ignoring height, and uses squared values to avoid a
     * square root. For example, with spawn at (0, 64, 0), radius 10 and point (6, 200, 8), 36 + 64
     * = 100 ≤ 100, so the point is inside. Spawn is taken from the location's own world.
     */
    private boolean isWithinSpawnRadius(Location location) {
        if (location == null || location.getWorld() == null) {
            return false;
        }

        double radius = movementRadius;

        if (radius < 0.0) {
            radius = 0.0;
        }

        if (radius > MAX_RADIUS) {
            radius = MAX_RADIUS;
        }

        Location spawn = location.getWorld().getSpawnLocation();

        double dx = location.getX() - spawn.getX();
        double dz = location.getZ() - spawn.getZ();

        double distanceSquared = dx * dx + dz * dz;
        double radiusSquared = radius * radius;

        if (distanceSquared <= radiusSquared) {
            return true;
        }

        return false;
    }

    // Queries AuthMe's player cache by reflection
    private boolean isAuthenticated(Player player) {
        try {
            // Looks up the class by name on each call, so there is no compile-time dependency, and
            // passes the player name lowercased. Any failure, including AuthMe being absent, logs
            // a warning and counts the player as unauthenticated.
            Class<?> cls = Class.forName("uk.org.whoami.authme.cache.auth.PlayerCache");

            Method inst = cls.getMethod("getInstance");
            Object obj = inst.invoke(null);

            Method auth = cls.getMethod("isAuthenticated", String.class);
            return (Boolean) auth.invoke(obj, player.getName().toLowerCase());
        } catch (Exception e) {
            getLogger().warning("Could not check AuthMe authentication: " + e.getMessage());
            return false;
        }
    }

    /**
     * A registered player runs login with the PIN; anyone else runs register with the PIN given
     * twice. Because isRegistered returns false on any failure, registration is attempted in that
     * case.
     */
    private void submitPin(Player player, String pin) {
        if (isRegistered(player.getName())) {
            player.performCommand("login " + pin);
        } else {
            player.performCommand("register " + pin + " " + pin);
        }
    }

    // Reads AuthMe's private database field by reflection to check for an existing account
    private boolean isRegistered(String user) {
        // Follows AuthMe's public management field, then the private database field, then calls
        // isAuthAvailable with the lowercased name. Any reflection failure logs a warning, prints
        // the stack trace and returns false.
        try {
            Object authMe = this.getServer().getPluginManager().getPlugin("AuthMe");

            if (authMe == null) {
                getLogger().warning("AuthMe was not found! Please install it! ~Morgan42");
                return false;
            }

            Field managementField = authMe.getClass().getField("management");
            Object management = managementField.get(authMe);

            Field dbField = management.getClass().getDeclaredField("database");
            dbField.setAccessible(true);

            Object db = dbField.get(management);

            Method auth = db.getClass().getMethod("isAuthAvailable", String.class);
            return (Boolean) auth.invoke(db, user.toLowerCase());
        } catch (Exception e) {
            getLogger().warning("Make sure AuthMe 1.2.5 2.6.6 is installed! " + e.getMessage());
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Whole numbers print without a decimal part: 10.0 gives "10", while 12.5 gives "12.5".
     */
    private String formatRadius(double value) {
        if (value == Math.floor(value)) {
            return String.valueOf((int) value);
        }

        return String.valueOf(value);
    }
}
