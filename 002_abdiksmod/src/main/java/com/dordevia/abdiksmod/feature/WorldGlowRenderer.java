package com.dordevia.abdiksmod.feature;

import com.dordevia.abdiksmod.mixin.GameRendererGlowAccessor;
import com.dordevia.abdiksmod.mixin.ShaderManagerProjectionAccessor;
import com.mojang.blaze3d.GpuFormat;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.platform.Window;
import com.mojang.blaze3d.systems.RenderSystem;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.LevelTargetBundle;
import net.minecraft.client.renderer.PostChain;
import net.minecraft.client.renderer.PostChainConfig;
import net.minecraft.client.renderer.ShaderManager;
import net.minecraft.client.renderer.UniformValue;
import net.minecraft.resources.Identifier;

import org.joml.Vector4f;

/**
 * Glow boxes via a post chain built in code. Boxes are queued this
 * frame, drawn into a separate offscreen buffer, then the outline
 * chain processes that buffer and the result is blended into the
 * main render target.
 *
 * Split:
 * 1. queueBox() collects boxes for the frame.
 * 2. drawQueued() draws them into the glow buffer as its own step.
 * 3. processAndComposite() runs the chain and blends the result.
 */
public final class WorldGlowRenderer {
    /**
     * Passed to the outline shader as uniforms, together with the tint.
     */
    private static final int RING_WIDTH = 3;
    private static final float GLOW_MULTIPLIER = 1.5f;

    /**
     * Transparent black, so areas with no boxes add nothing when blended.
     */
    private static final Vector4f CLEAR_COLOR = new Vector4f(0f, 0f, 0f, 0f);

    // boxes queued this frame, cleared after every draw
    private static final List<float[]> queued = new ArrayList<>();
    // the tint for this frame; picked from the first queued box.
    private static int tint = 0xFFFFFF;

    // offscreen buffers
    private static TextureTarget glowTarget;
    private static int targetWidth = -1;
    private static int targetHeight = -1;
    // true when drawQueued actually wrote something into glowTarget this
    // frame, so processAndComposite knows there is something to process.
    private static boolean drewThisFrame;

    // lazily loaded post chain
    private static PostChain glowChain;
    private static int chainColor = -1;
    private static boolean chainFailed;

    /**
     * Queues a world box to be drawn into the glow buffer. The first box
     * queued in a frame picks the tint, so all boxes in the same frame
     * share it.
     */
    public static void queueBox(double x0, double y0, double z0,
                                double x1, double y1, double z1, int color) {
        // Only the first box of a frame sets the tint. The alpha byte is dropped, and the colors
        // of later boxes are ignored.
        if (queued.isEmpty()) tint = color & 0xFFFFFF;
        queued.add(new float[]{(float) x0, (float) y0, (float) z0, (float) x1, (float) y1, (float) z1});
    }

    /**
     * Draws every queued box into the glow buffer and leaves the buffer ready
     * for processAndComposite.
     */
    public static void drawQueued() {
        // With nothing queued, drewThisFrame stays false, because processAndComposite resets it on
        // every run.
        if (queued.isEmpty()) return;

        try {
            // Must come before the clear, so the clear acts on the resized buffer.
            ensureTarget();
            // clear the buffer so last frame boxes do not stay glowing.
            clearTarget();

            // draw every queued box into the glow buffer in full white.
            for (float[] b : queued) {
                // Boxes go in as plain white with no depth test. Their color comes from the
                // chain's tint uniform.
                WorldBoxRenderer.drawBox(b[0], b[1], b[2], b[3], b[4], b[5],
                        1f, 1f, 1f, 1f, false, glowTarget);
            }

            drewThisFrame = true;
        } catch (Throwable t) {
            System.out.println("[AbdiksMod] World glow draw failed: " + t);
            drewThisFrame = false;
        } finally {
            // clear the queue either way. A box that fails this
            // frame is not re attempted next frame
            queued.clear();
        }
    }

    /**
     * Runs the glow chain on what drawQueued wrote and blends the result into
     * the main target.
     */
    public static void processAndComposite(GameRenderer gameRenderer) {
        if (glowTarget == null || !drewThisFrame) return;
        // Reset before processing, so a failure below does not reprocess the same buffer next
        // frame.
        drewThisFrame = false;

        try {
            ensureChain(tint);
            // Null after a failed build. Because chainFailed is set, no rebuild is tried until
            // close().
            if (glowChain == null) return;

            var accessor = (GameRendererGlowAccessor) gameRenderer;
            // The glow buffer is passed in as the chain's main target, so both passes read from
            // and write back into it. The game's own target is untouched until the blend below.
            glowChain.process(glowTarget, accessor.abdiksmod$getResourcePool());

            RenderTarget mainTarget = gameRenderer.mainRenderTarget();
            glowTarget.blitAndBlendToTexture(
                    mainTarget.getColorTextureView(),
                    mainTarget.getDepthTextureView());
        } catch (Throwable t) {
            System.out.println("[AbdiksMod] World glow composite failed: " + t);
        }
    }

    // creates the glow target and resizes it to follow the window size
    private static void ensureTarget() {
        Window window = Minecraft.getInstance().getWindow();
        int width = window.getWidth();
        int height = window.getHeight();
        if (glowTarget == null) {
            // Created with a depth buffer, since clearTarget clears both color and depth.
            glowTarget = new TextureTarget("Abdik World Glow", width, height, true, GpuFormat.RGBA8_UNORM);
            targetWidth = width;
            targetHeight = height;
        } else if (width != targetWidth || height != targetHeight) {
            glowTarget.resize(width, height);
            targetWidth = width;
            targetHeight = height;
        }
    }

    private static void clearTarget() {
        // clear the glow buffer color to transparent and depth to 0.0
        RenderSystem.getDevice().createCommandEncoder().clearColorAndDepthTextures(
                glowTarget.getColorTexture(), CLEAR_COLOR,
                glowTarget.getDepthTexture(),
                0.0);
    }


    // builds the post chain. Rebuilt only when the tint color changes
    private static void ensureChain(int color) {
        if (chainFailed) return;
        // The chain is rebuilt only when the tint changes. The old chain is closed first.
        if (glowChain != null && chainColor == color) return;

        if (glowChain != null) {
            glowChain.close();
            glowChain = null;
        }
        // Recorded even if the build fails. chainFailed then blocks retries regardless.
        chainColor = color;

        try {
            glowChain = buildChain(color);
            System.out.println("[AbdiksMod] WorldGlowRenderer: glow post chain built OK");
        } catch (ShaderManager.CompilationException e) {
            System.out.println("[AbdiksMod] WorldGlowRenderer: failed to build glow post chain: " + e);
            glowChain = null;
            // Stays set until close(), so a broken shader is not recompiled every frame.
            chainFailed = true;
        }
    }

    // builds the post chain config in code: an outline pass into a swap
    // target, then a blit back into the main target
    private static PostChain buildChain(int color) throws ShaderManager.CompilationException {
        Minecraft mc = Minecraft.getInstance();

        float tintRed = ((color >> 16) & 0xFF) / 255f;
        float tintGreen = ((color >> 8) & 0xFF) / 255f;
        float tintBlue = (color & 0xFF) / 255f;

        Identifier vertexId = Identifier.fromNamespaceAndPath("minecraft", "core/screenquad");
        Identifier distanceId = Identifier.fromNamespaceAndPath("abdiksmod", "post/abdiksmod_outline_distance");
        Identifier blitId = Identifier.fromNamespaceAndPath("minecraft", "post/blit");

        Identifier mainTargetId = LevelTargetBundle.MAIN_TARGET_ID;

        Identifier swapId = Identifier.fromNamespaceAndPath("abdiksmod", "world_glow_swap");
        Identifier chainId = Identifier.fromNamespaceAndPath("abdiksmod", "world_glow");

        // The outline pass reads the glow buffer and writes into the swap target.
        PostChainConfig.Pass distancePass = new PostChainConfig.Pass(
                vertexId, distanceId,
                List.of(new PostChainConfig.TargetInput("In", mainTargetId, false, false)),
                swapId,
                Map.of(
                        "OutlineTintConfig", List.of(
                                new UniformValue.Vec4Uniform(new Vector4f(tintRed, tintGreen, tintBlue, 1f)),
                                new UniformValue.FloatUniform(GLOW_MULTIPLIER),
                                new UniformValue.IntUniform(RING_WIDTH)
                        ))
        );

        // Copies the swap target back with a white multiplier, leaving the colors unchanged.
        PostChainConfig.Pass blitPass = new PostChainConfig.Pass(
                vertexId, blitId,
                List.of(new PostChainConfig.TargetInput("In", swapId, false, false)),
                mainTargetId,
                Map.of("BlitConfig", List.of(new UniformValue.Vec4Uniform(new Vector4f(1f, 1f, 1f, 1f))))
        );

        Map<Identifier, PostChainConfig.InternalTarget> internalTargets = Map.of(
                swapId, new PostChainConfig.InternalTarget(Optional.empty(), Optional.empty(), false, 0)
        );

        // Pass order matters: the blit reads the swap target that the outline pass writes.
        PostChainConfig config = new PostChainConfig(internalTargets, List.of(distancePass, blitPass));

        ShaderManagerProjectionAccessor shaderAccessor = (ShaderManagerProjectionAccessor) mc.getShaderManager();
        return PostChain.load(
                config,
                mc.getTextureManager(),
                LevelTargetBundle.MAIN_TARGETS,
                chainId,
                shaderAccessor.abdiksmod$getPostChainProjection(),
                shaderAccessor.abdiksmod$getPostChainProjectionMatrixBuffer()
        );
    }

    /**
     * Releases the GPU resources and clears chainFailed, so the next use rebuilds everything from
     * scratch.
     */
    public static void close() {
        queued.clear();
        drewThisFrame = false;
        if (glowChain != null) {
            glowChain.close();
            glowChain = null;
        }
        if (glowTarget != null) {
            glowTarget.destroyBuffers();
            glowTarget = null;
        }
        targetWidth = -1;
        targetHeight = -1;
        chainColor = -1;
        chainFailed = false;
    }
}
