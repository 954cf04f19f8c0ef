// Stand-in for the Minecraft client: only what the mod calls, plain bodies.
package net.minecraft.client.input;

/** A typed character. */
public record CharacterEvent(int codepoint, int modifiers) {
}
