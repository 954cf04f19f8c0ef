/*
 * Gives static access to LanguageManager's DEFAULT_LANGUAGE and its extractLanguages, which turns
 * a stream of pack resources into a map of LanguageInfo.
 */
package com.dordevia.abdiksmod.mixin;

import java.util.Map;
import java.util.stream.Stream;

import net.minecraft.client.resources.language.LanguageInfo;
import net.minecraft.client.resources.language.LanguageManager;
import net.minecraft.server.packs.PackResources;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(LanguageManager.class)
public interface LanguageManagerAccessor {

    /**
     * Mixin replaces these bodies, so the AssertionError is reached only if this accessor was not
     * applied.
     */
    @Accessor("DEFAULT_LANGUAGE")
    static LanguageInfo abdiksmod$getDefaultLanguage() {
        throw new AssertionError();
    }

    @Invoker("extractLanguages")
    static Map<String, LanguageInfo> abdiksmod$extractLanguages(Stream<PackResources> packs) {
        throw new AssertionError();
    }
}
