// Stand-in for the AuthMe sign-in plug-in's PlayerCache: the lower-case names of the players logged in.
package uk.org.whoami.authme.cache.auth;

import java.util.HashSet;
import java.util.Set;

public class PlayerCache {
    private static final PlayerCache INSTANCE = new PlayerCache();

    private final Set<String> players = new HashSet<String>();

    public static PlayerCache getInstance() { return INSTANCE; }
    public boolean isAuthenticated(String name) { return players.contains(name); }
    public void addPlayer(String name) { players.add(name); }
    public void removePlayer(String name) { players.remove(name); }
}
