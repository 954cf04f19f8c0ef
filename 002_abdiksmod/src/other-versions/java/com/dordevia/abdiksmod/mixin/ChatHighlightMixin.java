package com.dordevia.abdiksmod.mixin;

import com.dordevia.abdiksmod.accessor.ChatSender;
import com.dordevia.abdiksmod.accessor.LocalIdentity;
import com.dordevia.abdiksmod.config.AbdiksConfig;
import com.dordevia.abdiksmod.feature.CoordParser;
import com.dordevia.abdiksmod.feature.TempWaypointFeature;
import com.dordevia.abdiksmod.feature.ai.AiFeature;

import net.minecraft.client.Minecraft;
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
 * Two separate HEAD hooks on addMessage. One recolors the player's own lines; the other feeds
 * every line to the AI feature and to coordinate waypoints.
 */
@Mixin(ChatComponent.class)
public class ChatHighlightMixin {

    /**
     * Runs at the top of {@code addMessage} and recolors the local player's own chat
     * lines to the configured chat-self color.
     *
     * <p>The own name comes from {@link LocalIdentity}, falling back to the player's name;
     * {@link ChatSender#isSentBy} decides whether the message was sent by that name. A
     * matching message is copied and restyled with the configured color.
     */
    @ModifyVariable(
            method = "addMessage",
            at = @At("HEAD"),
            argsOnly = true
    )
    private Component abdiksmod$colorOwnMessage(Component message) {
        AbdiksConfig cfg = AbdiksConfig.get();
        if (!cfg.chatSelfColorEnabled) {
            return message;
        }

        Minecraft mc = Minecraft.getInstance();
        // Without a player there is no own name to compare against, so the message passes through.
        if (mc.player == null) {
            return message;
        }

        String selfName = LocalIdentity.name();
        // LocalIdentity takes precedence, and the player's name is only the fallback.
        if (selfName == null) {
            selfName = mc.player.getName().getString();
        }
        // A blank name gives nothing to match against, so nothing is recolored.
        if (selfName == null || selfName.isBlank()) {
            return message;
        }

        if (!ChatSender.isSentBy(message.getString(), selfName)) {
            return message;
        }

        final int rgb = cfg.chatSelfColorRgb;
        // copy() leaves the original component untouched. The color goes on the outer style, so
        // child parts with their own color keep it.
        return message.copy().withStyle(style -> style.withColor(rgb));
    }

    /**
     * Passes every new chat line to the AI feature and turns lines carrying coordinates
     * into temporary waypoints.
     */
    @Inject(
            method = "addMessage",
            at = @At("HEAD")
    )
    private void abdiksmod$aiTrigger(
            Component message,
            MessageSignature signature,
            GuiMessageSource source,
            GuiMessageTag tag,
            CallbackInfo ci
    ) {
        // The AI feature receives the text before formatting codes are stripped.
        AiFeature.onChatMessage(message.getString());
        // Coord-share waypoints: any chat line carrying xyz coords becomes a temporary
        // waypoint, labelled with the sender's name when one can be read before ": ".
        String plain = ChatSender.stripFormatting(message.getString());
        CoordParser.Coord coord =
                CoordParser.parse(plain);
        if (coord != null) {
            String label = "Coords";
            int sep = plain.indexOf(": ");
            // sep > 0 needs at least one character before ": ". For example, "Alex: 10 64 -20"
            // gives sep 4 and the label Alex.
            if (sep > 0 && sep < 40) {
                String sender = plain.substring(0, sep).trim();
                // A sender longer than 20 characters, or one containing a space, keeps the
                // "Coords" label.
                if (!sender.isEmpty() && sender.length() <= 20 && !sender.contains(" ")) {
                    label = sender;
                }
            }
            TempWaypointFeature.add(
                    coord.x(), coord.y(), coord.z(), label);
        }
    }
}
