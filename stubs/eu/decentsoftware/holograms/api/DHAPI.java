// Stand-in for the DecentHolograms plugin's API entry point. It keeps the holograms it created
// by name, so a run can see them.
package eu.decentsoftware.holograms.api;

import java.util.HashMap;
import java.util.Map;

import eu.decentsoftware.holograms.api.holograms.Hologram;
import eu.decentsoftware.holograms.api.holograms.HologramLine;

import org.bukkit.Location;
import org.bukkit.inventory.ItemStack;

public class DHAPI {
    private static final Map<String, Hologram> HOLOGRAMS = new HashMap<>();

    public static Hologram createHologram(String name, Location location) {
        Hologram hologram = new Hologram(name, location);
        // Here a second hologram with a used name silently replaces the first; DecentHolograms
        // throws IllegalArgumentException instead.
        HOLOGRAMS.put(name, hologram);
        return hologram;
    }

    public static Hologram getHologram(String name) {
        return HOLOGRAMS.get(name);
    }

    public static void moveHologram(Hologram hologram, Location location) {
        hologram.setLocation(location);
    }

    public static HologramLine addHologramLine(Hologram hologram, String text) {
        HologramLine line = new HologramLine(text);
        hologram.getLines().add(line);
        return line;
    }

    public static HologramLine addHologramLine(Hologram hologram, ItemStack item) {
        HologramLine line = new HologramLine(item);
        hologram.getLines().add(line);
        return line;
    }
}
