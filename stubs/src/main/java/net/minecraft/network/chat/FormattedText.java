// Stand-in for the Minecraft client: only what the mod calls, plain bodies.
package net.minecraft.network.chat;

import java.util.Optional;

/** Text made of styled runs. */
public interface FormattedText {

    /** Receives one run of text with its effective style; a present result stops the walk. */
    @FunctionalInterface
    interface StyledContentConsumer<T> {
        Optional<T> accept(Style style, String contents);
    }

    /** Walks the runs in order, each with its style applied over {@code parent}. */
    <T> Optional<T> visit(StyledContentConsumer<T> consumer, Style parent);

    /** The plain text of every run, formatting dropped. */
    default String getString() {
        StringBuilder sb = new StringBuilder();
        visit((style, contents) -> {
            sb.append(contents);
            return Optional.empty();
        }, Style.EMPTY);
        return sb.toString();
    }
}
