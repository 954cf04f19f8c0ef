package com.dordevia.abdiksmod.meshlib;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.Identifier;

/**
 * Reads a model manifest from the resource manager and assembles the {@link ModelPart part} list of a
 * {@link MeshModel}. Each part's {@code .obj} mesh and texture are resolved in the manifest's {@code "namespace"}.
 *
 * <p>Manifest format (all path fields are full resource paths):
 * <pre>{@code
 * {
 *   "namespace": "abdiksmod",        // namespace for resolving .obj files and textures
 *   "axisConvention": "...",         // name passed to AxisConvention.byName
 *   "parts": [
 *     {
 *       "name": "Toeslab",
 *       "mesh": "models/bullet/bullet_toeslab.obj",
 *       "texture": "textures/particle/nuke.png",
 *       "pivot": [0.0, -1.5, -0.1],   // optional, defaults to the origin
 *       "parent": null                 // or another part's "name", e.g. "Body"
 *     },
 *     ...
 *   ]
 * }
 * }</pre>
 *
 * A part that declares neither {@code "mesh"} nor {@code "texture"} is a transform-only bone.
 */
public final class ModelLoader {

    private ModelLoader() {}

    /**
     * Every failure, whether unreadable, malformed or invalid, surfaces as IllegalStateException
     * naming the manifest. Parts keep manifest order, and parent names are not resolved here.
     */
    public static MeshModel load(Identifier manifest) {
        JsonObject root;
        // Read through the resource manager so resource packs overriding the manifest take effect.
        try (BufferedReader reader = Minecraft.getInstance().getResourceManager().openAsReader(manifest)) {
            root = JsonParser.parseReader(reader).getAsJsonObject();
        } catch (IOException e) {
            throw new IllegalStateException("Failed to read model manifest: " + manifest, e);
        } catch (JsonSyntaxException | IllegalStateException e) {
            // Malformed text throws JsonSyntaxException. Well-formed JSON whose root isn't an
            // object makes getAsJsonObject throw IllegalStateException, so both are reported as
            // invalid here.
            throw new IllegalStateException("Model manifest " + manifest + " is not valid JSON", e);
        }

        String namespace = requireString(root, "namespace", manifest);
        AxisConvention convention = AxisConvention.byName(requireString(root, "axisConvention", manifest));

        JsonElement partsElement = root.get("parts");
        if (partsElement == null || !partsElement.isJsonArray()) {
            throw new IllegalStateException("Model manifest " + manifest + " is missing a \"parts\" array");
        }
        JsonArray partsArray = partsElement.getAsJsonArray();
        // An empty "parts" array is refused rather than yielding a model that has nothing to draw
        // or pose.
        if (partsArray.isEmpty()) {
            throw new IllegalStateException("Model manifest " + manifest + " declares no parts");
        }

        List<ModelPart> parts = new ArrayList<>(partsArray.size());
        for (int i = 0; i < partsArray.size(); i++) {
            JsonElement element = partsArray.get(i);
            if (!element.isJsonObject()) {
                throw new IllegalStateException(
                        "Model manifest " + manifest + " part #" + i + " is not an object");
            }
            // The 0-based index i goes into every error message, so the first entry is reported as
            // "part #0".
            parts.add(readPart(element.getAsJsonObject(), i, manifest, namespace, convention));
        }
        return new MeshModel(parts);
    }

    /**
     * The name is read first so that every later error can quote it. An explicit JSON null counts
     * as absent for mesh, texture, pivot and parent.
     */
    private static ModelPart readPart(
            JsonObject json,
            int index,
            Identifier manifest,
            String namespace,
            AxisConvention convention) {
        String where = manifest + " part #" + index;
        String name = requireString(json, "name", where);

        // "mesh" and "texture" are either BOTH declared (a mesh part) or BOTH absent (a transform-only bone that
        // contributes nothing to rendering). Anything in between is rejected.
        boolean hasMesh = json.get("mesh") != null && !json.get("mesh").isJsonNull();
        boolean hasTexture = json.get("texture") != null && !json.get("texture").isJsonNull();
        if (hasMesh != hasTexture) {
            throw new IllegalStateException(where + " ('" + name + "') must specify both \"mesh\" and \"texture\", or neither "
                    + "(neither makes it a transform-only bone) - got only one");
        }

        float[] pivot = readPivot(json, where, name);
        // The pivot goes through the same convention as the mesh vertices, so both share one axis
        // frame. readPivot returns a fresh array, so converting it in place is fine.
        convention.convert(pivot, 0);

        String parent = null;
        JsonElement parentElement = json.get("parent");
        // A part whose name matches no other part is not rejected here.
        if (parentElement != null && !parentElement.isJsonNull()) {
            parent = parentElement.getAsString();
        }

        if (!hasMesh) {
            // Bones carry MeshData.EMPTY and a null texture but keep their converted pivot, so
            // other parts can still attach to them by name.
            return new ModelPart(name, MeshData.EMPTY, null, pivot[0], pivot[1], pivot[2], parent);
        }

        String meshPath = requireString(json, "mesh", where);
        String texturePath = requireString(json, "texture", where);

        // The texture path is a full resource path (e.g. "textures/sign_front/acog_2.png"), so it is
        // required to start with "textures/" and end with ".png".
        if (!texturePath.startsWith("textures/") || !texturePath.endsWith(".png")) {
            throw new IllegalStateException(where + " ('" + name + "') texture must be a full resource path "
                    + "starting with \"textures/\" and ending with \".png\", got '" + texturePath + "'");
        }

        // Both paths resolve in the manifest's "namespace" field, not in the manifest identifier's
        // namespace. For example, "abdiksmod" plus "models/bullet/bullet_toeslab.obj" gives
        // abdiksmod:models/bullet/bullet_toeslab.obj.
        MeshData mesh = MeshLoader.load(Identifier.fromNamespaceAndPath(namespace, meshPath), convention);
        Identifier texture = Identifier.fromNamespaceAndPath(namespace, texturePath);
        return new ModelPart(name, mesh, texture, pivot[0], pivot[1], pivot[2], parent);
    }

    /** Reads an optional {@code "pivot": [x, y, z]} into mutable storage, defaulting an absent one to the origin. */
    private static float[] readPivot(JsonObject json, String where, String partName) {
        JsonElement pivotElement = json.get("pivot");
        if (pivotElement == null || pivotElement.isJsonNull()) {
            return new float[] {0f, 0f, 0f};
        }
        if (!pivotElement.isJsonArray()) {
            throw new IllegalStateException(
                    where + " ('" + partName + "') \"pivot\" must be an array of 3 numbers");
        }
        JsonArray array = pivotElement.getAsJsonArray();
        if (array.size() != 3) {
            throw new IllegalStateException(where + " ('" + partName + "') \"pivot\" must have exactly 3 numbers, got "
                    + array.size());
        }
        // A new array on every call, so the caller may mutate it freely.
        float[] pivot = new float[3];
        for (int i = 0; i < 3; i++) {
            try {
                pivot[i] = array.get(i).getAsFloat();
            } catch (NumberFormatException | ClassCastException | IllegalStateException e) {
                throw new IllegalStateException(
                        where + " ('" + partName + "') \"pivot\"[" + i + "] is not a number", e);
            }
        }
        return pivot;
    }

    /**
     * Missing and explicit null are both reported as missing. Numbers and booleans are not
     * rejected: they come back as their text, so 5 becomes "5".
     */
    private static String requireString(JsonObject json, String key, Object where) {
        JsonElement element = json.get(key);
        if (element == null || element.isJsonNull()) {
            throw new IllegalStateException(where + " is missing required field \"" + key + "\"");
        }
        return element.getAsString();
    }
}
