/* Stand-in de Minecraft (class_8710, CustomPayload) : la vraie interface vient du jeu. */
package net.minecraft;

/** Payload réseau personnalisé. */
public interface class_8710 {

    class_9154<? extends class_8710> method_56479();

    /** Identifiant d'un type de payload (canal). */
    record class_9154<T extends class_8710>(class_2960 id) {}
}
