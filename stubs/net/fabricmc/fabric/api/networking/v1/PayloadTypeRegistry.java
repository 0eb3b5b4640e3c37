/* Stand-in de Fabric API : la vraie classe vient de Fabric API. */
package net.fabricmc.fabric.api.networking.v1;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

/** Codecs des payloads, par sens ; ici seul le sens client → serveur. */
public final class PayloadTypeRegistry {

    private static final PayloadTypeRegistry C2S = new PayloadTypeRegistry();
    private final Map<class_8710.class_9154<?>, class_9139<class_9129, ?>> codecs = new HashMap<>();

    public static PayloadTypeRegistry playC2S() { return C2S; }

    public <T extends class_8710> void register(final class_8710.class_9154<T> id, final class_9139<class_9129, T> codec) {
        // Registering again overwrites here; Fabric API throws instead.
        codecs.put(id, codec);
    }

    /** Codec enregistré pour ce canal (null sinon). */
    @SuppressWarnings("unchecked")
    public <T> class_9139<class_9129, T> codec(final class_8710.class_9154<?> id) {
        return (class_9139<class_9129, T>) codecs.get(id);
    }
}
