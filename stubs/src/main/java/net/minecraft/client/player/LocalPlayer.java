// Stand-in for the Minecraft client (host): only what the mod calls, plain bodies.
package net.minecraft.client.player;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.chat.Component;

/** The player this client controls; system messages go to the chat. */
public class LocalPlayer extends AbstractClientPlayer {
    public final ClientPacketListener connection;

    public LocalPlayer(ClientPacketListener connection, String name) {
        super(name);
        this.connection = connection;
    }

    @Override
    public void sendSystemMessage(Component message) {
        Minecraft.getInstance().gui.hud.getChat().addClientSystemMessage(message);
    }

    /** Always fully equipped. */
    public float getItemSwapScale(float partialTick) {
        return 1.0f;
    }
}
