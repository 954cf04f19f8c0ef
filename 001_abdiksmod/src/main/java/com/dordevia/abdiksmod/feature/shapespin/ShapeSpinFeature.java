/*
 * Supplies the model, the per-frame poses and the tint for the off-hand shape. model loads and
 * caches one model, keyed by the configured shape name. poses rotates each root part about Y using
 * the wall clock. currentColor returns either the configured colour or a hue that cycles over a
 * fixed period. All three read the live config on every call, so changes show on the next frame.
 */
package com.dordevia.abdiksmod.feature.shapespin;

import com.dordevia.abdiksmod.config.AbdiksConfig;
import com.dordevia.abdiksmod.meshlib.MeshModel;
import com.dordevia.abdiksmod.meshlib.ModelLoader;
import com.dordevia.abdiksmod.meshlib.ModelPart;
import com.dordevia.abdiksmod.meshlib.PartPose;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;

/**
 * A spinning 3D shape in the off hand. The shape is a bundled model,
 * {@code assets/abdiksmod/shapes/<shapeSpinShape>.json}, loaded once per shape name; it turns about
 * the vertical axis at {@code shapeSpinSpeedDegreesPerSecond} and is tinted with
 * {@code shapeSpinColor}, or cycles through the hues when {@code shapeSpinRainbow} is on.
 */
public final class ShapeSpinFeature {

    private ShapeSpinFeature() {}

    /** One full hue cycle in rainbow mode. */
    private static final long RAINBOW_PERIOD_MS = 4000L;

    /**
     * A one-entry cache keyed by shape name; loadedModel stays null for a name that failed to
     * load.
     */
    private static String loadedShape;
    private static MeshModel loadedModel;

    /** The shape's model, or null when disabled or it failed to load (vanilla then draws the item). */
    public static MeshModel model() {
        AbdiksConfig cfg = AbdiksConfig.get();
        if (!cfg.shapeSpinEnabled || cfg.shapeSpinShape == null || cfg.shapeSpinShape.isBlank()) return null;
        // Only a changed name triggers a load. Switching back to an earlier shape loads it again,
        // since only one model is kept.
        if (!cfg.shapeSpinShape.equals(loadedShape)) {
            // A failed load is remembered too, so it is not retried every frame.
            loadedShape = cfg.shapeSpinShape;
            try {
                loadedModel = ModelLoader.load(Identifier.fromNamespaceAndPath("abdiksmod", "shapes/" + loadedShape + ".json"));
            } catch (RuntimeException e) {
                loadedModel = null;
                System.out.println("[AbdiksMod] Shape Spin: couldn't load shape '" + loadedShape + "': " + e.getMessage());
            }
        }
        return loadedModel;
    }

    /** Every root part turned about Y by elapsed time × speed. */
    public static Map<String, PartPose> poses(MeshModel model) {
        // The angle comes from epoch time and wraps at 360. At 90 degrees per second and a clock
        // of 1000.5 s, it is 90045 mod 360 = 45 degrees.
        float degrees = (float) ((System.currentTimeMillis() / 1000.0 * AbdiksConfig.get().shapeSpinSpeedDegreesPerSecond) % 360.0);
        Map<String, PartPose> poses = new HashMap<>();
        for (ModelPart part : model.drawOrder()) {
            // Parts with a parent get no entry, so only roots are rotated here.
            if (!part.hasParent()) poses.put(part.name(), new PartPose().rotate(0f, degrees, 0f));
        }
        return poses;
    }

    /** The tint as 0xRRGGBB. */
    public static int currentColor() {
        AbdiksConfig cfg = AbdiksConfig.get();
        // The mask drops any alpha byte in the configured colour.
        if (!cfg.shapeSpinRainbow) return cfg.shapeSpinColor & 0xFFFFFF;
        // Hue runs from 0 to 1 over 4000 ms, so 1000 ms into a period gives 0.25.
        float hue = (System.currentTimeMillis() % RAINBOW_PERIOD_MS) / (float) RAINBOW_PERIOD_MS;
        return Mth.hsvToRgb(hue, 1.0f, 1.0f) & 0xFFFFFF;
    }
}
