// Stand-in for the Minecraft client: only what the mod calls, plain bodies.
package net.minecraft.world;

public interface InteractionResult {
    Fail FAIL = new Fail();

    record Fail() implements InteractionResult {
    }
}
