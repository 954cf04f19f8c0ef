/*
 * Keeps one stacking run in static fields shared by transform and onAdded: the stripped text, the
 * history entry that shows it and how many copies it stands for. transform must run before onAdded
 * for the same line. It leaves pendingText and pendingRepeat for onAdded to consume and clear.
 */
package com.dordevia.abdiksmod.feature;

import com.dordevia.abdiksmod.config.AbdiksConfig;
import com.dordevia.abdiksmod.mixin.ChatComponentAccessor;

import java.util.List;
import java.util.regex.Pattern;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.components.ChatComponent;
import net.minecraft.network.chat.Component;

/**
 * Repeated chat lines become one line with a counter: the third "Hello" in a row shows as
 * "Hello [3x]" and the two earlier copies are gone. A different line restarts the count.
 *
 * <p>{@link #transform} runs at the head of {@code addMessage} and only decides and appends the
 * counter; {@link #onAdded} runs at its tail, once the new line sits at index 0 of the history,
 * and removes the previous copy. A line cancelled in between (e.g. by the party ignore guard)
 * therefore never costs the previous copy.
 */
public final class ChatStackFeature {
    private ChatStackFeature() {}

    /** A counter a previous stacking left on the text, e.g. " [2x]". */
    private static final Pattern COUNTER = Pattern.compile(" \\[\\d+x\\]$");

    /** Text of the last stacked-on line without its counter; null when there is none. */
    private static String lastText;
    /** The history entry that holds the last line, compared by identity. */
    private static Object lastEntry;
    private static int count;

    /** Set by transform for the line being added, read by onAdded. */
    private static String pendingText;
    private static boolean pendingRepeat;

    public static Component transform(ChatComponent chat, Component message) {
        // Turning the feature off forgets the run, so lines are never counted across the time it
        // was off.
        if (!AbdiksConfig.get().chatStackEnabled) {
            pendingText = null;
            lastText = null;
            return message;
        }
        // Stripping a trailing " [2x]" lets an incoming line that already carries a counter match
        // the stored text.
        String text = COUNTER.matcher(message.getString()).replaceFirst("");
        pendingText = text;
        // A repeat only while the last line is still the newest one in this chat.
        List<?> all = ((ChatComponentAccessor) chat).abdiksmod$getAllMessages();
        // The identity check against all.get(0) fails once any other line has been added to this
        // chat, so matching text alone is not a repeat.
        pendingRepeat = text.equals(lastText) && !all.isEmpty() && all.get(0) == lastEntry;
        if (!pendingRepeat) return message;
        // count still holds the copies so far. With count 2 the line gets " [3x]", and onAdded
        // then raises count to 3.
        return message.copy().append(Component.literal(" [" + (count + 1) + "x]").withStyle(ChatFormatting.GRAY));
    }

    public static void onAdded(ChatComponent chat) {
        String text = pendingText;
        pendingText = null;
        // The value is null when the feature is off or no transform ran for this line, and then
        // nothing changes.
        if (text == null) return;
        ChatComponentAccessor accessor = (ChatComponentAccessor) chat;
        List<?> all = accessor.abdiksmod$getAllMessages();
        if (all.isEmpty()) return;
        if (pendingRepeat) {
            count++;
            // The new line is at index 0, so the copy it replaces is right behind it.
            if (all.size() > 1 && all.get(1) == lastEntry) {
                all.remove(1);
                accessor.abdiksmod$refreshTrimmedMessages();
            }
        } else {
            count = 1;
            lastText = text;
        }
        // The new entry becomes the one the next repeat must find at index 0.
        lastEntry = all.get(0);
    }
}
