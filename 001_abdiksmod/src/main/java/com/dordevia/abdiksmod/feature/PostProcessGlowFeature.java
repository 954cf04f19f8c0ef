/*
 * Switches a full-screen glow post effect on and off from config, in one of two ways. Preset types
 * work through the game renderer's own post-effect slot, which tick() fills or clears every client
 * tick and cycleType() sets right away. The "live" type skips that slot: processLiveIfActive()
 * runs a two-pass PostChain of its own over the main target, and that chain is built in code with
 * the configured colour. The chain and the colour it was built with are kept in two static fields
 * that only ensureLiveChain() changes. tick() and processLiveIfActive() check the same config
 * gates, so only one of the two modes renders at a time.
 */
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
 * Owns two independent post-process glow modes.
 *
 * <p><b>Preset mode</b> (types such as {@code "gold"}, {@code "ice"}):
 * sets the game renderer's post effect id to a fixed glow effect
 * {@code abdiksmod:abdiksmod_glow_<type>}.  On every client tick this feature
 * keeps the effect id in sync with the selected type and calls
 * {@link GameRenderer#clearPostEffect} when it should not be active.</p>
 *
 * <p><b>Live mode</b> ({@code "live"}): builds our own {@link PostChain} with
 * the {@code AbdiksGlowConfig} uniform block set to the colour chosen by the
 * player's {@code postProcessGlowLiveColor} config value.
 * {@link #processLiveIfActive} runs the chain on the main render target.  The
 * colour is compared against the one the chain was built with on every call,
 * so the chain is rebuilt as soon as the configured colour changes.</p>
 *
 * <h3>Config keys used</h3>
 * <ul>
 *   <li>{@code postProcessGlowEnabled}        - master on/off</li>
 *   <li>{@code postProcessGlowScreenEnabled}  - second gate; both must be on for the glow to render</li>
 *   <li>{@code postProcessGlowType}           - one of {@link #TYPES}; "live" = runtime color</li>
 *   <li>{@code postProcessGlowLiveColor}      - 24-bit RGB int used when type == "live"</li>
 * </ul>
 *
 * <h3>Shader uniform layout</h3>
 * <p>The live chain fills a uniform block named {@code AbdiksGlowConfig}:</p>
 * <ul>
 *   <li>a {@code vec4}  - RGBA color for the outline
 *   <li>a {@code float} - set to 1.0
 * </ul>
 */
public class PostProcessGlowFeature
{
    /**
     * The special type id for the runtime-colour mode.  It is the last entry
     * of {@link #TYPES}; when selected, the colour comes from
     * {@code postProcessGlowLiveColor} and the live {@link PostChain} is used
     * instead of a preset effect.
     */
    public static final String LIVE_TYPE = "live";

    /** All selectable type IDs in the order the keybind cycles through them. */
    public static final List<String> TYPES = List.of(
            "purple", "red", "cyan",
            "gold", "rose", "coral",
            "apricot", "marigold", "amber",
            "chartreuse", "lime", "seafoam",
            "teal", "aqua", "azure",
            "cornflower", "periwinkle", "lilac",
            "orchid", "magenta", "bubblegum",
            "salmon", "cherry", "blush",
            "honeydew", "ice", "wisteria",
            "fuchsia",
            LIVE_TYPE   // "live" - custom RGB colour
    );

    /** Glow strengths the settings menu's Intensity row steps through ({@code postProcessGlowIntensity}). */
    public static final List<String> INTENSITIES = List.of("low", "medium", "high");

    // -----------------------------------------------------------------------
    // Live-mode post chain state.
    // -----------------------------------------------------------------------

    /**
     * The live-colour {@link PostChain} built programmatically.
     * Null when not yet built or after it fails to load.  Rebuilt whenever
     * {@code liveChainColor} changes.
     */
    private static PostChain liveChain = null;

    /**
     * Tracks which colour the current {@link #liveChain} was built with.
     * When this differs from the config value, the chain is rebuilt on the
     * next call to {@link #processLiveIfActive}.  Initialised to -1 so the
     * first real colour always triggers a build.
     */
    private static int     liveChainColor = -1;

    /**
     * Not meant to be instantiated, because all state and entry points are static.
     */
    private PostProcessGlowFeature() {}

    // -----------------------------------------------------------------------
    // Preset-mode helpers.
    // -----------------------------------------------------------------------

    private static Identifier effectIdFor(String type)
    {
        // For example, "gold" gives abdiksmod:abdiksmod_glow_gold. tick() relies on this
        // "abdiksmod_glow_" path prefix to tell its own effect apart from any other post effect.
        return Identifier.fromNamespaceAndPath(
                "abdiksmod", "abdiksmod_glow_" + type);
    }

    /**
     * Advances to the next type in {@link #TYPES}, persists it, and - only
     * when the glow is enabled - pushes the new effect onto screen.
     * When enabled is false the type is saved but no post effect is applied.
     * When type == "live" we clear the preset post effect - the live chain is
     * driven separately via {@link #processLiveIfActive}.
     */
    public static void cycleType()
    {
        AbdiksConfig cfg = AbdiksConfig.get();

        // With 29 entries, "fuchsia" (index 27) goes to "live" (28), and "live" wraps through (28
        // + 1) % 29 = 0 back to "purple".
        int idx = TYPES.indexOf(cfg.postProcessGlowType);
        // indexOf returns -1 if the stored type is unknown.  Treat -1 as
        // "just before the first entry" so the next call below resolves to
        // TYPES.get(0).
        cfg.postProcessGlowType = TYPES.get((idx + 1) % TYPES.size());
        // The new type is saved even when the glow is disabled, so it is already in place when the
        // glow is turned on again.
        cfg.save();

        Minecraft mc = Minecraft.getInstance();
        // Only the master toggle is checked here, not the screen toggle, so the preset can show
        // until the next tick() clears it.
        if (mc.gameRenderer != null && cfg.postProcessGlowEnabled)
        {
            GameRendererGlowAccessor acc = (GameRendererGlowAccessor) mc.gameRenderer;

            if (LIVE_TYPE.equals(cfg.postProcessGlowType))
            {
                // Live mode: clear the preset slot; the chain is driven by
                // processLiveIfActive().
                acc.abdiksmod$setEffectActive(false);
                // The preset slot is emptied through the accessor, so the live chain is the only
                // glow left to render.
                acc.abdiksmod$setPostEffectId(null);
            }
            else
            {
                // Apply the new preset type immediately - no need to wait for
                // the next tick cycle.
                acc.abdiksmod$setPostEffectId(effectIdFor(cfg.postProcessGlowType));
                // The id is set before the effect is marked active, so the slot never turns on
                // while it still holds the old effect.
                acc.abdiksmod$setEffectActive(true);
            }
        }
    }

    /** Advances {@code postProcessGlowIntensity} to the next of {@link #INTENSITIES} (an unknown value goes to the first) and saves. */
    public static void cycleIntensity()
    {
        AbdiksConfig cfg = AbdiksConfig.get();
        int idx = INTENSITIES.indexOf(cfg.postProcessGlowIntensity);
        // The same wrap rule as cycleType applies here: "high" (index 2) gives 3 % 3 = 0, which is
        // "low", and an unknown value (-1) also gives "low".
        cfg.postProcessGlowIntensity = INTENSITIES.get((idx + 1) % INTENSITIES.size());
        cfg.save();
    }

    /**
     * Called every client tick.  Keeps the shader effect in sync with the
     * current config state so changes apply without requiring a restart.
     *
     * <p>This handles <em>preset mode only</em>.  The live-mode chain is
     * applied inside {@link #processLiveIfActive}.  When live mode is active
     * the preset slot is left alone so that only the live chain renders.</p>
     *
     * <p>Effect fires only when:</p>
     * <ol>
     *   <li>Master enabled toggle is on.</li>
     *   <li>The screen-glow toggle is on.</li>
     *   <li>A player and a level are present.</li>
     *   <li>Type is not {@code "live"} (live mode handled separately).</li>
     * </ol>
     */
    public static void tick()
    {
        Minecraft mc = Minecraft.getInstance();
        // This can run before the renderer exists, for example early in client start-up, so it
        // returns with nothing to sync.
        if (mc.gameRenderer == null) return;

        GameRendererGlowAccessor acc = (GameRendererGlowAccessor) mc.gameRenderer;
        AbdiksConfig cfg = AbdiksConfig.get();

        // Having no player or no level counts as off. The preset therefore drops away on menu
        // screens and comes back when a world is loaded.
        boolean shouldUsePreset = cfg.postProcessGlowEnabled
                && cfg.postProcessGlowScreenEnabled
                && mc.player != null && mc.level != null
                && !LIVE_TYPE.equals(cfg.postProcessGlowType);

        // This reads what the slot holds now, which may be another post effect or null.
        Identifier currentId = acc.abdiksmod$getPostEffectId();

        if (shouldUsePreset)
        {
            Identifier wanted = effectIdFor(cfg.postProcessGlowType);
            // The id is rewritten only when it differs, so the slot is not reset on every tick
            // while the type stays the same.
            if (!wanted.equals(currentId))
                acc.abdiksmod$setPostEffectId(wanted);
            // The flag is set to true on every tick. This undoes the false set by cycleType() once
            // the type has moved off "live".
            acc.abdiksmod$setEffectActive(true);
        }
        else if (currentId != null && currentId.getPath().startsWith("abdiksmod_glow_"))
        {
            // Only clear if OUR effect is currently set - other post effects
            // are left alone.
            mc.gameRenderer.clearPostEffect();
        }
    }

    // -----------------------------------------------------------------------
    // Live-mode helpers.
    // -----------------------------------------------------------------------

    /**
     * Runs the live-colour chain over the main render target when live mode
     * is active.
     *
     * <p>If type == "live" and both config toggles are on, this method:</p>
     * <ol>
     *   <li>Builds (or rebuilds) the internal {@link #liveChain} whenever the
     *       configured colour changes or the chain has not yet been created.</li>
     *   <li>Processes {@code gameRenderer.mainRenderTarget()} through the chain
     *       so that the outline is composited into the scene.</li>
     * </ol>
     *
     * <p>If type != "live" or either toggle is off the method returns
     * immediately without hitting any GL calls.</p>
     *
     * @param gameRenderer the current {@link GameRenderer} instance; used to
     *                     obtain the main frame-buffer and resource pool.
     */
    public static void processLiveIfActive(GameRenderer gameRenderer)
    {
        // Called once per render pass with the renderer that is drawing. It reads config on every
        // call, so toggles take effect on the next frame.
        AbdiksConfig cfg = AbdiksConfig.get();

        // Bail out early if either toggle is off or the type is not live.
        boolean shouldBeActive = cfg.postProcessGlowEnabled
                && cfg.postProcessGlowScreenEnabled
                && LIVE_TYPE.equals(cfg.postProcessGlowType);

        // Returning here leaves any chain already built in memory. It is only closed when the
        // colour changes.
        if (!shouldBeActive) return;

        // Build or rebuild the live chain when the colour changes.
        // Mask to 24-bit RGB - the alpha byte is ignored.
        int rgb = cfg.postProcessGlowLiveColor & 0x00FFFFFF;
        // For example, a config value of 0xFF123456 is masked to 0x123456. Because the result
        // never has the top byte set, it can never equal the initial -1 in liveChainColor.
        ensureLiveChain(rgb);

        // The chain is null after a compile failure. In that case the frame is drawn with no glow.
        if (liveChain == null) return;

        GameRendererGlowAccessor acc = (GameRendererGlowAccessor) gameRenderer;
        // The pool comes from the game renderer through the accessor, so the chain's temporary
        // targets come from the same pool that the renderer uses.
        liveChain.process(gameRenderer.mainRenderTarget(),
                          acc.abdiksmod$getResourcePool());
    }

    /**
     * Rebuilds {@link #liveChain} only when the configured colour differs from
     * the one the current chain was built with, or no chain exists.
     *
     * @param rgb 24-bit RGB colour to encode into the outline shader uniform.
     */
    private static void ensureLiveChain(int rgb)
    {
        // This is the fast path on most frames: a chain exists and was built for this exact
        // colour.
        if (liveChain != null && liveChainColor == rgb) return;

        // Close the stale chain so its resources are freed.
        if (liveChain != null)
        {
            // The old chain is closed before the reference is dropped, so its GPU resources are
            // released and not just left unreferenced.
            liveChain.close();
            liveChain = null;
        }
        // The colour is recorded before the build. If the build fails, liveChain stays null, the
        // check above no longer passes, and the build is tried again on the next call.
        liveChainColor = rgb;

        try
        {
            liveChain = buildLiveChain(rgb);
        }
        catch (ShaderManager.CompilationException e)
        {
            // Shader compile failure - log and leave liveChain null.
            // We swallow the exception rather than crashing the render thread.
            System.out.println("[AbdiksMod] PostProcessGlowFeature: failed to build live-color post chain: " + e);
            // liveChain is already null here. Setting it again makes the failed state explicit for
            // the null check in processLiveIfActive().
            liveChain = null;
        }
    }

    /**
     * Constructs the two-pass {@link PostChain} that implements the live-colour
     * outline effect:
     *
     * <pre>
     *  Pass 0  (glow pass)
     *    program    : abdiksmod:post/abdiksmod_glow
     *    input "In"    -> main target
     *    input "Depth" -> main target (depth)
     *    output       -> abdiksmod:live_glow_swap  (internal swap target)
     *    Uniform block 'AbdiksGlowConfig': vec4 RGBA colour, float 1.0.
     *
     *  Pass 1  (blit pass)
     *    program    : minecraft:post/blit
     *    input "In"    -> abdiksmod:live_glow_swap
     *    output       -> main target
     *    Uniform block 'BlitConfig': vec4 (1,1,1,1).
     * </pre>
     *
     * @param rgb 24-bit packed RGB colour for the outline.
     * @return a newly created {@link PostChain}; caller must close it.
     * @throws ShaderManager.CompilationException if the shader programs cannot
     *         be compiled.
     */
    private static PostChain buildLiveChain(int rgb) throws ShaderManager.CompilationException
    {
        // This needs the running client, because it uses the client's texture manager and shader
        // manager to load the chain.
        Minecraft mc = Minecraft.getInstance();

        // ---- Identifiers ------------------------------------------------

        // Minecraft's full-screen quad vertex shader.
        Identifier vertexId   = Identifier.fromNamespaceAndPath("minecraft", "core/screenquad");

        // Our custom outline fragment shader.
        Identifier fragGlowId = Identifier.fromNamespaceAndPath("abdiksmod", "post/abdiksmod_glow");

        // Vanilla blit shader for compositing the swap target back to the
        // main frame-buffer.
        Identifier fragBlitId = Identifier.fromNamespaceAndPath("minecraft", "post/blit");

        // The main frame-buffer target ID.
        Identifier mainTargetId = LevelTargetBundle.MAIN_TARGET_ID;

        // Internal swap target: the glow pass writes here, and the blit pass
        // copies the result back to main.
        Identifier swapId     = Identifier.fromNamespaceAndPath("abdiksmod", "live_glow_swap");

        // Chain resource ID.
        Identifier chainId    = Identifier.fromNamespaceAndPath("abdiksmod", "live_glow");

        // ---- Build PostChainConfig -------------------------------------

        // Pass 0: glow outline, reads scene + depth, writes to swap target.
        List<PostChainConfig.Input> glowInputs = List.of(
                new PostChainConfig.TargetInput("In",    mainTargetId, false, false),
                new PostChainConfig.TargetInput("Depth", mainTargetId, true,  false)
        );

        // Glow colour as normalised floats, alpha = 1 (full opacity).
        float r = ((rgb >> 16) & 0xFF) / 255.0f;
        // Each 8-bit channel is shifted down and scaled to the range 0-1. For example, 0xFF8000
        // gives r = 255/255 = 1.0 and g = 128/255 ≈ 0.502.
        float g = ((rgb >>  8) & 0xFF) / 255.0f;
        // For the same example, b = 0 / 255 = 0.0. Alpha is fixed at 1.0 in the vector below.
        float b = ( rgb        & 0xFF) / 255.0f;

        // The list order must follow the shader's AbdiksGlowConfig block, with the vec4 colour
        // first and then the float, because the values are matched by position.
        Map<String, List<UniformValue>> glowUniforms = Map.of(
                "AbdiksGlowConfig", List.of(
                        new UniformValue.Vec4Uniform(new Vector4f(r, g, b, 1.0f)),
                        new UniformValue.FloatUniform(1.0f)
                )
        );

        // The glow pass reads both colour and depth from the main target, so it writes its output
        // to the swap target rather than back into main.
        PostChainConfig.Pass glowPass = new PostChainConfig.Pass(
                vertexId,
                fragGlowId,
                glowInputs,
                swapId,
                glowUniforms
        );

        // Pass 1: blit the swap result back to the main frame-buffer.
        List<PostChainConfig.Input> blitInputs = List.of(
                new PostChainConfig.TargetInput("In", swapId, false, false)
        );

        // (1,1,1,1) - pass colour through unchanged.
        Map<String, List<UniformValue>> blitUniforms = Map.of(
                "BlitConfig", List.of(
                        new UniformValue.Vec4Uniform(new Vector4f(1f, 1f, 1f, 1f))
                )
        );

        // The blit pass then copies the swap target back into the main target. After both passes,
        // the scene with the outline ends up in the frame-buffer that the game presents.
        PostChainConfig.Pass blitPass = new PostChainConfig.Pass(
                vertexId,
                fragBlitId,
                blitInputs,
                mainTargetId,
                blitUniforms
        );

        // The single internal swap target with default size.
        Map<Identifier, PostChainConfig.InternalTarget> internalTargets = Map.of(
                swapId,
                new PostChainConfig.InternalTarget(
                        Optional.empty(),   // default width
                        Optional.empty(),   // default height
                        false,
                        0
                )
        );

        // The passes run in list order. The glow pass must come before the blit, because the blit
        // reads what the glow pass wrote to the swap target.
        PostChainConfig config = new PostChainConfig(internalTargets, List.of(glowPass, blitPass));

        // ---- Load into a PostChain ------------------------------------
        // ShaderManagerProjectionAccessor exposes the projection objects the
        // chain needs.

        ShaderManagerProjectionAccessor smAcc =
                (ShaderManagerProjectionAccessor) mc.getShaderManager();

        // A CompilationException thrown here goes up to ensureLiveChain(), which catches it and
        // leaves liveChain null.
        return PostChain.load(
                config,
                mc.getTextureManager(),
                LevelTargetBundle.MAIN_TARGETS,
                chainId,
                smAcc.abdiksmod$getPostChainProjection(),
                smAcc.abdiksmod$getPostChainProjectionMatrixBuffer()
        );
    }
}
