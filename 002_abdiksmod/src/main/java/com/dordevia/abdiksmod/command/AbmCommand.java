package com.dordevia.abdiksmod.command;

import com.dordevia.abdiksmod.AbdiksModClient;
import com.dordevia.abdiksmod.accessor.AbmChat;
import com.dordevia.abdiksmod.accessor.LocalIdentity;
import com.dordevia.abdiksmod.config.AbdiksConfig;
import com.dordevia.abdiksmod.feature.AutoUpdaterFeature;
import com.dordevia.abdiksmod.feature.DingSoundFeature;
import com.dordevia.abdiksmod.feature.ai.AiFeature;
import com.dordevia.abdiksmod.feature.ai.AiSecretStore;
import com.dordevia.abdiksmod.feature.chat.ChatEula;
import com.dordevia.abdiksmod.feature.chat.ChatRoomConnection;
import com.dordevia.abdiksmod.feature.chat.MojangIdentity;
import com.dordevia.abdiksmod.feature.invite.InviteFeature;
import com.dordevia.abdiksmod.feature.partyreq.HypixelSecretStore;
import com.dordevia.abdiksmod.feature.partyreq.ProfileClient;
import com.mojang.brigadier.Command;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;

/**
 * All {@code /abm ...} commands, backed by a standalone {@link CommandDispatcher}
 * that {@link #tryExecute} runs against.
 *
 * <p>Chat-feature commands ({@code /abm dm}, {@code /abm group}) may block on the
 * network, so their work runs on background daemon threads.
 *
 * <p>Chat redirect: {@code /abm chat dm} / {@code /abm chat group} routes every plain line
 * typed in normal chat to the active DM or group instead of the server.
 * {@code /abm chat minecraft} (or the DM/group closing) switches it back off.
 *
 * <p>State is single-slot: one active DM, one active group and one global redirect mode.
 */
public final class AbmCommand {

    private static final CommandDispatcher<Object> LOCAL = new CommandDispatcher<>();
    /**
     * Every handler ignores ctx.getSource(), so any object works as the source for the local
     * dispatcher.
     */
    private static final Object DUMMY_SOURCE = new Object();

    private enum RedirectMode { NONE, DM, GROUP }

    private static ChatRoomConnection activeDm;
    private static UUID activeDmTarget;
    private static String activeDmTargetName;

    private static ChatRoomConnection activeGroup;
    private static String activeGroupCode;
    private static String activeGroupPassphrase;

    // Bumped every time activeDm/activeGroup is created; lets a connection's late
    // callbacks (onClosed() etc.) tell "this is still the live connection" apart from
    // "this is an old, already replaced connection, ignore it", so an old connection
    // can't clear the state of a newer one.
    private static int groupGeneration;
    /**
     * Each new connection's listener captures the value of its counter at creation. Its teardown
     * callbacks compare that captured value against the current counter and do nothing once a
     * newer connection has raised it. Example: DM #3 is replaced by DM #4, then #3's onClosed
     * arrives; 3 != 4, so #4's state is left alone.
     */
    private static int dmGeneration;

    private static RedirectMode redirectMode = RedirectMode.NONE;

    // The most recent unanswered DM invite, if any - only one at a time is tracked; a new
    // invite silently replaces an older, unanswered one. Volatile because they are set
    // from the invite listener and read in acceptDmInvite() on another thread.
    private static volatile UUID pendingInviteFromUuid;
    private static volatile String pendingInviteFromName;

    static {
        // The tree is registered and the invite listener installed once, when the class is first
        // loaded, before the first tryExecute can run.
        LOCAL.register(tree());
        InviteFeature.setInviteListener(new InviteFeature.InviteListener() {
            @Override
            public void onDmInvite(UUID fromUuid, String fromName, String groupCode, String groupPassphrase) {
                // A non-null group code marks a group invite. SuggestCommand only fills in the
                // chat box without running it; the trailing space leaves room for the required
                // message argument.
                if (groupCode != null) {
                    // Group invites offer a click that fills in the join command.
                    feedbackComponent(Component.literal(fromName + " invited you to their group \"" + groupCode + "\" - ")
                            .append(Component.literal("[Click to join]")
                                    .withStyle(ChatFormatting.GREEN, ChatFormatting.UNDERLINE)
                                    .withStyle(s -> s.withClickEvent(new ClickEvent.SuggestCommand(
                                            "/abm group " + groupCode + " " + groupPassphrase + " ")))));
                } else {
                    // DM invites are only remembered here; nothing is opened until the
                    // user runs /abm dm accept.
                    pendingInviteFromUuid = fromUuid;
                    // A newer DM invite overwrites both fields, so only the latest sender can be
                    // accepted.
                    pendingInviteFromName = fromName;
                    // RunCommand runs the accept command directly on click, unlike the group
                    // invite's suggestion.
                    feedbackComponent(Component.literal(fromName + " wants to start a DM - ")
                            .append(Component.literal("[Click to accept]")
                                    .withStyle(ChatFormatting.GREEN, ChatFormatting.UNDERLINE)
                                    .withStyle(s -> s.withClickEvent(new ClickEvent.RunCommand("/abm dm accept")))));
                }
            }

            @Override
            public void onDmInviteAck(UUID targetUuid, String status) {
                // Resolving the display name may need a network lookup, so report on a
                // separate daemon thread.
                Thread inviteAckThread = new Thread(() -> {
                    String name = displayName(targetUuid);
                    // Any status not listed, including a missing one, falls through to the
                    // "delivered" message.
                    switch (status == null ? "" : status) {
                        case "pending":
                            feedback(name + " isn't online with Presence right now - the invite will be delivered automatically the moment they connect (held for 60 seconds).");
                            break;
                        case "expired":
                            error(name + " didn't connect within 60 seconds, so the invite expired - run /abm dm invite " + name + " again once they're online.");
                            break;
                        case "rate-limited":
                            error("You're sending invites too fast - wait a bit before inviting " + name + " again.");
                            break;
                        case "delivered":
                        default:
                            feedback("Invite delivered to " + name + ".");
                            break;
                    }
                }, "abdiksmod-dm-invite-ack");
                // Daemon threads do not keep the game process alive on exit; every background
                // thread in this class is started the same way.
                inviteAckThread.setDaemon(true);
                inviteAckThread.start();
            }
        });
    }

    /**
     * Cached UUID -> display-name lookups (via {@link MojangIdentity#resolveName} on a
     * cache miss, falling back to the raw UUID), used to show names in chat feedback.
     */
    private static final Map<UUID, String> nameCache = new ConcurrentHashMap<>();

    private static String displayName(UUID uuid) {
        // computeIfAbsent runs the possibly slow network lookup while holding that map entry, so a
        // second caller asking for the same UUID waits for the first lookup instead of starting
        // another. Whatever comes back, a name or the fallback, stays cached for as long as the
        // class is loaded.
        return nameCache.computeIfAbsent(uuid, id -> {
            try {
                return MojangIdentity.resolveName(id);
            } catch (Exception e) {
                // The fallback is cached like a real name, so a UUID whose lookup failed keeps
                // showing as the raw UUID and is not looked up again.
                return id.toString();
            }
        });
    }

    private AbmCommand() {}

    /**
     * The source type is generic, and no executor touches it, so the same tree can be registered
     * on a dispatcher of any source type.
     */
    public static <S> LiteralArgumentBuilder<S> tree() {
        // Brigadier tries a literal child before an argument sibling whenever the literal matches,
        // so "invite", "accept" and "end" under dm, and "invite" and "leave" under group, are
        // never read as a target name or group code. A player with one of those names can still be
        // reached by UUID. Likewise `/abm apikey clear` always removes the key and never saves the
        // word "clear".
        return LiteralArgumentBuilder.<S>literal("abm")
                // bare `/abm` and `/abm gui` both open the settings GUI
                .executes(ctx -> openGui())
                .then(LiteralArgumentBuilder.<S>literal("help").executes(ctx -> help()))
                .then(LiteralArgumentBuilder.<S>literal("gui").executes(ctx -> openGui()))
                .then(LiteralArgumentBuilder.<S>literal("hud").executes(ctx -> openHudEditor()))
                .then(LiteralArgumentBuilder.<S>literal("coords").executes(ctx -> sendCoords()))
                // `/abm apikey` explains the optional personal-key path, `/abm apikey <key>`
                // saves one, and `/abm apikey clear` removes it.
                .then(LiteralArgumentBuilder.<S>literal("apikey")
                        .executes(ctx -> showApiKey())
                        .then(LiteralArgumentBuilder.<S>literal("clear").executes(ctx -> setApiKey("")))
                        .then(RequiredArgumentBuilder.<S, String>argument("key", StringArgumentType.word())
                                .executes(ctx -> setApiKey(StringArgumentType.getString(ctx, "key")))))
                .then(LiteralArgumentBuilder.<S>literal("dm")
                        .then(LiteralArgumentBuilder.<S>literal("invite")
                                .then(RequiredArgumentBuilder.<S, String>argument("target", StringArgumentType.word())
                                        .executes(ctx -> inviteDm(StringArgumentType.getString(ctx, "target")))))
                        .then(LiteralArgumentBuilder.<S>literal("accept")
                                .executes(ctx -> acceptDmInvite()))
                        .then(LiteralArgumentBuilder.<S>literal("end")
                                .executes(ctx -> endDm()))
                        .then(RequiredArgumentBuilder.<S, String>argument("target", StringArgumentType.word())
                                .then(RequiredArgumentBuilder.<S, String>argument("message", StringArgumentType.greedyString())
                                        .executes(ctx -> sendDm(
                                                StringArgumentType.getString(ctx, "target"),
                                                StringArgumentType.getString(ctx, "message"))))))
                .then(LiteralArgumentBuilder.<S>literal("group")
                        .then(LiteralArgumentBuilder.<S>literal("invite")
                                .then(RequiredArgumentBuilder.<S, String>argument("target", StringArgumentType.word())
                                        .executes(ctx -> inviteToGroup(StringArgumentType.getString(ctx, "target")))))
                        .then(LiteralArgumentBuilder.<S>literal("leave")
                                .executes(ctx -> leaveGroup()))
                        .then(RequiredArgumentBuilder.<S, String>argument("code", StringArgumentType.word())
                                .then(RequiredArgumentBuilder.<S, String>argument("passphrase", StringArgumentType.word())
                                        .then(RequiredArgumentBuilder.<S, String>argument("message", StringArgumentType.greedyString())
                                                .executes(ctx -> sendGroup(
                                                        StringArgumentType.getString(ctx, "code"),
                                                        StringArgumentType.getString(ctx, "passphrase"),
                                                        StringArgumentType.getString(ctx, "message")))))))
                .then(LiteralArgumentBuilder.<S>literal("eula")
                        // Terms of Use: always readable and never gated, so the gate's
                        // refusal message can point users here.
                        .executes(ctx -> showEula())
                        .then(LiteralArgumentBuilder.<S>literal("accept").executes(ctx -> acceptEula()))
                        .then(LiteralArgumentBuilder.<S>literal("deny").executes(ctx -> denyEula())))
                .then(LiteralArgumentBuilder.<S>literal("update")
                        .then(LiteralArgumentBuilder.<S>literal("install").executes(ctx -> updateInstall()))
                        .then(LiteralArgumentBuilder.<S>literal("dismiss").executes(ctx -> updateDismiss())))
                .then(LiteralArgumentBuilder.<S>literal("chat")
                        .then(LiteralArgumentBuilder.<S>literal("dm").executes(ctx -> chatRedirectDm()))
                        .then(LiteralArgumentBuilder.<S>literal("group").executes(ctx -> chatRedirectGroup()))
                        .then(LiteralArgumentBuilder.<S>literal("minecraft").executes(ctx -> chatRedirectMinecraft())))
                .then(LiteralArgumentBuilder.<S>literal("keybind")
                        .executes(ctx -> keybindHelp())
                        .then(LiteralArgumentBuilder.<S>literal("gui")
                                .executes(ctx -> showGuiKeybind())
                                .then(RequiredArgumentBuilder.<S, String>argument("key", StringArgumentType.word())
                                        .suggests((ctx, builder) -> {
                                            // Suggest every known key name starting with
                                            // what has been typed so far.
                                            String typed = builder.getRemaining().toUpperCase();
                                            // What has been typed is uppercased, so "rsh" still
                                            // suggests RSHIFT.
                                            for (String name : KeyNames.names()) {
                                                if (name.startsWith(typed)) builder.suggest(name);
                                            }
                                            return builder.buildFuture();
                                        })
                                        .executes(ctx -> setGuiKeybind(StringArgumentType.getString(ctx, "key"))))))
                // Private AI question (see AiFeature.askLocal): only you see the answer.
                .then(LiteralArgumentBuilder.<S>literal("ai")
                        .then(RequiredArgumentBuilder.<S, String>argument("message", StringArgumentType.greedyString())
                                .executes(ctx -> aiAsk(StringArgumentType.getString(ctx, "message")))));
    }

    /** Runs {@code command} (with the leading {@code abm} included) only if it's an {@code abm} command. */
    public static boolean tryExecute(String command) {
        // Input arrives without the leading slash. Matching "abm" exactly or "abm " with a space
        // keeps other commands such as "abmx" from being claimed.
        if (!command.equals("abm") && !command.startsWith("abm ")) {
            return false;
        }
        try {
            // No handler reads the command source, so the placeholder object only satisfies the
            // dispatcher.
            LOCAL.execute(command, DUMMY_SOURCE);
        } catch (CommandSyntaxException e) {
            // e.g. `dm`/`group` typed without its arguments - report it as a clean error.
            error(e.getMessage());
            feedback("Try /abm help");
        }
        // True is returned even after a syntax error, so the caller treats the line as handled and
        // does not forward it to the server.
        return true;
    }

    /** Lists every registered {@code /abm} command and what it does. */
    private static int help() {
        feedback("--- Abdik's Mod ---");
        feedback("/abm - open the settings menu");
        feedback("/abm gui - open the settings menu");
        feedback("/abm hud - open the HUD layout editor");
        feedback("/abm coords - send your coordinates to the chat you're on (DM/group/server)");
        feedback("/abm dm <username or uuid> <message> - send a private message (starts the DM if needed)");
        feedback("/abm dm invite <username or uuid> - notify them you want to start a DM");
        feedback("/abm dm accept - accept the most recent pending DM invite");
        feedback("/abm dm end - close the active DM");
        feedback("/abm group <code> <passphrase> <message> - send a message to a group chat (starts it if needed)");
        feedback("/abm group invite <username or uuid> - invite someone to your current group");
        feedback("/abm group leave - leave the active group");
        feedback("/abm chat dm / group / minecraft - redirect normal typed chat to the active DM/group, or back to Minecraft");
        feedback("/abm eula - read the chat Terms of Use (accept / deny)");
        feedback("/abm keybind gui <key> - rebind the GUI key (e.g. RSHIFT, GRAVE, NONE to disable)");
        feedback("/abm keybind gui - show the current GUI key");
        feedback("/abm apikey - about using your own Hypixel API key (optional)");
        feedback("/abm apikey <key> / clear - save or remove your own Hypixel API key");
        feedback("/abm ai <message> - ask the AI privately (only you see the answer)");
        return Command.SINGLE_SUCCESS;
    }

    /** Saves a personal Hypixel API key, or removes it when the key is blank. */
    private static int setApiKey(String key) {
        // The clear literal passes an empty string, and a blank key is treated the same way: the
        // stored key is removed.
        if (key == null || key.isBlank()) {
            HypixelSecretStore.clear();
            // Cached profile results are dropped on both paths, so the next party check uses the
            // current key setting.
            ProfileClient.clearCache();
            feedback("Your Hypixel API key was removed. Party checks use the mod's built-in key again.");
            return Command.SINGLE_SUCCESS;
        }
        // Surrounding whitespace is trimmed before the key is stored.
        HypixelSecretStore.saveApiKey(key.trim());
        ProfileClient.clearCache();
        feedback("Key saved.");
        feedback("It gets tried the next time someone joins your party - if Hypixel doesn't accept it, you'll be told then.");
        feedback("§7Changed your mind? §f/abm apikey clear§7 removes it.");
        return Command.SINGLE_SUCCESS;
    }

    /** Tells the user whether they already have a key saved and explains the whole trade-off. */
    private static int showApiKey() {
        String saved = HypixelSecretStore.loadApiKey();
        if (saved == null || saved.isBlank()) {
            feedback("You haven't saved a key - party checks use the mod's built-in key, so there's nothing to set up.");
        } else {
            feedback("Your own key is saved. /abm apikey clear removes it.");
        }
        printApiKeyGuide();
        return Command.SINGLE_SUCCESS;
    }

    private static void printApiKeyGuide() {
        feedback("--- Using your own Hypixel API key (optional) ---");
        feedback("§cHypixel asks players not to put their API key into websites or mods - and this is a mod.");
        feedback("§7Party checks already work without one, using the mod's built-in key. Most people should leave this alone.");
        feedback("§7It's only worth it if you keep seeing \"shared key is busy\". Anyone holding your key can read Hypixel data as you.");
        feedback("§7Your key is stored securely on your computer and only used to look up players in your party. §f/abm apikey clear§7 removes it, and you can revoke it any time at developer.hypixel.net.");
        feedback("--- If you still want one ---");
        feedback("1. developer.hypixel.net/dashboard, sign in with Discord.");
        feedback("2. \"Create App\" -> \"Personal API Key\". §7(The plain \"Create API Key\" button gives one that dies after 72 hours.)");
        feedback("3. Copy it - Hypixel shows it once, never again. Keep your own copy somewhere safe.");
        feedback("4. /abm apikey <the key>");
        feedback("§7Normal party use stays well within Hypixel's limits either way.");
    }

    /**
     * Asks the AI a question privately: the answer goes to your own chat only. Needs the
     * AI toggle on in the settings menu and a saved AI API key.
     */
    private static int aiAsk(String message) {
        AbdiksConfig cfg = AbdiksConfig.get();
        // The AI toggle is checked before the saved key, so a disabled feature reports that first.
        if (!cfg.aiEnabled) {
            error("AI is turned off - turn it on in the settings menu first.");
            return 0;
        }
        if (AiSecretStore.loadApiKey() == null) {
            error("No AI API key saved - add one in AI Settings first.");
            return 0;
        }
        feedback("Asking the AI (only you will see the answer)...");
        AiFeature.askLocal(message);
        return Command.SINGLE_SUCCESS;
    }

    private static int keybindHelp() {
        feedback("/abm keybind gui <key> - e.g. RSHIFT, RBRACKET, GRAVE, F6, NONE");
        return Command.SINGLE_SUCCESS;
    }

    /** Requests the HUD editor; {@link AbdiksModClient} opens the screen. */
    private static int openHudEditor() {
        AbdiksModClient.requestOpenHudEditor();
        return Command.SINGLE_SUCCESS;
    }

    /** Requests the settings GUI; {@link AbdiksModClient} opens the screen. */
    private static int openGui() {
        AbdiksModClient.requestOpenConfigGui();
        return Command.SINGLE_SUCCESS;
    }

    private static int sendGroup(String code, String passphrase, String message) {
        // The Terms of Use check runs on the client thread before any thread is started, so a
        // refused send never touches the network.
        if (!eulaGate()) return 0;
        // Connecting may block on the network, so run the whole thing off the client thread.
        Thread groupSendThread = new Thread(() -> sendGroupBlocking(code, passphrase, message), "abdiksmod-chat-group");
        groupSendThread.setDaemon(true);
        groupSendThread.start();
        return Command.SINGLE_SUCCESS;
    }

    // Synchronized, like sendDmBlocking and openDmConnection, so two quick sends never open two
    // connections at once.
    private static synchronized void sendGroupBlocking(String code, String passphrase, String message) {
        // A changed passphrase for the same code needs a fresh connection, so close the
        // old one and open a new one below.
        boolean passphraseChanged = !passphrase.equals(activeGroupPassphrase);
        // A new connection is opened when no group exists, when the code differs, or when the
        // passphrase differs. The same code with the same passphrase reuses the open connection
        // and only sends the message.
        if (activeGroup == null || !code.equals(activeGroupCode) || passphraseChanged) {
            // The counter is raised before the old group is closed, so callbacks from any earlier
            // group no longer match and are ignored.
            final int generation = ++groupGeneration;
            if (activeGroup != null) {
                activeGroup.close();
                // The notice appears only when the code stays the same and just the passphrase
                // changed. Switching to a different code closes the old group without a notice.
                if (passphraseChanged && code.equals(activeGroupCode)) {
                    feedback("Passphrase changed - reconnecting to group \"" + code + "\" with the new passphrase.");
                }
                // Give the old connection a moment to close before opening a new one.
                try { Thread.sleep(250); } catch (InterruptedException e) { Thread.currentThread().interrupt(); return; }
            }
            // Code and passphrase are recorded before the connection is opened, so both the group
            // invite and redirect commands can see them right away.
            activeGroupCode = code;
            activeGroupPassphrase = passphrase;
            feedback("Connecting to group \"" + code + "\" ...");
            activeGroup = ChatRoomConnection.openGroup(code, passphrase, new ChatRoomConnection.Listener() {
                @Override public void onConnected() { feedback("Connected to group \"" + code + "\"."); }
                @Override public void onReady() { feedback("Group ready."); }
                @Override public void onWaitingForPeer() { /* not reported for groups */ }
                @Override public void onPeerNeverJoined() { /* not reported for groups */ }
                @Override public void onMessage(UUID senderUuid, String plaintext) {
                    feedback("[" + code + "] <" + displayName(senderUuid) + "> " + plaintext);
                    // Lets the AI feature answer; its replies are sent back to the group.
                    AiFeature.onRelayMessage(plaintext, /* isSent */ false, reply -> {
                        // activeGroup is read when the reply arrives rather than captured here, so
                        // the reply goes to whichever group is live at that moment, and is not
                        // sent at all if none is.
                        if (activeGroup != null) activeGroup.sendMessage(reply);
                        feedback("(AI) " + reply);
                    });
                }
                @Override public void onRateLimited() { error("Message dropped - sending too fast (max 20 messages / 10s). Slow down a bit."); }
                @Override public void onRoomBusy() { error("Message dropped - group \"" + code + "\" is busy right now (too many messages from everyone at once). Try again in a few seconds."); }
                @Override public void onUndecryptableMessage(UUID senderUuid) {
                    error("Ignoring " + displayName(senderUuid) + " in group \"" + code + "\" - they joined with a different passphrase, so nothing they send can be read (and they can't read this group either).");
                }
                @Override public void onBlockedByPeer(UUID peerUuid) {
                    error(displayName(peerUuid) + " has you on their chat filter - they won't see anything you send in group \"" + code + "\", so their messages are hidden from you too.");
                }
                @Override public void onUnblockedByPeer(UUID peerUuid) {
                    feedback(displayName(peerUuid) + " removed you from their chat filter - group \"" + code + "\" is two-way with them again.");
                }
                @Override public void onPeerClosed(UUID peerUuid) { feedback(displayName(peerUuid) + " left group \"" + code + "\"."); }
                @Override public void onReconnecting() { feedback("Lost the connection to group \"" + code + "\" - reconnecting..."); }
                @Override public void onReconnected() { feedback("Reconnected to group \"" + code + "\"."); }
                // Like onClosed, this only tears down state if the captured generation is still
                // current.
                @Override public void onReconnectFailed() {
                    // Only tear down if this is still the live group (same generation
                    // guard as onClosed).
                    if (generation != groupGeneration) return;
                    error("Could not reconnect to group \"" + code + "\" after 30 seconds. The group has been disbanded on this end - run the group command again to start over.");
                    activeGroup = null;
                    activeGroupCode = null;
                    activeGroupPassphrase = null;
                    if (redirectMode == RedirectMode.GROUP) {
                        redirectMode = RedirectMode.NONE;
                        feedback("Chat redirect turned off.");
                    }
                }
                // Errors are reported only; the group state and redirect are left as they are.
                @Override public void onError(Throwable error) { AbmCommand.error("Group error: " + error); }
                @Override public void onClosed() {
                    if (generation != groupGeneration) return; // stale connection, already replaced
                    feedback("Group connection closed.");
                    activeGroup = null;
                    activeGroupCode = null;
                    activeGroupPassphrase = null;
                    if (redirectMode == RedirectMode.GROUP) {
                        redirectMode = RedirectMode.NONE;
                        feedback("Chat back to normal Minecraft chat (group closed).");
                    }
                }
            });
        }
        // The message goes out on either the reused connection or the one just opened, unless a
        // close callback has cleared it meanwhile.
        ChatRoomConnection group = activeGroup;
        if (group == null) return;
        group.sendMessage(message);
        feedback("(sending to " + code + ") " + message);
    }

    private static int sendDm(String target, String message) {
        if (!eulaGate()) return 0;
        // Name lookup and connecting may block on the network, so run the whole thing
        // off the client thread, same as sendGroup().
        Thread dmSendThread = new Thread(() -> sendDmBlocking(target, message), "abdiksmod-chat-dm");
        dmSendThread.setDaemon(true);
        dmSendThread.start();
        return Command.SINGLE_SUCCESS;
    }

    private static synchronized void sendDmBlocking(String targetRaw, String message) {
        UUID target;
        try {
            // Only the dashed UUID form parses here. Anything else, including a bare 32-hex
            // string, throws and is treated as a username to resolve.
            target = UUID.fromString(targetRaw);
        } catch (IllegalArgumentException notAUuid) {
            try {
                target = MojangIdentity.resolveUsername(targetRaw);
            } catch (MojangIdentity.IdentityException e) {
                error("Couldn't resolve \"" + targetRaw + "\": " + e.getMessage());
                return;
            }
        }
        // The text the user typed becomes the display name, so a DM started by UUID is labelled
        // with that UUID string.
        openDmConnection(target, targetRaw, null);
        // activeDm is read after openDmConnection has set it for this target, unless a close
        // callback has cleared it meanwhile.
        ChatRoomConnection dm = activeDm;
        if (dm == null) return;
        dm.sendMessage(message);
        feedback("(sending) " + message);
    }

    /**
     * Opens the DM connection to {@code target} if one isn't already open for that exact
     * target, closing any DM with someone else first.
     */
    private static synchronized void openDmConnection(UUID target, String targetName, Runnable onReadyExtra) {
        // A DM to the same UUID keeps the existing connection and its original display name, even
        // if the target was typed differently this time.
        if (activeDm != null && target.equals(activeDmTarget)) {
            return; // already talking to this exact person
        }
        if (activeDm != null) {
            // The old connection is closed before the counter is raised and the fields are
            // overwritten.
            activeDm.close();
        }
        activeDmTarget = target;
        activeDmTargetName = targetName;
        final int generation = ++dmGeneration;
        feedback("Connecting DM to " + targetName + " ...");
        activeDm = ChatRoomConnection.openDirectMessage(target, new ChatRoomConnection.Listener() {
            @Override public void onConnected() { feedback("Connected - waiting for the other person to join..."); }
            @Override public void onReady() {
                feedback("DM ready.");
                // All three callers in this class pass null, so nothing extra runs on ready.
                if (onReadyExtra != null) onReadyExtra.run();
            }
            @Override public void onWaitingForPeer() {
                String myName = LocalIdentity.name();
                feedback("Still waiting after 15s - make sure they've also run \"/abm dm " + myName + " <message>\" from their own client (or /abm dm accept, if you invited them).");
            }
            @Override public void onPeerNeverJoined() {
                if (generation != dmGeneration) return; // stale connection, already replaced
                error(targetName + " never joined after 2 minutes - giving up. The DM has been closed; start it again with \"/abm dm " + targetName + " <message>\" once they're ready.");
                activeDm = null;
                activeDmTarget = null;
                if (redirectMode == RedirectMode.DM) {
                    redirectMode = RedirectMode.NONE;
                    feedback("Chat redirect turned off.");
                }
            }
            @Override public void onMessage(UUID senderUuid, String plaintext) {
                // The name is read from the field at message time, not from the captured
                // targetName, so it follows the current DM's name.
                feedback("<" + activeDmTargetName + "> " + plaintext);
                if (AbdiksConfig.get().dingOnDm) {
                    DingSoundFeature.playDing();
                }
                AiFeature.onRelayMessage(plaintext, /* isSent */ false, reply -> {
                    if (activeDm != null) activeDm.sendMessage(reply);
                    feedback("(AI) " + reply);
                });
            }
            @Override public void onRateLimited() { error("Message dropped - sending too fast (max 20 messages / 10s). Slow down a bit."); }
            @Override public void onRoomBusy() { error("Message dropped - this conversation is busy right now. Try again in a few seconds."); }
            @Override public void onUndecryptableMessage(UUID senderUuid) {
                error("Couldn't read a message from " + activeDmTargetName + " - the DM got out of sync. Run \"/abm dm " + activeDmTargetName + " <message>\" on both sides to reconnect.");
            }
            @Override public void onBlockedByPeer(UUID peerUuid) {
                error(displayName(peerUuid) + " has you on their chat filter - this DM won't reach them, and their messages are hidden from you too.");
            }
            @Override public void onUnblockedByPeer(UUID peerUuid) {
                feedback(displayName(peerUuid) + " removed you from their chat filter - this DM works in both directions again.");
            }
            // The peer leaving ends the DM on this side too. The local connection is closed and
            // the DM fields are cleared, and an active DM redirect falls back to normal chat.
            @Override public void onPeerClosed(UUID peerUuid) {
                if (generation != dmGeneration) return; // stale connection, already replaced
                // Show the resolved name rather than the raw UUID.
                feedback(displayName(peerUuid) + " ended the DM.");
                if (activeDm != null) activeDm.close();
                activeDm = null;
                activeDmTarget = null;
                if (redirectMode == RedirectMode.DM) {
                    redirectMode = RedirectMode.NONE;
                    feedback("Chat back to normal Minecraft chat (they ended the DM).");
                }
            }
            @Override public void onReconnecting() { feedback("Lost the DM connection to " + targetName + " - reconnecting..."); }
            @Override public void onReconnected() { feedback("Reconnected to " + targetName + "."); }
            @Override public void onReconnectFailed() {
                if (generation != dmGeneration) return; // stale connection, already replaced
                error("Could not reconnect to " + targetName + " after 30 seconds. The DM has been closed - start it again to keep talking.");
                activeDm = null;
                activeDmTarget = null;
                if (redirectMode == RedirectMode.DM) {
                    redirectMode = RedirectMode.NONE;
                    feedback("Chat redirect turned off.");
                }
            }
            @Override public void onError(Throwable error) { AbmCommand.error("DM error: " + error); }
            @Override public void onClosed() {
                if (generation != dmGeneration) return; // stale connection, already replaced
                feedback("DM connection closed.");
                activeDm = null;
                activeDmTarget = null;
                if (redirectMode == RedirectMode.DM) {
                    redirectMode = RedirectMode.NONE;
                    feedback("Chat back to normal Minecraft chat (DM closed).");
                }
            }
        });
    }

    private static int inviteDm(String targetRaw) {
        if (!eulaGate()) return 0;
        Thread dmInviteThread = new Thread(() -> inviteDmBlocking(targetRaw), "abdiksmod-dm-invite");
        dmInviteThread.setDaemon(true);
        dmInviteThread.start();
        return Command.SINGLE_SUCCESS;
    }

    /** Forces the invite connection to reconnect and waits up to 6 seconds for it to come back. */
    private static void forceReconnectAndWait() {
        InviteFeature.forceReconnect();
        // The loop polls every 250 ms against a 6 s deadline, which is at most about 24 checks. It
        // returns as soon as the connection is up. On interrupt it returns at once with the
        // interrupt flag restored.
        long deadline = System.currentTimeMillis() + 6_000L;
        while (System.currentTimeMillis() < deadline && !InviteFeature.isConnected()) {
            try { Thread.sleep(250); } catch (InterruptedException e) { Thread.currentThread().interrupt(); return; }
        }
    }

    private static void inviteDmBlocking(String targetRaw) {
        UUID target;
        try {
            target = UUID.fromString(targetRaw);
        } catch (IllegalArgumentException notAUuid) {
            try {
                target = MojangIdentity.resolveUsername(targetRaw);
            } catch (MojangIdentity.IdentityException e) {
                error("Couldn't resolve \"" + targetRaw + "\": " + e.getMessage());
                return;
            }
        }
        // Our side of the DM is opened before the invite goes out, so it is already waiting when
        // they accept. The failure message below relies on this.
        openDmConnection(target, targetRaw, null);
        // If the send fails, reconnect once and retry.
        boolean sent = InviteFeature.sendDmInvite(target);
        if (!sent) {
            forceReconnectAndWait();
            sent = InviteFeature.sendDmInvite(target);
        }
        if (sent) {
            feedback("Sent a DM invite to " + targetRaw + ". Waiting for them to accept (or run /abm dm " + targetRaw + " <message> yourself once they have).");
        } else {
            error("Couldn't send the invite right now - make sure you've accepted /abm eula and Presence is on, then try again in a few seconds. Your side of the DM is still open either way - tell them to run /abm dm " + targetRaw + " <message> directly if you're in a hurry.");
        }
    }

    /** Accepts the most recent pending DM invite by opening a DM with its sender. */
    private static int acceptDmInvite() {
        if (!eulaGate()) return 0;
        // Both volatile fields are copied into locals before they are cleared, so the thread below
        // works with one consistent invite even if a new one arrives meanwhile.
        UUID fromUuid = pendingInviteFromUuid;
        String fromName = pendingInviteFromName;
        if (fromUuid == null) {
            error("No pending DM invite to accept.");
            return 0;
        }
        // Clearing the fields makes the invite single-use; a second accept reports that nothing is
        // pending.
        pendingInviteFromUuid = null;
        pendingInviteFromName = null;
        Thread dmAcceptThread = new Thread(() -> {
            openDmConnection(fromUuid, fromName, null);
            feedback("Accepted - opening a DM with " + fromName + ".");
        }, "abdiksmod-dm-accept");
        dmAcceptThread.setDaemon(true);
        dmAcceptThread.start();
        return Command.SINGLE_SUCCESS;
    }

    private static int endDm() {
        if (activeDm == null) { error("No active DM to end."); return 0; }
        activeDm.close();
        activeDm = null;
        activeDmTarget = null;
        // Unlike the connection callbacks, ending by hand also clears the stored display name.
        activeDmTargetName = null;
        if (redirectMode == RedirectMode.DM) {
            redirectMode = RedirectMode.NONE;
            feedback("Chat back to normal Minecraft chat (DM ended).");
        }
        feedback("DM closed.");
        return Command.SINGLE_SUCCESS;
    }

    private static int leaveGroup() {
        if (activeGroup == null) { error("No active group to leave."); return 0; }
        activeGroup.close();
        activeGroup = null;
        activeGroupCode = null;
        activeGroupPassphrase = null;
        if (redirectMode == RedirectMode.GROUP) {
            redirectMode = RedirectMode.NONE;
            feedback("Chat back to normal Minecraft chat (left the group).");
        }
        feedback("Left the group.");
        return Command.SINGLE_SUCCESS;
    }

    /** Invites someone to the current group via {@link InviteFeature}. */
    private static int inviteToGroup(String targetRaw) {
        if (!eulaGate()) return 0;
        // This is checked on the client thread. The background thread checks again through the
        // code and passphrase, because the group may close before it runs.
        if (activeGroup == null) {
            error("No active group - start one first with /abm group <code> <passphrase> <message>");
            return 0;
        }
        Thread groupInviteThread = new Thread(() -> inviteToGroupBlocking(targetRaw), "abdiksmod-group-invite");
        groupInviteThread.setDaemon(true);
        groupInviteThread.start();
        return Command.SINGLE_SUCCESS;
    }

    private static void inviteToGroupBlocking(String targetRaw) {
        UUID target;
        try {
            target = UUID.fromString(targetRaw);
        } catch (IllegalArgumentException notAUuid) {
            try {
                target = MojangIdentity.resolveUsername(targetRaw);
            } catch (MojangIdentity.IdentityException e) {
                error("Couldn't resolve \"" + targetRaw + "\": " + e.getMessage());
                return;
            }
        }
        // Code and passphrase are copied once, so both invite attempts use the same pair.
        String code = activeGroupCode;
        String passphrase = activeGroupPassphrase;
        if (code == null || passphrase == null) {
            error("No active group to invite into.");
            return;
        }
        // Same single reconnect-and-retry as inviteDmBlocking.
        boolean sent = InviteFeature.sendGroupInvite(target, code, passphrase);
        if (!sent) {
            forceReconnectAndWait();
            sent = InviteFeature.sendGroupInvite(target, code, passphrase);
        }
        if (sent) {
            feedback("Sent a group invite to " + targetRaw + ".");
            // Tell the group about the invite.
            if (activeGroup != null) {
                activeGroup.sendMessage(LocalIdentity.name() + " invited " + targetRaw + " to the group.");
            }
        } else {
            // The fallback text prints the code and passphrase so the user can pass them on by
            // hand.
            error("Couldn't send the invite right now - make sure you've accepted /abm eula and Presence is on, then try again in a few seconds. You can still tell them to run /abm group " + code + " " + passphrase + " <message> directly.");
        }
    }

    /** Shows the Terms of Use in full. */
    private static int showEula() {
        feedbackComponent(ChatEula.readable());
        // The full text is always shown; the note is only added once the terms are accepted.
        if (ChatEula.isAccepted()) feedback("(You have already accepted these terms.)");
        return Command.SINGLE_SUCCESS;
    }

    private static int acceptEula() {
        ChatEula.accept();
        feedback("Terms accepted - chat, the mod-user marker, Player Size, the AH Tracker, Price Tooltips, the Bazaar Tracker and Party Requirements are now on.");
        return Command.SINGLE_SUCCESS;
    }

    private static int denyEula() {
        ChatEula.deny();
        feedback("Terms declined - chat, the mod-user marker, Player Size, the AH Tracker, Price Tooltips, the Bazaar Tracker and Party Requirements stay off.");
        feedback("Every other part of the mod is unaffected. Run /abm eula if you change your mind.");
        return Command.SINGLE_SUCCESS;
    }

    /**
     * Installs a pending update ({@link com.dordevia.abdiksmod.feature.AutoUpdaterFeature})
     * on request and shows the feature's result message.
     */
    private static int updateInstall() {
        feedback(AutoUpdaterFeature.installPendingUpdate());
        return Command.SINGLE_SUCCESS;
    }

    private static int updateDismiss() {
        feedback(AutoUpdaterFeature.dismissPendingUpdate());
        return Command.SINGLE_SUCCESS;
    }

    /**
     * Returns whether the Terms of Use have been accepted, printing the required notice
     * if they haven't.
     */
    private static boolean eulaGate() {
        // A true result means the caller may go ahead; on false the caller has already printed the
        // refusal and returns 0.
        if (ChatEula.isAccepted()) return true;
        error(ChatEula.requiredNoticeText());
        return false;
    }

    /**
     * A redirect needs both accepted terms and a live DM; it stores only the mode, and sending
     * reads the connection at send time.
     */
    private static int chatRedirectDm() {
        if (!eulaGate()) return 0;
        if (activeDm == null) {
            error("No active DM - start one first with /abm dm <username or uuid> <message>");
            return 0;
        }
        redirectMode = RedirectMode.DM;
        feedback("Chat now goes to DM with " + activeDmTargetName + ". Use /abm chat minecraft to switch back.");
        return Command.SINGLE_SUCCESS;
    }

    private static int chatRedirectGroup() {
        if (!eulaGate()) return 0;
        if (activeGroup == null) {
            error("No active group - start one first with /abm group <code> <passphrase> <message>");
            return 0;
        }
        redirectMode = RedirectMode.GROUP;
        feedback("Chat now goes to group \"" + activeGroupCode + "\". Use /abm chat minecraft to switch back.");
        return Command.SINGLE_SUCCESS;
    }

    /**
     * Switching back is not gated by the Terms of Use, so a redirect can always be turned off.
     */
    private static int chatRedirectMinecraft() {
        redirectMode = RedirectMode.NONE;
        feedback("Chat back to normal Minecraft chat.");
        return Command.SINGLE_SUCCESS;
    }

    /**
     * Sends the player's block coordinates to the active chat redirect target, or to the
     * server chat when no redirect is active.
     */
    private static int sendCoords() {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) {
            error("Not in a world.");
            return 0;
        }
        // Math.floor before the cast gives the block the player stands in. A plain cast truncates
        // toward zero, so x = -0.5 would give 0 instead of -1.
        int x = (int) Math.floor(mc.player.getX());
        int y = (int) Math.floor(mc.player.getY());
        int z = (int) Math.floor(mc.player.getZ());
        String coords = "x: " + x + ", y: " + y + ", z: " + z;

        // The redirect is tried first, so coordinates go to the active DM or group when one is
        // set, and to the server only otherwise.
        if (!interceptChatMessage(coords)) {
            if (mc.getConnection() == null) {
                error("Not connected to a server.");
                return 0;
            }
            mc.getConnection().sendChat(coords);
        }
        return Command.SINGLE_SUCCESS;
    }

    /**
     * If a chat redirect is active, sends the message to the active DM/group instead of
     * the server and returns {@code true}; otherwise returns {@code false}.
     */
    public static boolean interceptChatMessage(String message) {
        switch (redirectMode) {
            case DM:
                // If the redirected connection is gone, the mode is reset to NONE and false is
                // returned, so the caller sends the line to the server instead.
                if (activeDm == null) { redirectMode = RedirectMode.NONE; return false; }
                activeDm.sendMessage(message);
                feedback("(to " + activeDmTargetName + ") " + message);
                // isSent is true here because these are our own outgoing lines. Incoming messages
                // use false.
                AiFeature.onRelayMessage(message, /* isSent */ true, reply -> {
                    if (activeDm != null) activeDm.sendMessage(reply);
                    feedback("(AI) " + reply);
                });
                return true;
            case GROUP:
                if (activeGroup == null) { redirectMode = RedirectMode.NONE; return false; }
                activeGroup.sendMessage(message);
                feedback("(to [" + activeGroupCode + "]) " + message);
                AiFeature.onRelayMessage(message, /* isSent */ true, reply -> {
                    if (activeGroup != null) activeGroup.sendMessage(reply);
                    feedback("(AI) " + reply);
                });
                return true;
            case NONE:
            default:
                return false;
        }
    }

    private static int showGuiKeybind() {
        feedback("GUI keybind: " + AbdiksConfig.get().guiKeybind + " (change with /abm keybind gui <key>)");
        return Command.SINGLE_SUCCESS;
    }

    private static int setGuiKeybind(String key) {
        // Key names are stored in uppercase; NONE is the value that disables the keybind.
        String upper = key.toUpperCase();
        if (!KeyNames.isValid(upper)) {
            error("Unknown key \"" + key + "\". Examples: RSHIFT, LCTRL, GRAVE, RBRACKET, F6, K, NONE");
            return 0;
        }
        AbdiksConfig cfg = AbdiksConfig.get();
        cfg.guiKeybind = upper;
        // The config is saved straight away, so the new binding persists.
        cfg.save();
        feedback(KeyNames.NONE.equals(upper)
                ? "GUI keybind disabled (use /abm gui to open the settings menu)"
                : "GUI keybind set to " + upper);
        return Command.SINGLE_SUCCESS;
    }

    /** All chat output routes through {@link AbmChat}. */
    private static void feedback(String text) {
        AbmChat.info(text);
    }

    /** Renders a full {@link Component} (e.g. a clickable invite suggestion) instead of plain text. */
    private static void feedbackComponent(Component component) {
        AbmChat.send(component);
    }

    private static void error(String text) {
        AbmChat.error(text);
    }
}
