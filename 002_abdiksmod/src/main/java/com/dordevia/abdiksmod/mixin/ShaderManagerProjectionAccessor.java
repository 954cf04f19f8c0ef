/*
 * Exposes two ShaderManager fields through Mixin accessors: the post-chain Projection and the
 * ProjectionMatrixBuffer used with it.
 */
package com.dordevia.abdiksmod.mixin;

import net.minecraft.client.renderer.Projection;
import net.minecraft.client.renderer.ProjectionMatrixBuffer;
import net.minecraft.client.renderer.ShaderManager;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Accessor for the shader manager's post-chain projection and its matrix buffer.
 */
@Mixin(ShaderManager.class)
public interface ShaderManagerProjectionAccessor {

    /**
     * Reads the postChainProjection field.
     */
    @Accessor("postChainProjection")
    Projection abdiksmod$getPostChainProjection();

    /**
     * Reads the postChainProjectionMatrixBuffer field.
     */
    @Accessor("postChainProjectionMatrixBuffer")
    ProjectionMatrixBuffer abdiksmod$getPostChainProjectionMatrixBuffer();
}
