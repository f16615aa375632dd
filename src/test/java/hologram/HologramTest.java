/*
 * Runs one script of moves, visibility changes, appended lines and a delete against two hologram
 * adapters, HologramEntry and HologramWrapper. Each result is checked on the hologram that the
 * adapter made through the DecentHolograms or HolographicDisplays API. The helper takes a supplier
 * rather than a list, so the backing hologram's lines are read afresh at every check.
 */
package hologram;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.function.Supplier;

import com.gmail.filoghost.holographicdisplays.api.HologramsAPI;
import eu.decentsoftware.holograms.api.DHAPI;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;
import plugin.core.support.HologramProvider;

class HologramTest {

    private final World world = new World();

    /**
     * Runs every operation on one hologram and checks it against the plugin's own hologram.
     */
    private void actsOnItsOneHologram(HologramBase hologram, Supplier<List<?>> lines) {
        // Both tests create at (0, 64, 0), so the starting y is 64.
        assertEquals(64, hologram.getY2());
        assertTrue(hologram.isVisible());
        hologram.setVisible(false);
        assertFalse(hologram.isVisible());
        hologram.teleport(world, 1, 2, 3);
        // The expected values are written 1.0, 2.0 and 3.0 because List.equals compares boxed
        // values, and a Double never equals an Integer.
        assertEquals(List.of(1.0, 2.0, 3.0), List.of(hologram.getX2(), hologram.getY2(), hologram.getZ2()));
        Location location = new Location(world, 4, 5, 6);
        hologram.teleport(location);
        // assertSame demands the very Location passed in, not a copy with equal coordinates.
        assertSame(location, hologram.getLocation());
        assertEquals(4, hologram.getX2());
        ItemStack item = new ItemStack();
        hologram.appendTextLine("text");
        hologram.appendItemLine(item);
        // Lines are compared through toString. The DecentHolograms list holds HologramLine objects
        // that print their content, while the HolographicDisplays list holds the String and
        // ItemStack themselves.
        assertEquals("text", lines.get().get(0).toString());
        // ItemStack keeps Object's toString, so this matches on class name and identity hash, not
        // on contents.
        assertEquals(item.toString(), lines.get().get(1).toString());
        hologram.delete();
        // Deletion is checked by the backing hologram's lines being empty on a fresh read.
        assertTrue(lines.get().isEmpty());
    }

    @Test
    void decentHologramsEntry() {
        HologramEntry entry = new HologramEntryFactory().create(new Location(world, 0, 64, 0));
        // DecentHolograms holograms are found by name. The expected name is 95 followed by the
        // entry's hashCode in hex, so a hashCode of 255 gives 95ff.
        actsOnItsOneHologram(entry, () -> DHAPI.getHologram("95" + Integer.toHexString(entry.hashCode())).getLines());
    }

    @Test
    void holographicDisplaysWrapperOnceTheProviderIsLoaded() {
        // The provider is built before the wrapper, and the wrapper's hologram is then looked up
        // among the holograms registered under this provider.
        HologramProvider provider = new HologramProvider();
        HologramWrapper wrapper = new HologramFactory().create(new Location(world, 0, 64, 0));
        // The snapshot is taken once, after create. Holograms are appended in creation order, so
        // its last element is the one just made, and its lines stay live because the hologram
        // objects are shared.
        List<com.gmail.filoghost.holographicdisplays.api.Hologram> made = List.copyOf(HologramsAPI.getHolograms(provider));
        actsOnItsOneHologram(wrapper, () -> made.get(made.size() - 1).getLines());
    }
}
