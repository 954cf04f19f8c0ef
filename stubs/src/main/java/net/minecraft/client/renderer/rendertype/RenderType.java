// Stand-in for the Minecraft client: only what the mod calls, plain bodies.
package net.minecraft.client.renderer.rendertype;

public class RenderType {
    private final String name;
    private final RenderSetup state;

    private RenderType(String name, RenderSetup state) {
        this.name = name;
        this.state = state;
    }

    static RenderType create(String name, RenderSetup state) {
        return new RenderType(name, state);
    }

    @Override
    public String toString() {
        return name;
    }
}
