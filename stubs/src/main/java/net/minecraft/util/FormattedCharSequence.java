// Stand-in for the Minecraft client: only what the mod calls, plain bodies.
package net.minecraft.util;

/** Text laid out for drawing; here only its plain text. */
@FunctionalInterface
public interface FormattedCharSequence {
    /**
     * Minecraft's interface is walked through accept, not getString.
     */
    String getString();
}
