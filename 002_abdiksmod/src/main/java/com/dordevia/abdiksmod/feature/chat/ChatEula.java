package com.dordevia.abdiksmod.feature.chat;

import com.dordevia.abdiksmod.accessor.AbmChat;
import com.dordevia.abdiksmod.config.AbdiksConfig;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

/**
 * Terms of use for the relay-connected features. Before using them, users
 * have to explicitly accept these terms.
 *
 * {@link #VERSION} is compared against {@link AbdiksConfig#chatEulaAcceptedVersion}
 * rather than just true/false - that way, if the terms below ever change
 * (bump {@link #VERSION} plus {@link #lines()}), users who accepted the
 * previous version are asked to review and re-accept instead of being
 * silently continued.
 */
public final class ChatEula {
    /**
     * Any change makes every stored acceptance stale: isAccepted turns false, and tickUpdateNotice
     * fires once for users who had accepted an older value.
     */
    public static final String VERSION = "5";

    private ChatEula() {}

    public static boolean isAccepted() {
        // Exact string match, so a null or "" stored version (never accepted, or declined) counts
        // as not accepted.
        return VERSION.equals(AbdiksConfig.get().chatEulaAcceptedVersion);
    }

    /** Accepts, persisting the current VERSION so we know which terms were agreed to. */
    public static void accept() {
        AbdiksConfig cfg = AbdiksConfig.get();
        cfg.chatEulaAcceptedVersion = VERSION;
        cfg.save();
    }

    /** Declines, clearing any previously-accepted version so every gated feature shuts off. */
    public static void deny() {
        AbdiksConfig cfg = AbdiksConfig.get();
        // tickUpdateNotice also reads an empty version as "never accepted", so a user who declines
        // never receives the update notice.
        cfg.chatEulaAcceptedVersion = "";
        cfg.save();
    }

    /**
     * The terms, one entry per line, shown when a user runs {@code /abm eula}.
     *
     * The opening sentence names every relay-connected feature this EULA
     * covers, since they are all gated under this same single EULA - a user
     * needs to know up front exactly which features they are agreeing to.
     */
    public static List<String> lines() {
        // readable() treats entry 0 as the title and strips its "---" markers. It starts a new
        // line only at entries beginning with "N.", "(x)" or "Type /abm eula", so keep that layout
        // when editing the text.
        return List.of(
                "--- AbdiksMod Relay Services - Terms of Use (v" + VERSION + ") ---",
                "",
                "Seven features - cross-account chat (DM/group), the presence",
                "mod-user marker, the Auction House price tracker, the",
                "server-synced Player Size feature, Price Tooltips, the Bazaar",
                "Tracker and Party Requirements - send data through a relay",
                "server operated by the mod author. By using ANY of these seven",
                "features you agree to the following.",
                "",
                "1. PRIVACY. Chat messages are end-to-end encrypted on your own",
                "   device before they are sent - the relay forwards encrypted data",
                "   only cannot read the contents of your messages, and no",
                "   message content is stored, logged, or retained by the relay at",
                "   any time. The presence marker, Auction House tracker, and Player",
                "   Size feature involve no message content at all - presence only",
                "   ever exchanges your uuid/name/colour choice and online status;",
                "   the Auction House tracker only ever sends the item names and",
                "   prices YOU choose to watch, and receives back public market",
                "   data; Player Size only ever exchanges your uuid/name and your",
                "   chosen X/Y/Z scale (each clamped to 0.3x-3.0x) and online status.",
                "   Price Tooltips and the Bazaar Tracker only ever receive public",
                "   market prices - nothing about your items is sent, and your",
                "   Bazaar watchlist is checked on your own device. Party",
                "   Requirements sends the names of players in your party (and",
                "   your own Hypixel API key, if you saved one) so the relay can",
                "   look up their public SkyBlock profile; the key is passed on to",
                "   Hypixel and never stored. The dungeon score uses the same",
                "   lookup once per run, for the first player in your party to",
                "   die, only to check whether they have a Spirit pet.",
                "",
                "2. WHAT IS PROCESSED. To operate these services the relay",
                "   necessarily processes your Minecraft account UUID and username,",
                "   and basic connection metadata (which feature and, for chat,",
                "   which conversation you connect to, and when, and your IP",
                "   address for rate limiting). This is used solely to verify your",
                "   account, route messages or data, and enforce these terms.",
                "",
                "3. ACCEPTABLE USE. You agree not to:",
                "   (a) attempt to disrupt, overload, degrade, or deny service to",
                "       the relay or its users, including by flooding, denial-of-",
                "       service activity, or evading rate limits;",
                "   (b) attempt to gain unauthorised access to the relay, its",
                "       infrastructure, or any other user's data;",
                "   (c) use the relay to transmit unlawful content, or to harass,",
                "       threaten, defraud, or abuse any person;",
                "   (d) use the relay as backend infrastructure for any other",
                "       software, service, or project, whether or not commercial.",
                "       The relay is provided for use with AbdiksMod only.",
                "",
                "4. NO WARRANTY. The relay is provided \"as is\", without warranty of",
                "   any kind. It may be unavailable, interrupted, or discontinued at",
                "   any time without notice, and messages or data may fail to be",
                "   delivered. Do not rely on any of these features for",
                "   anything important.",
                "",
                "5. LIABILITY. To the fullest extent permitted by applicable law, the",
                "   author is not liable for any damages or losses arising from your",
                "   use of, or inability to use, the relay.",
                "",
                "6. SUSPENSION. Access may be rate-limited, suspended, or withdrawn at",
                "   any time, including for conduct that breaches these terms.",
                "",
                "7. CHANGES. These terms may be updated. Continued use after an update",
                "   requires accepting the updated terms.",
                "",
                "8. UNAUTHORISED USE AND ENFORCEMENT. The relay infrastructure",
                "   described in these terms is provided solely for use through the",
                "   official, unmodified AbdiksMod client, as distributed by its",
                "   author. Any other use of this infrastructure - including but not",
                "   limited to accessing it through a modified or reverse-engineered",
                "   client, a third-party script, an automated tool, or any means",
                "   other than the official AbdiksMod client - is strictly prohibited",
                "   and is not authorised under these terms or under any other",
                "   agreement with the author.",
                "",
                "   Such unauthorised use may constitute unauthorised access to a",
                "   computer system under applicable law, and may give rise to civil",
                "   and, where applicable, criminal liability. Where the author",
                "   becomes aware of such use, the author reserves the right to",
                "   pursue all available remedies, including but not limited to",
                "   suspending or terminating access, seeking injunctive relief and",
                "   damages through civil proceedings, and referring the matter to",
                "   the appropriate authorities.",
                "",
                "   This section does not limit any other right or remedy available",
                "   to the author under these terms or under applicable law.",
                "",
                "Type /abm eula accept to agree, or /abm eula deny to decline.",
                "Declining disables all seven relay-connected features: chat (DM",
                "and group), the presence marker, the Auction House tracker,",
                "Player Size, Price Tooltips, the Bazaar Tracker and Party",
                "Requirements. Every other",
                "part of the mod runs entirely on your own machine and is",
                "unaffected."
        );
    }

    /**
     * Run from the client tick, but only shows anything once per terms
     * version - tells a user whose accepted VERSION is older than
     * {@link #VERSION} that something has changed, with [Read] / [Accept]
     * buttons shown straight in chat. Waits until the player is in-world.
     */
    public static void tickUpdateNotice() {
        AbdiksConfig cfg = AbdiksConfig.get();
        String accepted = cfg.chatEulaAcceptedVersion;
        // Never accepted at all - stay silent.
        if (accepted == null || accepted.isEmpty()) return;
        // Already on the current version - nothing to say.
        if (VERSION.equals(accepted)) return;
        // Already notified about this version.
        if (VERSION.equals(cfg.chatEulaUpdateNoticeShown)) return;
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) return; // not fully in-world yet, try again next tick

        // Recorded and saved before the message is built and sent, so the notice is posted at most
        // once per VERSION, even across restarts.
        cfg.chatEulaUpdateNoticeShown = VERSION;
        cfg.save();

        // Both buttons only run client commands when clicked. Building or showing this text
        // changes no config.
        MutableComponent body = Component
                .literal("The Terms of Use for chat, the mod-user marker, Player Size and the market features were updated (Price Tooltips, the Bazaar Tracker and Party Requirements were added). Those features are paused until you accept them. ")
                .append(Component.literal("[Read]")
                        .withStyle(ChatFormatting.AQUA, ChatFormatting.UNDERLINE)
                        .withStyle(style -> style.withClickEvent(
                                new ClickEvent.RunCommand("/abm eula"))))
                .append(Component.literal(" "))
                .append(Component.literal("[Accept]")
                        .withStyle(ChatFormatting.GREEN, ChatFormatting.UNDERLINE)
                        .withStyle(style -> style.withClickEvent(
                                new ClickEvent.RunCommand("/abm eula accept"))));
        AbmChat.send(body);
    }

    /**
     * Joins the same lines() content into real chat with buttons, so
     * declining or accepting is a single click rather than requiring a
     * follow-up command after reading.
     *
     * Only entries that actually begin a new item (a numbered clause like
     * "1.", a lettered sub-item like "(a)", or the closing instruction line)
     * start a new line - everything else is joined into one continuous
     * paragraph with single spaces, so sentences split across several
     * entries in lines() read as one paragraph here.
     */
    public static Component readable() {
        List<String> all = lines();
        StringBuilder body = new StringBuilder();
        StringBuilder para = new StringBuilder();
        boolean pendingGap = false; // a blank line was seen before the next paragraph started

        for (int i = 1; i < all.size(); i++) { // skip the "--- ... ---" title, handled separately below
            String t = all.get(i).trim();
            // A blank entry closes the current paragraph and asks for an empty line before the
            // next one. lines() has "" right after the title, so the body starts with "\n\n",
            // which separates it from the title.
            if (t.isEmpty()) {
                if (para.length() > 0) { appendPara(body, para, pendingGap); para.setLength(0); }
                pendingGap = true;
                continue;
            }
            // Example: "1. PRIVACY. Chat messages..." and "(a) attempt to disrupt..." match.
            // "device before they are sent..." does not, so it is joined onto the previous entry
            // with one space.
            boolean startsItem = t.matches("^(\\d+\\.|\\([a-z]\\)|Type /abm eula).*");
            // For clause 3, the earlier blank gives "3. ACCEPTABLE USE..." a "\n\n". Then "(b)"
            // flushes "(a)" with pendingGap false, so sub-items are separated by a single "\n".
            if (startsItem && para.length() > 0) {
                appendPara(body, para, pendingGap);
                para.setLength(0);
                pendingGap = false;
            }
            if (para.length() > 0) para.append(' ');
            para.append(t);
        }
        // Flushes the last paragraph: the "Type /abm eula..." instruction plus the lines joined
        // after it.
        if (para.length() > 0) appendPara(body, para, pendingGap);

        // "--- AbdiksMod Relay Services - Terms of Use (v5) ---" becomes "AbdiksMod Relay Services
        // - Terms of Use (v5)". The single "-" in the middle is kept.
        String title = all.get(0).replace("---", "").trim();
        // Appended siblings inherit the title's style, so every child resets bold explicitly.
        // Without withBold(false), the body and buttons would render bold too.
        return Component.literal(title)
                .withStyle(ChatFormatting.BOLD, ChatFormatting.AQUA)
                .append(Component.literal(body.toString())
                        .withStyle(s -> s.withBold(false).withColor(ChatFormatting.GRAY)))
                .append(Component.literal("\n\n")
                        .withStyle(s -> s.withBold(false)))
                .append(Component.literal("[Accept]")
                        .withStyle(s -> s.withBold(false).withColor(ChatFormatting.GREEN)
                                .withUnderlined(true)
                                .withClickEvent(new ClickEvent.RunCommand("/abm eula accept"))))
                .append(Component.literal("  "))
                .append(Component.literal("[Decline]")
                        .withStyle(s -> s.withBold(false).withColor(ChatFormatting.RED)
                                .withUnderlined(true)
                                .withClickEvent(new ClickEvent.RunCommand("/abm eula deny"))));
    }

    private static void appendPara(StringBuilder body, StringBuilder para, boolean gap) {
        // gap picks a blank line ("\n\n") or a plain line break ("\n") before the paragraph.
        body.append(gap ? "\n\n" : "\n").append(para);
    }

    /**
     * Single-line version of {@link #requiredNotice()}, its lines joined with
     * spaces, for surfaces that print plain text without buttons.
     */
    public static String requiredNoticeText() {
        // Entries are joined with single spaces, so each one must read as a complete sentence on
        // its own.
        return String.join(" ", requiredNotice());
    }

    /**
     * The body of the notice shown before gating a relay-dependent feature
     * when the EULA hasn't been accepted yet.
     */
    public static List<String> requiredNotice() {
        // Keep the feature list here in step with the features named in lines().
        return List.of(
                "This feature requires accepting the Relay Services Terms of Use first.",
                "Type /abm eula to read them, then /abm eula accept to agree.",
                "This covers chat, the presence marker, the Auction House tracker, Player Size, Price Tooltips, the Bazaar Tracker and Party Requirements."
        );
    }
}
