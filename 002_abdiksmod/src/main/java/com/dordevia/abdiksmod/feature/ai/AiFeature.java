/*
 * Turns chat lines, relay messages and local asks into AI requests and routes the answers back
 * out. onChatMessage and onRelayMessage check config and pull a prompt from a "![TOKEN]" marker or
 * a whole-word keyword, then call dispatch. dispatch allows one request at a time, discovers and
 * caches the model list on first use, and hands off to sendWithFallback. That walk tries models
 * one by one, recording dead and cooling-down ones, and passes the first answer to deliver, which
 * runs action markers, trims the text and feeds a sink. The real-chat sink only queues text, so
 * onTick must be called regularly to drain it at one line per second under a per-minute cap.
 */
package com.dordevia.abdiksmod.feature.ai;

import com.dordevia.abdiksmod.accessor.AbmChat;
import com.dordevia.abdiksmod.accessor.ChatSender;
import com.dordevia.abdiksmod.config.AbdiksConfig;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;

/**
 * The brain behind the AI auto-reply. Watches incoming chat (and relay
 * messages) for the trigger token or plain keyword, takes the question, asks
 * the selected AI platform, and drips the answer back out.
 *
 * Triggers are found by scanning the chat line for "![TOKEN]" anywhere in it,
 * rather than through a client-side command.
 *
 * Answers asked from chat go out as real chat messages, paced at least
 * {@link #SEND_INTERVAL_MILLIS} apart, so the asker actually sees them.
 *
 * All gating (enabled, API key, self-only vs everyone) lives here; the rest of
 * the feature is plumbing.
 */
public final class AiFeature {
    /**
     * The supported AI platforms. The id strings double as the "aiPlatform"
     * config values.
     */
    public static final String[] PLATFORMS = { "gemini", "chatgpt" };

    /**
     * Discovered model names, in the order the platform client returned them.
     * Populated on the first ask via the platform's model listing and cleared
     * by {@link #onPlatformChanged}. null = not queried yet.
     */
    private static volatile List<String> modelCandidates = null;
    private static volatile boolean modelResolutionInFlight = false;

    /**
     * Whether an AI request (discovery or answer) is currently in flight.
     * Cleared when the request resolves or is abandoned. While set, new asks
     * are dropped, so a spammed trigger can't pile up concurrent requests.
     */
    private static volatile boolean dispatchInFlight = false;

    /**
     * Whether the in-flight request was triggered by the local player rather
     * than someone else. Set at {@link #dispatch} start and handed to
     * {@link AiActions} when the answer is delivered from the async callback.
     * Only one dispatch is ever in flight, so a single field is enough.
     */
    private static volatile boolean currentDispatchSelf = false;

    /**
     * The model that most recently answered, so the next ask tries it first
     * instead of always walking the discovered list from the top. Cached by
     * name, not index. Cleared on any failure of this model.
     */
    private static volatile String lastGoodModel = null;

    /**
     * Models that failed permanently (HTTP 404 / 400) during the current
     * request's fallback walk. Skipped for the rest of the walk. Cleared at
     * the start of each new request.
     */
    private static final Set<String> deadModels = ConcurrentHashMap.newKeySet();
    /**
     * Models that failed with any other error, with the time they're cooling
     * down until. Checked during the fallback walk; expired entries are
     * dropped and tried again. Kept across requests; cleared on a platform
     * change.
     */
    private static final Map<String, Long> modelCooldownUntil = new ConcurrentHashMap<>();
    /**
     * Sixty seconds. It is the cooldown for a model that failed with a non-permanent error, and it
     * is also the length of the sliding window that allowChatReply counts sends in.
     */
    private static final long COOLDOWN_MILLIS = 60_000L;

    /** Minimum time between two chat messages sent from the outbox. */
    private static final long SEND_INTERVAL_MILLIS = 1000L;

    /**
     * Self-imposed cap on AI chat replies within any 60-second window. A
     * circuit breaker against a runaway reply loop (e.g. an answer echoing
     * back as a new question), not a speed limit on normal use;
     * {@link #SEND_INTERVAL_MILLIS} handles pacing.
     */
    private static final int MAX_CHAT_REPLIES_PER_MINUTE = 8;

    /**
     * Timestamps (epoch millis) of recent AI chat replies actually allowed
     * out, used to enforce MAX_CHAT_REPLIES_PER_MINUTE. Anything older than
     * 60s is pruned from the front on every check. Guarded by the
     * synchronized allowChatReply.
     */
    private static final ArrayDeque<Long> recentChatSendTimes =
        new ArrayDeque<>();

    /** True once we've warned about the cap for the current continuous
     *  over-cap stretch, so the notice isn't repeated on every check. Reset
     *  as soon as a send is allowed again. */
    private static boolean rateCapWarned = false;

    /**
     * Checks whether one more AI chat reply is allowed right now, and if so
     * records that it's being sent at this moment. Returns true if the caller
     * should go ahead and send, false if it should be dropped (cap hit for
     * this 60s window, see {@link #MAX_CHAT_REPLIES_PER_MINUTE}).
     *
     * On the first denial of an over-cap stretch it logs a warning and posts
     * a one-time local notice.
     */
    private static synchronized boolean allowChatReply() {
        // The same timestamp is used both for pruning and as the recorded send time, so one call
        // sees one consistent moment.
        long now = System.currentTimeMillis();
        // Prune anything outside the 60s window first so the count is honest.
        while (!recentChatSendTimes.isEmpty() && now - recentChatSendTimes.peekFirst() > COOLDOWN_MILLIS) {
            recentChatSendTimes.removeFirst();
        }
        // With 8 sends recorded in the window, the ninth is refused. An entry exactly 60 000 ms
        // old still counts, because pruning only removes entries older than that (strict >).
        if (recentChatSendTimes.size() >= MAX_CHAT_REPLIES_PER_MINUTE) {
            if (!rateCapWarned) {
                // The flag is set before notifying, so the log line and the chat notice appear
                // once per over-cap stretch. It is only touched under this method's lock.
                rateCapWarned = true;
                System.out.println("[AbdiksMod] AI: hit the " + MAX_CHAT_REPLIES_PER_MINUTE
                    + "/minute chat-reply cap - dropping further replies until it clears."
                    + " If this fires repeatedly something is triggering the AI in a loop.");
                AbmChat.info("AI", "Reply limit reached (" + MAX_CHAT_REPLIES_PER_MINUTE
                    + "/min) - pausing chat replies so you don't get muted.");
            }
            // Denials are not recorded, so refused replies don't lengthen the stretch. The cap
            // clears as soon as the oldest recorded send ages out.
            return false;
        }
        // Allowed - record it and clear the warning flag since the cap isn't
        // an issue right now anymore.
        rateCapWarned = false;
        // Appending at the back keeps the deque sorted by time, which the front-only pruning above
        // relies on.
        recentChatSendTimes.addLast(now);
        return true;
    }

    /** Answers waiting to go out as real chat. Drained one per
     *  {@link #SEND_INTERVAL_MILLIS} by {@link #onTick}. */
    private static final Queue<String> outbox = new ArrayDeque<>();

    /** Wall-clock ms of the most recent chat line we actually sent from the
     *  drip loop. Zero means "never sent in this session", which lets the
     *  first message go out immediately. */
    private static long lastSendMillis = 0L;

    /**
     * All state and behaviour are static, so no instance is ever made.
     */
    private AiFeature() {}

    /**
     * Inspects a chat line for the trigger token (or the plain keyword) and,
     * on a match, asks the AI and queues the answer as real chat.
     */
    public static void onChatMessage(String plainText) {
        // Config is read again for every line, so a changed setting takes effect on the next
        // message.
        AbdiksConfig cfg = AbdiksConfig.get();
        if (!cfg.aiEnabled) return;

        // Drop echoes of lines we ourselves just sent, so an answer containing
        // a trigger can't feed back as a brand-new question.
        if (isOwnEcho(plainText)) return;
        // In self-only mode, lines from any other sender are rejected before any prompt parsing.
        if (cfg.aiSelfOnly && !ChatSender.isSentByLocalPlayer(plainText)) return;

        // The token marker is tried first. A marker with nothing after it, such as "![ai]", yields
        // an empty string and falls through to keyword detection.
        String prompt = extractPrompt(plainText, cfg.aiTriggerToken);
        if (prompt == null || prompt.isBlank()) {
            // Fall back to a plain keyword in everyday chat.
            prompt = extractKeywordPrompt(plainText, cfg.aiPlainKeyword);
        }
        if (prompt == null || prompt.isBlank()) return;

        System.out.println("[AbdiksMod] AI trigger matched in chat line: " + plainText);
        // The sender is checked again here because in non-self-only mode the earlier check never
        // ran. The answer goes to the outbox via REAL_CHAT_SINK.
        dispatch(prompt, ChatSender.isSentByLocalPlayer(plainText), REAL_CHAT_SINK);
    }

    /**
     * Recent messages WE sent, kept so {@link #isOwnEcho} can recognize the
     * server echoing them back. A small bounded ring is enough.
     */
    private static final ArrayDeque<String> ownRecentMessages =
        new ArrayDeque<>();
    /**
     * Once a thirteenth line is remembered, the oldest one is evicted.
     */
    private static final int OWN_MESSAGE_MEMORY = 12;

    /** Remembers text we ourselves just sent so its echo can be dropped. */
    private static synchronized void rememberOwnMessage(String text) {
        // Stored trimmed because isOwnEcho compares against a trimmed body.
        ownRecentMessages.addLast(text.trim());
        while (ownRecentMessages.size() > OWN_MESSAGE_MEMORY) {
            ownRecentMessages.removeFirst();
        }
    }

    /**
     * Whether a chat line is an echo of one of our own recent messages. The
     * part before the first ": " (the sender prefix) is dropped, and the rest
     * must equal or end with a remembered line.
     */
    private static synchronized boolean isOwnEcho(String plainText) {
        // Formatting is stripped so colour codes in the echoed line don't prevent a match.
        String body = ChatSender.stripFormatting(plainText);
        int sep = body.indexOf(": ");
        // sep > 0 requires a non-empty prefix. Example: "Steve: hello" gives the body "hello",
        // while a line with no ": " is compared whole.
        if (sep > 0) body = body.substring(sep + ": ".length());
        body = body.trim();
        for (String sent : ownRecentMessages) {
            // endsWith also matches when extra text is left in front of the remembered line after
            // splitting at the first ": ".
            if (body.equals(sent) || body.endsWith(sent)) return true;
        }
        return false;
    }

    /**
     * Ingress path for asks arriving over the relay.
     *
     * Only active when both the AI and relay reading are enabled. With
     * self-only on, only messages from the player themselves are answered.
     * When answer-back is on, the reply goes out over the same channel the
     * question came in on (subject to the chat-reply cap); otherwise it is
     * queued as real chat.
     *
     * @param plainText the relayed message text
     * @param fromSelf  whether the relayed message was sent by the local player
     * @param replyTo   delivers the answer back over the channel the request
     *                  arrived on
     */
    public static void onRelayMessage(String plainText, boolean fromSelf, Consumer<String> replyTo) {
        AbdiksConfig cfg = AbdiksConfig.get();
        // Relay asks need both the AI switch and the relay-reading switch.
        if (!cfg.aiEnabled || !cfg.aiReadRelay) return;
        // Relay messages carry their sender flag, so self-only needs no text parsing here.
        if (!fromSelf && cfg.aiSelfOnly) return;
        // Same extraction order as chat: the token marker first, then the keyword.
        String prompt = extractPrompt(plainText, cfg.aiTriggerToken);
        if (prompt == null || prompt.isBlank()) {
            prompt = extractKeywordPrompt(plainText, cfg.aiPlainKeyword);
        }
        if (prompt == null || prompt.isBlank()) return;
        System.out.println("[AbdiksMod] AI trigger matched in relay message: " + plainText);
        // With answer-back on, the reply skips the outbox and its one-second pacing. It still
        // passes the per-minute cap, so relay replies and chat replies share one budget.
        if (cfg.aiSendBack) {
            dispatch(prompt, fromSelf, text -> {
                // A capped answer is dropped silently here; the one-time notice comes from
                // allowChatReply itself.
                if (allowChatReply()) replyTo.accept(text);
            });
        } else {
            dispatch(prompt, fromSelf, REAL_CHAT_SINK);
        }
    }

    /**
     * Runs a local AI request with no chat scan and no trigger. The answer
     * lands in local chat via an info line.
     */
    public static void askLocal(String prompt) {
        // Local asks count as self-triggered for AiActions. They print through LOCAL_SINK, so they
        // never touch the outbox or the chat cap, but they are still refused while another request
        // is in flight.
        dispatch(prompt, true, LOCAL_SINK);
    }

    /**
     * Whole-word keyword detection: {@code keyword} as its own word anywhere
     * in the message body (the part after the sender prefix). The extracted
     * prompt is the full body, keyword included. An empty keyword disables
     * this mode.
     */
    private static String extractKeywordPrompt(String plainText, String keyword) {
        // A null or blank keyword turns keyword detection off entirely.
        if (keyword == null || keyword.isBlank()) return null;
        String stripped = ChatSender.stripFormatting(plainText);
        int sep = stripped.indexOf(": ");
        // Same sender-prefix split as isOwnEcho. Without ": " the whole stripped line is the body.
        String body = sep > 0 ? stripped.substring(sep + ": ".length()) : stripped;
        // Only the body is searched, so a keyword that appears only in the sender's name does not
        // trigger.
        if (!ChatSender.containsWholeName(body, keyword)) return null;
        // The keyword stays in the prompt - removing it mid-line would leave
        // the question incoherent.
        return body.trim();
    }

    /**
     * Extracts the prompt that follows the first instance of "![TOKEN]" in a
     * chat line (case-insensitive). Returns {@code null} when the trigger
     * isn't present. An empty/blank prompt is returned as the empty string
     * (caller drops it).
     */
    private static String extractPrompt(String plainText, String token) {
        // A null or blank token turns marker detection off.
        if (token == null || token.isBlank()) return null;
        String marker = "![" + token + "]";
        // Both sides are lowercased with Locale.ROOT so matching doesn't vary with the default
        // locale. The index found in the lowercased text is then applied to the original, which
        // keeps the prompt's own case.
        String haystackLower = plainText.toLowerCase(java.util.Locale.ROOT);
        String markerLower = marker.toLowerCase(java.util.Locale.ROOT);
        int idx = haystackLower.indexOf(markerLower);
        if (idx < 0) return null;
        // Example: with token "ai" and the line "Steve: ![AI] what is 2+2", the marker matches at
        // the '!' and the prompt is "what is 2+2". Only the first marker counts.
        return plainText.substring(idx + marker.length()).trim();
    }

    /** Whether {@code platform} names one of the supported AI platforms. */
    private static boolean isKnownPlatform(String platform) {
        // Exact, case-sensitive comparison against PLATFORMS.
        for (String known : PLATFORMS) {
            if (known.equals(platform)) return true;
        }
        return false;
    }

    /**
     * Sends one prompt, together with the recent conversation, to whichever
     * AI platform is selected in config.
     */
    private static void askActivePlatform(String model, String apiKey, String prompt, AiCallbacks.ResultCallback callback) {
        // History is fetched for every attempt, so each model in a fallback walk gets the same
        // recent conversation.
        List<AiConversation.Turn> history = AiConversation.recent();
        // Any value other than "chatgpt" goes to Gemini. dispatch has already rejected unknown
        // platform ids before this point.
        if ("chatgpt".equals(AbdiksConfig.get().aiPlatform)) {
            AiOpenAiClient.askAsync(model, apiKey, prompt, history, callback);
        } else {
            AiGeminiClient.askAsync(model, apiKey, prompt, history, callback);
        }
    }

    /** Lists chat-capable models on whichever platform is selected in config. */
    private static void listModelsForActivePlatform(String apiKey, AiCallbacks.ModelListCallback callback) {
        // Same routing rule as askActivePlatform.
        if ("chatgpt".equals(AbdiksConfig.get().aiPlatform)) {
            AiOpenAiClient.listModelsAsync(apiKey, callback);
        } else {
            AiGeminiClient.listModelsAsync(apiKey, callback);
        }
    }

    /**
     * Drops the conversation, the cached model list and the per-model
     * failure state, so the next ask starts fresh on the new platform.
     */
    public static void onPlatformChanged() {
        // The model list, dead set and cooldowns are keyed by the old platform's model names, so
        // they are dropped. lastGoodModel is kept, but preferGoodModel ignores it when the new
        // list doesn't contain it.
        AiConversation.clear();
        modelCandidates = null;
        deadModels.clear();
        modelCooldownUntil.clear();
    }

    /**
     * Starts one AI request. Only ONE request is allowed in flight at a time;
     * while busy, a new ask is ignored (only logged) rather than queued, so a
     * backlog of answers can't flood chat once the first one lands.
     *
     * Without an API key the player is told so through the answer sink; an
     * unknown platform is only logged.
     */
    private static void dispatch(String prompt, boolean self, Consumer<String> answerSink) {
        // Enabled state and platform are checked again here because askLocal reaches dispatch
        // without the callers' checks.
        AbdiksConfig cfg = AbdiksConfig.get();
        if (!cfg.aiEnabled) {
            System.out.println("[AbdiksMod] AI dispatch() called but aiEnabled is false - ignoring");
            return;
        }
        // The key is loaded on every dispatch, so a newly saved key applies to the next ask.
        String apiKey = AiSecretStore.loadApiKey();
        if (apiKey == null || apiKey.isBlank()) {
            System.out.println("[AbdiksMod] AI dispatch() called but no API key is saved - ignoring");
            // Unlike the other rejections, a missing key is reported through the sink. With
            // REAL_CHAT_SINK, that notice is queued as a public chat line.
            deliver("(AI: no API key set - add one in AI Settings.)", answerSink);
            return;
        }
        // Unknown platform id from a hand-edited or stale config - reject up
        // front.
        if (!isKnownPlatform(cfg.aiPlatform)) {
            System.out.println("[AbdiksMod] AI dispatch() called with unknown platform '" + cfg.aiPlatform + "' - ignoring");
            return;
        }

        // One request in flight at a time.
        if (dispatchInFlight) {
            System.out.println("[AbdiksMod] AI request already in progress - ignoring this one, try again once it finishes");
            return;
        }
        // Set before any async work starts. Every ending path (answer, refusal, discovery failure,
        // exhausted list) clears it again.
        dispatchInFlight = true;
        // Kept in a field because deliver later runs on a worker thread without access to this
        // parameter.
        currentDispatchSelf = self;
        // Dead marks from the previous request are forgotten, so a model rejected then gets tried
        // again. Cooldowns are not cleared here.
        deadModels.clear(); // per-request memory only

        // Read once into a local so a concurrent onPlatformChanged can't null it between the check
        // and the use.
        List<String> candidates = modelCandidates;
        if (candidates != null) {
            sendWithFallback(preferGoodModel(candidates), 0, apiKey, prompt, answerSink);
            return;
        }
        // First ask on a platform: the discovery result arrives on a background thread, and the
        // request continues from that callback.
        listModelsForActivePlatform(apiKey, (success, models, error) -> {
            if (!success) {
                System.out.println("[AbdiksMod] AI model discovery failed: " + error);
                // Released before delivering the notice so the next ask isn't refused.
                dispatchInFlight = false;
                deliver("(AI unavailable - couldn't reach the service. Check the API key / credits.)", answerSink);
                return;
            }
            // Cache for next time; the last model that answered goes first.
            modelCandidates = models;
            sendWithFallback(preferGoodModel(models), 0, apiKey, prompt, answerSink);
        });
    }

    /** How many per-model failure lines the current request has already
     *  printed. Capped so a full-list walk can't spam the console. */
    private static int failuresLoggedThisRequest = 0;
    /**
     * At most four failure lines are printed per request.
     */
    private static final int MAX_FAILURES_LOGGED = 4;

    /**
     * Logs ONE "model X failed" line for the current request, bounded by
     * {@link #MAX_FAILURES_LOGGED}. {@code outcome} describes what happened
     * ("permanently rejected" / "on cooldown").
     */
    private static void logCandidateFailure(String model, String outcome, String error) {
        // The post-increment compares the old count, so failures 1 to 4 print and later ones are
        // silent until a walk restarts at index 0.
        if (failuresLoggedThisRequest++ >= MAX_FAILURES_LOGGED) return;
        // Trim a huge API error body down to something readable.
        String detail = error == null ? "(no message)" : error;
        // Example: a 1 000-character error body prints its first 400 characters followed by "...".
        if (detail.length() > 400) detail = detail.substring(0, 400) + "...";
        System.out.println("[AbdiksMod] AI model '" + model + "' " + outcome + ": " + detail);
    }

    /**
     * Stable-reorders the discovered list so the last model that actually
     * answered is tried first. Returns the list itself (no copy) when there's
     * no such model, it isn't in the list, or it's already the head.
     */
    private static List<String> preferGoodModel(List<String> models) {
        // Read once because a callback on another thread may change it.
        String good = lastGoodModel;
        // Example: [a, b, c] with lastGoodModel "c" becomes a new list [c, a, b]. With "a", an
        // unknown name, or null, the original list is returned unchanged.
        if (good == null || !models.contains(good) || models.get(0).equals(good)) {
            return models;
        }
        List<String> ordered = new ArrayList<>(models.size());
        ordered.add(good);
        for (String m : models) {
            if (!m.equals(good)) ordered.add(m);
        }
        return ordered;
    }

    /**
     * Walks candidates in order until one answers, or we run out.
     *
     * Failure handling:
     *   "BLOCKED: " - a safety refusal; the walk stops, nothing is delivered.
     *   HTTP 404 / 400 - the model can't answer on this key; it is marked
     *       dead for the rest of this request and the walk moves on.
     *   anything else - the model is put on cooldown for COOLDOWN_MILLIS and
     *       the walk moves on.
     * Any failure of the last good model forgets it.
     */
    private static void sendWithFallback(List<String> candidates, int index, String apiKey, String prompt, Consumer<String> answerSink) {
        // Only the first call of a walk passes index 0; every further step passes index + 1. That
        // makes index 0 a reliable marker for a new request.
        if (index == 0) failuresLoggedThisRequest = 0; // new request - re-arm the cap
        if (index >= candidates.size()) {
            // Walked the whole list without an answer.
            System.out.println("[AbdiksMod] AI request failed: every candidate model was rejected or on cooldown, giving up on this prompt");
            // Released before the final notice so the next ask can start.
            dispatchInFlight = false;
            deliver("(AI unavailable right now - no working model. Check the API key / credits.)", answerSink);
            return;
        }
        String model = candidates.get(index);
        // Skips recurse synchronously on the current thread; only a real attempt goes async.
        if (deadModels.contains(model)) {
            // Already failed permanently earlier in this request.
            sendWithFallback(candidates, index + 1, apiKey, prompt, answerSink);
            return;
        }
        // An entry here is either mid-cooldown (skip it) or expired (remove
        // and give the model another try).
        Long cooldownUntil = modelCooldownUntil.get(model);
        if (cooldownUntil != null) {
            // Example: a model that failed at t = 10 000 ms is skipped by every walk until t = 70
            // 000 ms.
            if (cooldownUntil > System.currentTimeMillis()) {
                sendWithFallback(candidates, index + 1, apiKey, prompt, answerSink);
                return;
            }
            // An expired entry is removed before the retry, so a model that now answers leaves no
            // stale entry behind.
            modelCooldownUntil.remove(model);
        }
        // The callback runs on the client's worker thread, and the next attempt is started from
        // inside it. A walk therefore chains across threads, one model at a time.
        askActivePlatform(model, apiKey, prompt, (success, textOrError) -> {
            if (success) {
                // Released before recording and delivering, so a new ask can start while this
                // answer is still being processed.
                dispatchInFlight = false;
                lastGoodModel = model; // next ask tries this model first
                // Remember the raw exchange for short-term memory.
                AiConversation.record(prompt, textOrError);
                deliver(textOrError, answerSink);
            } else if (textOrError != null && textOrError.startsWith("BLOCKED: ")) {
                // A safety refusal, not a broken model: stop here instead of
                // asking the same question of every other model.
                System.out.println("[AbdiksMod] AI answer blocked: " + textOrError.substring("BLOCKED: ".length()));
                // Nothing is delivered, so a refused prompt gets no reply in chat; only the
                // console line shows it.
                dispatchInFlight = false;
            } else if (textOrError != null && (textOrError.contains("HTTP 404") || textOrError.contains("HTTP 400"))) {
                // Permanent: this model can't answer at all on this key.
                logCandidateFailure(model, "permanently rejected", textOrError);
                // Matches the status text that the clients put into their error messages, for
                // example "OpenAI API returned HTTP 400: ...".
                deadModels.add(model);
                if (model.equals(lastGoodModel)) lastGoodModel = null;
                sendWithFallback(candidates, index + 1, apiKey, prompt, answerSink);
            } else {
                // Temporary: cool down, move on.
                logCandidateFailure(model, "on cooldown", textOrError);
                // The cooldown outlives this request, so later asks also skip the model until the
                // time passes.
                modelCooldownUntil.put(model, System.currentTimeMillis() + COOLDOWN_MILLIS);
                if (model.equals(lastGoodModel)) lastGoodModel = null;
                sendWithFallback(candidates, index + 1, apiKey, prompt, answerSink);
            }
        });
    }

    /** Answer lands in local chat as an info line. */
    private static final Consumer<String> LOCAL_SINK = text -> AbmChat.info("AI", text);
    /** Answer is queued to go out as a real chat message others can see. */
    private static final Consumer<String> REAL_CHAT_SINK = text -> {
        // Locks the class monitor, which is the same lock onTick holds as a synchronized static
        // method. Queuing and draining therefore never run at once.
        synchronized (AiFeature.class) {
            // Sanitized when queued, so everything in the outbox is ready to send as it is.
            outbox.add(sanitize(text));
        }
    };

    /**
     * Longest answer delivered as-is. Longer answers are cut to their first
     * sentence, or dropped when there's no sentence break within the limit.
     */
    private static final int MAX_ANSWER_LENGTH = 240;

    /**
     * Final step for both answers and status notices: run actions, flatten to one line, enforce
     * the length limit, then hand off to the sink. It never touches dispatchInFlight; callers
     * release that themselves.
     */
    private static void deliver(String text, Consumer<String> answerSink) {
        // Execute any action markers in the answer and strip them before the
        // text goes anywhere.
        text = AiActions.executeAndStrip(text, currentDispatchSelf);

        // Newlines become spaces because a chat message is a single line. Only '\n' is replaced
        // here.
        String cleaned = text.replace('\n', ' ').trim();
        // An answer made only of action markers ends here with nothing sent.
        if (cleaned.isEmpty()) return;
        // Example: a 300-character answer whose first '.' is at index 80 is cut to its first 81
        // characters.
        if (cleaned.length() > MAX_ANSWER_LENGTH) {
            // Never chop mid-word: cut at the first complete sentence, and
            // drop the answer entirely when there's no sentence break inside
            // the limit.
            String truncated = truncateAtSentence(cleaned, MAX_ANSWER_LENGTH);
            // No '.', '!' or '?' within the first 240 characters means the whole answer is
            // dropped.
            if (truncated == null) {
                System.out.println("[AbdiksMod] AI answer blocked: too long ("
                    + cleaned.length() + " > " + MAX_ANSWER_LENGTH + " chars) with no"
                    + " sentence break to cut at");
                return;
            }
            System.out.println("[AbdiksMod] AI answer was too long ("
                + cleaned.length() + " chars) - cut to first sentence ("
                + truncated.length() + " chars)");
            cleaned = truncated;
        }
        answerSink.accept(cleaned);
    }

    /**
     * Returns {@code text} cut to its first complete sentence, or null when
     * no sentence-ending punctuation ({@code . ! ?}) shows up within
     * {@code maxLen}.
     */
    private static String truncateAtSentence(String text, int maxLen) {
        // Clamps to the text length, although deliver only calls this for text longer than maxLen.
        int limit = Math.min(maxLen, text.length());
        for (int i = 0; i < limit; i++) {
            char c = text.charAt(i);
            // Any '.', '!' or '?' counts, including one inside a number such as "3.5", so the cut
            // lands at the first such character.
            if (c == '.' || c == '!' || c == '?') {
                // i + 1 keeps the punctuation mark itself in the result.
                return text.substring(0, i + 1).trim();
            }
        }
        return null;
    }

    /** Prefixes a space so an answer starting with "/" isn't sent as a command. */
    private static String sanitize(String chunk) {
        // Only a leading '/' adds the space; all other text is returned unchanged.
        return chunk.startsWith("/") ? " " + chunk : chunk;
    }

    /**
     * Drips the outbox one message per {@link #SEND_INTERVAL_MILLIS}.
     * Idles silently when the outbox is empty or there's no connection.
     */
    public static synchronized void onTick() {
        // Checked first so an empty outbox costs almost nothing on each tick.
        if (outbox.isEmpty()) return;
        long now = System.currentTimeMillis();
        // lastSendMillis starts at 0, so the first send is never held back. After that, sends are
        // at least 1 000 ms apart.
        if (now - lastSendMillis < SEND_INTERVAL_MILLIS) return;
        Minecraft client = Minecraft.getInstance();
        // Without a player or a connection the message stays queued for a later tick.
        if (client.player == null || client.getConnection() == null) return;
        String chunk = outbox.poll();
        if (chunk == null || chunk.isEmpty()) return;

        // Runaway-loop circuit breaker. allowChatReply() records the send
        // itself when it returns true, so only the denial path needs any
        // extra handling here.
        if (!allowChatReply()) {
            // Drop this message AND the rest of the queue - each would hit
            // the same cap anyway.
            outbox.clear();
            // Cleared under the class lock, so it can't race a REAL_CHAT_SINK add.
            return;
        }

        // Recorded BEFORE the send so its echo can never slip past the
        // check in onChatMessage.
        rememberOwnMessage(chunk);
        // The connection was null-checked above within this same tick.
        client.getConnection().sendChat(chunk);
        // Updated only after an actual send, so ticks that skip don't push back the next send.
        lastSendMillis = now;
    }
}
