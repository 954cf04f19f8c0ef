// Small working replacement for Brigadier (not served by any registry): written from the mod's callers.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Holds the command tree and runs space-separated input against it. */
public class CommandDispatcher<S> {
    private final CommandNode<S> root = new CommandNode<>("", null, null);

    /** Adds a top-level literal; registering the same name again merges into the existing node. */
    public CommandNode<S> register(LiteralArgumentBuilder<S> command) {
        CommandNode<S> node = command.build();
        root.addChild(node);
        return node;
    }

    /** Parses {@code input} (no leading slash) and runs the command of the node it ends on. */
    public int execute(String input, S source) throws CommandSyntaxException {
        // Unlike Brigadier, no requires predicate or redirect is consulted while parsing, so every
        // registered node is reachable from any source.
        Parse<S> parse = parse(root, input, 0, new HashMap<>());
        if (parse.end() < input.length()) {
            String what = parse.node() == root ? "Unknown command" : "Incorrect argument for command";
            throw new CommandSyntaxException(what + " at position " + parse.end() + ": "
                    + input.substring(0, parse.end()) + "<--[HERE]");
        }
        Command<S> command = parse.node().getCommand();
        if (command == null) {
            throw new CommandSyntaxException("Unknown or incomplete command: " + input + "<--[HERE]");
        }
        return command.run(new CommandContext<>(source, input, parse.arguments()));
    }

    /** How far the input was read, the node reached there, and the argument values read on the way. */
    private record Parse<S>(CommandNode<S> node, int end, Map<String, Object> arguments) {}

    /**
     * Reads the children of {@code node}, whose own text ended at {@code end}. A literal child that
     * matches the next word is the only one tried; otherwise each argument child is tried in order.
     * Returns the first path that reads all input and has a command, else the one that read furthest.
     */
    private Parse<S> parse(CommandNode<S> node, String input, int end, Map<String, Object> arguments) {
        Parse<S> best = new Parse<>(node, end, arguments);
        if (end >= input.length() || (node != root && input.charAt(end) != ' ')) return best;
        int start = node == root ? end : end + 1;
        List<CommandNode<S>> candidates = node.candidates(input, start);
        for (CommandNode<S> child : candidates) {
            int childEnd = child.read(input, start);
            if (childEnd < 0) continue;
            Map<String, Object> next = arguments;
            if (!child.isLiteral()) {
                next = new HashMap<>(arguments);
                next.put(child.getName(), input.substring(start, childEnd));
            }
            Parse<S> parse = parse(child, input, childEnd, next);
            if (parse.end() == input.length() && parse.node().getCommand() != null) return parse;
            if (parse.end() > best.end()) best = parse;
        }
        return best;
    }
}
