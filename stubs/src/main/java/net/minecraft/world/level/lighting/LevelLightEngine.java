// Stand-in for the Minecraft client: only what the mod calls, plain bodies.
package net.minecraft.world.level.lighting;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;

/** Computes no light: records the positions it was asked to re-check. */
public class LevelLightEngine {
    private final List<BlockPos> checked = new ArrayList<>();

    public void checkBlock(BlockPos pos) {
        checked.add(pos);
    }

    /** Launcher side: the positions re-checked since the last call. */
    public List<BlockPos> takeChecked() {
        List<BlockPos> out = new ArrayList<>(checked);
        checked.clear();
        return out;
    }
}
