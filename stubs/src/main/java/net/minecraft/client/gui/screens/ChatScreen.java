// Stand-in for the Minecraft client: only what the mod calls, plain bodies.
package net.minecraft.client.gui.screens;

import net.minecraft.network.chat.Component;

/** The open chat box. */
public class ChatScreen extends Screen {
    private final String initial;

    public ChatScreen(String initial) {
        super(Component.literal("Chat"));
        // The initial text is kept but no input box shows it, unlike the client.
        this.initial = initial;
    }
}
