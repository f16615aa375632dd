// Stand-in for a HolographicDisplays hologram: its location, visibility and lines in order.
package com.gmail.filoghost.holographicdisplays.api;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.inventory.ItemStack;

public class Hologram {
    private final List<Object> lines = new ArrayList<>();
    private final VisibilityManager visibilityManager = new VisibilityManager();
    private Location location;

    Hologram(Location location) {
        this.location = location;
    }

    public Location getLocation() {
        return location;
    }

    public double getX() {
        return location.getX();
    }

    public double getY() {
        return location.getY();
    }

    public double getZ() {
        return location.getZ();
    }

    public VisibilityManager getVisibilityManager() {
        return visibilityManager;
    }

    public void teleport(World world, double x, double y, double z) {
        teleport(new Location(world, x, y, z));
    }

    public void teleport(Location location) {
        this.location = location;
    }

    public void appendTextLine(String text) {
        lines.add(text);
    }

    public void appendItemLine(ItemStack item) {
        lines.add(item);
    }

    /**
     * Here delete only empties the lines, and the hologram stays listed and editable;
     * HolographicDisplays throws on editing a deleted hologram.
     */
    public void delete() {
        lines.clear();
    }

    /**
     * The text and item lines, in the order they were appended.
     */
    public List<Object> getLines() {
        return lines;
    }
}
