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
    void aUserWhoAcceptedOlderTermsIsToldOnceThatTheyChanged(@TempDir Path dir) throws Exception {
        Files.writeString(dir.resolve("abdiksmod.json"), "{\"chatEulaAcceptedVersion\": \"4\"}");
        String out = launch(dir, "join", "tick 3");
        assertEquals(1, out.split("Terms of Use for chat, the mod-user marker, Player Size and the market features were updated", -1).length - 1, out);
    }

    @Test
    void simonSaysBoxesGoWithTheLevel(@TempDir Path dir) throws Exception {
        String out = launch(dir, "join", "tab Dungeon: Catacombs", "sidebar  The Catacombs (F7)", "tick 20",
                "block 111 120 92 sea_lantern", "frame", "level", "frame", "sidebar  The Catacombs (F7)", "tick 20", "frame");
        String[] frames = out.split("> frame\n");
        assertTrue(frames[1].startsWith("  drew abdiksmod world_box rendering"), out);
        assertTrue(frames[2].startsWith("  frame: nothing changed or drawn") && frames[3].startsWith("  frame: nothing"), out);
    }

    @Test
    void coordinatesInChatBecomeADrawnWaypointAndACoinAmountNone(@TempDir Path dir) throws Exception {
        String out = launch(dir, "join", "chat [Bazaar] Sold 2,304 Wheat for 12,345,678 coins!", "frame",
                "chat Steve: x: -5.5, y: 70, z: 3", "frame");
        assertTrue(out.contains("> frame\n  frame: nothing changed or drawn"), out);
        assertTrue(out.contains("label Steve (30s)\n  drew abdiksmod world_box rendering, 36 indices"), out);
    }

    @Test
    void typedChatStillGoesToTheGroupAfterItsPassphraseChanged(@TempDir Path dir) throws Exception {
        String out = launch(dir, "/abm eula accept", "/abm group abc one hi", "wait 5", "/abm chat group",
                "/abm group abc two again", "wait 2", "say hello");
        assertTrue(out.contains("(to [abc]) hello") && !out.contains("-> server: hello"), out);
    }

    @Test
    void hideVanillaBarSkipsMinecraftsOwnBossBar(@TempDir Path dir) throws Exception {
        String out = launch(dir, "join", "boss 0.5 Necron", "hud", "config hideVanillaBossBar true", "hud");
        assertTrue(out.contains("> hud\n  vanilla boss bar drawn") && out.contains("> hud\n  vanilla boss bar hidden by the mod"), out);
    }

    @Test
    void anAiKeyBelongsToItsPlatformAndClearKeyClearsOnlyThatOne(@TempDir Path dir) throws Exception {
        // AI Settings: a Gemini key typed, then ChatGPT's (none) cleared and Gemini picked again.
        String out = launch(dir, "join", "config aiEnabled true", "key RBRACKET", "click Chat", "drag 244 146 244 146",
                "click Edit AI Settings", "click API Key", "type gem-key", "click Platform", "click Clear Key", "click Platform",
                "close", "close", "/abm ai hello", "wait 3", "config aiPlatform \"chatgpt\"", "/abm ai hello");
        int chatgpt = out.indexOf("aiPlatform = chatgpt");
        assertTrue(out.lastIndexOf("[AI] gemini-2.0-flash (0 earlier): hello", chatgpt) > 0, out);
        assertTrue(out.indexOf("No AI API key saved", chatgpt) > 0, out);
    }
}
