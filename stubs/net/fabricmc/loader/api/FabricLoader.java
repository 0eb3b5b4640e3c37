/* Stand-in de Fabric Loader : le vrai chargeur vient du jeu. Lit les fabric.mod.json du class path (gson). */
package net.fabricmc.loader.api;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

/** Le chargeur : dossier du jeu, mods présents et leurs points d'entrée. */
public final class FabricLoader {

    /** Propriété système qui donne le dossier du jeu. */
    public static final String GAME_DIR = "fabric.gameDir";
    private static final FabricLoader INSTANCE = new FabricLoader();

    public static FabricLoader getInstance() { return INSTANCE; }

    /**
     * Read on each call, unlike the real loader, which fixes it at launch.
     */
    public Path getGameDir() { return Path.of(System.getProperty(GAME_DIR, ".")); }

    /** Le mod {@code id} s'il a un fabric.mod.json sur le class path. */
    public Optional<ModContainer> getModContainer(final String id) {
        return mods().stream().filter(m -> id.equals(m.get("id").getAsString()))
                .map(m -> new ModContainer(new ModMetadata(new Version(m.get("version").getAsString()))))
                .findFirst();
    }

    /** Crée les classes nommées sous {@code entrypoints.<key>} par chaque mod. */
    public <T> List<T> getEntrypoints(final String key, final Class<T> type) {
        final List<T> out = new ArrayList<>();
        for (JsonObject mod : mods()) {
            final JsonObject points = mod.getAsJsonObject("entrypoints");
            if (points == null || !points.has(key)) continue;
            for (JsonElement name : points.getAsJsonArray(key)) {
                try {
                    // Only plain class names; Fabric also accepts {value, adapter} objects and
                    // member references.
                    out.add(type.cast(Class.forName(name.getAsString()).getDeclaredConstructor().newInstance()));
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        return out;
    }

    private static List<JsonObject> mods() {
        final List<JsonObject> mods = new ArrayList<>();
        try {
            for (URL url : Collections.list(FabricLoader.class.getClassLoader().getResources("fabric.mod.json"))) {
                try (Reader r = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
                    mods.add(JsonParser.parseReader(r).getAsJsonObject());
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return mods;
    }

    public record ModContainer(ModMetadata getMetadata) {}

    public record ModMetadata(Version getVersion) {}

    public record Version(String getFriendlyString) {}
}
