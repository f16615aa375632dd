/*
 * Builds a world, a player and a hologram provider, sends the player a title, and then runs the
 * same fill-and-print steps on two hologram types. One type comes from HologramEntryFactory and
 * the other from HologramFactory. Both are filled through the shared HologramBase methods, so the
 * printed positions and lines can be compared side by side. It ends by printing one formatted
 * duration and one sorted array.
 */
import java.util.Arrays;
import java.util.List;

import com.gmail.filoghost.holographicdisplays.api.HologramsAPI;
import eu.decentsoftware.holograms.api.DHAPI;
import hologram.HologramBase;
import hologram.HologramEntry;
import hologram.HologramEntryFactory;
import hologram.HologramFactory;
import hologram.HologramWrapper;
import app.invoke.ArraySorter;
import app.lazy.TimeFormat;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import plugin.core.support.HologramProvider;
import title.TitleSender;

/**
 * Does the server's part with the stand-ins of stubs/, then calls the library once per area.
 * Hidden strings show as their keys: the hologram name prefix is 95, the duration placeholders
 * are 4294967373 (days) to 4294967376 (seconds).
 */
public class Example {

    public static void main(String[] args) {
        World world = new World();
        Player player = new Player("Steve");
        HologramProvider provider = new HologramProvider();

        // The three numbers go to TitleSender unchanged, in the order 10, 70, 20, before the title
        // and subtitle text.
        TitleSender.sendTitle(player, 10, 70, 20, "Welcome", "to the server");

        HologramEntry entry = new HologramEntryFactory().create(new Location(world, 0, 64, 0));
        fill(entry, world);
        // The DecentHolograms lookup name is "95" followed by the entry's hashCode in hexadecimal,
        // so the name changes with the entry object.
        show("DecentHolograms", entry, DHAPI.getHologram("95" + Integer.toHexString(entry.hashCode())).getLines());

        HologramWrapper wrapper = new HologramFactory().create(new Location(world, 0, 64, 0));
        fill(wrapper, world);
        // Takes the first hologram in the provider's collection; iterator().next() throws
        // NoSuchElementException when that collection is empty.
        show("HolographicDisplays", wrapper, HologramsAPI.getHolograms(provider).iterator().next().getLines());

        // 90061000 ms is 90061 s, which is one day (86400 s) plus 3661 s, that is one hour, one
        // minute and one second.
        System.out.println(TimeFormat.formatDuration(
                "4294967373 days, 4294967374 hours, 4294967375 minutes, 4294967376 seconds", 90061000L));
        // Prints [1, 3, 5, 7, 9].
        System.out.println(Arrays.toString(ArraySorter.sort(new int[] {5, 3, 9, 1, 7})));
    }

    /**
     * Both hologram types get a text line, then an item line, then the same teleport, so their
     * output differs only by type.
     */
    private static void fill(HologramBase hologram, World world) {
        hologram.appendTextLine("Hello");
        hologram.appendItemLine(new ItemStack());
        hologram.teleport(world, 10, 65, -4);
    }

    private static void show(String plugin, HologramBase hologram, List<?> lines) {
        System.out.println(plugin + " hologram at " + hologram.getX2() + ", " + hologram.getY2() + ", "
                + hologram.getZ2() + " with lines " + lines);
    }
}
