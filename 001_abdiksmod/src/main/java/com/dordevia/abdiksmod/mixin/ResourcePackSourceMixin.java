/*
 * Widens the list of resource pack sources given to the client's pack repository when Minecraft is
 * constructed, appending the mod's own source after the game's.
 */
package com.dordevia.abdiksmod.mixin;

import com.dordevia.abdiksmod.feature.AbdiksModResourcePackSource;

import java.util.Arrays;

import net.minecraft.client.Minecraft;
import net.minecraft.server.packs.repository.RepositorySource;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyArg;

/**
 * Adds {@link AbdiksModResourcePackSource} to the sources of the client's resource pack
 * repository, which Minecraft builds in its constructor, so the mod's own assets load without
 * Fabric API.
 */
@Mixin(Minecraft.class)
public abstract class ResourcePackSourceMixin {

    /**
     * ModifyArg swaps the array passed to the PackRepository constructor, so the game builds its
     * repository from the longer array without any other change.
     */
    @ModifyArg(method = "<init>", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/server/packs/repository/PackRepository;<init>([Lnet/minecraft/server/packs/repository/RepositorySource;)V"))
    private static RepositorySource[] abdiksmod$addModPack(RepositorySource[] sources) {
        // Copying keeps the game's sources in their order; e.g. three sources become an array of
        // four, and index 3 takes the mod's source.
        RepositorySource[] all = Arrays.copyOf(sources, sources.length + 1);
        all[sources.length] = AbdiksModResourcePackSource.INSTANCE;
        return all;
    }
}
