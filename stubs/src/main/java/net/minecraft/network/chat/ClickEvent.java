// Stand-in for the Minecraft client: only what the mod calls, plain bodies.
package net.minecraft.network.chat;

/** What clicking a piece of chat text does. */
public interface ClickEvent {

    /** Runs the command as if typed. */
    record RunCommand(String command) implements ClickEvent {
    }

    /** Puts the command into the chat box without running it. */
    record SuggestCommand(String command) implements ClickEvent {
    }
}
