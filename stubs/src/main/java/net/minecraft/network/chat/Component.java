// Stand-in for the Minecraft client: only what the mod calls, plain bodies.
package net.minecraft.network.chat;

import java.util.List;
import java.util.Optional;

import net.minecraft.locale.Language;
import net.minecraft.util.FormattedCharSequence;

/** A piece of chat text: its own text, a style and sibling components appended after it. */
public interface Component extends FormattedText {

    /** This component's own text, without the siblings. */
    String getText();

    Style getStyle();

    List<Component> getSiblings();

    /** A deep copy that can be changed without touching this one. */
    MutableComponent copy();

    @Override
    default <T> Optional<T> visit(StyledContentConsumer<T> consumer, Style parent) {
        Style style = getStyle().applyTo(parent);
        if (!getText().isEmpty()) {
            Optional<T> result = consumer.accept(style, getText());
            if (result.isPresent()) return result;
        }
        for (Component sibling : getSiblings()) {
            Optional<T> result = sibling.visit(consumer, style);
            if (result.isPresent()) return result;
        }
        return Optional.empty();
    }

    /**
     * Carries only the plain text with every style dropped, unlike the game, whose sequence keeps
     * each character's style.
     */
    default FormattedCharSequence getVisualOrderText() {
        String text = getString();
        return () -> text;
    }

    static MutableComponent literal(String text) {
        return new MutableComponent(text);
    }

    /** A translation key, shown as the current language's text for it (the key when it has none). */
    static MutableComponent translatable(String key) {
        return new MutableComponent(key) {
            @Override
            public String getText() {
                return Language.getInstance().getOrDefault(key);
            }
        };
    }

    static MutableComponent empty() {
        return new MutableComponent("");
    }
}
