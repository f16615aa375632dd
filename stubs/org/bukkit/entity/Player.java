// Stand-in for the Bukkit server's Player: a title sent to it is printed as one line.
package org.bukkit.entity;

public class Player {
    private final String name;

    public Player(String name) {
        this.name = name;
    }

    public void sendTitle(String title, String subtitle, int fadeIn, int stay, int fadeOut) {
        // This stub prints the title to standard output; Bukkit shows it on the player's screen.
        System.out.println(name + " title=" + title + " subtitle=" + subtitle
                + " fadeIn=" + fadeIn + " stay=" + stay + " fadeOut=" + fadeOut);
    }
}
