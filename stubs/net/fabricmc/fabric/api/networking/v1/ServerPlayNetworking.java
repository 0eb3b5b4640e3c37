/* Stand-in de Fabric API : la vraie classe vient de Fabric API. */
package net.fabricmc.fabric.api.networking.v1;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;

import net.minecraft.class_3222;
import net.minecraft.class_8710;
import net.minecraft.class_9129;

/** Réception côté serveur : décode les octets reçus et appelle le receveur du canal. */
public final class ServerPlayNetworking {

    private static final Map<class_8710.class_9154<?>, PlayPayloadHandler<?>> RECEIVERS = new HashMap<>();

    public static <T extends class_8710> boolean registerGlobalReceiver(final class_8710.class_9154<T> id,
                                                                        final PlayPayloadHandler<T> handler) {
        return RECEIVERS.putIfAbsent(id, handler) == null;
    }

    public static boolean hasReceiver(final class_8710.class_9154<?> id) { return RECEIVERS.containsKey(id); }

    /** Paquet reçu de {@code player} : décodé avec le codec enregistré, puis remis au receveur. */
    @SuppressWarnings("unchecked")
    public static void receive(final class_3222 player, final class_8710.class_9154<?> id, final byte[] bytes) {
        // Handled synchronously; the context's server is a plain Executor that runs tasks inline.
        final Object payload = PayloadTypeRegistry.playC2S().codec(id).decode(new class_9129(bytes));
        ((PlayPayloadHandler<Object>) RECEIVERS.get(id)).receive(payload, new Context(player, Runnable::run));
    }

    @FunctionalInterface
    public interface PlayPayloadHandler<T> { void receive(T payload, Context context); }

    /** Contexte de réception : le joueur émetteur et le serveur (qui exécute les tâches). */
    public record Context(class_3222 player, Executor server) {}

    private ServerPlayNetworking() {}
}
