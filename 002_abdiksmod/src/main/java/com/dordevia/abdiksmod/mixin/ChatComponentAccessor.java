package com.dordevia.abdiksmod.mixin;

import java.util.List;

import net.minecraft.client.gui.components.ChatComponent;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;
import org.spongepowered.asm.mixin.gen.Invoker;

/**
 * Gives access to the raw chat history and lets callers force a re-wrap of the
 * trimmed lines.
 */
@Mixin(ChatComponent.class)
public interface ChatComponentAccessor {

    /** The untrimmed chat history. */
    @Accessor("allMessages")
    List<?> abdiksmod$getAllMessages();

    /** Re-wraps {@code allMessages} into the trimmed on-screen lines. */
    @Invoker("refreshTrimmedMessages")
    void abdiksmod$refreshTrimmedMessages();
}
