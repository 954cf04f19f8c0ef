// Stand-in for the Minecraft client: only what the mod calls, plain bodies.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

public class ClientboundSetTimePacket implements Packet<Object> {
}
