// Stand-in for Fabric Loader: only what the mod calls, plain bodies.
package net.fabricmc.api;

/** The client entrypoint named in fabric.mod.json; the launcher creates it and calls this once. */
public interface ClientModInitializer {
    void onInitializeClient();
}
