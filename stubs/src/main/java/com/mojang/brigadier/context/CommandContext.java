// Small working replacement for Brigadier (not served by any registry): written from the mod's callers.
package com.mojang.brigadier.context;

import java.util.Map;

/** The source and the argument values a command runs with. */
public class CommandContext<S> {
    private final S source;
    private final String input;
    private final Map<String, Object> arguments;

    public CommandContext(S source, String input, Map<String, Object> arguments) {
        this.source = source;
        this.input = input;
        this.arguments = Map.copyOf(arguments);
    }

    /** Returns the value read for argument {@code name}; throws if there is none or it is not a {@code clazz}. */
    public <V> V getArgument(String name, Class<V> clazz) {
        Object value = arguments.get(name);
        if (value == null) throw new IllegalArgumentException("No such argument '" + name + "' exists on this command");
        if (!clazz.isInstance(value)) {
            throw new IllegalArgumentException("Argument '" + name + "' is " + value.getClass().getSimpleName()
                    + ", not " + clazz.getSimpleName());
        }
        return clazz.cast(value);
    }
}
