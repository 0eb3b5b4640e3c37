/* Stand-in de Fabric Loader : la vraie interface vient du chargeur. */
package net.fabricmc.api;

/** Point d'entrée "client" d'un mod. */
public interface ClientModInitializer {
    void onInitializeClient();
}
