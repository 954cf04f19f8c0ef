package com.dordevia.abdiksmod.mixin;

import com.dordevia.abdiksmod.feature.BlockTint;
import com.dordevia.abdiksmod.feature.BlockTintFeature;

import net.minecraft.client.renderer.block.ModelBlockRenderer;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.Shapes;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/**
 * Makes neighbour-face culling respect the {@code modelOverrideBlockId}
 * available on {@link BlockTint} entries.
 *
 * <p>Vanilla calls {@code Block.shouldRenderFace(self, neighbor, dir)}
 * which uses each state's OWN occlusion shape. The redirect resolves
 * the effective override state for the self state AND the neighbour
 * state, then decides with those effective states.
 */
@Mixin(ModelBlockRenderer.class)
public abstract class FaceCullingOverrideMixin {

    /**
     * This replaces the Block.shouldRenderFace call inside ModelBlockRenderer.shouldRenderFace. If
     * that call's signature changes, the redirect no longer matches.
     */
    @Redirect(method = "shouldRenderFace",
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/world/level/block/Block;"
                            + "shouldRenderFace(Lnet/minecraft/world/level/block/"
                            + "state/BlockState;Lnet/minecraft/world/level/block/"
                            + "state/BlockState;Lnet/minecraft/core/Direction;)Z"))
    private boolean abdiksmod$shouldRenderFaceRespectsOverride(
            BlockState state, BlockState neighborState, Direction direction) {
        // Both sides are resolved, so an overridden neighbour hides faces the way its override
        // block would, not the host.
        BlockState effectiveState = abdiksmod$resolveOverrideState(state);
        BlockState effectiveNeighbor = abdiksmod$resolveOverrideState(neighborState);
        // When an override is active and its face on this side is not a
        // full block, ask the override state directly whether the face is
        // hidden by the neighbour instead of delegating to vanilla.
        if (effectiveState != state
                && effectiveState.getFaceOcclusionShape(direction) != Shapes.block()) {
            // The != check is by reference; the resolver returns the input itself when no override
            // applies. skipRendering is true when the face is hidden, so it is negated.
            return !effectiveState.skipRendering(effectiveNeighbor, direction);
        }
        // With no override on either side, both states are the originals and this is plain vanilla
        // culling.
        return Block.shouldRenderFace(effectiveState, effectiveNeighbor, direction);
    }

    /**
     * Return the block state whose modelOverrideBlockId should be obeyed.
     * If modelOverrideBlockId is set and points at a real block, use
     * that block's defaultState; otherwise fall back to the original
     * state so vanilla behaviour is preserved.
     */
    private static BlockState abdiksmod$resolveOverrideState(BlockState state) {
        // A missing entry, a null or blank id, or an id that resolves to no block all fall back to
        // the given state.
        BlockTint tint = BlockTintFeature.get(state.getBlock());
        if (tint == null || tint.modelOverrideBlockId == null
                || tint.modelOverrideBlockId.isBlank()) return state;
        Block target = BlockTintFeature.resolveBlock(tint.modelOverrideBlockId);
        if (target == null) return state;
        // The default state is used, so host properties such as facing are not carried over.
        return target.defaultBlockState();
    }

}
