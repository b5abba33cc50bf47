// Stand-in for Brigadier's CommandSyntaxException: a command line that could not be parsed or run.
package com.mojang.brigadier.exceptions;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.Message;

public class CommandSyntaxException extends Exception {

    public CommandSyntaxException(CommandExceptionType type, Message message) {
        // Type discarded; Brigadier keeps it.
        super(message.getString(), null, false, false);
    }

    public static CommandSyntaxException of(String text) {
        return new SimpleCommandExceptionType(new LiteralMessage(text)).create();
    }
}
