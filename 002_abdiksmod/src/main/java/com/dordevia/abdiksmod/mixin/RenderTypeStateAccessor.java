/*
 * Casting a RenderType to this interface gives read access to its state field as a RenderSetup.
 */
package com.dordevia.abdiksmod.mixin;

import net.minecraft.client.renderer.rendertype.RenderSetup;
import net.minecraft.client.renderer.rendertype.RenderType;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Exposes a RenderType's RenderSetup.
 */
@Mixin(RenderType.class)
public interface RenderTypeStateAccessor {

    @Accessor("state")
    RenderSetup abdiksmod$getState();
}
