package com.dordevia.abdiksmod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * J1 and J3 in the example launcher, a game session of its own (own JVM, own config folder, its
 * stand-in servers): it loads the mod from fabric.mod.json and plays the game's hooks line by line.
 */
class LauncherTest {

    private static String launch(Path configDir, String... lines) throws IOException, InterruptedException {
        String classPath = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
        Process game = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-Dfabric.configDir=" + configDir, "-cp", classPath, "standin.launcher.Launcher")
                .redirectErrorStream(true).start();
        game.getOutputStream().write((String.join("\n", lines) + "\nquit\n").getBytes(StandardCharsets.UTF_8));
        game.getOutputStream().close();
        String out = new String(game.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(game.waitFor(60, TimeUnit.SECONDS));
        return out;
    }

    @Test
    void theModLoadsAndACorruptConfigIsBackedUpWhileTheDefaultsLoad(@TempDir Path dir) throws Exception {
        Files.writeString(dir.resolve("abdiksmod.json"), "{\"guiKeybind\": ");
        // The default GUI key opens the settings menu.
        String out = launch(dir, "key RBRACKET");
        assertTrue(out.contains("mod abdiksmod 1.0.0.0, client entrypoint com.dordevia.abdiksmod.AbdiksModClient"), out);
        assertTrue(out.contains("resource pack: abdiksmod"), out);
        assertTrue(out.contains("screen: Abdik's Mod (AbdiksConfigScreen)"), out);
        try (Stream<Path> files = Files.list(dir)) {
            List<Path> backups = files.filter(p -> p.getFileName().toString().startsWith("abdiksmod.json.corrupted-")).toList();
            assertEquals(1, backups.size());
            assertEquals("{\"guiKeybind\": ", Files.readString(backups.get(0)));
        }
    }

    @Test
    void aLevelChangeDropsTheDungeonState(@TempDir Path dir) throws Exception {
        String out = launch(dir, "join", "tab Dungeon: The Catacombs", "tick 20", "hud", "level", "hud");
        int change = out.indexOf("> level");
        assertTrue(out.indexOf("Deaths: 0") > 0 && out.indexOf("Deaths: 0") < change, out);
        assertTrue(out.indexOf("Deaths: 0", change) < 0, out);
    }

    @Test
    void autoSprintStartsWhileTheForwardKeyIsHeldAndStopsWithoutIt(@TempDir Path dir) throws Exception {
        String out = launch(dir, "join", "config autoSprintEnabled true", "key W", "tick");
        int start = out.indexOf("you start sprinting");
        assertTrue(out.indexOf("> key W") < start && start < out.indexOf("> tick"), out);
        assertTrue(out.indexOf("you stop sprinting") > out.indexOf("> tick"), out);
    }

    @Test
    void yourPlayerSizeScalesYourModelAndMovesYourNameTag(@TempDir Path dir) throws Exception {
        String out = launch(dir, "join", "config playerSizeEnabled true", "config playerSizeScaleY 2", "avatar");
        assertTrue(out.contains("model scale 0.94 1.88 0.94"), out);
        assertTrue(out.contains("name tag Player at height 3.60"), out);
    }

    @Test
    void containerSlotsShowTheLoreRarityCircleAndMarkPartyFinderListingsWithAnIgnoredPlayer(@TempDir Path dir) throws Exception {
        String out = launch(dir, "join", "config partyIgnoreGuardEnabled true", "config ignoredPlayers [\"bar\"]",
                "inv 9 Hyperion|§6§lLEGENDARY SWORD", "inv 10 Foo's Party|§7Foo: Mage 42|§7Bar: Tank 30", "container Party Finder");
        assertTrue(out.contains("[Hyperion]  (on #FFAA00)"), out);
        assertTrue(out.contains("[Foo's Party]  (on #E8551A8B)"), out);
    }
}
