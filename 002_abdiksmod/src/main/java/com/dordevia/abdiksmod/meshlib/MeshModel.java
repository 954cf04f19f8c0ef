package com.dordevia.abdiksmod.meshlib;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A model: an ordered set of named {@link ModelPart}s forming a hierarchy via parent links.
 *
 * <p>"Draw order" (actually: resolution order, from parent outward to its children) is computed once at
 * construction time, not per frame: {@link MeshRenderer} can just walk {@link #drawOrder()} with
 * no traversal of its own.
 */
public final class MeshModel {

    private final Map<String, ModelPart> parts;
    private final List<ModelPart> drawOrder;

    public MeshModel(List<ModelPart> parts) {
        // Insertion order is kept, and buildDrawOrder uses it for sibling order.
        Map<String, ModelPart> byName = new LinkedHashMap<>();
        for (ModelPart part : parts) {
            // put returns the displaced part, so a non-null return means the name was already
            // used.
            if (byName.put(part.name(), part) != null) {
                throw new IllegalArgumentException("Duplicate model part name: '" + part.name() + "'");
            }
        }
        for (ModelPart part : parts) {
            // Parent existence is checked before the cycle walk, so the walk below only stops at a
            // root.
            if (part.hasParent() && !byName.containsKey(part.parentName())) {
                throw new IllegalArgumentException("Model part '" + part.name()
                        + "' names parent '" + part.parentName() + "', which does not exist in this model");
            }
        }
        for (ModelPart part : parts) {
            // A part naming itself as parent fails on the second step: its own name is already in
            // seen.
            Set<String> seen = new HashSet<>();
            ModelPart ancestor = part;
            while (ancestor != null && ancestor.hasParent()) {
                if (!seen.add(ancestor.name())) {
                    throw new IllegalArgumentException(
                            "Model part hierarchy contains a cycle involving '" + part.name() + "'");
                }
                ancestor = byName.get(ancestor.parentName());
            }
        }

        this.parts = Collections.unmodifiableMap(byName);
        // Both are unmodifiable, so callers can't alter the hierarchy after validation.
        this.drawOrder = Collections.unmodifiableList(buildDrawOrder(byName));
    }

    /** Parents always come before their children, siblings keep their authored order. */
    private static List<ModelPart> buildDrawOrder(Map<String, ModelPart> byName) {
        List<ModelPart> ordered = new ArrayList<>();
        Set<String> placed = new HashSet<>();
        // Each pass places every part whose parent is already placed. A chain listed child-first
        // needs one pass per level.
        while (ordered.size() < byName.size()) {
            boolean progressed = false;
            for (ModelPart part : byName.values()) {
                if (placed.contains(part.name())) continue;
                if (part.hasParent() && !placed.contains(part.parentName())) continue;
                ordered.add(part);
                placed.add(part.name());
                progressed = true;
            }
            if (!progressed) {
                // Already excluded by the constructor's parent/cycle checks above; kept as a
                // safety net.
                throw new IllegalStateException("Could not resolve model part draw order - unresolved parent references");
            }
        }
        return ordered;
    }

    public ModelPart part(String name) {
        ModelPart part = parts.get(name);
        if (part == null) {
            throw new IllegalArgumentException("No model part named '" + name + "'. Available: "
                    + parts.keySet());
        }
        return part;
    }

    public Map<String, ModelPart> parts() {
        return parts;
    }

    /**
     * Recomputed on every call. Transform-only parts add nothing.
     */
    public int triangleCount() {
        int total = 0;
        for (ModelPart p : drawOrder()) {
            if (p.hasMesh()) {
                total += p.mesh().triangleCount();
            }
        }
        return total;
    }

    /** Parts in safe-to-render order: every part appears after its {@linkplain ModelPart#hasParent parent}. */
    public List<ModelPart> drawOrder() {
        return drawOrder;
    }
}
