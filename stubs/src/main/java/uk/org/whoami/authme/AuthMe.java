// Stand-in for the AuthMe sign-in plug-in: accounts in memory, register and login, moves held until login.
package uk.org.whoami.authme;

import java.util.HashMap;
import java.util.Map;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.plugin.java.JavaPlugin;

import uk.org.whoami.authme.cache.auth.PlayerCache;

public class AuthMe extends JavaPlugin implements Listener {
    public final Management management = new Management();

    public static class Management {
        private final DataSource database = new DataSource();
    }

    public static class DataSource {
        /**
         * Accounts live only in memory and vanish when the run ends, unlike AuthMe's data source,
         * which keeps them in a file or database.
         */
        private final Map<String, String> passwords = new HashMap<String, String>();

        public boolean isAuthAvailable(String name) { return passwords.containsKey(name); }
    }

    @Override
    public void onEnable() {
        this.getServer().getPluginManager().registerEvents(this, this);
    }

    @Override
    public boolean onCommand(Player player, String label, String[] args) {
        String name = player.getName().toLowerCase();
        Map<String, String> passwords = management.database.passwords;
        boolean registered = label.equals("register") && args.length == 2 && args[0].equals(args[1]) && !passwords.containsKey(name);
        boolean loggedIn = label.equals("login") && args.length == 1 && args[0].equals(passwords.get(name));

        if (registered) {
            passwords.put(name, args[0]);
        }

        if (registered || loggedIn) {
            PlayerCache.getInstance().addPlayer(name);
        }

        player.sendMessage(registered || loggedIn ? "Logged in." : "Refused: /" + label);
        return label.equals("register") || label.equals("login");
    }

    @EventHandler(priority = EventPriority.LOWEST)
    public void onPlayerMove(PlayerMoveEvent event) {
        if (!PlayerCache.getInstance().isAuthenticated(event.getPlayer().getName().toLowerCase())) {
            event.setCancelled(true);
        }
    }
}
