package com.dordevia.abdiksmod.mixin;

import com.dordevia.abdiksmod.feature.BlockTint;
import com.dordevia.abdiksmod.feature.BlockTintFeature;

import net.minecraft.client.renderer.chunk.SectionCompiler;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/**
 * When a {@link BlockTint} entry specifies a
 * {@code modelOverrideBlockId}, the block's occlusion during section
 * compilation should mirror the override block, not the host.
 *
 * <p>This mixin redirects the {@code isSolidRender()} call in
 * {@code SectionCompiler.compile} and, when the host has an override,
 * consults the override block's default state instead. No-op for
 * blocks without an override (returns host's value).
 */
@Mixin(SectionCompiler.class)
public abstract class SectionOcclusionMixin {

    /**
     * The redirect applies to every isSolidRender call inside compile, not only one.
     */
    @Redirect(
            method = "compile",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/world/level/block/state/"
                            + "BlockState;isSolidRender()Z"))
    private boolean abdiksmod$occlusionMatchesOverride(
            BlockState state) {
        // These are the same fallbacks as the face-culling resolver. A missing entry, a null or
        // blank id, or an unknown block all keep the host's own value.
        BlockTint tint = BlockTintFeature.get(state.getBlock());
        if (tint != null && tint.modelOverrideBlockId != null
                && !tint.modelOverrideBlockId.isBlank()) {
            Block target =
                    BlockTintFeature.resolveBlock(
                            tint.modelOverrideBlockId);
            if (target != null) {
                // The override's default state decides the answer, and host properties are
                // ignored. A host whose override is not solid is treated as non-solid for the
                // section.
                return target.defaultBlockState().isSolidRender();
            }
        }
        return state.isSolidRender();
    }
}
