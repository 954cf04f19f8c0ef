// Stand-in for the Minecraft client: only what the mod calls, plain bodies.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

public class ClientboundLevelChunkWithLightPacket implements Packet<Object> {
    private final int x;
    private final int z;

    public ClientboundLevelChunkWithLightPacket(int x, int z) {
        this.x = x;
        this.z = z;
    }

    public int getX() {
        return x;
    }

    public int getZ() {
        return z;
    }
}
