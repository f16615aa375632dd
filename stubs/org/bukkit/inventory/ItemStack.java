// Stand-in for the Bukkit server's ItemStack: a plain class.
package org.bukkit.inventory;

public class ItemStack {
}
