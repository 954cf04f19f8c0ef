// Stand-in for the Minecraft client: only what the mod calls, plain bodies.
package net.minecraft.client.multiplayer;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.lighting.LevelLightEngine;

/** The level's loaded chunks, keyed by position; the launcher adds them. */
public class ClientChunkCache {
    public final Map<ChunkPos, LevelChunk> chunks = new HashMap<>();
    private final LevelLightEngine lightEngine = new LevelLightEngine();

    /** Null when the chunk is not loaded. */
    public LevelChunk getChunk(int x, int z, boolean load) {
        // Ignores load: an unloaded chunk gives null, where the client returns an empty chunk if
        // load is true.
        return chunks.get(new ChunkPos(x, z));
    }

    public LevelLightEngine getLightEngine() {
        return lightEngine;
    }
}
