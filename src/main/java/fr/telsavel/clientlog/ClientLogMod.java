/*
 * Receives log uploads from connected players and writes each one to a per-player folder under
 * DIR, named by UUID. onInitialize registers the payload type and a global receiver, and the
 * receiver hands each payload to the server executor, which calls store. store writes a header
 * plus the bytes to a timestamped .log file and rewrites index.txt. It then calls rotate to cap
 * the folder at KEEP logs. findPlayerDir maps a username back to one of these folders, first by
 * folder name and then by the first line of each index.txt.
 */
package fr.telsavel.clientlog;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_3222;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Client-log server module. On reçoit les logs client des joueurs connectés.
 *
 * Stockage : /home/cobblemon/shared/client-logs/<uuid>/<horodate>.log
 *            + index.txt (pseudo/uuid dernier push). Rotation : N derniers par joueur.
 */
public final class ClientLogMod implements ModInitializer {

    public static final Logger LOG = LoggerFactory.getLogger("telsavel-clientlog");
    public static final Path DIR = Path.of("/home/cobblemon/shared/client-logs");
    /** Conservés par joueur. */
    private static final int KEEP = 10;
    /**
     * Applied in store to the received bytes: when the array is longer than this, only its last
     * MAX_FILE bytes are written.
     */
    private static final int MAX_FILE = 600_000; // tronque à 600 Ko (payload 512 Ko)
    /**
     * Second resolution in UTC, with digits running from year down to second, so sorting these
     * names as text also sorts them by time, which rotate relies on.
     */
    private static final DateTimeFormatter TS =
            DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss").withZone(ZoneOffset.UTC);

    @Override
    public void onInitialize() {
        // A failure here is ignored, because store runs createDirectories again for the player
        // folder before each write.
        try { Files.createDirectories(DIR); } catch (IOException ignored) {}
        PayloadTypeRegistry.playC2S().register(LogPayload.ID, LogPayload.CODEC);
        ServerPlayNetworking.registerGlobalReceiver(LogPayload.ID, (payload, context) -> {
            final class_3222 player = context.player();
            final byte[] data = payload.data;
            // The player and data are taken in the receiver, and store runs later as a task on the
            // server executor.
            context.server().execute(() -> store(player, data));
        });
        LOG.info("telsavel-clientlog ready → {}", DIR);
    }

    private static void store(final class_3222 player, final byte[] data) {
        // Empty uploads write nothing and leave rotation untouched.
        if (player == null || data == null || data.length == 0) return;
        final UUID uuid = player.method_5667();
        final String name = player.method_5820();
        final Path dir = DIR.resolve(uuid.toString());
        try {
            Files.createDirectories(dir);
            final String ts = TS.format(Instant.now());
            // Two uploads from one player in the same second share this name, and the later one
            // replaces the earlier because of TRUNCATE_EXISTING.
            final Path file = dir.resolve(ts + ".log");
            byte[] out = data;
            if (out.length > MAX_FILE) {
                final byte[] cut = new byte[MAX_FILE];
                System.arraycopy(out, out.length - MAX_FILE, cut, 0, MAX_FILE);
                out = cut;
            }
            Files.writeString(file, "# telsavel-clientlog\n# uuid=" + uuid
                    + "\n# username=" + name + "\n# received_utc=" + Instant.now()
                    + "\n# bytes=" + out.length + "\n\n", StandardCharsets.UTF_8,
                    StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);
            // The header was written with truncation, and the raw bytes are appended after it
            // unchanged.
            Files.write(file, out, StandardOpenOption.APPEND);
            Files.writeString(dir.resolve("index.txt"),
                    name + "\n" + uuid + "\nlast=" + ts + "\n",
                    StandardCharsets.UTF_8, StandardOpenOption.CREATE,
                    StandardOpenOption.TRUNCATE_EXISTING);
            // Any failure here or earlier in store is logged as a warning and dropped.
            rotate(dir);
            LOG.info("stored client log {} → {} ({} bytes)", name, file.getFileName(), out.length);
        } catch (Exception e) {
            LOG.warn("store failed for {}: {}", name, e.toString());
        }
    }

    private static void rotate(final Path dir) throws IOException {
        final List<Path> logs = new ArrayList<>();
        try (DirectoryStream<Path> ds = Files.newDirectoryStream(dir, "*.log")) {
            for (Path p : ds) logs.add(p);
        }
        // Ascending name order is oldest first. With 12 logs, entries 0 and 1 are removed, leaving
        // 10.
        logs.sort(Comparator.comparing(Path::getFileName));
        while (logs.size() > KEEP) {
            final Path oldest = logs.remove(0);
            try { Files.deleteIfExists(oldest); } catch (Exception ignored) {}
        }
    }

    /** @return dossier <uuid> correspondant au pseudo (index.txt ou au nom de dossier). */
    public static Path findPlayerDir(final String username) {
        if (username == null || username.isBlank()) return null;
        final String u = username.trim();
        // 1) dossier direct portant le nom (uniquement un sous-dossier immédiat de DIR)
        final Path direct = DIR.resolve(u).normalize();
        if (DIR.equals(direct.getParent()) && Files.isDirectory(direct)) return direct;
        // 2) scan index.txt
        try (DirectoryStream<Path> ds = Files.newDirectoryStream(DIR)) {
            for (Path p : ds) {
                if (!Files.isDirectory(p)) continue;
                final Path idx = p.resolve("index.txt");
                if (!Files.isRegularFile(idx)) continue;
                // Only the first line of index.txt is compared, ignoring case, and the first match
                // in listing order wins. Any listing or read error ends the scan with null.
                final String first = Files.readString(idx, StandardCharsets.UTF_8).split("\n", 2)[0].trim();
                if (first.equalsIgnoreCase(u) || first.toLowerCase(Locale.ROOT).equals(u.toLowerCase(Locale.ROOT))) {
                    return p;
                }
            }
        } catch (Exception ignored) {}
        return null;
    }
}
