// Stand-in for a DecentHolograms hologram: its name, location, visibility and lines.
package eu.decentsoftware.holograms.api.holograms;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Location;

public class Hologram {
    private final String name;
    private final List<HologramLine> lines = new ArrayList<>();
    private Location location;
    private boolean defaultVisibleState = true;

    public Hologram(String name, Location location) {
        this.name = name;
        this.location = location;
    }

    public String getName() {
        return name;
    }

    public Location getLocation() {
        return location;
    }

    public void setLocation(Location location) {
        this.location = location;
    }

    public boolean isDefaultVisibleState() {
        return defaultVisibleState;
    }

    public void setDefaultVisibleState(boolean defaultVisibleState) {
        this.defaultVisibleState = defaultVisibleState;
    }

    /**
     * Here delete only clears the lines, so DHAPI.getHologram still finds it; DecentHolograms
     * unregisters it, so that lookup gives null.
     */
    public void delete() {
        lines.clear();
    }

    /**
     * The lines in order.
     */
    public List<HologramLine> getLines() {
        return lines;
    }
}
