package com.dordevia.abdiksmod.mixin;

import java.util.Map;

import net.minecraft.client.renderer.rendertype.RenderSetup;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Exposes the texture bindings map held by {@link RenderSetup}.
 */
@Mixin(RenderSetup.class)
public interface RenderSetupTexturesAccessor {

    // Raw Map: callers only use the Map.Entry key/value methods.
    @Accessor("textures")
    Map abdiksmod$getTextureBindings();
}
