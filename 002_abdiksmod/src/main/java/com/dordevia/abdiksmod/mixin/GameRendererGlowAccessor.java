/*
 * Exposes GameRenderer's post effect id, its effect-active flag and its cross-frame resource pool,
 * so other code can read or set the active post effect, which may be null, and reach the pool.
 */
package com.dordevia.abdiksmod.mixin;

import com.mojang.blaze3d.resource.CrossFrameResourcePool;

import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.resources.Identifier;

import org.jspecify.annotations.Nullable;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(GameRenderer.class)
public interface GameRendererGlowAccessor {

    @Accessor("postEffectId")
    void abdiksmod$setPostEffectId(@Nullable Identifier id);

    @Accessor("effectActive")
    void abdiksmod$setEffectActive(boolean active);

    @Accessor("postEffectId")
    @Nullable Identifier abdiksmod$getPostEffectId();

    @Accessor("resourcePool")
    CrossFrameResourcePool abdiksmod$getResourcePool();
}
