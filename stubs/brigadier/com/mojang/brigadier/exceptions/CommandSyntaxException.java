// Stand-in for Brigadier (not the real library): a command that does not parse or run.
package com.mojang.brigadier.exceptions;

public class CommandSyntaxException extends Exception {
    private final int cursor;
    private final boolean unknownCommand;

    public CommandSyntaxException(String message, int cursor) {
        this(message, cursor, false);
    }

    public CommandSyntaxException(String message, int cursor, boolean unknownCommand) {
        super(message);
        this.cursor = cursor;
        this.unknownCommand = unknownCommand;
    }

    public int getCursor() {
        return cursor;
    }

    /** True when the first word names no command of the dispatcher. */
    public boolean isUnknownCommand() {
        // Brigadier has no such method; it compares exception types instead.
        return unknownCommand;
    }
}
