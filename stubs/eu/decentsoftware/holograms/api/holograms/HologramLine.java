// Stand-in for one line of a DecentHolograms hologram: its text or item.
package eu.decentsoftware.holograms.api.holograms;

public class HologramLine {
    private final Object content;

    public HologramLine(Object content) {
        this.content = content;
    }

    @Override
    public String toString() {
        return String.valueOf(content);
    }
}
