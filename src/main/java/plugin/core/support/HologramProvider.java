/*
 * Plugin class whose only added member is a static accessor for its running instance.
 */
package plugin.core.support;

import org.bukkit.plugin.java.JavaPlugin;

/**
 * The plugin that owns the HolographicDisplays holograms. The server loads it like any plugin.
 */
public class HologramProvider extends JavaPlugin {

    /**
     * Returns the instance the server has loaded.
     */
    public static HologramProvider getInstance() {
        // Looks the instance up through Bukkit by class instead of caching it in a static field.
        return getPlugin(HologramProvider.class);
    }
}
