package com.dordevia.abdiksmod.meshlib;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.platform.NativeImage;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.Identifier;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Reads a glTF 2.0 document - {@code .gltf} JSON (with external or embedded
 * base64 buffers/images) OR a binary {@code .glb} container - into a
 * {@link MeshModel} (static geometry + textures) PLUS a map of named
 * {@link KeyframeAnimation}s for the same model.
 *
 * <h3>What this loader consumes</h3>
 * <ul>
 *   <li><b>Static geometry:</b> the default scene's node tree (or every node if
 *       the file has no scenes), recursively. Every node becomes at least one
 *       {@link ModelPart} pivoted at the node's world origin; a node with a mesh
 *       gets one part per primitive, with its full world (rest-pose) transform
 *       baked into the vertex positions. Nodes without geometry get an empty part
 *       so children and animations can still bind to them.</li>
 *   <li><b>Base-color textures only</b>, followed via {@code primitive.material ->
 *       pbrMetallicRoughness.baseColorTexture -> texture.source ->
 *       images[n].bufferView|uri}. Every referenced image is registered once into
 *       the {@code TextureManager} as a {@link DynamicTexture}.</li>
 *   <li><b>Animation:</b> every {@code animations[]} entry becomes one named
 *       {@link KeyframeAnimation}. Channels targeting a node's
 *       {@code translation}/{@code rotation}/{@code scale} map onto that node's
 *       parts as deltas from its rest pose.</li>
 *   <li><b>Multiple mesh primitives per node</b> map to sibling parts (the
 *       node's name suffixed {@code #1}, {@code #2}...); a primitive with no
 *       material or no {@code baseColorTexture} fails the load outright.</li>
 *   <li>Only FLOAT vertex/animation accessors and TRIANGLES primitives are
 *       supported.</li>
 * </ul>
 */
public final class GltfLoader {
    private GltfLoader() {
    }

    /**
     * Everything {@link #load} produces from one glTF document.
     *
     * @param model       static geometry (+ registered textures).
     * @param animations  named animations from the file's {@code animations[]} array,
     *                    keyed by animation name. Empty if the file has no animations.
     */
    public record Result(MeshModel model, Map<String, KeyframeAnimation> animations) {
    }
    /**
     * Loads {@code file}.
     *
     * @param convention    up-axis remap applied to positions, normals, animation
     *                      translations and rotations (applied to the sampled
     *                      euler angles - see {@link #sampleRotation}).
     * @param textureKeyPrefix  every texture is keyed by this plus its own image index.
     */
    public static Result load(Path file, AxisConvention convention, String textureKeyPrefix) {
        byte[] fileBytes;
        try {
            fileBytes = Files.readAllBytes(file);
        } catch (IOException e) {
            throw new IllegalStateException("Failed to read glTF file: " + file, e);
        }

        // Detect GLB vs plain-JSON .gltf by the 4-byte magic instead of trusting the
        // file's extension.
        byte[] glbBinChunk = null;
        JsonObject root;
        // The GLB header is 12 bytes (magic, version, length). A file shorter than that is never
        // read as GLB, even if it starts with the magic, and falls through to the JSON error.
        if (fileBytes.length >= 12 && matchesGlbMagic(fileBytes)) {
            GlbParsed parsed = parseGlb(fileBytes, file);
            root = parsed.json;
            glbBinChunk = parsed.binChunk;
        } else {
            try {
                root = JsonParser.parseString(
                        new String(fileBytes, StandardCharsets.UTF_8)).getAsJsonObject();
            } catch (RuntimeException e) {
                throw new IllegalStateException("glTF file " + file
                        + " is not valid JSON and not a .glb container", e);
            }
        }

        // The path is made absolute first, because a bare file name has no parent. Relative buffer
        // and image URIs then resolve against the model's own directory.
        Doc doc = new Doc(root, file.toAbsolutePath().getParent(), glbBinChunk);
        return build(doc, convention, textureKeyPrefix);
    }

    private static boolean matchesGlbMagic(byte[] bytes) {
        return bytes[0] == 'g' && bytes[1] == 'l' && bytes[2] == 'T' && bytes[3] == 'F';
    }

    private record GlbParsed(JsonObject json, byte[] binChunk) {
    }

    private static GlbParsed parseGlb(byte[] bytes, Path file) {
        ByteBuffer buf = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
        buf.position(4); // skip magic, already validated by caller
        int version = buf.getInt();
        if (version != 2) {
            throw new IllegalStateException("glTF file " + file + " is GLB version "
                    + version + ", only version 2 is supported");
        }
        int totalLength = buf.getInt();
        // A declared length shorter than the file is accepted, and the extra bytes are ignored.
        if (totalLength > bytes.length) {
            throw new IllegalStateException("glTF file " + file + " declares length "
                    + totalLength + " but is only " + bytes.length + " bytes");
        }
        JsonObject json = null;
        byte[] bin = null;
        // Each chunk is an 8-byte header (length, type) followed by its data. Bytes beyond the
        // declared totalLength are never read. If a chunk type repeats, the last one wins.
        while (buf.position() < totalLength) {
            int chunkLength = buf.getInt();
            int chunkType = buf.getInt();
            byte[] chunkData = new byte[chunkLength];
            buf.get(chunkData);
            if (chunkType == 0x4E4F534A) { // "JSON"
                json = JsonParser.parseString(
                        new String(chunkData, StandardCharsets.UTF_8)).getAsJsonObject();
            } else if (chunkType == 0x004E4942) { // "BIN\0"
                bin = chunkData;
            }
            // Unknown chunk types are skipped.
        }
        if (json == null) {
            throw new IllegalStateException("glTF file " + file + " is a GLB with no JSON chunk");
        }
        return new GlbParsed(json, bin);
    }

    /**
     * Read-only view over one parsed glTF document: the JSON tree, the base
     * directory sibling {@code .bin}/image files are resolved against, and a GLB's
     * embedded BIN chunk (the source of a buffer whose JSON omits the {@code uri}).
     */
    private static final class Doc {
        final JsonObject root;
        final Path dir;
        final byte[] glbBinChunk; // null for a plain .gltf
        final Map<Integer, byte[]> bufferCache = new HashMap<>();

        Doc(JsonObject root, Path dir, byte[] glbBinChunk) {
            this.root = root;
            this.dir = dir;
            this.glbBinChunk = glbBinChunk;
        }

        /**
         * An absent top-level key acts as an empty array, so a file without "animations" yields no
         * clips, but indexing a missing array still throws.
         */
        JsonArray array(String key) {
            JsonElement e = root.get(key);
            return e == null ? new JsonArray() : e.getAsJsonArray();
        }

        /** Raw bytes of one {@code buffers[]} entry, reading its external file if referenced. */
        byte[] buffer(int index) {
            // Each buffer is loaded or decoded once per document, however many accessors and views
            // point into it.
            return bufferCache.computeIfAbsent(index, i -> {
                JsonObject b = array("buffers").get(i).getAsJsonObject();
                if (!b.has("uri")) {
                    if (glbBinChunk == null) {
                        throw new IllegalStateException("glTF buffer #" + i
                                + " has no uri and this is not a GLB with an embedded BIN chunk");
                    }
                    return glbBinChunk;
                }
                String uri = b.get("uri").getAsString();
                // Only the text after the first comma is decoded as base64, and the media type
                // before it is not checked.
                if (uri.startsWith("data:")) {
                    int comma = uri.indexOf(',');
                    return Base64.getDecoder().decode(uri.substring(comma + 1));
                }
                Path binFile;
                try {
                    // External URIs may be percent-encoded - decode them back.
                    binFile = SafePath.resolve(dir, URLDecoder.decode(uri, StandardCharsets.UTF_8));
                    return Files.readAllBytes(binFile);
                } catch (IOException e) {
                    throw new IllegalStateException("Failed to read glTF buffer file: " + dir.resolve(uri), e);
                }
            });
        }

        /** Just one {@code bufferViews[]} entry's byte slice, ignoring any accessor-specific byteOffset/stride. */
        byte[] bufferViewBytes(int bufferViewIndex) {
            JsonObject bv = array("bufferViews").get(bufferViewIndex).getAsJsonObject();
            byte[] buf = buffer(bv.get("buffer").getAsInt());
            int offset = bv.has("byteOffset") ? bv.get("byteOffset").getAsInt() : 0;
            int length = bv.get("byteLength").getAsInt();
            byte[] out = new byte[length];
            // A standalone copy is needed because NativeImage.read takes a stream over exactly the
            // image bytes, not the whole buffer.
            System.arraycopy(buf, offset, out, 0, length);
            return out;
        }
    }

    /** Number of scalar components per element for a glTF {@code accessor.type}. */
    private static int componentCount(String type) {
        // MAT2 and MAT3 are rejected here rather than read with a wrong stride.
        return switch (type) {
            case "SCALAR" -> 1;
            case "VEC2" -> 2;
            case "VEC3" -> 3;
            case "VEC4" -> 4;
            case "MAT4" -> 16;
            default -> throw new IllegalStateException("Unsupported accessor type: " + type);
        };
    }

    /**
     * Reads {@code count * components} floats from an accessor, honoring the
     * bufferView's {@code byteStride} (tightly packed if absent). Only
     * {@code componentType == 5126} (FLOAT) is accepted - quantized integer
     * accessors are rejected.
     */
    private static float[] readFloatAccessor(Doc doc, int accessorIndex) {
        JsonObject acc = doc.array("accessors").get(accessorIndex).getAsJsonObject();
        int componentType = acc.get("componentType").getAsInt();
        if (componentType != 5126) {
            throw new IllegalStateException("glTF accessor #" + accessorIndex + " uses componentType "
                    + componentType + " (not FLOAT/5126) - quantized position/normal/animation accessors "
                    + "are not supported, re-export without quantization");
        }
        int count = acc.get("count").getAsInt();
        int components = componentCount(acc.get("type").getAsString());
        // count is elements, not floats: 10 VEC3 elements give 30 floats.
        float[] out = new float[count * components];
        if (!acc.has("bufferView")) {
            // Omitted bufferView is spec-legal and means all zeros.
            return out;
        }
        int bufferViewIndex = acc.get("bufferView").getAsInt();
        JsonObject bv = doc.array("bufferViews").get(bufferViewIndex).getAsJsonObject();
        byte[] buf = doc.buffer(bv.get("buffer").getAsInt());
        int bvOffset = bv.has("byteOffset") ? bv.get("byteOffset").getAsInt() : 0;
        int accOffset = acc.has("byteOffset") ? acc.get("byteOffset").getAsInt() : 0;
        // Interleaved views set byteStride. For example, position plus normal plus UV at stride 32
        // puts element i at base + 32*i. Without a stride, a VEC3 is packed every 12 bytes.
        int stride = bv.has("byteStride") ? bv.get("byteStride").getAsInt() : (components * 4);

        ByteBuffer data = ByteBuffer.wrap(buf).order(ByteOrder.LITTLE_ENDIAN);
        int base = bvOffset + accOffset;
        for (int i = 0; i < count; i++) {
            // The components inside one element are always read as consecutive 4-byte floats,
            // whatever the stride.
            int elemPos = base + i * stride;
            for (int c = 0; c < components; c++) {
                out[i * components + c] = data.getFloat(elemPos + c * 4);
            }
        }
        return out;
    }

    /**
     * Reads a scalar index accessor into ints, honoring
     * UNSIGNED_BYTE/SHORT/INT componentType.
     */
    private static int[] readIndexAccessor(Doc doc, int accessorIndex) {
        JsonObject acc = doc.array("accessors").get(accessorIndex).getAsJsonObject();
        int componentType = acc.get("componentType").getAsInt();
        int count = acc.get("count").getAsInt();
        int[] out = new int[count];
        int bufferViewIndex = acc.get("bufferView").getAsInt();
        JsonObject bv = doc.array("bufferViews").get(bufferViewIndex).getAsJsonObject();
        byte[] buf = doc.buffer(bv.get("buffer").getAsInt());
        int bvOffset = bv.has("byteOffset") ? bv.get("byteOffset").getAsInt() : 0;
        int accOffset = acc.has("byteOffset") ? acc.get("byteOffset").getAsInt() : 0;
        int base = bvOffset + accOffset;
        ByteBuffer data = ByteBuffer.wrap(buf).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < count; i++) {
            out[i] = switch (componentType) {
                case 5125 -> data.getInt(base + i * 4);
                // getShort is signed, so the mask restores the unsigned range. 0xFFFF would
                // otherwise read as -1 rather than 65535.
                case 5123 -> data.getShort(base + i * 2) & 0xFFFF;
                case 5121 -> data.get(base + i) & 0xFF;
                default -> throw new IllegalStateException("glTF index accessor #" + accessorIndex
                        + " uses unsupported componentType " + componentType);
            };
        }
        return out;
    }

    /** Per-node info remembered for the animation pass. */
    private static final class NodeInfo {
        /** Part name(s) this node produced - one, or one per primitive ({@code name#1}...). */
        List<String> partNames = new ArrayList<>();
        /** Local TRS from the file (identity-filled if omitted). */
        Vector3f localTranslation;
        Quaternionf localRotation;
        Vector3f localScale;
        /** World matrix of this node's PARENT (identity for roots) in file space. */
        Matrix4f parentWorld;
        /** This node's rest-pose WORLD matrix in file space. */
        Matrix4f restWorld;
    }

    private static Result build(Doc doc, AxisConvention convention, String textureKeyPrefix) {
        JsonArray nodes = doc.array("nodes");
        JsonArray scenes = doc.array("scenes");

        // glTF defaults to scene 0 when "scene" is absent.
        int sceneIndex = doc.root.has("scene") ? doc.root.get("scene").getAsInt() : 0;
        JsonArray rootIndices = scenes.isEmpty()
                ? allNodeIndices(nodes)
                : scenes.get(sceneIndex).getAsJsonObject().get("nodes").getAsJsonArray();

        List<ModelPart> parts = new ArrayList<>();
        Map<Integer, NodeInfo> infoByNode = new LinkedHashMap<>();
        // One cache spans the whole load, so an image shared by parts of different nodes registers
        // once.
        Map<String, Identifier> textureCache = new HashMap<>();

        for (JsonElement rootEl : rootIndices) {
            walkNode(doc, nodes, rootEl.getAsInt(), null, new Matrix4f(),
                    convention, textureKeyPrefix, parts, infoByNode, textureCache);
        }

        MeshModel model = new MeshModel(parts);
        Map<String, KeyframeAnimation> animations = buildAnimations(doc, infoByNode, convention);
        return new GltfLoader.Result(model, animations);
    }

    /** Every node index, used when the file omitted {@code scenes[]} entirely. */
    private static JsonArray allNodeIndices(JsonArray nodes) {
        JsonArray out = new JsonArray();
        for (int i = 0; i < nodes.size(); i++) {
            out.add(i);
        }
        return out;
    }

    /**
     * Walks one node and all its descendants. {@code parentWorld} is this node's
     * parent's accumulated world transform (identity for a root); this node's own
     * local TRS is composed in to get its own world transform, which is both baked
     * into any vertices this node owns and remembered for animation sampling later.
     */
    private static void walkNode(Doc doc, JsonArray nodes, int nodeIndex,
                                  String parentPartName, Matrix4f parentWorld,
                                  AxisConvention convention, String textureKeyPrefix,
                                  List<ModelPart> parts,
                                  Map<Integer, NodeInfo> infoByNode,
                                  Map<String, Identifier> textureCache) {
        JsonObject node = nodes.get(nodeIndex).getAsJsonObject();
        // Unnamed nodes get "node" plus their index, e.g. "node5", which keeps part names
        // distinct.
        String nodeName = node.has("name") ? node.get("name").getAsString() : "node" + nodeIndex;

        // TRS components omitted from the file default to identity.
        Vector3f t = new Vector3f(0, 0, 0);
        Quaternionf r = new Quaternionf();
        Vector3f s = new Vector3f(1, 1, 1);
        if (node.has("matrix")) {
            JsonArray m = node.get("matrix").getAsJsonArray();
            float[] mf = new float[16];
            for (int i = 0; i < 16; i++) {
                mf[i] = m.get(i).getAsFloat();
            }
            // glTF stores the matrix column-major, the same order JOML's set(float[]) reads.
            Matrix4f local = new Matrix4f().set(mf);
            local.getTranslation(t);
            local.getUnnormalizedRotation(r); // assumes no skew/shear
            local.getScale(s);
        } else {
            if (node.has("translation")) {
                JsonArray jt = node.get("translation").getAsJsonArray();
                t.set(jt.get(0).getAsFloat(), jt.get(1).getAsFloat(), jt.get(2).getAsFloat());
            }
            if (node.has("rotation")) {
                JsonArray jr = node.get("rotation").getAsJsonArray();
                // glTF quaternions are stored x, y, z, w, matching Quaternionf.set's argument
                // order.
                r.set(jr.get(0).getAsFloat(), jr.get(1).getAsFloat(), jr.get(2).getAsFloat(), jr.get(3).getAsFloat());
            }
            if (node.has("scale")) {
                JsonArray js = node.get("scale").getAsJsonArray();
                s.set(js.get(0).getAsFloat(), js.get(1).getAsFloat(), js.get(2).getAsFloat());
            }
        }
        // Matrix and TRS nodes are both reduced to t, r and s and recomposed here. The animation
        // pass can then compare samples against the same rest TRS either way.
        Matrix4f local = new Matrix4f().translationRotateScale(t, r, s);
        // Parent first, then local: a child's vertices are moved by its own TRS and then by every
        // ancestor's.
        Matrix4f world = new Matrix4f(parentWorld).mul(local);

        NodeInfo info = new NodeInfo();
        info.localTranslation = t;
        info.localRotation = r;
        info.localScale = s;
        // Copies keep NodeInfo independent of matrices passed on to children.
        info.parentWorld = new Matrix4f(parentWorld);
        info.restWorld = new Matrix4f(world);
        // This is recorded before the children are walked, so the map's iteration order is
        // parent-before-child walk order.
        infoByNode.put(nodeIndex, info);

        // Pivot is the node's world-space origin, converted to the target axes.
        Vector3f worldPivotV = world.getTranslation(new Vector3f());
        float[] pivot = {worldPivotV.x, worldPivotV.y, worldPivotV.z};
        // The pivot is converted like positions, so it lies in the same axes as the baked
        // vertices.
        convention.convert(pivot, 0);

        String meshPartNameForChildren;
        if (node.has("mesh")) {
            int meshIndex = node.get("mesh").getAsInt();
            JsonObject meshDef = doc.array("meshes").get(meshIndex).getAsJsonObject();
            JsonArray primitives = meshDef.get("primitives").getAsJsonArray();
            // A mesh holding several primitives becomes multiple SIBLING parts,
            // all pivoted off this node; children parent to the first one.
            if (primitives.size() == 0) {
                // Spec-legal but unrenderable; keep the node by giving it an empty
                // part rather than dropping it (its animations must still bind).
                parts.add(new ModelPart(nodeName, MeshData.EMPTY, null,
                        pivot[0], pivot[1], pivot[2], parentPartName));
                meshPartNameForChildren = nodeName;
                info.partNames.add(nodeName);
            } else {
                for (int p = 0; p < primitives.size(); p++) {
                    // A single primitive keeps the bare node name. Three primitives on "arm" give
                    // "arm#1", "arm#2" and "arm#3".
                    String partName = primitives.size() == 1
                            ? nodeName : nodeName + "#" + (p + 1);
                    JsonObject primitive = primitives.get(p).getAsJsonObject();
                    MeshData mesh = readPrimitive(doc, primitive, world, convention);
                    Identifier texture = resolveTexture(doc, primitive, partName,
                            textureKeyPrefix, textureCache);
                    parts.add(new ModelPart(partName, mesh, texture,
                            pivot[0], pivot[1], pivot[2], parentPartName));
                    info.partNames.add(partName);
                }
                // Children of a multi-primitive node attach to its "#1" part.
                meshPartNameForChildren = info.partNames.get(0);
            }
        } else {
            // A node with no geometry still gets an empty part so its children
            // and animations can bind to it.
            parts.add(new ModelPart(nodeName, MeshData.EMPTY, null,
                    pivot[0], pivot[1], pivot[2], parentPartName));
            info.partNames.add(nodeName);
            meshPartNameForChildren = nodeName;
        }

        if (node.has("children")) {
            for (JsonElement childElement : node.get("children").getAsJsonArray()) {
                walkNode(doc, nodes, childElement.getAsInt(), meshPartNameForChildren, world,
                        convention, textureKeyPrefix, parts, infoByNode, textureCache);
            }
        }
    }

    /**
     * Expands one primitive's indexed triangle list into unindexed render form
     * ({@link MeshData}'s contract - every triangle's three corners are stored
     * separately, so no index buffer is needed downstream).
     * Position goes through the node's full world matrix; the normal through that
     * matrix's inverse-transpose (proper handling of non-uniform scale).
     */
    private static MeshData readPrimitive(Doc doc, JsonObject primitive, Matrix4f world,
                                           AxisConvention convention) {
        int mode = primitive.has("mode") ? primitive.get("mode").getAsInt() : 4;
        if (mode != 4) {
            throw new IllegalStateException("glTF primitive uses mode " + mode
                    + " - only TRIANGLES (mode 4) is supported");
        }
        JsonObject attrs = primitive.get("attributes").getAsJsonObject();
        if (!attrs.has("POSITION")) {
            throw new IllegalStateException("glTF primitive has no POSITION attribute");
        }
        if (!attrs.has("NORMAL")) {
            throw new IllegalStateException("glTF primitive has no NORMAL attribute - "
                    + "re-export from Blender with normals enabled");
        }
        if (!attrs.has("TEXCOORD_0")) {
            // TEXCOORD_1+ are ignored - base color only.
            throw new IllegalStateException("glTF primitive has no TEXCOORD_0 (UV) attribute");
        }

        float[] positions = readFloatAccessor(doc, attrs.get("POSITION").getAsInt());
        float[] normals = readFloatAccessor(doc, attrs.get("NORMAL").getAsInt());
        float[] uvs = readFloatAccessor(doc, attrs.get("TEXCOORD_0").getAsInt());
        int[] indices = primitive.has("indices")
                ? readIndexAccessor(doc, primitive.get("indices").getAsInt())
                : new int[positions.length / 3];
        if (!primitive.has("indices")) {
            // Spec-legal shortcut: vertices already in triangle order.
            for (int i = 0; i < indices.length; i++) {
                indices[i] = i;
            }
        }
        // Checked after filling, so a non-indexed primitive with a stray vertex also fails.
        if (indices.length % 3 != 0) {
            throw new IllegalStateException("glTF primitive index count " + indices.length
                    + " is not a multiple of 3");
        }

        // The inverse-transpose keeps normals perpendicular under non-uniform scale. For example,
        // with x scaled by 2, normals are scaled by 1/2 in x, not 2.
        Matrix4f normalMatrix = new Matrix4f(world).invert().transpose();
        int triangleCount = indices.length / 3;
        // Each vertex takes 8 floats (position 3, normal 3, UV 2), so 2 triangles need 48.
        float[] out = new float[triangleCount * 3 * 8];
        int cursor = 0;
        Vector3f scratchP = new Vector3f();
        Vector3f scratchN = new Vector3f();
        for (int i = 0; i < indices.length; i++) {
            int v = indices[i];
            scratchP.set(positions[v * 3], positions[v * 3 + 1], positions[v * 3 + 2]);
            world.transformPosition(scratchP);
            scratchN.set(normals[v * 3], normals[v * 3 + 1], normals[v * 3 + 2]);
            // transformDirection ignores the translation column. The normalize is needed because
            // scale changes the normal's length.
            normalMatrix.transformDirection(scratchN).normalize();

            // Position, normal (convention applied to both via two adjacent
            // slices), then UV.
            float[] packed = {
                    scratchP.x, scratchP.y, scratchP.z,
                    scratchN.x, scratchN.y, scratchN.z,
                    uvs[v * 2], uvs[v * 2 + 1]
            };
            convention.convert(packed, 0);  // position: components 0-2
            convention.convert(packed, 3);  // normal: same treatment, components 3-5
            System.arraycopy(packed, 0, out, cursor, 8);
            cursor += 8;
        }
        return new MeshData(out, triangleCount);
    }

    /**
     * Follows the primitive's material's {@code baseColorTexture} to its image's
     * bytes and registers it with {@link Minecraft}'s {@code TextureManager} as a
     * {@link DynamicTexture}. Each primitive resolves its OWN image, cached per
     * image index so a shared texture still registers once.
     */
    private static Identifier resolveTexture(Doc doc, JsonObject primitive, String partName,
                                              String textureKeyPrefix,
                                              Map<String, Identifier> textureCache) {
        if (!primitive.has("material")) {
            throw new IllegalStateException("glTF part '" + partName + "' has geometry but no "
                    + "material - assign a material with a base color image in Blender");
        }
        JsonObject material = doc.array("materials").get(primitive.get("material").getAsInt())
                .getAsJsonObject();
        if (!material.has("pbrMetallicRoughness")) {
            throw new IllegalStateException("glTF part '" + partName + "' material has no "
                    + "pbrMetallicRoughness/baseColorTexture");
        }
        JsonObject pbr = material.get("pbrMetallicRoughness").getAsJsonObject();
        if (!pbr.has("baseColorTexture")) {
            throw new IllegalStateException("glTF part '" + partName + "' material has no "
                    + "baseColorTexture - meshlib has no untextured render path");
        }
        int textureIndex = pbr.get("baseColorTexture").getAsJsonObject().get("index").getAsInt();
        JsonObject texture = doc.array("textures").get(textureIndex).getAsJsonObject();
        int imageIndex = texture.get("source").getAsInt();

        // Two different parts pointing at the same image index must share one
        // DynamicTexture registration, not clobber each other's.
        String cacheKey = textureKeyPrefix + "/image" + imageIndex;
        return textureCache.computeIfAbsent(cacheKey, k -> registerImage(doc, imageIndex, k, partName));
    }

    private static Identifier registerImage(Doc doc, int imageIndex, String cacheKey,
                                             String partName) {
        JsonObject image = doc.array("images").get(imageIndex).getAsJsonObject();
        byte[] bytes;
        // An embedded bufferView takes precedence over a uri when an image has both.
        if (image.has("bufferView")) {
            bytes = doc.bufferViewBytes(image.get("bufferView").getAsInt());
        } else if (image.has("uri")) {
            String uri = image.get("uri").getAsString();
            if (uri.startsWith("data:")) {
                bytes = Base64.getDecoder().decode(uri.substring(uri.indexOf(',') + 1));
            } else {
                try {
                    // External URIs may be percent-encoded - decode them back.
                    bytes = Files.readAllBytes(SafePath.resolve(doc.dir,
                            URLDecoder.decode(uri, StandardCharsets.UTF_8)));
                } catch (IOException e) {
                    throw new IllegalStateException("glTF part '" + partName + "' texture file "
                            + "not found: " + doc.dir.resolve(uri), e);
                }
            }
        } else {
            throw new IllegalStateException("glTF image #" + imageIndex
                    + " has neither bufferView nor uri");
        }

        NativeImage img;
        try (InputStream in = new ByteArrayInputStream(bytes)) {
            img = NativeImage.read(in);
        } catch (IOException e) {
            throw new IllegalStateException("glTF part '" + partName + "' texture is not a "
                    + "valid PNG/image", e);
        }

        // The texture path is the hex of the cache key's hash, so the same prefix and image index
        // always produce the same Identifier.
        Identifier id = Identifier.fromNamespaceAndPath("abdiksmod",
                "custom_mesh/" + Integer.toHexString(cacheKey.hashCode()));
        // The label names whichever part first registered the image, and later parts reuse it.
        DynamicTexture dyn = new DynamicTexture(() -> "abdiksmod glTF texture: " + partName, img);
        // Registration goes through the client's TextureManager, so loading any textured model
        // needs the Minecraft client instance.
        Minecraft.getInstance().getTextureManager().register(id, dyn);
        return id;
    }

    // --- Animations -------------------------------------------------------

    private static Map<String, KeyframeAnimation> buildAnimations(Doc doc,
                                                                   Map<Integer, NodeInfo> infoByNode,
                                                                   AxisConvention convention) {
        Map<String, KeyframeAnimation> result = new LinkedHashMap<>();
        JsonArray animations = doc.array("animations");
        for (int ai = 0; ai < animations.size(); ai++) {
            JsonObject anim = animations.get(ai).getAsJsonObject();
            String animName = anim.has("name") ? anim.get("name").getAsString() : "animation" + ai;
            JsonArray samplers = anim.get("samplers").getAsJsonArray();
            JsonArray channels = anim.get("channels").getAsJsonArray();

            // Clip length is the largest keyframe time across all channels; sample
            // times are normalized by it, so clips without a positive length are skipped.
            float maxTimeSeconds = 0f;
            // All channels must be scanned before any sampling, because every sample time is
            // divided by this clip-wide maximum. A channel keyed only to 1 s in a 2 s clip
            // therefore ends at t = 0.5.
            for (JsonElement ce : channels) {
                JsonObject channel = ce.getAsJsonObject();
                JsonObject sampler = samplers.get(channel.get("sampler").getAsInt()).getAsJsonObject();
                for (float t : readFloatAccessor(doc, sampler.get("input").getAsInt())) {
                    maxTimeSeconds = Math.max(maxTimeSeconds, t);
                }
            }
            if (maxTimeSeconds <= 0f) {
                continue;
            }

            Map<String, ChannelSet> perPart = new LinkedHashMap<>();
            for (JsonElement ce : channels) {
                JsonObject channel = ce.getAsJsonObject();
                JsonObject target = channel.get("target").getAsJsonObject();
                if (!target.has("node")) {
                    continue; // no node, no part to target
                }
                int nodeIndex = target.get("node").getAsInt();
                String path = target.get("path").getAsString();
                NodeInfo info = infoByNode.get(nodeIndex);
                if (info == null || info.partNames.isEmpty()) {
                    // Node outside the walked scene - nothing to animate.
                    continue;
                }
                // Only TRS paths are mapped, so morph-target "weights" channels are dropped.
                if (!(path.equals("translation") || path.equals("rotation") || path.equals("scale"))) {
                    continue;
                }

                int samplerIndex = channel.get("sampler").getAsInt();
                JsonObject sampler = samplers.get(samplerIndex).getAsJsonObject();
                float[] times = readFloatAccessor(doc, sampler.get("input").getAsInt());
                float[] values = readFloatAccessor(doc, sampler.get("output").getAsInt());
                if (sampler.has("interpolation") && sampler.get("interpolation").getAsString().equals("CUBICSPLINE")) {
                    // A cubic spline holds an in-tangent, the value and an out-tangent for each
                    // key; only the values are kept, and the keys are blended like the others.
                    int perKey = path.equals("rotation") ? 4 : 3;
                    float[] keyValues = new float[times.length * perKey];
                    for (int k = 0; k < times.length; k++) {
                        System.arraycopy(values, (k * 3 + 1) * perKey, keyValues, k * perKey, perKey);
                    }
                    values = keyValues;
                }

                for (String partName : info.partNames) {
                    // Every primitive part of a node receives the same samples. A second channel
                    // for the same node and path replaces the first.
                    ChannelSet set = perPart.computeIfAbsent(partName, k -> new ChannelSet());
                    switch (path) {
                        case "translation" -> set.translation = sampleTranslation(times, values, info, convention, maxTimeSeconds);
                        case "rotation" -> set.rotation = sampleRotation(times, values, info, convention, maxTimeSeconds);
                        case "scale" -> set.scale = sampleScale(times, values, info, maxTimeSeconds);
                        default -> {
                        }
                    }
                }
            }

            Map<String, List<KeyframeAnimation.Keyframe>> tracks = new LinkedHashMap<>();
            for (Map.Entry<String, ChannelSet> e : perPart.entrySet()) {
                tracks.put(e.getKey(), e.getValue().merge());
            }
            if (!tracks.isEmpty()) {
                // At least one millisecond, guarding against rounding down to zero.
                long durationMillis = Math.max(1L, Math.round(maxTimeSeconds * 1000.0));
                // An animation whose channels all hit skipped nodes or paths produces no entry. A
                // later animation with the same name replaces the earlier clip but keeps its map
                // position.
                result.put(animName, new KeyframeAnimation(durationMillis, tracks));
            }
        }
        return result;
    }

    /**
     * One sample of a translation, rotation (degrees) or scale channel, with
     * {@code t} normalized to the clip length.
     */
    private record Sample(float t, float x, float y, float z) {
    }

    /**
     * The translation/rotation/scale samples one part has, merged into keyframes
     * over the union of their times (see {@link #merge()}).
     */
    private static final class ChannelSet {
        List<Sample> translation;
        List<Sample> rotation;
        List<Sample> scale;

        /**
         * Merges this part's translation/rotation/scale sample lists into one
         * keyframe list. The channels need not share key times, so each is
         * interpolated at every time in the union; a channel with no samples
         * contributes its neutral value (zero offset, zero rotation, unit scale).
         */
        List<KeyframeAnimation.Keyframe> merge() {
            // The TreeSet both sorts the union of key times and folds identical times from
            // different channels into one keyframe.
            TreeSet<Float> times = new TreeSet<>();
            if (translation != null) for (Sample s : translation) times.add(s.t());
            if (rotation != null) for (Sample s : rotation) times.add(s.t());
            if (scale != null) for (Sample s : scale) times.add(s.t());

            List<KeyframeAnimation.Keyframe> out = new ArrayList<>();
            for (float tt : times) {
                // Keyframe translation and rotation are deltas from rest, so a missing channel is
                // 0. Scale is a ratio, so its neutral value is 1.
                Sample tr = sampleAt(translation, tt, 0, 0, 0);
                Sample rr = sampleAt(rotation, tt, 0, 0, 0);
                Sample sr = sampleAt(scale, tt, 1, 1, 1);
                out.add(new KeyframeAnimation.Keyframe(tt,
                        new float[]{tr.x, tr.y, tr.z},
                        new float[]{rr.x, rr.y, rr.z},
                        new float[]{sr.x, sr.y, sr.z}));
            }
            return out;
        }

        /**
         * Linearly interpolated value of one transform channel at {@code time},
         * clamping to its first/last key outside the keyed range - or the given
         * default if the channel has no samples at all.
         */
        private static Sample sampleAt(List<Sample> series, float time,
                                        float restX, float restY, float restZ) {
            if (series == null || series.isEmpty()) {
                return new Sample(time, restX, restY, restZ);
            }
            // Both ends start at the outer keys. A time before the first key leaves before at the
            // first key and breaks with after at it too. A time past the last key never breaks and
            // leaves after at the last key. Either way the result clamps.
            Sample before = series.get(0);
            Sample after = series.get(series.size() - 1);
            for (Sample a : series) {
                if (a.t() <= time) {
                    before = a;
                }
                if (a.t() >= time) {
                    after = a;
                    break;
                }
            }
            float d = after.t() - before.t();
            // When before and after are the same key (exact hit or clamped), d is 0 and u is
            // forced to 0 rather than dividing by zero. Example: keys at 0 and 0.5 with time 0.25
            // give u = 0.5, the midpoint. Each Euler component is blended on its own.
            float u = d <= 0 ? 0 : (time - before.t()) / d;
            return new Sample(time,
                    before.x() + (after.x() - before.x()) * u,
                    before.y() + (after.y() - before.y()) * u,
                    before.z() + (after.z() - before.z()) * u);
        }
    }

    /**
     * Converts translation samples (local translations) into world-space offsets
     * from the node's REST world translation, remapped to the target axes.
     */
    private static List<Sample> sampleTranslation(float[] times, float[] values, NodeInfo info,
                                                   AxisConvention convention, float maxTimeSeconds) {
        List<Sample> out = new ArrayList<>(times.length);
        // The sample is placed through the parent's world matrix and compared with the rest world
        // origin. For example, with an identity parent, rest translation (0, 1, 0) and sample (0,
        // 3, 0), the offset is (0, 2, 0), and a sample equal to rest gives zero.
        Vector3f restWorld = info.restWorld.getTranslation(new Vector3f());
        for (int i = 0; i < times.length; i++) {
            Vector3f local = new Vector3f(values[3 * i], values[3 * i + 1], values[3 * i + 2]);
            Vector3f world = new Matrix4f(info.parentWorld).transformPosition(local);
            float[] offset = {world.x - restWorld.x, world.y - restWorld.y, world.z - restWorld.z};
            convention.convert(offset, 0);
            // Normalized time: keys at 0, 0.5 and 2 s in a 2 s clip become 0, 0.25 and 1.
            out.add(new Sample(times[i] / maxTimeSeconds, offset[0], offset[1], offset[2]));
        }
        return out;
    }

    /**
     * Converts rotation samples (local quaternions) into a delta about the node's
     * rest world rotation, expressed as X/Y/Z euler degrees:
     * {@code delta = parentWorldRotation * localSample
     * * inverse(parentWorldRotation * localRestRotation)}.
     *
     * <p>Extracting Euler angles independently per sample can land on
     * equivalent-but-discontinuous angle sets from frame to frame. Each sample
     * therefore picks whichever of the two equivalent readings is closer to the
     * previous angles and is accumulated onto them by the shortest arc, so
     * consecutive samples never jump by more than 180 degrees per axis.
     */
    private static List<Sample> sampleRotation(float[] times, float[] values, NodeInfo info,
                                                AxisConvention convention, float maxTimeSeconds) {
        List<Sample> out = new ArrayList<>(times.length);
        Quaternionf parentWorldRot = info.parentWorld.getUnnormalizedRotation(new Quaternionf());
        // The rest rotation is rebuilt from the stored local rotation, not read from restWorld, so
        // a scaled parent matrix does not leak into it.
        Quaternionf restWorldRot = new Quaternionf(parentWorldRot).mul(info.localRotation);
        Quaternionf restWorldRotInv = new Quaternionf(restWorldRot).invert();

        // Starting at zero makes the first sample pick the reading nearest to "no rotation". Later
        // sums are not wrapped. For example, continuous 170 plus chosen -175 adds angleDelta 15
        // and gives 185, not -175, so interpolation between keys never swings the long way round.
        float continuousX = 0, continuousY = 0, continuousZ = 0;
        for (int i = 0; i < times.length; i++) {
            Quaternionf local = new Quaternionf(values[4 * i], values[4 * i + 1],
                    values[4 * i + 2], values[4 * i + 3]);
            Quaternionf worldRot = new Quaternionf(parentWorldRot).mul(local);
            // delta = worldRot * inverse(restWorldRot), so a sample equal to the rest rotation
            // yields identity, which is Euler (0, 0, 0).
            Quaternionf delta = worldRot.mul(restWorldRotInv, new Quaternionf());

            Vector3f eulerRad = new Vector3f();
            delta.getEulerAnglesXYZ(eulerRad);
            float rawX = (float) Math.toDegrees(eulerRad.x);
            float rawY = (float) Math.toDegrees(eulerRad.y);
            float rawZ = (float) Math.toDegrees(eulerRad.z);
            // Two equivalent Euler-angle readings of the same rotation:
            // x' = x - 180, y' = 180 - y, z' = z - 180.
            // Pick whichever reading is closer to ALL THREE previous continuous
            // values at once, so the flip is decided by the whole rotation rather
            // than by whichever axis happens to be near ±180 on its own.
            float splitXNeg = wrapDegrees(rawX - 180), splitYNeg = wrapDegrees(180 - rawY), splitZNeg = wrapDegrees(rawZ - 180);
            // The two readings describe the same rotation, so the choice never changes the pose,
            // only which angle set the keyframe stores. The costs are summed shortest-arc
            // distances to the previous angles. For example, with previous angles (0, 0, 0) and
            // raw (10, 170, 20), the other reading is (-170, 10, -160). That costs 170 + 10 + 160
            // = 340 against 10 + 170 + 20 = 200, so the raw reading is kept.
            float posSum = Math.abs(angleDelta(rawX, continuousX)) + Math.abs(angleDelta(rawY, continuousY)) + Math.abs(angleDelta(rawZ, continuousZ));
            float negSum = Math.abs(angleDelta(splitXNeg, continuousX)) + Math.abs(angleDelta(splitYNeg, continuousY)) + Math.abs(angleDelta(splitZNeg, continuousZ));
            // The comparison is strict, so a tie keeps the raw reading from getEulerAnglesXYZ.
            float chosenX = negSum < posSum ? splitXNeg : rawX;
            float chosenY = negSum < posSum ? splitYNeg : rawY;
            float chosenZ = negSum < posSum ? splitZNeg : rawZ;
            // Accumulate without wrapping, so the angles stay continuous across samples.
            continuousX += angleDelta(chosenX, continuousX);
            continuousY += angleDelta(chosenY, continuousY);
            continuousZ += angleDelta(chosenZ, continuousZ);

            // Axis conversion applied to the unwrapped euler angles.
            float[] euler = {continuousX, continuousY, continuousZ};
            convention.convert(euler, 0);
            out.add(new Sample(times[i] / maxTimeSeconds, euler[0], euler[1], euler[2]));
        }
        return out;
    }

    /** Wraps an angle to {@code (-180, 180]} - see {@link #sampleRotation}. */
    private static float wrapDegrees(float degrees) {
        // Java's % keeps the dividend's sign, so both ends need correcting. For example, 190 gives
        // -170, -190 gives 170, 540 gives 180, and -180 also becomes 180.
        float d = degrees % 360f;
        if (d > 180f) d -= 360f;
        if (d <= -180f) d += 360f;
        return d;
    }

    /** Signed shortest-arc difference {@code toDegrees - fromDegrees} - see {@link #sampleRotation}. */
    private static float angleDelta(float toDegrees, float fromDegrees) {
        // Example: angleDelta(170, -170) wraps 340 to -20, the short way round, not +340.
        return wrapDegrees(toDegrees - fromDegrees);
    }

    /**
     * Emits each scale sample as a ratio to the node's rest local scale; a zero
     * rest component yields 1.
     */
    private static List<Sample> sampleScale(float[] times, float[] values, NodeInfo info,
                                             float maxTimeSeconds) {
        List<Sample> out = new ArrayList<>(times.length);
        for (int i = 0; i < times.length; i++) {
            // Example: rest scale 2 and sample 3 give a ratio of 1.5, and a sample equal to rest
            // gives 1.
            float ratioX = info.localScale.x == 0 ? 1 : values[3 * i] / info.localScale.x;
            float ratioY = info.localScale.y == 0 ? 1 : values[3 * i + 1] / info.localScale.y;
            float ratioZ = info.localScale.z == 0 ? 1 : values[3 * i + 2] / info.localScale.z;
            out.add(new Sample(times[i] / maxTimeSeconds, ratioX, ratioY, ratioZ));
        }
        return out;
    }
}
