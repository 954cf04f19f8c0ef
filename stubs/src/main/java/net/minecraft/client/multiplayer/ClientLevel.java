// Stand-in for the Minecraft client (host): only what the mod calls, plain bodies.
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.scores.Scoreboard;

/**
 * The world as plain data the launcher fills: its entities, the blocks a job reads (unset
 * positions are air) and the scoreboard.
 */
public class ClientLevel {
    public final List<Entity> entities = new ArrayList<>();
    public final Map<BlockPos, BlockState> blocks = new HashMap<>();
    private final ClientChunkCache chunkSource = new ClientChunkCache();
    private final Scoreboard scoreboard = new Scoreboard();

    /** The loaded chunks (none unless the launcher adds some) and the light engine. */
    public ClientChunkCache getChunkSource() {
        return chunkSource;
    }

    public Entity getEntity(int id) {
        for (Entity entity : entities) {
            if (entity.getId() == id) return entity;
        }
        return null;
    }

    public Iterable<Entity> entitiesForRendering() {
        return entities;
    }

    /**
     * Reads only the blocks map, not the chunks in the chunk source, while the client reads blocks
     * from the loaded chunk.
     */
    public BlockState getBlockState(BlockPos pos) {
        return blocks.getOrDefault(pos, Blocks.AIR.defaultBlockState());
    }

    public Scoreboard getScoreboard() {
        return scoreboard;
    }
}
