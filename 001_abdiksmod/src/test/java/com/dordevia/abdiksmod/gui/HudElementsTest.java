/*
 * Renders one HUD frame at a time through AbdiksModClient.renderHud into a GuiGraphicsExtractor
 * and inspects the text it drew and where. Each test puts a player and level in place, clears
 * saved positions and sizes so elements start from their defaults, sets the layout reference to
 * the current scaled window, and switches every gated element off. The test then turns the gates
 * on and off and checks by text and coordinates which elements drew. The loopback services are
 * started once so feature code reached during the frame finds them.
 */
package com.dordevia.abdiksmod.gui;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dordevia.abdiksmod.AbdiksModClient;
import com.dordevia.abdiksmod.accessor.HudLayout;
import com.dordevia.abdiksmod.config.AbdiksConfig;
import com.dordevia.abdiksmod.feature.AhWatchEntry;
import com.dordevia.abdiksmod.feature.chat.RelayStandIns;

import java.util.List;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.GuiGraphicsExtractor.DrawnText;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.twitch.TwitchStandIn;

/** The HUD frame (HudRenderMixin -> AbdiksModClient.renderHud) draws each element where HudLayout puts it, only when its gate is on. */
class HudElementsTest {
    private static final Minecraft mc = Minecraft.getInstance();

    /** Ticks reach every feature: their services are the JVM's shared loopback stand-ins. */
    @BeforeAll
    static void standIns() throws Exception {
        RelayStandIns.start();
        TwitchStandIn.shared();
    }

    @BeforeEach
    void inWorld() {
        mc.player = new LocalPlayer(mc.getConnection(), "Steve");
        mc.level = new ClientLevel();
        AbdiksConfig cfg = AbdiksConfig.get();
        // With no saved positions or sizes every element starts from its default place, except the
        // inventory, which the test sets explicitly.
        cfg.hudPositions.clear();
        cfg.hudSizes.clear();
        // The reference size equals the current scaled window, so layout positions are read for
        // the size being drawn.
        cfg.hudLayoutRefWidth = mc.getWindow().getGuiScaledWidth();
        cfg.hudLayoutRefHeight = mc.getWindow().getGuiScaledHeight();
        // The chained assignment sets every gate to false, so each test begins with nothing drawn.
        cfg.inventoryHudEnabled = cfg.playerModelHudEnabled = cfg.ahTrackerEnabled = cfg.twitchChatEnabled = false;
        cfg.中文模块已启用 = cfg.中文时钟已启用 = false;
        cfg.ahWatchlist.clear();
    }

    private static List<DrawnText> frame() {
        GuiGraphicsExtractor g = new GuiGraphicsExtractor(mc.getWindow().getGuiScaledWidth(), mc.getWindow().getGuiScaledHeight());
        // Every call draws a fresh frame on a new extractor, so drawnAt and noElementDrawn each
        // render again and see the config as it is at that moment.
        AbdiksModClient.renderHud(g, new DeltaTracker() {});
        return g.drawn();
    }

    private static boolean drawnAt(String text, int x, int y) {
        return frame().stream().anyMatch(t -> t.text().equals(text) && t.x() == x && t.y() == y);
    }

    private static boolean noElementDrawn() {
        // One marker per element: the inventory item, the player model's name, the AH lines, the
        // Twitch lines and the greeting.
        return frame().stream().noneMatch(t -> t.text().equals("[Diamond]") || t.text().equals("<Steve>")
                || t.text().startsWith("AH") || t.text().startsWith("[Twitch]") || t.text().startsWith("欢迎回来"));
    }

    @Test
    void eachElementDrawsAtItsPositionOnlyWhenItsGateIsOn() {
        AbdiksConfig cfg = AbdiksConfig.get();
        // Three of one item in slot 9; the count of 3 is checked at its corner below.
        mc.player.getInventory().setItem(9, new ItemStack(new Item("Diamond"), 3));
        AhWatchEntry watched = new AhWatchEntry();
        watched.query = "Hyperion";
        cfg.ahWatchlist.add(watched);
        // The item and the watched entry are in place but every gate is off, so nothing may be
        // drawn yet.
        assertTrue(noElementDrawn());

        cfg.inventoryHudEnabled = cfg.playerModelHudEnabled = cfg.ahTrackerEnabled = cfg.twitchChatEnabled = true;
        cfg.中文模块已启用 = true;
        HudLayout.set("inventory", 100, 50);
        // Inventory: first main slot, 2 px padding and 1 px into the slot; the count at its corner.
        assertTrue(drawnAt("[Diamond]", 103, 53));
        // Worked numbers: the count sits at x = 103 + 17 - 6 = 114 and y = 53 + 9 = 62.
        assertTrue(drawnAt("3", 103 + 17 - 6, 53 + 9));
        // Defaults that would leave the screen are pulled back onto it (240 high).
        assertTrue(drawnAt("<Steve>", 8, 240 - 80));
        assertTrue(drawnAt("AH Tracker", 8, 240 - 60));
        // The watched entry sits 10 px under the AH header and shows "-" beside its query.
        assertTrue(drawnAt("Hyperion: -", 8, 240 - 50));
        assertTrue(drawnAt("[Twitch] Not connected", 8, 100));
        // The greeting sits 6 px from the right edge.
        int width = mc.font.width("欢迎回来，Player！");
        assertTrue(drawnAt("欢迎回来，Steve！", mc.getWindow().getGuiScaledWidth() - width - 6, 6));

        cfg.ahDisplayMode = "COMPACT";
        // COMPACT draws a single summary line where the header was, here 0 of the 1 watched
        // entries under their price; LIST is set back afterwards.
        assertTrue(drawnAt("AH: 0/1 under your price", 8, 240 - 60));
        cfg.ahDisplayMode = "LIST";
        cfg.inventoryHudEnabled = cfg.playerModelHudEnabled = cfg.ahTrackerEnabled = cfg.twitchChatEnabled = false;
        cfg.中文模块已启用 = false;
        assertTrue(noElementDrawn());
    }
}
