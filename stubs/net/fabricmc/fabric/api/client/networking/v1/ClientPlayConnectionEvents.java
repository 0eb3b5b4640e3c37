/* Stand-in de Fabric API : la vraie classe vient de Fabric API. */
package net.fabricmc.fabric.api.client.networking.v1;

import net.fabricmc.fabric.api.event.Event;

/** Connexion du client à un serveur. */
public final class ClientPlayConnectionEvents {

    public static final Event<Join> JOIN =
            new Event<>(listeners -> (handler, sender, client) -> listeners.forEach(l -> l.onPlayReady(handler, sender, client)));
    public static final Event<Disconnect> DISCONNECT =
            new Event<>(listeners -> (handler, client) -> listeners.forEach(l -> l.onPlayDisconnect(handler, client)));

    @FunctionalInterface
    public interface Join { void onPlayReady(Object handler, Object sender, Object client); }

    @FunctionalInterface
    public interface Disconnect { void onPlayDisconnect(Object handler, Object client); }

    private ClientPlayConnectionEvents() {}
}
