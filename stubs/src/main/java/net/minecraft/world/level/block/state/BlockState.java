// Stand-in for the Minecraft client: only what the mod calls, plain bodies.
package net.minecraft.world.level.block.state;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/** A block plus its property values; setValue gives a new state. */
public class BlockState {
    private final Block block;
    private final Map<Property<?>, Comparable<?>> values;

    public BlockState(Block block) {
        this(block, Map.of());
    }

    private BlockState(Block block, Map<Property<?>, Comparable<?>> values) {
        this.block = block;
        this.values = values;
    }

    public Block getBlock() {
        return block;
    }

    public boolean is(Block other) {
        return block == other;
    }

    public <T extends Comparable<T>> T getValue(Property<T> property) {
        Comparable<?> value = values.get(property);
        if (value == null) throw new IllegalArgumentException("No property " + property + " on " + block);
        return property.getValueClass().cast(value);
    }

    public <T extends Comparable<T>, V extends T> BlockState setValue(Property<T> property, V value) {
        Map<Property<?>, Comparable<?>> copy = new HashMap<>(values);
        // Any property is accepted here; Minecraft throws when the block's state definition lacks
        // it.
        copy.put(property, value);
        return new BlockState(block, copy);
    }

    public boolean isSolidRender() {
        return block.isSolid();
    }

    public boolean blocksMotion() {
        return block.isSolid();
    }

    public VoxelShape getFaceOcclusionShape(Direction direction) {
        return block.isSolid() ? Shapes.block() : Shapes.empty();
    }

    /** True when this face is hidden next to the neighbour (two solid blocks). */
    public boolean skipRendering(BlockState neighbor, Direction direction) {
        // Minecraft's default is false; solid neighbours are culled through occlusion shapes
        // instead.
        return block.isSolid() && neighbor.isSolidRender();
    }
}
