// Stand-in for the Minecraft client: only what the mod calls, plain bodies.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

public record ServerboundRenameItemPacket(String name) implements Packet<Object> {
}
