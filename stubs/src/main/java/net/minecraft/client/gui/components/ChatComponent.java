// Stand-in for the Minecraft client: only what the mod calls, plain bodies.
package net.minecraft.client.gui.components;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.client.multiplayer.chat.GuiMessageSource;
import net.minecraft.client.multiplayer.chat.GuiMessageTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MessageSignature;

/** The chat box. Keeps every line added, oldest first. */
public class ChatComponent {
    private final List<Component> allMessages = new ArrayList<>();

    public void addMessage(Component message) {
        addMessage(message, null, null, null);
    }

    public void addMessage(Component message, MessageSignature signature, GuiMessageSource source, GuiMessageTag tag) {
        allMessages.add(message);
        refreshTrimmedMessages();
    }

    /** A line from the client itself, not from the server. */
    public void addClientSystemMessage(Component message) {
        addMessage(message);
    }

    /** Nothing is wrapped or drawn here. */
    private void refreshTrimmedMessages() {
    }

    /** Every line added, oldest first (read-only view). */
    public List<Component> recent() {
        return Collections.unmodifiableList(allMessages);
    }
}
