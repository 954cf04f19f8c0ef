/*
 * Runs the example launcher as a separate Java process for each test, with its own config folder
 * from JUnit's TempDir, feeds it a script of commands on standard input and asserts on the text it
 * prints. launch returns everything the process wrote, and after cuts out the block printed for
 * one command, found by its "> " echo. Each test checks behaviour that needs a fresh game session:
 * mod loading, config recovery, level changes, and the rendering and input hooks.
 */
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
 * The mod in the example launcher, a game session of its own (own JVM, own config folder, its
 * stand-in servers): it loads the mod from fabric.mod.json and plays the game's hooks line by line.
 */
class LauncherTest {

    /**
     * The child uses the same java binary and, under Maven Surefire, the test class path;
     * -Dfabric.configDir points the loader at the temporary folder.
     */
    private static String launch(Path configDir, String... lines) throws IOException, InterruptedException {
        String classPath = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
        Process game = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-Dfabric.configDir=" + configDir, "-cp", classPath, "standin.launcher.Launcher")
                .redirectErrorStream(true).start();
        // Lines are joined with newlines and followed by "quit"; closing the stream then marks the
        // end of input.
        game.getOutputStream().write((String.join("\n", lines) + "\nquit\n").getBytes(StandardCharsets.UTF_8));
        game.getOutputStream().close();
        // All output is read before waiting, so a full output pipe cannot stall the child; stderr
        // is merged in, so errors end up in the returned text too.
        String out = new String(game.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // The game must exit within 60 seconds or the test fails.
        assertTrue(game.waitFor(60, TimeUnit.SECONDS));
        return out;
    }

    /** What the launcher printed for the first {@code line} after {@code from}, up to the next line. */
    private static String after(String out, String line, int from) {
        // Matches the whole echoed line, including the "> " prefix and the newline, starting the
        // search at from.
        int start = out.indexOf("> " + line + "\n", from);
        assertTrue(start >= 0, line + " in " + out);
        int end = out.indexOf("\n> ", start + 1);
        // e.g. out "> hud\n  a\n> level" with line "hud" gives "> hud\n  a"; for the last command
        // the rest of the output is returned.
        return out.substring(start, end < 0 ? out.length() : end);
    }

    @Test
    void theModLoadsAndACorruptConfigIsBackedUpWhileTheDefaultsLoad(@TempDir Path dir) throws Exception {
        // A truncated JSON document that cannot be parsed.
        Files.writeString(dir.resolve("abdiksmod.json"), "{\"guiKeybind\": ");
        // The default GUI key opens the settings menu.
        String out = launch(dir, "key RBRACKET");
        // The launcher prints the mod id, version and client entrypoint it loaded from
        // fabric.mod.json.
        assertTrue(out.contains("mod abdiksmod 1.0.0.0, client entrypoint com.dordevia.abdiksmod.AbdiksModClient"), out);
        assertTrue(out.contains("resource pack: abdiksmod"), out);
        // The menu opens on the default key, so the defaults were loaded despite the broken file.
        assertTrue(out.contains("screen: Abdik's Mod (AbdiksConfigScreen)"), out);
        try (Stream<Path> files = Files.list(dir)) {
            List<Path> backups = files.filter(p -> p.getFileName().toString().startsWith("abdiksmod.json.corrupted-")).toList();
            // Exactly one backup, holding the broken text byte for byte.
            assertEquals(1, backups.size());
            assertEquals("{\"guiKeybind\": ", Files.readString(backups.get(0)));
        }
    }

    @Test
    void aLevelChangeDropsTheDungeonState(@TempDir Path dir) throws Exception {
        // Dungeon state is built from the tab line over 20 ticks and shown by hud before the level
        // command changes level.
        String out = launch(dir, "join", "tab Dungeon: The Catacombs", "tick 20", "hud", "level", "hud");
        int change = out.indexOf("> level");
        assertTrue(out.indexOf("Deaths: 0") > 0 && out.indexOf("Deaths: 0") < change, out);
        // After the change, "Deaths: 0" appears nowhere in the output.
        assertTrue(out.indexOf("Deaths: 0", change) < 0, out);
    }

    @Test
    void autoSprintStartsWhileTheForwardKeyIsHeldAndStopsWithoutIt(@TempDir Path dir) throws Exception {
        String out = launch(dir, "join", "config autoSprintEnabled true", "key W", "tick");
        int start = out.indexOf("you start sprinting");
        // Sprinting starts as soon as the forward key goes down, before the tick command.
        assertTrue(out.indexOf("> key W") < start && start < out.indexOf("> tick"), out);
        // The stop message is printed after the tick command.
        assertTrue(out.indexOf("you stop sprinting") > out.indexOf("> tick"), out);
    }

    @Test
    void yourPlayerSizeScalesYourModelAndMovesYourNameTag(@TempDir Path dir) throws Exception {
        String out = launch(dir, "join", "config playerSizeEnabled true", "config playerSizeScaleY 2", "avatar");
        assertTrue(out.contains("model scale 0.94 1.88 0.94"), out);
        // Only the Y scale is set to 2; the printed model scale and name-tag height show what the
        // feature derives from it.
        assertTrue(out.contains("name tag Player at height 3.60"), out);
    }

    @Test
    void containerSlotsShowTheLoreRarityCircleAndMarkPartyFinderListingsWithAnIgnoredPlayer(@TempDir Path dir) throws Exception {
        // ignoredPlayers lists "bar" in lower case, while the listing's lore reads "Bar".
        String out = launch(dir, "join", "config partyIgnoreGuardEnabled true", "config ignoredPlayers [\"bar\"]",
                "inv 9 Hyperion|§6§lLEGENDARY SWORD", "inv 10 Foo's Party|§7Foo: Mage 42|§7Bar: Tank 30", "container Party Finder");
        // The LEGENDARY lore line gives the item a circle in #FFAA00.
        assertTrue(out.contains("[Hyperion]  (on #FFAA00)"), out);
        // The listing with the ignored member gets the mark colour rather than a rarity colour.
        assertTrue(out.contains("[Foo's Party]  (on #E8551A8B)"), out);
    }

    @Test
    void ownChatLinesTakeTheChosenColour(@TempDir Path dir) throws Exception {
        String out = launch(dir, "join", "config chatSelfColorEnabled true", "config chatSelfColorRgb 65280",
                "chat Player: hello", "chat Bob: hi");
        // 65280 is 0x00FF00, printed as #00FF00.
        assertTrue(out.contains("chat: Player: hello  (colour #00FF00)"), out);
        // The newline right after the text shows that Bob's line carries no colour suffix.
        assertTrue(out.contains("chat: Bob: hi\n"), out);
    }

    @Test
    void theAnvilHidesAModsNameAndNeverSendsTheShownDefaultNameAsARename(@TempDir Path dir) throws Exception {
        // A translation key that only another mod provides gets text through lang, is held, opened
        // in an anvil and renamed.
        String out = launch(dir, "join", "lang item.othermod.blade Mod Blade", "held item.othermod.blade", "tooltip",
                "anvil item.othermod.blade", "screen", "type X");
        // The game shows the mod's text; the rename box shows the raw key, as an unmodded client does.
        assertTrue(after(out, "tooltip", 0).contains("tooltip Mod Blade"), out);
        // Opening the anvil sends an empty name, not the translated "Mod Blade".
        assertTrue(after(out, "anvil item.othermod.blade", 0).contains("-> server: packet ServerboundRenameItemPacket[name=]"), out);
        assertTrue(after(out, "screen", 0).contains("EditBox \"[item.othermod.blade] Item name\""), out);
        // Typing appends to the raw key, so the rename sent is the key followed by X.
        assertTrue(after(out, "type X", 0).contains("-> server: packet ServerboundRenameItemPacket[name=item.othermod.bladeX]"), out);
    }

    @Test
    void slayerEggSacsAreBoxedAndTheGuessHeightLearnt(@TempDir Path dir) throws Exception {
        // The player stands three blocks from the boss; two sacs then appear at heights 75 and 74.
        String out = launch(dir, "join", "pos 0 64 3", "config slayerEggEnabled true", "entity 0 64 0 Tarantula Broodfather",
                "frame", "entity 0 75 0 30s 0/15", "entity 1 74 0 25s 0/15", "frame");
        // No sac yet: one guess plate; then a box on each sac and the height calibrated from their mean gap.
        assertTrue(after(out, "frame", 0).contains("drew abdiksmod world_box rendering, 36 indices, through walls"), out);
        String sacs = after(out, "frame", out.indexOf("> entity 1"));
        // The sacs sit 11 and 10 blocks above the boss at 64, and the learnt height is printed as
        // 11.
        assertTrue(sacs.contains("Slayer egg guess height calibrated to 11 blocks"), out);
        // 72 indices is two boxes, one per sac.
        assertTrue(sacs.contains("drew abdiksmod world_box rendering, 72 indices, through walls"), out);
    }

    @Test
    void theChosenCapeIsWorn(@TempDir Path dir) throws Exception {
        String out = launch(dir, "join", "frame", "config capeEnabled true", "config capeName \"cape2\"", "frame");
        // Before the cape is enabled, the frame changes nothing.
        assertTrue(after(out, "frame", 0).contains("frame: nothing changed or drawn"), out);
        assertTrue(after(out, "frame", out.indexOf("> config capeName")).contains("your cape abdiksmod:capes/cape2"), out);
    }

    @Test
    void renderAndInputSettingsChangeTheFrameTheHandsAndTheCursor(@TempDir Path dir) throws Exception {
        String out = launch(dir, "join", "config fullbrightEnabled true", "config customSkyboxEnabled true",
                "config postProcessGlowEnabled true", "config playerOutlineEnabled true", "config zoomEnabled true",
                "config zoomSmooth false", "config moduleKeybinds {\"Zoom\":\"Z\"}", "key Z", "frame", "scroll 1",
                "config itemAnimationsEnabled true", "config itemAnimSize 2", "held Hyperion", "hand",
                "config noMouseResetEnabled true", "key T", "drag 50 60 50 60", "close", "key T", "close", "wait 0.6", "key T");
        // The first frame, with the zoom key held, shows every render setting together.
        String frame = after(out, "frame", 0);
        for (String shown : new String[] {"fov 17.5", "fog colour 0.10 0.10 0.18", "lightmap block x100.0, sky x100.0",
                "post effect abdiksmod:abdiksmod_glow_purple"}) {
            assertTrue(frame.contains(shown), shown + " in " + frame);
        }
        // One scroll step raises the zoom to 4.5, narrowing the FOV from 17.5 to 15.6.
        assertTrue(after(out, "scroll 1", 0).contains("zoom x4.50, fov 15.6"), out);
        String hand = after(out, "hand", 0);
        // The held item is drawn at twice its size with no offset or turn.
        assertTrue(hand.contains("item Hyperion (FIRST_PERSON_RIGHT_HAND) at 0.00 0.00 0.00, turned 0 0 0, scale 2.00"), hand);
        assertTrue(hand.contains("your avatar: outline #b833ff"), hand);
        // No mouse reset: a menu opened right after one closed finds the cursor where it was; later, in the middle.
        int drag = out.indexOf("> drag");
        // Reopening before the wait keeps the dragged cursor position of 50,60.
        assertTrue(after(out, "key T", drag).contains("mouse freed, cursor at 50,60"), out);
        // After the 0.6 second wait the cursor is centred instead.
        assertTrue(after(out, "key T", out.indexOf("> wait")).contains("mouse freed, cursor at 213,120"), out);
    }

    @Test
    void aUserWhoAcceptedOlderTermsIsToldOnceThatTheyChanged(@TempDir Path dir) throws Exception {
        // The stored acceptance is of an older terms version.
        Files.writeString(dir.resolve("abdiksmod.json"), "{\"chatEulaAcceptedVersion\": \"4\"}");
        String out = launch(dir, "join", "tick 3");
        // Splitting with limit -1 keeps trailing empty parts, so the number of pieces minus one
        // counts the notices; three ticks still give exactly one.
        assertEquals(1, out.split("Terms of Use for chat, the mod-user marker, Player Size and the market features were updated", -1).length - 1, out);
    }

    @Test
    void simonSaysBoxesGoWithTheLevel(@TempDir Path dir) throws Exception {
        String out = launch(dir, "join", "tab Dungeon: Catacombs", "sidebar  The Catacombs (F7)", "tick 20",
                "block 111 120 92 sea_lantern", "frame", "level", "frame", "sidebar  The Catacombs (F7)", "tick 20", "frame");
        // frames[0] is everything before the first frame command, so frames[1] holds the first
        // frame's output.
        String[] frames = out.split("> frame\n");
        // The sea lantern placed during the F7 dungeon gets a box.
        assertTrue(frames[1].startsWith("  drew abdiksmod world_box rendering"), out);
        // After the level change the box is gone, and entering the dungeon again does not bring it
        // back.
        assertTrue(frames[2].startsWith("  frame: nothing changed or drawn") && frames[3].startsWith("  frame: nothing"), out);
    }

    @Test
    void coordinatesInChatBecomeADrawnWaypointAndACoinAmountNone(@TempDir Path dir) throws Exception {
        String out = launch(dir, "join", "chat [Bazaar] Sold 2,304 Wheat for 12,345,678 coins!", "frame",
                "chat Steve: x: -5.5, y: 70, z: 3", "frame", "frame");
        // The coin amount in the bazaar line creates no waypoint.
        assertTrue(out.contains("> frame\n  frame: nothing changed or drawn"), out);
        // The box is drawn at the frame's end; its label, queued then, is submitted with the next frame's entities.
        assertTrue(out.contains("> frame\n  drew abdiksmod world_box rendering, 36 indices"), out);
        // The coordinates make a box, and the third frame also shows the label, since a label
        // queued during one frame is submitted with the next.
        assertTrue(out.contains("> frame\n  label Steve (30s)\n  drew abdiksmod world_box rendering, 36 indices"), out);
    }

    @Test
    void typedChatStillGoesToTheGroupAfterItsPassphraseChanged(@TempDir Path dir) throws Exception {
        // Joins a group, sends chat to it, then changes its passphrase while group chat mode is
        // on.
        String out = launch(dir, "/abm eula accept", "/abm group abc one hi", "wait 5", "/abm chat group",
                "/abm group abc two again", "wait 2", "say hello");
        // The typed line reaches the group and is never sent to the server.
        assertTrue(out.contains("(to [abc]) hello") && !out.contains("-> server: hello"), out);
    }

    @Test
    void hideVanillaBarSkipsMinecraftsOwnBossBar(@TempDir Path dir) throws Exception {
        String out = launch(dir, "join", "boss 0.5 Necron", "hud", "config hideVanillaBossBar true", "hud");
        // The first hud draws the vanilla bar; after the flag is set, it is hidden.
        assertTrue(out.contains("> hud\n  vanilla boss bar drawn") && out.contains("> hud\n  vanilla boss bar hidden by the mod"), out);
    }

    @Test
    void aWhitelistEntryWithCapitalsStillWatchesItsBossBar(@TempDir Path dir) throws Exception {
        String out = launch(dir, "join", "config bossBarWhitelist [\"Necron\"]", "boss 0.5 Necron", "hud");
        // A whitelist entry in capitals still matches, and the line shows the percent with one
        // decimal.
        assertTrue(out.contains(" Necron 50.0%"), out);
    }

    @Test
    void anAiKeyBelongsToItsPlatformAndClearKeyClearsOnlyThatOne(@TempDir Path dir) throws Exception {
        // AI Settings: a Gemini key typed, then ChatGPT's (none) cleared and Gemini picked again.
        String out = launch(dir, "join", "config aiEnabled true", "key RBRACKET", "click Chat", "drag 244 146 244 146",
                "click Edit AI Settings", "click API Key", "type gem-key", "click Platform", "click Clear Key", "click Platform",
                "close", "close", "/abm ai hello", "wait 3", "config aiPlatform \"chatgpt\"", "/abm ai hello");
        // Marks where the platform is switched, so the two checks split the output there.
        int chatgpt = out.indexOf("aiPlatform = chatgpt");
        // Before the switch, the answer comes from the platform whose key was typed.
        assertTrue(out.lastIndexOf("[AI] gemini-2.0-flash (0 earlier): hello", chatgpt) > 0, out);
        // After the switch no key is found for the other platform, so Clear Key removed only that
        // platform's key.
        assertTrue(out.indexOf("No AI API key saved", chatgpt) > 0, out);
    }
}
