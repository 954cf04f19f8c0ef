/*
 * Tests that a bound key sends each of its non-blank commands once, trimmed and with a leading
 * slash, on the tick it changes from up to down, and again only after it has been released. Setup
 * registers one bind on K, closes any screen, releases all keys and drains sent commands so
 * earlier tests leave nothing behind.
 */
package com.dordevia.abdiksmod.feature;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.dordevia.abdiksmod.config.AbdiksConfig;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

class KeyCommandBindFeatureTest {
    private final Minecraft mc = Minecraft.getInstance();

    @BeforeEach
    void setUp() {
        KeyCommandBind bind = new KeyCommandBind();
        bind.keyName = "K";
        // The blank entry is skipped and the spaces around "warp dh" are trimmed, giving "/pc hi"
        // and "/warp dh".
        bind.commands = List.of("pc hi", "  ", " warp dh ");
        AbdiksConfig cfg = AbdiksConfig.get();
        cfg.keyCommandBindEnabled = true;
        cfg.keyCommandBinds = List.of(bind);
        mc.player = new LocalPlayer(mc.getConnection(), "Steve");
        mc.setScreen(null);
        GLFW.releaseAll();
        mc.getConnection().takeSent();
    }

    @Test
    void sendsItsCommandsOnThePressEdgeOnly() {
        // A tick with K up comes first, so the next tick sees an up-to-down change.
        KeyCommandBindFeature.onTick();
        GLFW.press(GLFW.GLFW_KEY_K);
        KeyCommandBindFeature.onTick();
        KeyCommandBindFeature.onTick(); // still held
        assertEquals(List.of("/pc hi", "/warp dh"), mc.getConnection().takeSent());
        GLFW.release(GLFW.GLFW_KEY_K);
        // This released tick lets the next press count as a fresh edge, which sends both commands
        // again.
        KeyCommandBindFeature.onTick();
        GLFW.press(GLFW.GLFW_KEY_K);
        KeyCommandBindFeature.onTick();
        assertEquals(List.of("/pc hi", "/warp dh"), mc.getConnection().takeSent());
        GLFW.releaseAll();
    }
}
