/* Exemple : joue le rôle de l'hôte (Fabric Loader + Minecraft) autour du mod, rien de plus. */
package example;

import fr.telsavel.clientlog.ClientLogMod;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_3222;

/** Usage : ClientLogExample GAMEDIR NOM — connecte NOM, JOIN, 51 ticks, DISCONNECT, affiche son dossier. */
public final class ClientLogExample {

    public static void main(final String[] args) {
        System.setProperty(FabricLoader.GAME_DIR, args[0]);
        final String name = args[1];
        FabricLoader.getInstance().getEntrypoints("main", ModInitializer.class).forEach(ModInitializer::onInitialize);
        FabricLoader.getInstance().getEntrypoints("client", ClientModInitializer.class)
                .forEach(ClientModInitializer::onInitializeClient);
        final UUID uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        ClientPlayNetworking.connect(new class_3222(uuid, name));
        ClientPlayConnectionEvents.JOIN.invoker().onPlayReady(null, null, null);
        for (int i = 0; i <= 50; i++) ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(null);
        ClientPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(null, null);
        ClientPlayNetworking.connect(null);
        System.out.println(ClientLogMod.findPlayerDir(name));
    }
}
