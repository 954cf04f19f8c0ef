/*
 * Exercises AutoUpdaterFeature against an UpdateServer that advertises a version and serves jar
 * bytes. Private members (checkNowSafely, tryLaunchHelper, pendingUpdate, lastReminderMillis) are
 * reached by reflection, so a check runs on demand and state can be reset. Outcomes are read as
 * new HUD chat lines. Each test resets to no pending update with the reminder gap elapsed, then
 * records the chat size, so newLines sees only this test's messages. The tests cover the offer and
 * its click commands, dismissal, sha256 refusal before the signature check, no offer for older or
 * equal versions, and the helper process swapping a staged jar.
 */
package com.dordevia.abdiksmod.feature;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.TimeUnit;

import com.dordevia.abdiksmod.command.AbmCommand;
import com.dordevia.abdiksmod.config.AbdiksConfig;
import com.dordevia.abdiksmod.feature.chat.RelayStandIns;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.updates.UpdateServer;

/**
 * The updater against the update stand-in (which signs with its own key, not the maker's) and the
 * Mojang stand-in, signed in as Alice. The mod runs as 1.0.0.0 (its fabric.mod.json).
 */
class AutoUpdaterFeatureTest {
    private static final byte[] JAR = "release 1.0.0.1".getBytes(StandardCharsets.UTF_8);
    /**
     * The reply expected once nothing is pending: after a dismiss, after a refused install, or
     * when only older or equal versions were served.
     */
    private static final String NONE_PENDING =
            "[ABM] No update is currently pending - the mod checks automatically about once an hour.";
    private static UpdateServer updates;

    private final Minecraft mc = Minecraft.getInstance();
    /**
     * Chat line count taken at the end of reset; newLines slices from this index.
     */
    private int seen;

    @BeforeAll
    static void startStandIns() throws Exception {
        RelayStandIns.start();
        updates = UpdateServer.start();
        // Points the feature's update checks at the local server for the whole class.
        System.setProperty("abdiksmod.updates.url", updates.url());
    }

    @AfterAll
    static void stopStandIns() {
        updates.stop();
    }

    @BeforeEach
    void reset() throws Exception {
        AbdiksConfig.get().autoUpdaterEnabled = true;
        RelayStandIns.signIn(RelayStandIns.ALICE);
        mc.player = new LocalPlayer(mc.getConnection(), "Steve");
        updates.serve("1.0.0.1", JAR);
        set("pendingUpdate", null);
        gapPassed();
        // Flushes client tasks still queued from earlier tests before the baseline count is taken.
        mc.runTasks();
        seen = mc.gui.hud.getChat().recent().size();
    }

    @Test
    void offersNewerVersionInChatWithInstallAndDismissLine() throws Exception {
        check();
        List<Component> lines = newLines();
        assertEquals(1, lines.size());
        assertEquals("[AbdiksMod] Update 1.0.0.1 is available - [Download & Install] [Not now]", lines.get(0).getString());
        // Only RunCommand click events are kept, so the two bracketed actions must map to install
        // and then dismiss, in that order.
        assertEquals(List.of("/abm update install", "/abm update dismiss"), lines.get(0).getSiblings().stream()
                .map(c -> c.getStyle().getClickEvent()).filter(ClickEvent.RunCommand.class::isInstance)
                .map(e -> ((ClickEvent.RunCommand) e).command()).toList());
    }

    @Test
    void dismissSilencesLevelChangesUntilTheNextCheck() throws Exception {
        check();
        // Resetting the reminder gap lets the world join re-post the pending offer, making 2.
        gapPassed();
        AutoUpdaterFeature.onWorldJoined();
        assertEquals(2, offers(), "a level change re-surfaces the pending offer");

        assertEquals("[ABM] Dismissed the offer for update 1.0.0.1 - it'll be offered again on a later check.",
                typed("abm update dismiss"));
        // After dismiss, a world join posts nothing even with the gap passed, so the count stays
        // at 2.
        gapPassed();
        AutoUpdaterFeature.onWorldJoined();
        assertEquals(2, offers());
        assertEquals(NONE_PENDING, typed("abm update install"));

        // A fresh check offers the version again, making 3.
        check();
        assertEquals(3, offers());
    }

    @Test
    void installDownloadsButRefusesJarNotSignedWithTheMakersKey() throws Exception {
        check();
        // The reply is immediate; download and verification finish on another thread, whose single
        // result line awaitReply waits for.
        assertEquals("[ABM] Downloading and verifying update 1.0.0.1 - you'll get a message here once it's ready.",
                typed("abm update install"));
        assertEquals("[AbdiksMod] AutoUpdater: downloaded jar's Ed25519 signature did not verify - refusing to install."
                + " Update server may be compromised or misconfigured; if this persists, contact support@updates.example.",
                awaitReply());
        // A refused download leaves nothing pending, so a second install reports so.
        assertEquals(NONE_PENDING, typed("abm update install"));
    }

    @Test
    void wrongSha256IsRefusedBeforeTheSignature() throws Exception {
        check();
        // The check already took in the digest for JAR; serving other bytes makes the download
        // fail the sha256 comparison before any signature check.
        updates.serve("1.0.0.1", "a different jar".getBytes(StandardCharsets.UTF_8));
        typed("abm update install");
        assertEquals("[AbdiksMod] AutoUpdater: downloaded jar's sha256 does not match /version's advertised digest"
                + " - refusing to install.", awaitReply());
        assertEquals(NONE_PENDING, typed("abm update install"));
    }

    @Test
    void olderOrEqualVersionOffersNothing() throws Exception {
        // Equal and lower versions are each checked in turn, and neither may post any chat line.
        for (String version : List.of("1.0.0.0", "0.9.9.9")) {
            updates.serve(version, JAR);
            check();
        }
        assertEquals(List.of(), newLines());
        assertEquals(NONE_PENDING, typed("abm update install"));
    }

    @Test
    void extractedHelperSwapsTheStagedJarOnceTheGameHasExited(@TempDir Path dir) throws Exception {
        Path target = Files.writeString(dir.resolve("abdiksmod.jar"), "old");
        Path staged = Files.writeString(dir.resolve("abdiksmod.jar.staged-update"), "new");
        // Runs ClosingGame in a separate JVM on the test classpath, so the helper must outlive a
        // process that really exits.
        Process game = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), ClosingGame.class.getName(),
                target.toString(), staged.toString()).redirectErrorStream(true).start();
        // Copies the child's output into the test log, which also keeps the child from blocking on
        // a full pipe.
        game.getInputStream().transferTo(System.out);
        assertTrue(game.waitFor(60, TimeUnit.SECONDS));
        assertEquals(0, game.exitValue());
        // The helper works after the game has exited, so the test waits up to 60 s for the staged
        // file to disappear before checking the target.
        long deadline = System.currentTimeMillis() + 60_000L;
        while (Files.exists(staged) && System.currentTimeMillis() < deadline) {
            Thread.sleep(50);
        }
        assertEquals("new", Files.readString(target));
    }

    /** A game that hands a staged jar to the mod's helper launch (extract + java -jar) and exits. */
    static final class ClosingGame {
        /**
         * Calls the private tryLaunchHelper(target, staged) by reflection and returns, ending this
         * process.
         */
        public static void main(String[] args) throws Exception {
            Method launch = AutoUpdaterFeature.class.getDeclaredMethod("tryLaunchHelper", Path.class, Path.class);
            launch.setAccessible(true);
            launch.invoke(null, Path.of(args[0]), Path.of(args[1]));
        }
    }

    /** One run of the hourly check (the scheduler first runs it 15 s after init). */
    private void check() throws Exception {
        // Invokes the private check directly instead of waiting for the scheduler, then runs
        // queued client tasks so any offer reaches chat.
        Method check = AutoUpdaterFeature.class.getDeclaredMethod("checkNowSafely");
        check.setAccessible(true);
        check.invoke(null);
        mc.runTasks();
    }

    /** The 30 s between chat reminders has passed. */
    private static void gapPassed() throws Exception {
        set("lastReminderMillis", 0L);
    }

    /**
     * Writes a private static field of AutoUpdaterFeature; the null target works because the field
     * is static.
     */
    private static void set(String field, Object value) throws Exception {
        Field f = AutoUpdaterFeature.class.getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, value);
    }

    /**
     * Chat lines posted since reset, from index seen to the end.
     */
    private List<Component> newLines() {
        List<Component> all = mc.gui.hud.getChat().recent();
        return all.subList(seen, all.size());
    }

    private long offers() {
        // Counts offer lines by their "is available" text.
        return newLines().stream().filter(c -> c.getString().contains("is available")).count();
    }

    /** A command typed as {@code /<command>} (ClientCommandMixin hands it to AbmCommand); returns its chat reply. */
    private String typed(String command) {
        assertTrue(AbmCommand.tryExecute(command));
        List<Component> lines = newLines();
        // Takes the last new line as the reply, which assumes the command posted at least one
        // line.
        return lines.get(lines.size() - 1).getString();
    }

    /** The install thread's one chat reply, as text. */
    private String awaitReply() throws Exception {
        // Counts first, then polls while running client tasks, and finally requires exactly one
        // new line, so a second message would fail the test.
        int before = newLines().size();
        RelayStandIns.await(() -> {
            mc.runTasks();
            return newLines().size() > before;
        }, "the install's reply");
        List<Component> lines = newLines();
        assertEquals(before + 1, lines.size());
        return lines.get(before).getString();
    }
}
