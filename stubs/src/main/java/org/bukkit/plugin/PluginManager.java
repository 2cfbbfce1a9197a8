// Stand-in for Bukkit's PluginManager: loads plug-ins from each plugin.yml, fires events, hands on commands.
package org.bukkit.plugin;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.Server;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

public class PluginManager {
    private final Map<String, JavaPlugin> plugins = new LinkedHashMap<String, JavaPlugin>();
    private final Map<Method, Listener> handlers = new LinkedHashMap<Method, Listener>();

    public void loadPlugins(Server server, File folder) throws Exception {
        for (URL url : Collections.list(getClass().getClassLoader().getResources("plugin.yml"))) {
            Map<String, String> yml;

            try (InputStream in = url.openStream()) {
                yml = new Yaml().load(in);
            }

            JavaPlugin plugin = (JavaPlugin) Class.forName(yml.get("main")).newInstance();
            plugin.init(server, new File(folder, yml.get("name")), yml.get("name"));
            plugins.put(yml.get("name"), plugin);
        }

        for (JavaPlugin plugin : plugins.values()) {
            plugin.onEnable();
        }
    }

    public void disablePlugins() {
        for (JavaPlugin plugin : plugins.values()) {
            // Bukkit disables plug-ins in reverse load order and unregisters their handlers; this
            // stub does neither.
            plugin.onDisable();
        }
    }

    public JavaPlugin getPlugin(String name) {
        return plugins.get(name);
    }

    public void registerEvents(Listener listener, JavaPlugin plugin) {
        for (Method method : listener.getClass().getMethods()) {
            if (method.isAnnotationPresent(EventHandler.class)) {
                handlers.put(method, listener);
            }
        }
    }

    // Calls the handlers of the event's own class, LOWEST first and HIGHEST last
    public <T extends Event> T callEvent(T event) {
        for (EventPriority priority : EventPriority.values()) {
            for (Map.Entry<Method, Listener> handler : handlers.entrySet()) {
                Method method = handler.getKey();
                EventHandler info = method.getAnnotation(EventHandler.class);

                if (method.getParameterTypes()[0] == event.getClass() && info.priority() == priority && !(info.ignoreCancelled() && event.isCancelled())) {
                    try {
                        method.invoke(handler.getValue(), event);
                    } catch (Exception e) {
                        // A failing handler aborts the whole call here, whereas Bukkit logs the
                        // exception and goes on with the remaining handlers.
                        throw new RuntimeException(e);
                    }
                }
            }
        }

        return event;
    }

    // Hands a player's command to the first plug-in that takes it
    public boolean dispatch(Player player, String line) {
        String[] words = line.split(" ");

        for (JavaPlugin plugin : plugins.values()) {
            // Bukkit routes a command by the commands its plugin.yml declares; this stub offers it
            // to every plug-in in load order.
            if (plugin.onCommand(player, words[0], Arrays.copyOfRange(words, 1, words.length))) {
                return true;
            }
        }

        return false;
    }
}
