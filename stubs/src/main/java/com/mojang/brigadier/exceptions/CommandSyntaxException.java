// Small working replacement for Brigadier (not served by any registry): written from the mod's callers.
package com.mojang.brigadier.exceptions;

/** Thrown when the input names no command or stops before one. */
public class CommandSyntaxException extends Exception {
    public CommandSyntaxException(String message) {
        super(message);
    }
}
