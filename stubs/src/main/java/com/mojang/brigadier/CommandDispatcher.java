// Stand-in for Brigadier's CommandDispatcher: registers command trees and parses and runs typed lines.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;
import com.mojang.brigadier.tree.RootCommandNode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CommandDispatcher<S> {
    private final RootCommandNode<S> root = new RootCommandNode<>();

    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        LiteralCommandNode<S> node = command.build();
        root.addChild(node);
        return node;
    }

    // Walks the tree word by word (literals before arguments, only nodes the source may use), then runs the last node's command.
    public int execute(String input, S source) throws CommandSyntaxException {
        StringReader reader = new StringReader(input);
        // A leading slash is skipped here; Brigadier's own dispatcher does not strip one, and
        // Minecraft's command layer does that instead.
        if (reader.canRead() && reader.peek() == '/') reader.skip();
        Map<String, Object> arguments = new HashMap<>();
        CommandNode<S> node = root;
        while (true) {
            reader.skipWhitespace();
            if (!reader.canRead()) break;
            CommandNode<S> next = null;
            CommandSyntaxException error = null;
            // The first child that parses wins, and the walk never backtracks; Brigadier instead
            // tries every fitting branch and keeps the best parse.
            for (CommandNode<S> child : ordered(node)) {
                if (!child.canUse(source)) continue;
                int start = reader.getCursor();
                try {
                    if (child.parse(reader, arguments) && (!reader.canRead() || Character.isWhitespace(reader.peek()))) {
                        next = child;
                        break;
                    }
                } catch (CommandSyntaxException e) {
                    error = e;
                }
                reader.setCursor(start);
            }
            if (next == null) {
                throw error != null ? error : CommandSyntaxException.of(
                        (node == root ? "Unknown command" : "Incorrect argument for command") + " at: " + reader.getRemaining());
            }
            node = next;
        }
        if (node == root || node.getCommand() == null) throw CommandSyntaxException.of("Unknown or incomplete command: " + input);
        return node.getCommand().run(new CommandContext<>(source, arguments));
    }

    private List<CommandNode<S>> ordered(CommandNode<S> node) {
        List<CommandNode<S>> out = new ArrayList<>();
        for (CommandNode<S> c : node.getChildren()) if (c instanceof LiteralCommandNode) out.add(c);
        for (CommandNode<S> c : node.getChildren()) if (!(c instanceof LiteralCommandNode)) out.add(c);
        return out;
    }
}
