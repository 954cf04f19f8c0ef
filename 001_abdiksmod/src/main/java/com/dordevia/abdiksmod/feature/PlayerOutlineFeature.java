/*
 * render sets the outline colour on a player's render state, forcing full alpha and keeping the
 * low 24 bits of the configured colour. Other players must first pass a line-of-sight test, which
 * is cached per entity id until captureSceneDepth clears the cache at the start of the next frame.
 */
package com.dordevia.abdiksmod.feature;

import com.dordevia.abdiksmod.config.AbdiksConfig;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.player.PlayerModel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.world.entity.Entity;

/**
 * A glowing outline around your own character, and optionally other players (the mixin applies
 * {@code playerOutlineOthers}). The outline is the game's own entity outline, drawn for the model
 * and every layer it submits, in {@code playerOutlineColor}. Another player is outlined only while
 * you can see them, so the outline never shows through walls.
 */
public final class PlayerOutlineFeature {

    private PlayerOutlineFeature() {}

    /** Line-of-sight answers for other players, kept for one frame. */
    private static final Map<Integer, Boolean> visibleThisFrame = new HashMap<>();

    /** Called once the model is posed, before it is submitted. */
    public static void render(PlayerModel model, AvatarRenderState state, PoseStack poseStack,
                              SubmitNodeCollector collector, List<RenderLayer> layers, boolean isSelf) {
        AbdiksConfig cfg = AbdiksConfig.get();
        if (!cfg.playerOutlineEnabled) return;
        // computeIfAbsent runs inSight at most once per player per frame, however often render is
        // called.
        if (!isSelf && !visibleThisFrame.computeIfAbsent(state.id, PlayerOutlineFeature::inSight)) return;
        // A configured 0x12FF8800 becomes 0xFFFF8800: the top byte is replaced by opaque alpha.
        state.outlineColor = 0xFF000000 | (cfg.playerOutlineColor & 0xFFFFFF);
    }

    /** Start of the solid feature pass of a frame: last frame's sight checks are dropped. */
    public static void captureSceneDepth() {
        visibleThisFrame.clear();
    }

    private static boolean inSight(int entityId) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.level == null) return false;
        Entity entity = mc.level.getEntity(entityId);
        // False when the entity is no longer in the client level or there is no player or level.
        return entity != null && mc.player.hasLineOfSight(entity);
    }
}
