/*
 * Builds small glTF projects on disk and checks that a project loads its mesh and named animation.
 * It also checks that a buffer path leading out of the project folder is refused with an error
 * instead of a model. project writes the binary buffer, a manifest naming the glTF file and the
 * glTF JSON into the project's folder, then returns a CustomMeshProject that selects the animation
 * "Bob". The tests then go through CustomMeshFeature.reload, or call GltfLoader directly.
 */
package com.dordevia.abdiksmod.feature;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dordevia.abdiksmod.meshlib.AxisConvention;
import com.dordevia.abdiksmod.meshlib.GltfLoader;
import com.dordevia.abdiksmod.meshlib.PartPose;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** glTF projects under config/abdiksmod/custom_mesh/&lt;project&gt;/. */
class CustomMeshFeatureTest {

    /** One triangle node "Cube" and an animation "Bob" moving it up over one second; the buffer lives in {@code bufferUri}. */
    private static CustomMeshProject project(String name, String bufferUri) throws IOException {
        Path dir = CustomMeshFeature.projectFolder(name);
        Files.createDirectories(dir);
        // Positions, times 0 and 1, the two keys (0,0,0) and (0,1,0), then the same two as a cubic
        // spline: in-tangent, value, out-tangent per key.
        ByteBuffer bin = ByteBuffer.allocate(140).order(ByteOrder.LITTLE_ENDIAN);
        for (float f : new float[] {0, 0, 0, 1, 0, 0, 0, 1, 0, 0, 1, 0, 0, 0, 0, 1, 0,
                0, 0, 0, 0, 0, 0, 0, 3, 0, 0, 3, 0, 0, 1, 0, 0, 0, 0}) bin.putFloat(f);
        Files.write(dir.resolve("model.bin"), bin.array());
        Files.writeString(dir.resolve("manifest.json"), "{\"format\": \"gltf\", \"file\": \"model.gltf\"}");
        // The buffer URI is filled in through formatted, so each test can point the same JSON at a
        // different file.
        Files.writeString(dir.resolve("model.gltf"), """
                {"asset": {"version": "2.0"},
                 "buffers": [{"uri": "%s", "byteLength": 140}],
                 "bufferViews": [{"buffer": 0, "byteOffset": 0, "byteLength": 36},
                                 {"buffer": 0, "byteOffset": 36, "byteLength": 8},
                                 {"buffer": 0, "byteOffset": 44, "byteLength": 24},
                                 {"buffer": 0, "byteOffset": 68, "byteLength": 72}],
                 "accessors": [{"bufferView": 0, "componentType": 5126, "count": 3, "type": "VEC3"},
                               {"bufferView": 1, "componentType": 5126, "count": 2, "type": "SCALAR"},
                               {"bufferView": 2, "componentType": 5126, "count": 2, "type": "VEC3"},
                               {"bufferView": 3, "componentType": 5126, "count": 6, "type": "VEC3"}],
                 "meshes": [{"primitives": [{"attributes": {"POSITION": 0}}]}],
                 "nodes": [{"name": "Cube", "mesh": 0}],
                 "animations": [{"name": "Bob", "samplers": [{"input": 1, "output": 2}],
                                 "channels": [{"sampler": 0, "target": {"node": 0, "path": "translation"}}]}]}
                """.formatted(bufferUri));
        CustomMeshProject project = new CustomMeshProject();
        project.name = name;
        project.animation = "Bob";
        return project;
    }

    @Test
    void gltfProjectLoadsItsModelAndAnimation() throws IOException {
        CustomMeshProject project = project("gltf_demo", "model.bin");
        CustomMeshFeature.reload(project);
        // A null lastError shows reload succeeded; the single node's name becomes the pose key
        // "Cube".
        assertNull(CustomMeshFeature.lastError(project));
        assertEquals(1, CustomMeshFeature.model(project).triangleCount());
        assertTrue(CustomMeshFeature.poses(project).containsKey("Cube"));
    }

    @Test
    void bufferPathLeavingTheProjectFolderIsRefused() throws IOException {
        CustomMeshProject project = project("gltf_escape", "../gltf_demo/model.bin");
        CustomMeshFeature.reload(project);
        // A refused buffer leaves no model, and the error text says why. The message is also
        // passed as the assertion message so a failure shows it.
        assertNull(CustomMeshFeature.model(project));
        assertTrue(CustomMeshFeature.lastError(project).contains("outside the model's folder"), CustomMeshFeature.lastError(project));
    }

    @Test
    void cubicSplineAnimationKeysOnItsValuesNotItsTangents() throws IOException {
        project("gltf_cubic", "model.bin");
        Path gltf = CustomMeshFeature.projectFolder("gltf_cubic").resolve("model.gltf");
        // Sampler 0 is switched to the six-element cubic output. For each key it holds an
        // in-tangent, a value and an out-tangent.
        Files.writeString(gltf, Files.readString(gltf).replace("\"output\": 2}", "\"output\": 3, \"interpolation\": \"CUBICSPLINE\"}"));
        Map<String, PartPose> poses = Map.of("Cube", new PartPose());
        GltfLoader.load(gltf, AxisConvention.MINECRAFT_Y_UP, "test").animations().get("Bob").apply(1f, poses);
        // At time 1 the second key's in-tangent has y=3, its value y=1 and its out-tangent y=0. An
        // offset of exactly 1 therefore shows the loader read the middle element of the triple.
        assertEquals(1f, poses.get("Cube").offsetY);
    }
}
