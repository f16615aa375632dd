// Stand-in for the Bukkit server's scheduler: an asynchronous task runs on a new thread.
package org.bukkit.scheduler;

import org.bukkit.plugin.Plugin;

public class BukkitScheduler {

    /**
     * Returns nothing here; Bukkit's version returns a BukkitTask.
     */
    public void runTaskAsynchronously(Plugin plugin, Runnable task) {
        new Thread(task).start();
    }
}
