/*
 * Single-method factory building a HologramBase subtype at a given Location.
 */
package hologram;

import org.bukkit.Location;

@FunctionalInterface
public interface LocationFactory<T extends HologramBase> {
    T create(Location location);
}
