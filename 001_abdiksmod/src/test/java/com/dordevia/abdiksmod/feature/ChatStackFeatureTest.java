/*
 * Checks that consecutive identical chat lines collapse into one line with a repeat count, and
 * that every line is kept when the setting is off. Each test gets its own ChatComponent, and add
 * calls transform before addMessage and onAdded after it, in that order.
 */
package com.dordevia.abdiksmod.feature;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.dordevia.abdiksmod.config.AbdiksConfig;

import java.util.List;

import net.minecraft.client.gui.components.ChatComponent;
import net.minecraft.network.chat.Component;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class ChatStackFeatureTest {
    private final ChatComponent chat = new ChatComponent();

    @BeforeEach
    void enable() {
        // The config is one shared object, so it is switched on before every test;
        // offKeepsEveryLine turns it off and relies on this reset for later tests.
        AbdiksConfig.get().chatStackEnabled = true;
    }

    /** What ChatStackMixin does around addMessage. */
    private void add(String text) {
        Component message = ChatStackFeature.transform(chat, Component.literal(text));
        chat.addMessage(message);
        ChatStackFeature.onAdded(chat);
    }

    private List<String> lines() {
        return chat.recent().stream().map(Component::getString).toList();
    }

    @Test
    void repeatsBecomeOneCountedLineAndADifferentLineRestarts() {
        add("Hello");
        add("Hello");
        add("Hello");
        // Three identical adds leave a single entry whose text ends in the count.
        assertEquals(List.of("Hello [3x]"), lines());
        add("Bye");
        // This Hello follows Bye, so it is not stacked onto the earlier "Hello [3x]": only a
        // repeat of the newest line counts.
        add("Hello");
        assertEquals(List.of("Hello [3x]", "Bye", "Hello"), lines());
    }

    @Test
    void offKeepsEveryLine() {
        AbdiksConfig.get().chatStackEnabled = false;
        add("Hi");
        add("Hi");
        assertEquals(List.of("Hi", "Hi"), lines());
    }
}
