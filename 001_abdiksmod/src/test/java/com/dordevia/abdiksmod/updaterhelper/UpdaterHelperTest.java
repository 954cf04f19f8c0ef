/*
 * Runs the bundled updater helper jar in a separate JVM process and checks how it swaps a staged
 * jar over a target jar. runHelper copies the jar from the test classpath into the temporary
 * directory once, launches it with the current JVM and returns its exit code. The tests then
 * assert on that code and on the files left behind.
 */
package com.dordevia.abdiksmod.updaterhelper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The helper jar the mod carries, run as the mod runs it: {@code java -jar updater-helper.jar}. */
class UpdaterHelperTest {
    @TempDir
    Path dir;

    /**
     * The helper's combined stdout and stderr are copied to this process's stdout until the child
     * closes its output. If the child is still running after the 60-second wait, exitValue throws
     * and the test fails.
     */
    private int runHelper(String... args) throws Exception {
        Path jar = dir.resolve("updater-helper.jar");
        if (!Files.exists(jar)) {
            try (InputStream in = getClass().getClassLoader().getResourceAsStream("updater-helper.jar")) {
                Files.copy(in, jar);
            }
        }
        List<String> cmd = new ArrayList<>(List.of(
                Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-jar", jar.toString()));
        cmd.addAll(List.of(args));
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        p.getInputStream().transferTo(System.out);
        p.waitFor(60, TimeUnit.SECONDS);
        return p.exitValue();
    }

    @Test
    void swapsStagedJarOnceParentIsGone() throws Exception {
        Path target = Files.writeString(dir.resolve("mod.jar"), "old");
        Path staged = Files.writeString(dir.resolve("mod.jar.staged-update"), "new");
        // A short-lived sleep process plays the parent. The helper gets its pid, and the test
        // expects the swap to be done only after that pid has exited.
        Process parent = new ProcessBuilder("sleep", "1").start();

        assertEquals(0, runHelper(String.valueOf(parent.pid()), target.toString(), staged.toString()));
        assertFalse(parent.isAlive());
        assertEquals("new", Files.readString(target));
        assertFalse(Files.exists(staged));
    }

    @Test
    void refusesWrongArgumentsAndMissingStagedFile() throws Exception {
        Path target = Files.writeString(dir.resolve("mod.jar"), "old");
        // Two arguments instead of three, and then a staged path that does not exist, must both
        // exit with 1 and leave the target untouched.
        assertEquals(1, runHelper("1", target.toString()));
        assertEquals(1, runHelper("1", target.toString(), dir.resolve("absent.jar").toString()));
        assertEquals("old", Files.readString(target));
    }
}
