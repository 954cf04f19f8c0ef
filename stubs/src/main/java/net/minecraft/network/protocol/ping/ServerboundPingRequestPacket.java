// Stand-in for the Minecraft client: only what the mod calls, plain bodies.
package net.minecraft.network.protocol.ping;

import net.minecraft.network.protocol.Packet;

public record ServerboundPingRequestPacket(long time) implements Packet<Object> {
}
