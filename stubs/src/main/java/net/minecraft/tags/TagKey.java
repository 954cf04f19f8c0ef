// Stand-in for the Minecraft client: only what the mod calls, plain bodies.
package net.minecraft.tags;

import net.minecraft.resources.Identifier;

public record TagKey<T>(Identifier location) {
}
