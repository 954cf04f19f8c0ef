// Small working replacement for Brigadier (not served by any registry): written from the mod's callers.
package com.mojang.brigadier.builder;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.tree.CommandNode;

import java.util.ArrayList;
import java.util.List;

/** Shared part of the literal and argument builders: children and the command to run. */
public abstract class ArgumentBuilder<S, T extends ArgumentBuilder<S, T>> {
    private final List<CommandNode<S>> children = new ArrayList<>();
    private Command<S> command;

    public T then(ArgumentBuilder<S, ?> child) {
        children.add(child.build());
        return getThis();
    }

    public T executes(Command<S> command) {
        this.command = command;
        return getThis();
    }

    public Command<S> getCommand() {
        return command;
    }

    protected abstract T getThis();

    public abstract CommandNode<S> build();

    /** Gives {@code node} the children added with {@link #then}. */
    protected CommandNode<S> withChildren(CommandNode<S> node) {
        for (CommandNode<S> child : children) node.addChild(child);
        return node;
    }
}
