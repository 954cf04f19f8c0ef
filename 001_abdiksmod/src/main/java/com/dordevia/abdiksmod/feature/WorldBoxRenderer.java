/*
 * Collects translucent axis-aligned boxes during a frame and draws them as coloured quads with the
 * debug-quads pipeline. Callers queue boxes with drawBox. flush then splits the queue into
 * depth-tested and through-walls lists and hands each list to draw. draw builds camera-relative
 * vertices, copies them into a GPU ring buffer that only grows, and issues one indexed draw per
 * list. The queue, the byte allocator and the ring buffer are static and shared by every caller
 * without locks, and close frees the allocator and the buffer.
 */
package com.dordevia.abdiksmod.feature;

import com.mojang.blaze3d.IndexType;
import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.systems.RenderPass;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.GpuTextureView;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.OptionalDouble;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MappableRingBuffer;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector4f;
import org.lwjgl.system.MemoryUtil;

/**
 * Filled, translucent, axis-aligned boxes in the world (markers, plates, zone outlines).
 *
 * <p>Boxes are queued with {@link #drawBox} and drawn together by {@link #flush}, which runs after
 * every feature has rendered (LevelRenderHookMixin) and empties the queue. A box that is not
 * depth-tested is drawn without the world's depth, so it shows through walls. The overload with a
 * {@link RenderTarget} draws at once into that target (the glow pass).
 */
public final class WorldBoxRenderer {

    private WorldBoxRenderer() {}

    /** One queued box: world bounds, colour channels 0-1, and whether walls hide it. */
    private record Box(double minX, double minY, double minZ, double maxX, double maxY, double maxZ,
                      float r, float g, float b, float a, boolean depthTested) {}

    /**
     * Boxes waiting for the next flush; filled only by the queueing overloads and cleared by flush
     * even when drawing throws.
     */
    private static final List<Box> queued = new ArrayList<>();

    /** A depth-tested box (hidden behind walls). */
    public static void drawBox(double minX, double minY, double minZ, double maxX, double maxY, double maxZ,
                               float r, float g, float b, float a) {
        drawBox(minX, minY, minZ, maxX, maxY, maxZ, r, g, b, a, true);
    }

    public static void drawBox(double minX, double minY, double minZ, double maxX, double maxY, double maxZ,
                               float r, float g, float b, float a, boolean depthTested) {
        // Only records the box; nothing reaches the GPU until flush, so a box queued after this
        // frame's flush waits for the next one.
        queued.add(new Box(minX, minY, minZ, maxX, maxY, maxZ, r, g, b, a, depthTested));
    }

    /** Draws one box now into {@code target} (against its own depth only when depth-tested). */
    public static void drawBox(double minX, double minY, double minZ, double maxX, double maxY, double maxZ,
                               float r, float g, float b, float a, boolean depthTested, RenderTarget target) {
        // Bypasses the queue: a one-element list goes straight to draw. When the box is not
        // depth-tested the depth view is null, so it ignores even the target's own depth.
        draw(List.of(new Box(minX, minY, minZ, maxX, maxY, maxZ, r, g, b, a, depthTested)),
                target.getColorTextureView(), depthTested ? target.getDepthTextureView() : null);
    }

    /** Draws every queued box into the main target (depth-tested ones against the world's depth), then empties the queue. */
    public static void flush() {
        // An empty queue skips the camera lookup and any render pass.
        if (queued.isEmpty()) return;
        try {
            RenderTarget main = Minecraft.getInstance().gameRenderer.mainRenderTarget();
            List<Box> tested = new ArrayList<>();
            List<Box> throughWalls = new ArrayList<>();
            // Each box lands in exactly one list, so no box is drawn twice.
            for (Box box : queued) (box.depthTested() ? tested : throughWalls).add(box);
            // Two separate calls are needed because the depth attachment is chosen per render
            // pass, not per box. The depth-tested list goes first, and an empty list returns
            // inside draw without doing any work.
            draw(tested, main.getColorTextureView(), main.getDepthTextureView());
            draw(throughWalls, main.getColorTextureView(), null);
        } catch (Throwable t) {
            // Any Throwable, Error included, is printed instead of rethrown, so a failed flush
            // does not abort the rest of the frame.
            System.out.println("[AbdiksMod] World box flush failed: " + t);
        } finally {
            // A bad frame's boxes are dropped, not retried on every later flush.
            queued.clear();
        }
    }

    /** Frees the vertex memory; called when the game renderer closes. */
    public static void close() {
        // ALLOCATOR is final, so it is closed but never replaced. The ring buffer is nulled, so
        // the size check in draw starts over.
        ALLOCATOR.close();
        if (vertexBuffer != null) {
            vertexBuffer.close();
            vertexBuffer = null;
        }
    }

    // --- immediate-draw path ---

    private static final ByteBufferBuilder ALLOCATOR = new ByteBufferBuilder(262144);
    /**
     * White and fully opaque, so the per-vertex colours pass through unchanged.
     */
    private static final Vector4f COLOR_MODULATOR = new Vector4f(1f, 1f, 1f, 1f);
    /**
     * Zero offset, because the positions already have the camera subtracted.
     */
    private static final Vector3f MODEL_OFFSET = new Vector3f();
    /**
     * Created on the first draw and replaced only by a larger one; it is null before that and
     * after close.
     */
    private static MappableRingBuffer vertexBuffer;

    /** A null depth view draws without depth, so the boxes show through everything. */
    private static void draw(List<Box> boxes, GpuTextureView color, GpuTextureView depth) {
        // Returning here means an empty list never builds a mesh or opens a render pass.
        if (boxes.isEmpty()) return;
        Minecraft client = Minecraft.getInstance();
        Vec3 camera = client.gameRenderer.mainCamera().position();
        RenderPipeline pipeline = RenderPipelines.DEBUG_QUADS;
        // Topology and vertex layout come from the pipeline, so the vertices match what
        // DEBUG_QUADS reads.
        BufferBuilder buffer = new BufferBuilder(ALLOCATOR, pipeline.getPrimitiveTopology(), pipeline.getVertexFormatBinding(0));
        // Identity model matrix: addVertex keeps the camera-relative coordinates as given.
        Matrix4f identity = new Matrix4f();
        for (Box box : boxes) {
            // Camera-relative floats keep precision far from the world origin.
            float x0 = (float) (box.minX() - camera.x), y0 = (float) (box.minY() - camera.y), z0 = (float) (box.minZ() - camera.z);
            float x1 = (float) (box.maxX() - camera.x), y1 = (float) (box.maxY() - camera.y), z1 = (float) (box.maxZ() - camera.z);
            // Each row holds the four corners of one face as x,y,z triples, 12 floats in all. For
            // a box from (10,64,10) to (11,65,11) with the camera at (10.5,64,10.5), x and z run
            // from -0.5 to 0.5 and y runs from 0 to 1.
            float[][] faces = {
                {x0, y0, z0, x1, y0, z0, x1, y0, z1, x0, y0, z1}, // bottom
                {x0, y1, z0, x0, y1, z1, x1, y1, z1, x1, y1, z0}, // top
                {x0, y0, z0, x0, y1, z0, x1, y1, z0, x1, y0, z0}, // north
                {x0, y0, z1, x1, y0, z1, x1, y1, z1, x0, y1, z1}, // south
                {x0, y0, z0, x0, y0, z1, x0, y1, z1, x0, y1, z0}, // west
                {x1, y0, z0, x1, y1, z0, x1, y1, z1, x1, y0, z1}, // east
            };
            for (float[] f : faces) {
                for (int v = 0; v < 12; v += 3) {
                    // Four vertices per face and six faces give 24 vertices per box, all in the
                    // box's one colour.
                    buffer.addVertex(identity, f[v], f[v + 1], f[v + 2]).setColor(box.r(), box.g(), box.b(), box.a());
                }
            }
        }
        MeshData mesh = buffer.build();
        // A null mesh skips the upload and the draw.
        if (mesh == null) return;

        MeshData.DrawState state = mesh.drawState();
        VertexFormat format = state.format();
        // Bytes to upload are the vertex count times the format's stride. For example, three boxes
        // give 72 vertices, so 72 times the stride.
        int size = state.vertexCount() * format.getVertexSize();
        // The GPU buffer only grows; it is replaced when a frame needs more bytes than it holds.
        if (vertexBuffer == null || vertexBuffer.size() < size) {
            // The old buffer is closed before a larger one takes its place.
            if (vertexBuffer != null) vertexBuffer.close();
            vertexBuffer = new MappableRingBuffer(() -> "abdiksmod world_box", GpuBuffer.USAGE_VERTEX | GpuBuffer.USAGE_MAP_WRITE, size);
        }
        // Only the byte range just built is mapped in the current ring slot.
        GpuBufferSlice slice = vertexBuffer.currentBuffer().slice(0, mesh.vertexBuffer().remaining());
        // Mapped for writing only; closing the view ends the mapping before the render pass reads
        // the data.
        try (GpuBufferSlice.MappedView view = slice.map(false, true)) {
            MemoryUtil.memCopy(mesh.vertexBuffer(), view.data());
        }
        RenderSystem.AutoStorageIndexBuffer indexBuffer = RenderSystem.getSequentialBuffer(pipeline.getPrimitiveTopology());
        // A sequential index buffer for this topology, large enough for the mesh's index count.
        GpuBuffer indices = indexBuffer.getBuffer(state.indexCount());
        IndexType indexType = indexBuffer.type();
        // The vertices are already camera-relative, so only the view rotation is applied.
        Matrix4f viewRotation = client.gameRenderer.mainCamera().getViewRotationMatrix(new Matrix4f());
        // Packs the view rotation, the modulator and the offset into one uniform slice for this
        // pass.
        GpuBufferSlice transforms = RenderSystem.getDynamicUniforms()
                .writeTransform(viewRotation, COLOR_MODULATOR, MODEL_OFFSET, new Matrix4f());
        try (RenderPass pass = RenderSystem.getDevice().createCommandEncoder()
                .createRenderPass(() -> "abdiksmod world_box rendering", color, Optional.empty(), depth, OptionalDouble.empty())) {
            pass.setPipeline(pipeline);
            RenderSystem.bindDefaultUniforms(pass);
            pass.setUniform("DynamicTransforms", transforms);
            pass.setVertexBuffer(0, vertexBuffer.currentBuffer().slice());
            pass.setIndexBuffer(indices, indexType);
            // One instance, starting at index 0 and base vertex 0.
            pass.drawIndexed(state.indexCount(), 1, 0, 0, 0);
        }
        // Closed only after the copy and the pass no longer need its data.
        mesh.close();
        // The next frame writes into another ring slot, not memory this draw may still read.
        vertexBuffer.rotate();
    }
}
