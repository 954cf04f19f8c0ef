/*
 * Exposes Language's static loadDefault, with Mixin supplying the real body in place of the throw.
 */
package com.dordevia.abdiksmod.mixin;

import net.minecraft.locale.Language;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(Language.class)
public interface LanguageDefaultInvoker {
    @Invoker("loadDefault")
    static Language abdiksmod$loadDefault() {
        throw new AssertionError();
    }
}
