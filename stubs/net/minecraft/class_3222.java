/* Stand-in de Minecraft (class_3222, joueur côté serveur) : la vraie classe vient du jeu. */
package net.minecraft;

import java.util.UUID;

/** Joueur connecté au serveur. */
public final class class_3222 {

    private final UUID uuid;
    private final String name;

    public class_3222(final UUID uuid, final String name) {
        this.uuid = uuid;
        this.name = name;
    }

    public UUID method_5667() { return uuid; }

    public String method_5820() { return name; }
}
