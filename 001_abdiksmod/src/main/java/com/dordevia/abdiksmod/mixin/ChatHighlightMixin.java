package com.dordevia.abdiksmod.mixin;

import com.dordevia.abdiksmod.accessor.ChatSender;
import com.dordevia.abdiksmod.accessor.LocalIdentity;
import com.dordevia.abdiksmod.config.AbdiksConfig;
import com.dordevia.abdiksmod.feature.CoordParser;
import com.dordevia.abdiksmod.feature.DeathTrackerFeature;
import com.dordevia.abdiksmod.feature.PartyIgnoreGuardFeature;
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
 * Hooks {@code ChatComponent.addMessage} to recolor the user's own chat
 * lines, suppress lines flagged by the party ignore guard, and feed chat
 * lines to the death tracker, the AI feature and the temp waypoint parser.
 *
 * <p><b>Own-message coloring</b>: compares the message sender with our
 * own IGN via {@link ChatSender}, and if it matches, re-wraps the
 * component with the user's configured color. Other players' messages
 * are left unchanged. Config-gated via {@code chatSelfColorEnabled}
 * and {@code chatSelfColorRgb}.
 */
@Mixin(ChatComponent.class)
public class ChatHighlightMixin {

    /**
     * Re-color the user's own chat lines.
     */
    @ModifyVariable(method = "addMessage", at = @At("HEAD"), argsOnly = true)
    private Component abdiksmod$colorOwnMessage(Component message) {
        // The config is read on every chat line. Turning the setting off stops coloring from the
        // next line on.
        AbdiksConfig cfg = AbdiksConfig.get();
        if (!cfg.chatSelfColorEnabled) return message;

        Minecraft client = Minecraft.getInstance();
        // With no local player, such as before joining a world, the line passes through uncolored.
        if (client.player == null) return message;

        // Prefer the name from LocalIdentity; fall back to the player's
        // own name.
        String selfName = LocalIdentity.name();
        if (selfName == null) selfName = client.player.getName().getString();
        // A missing or blank name is never compared with the sender; the message is returned
        // unchanged.
        if (selfName == null || selfName.isBlank()) return message;

        String plain = message.getString();
        if (!ChatSender.isSentBy(plain, selfName)) return message;

        int rgb = cfg.chatSelfColorRgb;
        // copy() leaves the incoming component untouched. The color goes on the root style, which
        // children inherit unless they set their own color.
        return message.copy().withStyle(style -> style.withColor(rgb));
    }

    @Inject(method = "addMessage", at = @At("HEAD"))
    private void abdiksmod$deathTracker(
            Component message,
            MessageSignature signature,
            GuiMessageSource source,
            GuiMessageTag tag,
            CallbackInfo ci) {
        // The tracker gets the flattened text as is, while the waypoint parser below strips
        // formatting first.
        DeathTrackerFeature.onChatMessage(message.getString());
    }

    /**
     * Passes every line to the party ignore guard, then cancels the
     * lines it says to suppress.
     */
    @Inject(method = "addMessage", at = @At("HEAD"), cancellable = true)
    private void abdiksmod$partyIgnoreGuard(
            Component message,
            MessageSignature signature,
            GuiMessageSource source,
            GuiMessageTag tag,
            CallbackInfo ci) {
        String plain = message.getString();
        PartyIgnoreGuardFeature.onChatMessage(plain);
        // The guard sees every line, including ones it then suppresses. Cancelling at HEAD means
        // vanilla never stores or shows the line.
        if (PartyIgnoreGuardFeature.shouldSuppressLine(plain)) {
            ci.cancel();
        }
    }

    @Inject(method = "addMessage", at = @At("HEAD"))
    private void abdiksmod$aiTrigger(
            Component message,
            MessageSignature signature,
            GuiMessageSource source,
            GuiMessageTag tag,
            CallbackInfo ci) {
        AiFeature.onChatMessage(message.getString());

        // Temp waypoint trigger
        String plain = ChatSender.stripFormatting(message.getString());
        CoordParser.Coord coord = CoordParser.parse(plain);
        if (coord != null) {
            String label = "Coords";
            // For a line like "Steve: ...", sep is 5 and the label becomes "Steve".
            int sep = plain.indexOf(": ");
            // sep > 0 rejects a line that starts with ": ". The 40 cap keeps a colon deep in the
            // message body from being read as a sender.
            if (sep > 0 && sep < 40) {
                String sender = plain.substring(0, sep).trim();
                // A prefix containing spaces or longer than 20 characters keeps the label
                // "Coords".
                if (!sender.isEmpty() && sender.length() <= 20 && !sender.contains(" ")) {
                    label = sender;
                }
            }
            TempWaypointFeature.add(
                    coord.x(), coord.y(), coord.z(), label);
        }
    }
}
