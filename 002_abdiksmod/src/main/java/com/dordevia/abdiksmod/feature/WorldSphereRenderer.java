/*
 * Collects spheres during a frame and draws them together as a single mesh. drawSphere only
 * appends to a static queue. flush builds a camera-relative quad mesh from precomputed sine and
 * cosine tables, copies the vertices into a ring buffer that grows when needed, and issues one
 * indexed draw onto the main render target using its depth texture. The queue is cleared in a
 * finally block, so a failed frame is never redrawn. close releases the shared allocator and the
 * ring buffer.
 */
package com.dordevia.abdiksmod.feature;

import com.mojang.blaze3d.IndexType;
import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.systems.RenderPass;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.PoseStack;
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
import org.joml.Matrix4fc;
import org.joml.Vector3f;
import org.joml.Vector4f;
import org.lwjgl.system.MemoryUtil;

/**
 * Draws simple solid latitude/longitude spheres in the world.
 *
 * <p>Spheres are queued with {@link #drawSphere} and drawn together as one
 * quad mesh by {@link #flush}, which clears the queue afterwards.
 */
public final class WorldSphereRenderer {

    private WorldSphereRenderer() {}
    /**
     * Each sphere has 16 latitude bands and 32 longitude segments, giving 512 quads and 2048
     * vertices.
     */
    private static final int LAT = 16;
    private static final int LON = 32;

    /**
     * Each table has one extra entry so that i + 1 and j + 1 stay in range on the last band; the
     * last azimuth entry closes the seam back at the start angle.
     */
    private static final float[] SIN_T = new float[LAT + 1];
    private static final float[] COS_T = new float[LAT + 1];
    private static final float[] SIN_P = new float[LON + 1];
    private static final float[] COS_P = new float[LON + 1];

    static {
        for (int i = 0; i <= LAT; i++) {
            // The polar angle runs from 0 at the top pole to π at the bottom, so COS_T moves from
            // 1 to -1.
            double t = Math.PI * i / LAT;
            SIN_T[i] = (float) Math.sin(t);
            COS_T[i] = (float) Math.cos(t);
        }
        for (int j = 0; j <= LON; j++) {
            double p = 2.0 * Math.PI * j / LON;
            SIN_P[j] = (float) Math.sin(p);
            COS_P[j] = (float) Math.cos(p);
        }
    }

    private record Queued(double x, double y, double z, float radius, float r, float g, float b, float a) {}

    private static final List<Queued> queued = new ArrayList<>();

    /**
     * Nothing is validated here; vertices are only generated later in flush.
     */
    public static void drawSphere(double x, double y, double z, float radius, float r, float g, float b, float a) {
        queued.add(new Queued(x, y, z, radius, r, g, b, a));
    }

    /**
     * Renders all queued spheres as one GPU mesh via the
     * immediate-draw path, then clears the queue.
     */
    public static void flush() {
        // Returning early skips the camera lookup and the mesh allocation on frames with nothing
        // queued.
        if (queued.isEmpty()) return;
        try {
            Vec3 camera = Minecraft.getInstance().gameRenderer.mainCamera().position();
            PoseStack matrices = new PoseStack();
            matrices.pushPose();
            // Subtracting the camera position bakes camera-relative coordinates into the vertices,
            // which keeps float values small; rotation is applied later through the view matrix.
            matrices.translate(-camera.x, -camera.y, -camera.z);
            Matrix4fc m = matrices.last().pose();
            RenderPipeline pipeline = RenderPipelines.DEBUG_QUADS;
            BufferBuilder buffer = new BufferBuilder(ALLOCATOR, pipeline.getPrimitiveTopology(),
                    pipeline.getVertexFormatBinding(0));
            for (Queued s : queued) {
                addSphere(m, buffer, s);
            }
            MeshData built = buffer.build();
            // The null check skips the draw when build produced no mesh.
            if (built != null) drawImmediate(built, pipeline);
            matrices.popPose();
        } catch (Throwable t) {
            // Catching Throwable means a rendering failure is logged instead of propagating out of
            // the frame.
            System.out.println("[AbdiksMod] World sphere flush failed: " + t);
        } finally {
            queued.clear();
        }
    }

    /**
     * Vertices go in the order (i,j), (i+1,j), (i+1,j+1), (i,j+1), so each band cell becomes one
     * quad in the pipeline's quad topology.
     */
    private static void addSphere(Matrix4fc m, BufferBuilder buf, Queued s) {
        for (int i = 0; i < LAT; i++) {
            for (int j = 0; j < LON; j++) {
                vertex(m, buf, s, i, j);
                vertex(m, buf, s, i + 1, j);
                vertex(m, buf, s, i + 1, j + 1);
                vertex(m, buf, s, i, j + 1);
            }
        }
    }

    private static void vertex(Matrix4fc m, BufferBuilder buf, Queued s, int i, int j) {
        // For example, i = 0 gives SIN_T = 0 and COS_T = 1, so every j yields the top pole (x, y +
        // radius, z); i = 8 lies on the equator.
        float px = (float) (s.x() + s.radius() * SIN_T[i] * COS_P[j]);
        float py = (float) (s.y() + s.radius() * COS_T[i]);
        float pz = (float) (s.z() + s.radius() * SIN_T[i] * SIN_P[j]);
        buf.addVertex(m, px, py, pz).setColor(s.r(), s.g(), s.b(), s.a());
    }

    // --- immediate-draw path ---

    private static final ByteBufferBuilder ALLOCATOR = new ByteBufferBuilder(786432);
    private static final Vector4f COLOR_MODULATOR = new Vector4f(1f, 1f, 1f, 1f);
    private static final Vector3f MODEL_OFFSET = new Vector3f();
    private static MappableRingBuffer vertexBuffer;

    private static void drawImmediate(MeshData builtBuffer, RenderPipeline pipeline) {
        MeshData.DrawState drawParameters = builtBuffer.drawState();
        VertexFormat format = drawParameters.format();
        // One sphere needs 2048 times the vertex size in bytes.
        int vertexBufferSize = drawParameters.vertexCount() * format.getVertexSize();
        // The buffer is replaced only when it is too small, so its size grows and never shrinks.
        if (vertexBuffer == null || vertexBuffer.size() < vertexBufferSize) {
            if (vertexBuffer != null) {
                vertexBuffer.close();
            }
            vertexBuffer = new MappableRingBuffer(
                    () -> "abdiksmod world_sphere", GpuBuffer.USAGE_VERTEX | GpuBuffer.USAGE_MAP_WRITE, vertexBufferSize);
        }
        GpuBufferSlice vertexSlice = vertexBuffer.currentBuffer().slice(0, builtBuffer.vertexBuffer().remaining());
        // The mapping is closed by try-with-resources before the render pass uses the buffer.
        try (GpuBufferSlice.MappedView mappedView = vertexSlice.map(false, true)) {
            MemoryUtil.memCopy(builtBuffer.vertexBuffer(), mappedView.data());
        }

        GpuBuffer vertices = vertexBuffer.currentBuffer();
        // The sequential index buffer provides indices for quads, so indexCount exceeds
        // vertexCount: six indices for every four vertices.
        RenderSystem.AutoStorageIndexBuffer shapeIndexBuffer = RenderSystem.getSequentialBuffer(pipeline.getPrimitiveTopology());
        GpuBuffer indices = shapeIndexBuffer.getBuffer(drawParameters.indexCount());
        IndexType indexType = shapeIndexBuffer.type();

        Minecraft client = Minecraft.getInstance();
        // The model-view matrix uses rotation only, because the camera translation is already in
        // the vertices.
        Matrix4f viewRotation = client.gameRenderer.mainCamera().getViewRotationMatrix(new Matrix4f());
        GpuBufferSlice dynamicTransforms = RenderSystem.getDynamicUniforms()
                .writeTransform(viewRotation, COLOR_MODULATOR, MODEL_OFFSET, new Matrix4f());

        RenderTarget destination = client.gameRenderer.mainRenderTarget();
        // The empty Optionals mean the color and depth targets are not cleared before drawing.
        try (RenderPass renderPass = RenderSystem.getDevice().createCommandEncoder()
                .createRenderPass(() -> "abdiksmod world_sphere rendering", destination.getColorTextureView(),
                        Optional.empty(), destination.getDepthTextureView(), OptionalDouble.empty())) {
            renderPass.setPipeline(pipeline);
            RenderSystem.bindDefaultUniforms(renderPass);
            renderPass.setUniform("DynamicTransforms", dynamicTransforms);
            renderPass.setVertexBuffer(0, vertices.slice());
            renderPass.setIndexBuffer(indices, indexType);
            renderPass.drawIndexed(drawParameters.indexCount(), 1, 0, 0, 0);
        }

        // Closing the mesh releases its space in ALLOCATOR, and rotate moves on so the next flush
        // writes a different ring slot.
        builtBuffer.close();
        vertexBuffer.rotate();
    }

    public static void close() {
        ALLOCATOR.close();
        if (vertexBuffer != null) {
            vertexBuffer.close();
            vertexBuffer = null;
        }
    }
}
