// Stand-in for the Minecraft client: only what the mod calls, plain bodies.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.resource.CrossFrameResourcePool;

import net.minecraft.client.Camera;
import net.minecraft.resources.Identifier;

import com.dordevia.abdiksmod.mixin.GameRendererGlowAccessor;

public class GameRenderer implements GameRendererGlowAccessor {
    private final Camera mainCamera = new Camera();
    private final RenderTarget mainRenderTarget = new RenderTarget();
    private final CrossFrameResourcePool resourcePool = new CrossFrameResourcePool();
    /**
     * Only stored: unlike the game, which runs this post chain each frame while effectActive is
     * set, this stub never applies it.
     */
    private Identifier postEffectId;
    private boolean effectActive;

    public Camera mainCamera() {
        return mainCamera;
    }

    public RenderTarget mainRenderTarget() {
        return mainRenderTarget;
    }

    @Override
    public void abdiksmod$setPostEffectId(Identifier id) {
        postEffectId = id;
    }

    @Override
    public void abdiksmod$setEffectActive(boolean active) {
        effectActive = active;
    }

    @Override
    public Identifier abdiksmod$getPostEffectId() {
        return postEffectId;
    }

    @Override
    public CrossFrameResourcePool abdiksmod$getResourcePool() {
        return resourcePool;
    }

    public void clearPostEffect() {
        postEffectId = null;
        effectActive = false;
    }
}
