package com.dordevia.abdiksmod.meshlib;

import java.util.List;
import java.util.Map;

/**
 * The built-in {@link AnimationPlayer.Animation}: per-part, per-keyframe offset/rotation/scale,
 * tweened linearly between keyframes.
 *
 * <p>Each track maps a part name to a list of {@link Keyframe}s sorted by ascending {@code t}, with
 * {@code t} in [0, 1] (0 = animation start, 1 = end). Parts with no track are left at rest.
 */
public final class KeyframeAnimation implements AnimationPlayer.Animation {

    /** One sampled pose. All three arrays are {@code {x, y, z}}; rotation is in degrees. */
    public record Keyframe(float t, float[] offset, float[] rotation, float[] scale) {}

    private final long durationMillis;
    private final Map<String, List<Keyframe>> tracks;

    /**
     * Nothing is validated or copied here. Keyframes must already be sorted by t, and every array
     * must hold at least 3 values.
     */
    public KeyframeAnimation(long durationMillis, Map<String, List<Keyframe>> tracks) {
        this.durationMillis = durationMillis;
        this.tracks = tracks;
    }

    @Override public long durationMillis() {
        return durationMillis;
    }

    @Override
    public void apply(float progress, Map<String, PartPose> poses) {
        for (Map.Entry<String, List<Keyframe>> entry : tracks.entrySet()) {
            PartPose pose = poses.get(entry.getKey());
            if (pose == null) continue; // track names a part this model doesn't have: ignore, don't crash.
            List<Keyframe> keys = entry.getValue();
            if (keys.isEmpty()) continue;

            // Find the two keyframes bracketing progress; outside that range this clamps to the
            // first/last key.
            Keyframe a = keys.get(0);
            // These defaults provide the clamping. Before the first key, b stops at keys[0]. After
            // the last key, the loop never breaks and both end on the last key.
            Keyframe b = keys.get(keys.size() - 1);
            for (int i = 0; i < keys.size(); i++) {
                // Keys at t = 0, 0.5, 1 with progress 0.3 give a = 0 and b = 0.5, so localT = 0.6.
                if (keys.get(i).t() <= progress) a = keys.get(i);
                if (keys.get(i).t() >= progress) {
                    b = keys.get(i);
                    break;
                }
            }

            float span = b.t() - a.t();
            // Span is zero when a and b are the same key (exact hit or clamp). localT 0 then
            // avoids dividing by zero.
            float localT = span <= 0f ? 0f : (progress - a.t()) / span;

            // Every channel is written, so a track fully overrides its part's pose. Rotation is
            // interpolated as raw degrees: 350 to 10 sweeps back through 180, not forward 20.
            pose.offsetX = lerp(a.offset()[0], b.offset()[0], localT);
            pose.offsetY = lerp(a.offset()[1], b.offset()[1], localT);
            pose.offsetZ = lerp(a.offset()[2], b.offset()[2], localT);
            pose.rotationX = lerp(a.rotation()[0], b.rotation()[0], localT);
            pose.rotationY = lerp(a.rotation()[1], b.rotation()[1], localT);
            pose.rotationZ = lerp(a.rotation()[2], b.rotation()[2], localT);
            pose.scaleX = lerp(a.scale()[0], b.scale()[0], localT);
            pose.scaleY = lerp(a.scale()[1], b.scale()[1], localT);
            pose.scaleZ = lerp(a.scale()[2], b.scale()[2], localT);
        }
    }

    private static float lerp(float a, float b, float t) {
        return a + (b - a) * t;
    }
}
