package com.dordevia.abdiksmod.accessor;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;

/**
 * The single place that knows the client chat "[ABM] " tag, so there is one canonical tag
 * styling for the whole mod. {@link #info}/{@link #error}/{@link #tag} are the primary entry
 * points; {@link #send} takes an already-built {@link Component} body for callers that need
 * more than a single plain text.
 */
public final class AbmChat {
    /**
     * Tag and body are siblings under an empty root, so the bold purple tag style never carries
     * into the body.
     */
    private AbmChat() {}

    private static final Style TAG_STYLE = Style.EMPTY.withColor(0xC77DFF).withBold(true);
    private static final Style BODY_STYLE = Style.EMPTY.withColor(0xBFC4D1).withBold(false);

    public static final String DEFAULT_TAG = "ABM";

    public static MutableComponent tag(String tagText) {
        return Component.literal("[" + tagText + "] ").setStyle(TAG_STYLE);
    }

    public static MutableComponent tag() { return tag(DEFAULT_TAG); }

    /**
     * Renders a client-local message: the tag prefix followed by the given body component
     * in the body style, added to the chat on the main thread.
     */
    public static void send(String tagText, Component body) {
        // The body wrapper's color applies only to body parts that set no color of their own, so
        // error's red still shows.
        MutableComponent line = Component
            .empty()
            .append(tag(tagText))
            .append(Component.empty().setStyle(BODY_STYLE).append(body));
        // The chat HUD is only touched on the main thread, so send may be called from any thread.
        Minecraft.getInstance().execute(() ->
            Minecraft.getInstance().gui.hud.getChat().addClientSystemMessage(line)
        );
    }

    public static void send(Component body) { send(DEFAULT_TAG, body); }

    public static void info(String text) { send(Component.literal(text)); }

    public static void info(String tagText, String text) { send(tagText, Component.literal(text)); }

    /**
     * The red set on the body text takes precedence over the body wrapper's grey.
     */
    public static void error(String text) { send(Component.literal(text).withStyle(ChatFormatting.RED)); }
}
