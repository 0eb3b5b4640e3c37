/* Stand-in de Fabric API : la vraie classe vient de Fabric API. */
package net.fabricmc.fabric.api.client.networking.v1;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_3222;
import net.minecraft.class_8710;
import net.minecraft.class_9129;

/** Envoi côté client : encode le payload en octets et les remet au serveur. */
public final class ClientPlayNetworking {

    /** Joueur que le serveur associe à cette connexion ; null hors connexion. */
    private static class_3222 player;

    /** Hôte : connecte le client sous ce joueur (null : déconnecte). */
    public static void connect(final class_3222 connected) { player = connected; }

    public static boolean canSend(final class_8710.class_9154<?> id) {
        return player != null && ServerPlayNetworking.hasReceiver(id);
    }

    /**
     * Unlike Fabric API, sends even when disconnected, with a null player.
     */
    public static void send(final class_8710 payload) {
        final class_9129 buf = new class_9129();
        PayloadTypeRegistry.playC2S().codec(payload.method_56479()).encode(buf, payload);
        ServerPlayNetworking.receive(player, payload.method_56479(), buf.toByteArray());
    }

    private ClientPlayNetworking() {}
}
