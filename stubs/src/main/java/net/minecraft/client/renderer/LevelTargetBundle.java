// Stand-in for the Minecraft client: only what the mod calls, plain bodies.
package net.minecraft.client.renderer;

import java.util.Set;

import net.minecraft.resources.Identifier;

public class LevelTargetBundle {
    public static final Identifier MAIN_TARGET_ID = Identifier.fromNamespaceAndPath("minecraft", "main");
    public static final Set<Identifier> MAIN_TARGETS = Set.of(MAIN_TARGET_ID);
}
