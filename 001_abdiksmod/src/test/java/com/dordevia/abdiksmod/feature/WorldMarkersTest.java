/*
 * Drives the danger zone, waypoint and drop tracker features against a fresh player and level. It
 * reads back titles and chat from the HUD, sound event ids from the sound manager, and boxes from
 * the draws CommandEncoder records when WorldBoxRenderer is flushed. A single expected box is BOX,
 * one 36-index draw tested against depth. Waypoint labels are collected through a
 * SubmitNodeCollector that keeps only submitted text. The drop test briefly sets up a dungeon area
 * row the same way the other dungeon tests do.
 */
package com.dordevia.abdiksmod.feature;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dordevia.abdiksmod.accessor.DungeonState;
import com.dordevia.abdiksmod.config.AbdiksConfig;
import com.mojang.blaze3d.systems.CommandEncoder;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Danger zones, waypoints and the drop tracker: what they show, play and draw as boxes. */
class WorldMarkersTest {
    /** One box drawn against the world's depth: six quads. */
    private static final CommandEncoder.Draw BOX = new CommandEncoder.Draw("abdiksmod world_box rendering", 36, true);
    private final Minecraft mc = Minecraft.getInstance();
    private final AbdiksConfig cfg = AbdiksConfig.get();

    @BeforeEach
    void inAWorld() {
        mc.player = new LocalPlayer(mc.getConnection(), "Steve");
        mc.level = new ClientLevel();
        // Flushes boxes queued by earlier tests so each test counts only its own.
        WorldBoxRenderer.flush();
        mc.getSoundManager().takePlayed();
    }

    /** What the boxes queued so far draw when the frame's boxes are flushed. */
    private static List<CommandEncoder.Draw> flushed() {
        // Discards earlier draws, so the result holds only what this flush produced.
        CommandEncoder.takeDrawn();
        WorldBoxRenderer.flush();
        return CommandEncoder.takeDrawn();
    }

    private List<String> sounds() {
        List<String> out = new ArrayList<>();
        // Every played sound here is a SimpleSoundInstance; each becomes its event id, such as
        // "minecraft:block.note_block.bass".
        for (SoundInstance s : mc.getSoundManager().takePlayed()) out.add(((SimpleSoundInstance) s).event().location().toString());
        return out;
    }

    @Test
    void dangerZoneAlertsOnEnteringAndLeavingAndOutlinesTheZoneYouAreIn() {
        cfg.dangerZoneEnabled = true;
        cfg.dangerZoneSoundEnabled = true;
        cfg.dangerZoneShowOutline = true;
        cfg.dangerZoneShowAll = false;
        // The zone spans 0 to 10 on each axis: (20,5,5) is outside and (5,5,5) inside.
        cfg.dangerZones = List.of(new DangerZone("Pit", 0, 0, 0, 10, 10, 10));
        mc.player.setPos(20, 5, 5);
        DangerZoneFeature.tick();
        DangerZoneFeature.renderOutlines();
        // Outside the zone, with show-all off, no outline is drawn.
        assertEquals(List.of(), flushed());

        mc.player.setPos(5, 5, 5);
        DangerZoneFeature.tick();
        assertEquals("Out Of Bounds", mc.gui.hud.title().getString());
        // Entering sets the title and plays exactly one bass note.
        assertEquals(List.of("minecraft:block.note_block.bass"), sounds());
        DangerZoneFeature.renderOutlines();
        assertEquals(List.of(BOX), flushed());

        mc.player.setPos(20, 5, 5);
        DangerZoneFeature.tick();
        assertEquals("Back In Bounds", mc.gui.hud.title().getString());
        // Leaving changes the title and plays one more sound.
        assertEquals(1, sounds().size());
    }

    @Test
    void waypointQueuesItsBlockBoxAndItsLabel() {
        cfg.waypointEnabled = true;
        cfg.waypointThroughWalls = false;
        cfg.waypointBeamEnabled = false;
        cfg.waypointShowName = true;
        // The coordinates are fractional; one box is still drawn, for the block that holds them.
        cfg.waypoints = List.of(new Waypoint("Home", 10.5, 64.2, -3.5));
        WaypointFeature.renderBoxes();
        assertEquals(List.of(BOX), flushed());

        List<String> labels = new ArrayList<>();
        // order returns the same collector, custom geometry is ignored, and only text is recorded.
        WorldTextRenderer.drainInto(new SubmitNodeCollector() {
            @Override
            public SubmitNodeCollector order(int order) {
                return this;
            }

            @Override
            public void submitText(PoseStack poseStack, float x, float y, FormattedCharSequence text, boolean dropShadow,
                                   Font.DisplayMode displayMode, int lightCoords, int color, int backgroundColor, int outlineColor) {
                labels.add(text.getString());
            }

            @Override
            public void submitCustomGeometry(PoseStack poseStack, RenderType renderType, CustomGeometryRenderer renderer) {
            }
        }, new Vec3(0, 64, 0), new Quaternionf());
        // Drawn for a camera at (0,64,0) with no rotation, the waypoint's name is the only text.
        assertEquals(List.of("Home"), labels);
    }

    @Test
    void dropTrackerAlertsOnceForAWatchedStandAndBoxesIt() {
        PlayerInfo areaRow = new PlayerInfo(UUID.randomUUID(), "!area");
        areaRow.setTabListDisplayName(Component.literal("Dungeon: Catacombs"));
        mc.getConnection().tabList.add(areaRow);
        DungeonState.onServerChange();
        // A server change and twenty ticks, so DungeonState sees the dungeon row before the
        // tracker runs.
        for (int i = 0; i < 20; i++) DungeonState.onTick();
        try {
            cfg.dropTrackerEnabled = true;
            // The lower-case entry "atrocity" matches the stand named "Atrocity Drop", so the
            // match ignores case.
            cfg.dropTrackerWatchlist = List.of("atrocity");
            ArmorStand stand = new ArmorStand();
            stand.setCustomName(Component.literal("Atrocity Drop"));
            stand.setPos(3, 0, 4);
            mc.level.entities.add(stand);
            // The tracker is reset after the stand is added, so the stand is seen on the ticks
            // that follow.
            DropTrackerFeature.onServerChange();
            int chatBefore = mc.gui.hud.getChat().recent().size();
            // Thirty ticks produce exactly one chat line and one sound, so the alert fires once
            // per stand.
            for (int i = 0; i < 30; i++) DropTrackerFeature.onTick();

            assertEquals("Drop Nearby!", mc.gui.hud.title().getString());
            assertEquals("Atrocity Drop", mc.gui.hud.subtitle().getString());
            List<Component> chat = mc.gui.hud.getChat().recent();
            assertEquals(chatBefore + 1, chat.size());
            assertTrue(chat.get(chat.size() - 1).getString().endsWith("Atrocity Drop nearby - go pick it up!"));
            assertEquals(List.of("minecraft:entity.player.levelup"), sounds());
            DropTrackerFeature.renderBoxes();
            // After the alert the stand is still boxed: one draw.
            assertEquals(List.of(BOX), flushed());
        } finally {
            // Runs even when an assertion fails, so later tests start outside a dungeon.
            mc.getConnection().tabList.remove(areaRow);
            DungeonState.onServerChange();
        }
    }
}
