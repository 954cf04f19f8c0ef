// Small working replacement for Brigadier (not served by any registry): written from the mod's callers.
package com.mojang.brigadier.tree;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.arguments.StringArgumentType;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** One node of the tree: a literal word (type == null) or a named argument. */
public class CommandNode<S> {
    private final String name;
    private final StringArgumentType type;
    private Command<S> command;
    private final Map<String, CommandNode<S>> children = new LinkedHashMap<>();

    public CommandNode(String name, StringArgumentType type, Command<S> command) {
        this.name = name;
        this.type = type;
        this.command = command;
    }

    public String getName() {
        return name;
    }

    public Command<S> getCommand() {
        return command;
    }

    public boolean isLiteral() {
        return type == null;
    }

    /** Adds {@code node}; a child of the same name is merged (new command wins, children combined). */
    public void addChild(CommandNode<S> node) {
        CommandNode<S> existing = children.get(node.name);
        if (existing == null) {
            children.put(node.name, node);
            return;
        }
        if (node.command != null) existing.command = node.command;
        for (CommandNode<S> child : node.children.values()) existing.addChild(child);
    }

    /** Returns where this node's text starting at {@code start} ends, or -1 if it does not match there. */
    public int read(String input, int start) {
        if (type != null) return type.read(input, start);
        int end = start + name.length();
        boolean matches = input.startsWith(name, start) && (end == input.length() || input.charAt(end) == ' ');
        return matches ? end : -1;
    }

    /** The children to try at {@code start}: a literal matching there alone, else every argument child. */
    public List<CommandNode<S>> candidates(String input, int start) {
        List<CommandNode<S>> arguments = new ArrayList<>();
        for (CommandNode<S> child : children.values()) {
            if (!child.isLiteral()) arguments.add(child);
            else if (child.read(input, start) >= 0) return List.of(child);
        }
        return arguments;
    }
}
