package com.dordevia.abdiksmod.feature;

import com.dordevia.abdiksmod.config.AbdiksConfig;
import com.dordevia.abdiksmod.meshlib.AnimationPlayer;
import com.dordevia.abdiksmod.meshlib.FileModelLoader;
import com.dordevia.abdiksmod.meshlib.KeyframeAnimation;
import com.dordevia.abdiksmod.meshlib.MeshModel;
import com.dordevia.abdiksmod.meshlib.PartPose;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import net.fabricmc.loader.api.FabricLoader;

/**
 * Custom mesh manager — keeps the loaded {@link MeshModel} for every
 * project in memory so the renderer doesn't re-read JSON, plus the
 * {@link AnimationPlayer} state and last error per project.
 *
 * <h2>Folder convention</h2>
 * This manager never CREATES anything on disk. The user makes the
 * folders themselves:
 * <pre>
 *   config/abdiksmod/custom_mesh/                 ← the root
 *   config/abdiksmod/custom_mesh/&lt;name&gt;/manifest.json
 * </pre>
 *
 * <h2>Animations</h2>
 * A project's animations are loaded together with its model (see
 * {@link FileModelLoader#load}). Exactly one plays at a time, chosen by
 * the project's {@code animation} name. Each frame the chosen animation
 * evaluates to a fresh pose map.
 */
public final class CustomMeshFeature {

    private CustomMeshFeature() {}

    /**
     * All five maps are keyed by project name, so two projects sharing a name share one model,
     * player and error entry.
     */
    private static final Map<String, MeshModel> models = new HashMap<>();
    private static final Map<String, Map<String, KeyframeAnimation>> animations = new HashMap<>();
    private static final Map<String, AnimationPlayer> players = new HashMap<>();
    private static final Map<String, KeyframeAnimation> playing = new HashMap<>();
    private static final Map<String, String> errors = new HashMap<>();

    /** {@code config/abdiksmod/custom_mesh/} — one subfolder per
     *  project. The folder is never auto-created. */
    public static Path rootFolder() {
        // Resolved on each call from Fabric's config directory; nothing is created or cached.
        return FabricLoader.getInstance().getConfigDir().resolve("abdiksmod").resolve("custom_mesh");
    }

    /** The folder for one project — {@code <root>/<projectName>/}. */
    public static Path projectFolder(String projectName) {
        return rootFolder().resolve(projectName);
    }

    /** Enabled projects for one render view ({@code FIRST_PERSON} or
     *  {@code THIRD_PERSON}). Disabled projects are skipped. */
    public static List<CustomMeshProject> enabledProjectsFor(String viewMode) {
        List<CustomMeshProject> result = new ArrayList<>();
        for (CustomMeshProject p : AbdiksConfig.get().customMeshProjects) {
            if (p.enabled && viewMode.equals(p.viewMode)) result.add(p);
        }
        return result;
    }

    /** The project's {@code manifest.json}. */
    private static Path manifestFile(String projectName) {
        return projectFolder(projectName).resolve("manifest.json");
    }

    /** Parse the project's model and animations from disk and store them,
     *  or record why not. Safe to call repeatedly. */
    public static void reload(CustomMeshProject project) {
        // Checked before any path is built from the name, so a name holding separators or ".."
        // never reaches the filesystem here.
        if (!CustomMeshProject.VALID_NAME.matcher(project.name).matches()) {
            forget(project);
            errors.put(project.name, "Invalid project name (letters, numbers, - and _ only)");
            return;
        }
        Path manifest = manifestFile(project.name);
        if (!Files.isRegularFile(manifest)) {
            forget(project);
            errors.put(project.name, "No manifest.json found at " + manifest);
            return;
        }
        try {
            FileModelLoader.Result result = FileModelLoader.load(manifest);
            models.put(project.name, result.model());
            animations.put(project.name, result.animations());
            // A reload replaces the animations, so the old player and clip are dropped and the
            // next poses() call starts the chosen clip afresh.
            players.remove(project.name);
            playing.remove(project.name);
            errors.remove(project.name);
        } catch (RuntimeException e) {
            forget(project);
            errors.put(project.name, e.getMessage());
        }
    }

    public static void reloadAll() {
        for (CustomMeshProject p : AbdiksConfig.get().customMeshProjects) reload(p);
    }

    /** The project's model, or {@code null} when disabled or it failed to
     *  load. */
    public static MeshModel model(CustomMeshProject project) {
        // Only this accessor checks enabled; poses() answers for disabled projects too.
        if (!project.enabled) return null;
        return models.get(project.name);
    }

    /** Evaluate the chosen animation at the current time and return the
     *  per-part pose map. Returns an empty map if no model or no animations
     *  are loaded. */
    public static Map<String, PartPose> poses(CustomMeshProject project) {
        MeshModel model = models.get(project.name);
        Map<String, KeyframeAnimation> projectAnims = animations.get(project.name);
        if (model == null || projectAnims == null || projectAnims.isEmpty()) {
            return Map.of();
        }

        // An empty or unknown name falls back to the first value in the map's iteration order.
        KeyframeAnimation chosen = project.animation.isEmpty()
                ? projectAnims.values().iterator().next()
                : projectAnims.get(project.animation);
        if (chosen == null) chosen = projectAnims.values().iterator().next();

        AnimationPlayer player = players.computeIfAbsent(project.name, k -> new AnimationPlayer());
        // Swap the clip the first frame after the selection changes, then let it loop.
        if (playing.get(project.name) != chosen) {
            player.stop();
            playing.put(project.name, chosen);
        }
        player.start(chosen, /*loop=*/true);
        return player.evaluate(model);
    }

    /** The failure message for the project, or {@code null} when it loaded
     *  or hasn't been tried. */
    public static String lastError(CustomMeshProject project) {
        return errors.get(project.name);
    }

    public static void forget(CustomMeshProject project) {
        models.remove(project.name);
        animations.remove(project.name);
        players.remove(project.name);
        playing.remove(project.name);
        errors.remove(project.name);
    }

    /** Recursively delete the project's folder. The guard refuses anything
     *  that isn't inside {@link #rootFolder()} or is the root itself, even
     *  for a hand-edited config holding a traversal value. */
    public static void deleteFolder(CustomMeshProject project) throws IOException {
        // Both paths are normalised before comparing, so a name like "../x" resolves outside the
        // root and is refused. Path.startsWith compares whole segments, so a sibling such as
        // "custom_mesh2" doesn't pass.
        Path root = rootFolder().toAbsolutePath().normalize();
        Path folder = projectFolder(project.name).toAbsolutePath().normalize();
        if (!folder.startsWith(root) || folder.equals(root)) {
            throw new IOException("Refusing to delete '" + folder + "' - not a direct child of " + root);
        }
        // A missing folder is not an error.
        if (!Files.exists(folder)) return;
        try (Stream<Path> walk = Files.walk(folder)) {
            // Reverse order puts every entry before its parent directory, so files are gone before
            // their folder is deleted.
            walk.sorted(Comparator.reverseOrder()).forEach(path -> {
                try { Files.delete(path); } catch (IOException e) { throw new UncheckedIOException(e); }
            });
        } catch (UncheckedIOException e) {
            // Unwrapped so callers get the original IOException from the first path that failed to
            // delete.
            throw e.getCause();
        }
    }
}
