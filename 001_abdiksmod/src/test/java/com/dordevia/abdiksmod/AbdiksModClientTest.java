/*
 * Drives the mod as the game would each tick and frame: tick repeats the order set by
 * ClientTickMixin, start hook then the HUD tick then end hook, and hud renders one frame and
 * returns the strings drawn. All tests share one Minecraft instance and the AbdiksConfig
 * singleton, so inWorld resets the screen, player, level, tab list, boss bars, key bindings and
 * HUD layout before each test, then ticks once to settle leftovers. Keys are pressed through
 * GLFW.press and release, and the sent packets, played sounds and saved config file are read back
 * for the assertions.
 */
package com.dordevia.abdiksmod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dordevia.abdiksmod.command.AbmCommand;
import com.dordevia.abdiksmod.config.AbdiksConfig;
import com.dordevia.abdiksmod.feature.ConnectionStallFeature;
import com.dordevia.abdiksmod.feature.chat.RelayStandIns;
import com.dordevia.abdiksmod.feature.PlayerStatsFeature;
import com.dordevia.abdiksmod.gui.AbdiksConfigScreen;
import com.dordevia.abdiksmod.gui.BossWhitelistScreen;
import com.dordevia.abdiksmod.gui.HudLayoutScreen;
import com.dordevia.abdiksmod.gui.overlay.ModuleTreeOverlay;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.GuiGraphicsExtractor.DrawnText;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.LerpingBossEvent;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.input.MouseButtonInfo;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

import standin.twitch.TwitchStandIn;

/**
 * The mod the way the launcher joins it to the game: ticks (ClientTickMixin), keys, commands,
 * HUD frames (HudRenderMixin). Loading the mod and a level change run in the launcher itself
 * (LauncherTest).
 */
class AbdiksModClientTest {
    /**
     * One client instance for the whole class; every test shares it, which is why inWorld resets
     * so much of it.
     */
    private static final Minecraft mc = Minecraft.getInstance();

    /** Ticks reach every feature: their services are the JVM's shared loopback stand-ins. */
    @BeforeAll
    static void standIns() throws Exception {
        RelayStandIns.start();
        TwitchStandIn.shared();
    }

    @BeforeEach
    void inWorld() {
        // Releases every key so that a press from an earlier test cannot still count as held.
        GLFW.releaseAll();
        mc.setScreen(null);
        mc.getConnection().tabList.clear();
        mc.gui.hud.getBossOverlay().events().clear();
        // A fresh player and level for each test, so per-player values start clean.
        mc.player = new LocalPlayer(mc.getConnection(), "Steve");
        mc.level = new ClientLevel();
        AbdiksConfig cfg = AbdiksConfig.get();
        // Fixes the menu key at RBRACKET so the key tests know which GLFW key opens the menu.
        cfg.guiKeybind = "RBRACKET";
        cfg.moduleKeybinds.clear();
        cfg.hudPositions.clear();
        cfg.hudSizes.clear();
        // No danger zone around the player standing at the origin, so ticks here leave none entered.
        cfg.dangerZones = new ArrayList<>();
        // Ends what an earlier test left pending (key edges, an open overlay).
        tick(1);
        // Emptying the sent packets and played sounds here means later asserts see only what the
        // test itself caused, not the settling tick.
        mc.getConnection().takeSent();
        mc.getSoundManager().takePlayed();
    }

    /**
     * runTasks goes first so work queued for the client thread is done before the mod's hooks see
     * the tick.
     */
    static void tick(int n) {
        for (int i = 0; i < n; i++) {
            mc.runTasks();
            AbdiksModClient.onStartTick(mc);
            mc.gui.hud.tick();
            AbdiksModClient.onEndTick(mc);
        }
    }

    /**
     * The graphics object keeps the text instead of drawing it; the result lists each drawn string
     * in draw order, which the tests check with contains and equality.
     */
    static List<String> hud() {
        GuiGraphicsExtractor g = new GuiGraphicsExtractor(mc.getWindow().getGuiScaledWidth(), mc.getWindow().getGuiScaledHeight());
        AbdiksModClient.renderHud(g, new DeltaTracker() {});
        return g.drawn().stream().map(DrawnText::text).toList();
    }

    /**
     * Matching is by label prefix and the first match wins; if nothing matches, the test fails at
     * once.
     */
    static void click(String label) {
        for (GuiEventListener child : mc.gui.screen().children()) {
            // Straight to the widget: at this GUI size some of the menu's rows overlap its bottom buttons.
            if (child instanceof AbstractWidget w && w.getMessage().getString().startsWith(label)) {
                w.mouseClicked(new MouseButtonEvent(w.getX() + 1, w.getY() + 1, new MouseButtonInfo(0, 0)), false);
                return;
            }
        }
        throw new AssertionError("no widget " + label);
    }

    /**
     * Reads the JSON file the config writes, so the asserts check what was actually saved rather
     * than the value in memory.
     */
    static String savedConfig() throws Exception {
        return Files.readString(FabricLoader.getInstance().getConfigDir().resolve("abdiksmod.json"));
    }

    @Test
    void aTickRunsTheTickFeatures() {
        // Joining afresh: the lag detector pings the server on its first tick, the stats read the speed.
        mc.player = null;
        // A tick with no player first, so the next tick counts as joining.
        tick(1);
        mc.player = new LocalPlayer(mc.getConnection(), "Steve");
        mc.player.setSpeed(0.13f);
        tick(1);
        // The first tick with a player sends a ping request to the server.
        assertTrue(mc.getConnection().takeSent().stream().anyMatch(s -> s.contains("PingRequest")));
        // The stats hold speed as a whole number: 0.13 times 1000 gives 130.
        assertEquals(130, PlayerStatsFeature.speed());
    }

    @Test
    void theGuiKeyTogglesTheMenuOnItsRisingEdgeOnlyAndNotOverChat() throws Exception {
        GLFW.press(GLFW.GLFW_KEY_RIGHT_BRACKET);
        // Three ticks with the key held open the menu just once, since only the first tick sees
        // the rising edge.
        tick(3);
        assertInstanceOf(AbdiksConfigScreen.class, mc.gui.screen());
        assertTrue(ModuleTreeOverlay.isVisible());
        GLFW.release(GLFW.GLFW_KEY_RIGHT_BRACKET);
        tick(1);
        // Releasing and pressing again is a new edge, which closes the menu.
        GLFW.press(GLFW.GLFW_KEY_RIGHT_BRACKET);
        tick(1);
        assertNull(mc.gui.screen());
        GLFW.release(GLFW.GLFW_KEY_RIGHT_BRACKET);

        ChatScreen chat = new ChatScreen("");
        mc.setScreen(chat);
        GLFW.press(GLFW.GLFW_KEY_RIGHT_BRACKET);
        tick(1);
        // With chat open the press is ignored and chat stays the screen.
        assertEquals(chat, mc.gui.screen());
        // Held down while chat closes: no late toggle.
        mc.setScreen(null);
        // The key was already down when chat closed, so there is no new edge and no menu opens.
        tick(1);
        assertNull(mc.gui.screen());
    }

    @Test
    void abmGuiOpensTheMenuOnTheNextTickAndItsTogglesSaveWhenEscCloses() throws Exception {
        AbdiksConfig.get().fullbrightEnabled = false;
        // tryExecute returns true because it handled the command, yet the screen opens only on the
        // next tick.
        assertTrue(AbmCommand.tryExecute("abm gui"));
        assertNull(mc.gui.screen());
        tick(1);
        assertTrue(ModuleTreeOverlay.isVisible());

        click("Render");
        // The button text shows the current state; clicking it flips the value in memory at once.
        click("Fullbright: OFF");
        assertTrue(AbdiksConfig.get().fullbrightEnabled);
        // OverlayKeyMixin: ESC while the overlay shows closes it.
        ModuleTreeOverlay.close();
        assertNull(mc.gui.screen());
        // The saved file shows that closing the menu wrote the toggle to disk.
        assertTrue(savedConfig().contains("\"fullbrightEnabled\": true"));
    }

    @Test
    void abmHudOpensTheHudEditorOnceNoScreenIsOpen() {
        mc.setScreen(new ChatScreen(""));
        assertTrue(AbmCommand.tryExecute("abm hud"));
        // Two ticks with chat open: the request waits and does not replace chat.
        tick(2);
        assertInstanceOf(ChatScreen.class, mc.gui.screen());
        mc.setScreen(null);
        tick(1);
        assertInstanceOf(HudLayoutScreen.class, mc.gui.screen());
        // The HUD editor opens by itself, without the menu overlay.
        assertFalse(ModuleTreeOverlay.isVisible());
    }

    @Test
    void anEditorOpensFromTheMenuAndTheMenuComesBackAfterIt() {
        ModuleTreeOverlay.open();
        click("+");
        click("Edit Boss Whitelist");
        assertInstanceOf(BossWhitelistScreen.class, mc.gui.screen());
        // Opening an editor hides the menu overlay; one tick after Escape the overlay is back.
        assertFalse(ModuleTreeOverlay.isVisible());
        tick(1);
        mc.gui.screen().keyPressed(new KeyEvent(GLFW.GLFW_KEY_ESCAPE, 0, 0));
        tick(1);
        assertTrue(ModuleTreeOverlay.isVisible());

        // An editor that closes to no screen at all: the menu is shown again on the next tick.
        click("Edit HUD Layout");
        tick(1);
        mc.gui.screen().keyPressed(new KeyEvent(GLFW.GLFW_KEY_ESCAPE, 0, 0));
        // Escape leaves no screen at first; the menu returns only after the following tick.
        assertNull(mc.gui.screen());
        tick(1);
        assertTrue(ModuleTreeOverlay.isVisible());

        // Done closes the menu for good.
        click("Done");
        // Done, unlike closing an editor, does not bring the menu back.
        tick(2);
        assertNull(mc.gui.screen());
    }

    @Test
    void aModuleKeyBindFlipsItsToggleAndSaves() throws Exception {
        AbdiksConfig.get().fullbrightEnabled = false;
        AbdiksConfig.get().moduleKeybinds.put("Fullbright", "F6");
        GLFW.press(GLFW.GLFW_KEY_F6);
        // A bound module key flips its toggle once even when held for several ticks, and the
        // change is written to disk straight away.
        tick(3);
        assertTrue(AbdiksConfig.get().fullbrightEnabled);
        assertTrue(savedConfig().contains("\"fullbrightEnabled\": true"));

        // Not while typing in chat.
        GLFW.release(GLFW.GLFW_KEY_F6);
        tick(1);
        mc.setScreen(new ChatScreen(""));
        GLFW.press(GLFW.GLFW_KEY_F6);
        // In chat the same key does nothing, so the value stays true.
        tick(1);
        assertTrue(AbdiksConfig.get().fullbrightEnabled);
    }

    @Test
    void abmKeybindGuiRefusesUnknownNamesAndSavesTheNewGuiKey() throws Exception {
        // Saving first writes a known file, so the later contains check reads this test's own
        // save.
        AbdiksConfig.get().save();
        // An unknown key name still counts as a handled command and returns true, yet the GUI key
        // stays RBRACKET.
        assertTrue(AbmCommand.tryExecute("abm keybind gui FOO"));
        assertEquals("RBRACKET", AbdiksConfig.get().guiKeybind);
        // Lower case is accepted and stored in upper case.
        AbmCommand.tryExecute("abm keybind gui rshift");
        assertEquals("RSHIFT", AbdiksConfig.get().guiKeybind);
        assertTrue(savedConfig().contains("\"guiKeybind\": \"RSHIFT\""));
        GLFW.press(GLFW.GLFW_KEY_RIGHT_SHIFT);
        tick(1);
        // The new key opens the menu on the very next tick.
        assertTrue(ModuleTreeOverlay.isVisible());
    }

    @Test
    void theStallTimerShowsAfterAStallOnlyWhileConnected() {
        AbdiksConfig.get().connectionStallEnabled = true;
        // The packet starts the count from zero.
        ConnectionStallFeature.onServerPacket();
        tick(29);
        assertTrue(hud().stream().noneMatch(t -> t.startsWith("zZzZz")));
        // 29 ticks without a packet show no line; the 30th shows the one starting "zZzZz".
        tick(1);
        assertTrue(hud().stream().anyMatch(t -> t.startsWith("zZzZz")));

        // A server packet ends it; leaving the server resets the count, and joining starts it afresh.
        ConnectionStallFeature.onServerPacket();
        // A packet hides the line at once, without waiting for a tick.
        assertTrue(hud().stream().noneMatch(t -> t.startsWith("zZzZz")));
        tick(29);
        mc.player = null;
        tick(1);
        mc.player = new LocalPlayer(mc.getConnection(), "Steve");
        tick(2);
        // Leaving and rejoining restarts the count, so there is still no line after 32 ticks
        // without a packet (29, then 1, then 2).
        assertTrue(hud().stream().noneMatch(t -> t.startsWith("zZzZz")));
    }

    @Test
    void bossBarLinesShowWatchedBarsAndDingAtZero() {
        AbdiksConfig cfg = AbdiksConfig.get();
        cfg.bossBarEnabled = true;
        cfg.bossBarShowUnlistedEvents = false;
        cfg.bossBarShowPercent = true;
        cfg.bossBarShowRawHealth = false;
        // The whitelist holds "necron" in lower case while the bar reads "Necron", so the match
        // ignores case.
        cfg.bossBarWhitelist = new ArrayList<>(List.of("necron"));
        cfg.bossPhaseAlertEnabled = true;
        LerpingBossEvent necron = new LerpingBossEvent(UUID.randomUUID(), Component.literal("Necron"), 0.5f);
        mc.gui.hud.getBossOverlay().events().put(necron.getId(), necron);
        LerpingBossEvent other = new LerpingBossEvent(UUID.randomUUID(), Component.literal("Zombie Horde"), 0.5f);
        mc.gui.hud.getBossOverlay().events().put(other.getId(), other);
        List<String> drawn = hud();
        // With unlisted events off only the whitelisted bar is drawn, and half progress with
        // percent on reads "Necron 50".
        assertTrue(drawn.stream().anyMatch(t -> t.startsWith("Necron 50")));
        assertTrue(drawn.stream().noneMatch(t -> t.startsWith("Zombie")));

        necron.setProgress(0f);
        tick(1);
        // Reaching zero makes the next tick play a sound whose name contains "ding".
        assertTrue(mc.getSoundManager().takePlayed().stream().anyMatch(s -> s.toString().contains("ding")));
    }

    @Test
    void anActionBarStatsLineFillsThePlayerStats() {
        AbdiksConfig cfg = AbdiksConfig.get();
        cfg.playerStatsHealthEnabled = cfg.playerStatsDefenseEnabled = cfg.playerStatsManaEnabled = true;
        cfg.playerStatsEhpEnabled = cfg.playerStatsOverflowManaEnabled = true;
        cfg.playerStatsShowIcons = false;
        // ActionBarTextMixin hands the plain text over.
        PlayerStatsFeature.onActionBarText("§c1,234/1,500❤     §a250§a❈ Defense     §b800/1,000✎ Mana");
        List<String> drawn = hud();
        // EHP is health times one plus defense over 100, so 1,234 times 3.5 gives 4,319; overflow
        // mana is missing from the line and shows as 0.
        assertTrue(drawn.containsAll(List.of("1,234/1,500", "250", "800/1,000", "4,319", "0")));

        // A skill-gain line carries no stats, so the HUD stays exactly the same.
        PlayerStatsFeature.onActionBarText("+5.2 Combat (12,000/50,000)");
        assertEquals(drawn, hud());
        // Defense is missing from this line but keeps its 250, so 1,300 times 3.5 gives the new
        // EHP of 4,550, and 35 is the overflow mana.
        PlayerStatsFeature.onActionBarText("§c1,300/1,500❤     §b700/1,000✎ 35ʬ");
        assertTrue(hud().containsAll(List.of("1,300/1,500", "250", "700/1,000", "35", "4,550")));

        // Unseen for ten seconds, the values are dropped.
        tick(201);
        // 201 ticks is just over ten seconds at 20 ticks a second, so the health value has been
        // dropped.
        assertTrue(hud().stream().noneMatch(t -> t.startsWith("1,300")));
        // The flags are switched back off because the config object outlives this test.
        cfg.playerStatsHealthEnabled = cfg.playerStatsDefenseEnabled = cfg.playerStatsManaEnabled = false;
        cfg.playerStatsEhpEnabled = cfg.playerStatsOverflowManaEnabled = false;
    }
}
