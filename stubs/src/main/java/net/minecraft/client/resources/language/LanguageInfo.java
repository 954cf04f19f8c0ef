// Stand-in for the Minecraft client: only what the mod calls, plain bodies.
package net.minecraft.client.resources.language;

/** A language a resource pack offers. */
public record LanguageInfo(String region, String name, boolean bidirectional) {
}
