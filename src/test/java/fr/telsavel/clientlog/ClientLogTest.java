/*
 * Drives the client log mod the way its host would and checks what ends up in a player's folder
 * under ClientLogMod.DIR. The host classes keep static state: event listeners, the connected
 * player and the game dir system property. Entrypoints therefore run once, while every test
 * connects a fresh random player and resets the client afterwards. Tests fire JOIN, end-tick and
 * DISCONNECT events, or send a LogPayload directly, which is encoded, decoded and handled
 * synchronously. They then read the stored .log files and index.txt.
 */
package fr.telsavel.clientlog;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_3222;

import org.junit.jupiter.api.*;
import org.junit.jupiter.api.io.TempDir;

/** Le mod tel que l'hôte le charge : entrypoints de fabric.mod.json, un joueur connecté, les événements. */
class ClientLogTest {

    @TempDir Path tmp;
    private Path game;
    private String name;
    private UUID uuid;
    private Path dir;

    @BeforeAll
    static void load() {
        // Runs once per class because Event keeps every registered listener. The main entrypoints
        // run before the client ones.
        FabricLoader.getInstance().getEntrypoints("main", ModInitializer.class).forEach(ModInitializer::onInitialize);
        FabricLoader.getInstance().getEntrypoints("client", ClientModInitializer.class)
                .forEach(ClientModInitializer::onInitializeClient);
    }

    @BeforeEach
    void connect() throws IOException {
        game = Files.createDirectories(tmp.resolve("game"));
        // FabricLoader.getGameDir reads this property on each call, so each test's own game dir
        // applies even though the mod was loaded only once.
        System.setProperty(FabricLoader.GAME_DIR, game.toString());
        uuid = UUID.randomUUID();
        // The name looks like "p" followed by 8 hex characters. Being unique per test, it cannot
        // match a folder left by another test.
        name = "p" + uuid.toString().substring(0, 8);
        dir = ClientLogMod.DIR.resolve(uuid.toString());
        // ClientPlayNetworking.send passes this player to ServerPlayNetworking.receive, so every
        // payload sent is attributed to it.
        ClientPlayNetworking.connect(new class_3222(uuid, name));
    }

    @AfterEach
    void disconnect() throws IOException {
        // The player is cleared first, so ClientPlayNetworking.canSend returns false while
        // DISCONNECT runs.
        ClientPlayNetworking.connect(null);
        ClientPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(null, null); // remet le client à zéro
        delete(dir);
    }

    @Test
    void joinUploadAfterFiftyTicksThenDisconnect() throws IOException {
        write("logs/latest.log", "[INFO] fin du log\n");
        write("crash-reports/old.txt", "VIEUX CRASH");
        // An mtime of 0 makes old.txt the older report, and only the newest one is expected in the
        // upload.
        Files.setLastModifiedTime(game.resolve("crash-reports/old.txt"), FileTime.fromMillis(0));
        write("crash-reports/new.txt", "NOUVEAU CRASH");
        write(".pack-version", "2.0.1\n");
        ClientPlayConnectionEvents.JOIN.invoker().onPlayReady(null, null, null);
        // Fifty ticks after JOIN must store nothing. The fifty-first must produce the upload.
        ticks(50);
        assertFalse(Files.exists(dir));
        ticks(1);
        final String log = newest();
        for (String s : List.of("reason=join\n", "pack=2.0.1\n", "clientlog=1.0.0\n", "battlehud=absent\n",
                "[INFO] fin du log\n", "NOUVEAU CRASH")) assertTrue(log.contains(s), s);
        assertFalse(log.contains("VIEUX CRASH"));
        ClientPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(null, null);
        // DISCONNECT is expected to upload at once, with no ticks.
        assertTrue(newest().contains("reason=disconnect\n"));
    }

    @Test
    void oversizedUploadArrivesAsItsNewestBytes() throws IOException {
        final byte[] data = new byte[600 * 1024];
        // Each 1 KiB block repeats one letter, cycling a to z (block 26 is 'a' again). A
        // misaligned tail therefore fails the comparison.
        for (int i = 0; i < data.length; i++) data[i] = (byte) ('a' + i / 1024 % 26);
        ClientPlayNetworking.send(new LogPayload(data));
        final byte[] stored = Files.readAllBytes(logs().get(0));
        // The header must report MAX_BYTES, the size kept, not the 600 KiB sent.
        assertTrue(new String(stored, 0, 200).contains("# bytes=" + LogPayload.MAX_BYTES + "\n"));
        assertArrayEquals(Arrays.copyOfRange(data, data.length - LogPayload.MAX_BYTES, data.length),
                Arrays.copyOfRange(stored, stored.length - LogPayload.MAX_BYTES, stored.length));
    }

    @Test
    void storesHeaderIndexAndKeepsTenNewest() throws IOException {
        Files.createDirectories(dir);
        // Ten empty logs are named 20000101-000000.log through 20000101-000009.log. Fixed-width
        // names make string order match time order.
        for (int i = 0; i < 10; i++) Files.writeString(dir.resolve(String.format("20000101-0000%02d.log", i)), "");
        ClientPlayNetworking.send(new LogPayload("bonjour".getBytes()));
        final List<Path> logs = logs();
        // Storing the eleventh log drops the oldest, so ten remain.
        assertEquals(10, logs.size());
        assertFalse(logs.contains(dir.resolve("20000101-000000.log")));
        final String log = Files.readString(logs.get(9));
        assertTrue(log.startsWith("# telsavel-clientlog\n# uuid=" + uuid + "\n# username=" + name + "\n"));
        // 7 is the length of "bonjour". A blank line separates the header from the raw body.
        assertTrue(log.endsWith("# bytes=7\n\nbonjour"));
        assertEquals(name + "\n" + uuid + "\nlast=" + logs.get(9).getFileName().toString().replace(".log", "") + "\n",
                Files.readString(dir.resolve("index.txt")));
    }

    @Test
    void findsPlayerDirByUuidAndByNameInAnyCase() {
        ClientPlayNetworking.send(new LogPayload("x".getBytes()));
        assertEquals(dir, ClientLogMod.findPlayerDir(uuid.toString()));
        assertEquals(dir, ClientLogMod.findPlayerDir(name.toUpperCase(Locale.ROOT)));
    }

    @Test
    void disconnectWithoutJoinStoresNothing() {
        ClientPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(null, null);
        assertFalse(Files.exists(dir));
    }

    @Test
    void packVersionFromParentJsonElseFallbackAndMissingLog() throws IOException {
        // tmp is the parent of the game dir, so the json sits one level above it.
        final Path json = tmp.resolve("telsavel-pack.json");
        Files.writeString(json, "{\"name\": \"telsavel\", \"version\": \"3.2.1\"}");
        String log = joinUpload();
        assertTrue(log.contains("pack=3.2.1\n"));
        // No logs/latest.log is written in this test.
        assertTrue(log.contains("---- latest.log (tail) ----\n(missing)\n"));
        Files.delete(json);
        // With neither the json nor .pack-version present, the fixed fallback version is expected.
        assertTrue(joinUpload().contains("pack=1.5.303\n"));
    }

    @Test
    void findPlayerDirRejectsBlankUnknownAndOutsideDir() throws IOException {
        // A folder named after the player lies beside DIR, not inside it. "../name" must not
        // resolve to it.
        final Path outside = Files.createDirectories(ClientLogMod.DIR.getParent().resolve(name));
        try {
            assertNull(ClientLogMod.findPlayerDir(" "));
            // Nothing has been sent for this player yet, so its name is unknown.
            assertNull(ClientLogMod.findPlayerDir(name));
            assertNull(ClientLogMod.findPlayerDir("../" + name));
        } finally {
            Files.delete(outside);
        }
    }

    private void write(final String file, final String text) throws IOException {
        Files.createDirectories(game.resolve(file).getParent());
        Files.writeString(game.resolve(file), text);
    }

    private static void ticks(final int n) {
        for (int i = 0; i < n; i++) ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(null);
    }

    private String joinUpload() throws IOException {
        ClientPlayConnectionEvents.JOIN.invoker().onPlayReady(null, null, null);
        // One tick more than the fifty that must not trigger the upload.
        ticks(51);
        return newest();
    }

    private String newest() throws IOException {
        final List<Path> logs = logs();
        return Files.readString(logs.get(logs.size() - 1));
    }

    /** Les .log du joueur, du plus ancien au plus récent. */
    private List<Path> logs() throws IOException {
        try (Stream<Path> s = Files.list(dir)) {
            // Only the .log suffix is kept, which excludes index.txt. Timestamp names make this
            // sort oldest to newest.
            return s.filter(p -> p.toString().endsWith(".log")).sorted().collect(Collectors.toList());
        }
    }

    private static void delete(final Path p) throws IOException {
        if (!Files.exists(p)) return;
        try (Stream<Path> s = Files.walk(p)) {
            // Reverse path order deletes files before their directories. Failed deletions are
            // ignored.
            s.sorted(Comparator.reverseOrder()).forEach(f -> f.toFile().delete());
        }
    }
}
