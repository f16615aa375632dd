// Stand-in for the Bukkit server's World: a plain class.
package org.bukkit;

public class World {
}
