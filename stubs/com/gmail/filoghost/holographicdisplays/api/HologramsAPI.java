// Stand-in for the HolographicDisplays plugin's API entry point. It keeps the holograms that
// each plugin created, so a run can see them.
package com.gmail.filoghost.holographicdisplays.api;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.Location;
import org.bukkit.plugin.Plugin;

public class HologramsAPI {
    private static final Map<Plugin, List<Hologram>> HOLOGRAMS = new HashMap<>();

    public static Hologram createHologram(Plugin plugin, Location location) {
        Hologram hologram = new Hologram(location);
        HOLOGRAMS.computeIfAbsent(plugin, owner -> new ArrayList<>()).add(hologram);
        return hologram;
    }

    public static Collection<Hologram> getHolograms(Plugin plugin) {
        return HOLOGRAMS.getOrDefault(plugin, List.of());
    }
}
