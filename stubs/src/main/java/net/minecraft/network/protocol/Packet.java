// Stand-in for the Minecraft client: only what the mod calls, plain bodies.
package net.minecraft.network.protocol;

/** Anything sent to or received from the server. */
public interface Packet<T> {
}
