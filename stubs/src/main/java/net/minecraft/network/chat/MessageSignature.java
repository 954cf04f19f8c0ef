// Stand-in for the Minecraft client: only what the mod calls, plain bodies.
package net.minecraft.network.chat;

/** Signature of a signed chat message; only passed along. */
public record MessageSignature(byte[] bytes) {
}
