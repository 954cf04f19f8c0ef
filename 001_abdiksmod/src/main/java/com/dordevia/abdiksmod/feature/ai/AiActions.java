/*
 * Turns DO directives in an AI reply into chat commands, and only for phrases the user has
 * registered in config. systemAddendum() tells the model which phrases exist. executeAndStrip()
 * then scans the reply, runs each directive through runRegistered(), and returns the text with
 * every directive taken out. runRegistered() finds the entry by exact phrase first, then by the
 * longest matching phrase prefix. It applies the owner-only and required-argument checks, fills in
 * the template, and queues the command on the client thread. The aiCommands list in config is read
 * fresh on every call, so edits apply straight away.
 */
package com.dordevia.abdiksmod.feature.ai;

import com.dordevia.abdiksmod.config.AbdiksConfig;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.client.Minecraft;

/**
 * "Do" capability for the AI chat bot - strictly ALLOWLIST-based.
 *
 * <p>The AI is NEVER allowed to run an arbitrary/invented command. It may ONLY
 * run a command the user has explicitly registered in config. Each registered
 * {@link AiCommand} is a human PHRASE (how you ask) mapped to an existing
 * Minecraft command (how it runs) - e.g. "warp" -> "/warp %args%".</p>
 *
 * <p>The AI names an action by phrase; the code maps that phrase back to the
 * registered template, does the arg substitution, and runs it. Because ONLY a
 * registered phrase can resolve, the AI cannot execute anything the user did
 * not whitelist. Commands that require an argument are refused when none was
 * given.</p>
 *
 * <p>Two independent gates: {@link AbdiksConfig#aiEnabled}
 * AND {@link AbdiksConfig#aiUnsafeActions}. Per-command opt-outs:
 * {@link AiCommand#enabled} and {@link AiCommand#ownerOnly}.</p>
 *
 * <h3>Directive the AI can emit</h3>
 * <pre>  &lt;&lt;DO:phrase|args&gt;&gt;</pre>
 * Run the registered command whose phrase is {@code phrase}, substituting
 * {@code args} for {@code %args%} (or appending it for a command that
 * requires an argument but has no placeholder).
 */
public final class AiActions
{
    // Matches a run-command directive. Group 1 = "phrase|args" (non-greedy up to ">>").
    private static final Pattern DO = Pattern.compile("<<\\s*DO:(.*?)>>", Pattern.DOTALL);
    // Matches the reserved QUIT macro (only ever honored if the user registered a
    // command whose text contains <<QUIT>>, which routes through the registered path).
    private static final Pattern QUIT = Pattern.compile("<<\\s*QUIT\\s*>>", Pattern.CASE_INSENSITIVE);

    /**
     * Not meant to be instantiated, because every member is static.
     */
    private AiActions() {}

    /**
     * System-prompt addendum describing what the AI can do and which phrases
     * are registered right now.
     */
    public static String systemAddendum()
    {
        // The fixed rules go first, and the live list of registered commands is appended after
        // them.
        StringBuilder sb = new StringBuilder(
                "You can also control the player's Minecraft client, but ONLY when they clearly ask "
                + "you to. You can ONLY run commands the user has registered (listed below) - "
                + "never invent a raw command. To run one, include the directive <<DO:phrase|value>> "
                + "using the EXACT phrase from the list, and put the specific value the user named "
                + "where the argument goes (for a command whose text contains %args%). Example: for a "
                + "registered \"warp\" -> \"/warp %args%\", warping to crimson is <<DO:warp|crimson>>. "
                + "NEVER guess, assume, or invent an argument value the user did not clearly state - if "
                + "a command needs an argument and they did not give it, do NOT run it (ask which value "
                + "to use instead). Use at most one action per reply, only what the user asked for; you "
                + "may add a short normal sentence too.");
        // This flag makes the list header print only once. It also triggers the "none registered"
        // note when no entry passes the filter.
        boolean any = false;
        for (AiCommand c : AbdiksConfig.get().aiCommands)
        {
            // Disabled entries are left out, and so are entries with a blank phrase or a blank
            // command. The model is therefore never shown an entry that could not run.
            if (c == null || !c.enabled || c.description == null || c.description.isBlank()
                || c.command == null || c.command.isBlank()) continue;
            if (!any) { sb.append(" Registered commands (phrase -> command): "); any = true; }
            sb.append('"').append(c.description.trim()).append("\" -> ").append(c.command.trim());
            // This note tells the model it must not emit the directive without a value.
            // runRegistered() enforces the same rule on its own side.
            if (c.requireArgs)
                sb.append(" (needs an argument value)");
            sb.append("; ");
        }
        if (!any) sb.append(" (No commands are registered yet.)");
        return sb.toString();
    }

    /** Whether the feature will actually execute anything (both gates on). */
    public static boolean enabled()
    {
        // Both flags must be on. Either one alone keeps every directive from running.
        AbdiksConfig cfg = AbdiksConfig.get();
        return cfg.aiEnabled && cfg.aiUnsafeActions;
    }

    /**
     * Executes any registered directive found in {@code text} and returns it with
     * every control construct stripped. Strips the text even when the gate is off,
     * but only runs commands when enabled.
     *
     * @param isSelf {@code true} for the user's own request, {@code false} when
     *               the trigger is another player. Commands marked
     *               {@link AiCommand#ownerOnly} are ignored when this is
     *               {@code false}.
     */
    public static String executeAndStrip(String text, boolean isSelf)
    {
        // A null reply becomes an empty string, so callers can show the result without checking
        // for null.
        if (text == null) return "";
        // Every directive in the text runs, in the order it appears. For example,
        // "<<DO:warp|crimson>> On it" runs warp with "crimson" and returns "On it".
        if (enabled())
        {
            Matcher dm = DO.matcher(text);
            while (dm.find()) runRegistered(dm.group(1), isSelf);
        }
        // Stripping uses a fresh matcher and happens whether or not the gates are on. This way
        // directive syntax never reaches the chat, even when nothing ran.
        String stripped = DO.matcher(text).replaceAll("");
        stripped = QUIT.matcher(stripped).replaceAll(""); // never leak a literal <<QUIT>>
        // The trim removes the spaces left where a directive sat at the start or end of the reply.
        return stripped.trim();
    }

    /** Resolves a "phrase" or "phrase|args" payload to a registered command and runs it. */
    private static void runRegistered(String payload, boolean isSelf)
    {
        if (payload == null) return;
        payload = payload.trim();
        // An empty directive such as "<<DO:>>" does nothing.
        if (payload.isEmpty()) return;

        String phrase = payload;
        String args   = "";
        int bar = payload.indexOf('|');
        // The text is split only at the first '|'. For example, "warp|crimson" gives the phrase
        // "warp" and the args "crimson", and any later '|' stays inside the args.
        if (bar >= 0) { phrase = payload.substring(0, bar).trim(); args = payload.substring(bar + 1).trim(); }

        AiCommand match = findByPhrase(phrase);

        // Fallback: if the exact phrase didn't resolve, pick the LONGEST
        // registered phrase the payload equals or starts with (followed by a
        // space or "|") and treat the rest of the text as its argument. Only
        // registered + enabled entries are considered, and the args gate below
        // still blocks any command needing a value the user never stated.
        if (match == null)
        {
            // Example: the entries "warp" and "warp to" both exist, and the payload is "warp to
            // crimson". The whole payload fails the exact lookup, and both phrases match as
            // prefixes. "warp to" wins on length 7, so the args become "crimson".
            String lower = payload.toLowerCase(Locale.ROOT);
            int bestLen = -1;
            for (AiCommand c : AbdiksConfig.get().aiCommands)
            {
                if (c == null || !c.enabled || c.description == null) continue;
                String registered = c.description.trim();
                if (registered.isEmpty()) continue;
                String registeredLower = registered.toLowerCase(Locale.ROOT);
                if (!lower.equals(registeredLower) && !lower.startsWith(registeredLower + " ") && !lower.startsWith(registeredLower + "|")) continue;
                // Because the check is <=, the entry listed first wins when two matching phrases
                // have the same length.
                if (registeredLower.length() <= bestLen) continue;
                match = c;
                bestLen = registeredLower.length();
            }
            if (match != null)
            {
                // bestLen is used here as an offset into the original payload, to cut off the
                // matched phrase.
                args = payload.substring(bestLen).trim();
                if (args.startsWith("|")) args = args.substring(1).trim();
            }
        }

        if (match == null)
        {
            System.out.println("[AbdiksMod] AI referenced an unregistered command phrase: " + payload);
            return;
        }
        // This owner-only check comes before the argument check, so a non-owner trigger is refused
        // whatever arguments it carries.
        if (match.ownerOnly && !isSelf)
        {
            System.out.println("[AbdiksMod] AI command is owner-only - ignoring a non-owner trigger: " + match.description);
            return;
        }
        // The args are empty after trimming. So a directive like "warp| " counts as having no
        // argument.
        if (match.requireArgs && args.isEmpty())
        {
            // Refuse to run a command that needs an argument when none was
            // provided - the model may have only guessed.
            System.out.println("[AbdiksMod] AI command needs an argument but none was given - ignoring: " + match.description);
            return;
        }

        // A null command template becomes "". runCommand() then drops it, because it trims down to
        // nothing.
        String cmd = match.command == null ? "" : match.command;
        // Every "%args%" is replaced. For example, "/warp %args%" with "crimson" becomes "/warp
        // crimson".
        if (cmd.contains("%args%"))
            cmd = cmd.replace("%args%", args);
        else if (match.requireArgs && !args.isEmpty())
            cmd = cmd + " " + args;   // flat command; required value appended
        // (a no-arg command with stray args given: fall through and just run it)

        // Honor the one reserved macro if the user registered it as a command.
        if (QUIT.matcher(cmd).find()) { quitGame(); return; }

        // The QUIT check above comes first, so a template that contains the macro is never sent as
        // a chat command.
        runCommand(cmd);
    }

    /** Case-insensitive lookup of an enabled command by its phrase. */
    private static AiCommand findByPhrase(String phrase)
    {
        // A blank phrase sends runRegistered() to its prefix fallback.
        if (phrase == null || phrase.isBlank()) return null;
        String want = phrase.trim();
        for (AiCommand c : AbdiksConfig.get().aiCommands)
        {
            if (c == null || !c.enabled || c.description == null) continue;
            // The match ignores case and surrounding spaces, and the first enabled entry in list
            // order wins.
            if (c.description.trim().equalsIgnoreCase(want)) return c;
        }
        return null;
    }

    /**
     * Sends a command. A leading {@code /} is stripped and it is sent via
     * {@code sendCommand} on the client thread. Each run is logged.
     */
    private static void runCommand(String raw)
    {
        if (raw == null) return;
        String cmd = raw.trim();
        // Only one leading slash is removed. For example, "/warp crimson" is sent as "warp
        // crimson".
        if (cmd.startsWith("/")) cmd = cmd.substring(1);
        cmd = cmd.trim();
        // Text that is empty after trimming, such as a lone "/", is dropped without sending
        // anything.
        if (cmd.isEmpty()) return;

        final String toSend = cmd;
        final Minecraft mc = Minecraft.getInstance();
        // The send is queued on the client thread, so this method returns at once and the command
        // goes out later.
        mc.execute(() -> {
            // With no connection, for example while on a menu screen, the command is dropped and
            // nothing is logged.
            if (mc.getConnection() != null)
            {
                System.out.println("[AbdiksMod] AI (Unsafe) running command: /" + toSend);
                mc.getConnection().sendCommand(toSend);
            }
        });
    }

    /** Closes the game (the reserved QUIT macro, when registered). */
    private static void quitGame()
    {
        final Minecraft mc = Minecraft.getInstance();
        System.out.println("[AbdiksMod] AI (Unsafe) closing the game");
        // Stop is queued on the client thread, like commands are, so the game shuts down from that
        // thread and not from the caller's thread.
        mc.execute(mc::stop);
    }
}
