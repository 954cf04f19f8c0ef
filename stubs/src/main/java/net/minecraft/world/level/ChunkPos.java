// Stand-in for the Minecraft client: only what the mod calls, plain bodies.
package net.minecraft.world.level;

public class ChunkPos {
    public final int x;
    public final int z;

    public ChunkPos(int x, int z) {
        this.x = x;
        this.z = z;
    }

    public int getMinBlockX() {
        return x << 4;
    }

    public int getMinBlockZ() {
        return z << 4;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ChunkPos p && p.x == x && p.z == z;
    }

    @Override
    public int hashCode() {
        // A simpler hash than Minecraft's, but equal positions still hash alike.
        return 31 * x + z;
    }

    @Override
    public String toString() {
        return "[" + x + ", " + z + "]";
    }
}
