package com.dordevia.abdiksmod.meshlib;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.platform.NativeImage;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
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
 * Loads glTF 2.0 files straight into a {@link MeshModel} plus an {@link
 * KeyframeAnimation} per <code>animations[]</code> entry. Accepts both the
 * {@code .gltf} JSON form (resolving external {@code buffers[].uri} files
 * next to it, or {@code data:} base64 URIs inline) and the single-file
 * {@code .glb} binary form (both its JSON chunk and its BIN chunk).
 *
 * Every loaded position, normal, pivot and animation value is converted
 * through the given {@link AxisConvention}.
 */
public final class GltfLoader {

    /** Cap on the number of values in any one accessor. */
    private static final long MAX_ACCESSOR_VALUES = 16_777_216L; // 16M values

    private GltfLoader() {}

    /** Result of one import: the model plus any named animations found in the file. */
    public record Result(MeshModel model, Map<String, KeyframeAnimation> animations) {}

    /**
     * This is the entry point. As a side effect it registers every texture the model uses with the
     * game's texture manager.
     */
    public static Result load(Path file, AxisConvention convention, String textureKeyPrefix) {
        byte[] fileBytes = SafeFiles.readBytes(file, SafeFiles.MAX_MODEL_BYTES);
        JsonObject root;
        byte[] glbBinChunk = null;
        // Detection goes by content, not by file extension. The 12-byte minimum covers the header
        // (magic, version, total length), so the header reads stay in range.
        if (fileBytes.length >= 12 && matchesGlbMagic(fileBytes)) {
            GlbParsed parsed = parseGlb(fileBytes, file);
            root = parsed.json;
            glbBinChunk = parsed.binChunk;
        } else {
            try {
                // getAsJsonObject also fails on valid JSON whose top level is not an object. Both
                // cases end up in the message below.
                root = JsonParser.parseString(new String(fileBytes, StandardCharsets.UTF_8)).getAsJsonObject();
            } catch (RuntimeException e) {
                throw new IllegalStateException("glTF file " + file + " is not valid JSON and not a .glb container", e);
            }
        }

        // Relative buffer and image URIs resolve against the directory that holds the file.
        Doc doc = new Doc(root, file.toAbsolutePath().getParent(), glbBinChunk);
        return build(doc, convention, textureKeyPrefix);
    }

    private static boolean matchesGlbMagic(byte[] bytes) {
        return bytes[0] == 'g' && bytes[1] == 'l' && bytes[2] == 'T' && bytes[3] == 'F';
    }

    private record GlbParsed(JsonObject json, byte[] binChunk) {}

    private static GlbParsed parseGlb(byte[] bytes, Path file) {
        java.nio.ByteBuffer buf = java.nio.ByteBuffer.wrap(bytes).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        buf.position(4); // skip magic
        int version = buf.getInt();
        if (version != 2) {
            throw new IllegalStateException("glTF file " + file + " is GLB version " + version + ", only version 2 is supported");
        }
        int totalLength = buf.getInt();
        // A declared length beyond the real file is rejected. A shorter one makes the loop below
        // ignore the trailing bytes.
        if (totalLength > bytes.length) {
            throw new IllegalStateException("glTF file " + file + " declares length " + totalLength + " but is only " + bytes.length + " bytes");
        }
        JsonObject json = null;
        byte[] bin = null;
        while (buf.position() < totalLength) {
            if (buf.remaining() < 8) {
                throw new IllegalStateException("glTF file " + file + " ends in the middle of a chunk header - the file is truncated, re-export or re-download it");
            }
            int chunkLength = buf.getInt();
            int chunkType = buf.getInt();
            // The length is checked before allocating, so the chunk array is never larger than the
            // bytes actually left in the file.
            if (chunkLength < 0 || chunkLength > buf.remaining()) {
                throw new IllegalStateException("glTF file " + file + " declares a " + chunkLength + "-byte chunk but only " + buf.remaining() + " bytes are left - the file is corrupt or truncated");
            }
            byte[] chunkData = new byte[chunkLength];
            buf.get(chunkData);
            // Chunks of other types are read and ignored. A repeated JSON or BIN chunk replaces
            // the earlier one.
            if (chunkType == 0x4E4F534A /* "JSON" */) {
                json = JsonParser.parseString(new String(chunkData, StandardCharsets.UTF_8)).getAsJsonObject();
            } else if (chunkType == 0x004E4942 /* "BIN\0" */) {
                bin = chunkData;
            }
        }
        if (json == null) {
            throw new IllegalStateException("glTF file " + file + " is a GLB with no JSON chunk");
        }
        return new GlbParsed(json, bin);
    }

    /** Reads/caches buffer bytes (external file, data: URI, or GLB BIN chunk). */
    private static final class Doc {
        final JsonObject root;
        final Path dir;
        final byte[] glbBinChunk;
        final Map<Integer, byte[]> bufferCache = new HashMap<>();

        Doc(JsonObject root, Path dir, byte[] glbBinChunk) {
            this.root = root;
            this.dir = dir;
            this.glbBinChunk = glbBinChunk;
        }

        JsonArray array(String key) {
            JsonElement e = root.get(key);
            // Absent top-level arrays read as empty, so optional sections such as animations or
            // materials need no presence check.
            return e == null ? new JsonArray() : e.getAsJsonArray();
        }

        byte[] buffer(int index) {
            // Each buffer is produced once per load and shared by every accessor and view that
            // refers to it.
            return bufferCache.computeIfAbsent(index, i -> {
                JsonObject bufferJson = array("buffers").get(i).getAsJsonObject();
                if (!bufferJson.has("uri")) {
                    if (glbBinChunk == null) {
                        throw new IllegalStateException("glTF buffer #" + i + " has no uri and this is not a GLB with an embedded BIN chunk");
                    }
                    return glbBinChunk;
                }
                String uri = bufferJson.get("uri").getAsString();
                if (uri.startsWith("data:")) {
                    // Everything after the first comma is base64-decoded; the media type before it
                    // is not inspected.
                    int comma = uri.indexOf(',');
                    return java.util.Base64.getDecoder().decode(uri.substring(comma + 1));
                }
                return SafeFiles.readBytes(SafePath.resolve(dir, URLDecoder.decode(uri, StandardCharsets.UTF_8)), SafeFiles.MAX_MODEL_BYTES);
            });
        }

        byte[] bufferViewBytes(int bufferViewIndex) {
            JsonObject bv = array("bufferViews").get(bufferViewIndex).getAsJsonObject();
            byte[] buf = buffer(bv.get("buffer").getAsInt());
            int offset = bv.has("byteOffset") ? bv.get("byteOffset").getAsInt() : 0;
            int length = bv.get("byteLength").getAsInt();
            // The long sum stops offset + length from wrapping past Integer.MAX_VALUE and slipping
            // through the check.
            if (offset < 0 || length < 0 || offset + (long) length > buf.length) {
                throw new IllegalStateException("glTF bufferView #" + bufferViewIndex + " points outside its buffer - the file is corrupt");
            }
            byte[] out = new byte[length];
            System.arraycopy(buf, offset, out, 0, length);
            return out;
        }
    }

    private static int componentCount(String type) {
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
     * Reads a float (FLOAT = 5126) accessor as a flat {@code float[count *
     * components]} array. Any other {@code componentType} (quantized
     * accessors) is rejected outright.
     */
    private static float[] readFloatAccessor(Doc doc, int accessorIndex) {
        JsonObject acc = doc.array("accessors").get(accessorIndex).getAsJsonObject();
        int componentType = acc.get("componentType").getAsInt();
        if (componentType != 5126) {
            throw new IllegalStateException("glTF accessor #" + accessorIndex + " uses componentType " + componentType + " (not FLOAT/5126) - quantized position/normal/animation accessors are not supported, re-export without quantization");
        }
        int count = acc.get("count").getAsInt();
        int components = componentCount(acc.get("type").getAsString());
        // The long product keeps count * components from overflowing int before the cap is
        // checked. Under the cap, the float array needs at most 64 MiB.
        if (count < 0 || (long) count * components > MAX_ACCESSOR_VALUES) {
            throw new IllegalStateException("glTF accessor #" + accessorIndex + " claims " + count + " elements - the file is corrupt or far too big");
        }
        if (!acc.has("bufferView")) {
            // An accessor without a bufferView holds all-zero data.
            return new float[count * components];
        }
        int bufferViewIndex = acc.get("bufferView").getAsInt();
        JsonObject bv = doc.array("bufferViews").get(bufferViewIndex).getAsJsonObject();
        byte[] buf = doc.buffer(bv.get("buffer").getAsInt());
        int bvOffset = bv.has("byteOffset") ? bv.get("byteOffset").getAsInt() : 0;
        int accOffset = acc.has("byteOffset") ? acc.get("byteOffset").getAsInt() : 0;
        // Without byteStride, elements are tightly packed, so a VEC3 of floats sits 12 bytes
        // apart. Interleaved views give a larger stride.
        int stride = bv.has("byteStride") ? bv.get("byteStride").getAsInt() : components * 4;
        // The bounds are checked in long arithmetic. Once the check passes, every int offset
        // computed in the loop stays within buf.
        requireInBuffer(accessorIndex, buf, (long) bvOffset + accOffset, count, stride, components * 4L);

        float[] out = new float[count * components];
        java.nio.ByteBuffer buffer = java.nio.ByteBuffer.wrap(buf).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        int base = bvOffset + accOffset;
        for (int i = 0; i < count; i++) {
            int elementOffset = base + i * stride;
            for (int c = 0; c < components; c++) {
                out[i * components + c] = buffer.getFloat(elementOffset + c * 4);
            }
        }
        return out;
    }

    /** Reads an index accessor's element values (handles UNSIGNED_BYTE/SHORT/INT indices). */
    private static int[] readIndexAccessor(Doc doc, int accessorIndex) {
        JsonObject acc = doc.array("accessors").get(accessorIndex).getAsJsonObject();
        int componentType = acc.get("componentType").getAsInt();
        int count = acc.get("count").getAsInt();
        if (count < 0 || count > MAX_ACCESSOR_VALUES) {
            throw new IllegalStateException("glTF index accessor #" + accessorIndex + " claims " + count + " indices - the file is corrupt or far too big");
        }
        int bufferViewIndex = acc.get("bufferView").getAsInt();
        JsonObject bv = doc.array("bufferViews").get(bufferViewIndex).getAsJsonObject();
        byte[] buf = doc.buffer(bv.get("buffer").getAsInt());
        int bvOffset = bv.has("byteOffset") ? bv.get("byteOffset").getAsInt() : 0;
        int accOffset = acc.has("byteOffset") ? acc.get("byteOffset").getAsInt() : 0;
        int base = bvOffset + accOffset;
        // Unknown component types take size 4 here and are only rejected inside the loop. An empty
        // index accessor of any type therefore returns an empty array.
        int size = switch (componentType) {
            case 5121 -> 1; // UNSIGNED_BYTE
            case 5123 -> 2; // UNSIGNED_SHORT
            default -> 4;   // UNSIGNED_INT
        };
        // Indices are read tightly packed: the stride equals the element size, and any byteStride
        // on the view is not consulted.
        requireInBuffer(accessorIndex, buf, base, count, size, size);

        int[] out = new int[count];
        java.nio.ByteBuffer buffer = java.nio.ByteBuffer.wrap(buf).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < count; i++) {
            out[i] = switch (componentType) {
                // Masking turns Java's signed byte and short into the unsigned glTF value; byte
                // 0xFF becomes 255, not -1.
                case 5121 -> buffer.get(base + i) & 0xFF;
                case 5123 -> buffer.getShort(base + i * 2) & 0xFFFF;
                // UNSIGNED_INT values above Integer.MAX_VALUE come back negative, and
                // readPrimitive's index range check rejects them.
                case 5125 -> buffer.getInt(base + i * 4);
                default -> throw new IllegalStateException("glTF index accessor #" + accessorIndex + " uses unsupported componentType " + componentType);
            };
        }
        return out;
    }

    private static void requireInBuffer(int accessorIndex, byte[] buf, long start, int count, long stride, long elementBytes) {
        // An empty accessor reads nothing, so its offset and stride are not checked.
        if (count == 0) {
            return;
        }
        if (start < 0 || stride <= 0) {
            throw new IllegalStateException("glTF accessor #" + accessorIndex + " has a bad offset or stride - the file is corrupt");
        }
        // The last element starts at (count - 1) * stride and needs only elementBytes, not a full
        // stride. Example: start 8, count 4, stride 32 and 12-byte elements end at 8 + 96 + 12 =
        // 116.
        long end = start + (count - 1) * stride + elementBytes;
        if (end > buf.length) {
            throw new IllegalStateException("glTF accessor #" + accessorIndex + " reads past the end of its data - the file is corrupt");
        }
    }

    /**
     * Per-glTF-node bookkeeping shared between geometry building and
     * animation mapping: which {@link ModelPart} names this node contributed,
     * its local-space TRS (what the node defines directly), its parent's
     * accumulated world transform, and its own rest-pose world transform.
     */
    private static final class NodeInfo {
        List<String> partNames = new ArrayList<>();
        Vector3f localTranslation;
        Quaternionf localRotation;
        Vector3f localScale;
        Matrix4f parentWorld;
        Matrix4f restWorld;
    }

    private static Result build(Doc doc, AxisConvention convention, String textureKeyPrefix) {
        JsonArray nodesArray = doc.array("nodes");
        JsonArray scenesArray = doc.array("scenes");
        int sceneIndex = doc.root.has("scene") ? doc.root.get("scene").getAsInt() : 0;
        // Without a scenes array every node index is a root. Otherwise the scene named by 'scene'
        // supplies the roots, with scene 0 as the default.
        JsonArray rootIndices = scenesArray.isEmpty()
                ? allNodeIndices(nodesArray)
                : scenesArray.get(sceneIndex).getAsJsonObject().get("nodes").getAsJsonArray();

        List<ModelPart> parts = new ArrayList<>();
        // Insertion order follows the walk. A node walked again has its entry replaced by the
        // later visit.
        Map<Integer, NodeInfo> infoByNode = new LinkedHashMap<>();
        Map<String, Identifier> textureCache = new HashMap<>();

        // This must run before the walk. walkNode recurses through children with no visited set,
        // so a cycle would recurse without end.
        requireAcyclic(nodesArray);
        for (JsonElement rootIndexElement : rootIndices) {
            walkNode(doc, nodesArray, rootIndexElement.getAsInt(), null, new Matrix4f(), convention, textureKeyPrefix, parts, infoByNode, textureCache);
        }

        MeshModel model = new MeshModel(parts);
        Map<String, KeyframeAnimation> animations = buildAnimations(doc, infoByNode, convention);
        return new Result(model, animations);
    }

    /** Rejects a node hierarchy in which a node is (indirectly) its own child. */
    private static void requireAcyclic(JsonArray nodesArray) {
        int n = nodesArray.size();
        byte[] state = new byte[n]; // 0 = unvisited, 1 = on the current path, 2 = finished
        int[] childCursor = new int[n];
        // An explicit stack with a per-node child cursor keeps very deep hierarchies off the Java
        // call stack.
        ArrayDeque<Integer> stack = new ArrayDeque<>();
        for (int start = 0; start < n; start++) {
            if (state[start] != 0) {
                continue;
            }
            state[start] = 1;
            stack.push(start);
            while (!stack.isEmpty()) {
                int current = stack.peek();
                JsonObject node = nodesArray.get(current).getAsJsonObject();
                JsonArray children = node.has("children") ? node.get("children").getAsJsonArray() : null;
                if (children != null && childCursor[current] < children.size()) {
                    int child = children.get(childCursor[current]++).getAsInt();
                    // Out-of-range child indices are skipped here, because this pass only looks
                    // for cycles.
                    if (child < 0 || child >= n) {
                        continue;
                    }
                    // A child still on the current path closes a loop. A finished child (state 2)
                    // is shared by two parents; that is not a cycle, and it is not descended into
                    // again.
                    if (state[child] == 1) {
                        throw new IllegalStateException("glTF node #" + child + " is its own ancestor - the node hierarchy is corrupt");
                    }
                    if (state[child] == 0) {
                        state[child] = 1;
                        stack.push(child);
                    }
                } else {
                    state[current] = 2;
                    stack.pop();
                }
            }
        }
    }

    private static JsonArray allNodeIndices(JsonArray nodesArray) {
        JsonArray out = new JsonArray();
        for (int i = 0; i < nodesArray.size(); i++) {
            out.add(i);
        }
        return out;
    }

    /**
     * Walks one node subtree, baking each node's world matrix into its
     * primitives' vertex data and parenting each emitted {@link ModelPart}
     * to the first part of its parent node.
     */
    private static void walkNode(Doc doc, JsonArray nodesArray, int nodeIndex, String parentPartName, Matrix4f parentWorld, AxisConvention convention, String textureKeyPrefix, List<ModelPart> parts, Map<Integer, NodeInfo> infoByNode, Map<String, Identifier> textureCache) {
        JsonObject node = nodesArray.get(nodeIndex).getAsJsonObject();
        String nodeName = node.has("name") ? node.get("name").getAsString() : "node" + nodeIndex;

        // glTF nodes define either a combined "matrix" or individual
        // translation/rotation/scale; an absent field means identity for
        // that component.
        Vector3f translation = new Vector3f(0, 0, 0);
        Quaternionf rotation = new Quaternionf();
        Vector3f scale = new Vector3f(1, 1, 1);
        if (node.has("matrix")) {
            JsonArray m = node.get("matrix").getAsJsonArray();
            // glTF matrices are column-major and Matrix4f is column-major too, so this is a straight copy.
            float[] mf = new float[16];
            for (int i = 0; i < 16; i++) {
                mf[i] = m.get(i).getAsFloat();
            }
            Matrix4f local = new Matrix4f().set(mf);
            // The matrix is split into TRS so both node forms rebuild one local matrix below, and
            // the animation pass gets separate components. getUnnormalizedRotation tolerates a
            // matrix that also carries scale.
            local.getTranslation(translation);
            local.getUnnormalizedRotation(rotation);
            local.getScale(scale);
        } else {
            if (node.has("translation")) {
                JsonArray t = node.get("translation").getAsJsonArray();
                translation.set(t.get(0).getAsFloat(), t.get(1).getAsFloat(), t.get(2).getAsFloat());
            }
            if (node.has("rotation")) {
                JsonArray r = node.get("rotation").getAsJsonArray(); // [x, y, z, w]
                rotation.set(r.get(0).getAsFloat(), r.get(1).getAsFloat(), r.get(2).getAsFloat(), r.get(3).getAsFloat());
            }
            if (node.has("scale")) {
                JsonArray s = node.get("scale").getAsJsonArray();
                scale.set(s.get(0).getAsFloat(), s.get(1).getAsFloat(), s.get(2).getAsFloat());
            }
        }

        // The vertex data uses the full world matrix, translation included;
        // the local TRS is kept as well for the animation pass.
        Matrix4f localMatrix = new Matrix4f().translationRotateScale(translation, rotation, scale);
        // In parent * local, the node's own transform applies first, then each ancestor's, working
        // outward.
        Matrix4f worldMatrix = new Matrix4f(parentWorld).mul(localMatrix);

        NodeInfo info = new NodeInfo();
        info.localTranslation = translation;
        info.localRotation = rotation;
        info.localScale = scale;
        // These are copies, so the stored matrices stay independent of the instances passed on to
        // children.
        info.parentWorld = new Matrix4f(parentWorld);
        info.restWorld = new Matrix4f(worldMatrix);
        infoByNode.put(nodeIndex, info);

        // The pivot is the node's origin in world space. It goes through the same conversion as
        // the vertex positions, so both share one space.
        Vector3f worldPivot = worldMatrix.getTranslation(new Vector3f());
        float[] pivot = { worldPivot.x, worldPivot.y, worldPivot.z };
        convention.convert(pivot, 0);

        String meshPartNameForChildren;
        if (node.has("mesh")) {
            int meshIndex = node.get("mesh").getAsInt();
            JsonObject mesh = doc.array("meshes").get(meshIndex).getAsJsonObject();
            JsonArray primitives = mesh.get("primitives").getAsJsonArray();
            if (primitives.size() == 0) {
                // A mesh with an empty primitive list still yields one empty part, so children
                // have a parent to attach to.
                parts.add(new ModelPart(nodeName, MeshData.EMPTY, null, pivot[0], pivot[1], pivot[2], parentPartName));
                info.partNames.add(nodeName);
                meshPartNameForChildren = nodeName;
            } else {
                for (int p = 0; p < primitives.size(); p++) {
                    // A single primitive keeps the node name; several get 1-based suffixes. A node
                    // 'Arm' with two primitives yields 'Arm#1' and 'Arm#2'.
                    String partName = primitives.size() == 1 ? nodeName : (nodeName + "#" + (p + 1));
                    JsonObject primitive = primitives.get(p).getAsJsonObject();
                    MeshData meshData = readPrimitive(doc, primitive, worldMatrix, convention);
                    Identifier texture = resolveTexture(doc, primitive, partName, textureKeyPrefix, textureCache);
                    parts.add(new ModelPart(partName, meshData, texture, pivot[0], pivot[1], pivot[2], parentPartName));
                    info.partNames.add(partName);
                }
                // Children of a multi-primitive node attach to its first part.
                meshPartNameForChildren = info.partNames.get(0);
            }
        } else {
            // Purely structural node (e.g. an exported armature/empty wrapper): still materialised as a part so children have something to attach to.
            parts.add(new ModelPart(nodeName, MeshData.EMPTY, null, pivot[0], pivot[1], pivot[2], parentPartName));
            info.partNames.add(nodeName);
            meshPartNameForChildren = nodeName;
        }

        if (node.has("children")) {
            for (JsonElement childElement : node.get("children").getAsJsonArray()) {
                walkNode(doc, nodesArray, childElement.getAsInt(), meshPartNameForChildren, worldMatrix, convention, textureKeyPrefix, parts, infoByNode, textureCache);
            }
        }
    }

    /**
     * Reads one triangle-mode primitive into baked {@link MeshData}. Builds
     * one separate vertex per <em>index entry</em>, not per unique vertex:
     * without a usable {@code NORMAL} accessor, each triangle's computed
     * face normal is baked into all three of its corners (flat shading).
     */
    private static MeshData readPrimitive(Doc doc, JsonObject primitive, Matrix4f worldMatrix, AxisConvention convention) {
        // An absent mode is the glTF default of triangles; only an explicit mode other than 4 is
        // rejected.
        if (primitive.has("mode") && primitive.get("mode").getAsInt() != 4 /* TRIANGLES */) {
            throw new IllegalStateException("glTF primitive uses mode " + primitive.get("mode").getAsInt()
                    + " - only triangles can be drawn. In Blender, triangulate the mesh (Ctrl+T in edit mode, "
                    + "or tick 'Triangulate Mesh' in the glTF export options) and export again");
        }
        JsonObject attributes = primitive.get("attributes").getAsJsonObject();
        if (!attributes.has("POSITION")) {
            throw new IllegalStateException("glTF primitive has no POSITION attribute - the mesh has no vertices at all");
        }
        float[] positions = readFloatAccessor(doc, attributes.get("POSITION").getAsInt());
        // Integer division drops a trailing partial vector.
        int vertexCount = positions.length / 3;

        float[] normals = attributes.has("NORMAL") ? readFloatAccessor(doc, attributes.get("NORMAL").getAsInt()) : null;
        if (normals != null && normals.length < vertexCount * 3) {
            normals = null; // fewer normals than vertices — treat as absent, recompute below.
        }
        float[] uvs = attributes.has("TEXCOORD_0") ? readFloatAccessor(doc, attributes.get("TEXCOORD_0").getAsInt()) : null;
        // Too few texture coordinates are discarded entirely, and every vertex then samples the
        // texture centre.
        if (uvs != null && uvs.length < vertexCount * 2) {
            uvs = null;
        }

        int[] indices;
        if (primitive.has("indices")) {
            indices = readIndexAccessor(doc, primitive.get("indices").getAsInt());
        } else {
            // Non-indexed primitives draw each run of three vertices as a triangle, so their
            // vertex count must also be a multiple of 3.
            indices = new int[vertexCount];
            for (int i = 0; i < vertexCount; i++) {
                indices[i] = i;
            }
        }
        if (indices.length % 3 != 0) {
            throw new IllegalStateException("glTF primitive index count " + indices.length + " is not a multiple of 3");
        }
        // Every index is range-checked up front. The baking loop then cannot read past positions,
        // normals or uvs, all of which cover vertexCount.
        for (int index : indices) {
            if (index < 0 || index >= vertexCount) {
                throw new IllegalStateException("glTF primitive references vertex #" + index + " but the mesh only has " + vertexCount + " - the file is corrupt");
            }
        }

        // Author-intended normals rotate with the node: inverse-transpose for
        // correct behaviour under rotation/scale.
        Matrix4f normalMatrix = new Matrix4f(worldMatrix).invert().transpose();

        int triangleCount = indices.length / 3;
        // Each triangle takes 24 floats: three corners of 8 floats (position xyz, normal xyz, u,
        // v). Two triangles need 48.
        float[] out = new float[triangleCount * MeshData.FLOATS_PER_TRIANGLE];
        int cursor = 0;

        Vector3f[] corner = { new Vector3f(), new Vector3f(), new Vector3f() };
        Vector3f normal = new Vector3f();
        Vector3f faceNormal = new Vector3f();
        Vector3f edgeA = new Vector3f();
        Vector3f edgeB = new Vector3f();

        for (int tri = 0; tri < triangleCount; tri++) {
            // Corner positions, baked into world space.
            for (int c = 0; c < 3; c++) {
                int v = indices[tri * 3 + c];
                corner[c].set(positions[v * 3], positions[v * 3 + 1], positions[v * 3 + 2]);
                worldMatrix.transformPosition(corner[c]);
            }

            if (normals == null) {
                // No author normals: computed face normal, constant for all three corners below (flat shading).
                edgeA.set(corner[1]).sub(corner[0]);
                edgeB.set(corner[2]).sub(corner[0]);
                // The corner order 0, 1, 2 decides which side the normal faces; reversing the
                // winding flips it.
                edgeA.cross(edgeB, faceNormal);
                // Normalising a zero-area triangle's normal would produce NaNs, so it points
                // straight up instead. A squared length under 1e-12 means a length under 1e-6.
                if (faceNormal.lengthSquared() < 1.0e-12f) {
                    faceNormal.set(0, 1, 0);
                } else {
                    faceNormal.normalize();
                }
            }

            for (int c = 0; c < 3; c++) {
                int v = indices[tri * 3 + c];
                float nx;
                float ny;
                float nz;
                if (normals != null) {
                    normal.set(normals[v * 3], normals[v * 3 + 1], normals[v * 3 + 2]);
                    // transformDirection ignores translation, and normalising afterwards undoes
                    // any length change from scale.
                    normalMatrix.transformDirection(normal).normalize();
                    nx = normal.x;
                    ny = normal.y;
                    nz = normal.z;
                } else {
                    nx = faceNormal.x;
                    ny = faceNormal.y;
                    nz = faceNormal.z;
                }
                float texU = uvs != null ? uvs[v * 2] : 0.5f;
                float texV = uvs != null ? uvs[v * 2 + 1] : 0.5f;

                float[] vertex = { corner[c].x, corner[c].y, corner[c].z, nx, ny, nz, texU, texV };
                // Axis conversion runs after the world bake, so node matrices act in glTF axes.
                // Offset 0 converts the position and offset 3 the normal; the UVs are left alone.
                convention.convert(vertex, 0);
                convention.convert(vertex, 3);
                System.arraycopy(vertex, 0, out, cursor, MeshData.FLOATS_PER_VERTEX);
                cursor += MeshData.FLOATS_PER_VERTEX;
            }
        }
        return new MeshData(out, triangleCount);
    }

    /**
     * The texture this primitive's part draws with: the glTF material's
     * {@code baseColorTexture}, decoded and registered as a dynamic texture,
     * or, when the material has no base colour texture, a tiny texture
     * filled with its {@code baseColorFactor}.
     */
    private static Identifier resolveTexture(Doc doc, JsonObject primitive, String partName, String textureKeyPrefix, Map<String, Identifier> textureCache) {
        JsonObject material = primitive.has("material") ? doc.array("materials").get(primitive.get("material").getAsInt()).getAsJsonObject() : null;
        JsonObject pbr = material != null && material.has("pbrMetallicRoughness") ? material.get("pbrMetallicRoughness").getAsJsonObject() : null;
        if (pbr == null || !pbr.has("baseColorTexture")) {
            // A purely-flat material (baseColorFactor, no image): bake the
            // factor into a tiny texture so the part keeps its colour.
            int argb = baseColorArgb(pbr);
            // Materials with equal colours share one texture; opaque white gives the key suffix
            // 'flatffffffff'.
            String flatKey = textureKeyPrefix + "/flat" + Integer.toHexString(argb);
            // partName only labels the texture for the first part that creates it. Later parts
            // reuse the cached id.
            return textureCache.computeIfAbsent(flatKey, key -> registerSolidColour(argb, key, partName));
        }
        int textureIndex = pbr.get("baseColorTexture").getAsJsonObject().get("index").getAsInt();
        JsonObject texture = doc.array("textures").get(textureIndex).getAsJsonObject();
        int imageIndex = texture.get("source").getAsInt();
        // The cache key is per *image* (not material or texture), so two
        // textures pointing at the same image still decode/register it once.
        String cacheKey = textureKeyPrefix + "/image" + imageIndex;
        return textureCache.computeIfAbsent(cacheKey, key -> registerImage(doc, imageIndex, key, partName));
    }

    /** The material's {@code baseColorFactor} as 0xAARRGGBB (opaque white when absent). */
    private static int baseColorArgb(JsonObject pbr) {
        if (pbr == null || !pbr.has("baseColorFactor")) {
            return 0xFFFFFFFF;
        }
        JsonArray factor = pbr.get("baseColorFactor").getAsJsonArray();
        int r = colourChannel(factor, 0);
        int g = colourChannel(factor, 1);
        int b = colourChannel(factor, 2);
        // A three-component factor counts as fully opaque. Alpha is linear coverage, not light,
        // so it takes no sRGB curve: 0.5 gives 128.
        int a = factor.size() > 3 ? (int) Math.round(Math.max(0.0, Math.min(1.0, factor.get(3).getAsDouble())) * 255.0) : 255;
        return (a << 24) | (r << 16) | (g << 8) | b;
    }

    /** One sRGB channel of a linear {@code baseColorFactor}, ready to bake as-is into an sRGB texture. */
    private static int colourChannel(JsonArray factor, int index) {
        if (index >= factor.size()) {
            return 255;
        }
        // The value is clamped first so the power below never sees a negative base.
        double linear = Math.max(0.0, Math.min(1.0, factor.get(index).getAsDouble()));
        // The factor is linear light; encode it as the sRGB byte a real
        // base-colour texture would have held.
        double srgb = linear <= 0.0031308 ? linear * 12.92 : 1.055 * Math.pow(linear, 1.0 / 2.4) - 0.055;
        return (int) Math.round(Math.max(0.0, Math.min(1.0, srgb)) * 255.0);
    }

    /** Registers a tiny single-colour texture for a flat-factor material. */
    private static Identifier registerSolidColour(int argb, String cacheKey, String partName) {
        NativeImage image = new NativeImage(2, 2, false);
        image.fillRect(0, 0, 2, 2, argb);
        // The path is the hex hash of the cache key, so it holds only lowercase hex whatever
        // characters the prefix contains. The prefix keeps keys from different models apart.
        Identifier id = Identifier.fromNamespaceAndPath("abdiksmod", "custom_mesh/" + Integer.toHexString(cacheKey.hashCode()));
        DynamicTexture texture = new DynamicTexture(() -> "abdiksmod glTF flat colour: " + partName, image);
        Minecraft.getInstance().getTextureManager().register(id, texture);
        return id;
    }

    /** Decodes one glTF image (bufferView-embedded or external/data: URI) and registers it as a dynamic texture. */
    private static Identifier registerImage(Doc doc, int imageIndex, String cacheKey, String partName) {
        JsonObject image = doc.array("images").get(imageIndex).getAsJsonObject();
        byte[] bytes;
        if (image.has("bufferView")) {
            bytes = doc.bufferViewBytes(image.get("bufferView").getAsInt());
        } else if (image.has("uri")) {
            String uri = image.get("uri").getAsString();
            if (uri.startsWith("data:")) {
                int comma = uri.indexOf(',');
                bytes = java.util.Base64.getDecoder().decode(uri.substring(comma + 1));
            } else {
                bytes = SafeFiles.readBytes(SafePath.resolve(doc.dir, URLDecoder.decode(uri, StandardCharsets.UTF_8)), SafeFiles.MAX_IMAGE_BYTES);
            }
        } else {
            throw new IllegalStateException("glTF image #" + imageIndex + " has neither bufferView nor uri");
        }
        NativeImage nativeImage = SafeImage.decode(bytes, "glTF part '" + partName + "' texture");
        Identifier id = Identifier.fromNamespaceAndPath("abdiksmod", "custom_mesh/" + Integer.toHexString(cacheKey.hashCode()));
        DynamicTexture texture = new DynamicTexture(() -> "abdiksmod glTF texture: " + partName, nativeImage);
        Minecraft.getInstance().getTextureManager().register(id, texture);
        return id;
    }

    /**
     * Turns every supported {@code channels[]} entry (translation/rotation/
     * scale, converted to the model's own space via {@code convention}) into
     * one {@link KeyframeAnimation} per glTF animation.
     */
    private static Map<String, KeyframeAnimation> buildAnimations(Doc doc, Map<Integer, NodeInfo> infoByNode, AxisConvention convention) {
        Map<String, KeyframeAnimation> result = new LinkedHashMap<>();
        JsonArray animationsArray = doc.array("animations");
        for (int animIndex = 0; animIndex < animationsArray.size(); animIndex++) {
            JsonObject animation = animationsArray.get(animIndex).getAsJsonObject();
            String animName = animation.has("name") ? animation.get("name").getAsString() : "animation" + animIndex;
            JsonArray samplers = animation.get("samplers").getAsJsonArray();
            JsonArray channels = animation.get("channels").getAsJsonArray();

            // Duration is the largest input time over every channel of this animation, including
            // channels skipped below. All parts therefore share one time base.
            float maxTimeSeconds = 0.0f;
            for (JsonElement channelElement : channels) {
                JsonObject channel = channelElement.getAsJsonObject();
                int samplerIndex = channel.get("sampler").getAsInt();
                JsonObject sampler = samplers.get(samplerIndex).getAsJsonObject();
                float[] times = readFloatAccessor(doc, sampler.get("input").getAsInt());
                for (float t : times) {
                    maxTimeSeconds = Math.max(maxTimeSeconds, t);
                }
            }
            // An animation with no channels, or whose times are all zero or negative, produces no
            // entry.
            if (maxTimeSeconds <= 0.0f) {
                continue; // zero-duration animation - skipped.
            }

            Map<String, ChannelSet> perPart = new LinkedHashMap<>();
            for (JsonElement channelElement : channels) {
                JsonObject channel = channelElement.getAsJsonObject();
                JsonObject target = channel.get("target").getAsJsonObject();
                if (!target.has("node")) {
                    continue; // channel without a target node - nothing to animate.
                }
                int nodeIndex = target.get("node").getAsInt();
                String path = target.get("path").getAsString();
                NodeInfo info = infoByNode.get(nodeIndex);
                // Nodes outside the walked scene have no NodeInfo, so their channels are dropped.
                if (info == null || info.partNames.isEmpty()) {
                    continue;
                }
                // Only node TRS paths are mapped. Any other path, such as morph weights, is
                // skipped.
                if (!(path.equals("translation") || path.equals("rotation") || path.equals("scale"))) {
                    continue;
                }

                int samplerIndex = channel.get("sampler").getAsInt();
                JsonObject sampler = samplers.get(samplerIndex).getAsJsonObject();
                float[] times = readFloatAccessor(doc, sampler.get("input").getAsInt());
                float[] values = readFloatAccessor(doc, sampler.get("output").getAsInt());
                int valuesPerKey = path.equals("rotation") ? 4 : 3;
                // A cubic spline holds an in-tangent, the value and an out-tangent for each key.
                boolean cubic = sampler.has("interpolation") && sampler.get("interpolation").getAsString().equals("CUBICSPLINE");
                // The long product keeps the check from overflowing int. Rotation needs four
                // output values per key; translation and scale need three.
                if (values.length < (long) times.length * valuesPerKey * (cubic ? 3 : 1)) {
                    throw new IllegalStateException("glTF animation '" + animName + "' has fewer output values than keyframe times - the file is corrupt");
                }
                if (cubic) {
                    // Only the values are kept; the keys are then blended linearly like the others.
                    float[] keyValues = new float[times.length * valuesPerKey];
                    for (int k = 0; k < times.length; k++) {
                        System.arraycopy(values, (k * 3 + 1) * valuesPerKey, keyValues, k * valuesPerKey, valuesPerKey);
                    }
                    values = keyValues;
                }

                for (String partName : info.partNames) {
                    // Every part of a multi-primitive node receives the same sample list. A later
                    // channel with the same path on the same node replaces the earlier one.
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
            for (Map.Entry<String, ChannelSet> entry : perPart.entrySet()) {
                tracks.put(entry.getKey(), entry.getValue().merge());
            }
            if (!tracks.isEmpty()) {
                // The duration is at least 1 ms, so a tiny positive duration never becomes zero.
                // Example: 2.5 s gives 2500.
                long durationMillis = Math.max(1, Math.round(maxTimeSeconds * 1000.0));
                // Animations sharing a name overwrite each other; the last one wins.
                result.put(animName, new KeyframeAnimation(durationMillis, tracks));
            }
        }
        return result;
    }

    private static final class ChannelSet {
        List<Sample> translation;
        List<Sample> rotation;
        List<Sample> scale;

        /**
         * Merges translation/rotation/scale channels onto one time axis. The
         * channels may be sampled at different times, so each channel is
         * interpolated at every keyframe time; a channel that is absent
         * entirely contributes its default value.
         */
        List<KeyframeAnimation.Keyframe> merge() {
            // The TreeSet sorts the union of key times and drops exact duplicates, so channels
            // keyed at the same time yield one keyframe.
            TreeSet<Float> allTimes = new TreeSet<>();
            if (translation != null) {
                for (Sample s : translation) {
                    allTimes.add(s.t);
                }
            }
            if (rotation != null) {
                for (Sample s : rotation) {
                    allTimes.add(s.t);
                }
            }
            if (scale != null) {
                for (Sample s : scale) {
                    allTimes.add(s.t);
                }
            }

            List<KeyframeAnimation.Keyframe> out = new ArrayList<>();
            // Each curve is sampled at every time in the union, including times keyed only by
            // another channel.
            for (float t : allTimes) {
                Sample off = sampleAt(translation, t, 0, 0, 0);
                Sample rot = sampleAt(rotation, t, 0, 0, 0);
                // The defaults form the identity delta: no offset, no rotation, scale 1.
                Sample scl = sampleAt(scale, t, 1, 1, 1);
                // The rotation array holds the unwrapped Euler degrees from sampleRotation, so
                // linear blending between keys can pass beyond ±180°.
                out.add(new KeyframeAnimation.Keyframe(t, new float[]{off.x, off.y, off.z}, new float[]{rot.x, rot.y, rot.z}, new float[]{scl.x, scl.y, scl.z}));
            }
            return out;
        }

        /** Linearly interpolated value of one curve at time {@code t}, {@code (defX,defY,defZ)} if the curve is absent entirely. */
        private static Sample sampleAt(List<Sample> curve, float t, float defX, float defY, float defZ) {
            if (curve == null || curve.isEmpty()) {
                return new Sample(t, defX, defY, defZ);
            }
            // a ends as the last sample at or before t, and b as the first at or after it. Before
            // the first sample both are the first sample, and after the last both are the last, so
            // values hold at the ends rather than extrapolate.
            Sample a = curve.get(0);
            Sample b = curve.get(curve.size() - 1);
            for (Sample s : curve) {
                if (s.t <= t) {
                    a = s;
                }
                if (s.t >= t) {
                    b = s;
                    break;
                }
            }
            float span = b.t - a.t;
            // An exact hit or a clamped end has zero span and takes a's value without dividing by
            // zero. Example: samples at 0.2 (x = 1) and 0.6 (x = 3) with t = 0.3 give localT 0.25
            // and x = 1.5.
            float localT = span <= 0 ? 0 : (t - a.t) / span;
            return new Sample(t, a.x + (b.x - a.x) * localT, a.y + (b.y - a.y) * localT, a.z + (b.z - a.z) * localT);
        }
    }

    private record Sample(float t, float x, float y, float z) {}

    /**
     * glTF node animation values are absolute local-space overrides; the
     * emitted samples are deltas from the rest pose. For translation, the
     * world pivot at each value is compared with the node's rest world pivot
     * and the XYZ delta is converted through {@code convention}.
     */
    private static List<Sample> sampleTranslation(float[] times, float[] values, NodeInfo info, AxisConvention convention, float maxTimeSeconds) {
        List<Sample> out = new ArrayList<>(times.length);
        Vector3f worldRest = info.restWorld.getTranslation(new Vector3f());
        for (int i = 0; i < times.length; i++) {
            Vector3f valueLocal = new Vector3f(values[i * 3], values[i * 3 + 1], values[i * 3 + 2]);
            Vector3f worldAtT = new Matrix4f(info.parentWorld).transformPosition(valueLocal);
            // Only the parent's world transform applies to the value, because a node's translation
            // is expressed in its parent's space. Example: a rest pivot at (0, 1, 0) and an
            // animated pivot at (0, 1.5, 0) give (0, 0.5, 0) before axis conversion.
            float[] delta = { worldAtT.x - worldRest.x, worldAtT.y - worldRest.y, worldAtT.z - worldRest.z };
            convention.convert(delta, 0);
            // Times are normalised to 0..1 against the whole animation's length, not this
            // channel's. A key at 1.25 s of a 2.5 s animation becomes 0.5.
            out.add(new Sample(times[i] / maxTimeSeconds, delta[0], delta[1], delta[2]));
        }
        return out;
    }

    /**
     * For rotation, the animated local quaternion {@code q} produces world
     * rotation {@code R_parent * q}. The emitted delta is
     * {@code R_parent * q * inverse(R_parent * q_rest)}, decomposed into
     * XYZ Euler degrees and converted through {@code convention}.
     */
    private static List<Sample> sampleRotation(float[] times, float[] values, NodeInfo info, AxisConvention convention, float maxTimeSeconds) {
        List<Sample> out = new ArrayList<>(times.length);
        // The parent's rotation is taken unnormalised from a world matrix that may carry scale.
        // Parent translation and scale do not enter the rotation delta.
        Quaternionf parentRot = info.parentWorld.getUnnormalizedRotation(new Quaternionf());
        Quaternionf worldRest = new Quaternionf(parentRot).mul(info.localRotation);
        Quaternionf worldRestInv = new Quaternionf(worldRest).invert();

        // Continuous (unwrapped) rotation per axis: a component that passes
        // ±180° keeps accumulating past it (179→180→181°) rather than jumping
        // to the far side (179→-180→-179°).
        float continuousX = 0, continuousY = 0, continuousZ = 0;
        for (int i = 0; i < times.length; i++) {
            Quaternionf valueLocal = new Quaternionf(values[i * 4], values[i * 4 + 1], values[i * 4 + 2], values[i * 4 + 3]);
            Quaternionf worldAtT = new Quaternionf(parentRot).mul(valueLocal);
            // The delta is measured in world space against the rest pose. The three-argument mul
            // writes into a new quaternion and leaves worldAtT unchanged.
            Quaternionf delta = worldAtT.mul(worldRestInv, new Quaternionf());
            Vector3f euler = new Vector3f();
            delta.getEulerAnglesXYZ(euler);
            // getEulerAnglesXYZ returns radians; everything from here on is in degrees.
            float rawX = (float) Math.toDegrees(euler.x);
            float rawY = (float) Math.toDegrees(euler.y);
            float rawZ = (float) Math.toDegrees(euler.z);

            // Every XYZ Euler triple has an equivalent twin
            // (x - 180, 180 - y, z - 180); take whichever of the two is
            // closer in total to the running values.
            float flipX = wrapDegrees(rawX - 180.0f);
            float flipY = wrapDegrees(180.0f - rawY);
            float flipZ = wrapDegrees(rawZ - 180.0f);
            float rawDist = Math.abs(angleDelta(rawX, continuousX)) + Math.abs(angleDelta(rawY, continuousY)) + Math.abs(angleDelta(rawZ, continuousZ));
            float flipDist = Math.abs(angleDelta(flipX, continuousX)) + Math.abs(angleDelta(flipY, continuousY)) + Math.abs(angleDelta(flipZ, continuousZ));
            float chosenX = flipDist < rawDist ? flipX : rawX;
            float chosenY = flipDist < rawDist ? flipY : rawY;
            float chosenZ = flipDist < rawDist ? flipZ : rawZ;
            // Accumulate the shortest delta per axis.
            continuousX += angleDelta(chosenX, continuousX);
            continuousY += angleDelta(chosenY, continuousY);
            continuousZ += angleDelta(chosenZ, continuousZ);

            float[] deg = { continuousX, continuousY, continuousZ };
            convention.convert(deg, 0);
            out.add(new Sample(times[i] / maxTimeSeconds, deg[0], deg[1], deg[2]));
        }
        return out;
    }

    /** Normalise a degree value into (-180, 180]. */
    private static float wrapDegrees(float degrees) {
        // Java's % keeps the sign of the dividend, so d lies in (-360, 360) before the two
        // corrections. Example: 540 gives 180, and -540 gives -180, which is moved to 180, so the
        // interval stays half-open.
        float d = degrees % 360.0f;
        if (d > 180.0f) {
            d -= 360.0f;
        }
        if (d <= -180.0f) {
            d += 360.0f;
        }
        return d;
    }

    /** Signed shortest-arc difference {@code to - from}, in (-180, 180]. */
    private static float angleDelta(float to, float from) {
        return wrapDegrees(to - from);
    }

    /**
     * Scale samples are stored relative to the node's own rest
     * {@code localScale}: each value is divided by it (a zero rest component
     * yields 1).
     */
    private static List<Sample> sampleScale(float[] times, float[] values, NodeInfo info, float maxTimeSeconds) {
        List<Sample> out = new ArrayList<>(times.length);
        for (int i = 0; i < times.length; i++) {
            // Values are ratios to the rest scale: rest 2 and animated 3 give 1.5. A zero rest
            // component always yields 1, whatever the animated value, so no division by zero
            // occurs.
            float rx = info.localScale.x == 0 ? 1.0f : (values[i * 3] / info.localScale.x);
            float ry = info.localScale.y == 0 ? 1.0f : (values[i * 3 + 1] / info.localScale.y);
            float rz = info.localScale.z == 0 ? 1.0f : (values[i * 3 + 2] / info.localScale.z);
            out.add(new Sample(times[i] / maxTimeSeconds, rx, ry, rz));
        }
        return out;
    }
}
