package com.dordevia.abdiksmod.accessor;

import net.minecraft.client.Minecraft;

/**
 * Sends messages to the party chat through the server's {@code /pc} command.
 */
public final class PartyChat {
    private PartyChat() {}

    /** @return whether the message was handed to the server. */
    public static boolean send(String message) {
        try {
            if (message == null || message.isBlank()) return false;
            var mc = Minecraft.getInstance();
            if (mc.player == null || mc.getConnection() == null) return false;
            // sendCommand takes the command without a leading slash; the message is passed on
            // unchanged.
            mc.getConnection().sendCommand("pc " + message);
            return true;
        } catch (Throwable t) {
            System.out.println("[AbdiksMod] Party message failed: " + t);
            return false;
        }
    }
}
