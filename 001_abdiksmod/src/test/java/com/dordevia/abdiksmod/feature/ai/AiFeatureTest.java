/*
 * Drives the AI feature end to end against the AiStandin server, whose OpenAI and Gemini URLs are
 * put into system properties once before any test runs. Each test resets the AI settings in
 * AbdiksConfig, signs in as Steve with a fresh connection and player, saves an API key, and marks
 * how many chat lines already exist so that later lookups only see new lines. Tests then enter
 * through AbmCommand, the chat, relay and tick hooks of AiFeature, or AiActions directly. They
 * poll chat or the connection's sent list until the expected text appears or five seconds pass.
 */
package com.dordevia.abdiksmod.feature.ai;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import com.dordevia.abdiksmod.command.AbmCommand;
import com.dordevia.abdiksmod.config.AbdiksConfig;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.User;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.ai.AiStandin;

/** The AI feature against the AI stand-in; the stand-in answers "model (n earlier): last question". */
class AiFeatureTest {
    /**
     * Shared by all tests in the class; it is started once in startStandin and stopped once in
     * stopStandin.
     */
    private static AiStandin standin;
    private final Minecraft mc = Minecraft.getInstance();
    /**
     * Index into the recent chat list from which awaitChatOrNull starts searching. It is set in
     * setUp and set again mid-test when earlier answers would otherwise match the same needle.
     */
    private int chatMark;

    @BeforeAll
    static void startStandin() throws IOException {
        standin = AiStandin.start();
        // Both URL properties are set before any test touches the feature, so every request in
        // this class is addressed to AiStandin's endpoints.
        System.setProperty("abdiksmod.openai.url", standin.openAiUrl());
        System.setProperty("abdiksmod.gemini.url", standin.geminiUrl());
    }

    @AfterAll
    static void stopStandin() {
        standin.stop();
    }

    @BeforeEach
    void setUp() {
        AbdiksConfig cfg = AbdiksConfig.get();
        // Every test starts from the same settings: Gemini, trigger token ai, no plain keyword,
        // only the user's own triggers, relay reading and sending back on, unsafe actions off, no
        // commands and ten history messages.
        cfg.aiEnabled = true;
        cfg.aiPlatform = "gemini";
        cfg.aiTriggerToken = "ai";
        cfg.aiPlainKeyword = "";
        cfg.aiSelfOnly = true;
        cfg.aiReadRelay = true;
        cfg.aiSendBack = true;
        cfg.aiUnsafeActions = false;
        cfg.aiCommands = new ArrayList<>();
        cfg.aiHistoryMessages = 10;
        // Called after aiPlatform is set so the feature takes up the platform; the chatgpt switch
        // later in this class calls it again for the same reason.
        AiFeature.onPlatformChanged();
        // The session user and the player are both named Steve, so the "Steve:" chat line below
        // counts as the user's own trigger under aiSelfOnly.
        mc.setUser(new User("Steve", UUID.nameUUIDFromBytes("Steve".getBytes(StandardCharsets.UTF_8)), ""));
        mc.setConnection(new ClientPacketListener());
        mc.player = new LocalPlayer(mc.getConnection(), "Steve");
        // Saved after the platform is chosen, since each platform keeps its own key.
        AiSecretStore.saveApiKey("test-key");
        chatMark = mc.gui.hud.getChat().recent().size();
    }

    @Test
    void abmAiWithoutAKeySaysHowToSetOne() {
        AiSecretStore.clear();
        // True only says the abm command was handled; the answer is the no-key hint rather than a
        // model reply.
        assertTrue(AbmCommand.tryExecute("abm ai hello"));
        assertEquals("[ABM] No AI API key saved - add one in AI Settings first.", awaitChat("API key"));
    }

    @Test
    void abmAiAnswersPrivatelyOnEitherPlatform() {
        AbmCommand.tryExecute("abm ai what is 2+2");
        // The AiStandin answer shape is the model name, the number of earlier history messages
        // (zero on a first question), then the question itself.
        assertEquals("[AI] gemini-2.0-flash (0 earlier): what is 2+2", awaitChat("earlier): what is 2+2"));
        AbdiksConfig.get().aiPlatform = "chatgpt";
        AiFeature.onPlatformChanged();
        AiSecretStore.saveApiKey("test-key"); // each platform has its own key
        AbmCommand.tryExecute("abm ai and 3+3");
        assertEquals("[AI] gpt-4o-mini (0 earlier): and 3+3", awaitChat("earlier): and 3+3"));
        // abm ai answers only in local chat, so nothing is queued on the connection for either
        // platform.
        assertTrue(mc.getConnection().takeSent().isEmpty(), "nothing goes to the server");
    }

    @Test
    void playersTriggerIsAnsweredAsChatAndRepliesAreCappedAtEightAMinute() {
        // Someone else's trigger is ignored while aiSelfOnly is on; only one request runs at a
        // time, so an answer to "from me" shows Alex's line started none.
        AiFeature.onChatMessage("Alex: ![ai] from alex");
        // Upper-case AI still matches the lower-case trigger token ai.
        AiFeature.onChatMessage("Steve: ![AI] from me");
        List<String> sent = new ArrayList<>();
        // The answer to a chat trigger leaves through the connection's sent list, so the loop
        // ticks the feature and collects sent lines until one shows up.
        await(() -> {
            AiFeature.onTick();
            sent.addAll(mc.getConnection().takeSent());
            return !sent.isEmpty();
        });
        assertEquals(List.of("gemini-2.0-flash (0 earlier): from me"), sent);

        // Replies back over the relay count against the same cap.
        List<String> replies = new CopyOnWriteArrayList<>();
        // Stops once the limit line appears or after ten questions. With one chat reply already
        // sent, a total of eight means seven relay replies got through before the cap.
        for (int i = 0; i < 10 && awaitChatOrNull("Reply limit reached") == null; i++) {
            int before = replies.size();
            AiFeature.onRelayMessage("![ai] q" + i, true, replies::add);
            // Waits for either a new reply or the limit line, so the refused question ends the
            // wait instead of timing out.
            await(() -> replies.size() > before || awaitChatOrNull("Reply limit reached") != null);
        }
        assertEquals(8, sent.size() + replies.size());
    }

    @Test
    void actionsRunOnlyWhenAllowed() {
        AbdiksConfig cfg = AbdiksConfig.get();
        cfg.aiCommands.add(command("warp", "/warp %args%", true, false));
        cfg.aiCommands.add(command("lobby", "/lobby", false, true));

        // The answer is only an action marker. With unsafe actions off, the marker is stripped and
        // not run, which leaves nothing after the colon.
        AiFeature.askLocal("<<DO:warp|crimson>>");
        assertEquals("[AI] gemini-2.0-flash (0 earlier):", awaitChat("earlier"));
        assertTrue(mc.getConnection().takeSent().isEmpty(), "aiUnsafeActions off: nothing runs");

        cfg.aiUnsafeActions = true;
        chatMark = mc.gui.hud.getChat().recent().size();
        AiFeature.askLocal("please <<DO:warp|crimson>>");
        // Two earlier messages: the previous question and its answer both count against the
        // history.
        assertEquals("[AI] gemini-2.0-flash (2 earlier): please", awaitChat("earlier"));
        assertEquals(List.of("/warp crimson"), mc.getConnection().takeSent());

        // A false second argument marks the request as not from the owner. The owner-only lobby
        // marker is removed from the text and its command is not sent.
        assertEquals("ok", AiActions.executeAndStrip("ok <<DO:lobby>>", false));
        // From the owner, but warp requires an argument and none is given, so this is refused as
        // well.
        AiActions.executeAndStrip("<<DO:warp>>", true);
        assertTrue(mc.getConnection().takeSent().isEmpty(), "owner-only from others, or no argument: refused");
        AiActions.executeAndStrip("<<DO:lobby>>", true);
        assertEquals(List.of("/lobby"), mc.getConnection().takeSent());
    }

    @Test
    void conversationKeepsHistoryMessagesTurns() {
        // With a limit of two, only the last question and answer are kept. The count stays at 2 on
        // the third ask instead of reaching 4.
        AbdiksConfig.get().aiHistoryMessages = 2;
        AiFeature.askLocal("one");
        awaitChat("(0 earlier): one");
        AiFeature.askLocal("two");
        awaitChat("(2 earlier): two");
        AiFeature.askLocal("three");
        awaitChat("(2 earlier): three");
    }

    /**
     * Builds a configured AiCommand; the phrase goes into description, which is the name the DO
     * markers refer to.
     */
    private static AiCommand command(String phrase, String command, boolean requireArgs, boolean ownerOnly) {
        AiCommand c = new AiCommand();
        c.description = phrase;
        c.command = command;
        c.requireArgs = requireArgs;
        c.ownerOnly = ownerOnly;
        return c;
    }

    /** Runs queued client tasks, then returns the first new chat line containing the text, or null. */
    private String awaitChatOrNull(String needle) {
        mc.runTasks();
        List<Component> lines = mc.gui.hud.getChat().recent();
        for (int i = chatMark; i < lines.size(); i++) {
            if (lines.get(i).getString().contains(needle)) return lines.get(i).getString();
        }
        return null;
    }

    private String awaitChat(String needle) {
        await(() -> awaitChatOrNull(needle) != null);
        return awaitChatOrNull(needle);
    }

    /**
     * Polls every 5 ms and fails the test once five seconds have passed without the condition
     * holding.
     */
    private static void await(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 5000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out");
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
