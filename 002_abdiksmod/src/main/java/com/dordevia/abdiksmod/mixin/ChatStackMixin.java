package com.dordevia.abdiksmod.mixin;

import com.dordevia.abdiksmod.feature.ChatStackFeature;

import net.minecraft.client.gui.components.ChatComponent;
import net.minecraft.client.multiplayer.chat.GuiMessageSource;
import net.minecraft.client.multiplayer.chat.GuiMessageTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MessageSignature;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Feeds every chat line through {@link ChatStackFeature}: the {@code ModifyVariable}
 * lets the feature rewrite the incoming message, and the tail hook notifies it once the
 * line has been added.
 */
@Mixin(ChatComponent.class)
public class ChatStackMixin {
    /**
     * The returned component replaces the message argument for the rest of addMessage, so vanilla
     * stores whatever ChatStackFeature returns.
     */
    @ModifyVariable(method = "addMessage",
            at = @At("HEAD"), argsOnly = true)
    private Component abdiksmod$stack(Component message) {
        return ChatStackFeature.transform((ChatComponent) (Object) this, message);
    }

    /**
     * Runs at TAIL, after vanilla has added the line, so onAdded sees the updated history.
     */
    @Inject(method = "addMessage", at = @At("TAIL"))
    private void abdiksmod$stackTail(Component message,
                                     MessageSignature signature,
                                     GuiMessageSource source,
                                     GuiMessageTag tag,
                                     CallbackInfo ci) {
        ChatStackFeature.onAdded((ChatComponent) (Object) this);
    }
}
