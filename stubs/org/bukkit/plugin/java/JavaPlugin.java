// Stand-in for the Bukkit server's JavaPlugin: constructing one registers it as the loaded
// plugin of its class, as the server's loader would.
package org.bukkit.plugin.java;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Server;
import org.bukkit.plugin.Plugin;

public abstract class JavaPlugin implements Plugin {
    private static final Server SERVER = new Server();
    private static final Map<Class<?>, JavaPlugin> LOADED = new ConcurrentHashMap<>();

    protected JavaPlugin() {
        // Here anyone may construct one, a later instance replacing an earlier; Bukkit's
        // constructor throws outside its plugin class loader.
        LOADED.put(getClass(), this);
    }

    public static <T extends JavaPlugin> T getPlugin(Class<T> type) {
        T plugin = type.cast(LOADED.get(type));
        if (plugin == null) {
            throw new IllegalStateException(type.getName() + " is not loaded");
        }
        return plugin;
    }

    @Override
    public Server getServer() {
        return SERVER;
    }
}
