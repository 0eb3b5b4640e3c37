/* Stand-in de Fabric Loader : la vraie interface vient du chargeur. */
package net.fabricmc.api;

/** Point d'entrée "main" d'un mod. */
public interface ModInitializer {
    void onInitialize();
}
