/*
 * Carries one byte array from client to server under the CHAN identifier, with CODEC built from
 * encode and decode, and each of those caps the array at MAX_BYTES.
 */
package fr.telsavel.clientlog;

import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

/** Payload C2S : un gros paquet d'octets (latest.log tronqué + crash-report). */
public final class LogPayload implements class_8710 {

    public static final class_2960 CHAN = class_2960.method_60654("telsavel:clientlog");
    public static final class_8710.class_9154<LogPayload> ID = new class_8710.class_9154<>(CHAN);
    public static final class_9139<class_9129, LogPayload> CODEC =
            class_9139.method_56437(LogPayload::encode, LogPayload::decode);

    public static final int MAX_BYTES = 512 * 1024; // 512 Ko max transmis

    public final byte[] data;

    public LogPayload(final byte[] data) {
        // A null array becomes empty, and any other array is kept as given, not copied.
        this.data = data == null ? new byte[0] : data;
    }

    private static void encode(final class_9129 buf, final LogPayload p) {
        byte[] out = p.data;
        if (out.length > MAX_BYTES) {
            final byte[] cut = new byte[MAX_BYTES];
            System.arraycopy(out, out.length - MAX_BYTES, cut, 0, MAX_BYTES); // on garde la fin (les plus récents)
            out = cut;
        }
        buf.method_10813(out);
    }

    private static LogPayload decode(final class_9129 buf) {
        byte[] b = buf.method_10795();
        // A null read becomes an empty array.
        if (b == null) b = new byte[0];
        // On receipt an oversize array keeps its first MAX_BYTES bytes, while encode keeps the
        // last.
        if (b.length > MAX_BYTES) {
            final byte[] cut = new byte[MAX_BYTES];
            System.arraycopy(b, 0, cut, 0, MAX_BYTES);
            b = cut;
        }
        return new LogPayload(b);
    }

    @Override
    public class_8710.class_9154<? extends class_8710> method_56479() { return ID; }
}
