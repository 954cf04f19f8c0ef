/*
 * Reads each chat message line by line, tracking the party leader in onPartyLine and passing
 * everyone seen joining to checkMember. checkMember either warns, or queues a kick or a leave
 * through sendSpacedCommand and records it in expected. isExpected can then mark the server's
 * reply, and shouldSuppressLine hides that message when asked about it. Commands pass through a
 * queue that drains on the client thread, with a daemon timer scheduling later drains.
 * onOutgoingCommand updates ignoredPlayers in the config and saves only when it actually changed.
 */
package com.dordevia.abdiksmod.feature;

import com.dordevia.abdiksmod.accessor.AbmChat;
import com.dordevia.abdiksmod.accessor.ChatSender;
import com.dordevia.abdiksmod.accessor.LocalIdentity;
import com.dordevia.abdiksmod.config.AbdiksConfig;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;

/**
 * Party ignore guard: follows the Hypixel party from chat (joins, leaves, leader, disbands),
 * keeps {@code ignoredPlayers} in step with outgoing {@code /ignore add|remove}, and when a
 * player on that list is in the party kicks them (as leader) or leaves (otherwise). Kick and
 * leave are the "Auto Leave/Kick" option; with it off the guard only warns. The server's
 * confirmation of the guard's own kick or leave is suppressed.
 */
public final class PartyIgnoreGuardFeature {
    private PartyIgnoreGuardFeature() {}

    /** An optional rank tag, then the name. */
    private static final String NAME = "(?:\\[[^\\]]+\\] )?(\\w{1,16})";
    private static final Pattern JOINED = Pattern.compile("^" + NAME + " joined the party\\.$");
    private static final Pattern FINDER_JOINED = Pattern.compile("^Party Finder > " + NAME + " joined the .*group!.*$");
    /**
     * The "'s?" part accepts both "Alex's" and "Chris'" as the possessive.
     */
    private static final Pattern YOU_JOINED = Pattern.compile("^You have joined " + NAME + "'s? party!$");
    private static final Pattern PARTYING_WITH = Pattern.compile("^You'll be partying with: (.+)$");
    /**
     * Anchored at the start and used with find, so anything after the name in a member entry is
     * ignored.
     */
    private static final Pattern MEMBER = Pattern.compile("^" + NAME);
    private static final Pattern REMOVED = Pattern.compile(
            "^" + NAME + " (?:has been removed from the party\\.|was removed from your party because they disconnected\\.?)$");
    private static final Pattern NEW_LEADER = Pattern.compile(
            "^(?:The party was transferred to " + NAME + " (?:by|because) .*|" + NAME + " has promoted " + NAME + " to Party Leader|Party Leader: " + NAME + "\\b.*)$");
    private static final Pattern PARTY_GONE = Pattern.compile(
            "^(?:You left the party\\.|You have been kicked from the party by .*|.* has disbanded the party!|The party was disbanded .*|You are not currently in a party\\.)$");
    /**
     * The exact leave line, also used as the expected key for the guard's own leave; it contains
     * spaces, so it can never clash with a name key.
     */
    private static final String YOU_LEFT = "You left the party.";

    /** Gap between queued commands, so several in a row don't count as spam. */
    private static final long SPACING_MS = 700;
    /** How long the guard waits for the server's answer to its own kick or leave. */
    private static final long EXPECT_MS = 10_000;

    /** Party leader's name; null when not in a party or not known. */
    private static String leader;
    /** The guard's own kicks (lowercase name) and leave (YOU_LEFT), each with the time it expires. */
    private static final Map<String, Long> expected = new HashMap<>();
    /** The line onChatMessage chose to hide; shouldSuppressLine hides it once. */
    private static String lineToSuppress;

    private static final Deque<String> queue = new ArrayDeque<>();
    private static long lastSentAt;
    /**
     * True while a drain is waiting on the timer, so normally only one is pending.
     */
    private static boolean drainScheduled;
    /**
     * Created on the first need to wait; its thread is a daemon, so it does not keep the JVM
     * running.
     */
    private static ScheduledExecutorService timer;

    public static void onChatMessage(String plain) {
        // Reset first, so a suppression choice never carries over from an earlier message.
        lineToSuppress = null;
        if (plain == null) return;
        // A message may hold several lines; each one is handled on its own after formatting codes
        // are stripped.
        for (String raw : ChatSender.stripFormatting(plain).split("\n")) {
            String line = raw.trim();
            // Blank lines and separator bars made only of dashes or ▬ are skipped.
            if (line.isEmpty() || line.chars().allMatch(c -> c == '-' || c == '▬')) continue;
            // The whole original message is remembered, not the single line, because
            // shouldSuppressLine compares against the full text.
            if (isExpected(line)) lineToSuppress = plain;
            onPartyLine(line);
        }
    }

    public static boolean shouldSuppressLine(String plain) {
        // Suppression is one-shot: the same text arriving again later is shown.
        if (plain == null || !plain.equals(lineToSuppress)) return false;
        lineToSuppress = null;
        return true;
    }

    /** Keeps {@code ignoredPlayers} in step with {@code /ignore add <name>} and {@code /ignore remove <name>}. */
    public static void onOutgoingCommand(String commandNoSlash) {
        if (commandNoSlash == null) return;
        String[] parts = commandNoSlash.trim().split("\\s+");
        // Needs "ignore", an action and a name of 1 to 16 word characters; anything else, such as
        // "ignore list", is left alone.
        if (parts.length < 3 || !parts[0].equalsIgnoreCase("ignore") || !parts[2].matches("\\w{1,16}")) return;
        AbdiksConfig cfg = AbdiksConfig.get();
        String name = parts[2];
        boolean changed;
        if (parts[1].equalsIgnoreCase("add")) {
            // A name already present in any letter case is not added again, so case variants never
            // pile up.
            changed = !isIgnored(name) && cfg.ignoredPlayers.add(name);
        } else if (parts[1].equalsIgnoreCase("remove")) {
            // Removes every case variant of the name.
            changed = cfg.ignoredPlayers.removeIf(n -> n.equalsIgnoreCase(name));
        } else {
            return;
        }
        if (changed) cfg.save();
    }

    public static void setEnabled(boolean enabled) {
        AbdiksConfig cfg = AbdiksConfig.get();
        cfg.partyIgnoreGuardEnabled = enabled;
        cfg.save();
        // Turning the guard off forgets pending kick and leave replies, so none of them is hidden
        // afterwards.
        if (!enabled) expected.clear();
    }

    public static boolean isSelfPartyLeader() {
        String self = selfName();
        // Compared ignoring case; false when either the leader or the player's own name is
        // unknown.
        return leader != null && self != null && leader.equalsIgnoreCase(self);
    }

    /**
     * Sends a command (no leading slash) now, or queues it when the last one went out less than
     * {@link #SPACING_MS} ago; the queue drains one command per gap on the client thread.
     */
    public static synchronized void sendSpacedCommand(String commandNoSlash) {
        if (commandNoSlash == null || commandNoSlash.isBlank()) return;
        // Every command goes through the queue, even one that can be sent at once, so commands
        // keep their order.
        queue.add(commandNoSlash.trim());
        drain();
    }

    private static synchronized void drain() {
        // Reset on entry, since a scheduled run arrives here and may need to schedule the next
        // one.
        drainScheduled = false;
        if (queue.isEmpty()) return;
        // Last sent at 1000 ms and now 1300 ms gives a wait of 1000 + 700 − 1300 = 400, so nothing
        // is sent and a drain is scheduled 400 ms later.
        long wait = lastSentAt + SPACING_MS - System.currentTimeMillis();
        if (wait <= 0) {
            ClientPacketListener connection = Minecraft.getInstance().getConnection();
            String command = queue.poll();
            // Without a connection the command is dropped but still counts as sent, keeping the
            // spacing.
            if (connection != null) connection.sendCommand(command);
            lastSentAt = System.currentTimeMillis();
            // After a send, the next queued command waits a full gap.
            wait = SPACING_MS;
        }
        if (queue.isEmpty() || drainScheduled) return;
        if (timer == null) {
            timer = Executors.newSingleThreadScheduledExecutor(r -> {
                Thread t = new Thread(r, "abdiksmod-party-commands");
                t.setDaemon(true);
                return t;
            });
        }
        drainScheduled = true;
        // The timer thread only waits; execute moves the drain back onto the client thread, where
        // the connection is used.
        timer.schedule(() -> Minecraft.getInstance().execute(PartyIgnoreGuardFeature::drain), wait, TimeUnit.MILLISECONDS);
    }

    private static void onPartyLine(String line) {
        Matcher m;
        if ((m = JOINED.matcher(line)).matches() || (m = FINDER_JOINED.matcher(line)).matches()) {
            // Someone joining a party we did not join ourselves means it is ours.
            if (leader == null) leader = selfName();
            checkMember(m.group(1));
        } else if ((m = YOU_JOINED.matcher(line)).matches()) {
            // Joining someone's party makes them the leader; they are checked too, as they are now
            // a member.
            leader = m.group(1);
            checkMember(leader);
        } else if ((m = PARTYING_WITH.matcher(line)).matches()) {
            // The member list is split on commas, and MEMBER skips each entry's rank tag.
            for (String member : m.group(1).split(",")) {
                Matcher memberMatch = MEMBER.matcher(member.trim());
                if (memberMatch.find()) checkMember(memberMatch.group(1));
            }
        } else if ((m = NEW_LEADER.matcher(line)).matches()) {
            // Scans from the highest group down, so in the promote form the promoted player, not
            // the promoter, becomes the leader.
            for (int g = m.groupCount(); g >= 1; g--) {
                if (m.group(g) != null) { leader = m.group(g); break; }
            }
        } else if (PARTY_GONE.matcher(line).matches()) {
            // Any line that ends the party, whether a leave, kick, disband or no-party reply,
            // forgets the leader.
            leader = null;
        }
        // Leaves and removals change nothing the guard keeps; removals matter only to isExpected.
    }

    /** Acts when {@code name}, now in the party, is on the ignore list. */
    private static void checkMember(String name) {
        AbdiksConfig cfg = AbdiksConfig.get();
        // Nothing happens when the guard is off, the name is not ignored, or it is the player's
        // own name.
        if (!cfg.partyIgnoreGuardEnabled || !isIgnored(name) || name.equalsIgnoreCase(selfName())) return;
        if (!cfg.partyIgnoreGuardAutoLeaveEnabled) {
            AbmChat.info("§c" + name + " is on your ignore list.");
            return;
        }
        // Replies are awaited for ten seconds from now; isExpected prunes entries older than that.
        long until = System.currentTimeMillis() + EXPECT_MS;
        // Only the leader can kick, so any other member leaves instead.
        if (isSelfPartyLeader()) {
            // Keyed by lowercase name to match isExpected, which lowercases the name taken from
            // the removal line.
            expected.put(name.toLowerCase(Locale.ROOT), until);
            sendSpacedCommand("party kick " + name);
            AbmChat.info("Kicked " + name + " from the party: they're on your ignore list.");
        } else {
            // One leave is enough when several ignored players are in the party.
            if (expected.containsKey(YOU_LEFT)) return;
            expected.put(YOU_LEFT, until);
            // The leader is forgotten at once, before the server confirms the leave.
            leader = null;
            sendSpacedCommand("party leave");
            AbmChat.info("Left the party: " + name + " is on your ignore list.");
        }
    }

    /** Whether the line is the server's answer to the guard's own kick or leave (consumed once). */
    private static boolean isExpected(String line) {
        long now = System.currentTimeMillis();
        // Expired expectations are dropped on every line, so a reply arriving after the window is
        // shown.
        expected.values().removeIf(until -> until < now);
        if (expected.isEmpty()) return false;
        Matcher m = REMOVED.matcher(line);
        // The key is YOU_LEFT for the exact leave line, the lowercase name for a removal line, and
        // null for anything else.
        String key = line.equals(YOU_LEFT) ? YOU_LEFT : m.matches() ? m.group(1).toLowerCase(Locale.ROOT) : null;
        // Removing the entry lets each expectation match only one reply.
        return key != null && expected.remove(key) != null;
    }

    private static boolean isIgnored(String name) {
        for (String n : AbdiksConfig.get().ignoredPlayers) {
            if (n.equalsIgnoreCase(name)) return true;
        }
        return false;
    }

    private static String selfName() {
        String self = LocalIdentity.name();
        Minecraft mc = Minecraft.getInstance();
        // Falls back to the player entity's name when LocalIdentity gives null or blank; the
        // result can still be null outside a world.
        if ((self == null || self.isBlank()) && mc.player != null) self = mc.player.getName().getString();
        return self;
    }
}
