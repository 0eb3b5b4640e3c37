/* Stand-in de Fabric API : la vraie classe vient de Fabric API. */
package net.fabricmc.fabric.api.client.event.lifecycle.v1;

import net.fabricmc.fabric.api.event.Event;

/** Ticks du client. */
public final class ClientTickEvents {

    public static final Event<EndTick> END_CLIENT_TICK =
            new Event<>(listeners -> client -> listeners.forEach(l -> l.onEndTick(client)));

    @FunctionalInterface
    public interface EndTick { void onEndTick(Object client); }

    private ClientTickEvents() {}
}
