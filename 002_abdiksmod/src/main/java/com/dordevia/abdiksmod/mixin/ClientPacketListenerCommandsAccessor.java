/*
 * Accessor returning the client packet listener's brigadier command dispatcher.
 */
package com.dordevia.abdiksmod.mixin;

import com.mojang.brigadier.CommandDispatcher;

import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.commands.SharedSuggestionProvider;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Read access to the client's brigadier command dispatcher.
 */
@Mixin(ClientPacketListener.class)
public interface ClientPacketListenerCommandsAccessor {

    /**
     * The same dispatcher that client command trees and shortcut parse nodes are registered on.
     */
    @Accessor("commands")
    CommandDispatcher<SharedSuggestionProvider> abdiksmod$getCommands();
}
