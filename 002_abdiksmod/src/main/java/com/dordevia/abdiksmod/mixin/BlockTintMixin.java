/*
 * Scales a quad's color by the brightness configured for the quad's block type, at the start of
 * putQuadWithTint, before vanilla's own code for that method runs; blocks without a tint entry
 * render unchanged.
 */
package com.dordevia.abdiksmod.mixin;

import com.dordevia.abdiksmod.feature.BlockTint;
import com.dordevia.abdiksmod.feature.BlockTintFeature;
import com.mojang.blaze3d.vertex.QuadInstance;

import net.minecraft.client.renderer.block.BlockAndTintGetter;
import net.minecraft.client.renderer.block.BlockQuadOutput;
import net.minecraft.client.renderer.block.ModelBlockRenderer;
import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Applies the per-block-type brightness configured in {@link BlockTintFeature} by scaling
 * the quad color before it is written.
 */
@Mixin(ModelBlockRenderer.class)
public abstract class BlockTintMixin {

    /**
     * The renderer's own quad instance; changing its color here takes effect before vanilla's
     * method body runs.
     */
    @Shadow @Final private QuadInstance quadInstance;

    @Inject(method = "putQuadWithTint",
            at = @At("HEAD"))
    private void abdiksmod$applyCustomTint(BlockQuadOutput output, float x, float y, float z,
                                           BlockAndTintGetter level, BlockState state,
                                           BlockPos pos, BakedQuad quad,
                                           CallbackInfo ci) {
        BlockTint tint = BlockTintFeature.get(state.getBlock());
        // No entry for this block type means no change at all.
        if (tint == null) return;

        // A brightness of exactly 1.0 is skipped as a no-op; any other value, for example 0.5, is
        // passed to scaleColor.
        if (tint.brightness != 1.0f) {
            quadInstance.scaleColor(tint.brightness);
        }
    }
}
