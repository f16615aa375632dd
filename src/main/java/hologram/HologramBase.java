/*
 * Declares the operations a hologram supports: reading its location and coordinates, toggling
 * visibility, moving it, appending text or item lines, and deleting it. Subclasses supply all the
 * behaviour.
 */
package hologram;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.inventory.ItemStack;

public abstract class HologramBase {
    public abstract Location getLocation();

    public abstract double getX2();

    public abstract double getY2();

    public abstract double getZ2();

    public abstract boolean isVisible();

    public abstract void setVisible(boolean value);

    public abstract void teleport(World world, double x, double y, double z);

    public abstract void teleport(Location location);

    public abstract void appendTextLine(String line);

    public abstract void appendItemLine(ItemStack itemStack);

    public abstract void delete();
}
