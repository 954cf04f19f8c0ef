// Stand-in for the Minecraft client: only what the mod calls, plain bodies.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.properties.BooleanProperty;

public class ButtonBlock extends Block {
    /**
     * Minecraft's button state also carries facing and face.
     */
    public static final BooleanProperty POWERED = BooleanProperty.create("powered");

    public ButtonBlock() {
        super(false);
        registerDefaultState(defaultBlockState().setValue(POWERED, false));
    }
}
