// Stand-in for Fabric Loader / Fabric API (not served here): only what the mod uses.
package net.fabricmc.api;

/** The mod's client entrypoint. */
public interface ClientModInitializer {
    void onInitializeClient();
}
