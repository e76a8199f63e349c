// Stand-in for the Paper/Bukkit API type org.bukkit.Color (only the members RelishEconomy calls).
package org.bukkit;

public final class Color {

    private final int argb;

    private Color(int argb) {
        this.argb = argb;
    }

    public static Color fromARGB(int alpha, int red, int green, int blue) {
        for (int part : new int[] {alpha, red, green, blue}) {
            if (part < 0 || part > 255) {
                throw new IllegalArgumentException("Colour component out of range 0-255: " + part);
            }
        }
        return new Color(alpha << 24 | red << 16 | green << 8 | blue);
    }
}
