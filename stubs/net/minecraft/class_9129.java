/* Stand-in de Minecraft (class_9129, tampon d'octets des paquets) : la vraie classe vient du jeu. */
package net.minecraft;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;

/** Tampon : on écrit dans {@link #toByteArray()}, on relit les octets reçus au constructeur. */
public final class class_9129 {

    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private final ByteBuffer in;

    public class_9129() { this(new byte[0]); }

    public class_9129(final byte[] received) { in = ByteBuffer.wrap(received); }

    public byte[] toByteArray() { return out.toByteArray(); }

    /** Écrit la longueur puis les octets. */
    public void method_10813(final byte[] bytes) {
        // Fixed 4-byte length; Minecraft writes a VarInt prefix.
        out.writeBytes(ByteBuffer.allocate(4).putInt(bytes.length).array());
        out.writeBytes(bytes);
    }

    /** Relit un tableau écrit par {@link #method_10813}. */
    public byte[] method_10795() {
        final byte[] bytes = new byte[in.getInt()];
        in.get(bytes);
        return bytes;
    }
}
