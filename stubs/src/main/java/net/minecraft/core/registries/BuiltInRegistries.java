// Stand-in for the Minecraft client: only what the mod calls, plain bodies.
package net.minecraft.core.registries;

import net.minecraft.core.Registry;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

public class BuiltInRegistries {
    public static final Registry<SoundEvent> SOUND_EVENT = new Registry<>();
    public static final Registry<Block> BLOCK = new Registry<>();

    static {
        Blocks.bootstrap();
    }
}
