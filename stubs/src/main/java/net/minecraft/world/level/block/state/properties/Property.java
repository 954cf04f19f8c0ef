// Stand-in for the Minecraft client: only what the mod calls, plain bodies.
package net.minecraft.world.level.block.state.properties;

public abstract class Property<T extends Comparable<T>> {
    private final String name;
    private final Class<T> valueClass;

    protected Property(String name, Class<T> valueClass) {
        this.name = name;
        this.valueClass = valueClass;
    }

    public Class<T> getValueClass() {
        return valueClass;
    }

    @Override
    public String toString() {
        return name;
    }
}
