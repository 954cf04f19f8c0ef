package com.dordevia.abdiksmod.meshlib;

import java.util.HashMap;
import java.util.Map;

/**
 * Plays an {@link Animation} on a model's part poses. Each frame every part is reset to rest and the
 * current animation is applied on top.
 *
 * <p>All time is real wall-clock millis.
 */
public final class AnimationPlayer {

    /**
     * A sampled animation. Implementations rewrite some subset of the supplied part poses (see
     * {@link #apply}); every part's pose is freshly {@linkplain PartPose#reset() reset} to rest
     * immediately before this is called.
     */
    public interface Animation {
        long durationMillis();

        /**
         * Writes this animation's contribution for {@code progress} ∈ [0, 1] — the fraction of
         * {@link #durationMillis()} elapsed this cycle — into {@code poses}, keyed by
         * {@link ModelPart#name()}. Implementations must touch only the parts they actually animate;
         * every other pose is left exactly as {@link PartPose#reset() reset} returned it.
         */
        void apply(float progress, Map<String, PartPose> poses);
    }

    /** Created on first {@link #pose}/{@link #evaluate} for each part, then reused every frame. */
    private final Map<String, PartPose> poses = new HashMap<>();

    private Animation animation;
    /** {@code 0} = not playing. Otherwise the wall-clock millis this iteration started. */
    private long startedAtMillis = 0L;
    private boolean looping;

    /**
     * Starts {@code animation} from its first frame. Does nothing if one is already playing: a
     * running animation isn't cut off.
     *
     * @return {@code true} if the animation was actually started
     */
    public boolean start(Animation animation, boolean looping) {
        // A null animation or a non-positive duration throws even while another animation is
        // playing, because these checks run before the isPlaying() early return.
        if (animation == null) {
            throw new IllegalArgumentException("Animation must not be null");
        }
        if (animation.durationMillis() <= 0) {
            // Progress below divides by this duration.
            throw new IllegalArgumentException("Animation duration must be positive, got "
                    + animation.durationMillis() + "ms");
        }
        // To switch animations the caller must stop() first. Otherwise the new one is ignored and
        // false tells them so.
        if (isPlaying()) {
            return false;
        }
        this.animation = animation;
        this.looping = looping;
        // Zero doubles as the "not playing" marker (see isPlaying), so the start time is only
        // meaningful while nonzero.
        this.startedAtMillis = System.currentTimeMillis();
        return true;
    }

    /** Stops the current animation at once, leaving every part at rest. */
    public void stop() {
        this.startedAtMillis = 0L;
        this.animation = null;
    }

    public boolean isPlaying() {
        return startedAtMillis != 0L;
    }

    /** 0..1 progress through the current cycle, or {@code -1} if nothing is playing. */
    public float progress() {
        if (!isPlaying()) return -1f;

        long elapsed = System.currentTimeMillis() - startedAtMillis;
        long duration = animation.durationMillis();
        // Progress exactly 1 is never returned. Values stay in [0, 1), and reaching the end stops
        // a one-shot animation, which then reports -1.
        if (elapsed >= duration) {
            if (!looping) {
                stop();
                return -1f;
            }
            // Drop whole elapsed cycles rather than restarting at zero.
            startedAtMillis += (elapsed / duration) * duration;
            elapsed = System.currentTimeMillis() - startedAtMillis;
        }
        return (float) elapsed / duration;
    }

    /**
     * Resets every part in {@code model} to rest, then applies the current animation (if any) on top
     * and returns the per-part sub-poses for the renderer. The returned map is reused (and mutated)
     * across calls — consume it within the same frame, don't hold onto it.
     */
    public Map<String, PartPose> evaluate(MeshModel model) {
        // Every part is reset before applying, so a part the animation stops touching returns to
        // rest instead of keeping last frame's values.
        for (ModelPart part : model.drawOrder()) {
            poses.computeIfAbsent(part.name(), ignored -> new PartPose()).reset();
        }

        // progress() may itself stop a finished one-shot animation, leaving animation null. The
        // check covers both conditions.
        float progress = progress();
        if (progress >= 0f && animation != null) {
            animation.apply(progress, poses);
        }
        return poses;
    }

    /** The sub-pose by name, whether or not a fresh {@link #evaluate} has run yet this frame. */
    public PartPose pose(String partName) {
        // Returns the same object evaluate later resets and fills, so a reference obtained here
        // stays live. Names the model doesn't have are kept, but evaluate never resets them.
        return poses.computeIfAbsent(partName, ignored -> new PartPose());
    }
}
