/* Stand-in de Fabric API : la vraie classe vient de Fabric API. */
package net.fabricmc.fabric.api.event;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

/** Événement : garde ses écouteurs ; l'hôte les appelle tous par {@link #invoker()}. */
public final class Event<T> {

    private final List<T> listeners = new ArrayList<>();
    private final T invoker;

    public Event(final Function<List<T>, T> invokerFactory) { invoker = invokerFactory.apply(listeners); }

    public void register(final T listener) { listeners.add(listener); }

    public T invoker() { return invoker; }
}
