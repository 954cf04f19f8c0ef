/*
 * Reads a JSON manifest from disk and builds a MeshModel plus any keyframe animations. load reads
 * the text under a size cap and parses it. When "format" is "gltf" it hands off to GltfLoader;
 * otherwise it walks the "parts" array and turns each entry into a ModelPart through readPart.
 * readPart resolves mesh and texture paths against the manifest's directory via SafePath. It loads
 * geometry through MeshLoader with the manifest's axis convention and registers each texture with
 * the game's TextureManager. The parts path always returns an empty animation map; only the glTF
 * path can yield animations.
 */
package com.dordevia.abdiksmod.meshlib;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.mojang.blaze3d.platform.NativeImage;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.Identifier;

/**
 * Loads a model from a JSON manifest file on disk rather than a bundled jar resource. The manifest
 * either points at a glTF file ({@code "format": "gltf"}) or lists its parts in a "parts" array.
 *
 * <p>Mesh and texture paths in the manifest resolve against the manifest file's own directory — a
 * manifest plus its .mdl files and .png files form a self-contained pack that can live anywhere on
 * disk.
 *
 * <p>Dynamic textures are registered in the TextureManager under a name derived from the file path,
 * each time the model is loaded.
 */
public final class FileModelLoader {

    private FileModelLoader() {}

    /**
     * The parts path always fills animations with an empty immutable map.
     */
    public record Result(MeshModel model, Map<String, KeyframeAnimation> animations) {}

    public static Result load(Path manifestFile) {
        if (!Files.isRegularFile(manifestFile)) {
            throw new IllegalStateException("Custom mesh manifest not found: " + manifestFile);
        }
        // This directory is the base that every relative mesh, texture and glTF path in the
        // manifest resolves against.
        Path dir = manifestFile.toAbsolutePath().getParent();
        String text = SafeFiles.readText(manifestFile, SafeFiles.MAX_TEXT_BYTES);

        JsonObject root;
        try {
            // getAsJsonObject throws IllegalStateException when the text is valid JSON but not an
            // object, such as a top-level array, so that case gets the same error as a syntax
            // failure.
            root = JsonParser.parseString(text).getAsJsonObject();
        } catch (JsonSyntaxException | IllegalStateException e) {
            throw new IllegalStateException("Custom mesh manifest " + manifestFile + " is not valid JSON", e);
        }

        // The format match ignores case, so "GLTF" also takes this branch; any other value, or no
        // format key at all, falls through to the parts layout.
        if (root.has("format") && "gltf".equalsIgnoreCase(root.get("format").getAsString())) {
            return loadGltf(root, dir, manifestFile);
        }

        // Here axisConvention is required, unlike the glTF branch where it defaults to
        // MINECRAFT_Y_UP; an unknown name throws from byName with the list of valid ones.
        AxisConvention convention = AxisConvention.byName(requireString(root, "axisConvention", manifestFile));

        JsonElement partsEl = root.get("parts");
        if (partsEl == null || !partsEl.isJsonArray()) {
            throw new IllegalStateException("Custom mesh manifest " + manifestFile
                    + " is missing a \"parts\" array");
        }
        JsonArray partsJson = partsEl.getAsJsonArray();
        // Rejecting an empty array means every parts manifest yields a model with at least one
        // part.
        if (partsJson.isEmpty()) {
            throw new IllegalStateException("Custom mesh manifest " + manifestFile + " declares no parts");
        }

        List<ModelPart> parts = new ArrayList<>(partsJson.size());
        for (int i = 0; i < partsJson.size(); i++) {
            JsonElement el = partsJson.get(i);
            if (!el.isJsonObject()) {
                throw new IllegalStateException(
                        "Custom mesh manifest " + manifestFile + " part #" + i + " is not an object");
            }
            parts.add(readPart(el.getAsJsonObject(), i, manifestFile, dir, convention));
        }
        // Duplicate names, parents that do not exist and parent cycles are rejected by the
        // MeshModel constructor with IllegalArgumentException.
        return new Result(new MeshModel(parts), Map.of());
    }

    private static Result loadGltf(JsonObject root, Path dir, Path manifestFile) {
        String fileField = requireString(root, "file", manifestFile);
        Path gltfFile = SafePath.resolve(dir, fileField);
        if (!Files.isRegularFile(gltfFile)) {
            throw new IllegalStateException("Custom mesh manifest " + manifestFile
                    + " references glTF file that does not exist: " + gltfFile);
        }
        AxisConvention convention = root.has("axisConvention")
                ? AxisConvention.byName(root.get("axisConvention").getAsString())
                : AxisConvention.MINECRAFT_Y_UP;
        // The prefix is the manifest's normalized absolute path, so manifests in different
        // directories hand GltfLoader different prefixes.
        String textureKeyPrefix = manifestFile.toAbsolutePath().normalize().toString();
        GltfLoader.Result gltf = GltfLoader.load(gltfFile, convention, textureKeyPrefix);
        return new Result(gltf.model(), gltf.animations());
    }

    private static ModelPart readPart(JsonObject json, int index, Path manifestFile, Path dir,
                                AxisConvention convention) {
        // The label, e.g. "/packs/a/model.json part #2", prefixes every error for this part so a
        // failure can be located by position.
        String where = manifestFile + " part #" + index;
        String name = requireString(json, "name", where);

        // A JSON null counts the same as a missing key.
        boolean hasMesh = json.get("mesh") != null && !json.get("mesh").isJsonNull();
        boolean hasTexture = json.get("texture") != null && !json.get("texture").isJsonNull();
        // Both absent makes a bone and both present makes a drawn part; exactly one present is
        // rejected.
        if (hasMesh != hasTexture) {
            throw new IllegalStateException(where + " ('" + name + "') must specify both \"mesh\" and "
                    + "\"texture\", or neither (neither makes it a transform-only bone) - got only one");
        }

        float[] pivot = readPivot(json, where, name);
        // The pivot goes through the same conversion as the mesh vertices, so the rotation anchor
        // stays aligned with the geometry; BLENDER_Z_UP turns a pivot of (0, 0, 1) into (0, 1, 0).
        convention.convert(pivot, 0);

        String parentName = null;
        JsonElement parent = json.get("parent");
        if (parent != null && !parent.isJsonNull()) {
            parentName = parent.getAsString();
        }

        if (!hasMesh) {
            // A bone has MeshData.EMPTY and a null texture; MeshRenderer draws nothing for it but
            // still replays its pose when transforming its children.
            return new ModelPart(name, MeshData.EMPTY, null, pivot[0], pivot[1], pivot[2], parentName);
        }

        String meshField = requireString(json, "mesh", where);
        String textureField = requireString(json, "texture", where);
        Path meshFile = SafePath.resolve(dir, meshField);
        Path textureFile = SafePath.resolve(dir, textureField);
        // The mesh is loaded before the texture, so a bad mesh file throws before anything is
        // registered with the TextureManager.
        MeshData mesh = MeshLoader.load(meshFile, convention);
        Identifier texture = registerTexture(textureFile, name);
        return new ModelPart(name, mesh, texture, pivot[0], pivot[1], pivot[2], parentName);
    }

    /**
     * Registers {@code pngFile} (decoded via the bounded {@link SafeImage} path) as a dynamic texture,
     * returning the {@link Identifier} it was registered under. The name is derived from a hash of
     * the file's normalized absolute path.
     */
    private static Identifier registerTexture(Path pngFile, String partName) {
        if (!Files.isRegularFile(pngFile)) {
            throw new IllegalStateException("Custom mesh part '" + partName + "' texture not found: " + pngFile);
        }
        NativeImage image = SafeImage.decode(SafeFiles.readBytes(pngFile, SafeFiles.MAX_IMAGE_BYTES),
                "Custom mesh part '" + partName + "' texture");

        // The id depends only on the normalized absolute path, so loading the same file again
        // registers under the same identifier.
        String key = "custom_mesh/" + Integer.toHexString(pngFile.toAbsolutePath().normalize().toString().hashCode());
        Identifier id = Identifier.fromNamespaceAndPath("abdiksmod", key);
        DynamicTexture texture = new DynamicTexture(() -> "abdiksmod custom mesh: " + partName, image);
        Minecraft.getInstance().getTextureManager().register(id, texture);
        return id;
    }

    private static float[] readPivot(JsonObject json, String where, String partName) {
        JsonElement pivotEl = json.get("pivot");
        // A missing or null pivot puts the pivot at the origin.
        if (pivotEl == null || pivotEl.isJsonNull()) return new float[] {0f, 0f, 0f};
        if (!pivotEl.isJsonArray()) {
            throw new IllegalStateException(where + " ('" + partName + "') \"pivot\" must be an array of 3 numbers");
        }
        JsonArray arr = pivotEl.getAsJsonArray();
        if (arr.size() != 3) {
            throw new IllegalStateException(where + " ('" + partName + "') \"pivot\" must have exactly 3 numbers, got "
                    + arr.size());
        }
        float[] pivot = new float[3];
        for (int i = 0; i < 3; i++) {
            try {
                // A string that does not parse as a number fails with NumberFormatException; each
                // caught exception is rewrapped with the index, e.g. "pivot"[1].
                pivot[i] = arr.get(i).getAsFloat();
            } catch (NumberFormatException | ClassCastException | IllegalStateException e) {
                throw new IllegalStateException(
                        where + " ('" + partName + "') \"pivot\"[" + i + "] is not a number", e);
            }
        }
        return pivot;
    }

    /**
     * where is an Object so callers can pass either the manifest Path or a string label; only its
     * toString reaches the message.
     */
    private static String requireString(JsonObject json, String key, Object where) {
        JsonElement el = json.get(key);
        if (el == null || el.isJsonNull()) {
            throw new IllegalStateException(where + " is missing required field \"" + key + "\"");
        }
        return el.getAsString();
    }
}
