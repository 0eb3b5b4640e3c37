/* Stand-in de Minecraft (class_9139, codec de paquet) : la vraie interface vient du jeu. */
package net.minecraft;

import java.util.function.BiConsumer;
import java.util.function.Function;

/** Codec : écrit une valeur dans un tampon B et l'en relit. */
public interface class_9139<B, V> {

    void encode(B buf, V value);

    V decode(B buf);

    static <B, V> class_9139<B, V> method_56437(final BiConsumer<B, V> encoder, final Function<B, V> decoder) {
        return new class_9139<>() {
            @Override public void encode(final B buf, final V value) { encoder.accept(buf, value); }
            @Override public V decode(final B buf) { return decoder.apply(buf); }
        };
    }
}
