// Stand-in for the Bukkit server: it only hands out its scheduler.
package org.bukkit;

import org.bukkit.scheduler.BukkitScheduler;

public class Server {
    private final BukkitScheduler scheduler = new BukkitScheduler();

    public BukkitScheduler getScheduler() {
        return scheduler;
    }
}
