/* Stand-in de Minecraft (class_2960, Identifier) : la vraie classe vient du jeu. */
package net.minecraft;

/** Identifiant {@code namespace:path}. */
public record class_2960(String namespace, String path) {

    /** Lit {@code namespace:path}. */
    public static class_2960 method_60654(final String id) {
        // Without a colon this throws; Minecraft uses the minecraft namespace instead.
        final int colon = id.indexOf(':');
        return new class_2960(id.substring(0, colon), id.substring(colon + 1));
    }
}
