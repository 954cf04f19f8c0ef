// Stand-in for the Minecraft client: only what the mod calls, plain bodies.
package net.minecraft.client.gui.components;

import com.dordevia.abdiksmod.mixin.ChatComponentAccessor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.client.multiplayer.chat.GuiMessageSource;
import net.minecraft.client.multiplayer.chat.GuiMessageTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MessageSignature;

/** The chat box. Keeps every line added, newest first like the game (plays the mod's accessor). */
public class ChatComponent implements ChatComponentAccessor {
    private final List<Component> allMessages = new ArrayList<>();

    public void addMessage(Component message) {
        addMessage(message, null, null, null);
    }

    public void addMessage(Component message, MessageSignature signature, GuiMessageSource source, GuiMessageTag tag) {
        // Nothing is ever dropped from this list; the game keeps only the newest 100 lines.
        allMessages.add(0, message);
        refreshTrimmedMessages();
    }

    /** A line from the client itself, not from the server. */
    public void addClientSystemMessage(Component message) {
        addMessage(message);
    }

    /** Nothing is wrapped or drawn here. */
    private void refreshTrimmedMessages() {
    }

    /** Every line added and still kept, oldest first (a copy). */
    public List<Component> recent() {
        List<Component> out = new ArrayList<>(allMessages);
        Collections.reverse(out);
        return out;
    }

    @Override
    public List<?> abdiksmod$getAllMessages() {
        return allMessages;
    }

    @Override
    public void abdiksmod$refreshTrimmedMessages() {
        refreshTrimmedMessages();
    }
}
