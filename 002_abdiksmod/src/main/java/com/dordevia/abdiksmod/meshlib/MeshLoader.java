package com.dordevia.abdiksmod.meshlib;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.nio.file.Path;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.Identifier;

/**
 * Loads a {@code .mdl} mesh file: a first line holding the triangle count, then one triangle per
 * line as whitespace-separated floats. See {@link MeshData} for the vertex layout.
 *
 * <p>Loaded data has its {@linkplain AxisConvention} applied in place, here, rather than
 * being re-applied every frame — see {@link AxisConvention#convert(float[], int)}.
 */
public final class MeshLoader {

    private MeshLoader() {}

    /**
     * Loads a mesh packaged as a jar resource under {@code assets/}, e.g.
     * {@code load(Identifier.fromNamespaceAndPath("abdiksmod", "meshes/blender_monkey.mdl"), ...)}.
     */
    public static MeshData load(Identifier resource, AxisConvention convention) {
        try (BufferedReader reader = Minecraft.getInstance()
                .getResourceManager()
                .openAsReader(resource)) {
            // try-with-resources closes the resource reader on every path, including parse
            // failures.
            return parse(reader, resource.toString(), convention);
        } catch (IOException e) {
            throw new IllegalStateException("Failed to read mesh resource: " + resource, e);
        }
    }

    /**
     * Loads a mesh from an arbitrary file on disk — for use with disk manifests.
     * A hard size cap bounds how much can be read into memory, and the text is
     * parsed from memory.
     */
    public static MeshData load(Path file, AxisConvention convention) {
        // Mesh text is capped at 64 MiB (67108864 bytes) before parsing.
        String text = SafeFiles.readText(file, SafeFiles.MAX_MODEL_BYTES);
        try (BufferedReader reader = new BufferedReader(new StringReader(text))) {
            return parse(reader, file.toString(), convention);
        } catch (IOException e) {
            throw new IllegalStateException("Failed to read mesh file: " + file, e);
        }
    }

    private static MeshData parse(BufferedReader reader, String label, AxisConvention convention) throws IOException {
        String firstLine = reader.readLine();
        if (firstLine == null) {
            throw new IllegalStateException("Mesh resource is empty: " + label);
        }

        int triangleCount;
        try {
            // trim tolerates surrounding whitespace around the count.
            triangleCount = Integer.parseInt(firstLine.trim());
        } catch (NumberFormatException e) {
            throw new IllegalStateException(
                    "Mesh " + label + " line 1: expected a triangle count, got '" + firstLine.trim() + "'", e);
        }
        if (triangleCount < 0) {
            throw new IllegalStateException("Mesh " + label + " declares a negative triangle count: "
                    + triangleCount);
        }
        // The declared count drives a single up-front allocation of count * FLOATS_PER_TRIANGLE
        // floats, before any data line is even validated, so it is capped to keep a tiny file from
        // forcing a huge allocation.
        final int MAX_TRIANGLES = 2_000_000;
        if (triangleCount > MAX_TRIANGLES) {
            throw new IllegalStateException("Mesh " + label + " declares " + triangleCount
                    + " triangles - far more than any model this can draw");
        }

        // At most 2,000,000 × 24 = 48,000,000 floats (about 192 MB), which also keeps the product
        // within int range.
        float[] data = new float[triangleCount * MeshData.FLOATS_PER_TRIANGLE];
        int cursor = 0;

        for (int triangle = 0; triangle < triangleCount; triangle++) {
            String line = reader.readLine();
            if (line == null) {
                throw new IllegalStateException("Mesh " + label + " declares " + triangleCount
                        + " triangles but ran out of lines at triangle " + triangle);
            }
            // trim before split, so leading whitespace does not produce an empty first token. A
            // blank line splits to one empty token and is rejected by the count check.
            String[] tokens = line.trim().split("\\s+");
            if (tokens.length != MeshData.FLOATS_PER_TRIANGLE) {
                // Plus 2 because the file's line 1 holds the count and triangles are counted from
                // 0.
                throw new IllegalStateException("Mesh " + label + " line " + (triangle + 2) + ": expected "
                        + MeshData.FLOATS_PER_TRIANGLE + " floats, got " + tokens.length);
            }
            for (String token : tokens) {
                try {
                    // cursor advances exactly 24 per triangle, so it stays in step with
                    // triangleStart below.
                    data[cursor++] = Float.parseFloat(token);
                } catch (NumberFormatException e) {
                    throw new IllegalStateException("Mesh " + label + " line " + (triangle + 2) + ": '" + token
                            + "' is not a number", e);
                }
            }

            // Convert each vertex's position and normal into Minecraft's frame.
            int triangleStart = triangle * MeshData.FLOATS_PER_TRIANGLE;
            for (int vertex = 0; vertex < MeshData.VERTICES_PER_TRIANGLE; vertex++) {
                int vertexStart = triangleStart + vertex * MeshData.FLOATS_PER_VERTEX;
                // Offsets 0 and 3 are position and normal. The UV at offsets 6–7 is left alone.
                // Since every conversion is a rotation, normals keep their length.
                convention.convert(data, vertexStart); // position
                convention.convert(data, vertexStart + 3); // normal
            }
        }

        return new MeshData(data, triangleCount);
    }
}
