/*
 * Builds a HologramEntry at the given location for code that takes a LocationFactory.
 */
package hologram;

import org.bukkit.Location;

public class HologramEntryFactory implements LocationFactory<HologramEntry> {
    @Override
    public HologramEntry create(Location location) {
        return new HologramEntry(location);
    }
}
