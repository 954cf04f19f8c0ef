// Stand-in for the Minecraft client: only what the mod calls, plain bodies.
package net.minecraft.core.component;

/** A typed key for a value an item stack carries. */
public final class DataComponentType<T> {
    private final String name;

    public DataComponentType(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
