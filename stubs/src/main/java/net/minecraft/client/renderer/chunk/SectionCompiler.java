// Stand-in for the Minecraft client: only what the mod calls, plain bodies.
package net.minecraft.client.renderer.chunk;

public class SectionCompiler {
}
