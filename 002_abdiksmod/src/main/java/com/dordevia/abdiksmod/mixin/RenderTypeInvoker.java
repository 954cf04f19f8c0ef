/*
 * Lets mod code build a RenderType from a name and a RenderSetup through a Mixin-generated static
 * invoker.
 */
package com.dordevia.abdiksmod.mixin;

import net.minecraft.client.renderer.rendertype.RenderSetup;
import net.minecraft.client.renderer.rendertype.RenderType;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

/**
 * Invoker for the non-public {@code RenderType.create} factory.
 */
@Mixin(RenderType.class)
public interface RenderTypeInvoker {

    @Invoker("create")
    static RenderType abdiksmod$create(String name, RenderSetup state) {
        // Mixin replaces this body when it is applied, so the error is reached only if it is not
        // applied.
        throw new AssertionError();
    }
}
