// Stand-in for a HolographicDisplays hologram's visibility: visible by default at first.
package com.gmail.filoghost.holographicdisplays.api;

public class VisibilityManager {
    private boolean visibleByDefault = true;

    public boolean isVisibleByDefault() {
        return visibleByDefault;
    }

    public void setVisibleByDefault(boolean visibleByDefault) {
        this.visibleByDefault = visibleByDefault;
    }
}
