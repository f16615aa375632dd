/*
 * Creates a new HologramWrapper at the given location to meet the LocationFactory contract.
 */
package hologram;

import org.bukkit.Location;

public class HologramFactory implements LocationFactory<HologramWrapper> {
    @Override
    public HologramWrapper create(Location location) {
        return new HologramWrapper(location);
    }
}
