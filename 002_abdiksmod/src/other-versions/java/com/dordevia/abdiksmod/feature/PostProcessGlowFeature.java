package com.dordevia.abdiksmod.feature;

import com.dordevia.abdiksmod.config.AbdiksConfig;
import com.dordevia.abdiksmod.mixin.GameRendererGlowAccessor;
import com.dordevia.abdiksmod.mixin.ShaderManagerProjectionAccessor;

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
 * Switches which screen-wide glow post effect the game renders. Preset types are applied by
 * writing {@code abdiksmod:abdiksmod_glow_<type>} into the game renderer's post effect slot via an
 * accessor mixin; the {@link #LIVE_TYPE} type instead runs a programmatically built post chain
 * whose color comes from the config.
 */
public class PostProcessGlowFeature {

    /**
     * Type value meaning "no static preset": the glow is rendered by a post chain built at runtime
     * from {@code postProcessGlowLiveColor} and rebuilt whenever that color changes.
     */
    public static final String LIVE_TYPE = "live";

    /**
     * List order is the cycling order: 29 entries with LIVE_TYPE last, so stepping back from the
     * first entry lands on live mode.
     */
    public static final List<String> TYPES = List.of(
        "purple", "red", "cyan", "gold", "rose", "coral", "apricot",
        "marigold", "amber", "chartreuse", "lime", "seafoam",
        "teal", "aqua", "azure", "cornflower", "periwinkle",
        "lilac", "orchid", "magenta", "bubblegum", "salmon",
        "cherry", "blush", "honeydew", "ice", "wisteria",
        "fuchsia",
        LIVE_TYPE
    );

    private PostProcessGlowFeature() {}

    private static Identifier effectIdFor(String type) {
        return Identifier.fromNamespaceAndPath("abdiksmod", "abdiksmod_glow_" + type);
    }

    /** Advances the configured glow type by one step; see {@link #cycleType(int)}. */
    public static void cycleType() {
        cycleType(1);
    }

    /**
     * Moves the configured glow type by {@code direction} (+1 forward, -1 backward), wrapping
     * around the list, saves the config and applies the new type at once if the glow is on.
     */
    public static void cycleType(int direction) {
        AbdiksConfig cfg = AbdiksConfig.get();
        int idx = TYPES.indexOf(cfg.postProcessGlowType);
        // A stored type not in the list (indexOf gives -1) is treated as the first entry before
        // stepping.
        if (idx < 0) idx = 0;
        int n = TYPES.size();
        // floorMod keeps the index in [0, 29) for negative directions too: index 0 with direction
        // -1 gives 28.
        cfg.postProcessGlowType = TYPES.get(Math.floorMod(idx + direction, n));
        cfg.save();
        Minecraft mc = Minecraft.getInstance();
        // With the glow off, only the saved type changes; tick() applies the renderer state on the
        // next tick.
        if (mc.gameRenderer != null && cfg.postProcessGlowEnabled) {
            GameRendererGlowAccessor accessor = (GameRendererGlowAccessor) mc.gameRenderer;
            if (LIVE_TYPE.equals(cfg.postProcessGlowType)) {
                // No static preset for live mode — drop any previously set preset so it doesn't
                // keep rendering; the live chain does the drawing instead.
                accessor.abdiksmod$setEffectActive(false);
                accessor.abdiksmod$setPostEffectId(null);
            } else {
                accessor.abdiksmod$setPostEffectId(effectIdFor(cfg.postProcessGlowType));
                accessor.abdiksmod$setEffectActive(true);
            }
        }
    }

    /** Reads the config state and switches the game's post effect accordingly. Called each client tick. */
    public static void tick() {
        Minecraft mc = Minecraft.getInstance();
        if (mc.gameRenderer == null) return;
        GameRendererGlowAccessor accessor = (GameRendererGlowAccessor) mc.gameRenderer;
        AbdiksConfig cfg = AbdiksConfig.get();

        boolean shouldUsePreset = cfg.postProcessGlowEnabled
            && cfg.postProcessGlowScreenEnabled
            && mc.player != null
            && mc.level != null
            && !LIVE_TYPE.equals(cfg.postProcessGlowType);

        Identifier currentId = accessor.abdiksmod$getPostEffectId();
        if (shouldUsePreset) {
            Identifier wantedId = effectIdFor(cfg.postProcessGlowType);
            // The slot is written only when the wanted id differs, so a running preset is not
            // replaced every tick.
            if (!wantedId.equals(currentId)) {
                accessor.abdiksmod$setPostEffectId(wantedId);
            }
            accessor.abdiksmod$setEffectActive(true);
        } else if (currentId != null && currentId.getPath().startsWith("abdiksmod_glow_")) {
            // Only clear an effect this feature set, never someone else's.
            mc.gameRenderer.clearPostEffect();
        }
        // Live mode has no preset to manage here — it is processed every frame by processLiveIfActive.
    }

    private static PostChain liveChain;
    /**
     * -1 can never equal a color masked to 0xFFFFFF, so the first call always builds a chain.
     */
    private static int liveChainColor = -1;
    /**
     * Set only by a failed build for liveChainColor; a color change clears the block by trying
     * again.
     */
    private static boolean liveChainFailed;

    /**
     * Runs the live-color glow chain over the main render target when live mode is active;
     * does nothing otherwise.
     */
    public static void processLiveIfActive(GameRenderer gameRenderer) {
        AbdiksConfig cfg = AbdiksConfig.get();
        boolean shouldBeActive = cfg.postProcessGlowEnabled
            && cfg.postProcessGlowScreenEnabled
            && LIVE_TYPE.equals(cfg.postProcessGlowType);
        if (!shouldBeActive) return;

        // The mask drops alpha, so 0x80FF0000 and 0xFFFF0000 share one chain and changing only
        // alpha never rebuilds.
        ensureLiveChain(cfg.postProcessGlowLiveColor & 0xFFFFFF);
        if (liveChain == null) return;

        GameRendererGlowAccessor accessor = (GameRendererGlowAccessor) gameRenderer;
        // Runs every frame while live mode is active, using the renderer's own resource pool for
        // the swap target.
        liveChain.process(gameRenderer.mainRenderTarget(), accessor.abdiksmod$getResourcePool());
    }

    private static void ensureLiveChain(int rgb) {
        // Only rebuilds when the color really changed (and doesn't retry a failed build for the
        // same color) — building a PostChain compiles shaders, which must not happen every frame.
        if (liveChainFailed && liveChainColor == rgb) return;
        if (liveChain != null && liveChainColor == rgb) return;

        if (liveChain != null) {
            // The old chain is closed before it is replaced, so its resources are released even if
            // the new build fails.
            liveChain.close();
            liveChain = null;
        }
        // The color is stored before building, so a failed build is remembered for this exact
        // color.
        liveChainColor = rgb;
        try {
            liveChain = buildLiveChain(rgb);
            liveChainFailed = false;
        } catch (ShaderManager.CompilationException e) {
            System.out.println("[AbdiksMod] PostProcessGlowFeature: failed to build live-color post chain: " + e);
            liveChain = null;
            liveChainFailed = true;
        }
    }

    private static PostChain buildLiveChain(int rgb) throws ShaderManager.CompilationException {
        Minecraft mc = Minecraft.getInstance();
        // Channels become 0..1 floats, e.g. 0xFF8000 gives r=1.0, g≈0.502, b=0.0.
        float r = ((rgb >> 16) & 0xFF) / 255f;
        float g = ((rgb >> 8) & 0xFF) / 255f;
        float b = (rgb & 0xFF) / 255f;

        // Built in code rather than loaded from a JSON file so the color can go into the uniforms.
        Identifier vertexId = Identifier.fromNamespaceAndPath("minecraft", "core/screenquad");
        Identifier fragGlowId = Identifier.fromNamespaceAndPath("abdiksmod", "post/abdiksmod_glow");
        Identifier fragBlitId = Identifier.fromNamespaceAndPath("minecraft", "post/blit");
        Identifier mainTargetId = LevelTargetBundle.MAIN_TARGET_ID;
        Identifier swapId = Identifier.fromNamespaceAndPath("abdiksmod", "live_glow_swap");
        Identifier chainId = Identifier.fromNamespaceAndPath("abdiksmod", "live_glow");

        // Pass 1: reads color and depth of the main target, writes the glow output into the swap target.
        List<PostChainConfig.Input> glowInputs = List.of(
            new PostChainConfig.TargetInput("In", mainTargetId, false, false),
            new PostChainConfig.TargetInput("Depth", mainTargetId, true, false)
        );
        // The values fill the AbdiksGlowConfig block in list order: vec4 color first, then the
        // float.
        Map<String, List<UniformValue>> glowUniforms = Map.of(
            "AbdiksGlowConfig", List.of(
                new UniformValue.Vec4Uniform(new Vector4f(r, g, b, 1f)),
                new UniformValue.FloatUniform(1.0f)
            )
        );
        // Writes to the swap target instead of main because this pass also reads main as its color
        // and depth input; pass 2 then copies the result back.
        PostChainConfig.Pass glowPass = new PostChainConfig.Pass(vertexId, fragGlowId, glowInputs, swapId, glowUniforms);

        // Pass 2: blits the swap target back onto the main target.
        List<PostChainConfig.Input> blitInputs = List.of(
            new PostChainConfig.TargetInput("In", swapId, false, false)
        );
        Map<String, List<UniformValue>> blitUniforms = Map.of(
            "BlitConfig", List.of(
                new UniformValue.Vec4Uniform(new Vector4f(1f, 1f, 1f, 1f))
            )
        );
        PostChainConfig.Pass blitPass = new PostChainConfig.Pass(vertexId, fragBlitId, blitInputs, mainTargetId, blitUniforms);

        // The swap target has no fixed width or height and is not persistent.
        Map<Identifier, PostChainConfig.InternalTarget> internalTargets = Map.of(swapId,
            new PostChainConfig.InternalTarget(Optional.empty(), Optional.empty(), false, 0));

        PostChainConfig config = new PostChainConfig(internalTargets, List.of(glowPass, blitPass));

        // Uses the shader manager's own post-chain projection, read through an accessor mixin.
        ShaderManagerProjectionAccessor shaderAccessor = (ShaderManagerProjectionAccessor) mc.getShaderManager();
        // MAIN_TARGETS lists the level targets the chain may reference; mainTargetId must be among
        // them.
        return PostChain.load(config, mc.getTextureManager(), LevelTargetBundle.MAIN_TARGETS, chainId,
            shaderAccessor.abdiksmod$getPostChainProjection(), shaderAccessor.abdiksmod$getPostChainProjectionMatrixBuffer());
    }
}
