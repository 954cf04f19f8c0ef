package com.dordevia.abdiksmod.mixin;

import com.dordevia.abdiksmod.AbdiksModClient;
import com.dordevia.abdiksmod.command.AbmCommand;
import com.dordevia.abdiksmod.feature.CommandShortcutFeature;
import com.dordevia.abdiksmod.feature.PartyIgnoreGuardFeature;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.commands.SharedSuggestionProvider;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Adds client-side commands to the server-sent dispatcher and intercepts outgoing commands and
 * chat before they reach the server.
 */
@Mixin(ClientPacketListener.class)
public abstract class ClientCommandMixin {

    @Shadow private CommandDispatcher<SharedSuggestionProvider> commands;

    @Inject(method = "handleLogin", at = @At("TAIL"))
    private void abdiksmod$registerOnLogin(CallbackInfo ci) {
        abdiksmod$registerClientCommands();
    }

    /**
     * A command-tree packet from the server brings a fresh tree, so the client commands are
     * registered again after each one.
     */
    @Inject(method = "handleCommands", at = @At("TAIL"))
    private void abdiksmod$registerOnCommands(CallbackInfo ci) {
        abdiksmod$registerClientCommands();
    }

    private void abdiksmod$registerClientCommands() {
        // Nothing is registered while there is no dispatcher.
        if (commands == null) return;
        // The module commands share the dispatcher. Register them on every command-tree
        // resend too so tab-completion keeps offering them.
        commands.register(AbmCommand.tree());
        // This node exists only for parsing and tab-completion; its executes does nothing because
        // sendCommand handles the text.
        commands.register(
                LiteralArgumentBuilder.<SharedSuggestionProvider>literal("twitch")
                        .then(RequiredArgumentBuilder.<SharedSuggestionProvider, String>argument("message", StringArgumentType.greedyString())
                                // No-op; the actual work happens in
                                // sendCommand below.
                                .executes(ctx -> 1))
        );
        // Parse nodes for registered command shortcuts.
        CommandShortcutFeature.registerParseNodes(commands);
    }

    /**
     * Chat-command path. Cancelling the inject means a command handled on the client
     * never reaches the server.
     */
    @Inject(method = "sendCommand", at = @At("HEAD"), cancellable = true)
    private void abdiksmod$interceptSendCommand(String command, CallbackInfo ci) {
        // Party-ignore guard: check outgoing commands against the in-game ignore list.
        PartyIgnoreGuardFeature.onOutgoingCommand(command);
        // Order matters: twitch first, then module commands, then shortcut expansion. The first
        // handler that accepts the command stops the rest and the send to the server.
        if (AbdiksModClient.handleTwitchCommand(command)
                || AbmCommand.tryExecute(command)
                || CommandShortcutFeature.tryExpand(command)) {
            ci.cancel();
        }
    }

    /**
     * Unattended-command path. Same handling as {@code sendCommand}; when the command is
     * handled on the client, the follow-up screen is still opened.
     */
    @Inject(
        method = "sendUnattendedCommand",
        at = @At("HEAD"),
        cancellable = true
    )
    private void abdiksmod$interceptSendUnattendedCommand(String command, Screen screenAfterCommand, CallbackInfo ci) {
        // The guard sees every outgoing command, including ones then handled on the client.
        PartyIgnoreGuardFeature.onOutgoingCommand(command);
        if (AbdiksModClient.handleTwitchCommand(command)
                || AbmCommand.tryExecute(command)
                || CommandShortcutFeature.tryExpand(command)) {
            // Open the screen that would have followed the command; the server packet is cancelled.
            Minecraft.getInstance().gui.setScreen(screenAfterCommand);
            ci.cancel();
        }
    }

    /**
     * Intercepts plain-text chat sends (anything NOT starting with {@code /}). When
     * {@link AbmCommand#interceptChatMessage} handles the message, it is not sent.
     */
    @Inject(
        method = "sendChat",
        at = @At("HEAD"),
        cancellable = true
    )
    private void abdiksmod$interceptSendChat(String content, CallbackInfo ci) {
        // A message the handler accepts is cancelled and never reaches the server.
        if (AbmCommand.interceptChatMessage(content)) {
            ci.cancel();
        }
    }
}
