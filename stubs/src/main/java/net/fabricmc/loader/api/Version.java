// Stand-in for Fabric Loader: only what the mod calls, plain bodies.
package net.fabricmc.loader.api;

public interface Version {
    String getFriendlyString();
}
