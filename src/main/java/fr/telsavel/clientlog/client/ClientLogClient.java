/*
 * Uploads the client's recent log and newest crash report to the server once after joining and
 * again on disconnect. A join starts a tick countdown held in static state. The end-of-tick
 * handler sends with reason join when the countdown reaches zero. The disconnect handler sends
 * with reason disconnect if a join upload happened or was still pending, then resets the state.
 * buildPayload assembles a text report of versions, the tail of latest.log and the newest crash
 * report, and send wraps it in a LogPayload when the server accepts that channel.
 */
package fr.telsavel.clientlog.client;

import fr.telsavel.clientlog.LogPayload;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.loader.api.FabricLoader;

/**
 * Le client envoie {@code latest.log} + dernier crash-report au serveur, à la connexion
 * (après JOIN_DELAY_TICKS ticks) puis à la déconnexion.
 */
public final class ClientLogClient implements ClientModInitializer {

    /** Taille max de la queue de latest.log envoyée. */
    private static final int TAIL_BYTES = 384 * 1024;

    /**
     * -1 means no countdown. JOIN sets it to JOIN_DELAY_TICKS and the tick handler counts it down.
     */
    private static int joinCountdown = -1;
    private static boolean joinSent = false;
    private static final int JOIN_DELAY_TICKS = 50;

    @Override
    public void onInitializeClient() {
        ClientPlayConnectionEvents.JOIN.register((handler, sender, client) -> {
            joinCountdown = JOIN_DELAY_TICKS;
            joinSent = false;
        });
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> {
            // A disconnect during the countdown still uploads, so a session that ends before the
            // join upload is still reported.
            if (joinSent || joinCountdown >= 0) send("disconnect");
            joinCountdown = -1;
            joinSent = false;
        });
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            if (joinCountdown < 0 || joinSent) return;
            // With 50, ticks one to fifty lower it to 0 and the fifty-first tick sends. joinSent
            // then blocks further sends until the next JOIN.
            if (joinCountdown > 0) { joinCountdown--; return; }
            joinSent = true;
            joinCountdown = -1;
            send("join");
        });
        System.err.println("[telsavel-clientlog] client prêt (upload latest.log + crash-reports)");
    }

    private static void send(final String reason) {
        try {
            // Nothing is sent if the server has not registered the channel. Every failure is
            // printed to stderr and swallowed.
            if (!ClientPlayNetworking.canSend(LogPayload.ID)) return;
            final byte[] data = buildPayload(reason);
            if (data.length == 0) return;
            ClientPlayNetworking.send(new LogPayload(data));
            System.err.println("[telsavel-clientlog] envoyé (" + reason + ", " + data.length + " o)");
        } catch (Throwable t) {
            System.err.println("[telsavel-clientlog] envoi échoué: " + t);
        }
    }

    private static byte[] buildPayload(final String reason) throws IOException {
        final Path gameDir = FabricLoader.getInstance().getGameDir();
        final StringBuilder sb = new StringBuilder(64 * 1024);
        sb.append("reason=").append(reason).append('\n');
        sb.append("pack=").append(packVersion(gameDir)).append('\n');
        sb.append("battlehud=").append(modVersion("telsavel-battlehud")).append('\n');
        sb.append("menu=").append(modVersion("telsavel-menu")).append('\n');
        sb.append("clientlog=").append(modVersion("telsavel-clientlog")).append('\n');
        sb.append("gameDir=").append(gameDir.toAbsolutePath()).append('\n');
        sb.append("---- latest.log (tail) ----\n");
        appendTail(sb, gameDir.resolve("logs").resolve("latest.log"), TAIL_BYTES);
        final Path crash = newestCrash(gameDir.resolve("crash-reports"));
        if (crash != null) {
            sb.append("\n---- crash-report ").append(crash.getFileName()).append(" ----\n");
            appendTail(sb, crash, 128 * 1024);
        }
        byte[] out = sb.toString().getBytes(StandardCharsets.UTF_8);
        // The final cut keeps the last MAX_BYTES and drops from the front, header first. A full
        // 384 KiB log tail plus a full 128 KiB crash tail already reach 512 KiB, so in that case
        // the header falls off.
        if (out.length > LogPayload.MAX_BYTES) {
            final byte[] cut = new byte[LogPayload.MAX_BYTES];
            System.arraycopy(out, out.length - LogPayload.MAX_BYTES, cut, 0, LogPayload.MAX_BYTES);
            out = cut;
        }
        return out;
    }

    private static void appendTail(final StringBuilder sb, final Path path, final int maxBytes) throws IOException {
        if (path == null || !Files.isRegularFile(path)) {
            sb.append("(missing)\n");
            return;
        }
        final byte[] all = Files.readAllBytes(path);
        // Reads the whole file and decodes only the last maxBytes. A multibyte character split at
        // the cut decodes as a replacement character.
        final int start = Math.max(0, all.length - maxBytes);
        sb.append(new String(all, start, all.length - start, StandardCharsets.UTF_8));
        // Makes sure the next section starts on a new line.
        if (sb.length() == 0 || sb.charAt(sb.length() - 1) != '\n') sb.append('\n');
    }

    private static Path newestCrash(final Path dir) {
        if (dir == null || !Files.isDirectory(dir)) return null;
        final List<Path> crashes = new ArrayList<>();
        try (DirectoryStream<Path> ds = Files.newDirectoryStream(dir, "*.txt")) {
            for (Path p : ds) crashes.add(p);
        } catch (IOException e) {
            return null;
        }
        // An unreadable modification time counts as the epoch, which ranks that file oldest. With
        // no .txt files the result is null and the crash section is omitted.
        return crashes.stream().max(Comparator.comparing(ClientLogClient::mtime)).orElse(null);
    }

    private static FileTime mtime(final Path p) {
        try { return Files.getLastModifiedTime(p); } catch (IOException e) { return FileTime.fromMillis(0); }
    }

    private static String modVersion(final String modId) {
        return FabricLoader.getInstance().getModContainer(modId)
                .map(c -> c.getMetadata().getVersion().getFriendlyString())
                .orElse("absent");
    }

    /**
     * Tries a non-blank .pack-version in the game folder first, then telsavel-pack.json in the
     * game folder or its parent, and otherwise returns PACK_FALLBACK.
     */
    private static String packVersion(final Path gameDir) {
        try {
            final Path marker = gameDir.resolve(".pack-version");
            if (Files.isRegularFile(marker)) {
                final String v = Files.readString(marker, StandardCharsets.UTF_8).trim();
                if (!v.isEmpty()) return v;
            }
        } catch (Exception ignored) {}
        try {
            Path js = gameDir.resolve("telsavel-pack.json");
            if (!Files.isRegularFile(js)) js = gameDir.getParent() == null ? js : gameDir.getParent().resolve("telsavel-pack.json");
            if (js != null && Files.isRegularFile(js)) {
                final String json = Files.readString(js, StandardCharsets.UTF_8);
                // This is a text scan, not a JSON parse: it takes the text between the first two
                // quotes after the colon that follows "version", so {"version": "2.0"} gives 2.0.
                final int idx = json.indexOf("\"version\"");
                if (idx < 0) return PACK_FALLBACK;
                final int colon = json.indexOf(':', idx);
                final int q1 = json.indexOf('"', colon + 1);
                final int q2 = json.indexOf('"', q1 + 1);
                if (q1 >= 0 && q2 > q1) return json.substring(q1 + 1, q2);
            }
        } catch (Exception ignored) {}
        return PACK_FALLBACK;
    }

    private static final String PACK_FALLBACK = "1.5.303";
}
