// Stand-in for Brigadier (not the real library): parses and runs commands, and suggests the next word.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import com.mojang.brigadier.tree.ArgumentCommandNode;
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
        LiteralCommandNode<S> built = command.build();
        root.addChild(built);
        return built;
    }

    public int execute(String input, S source) throws CommandSyntaxException {
        StringReader reader = new StringReader(input);
        Map<String, Object> arguments = new HashMap<>();
        CommandNode<S> node = descend(root, reader, source, arguments);
        if (node.getCommand() == null) {
            throw new CommandSyntaxException("Unknown or incomplete command", reader.getCursor());
        }
        return node.getCommand().run(new CommandContext<>(source, arguments));
    }

    /** Follows the children that match the input to its end; literals are tried before arguments. */
    private CommandNode<S> descend(CommandNode<S> node, StringReader reader, S source, Map<String, Object> arguments)
            throws CommandSyntaxException {
        if (!reader.canRead()) {
            return node;
        }
        int start = reader.getCursor();
        if (node != root) {
            if (reader.peek() != ' ') {
                throw new CommandSyntaxException("Expected whitespace to end one argument", start);
            }
            reader.setCursor(start + 1);
        }
        int afterSpace = reader.getCursor();
        CommandSyntaxException deepest = null;
        for (CommandNode<S> child : node.getChildren()) {
            if (!child.canUse(source)) {
                continue;
            }
            reader.setCursor(afterSpace);
            Map<String, Object> childArguments = new HashMap<>(arguments);
            if (!child.parse(reader, childArguments)) {
                continue;
            }
            try {
                CommandNode<S> found = descend(child, reader, source, childArguments);
                arguments.clear();
                arguments.putAll(childArguments);
                return found;
            } catch (CommandSyntaxException e) {
                deepest = e;
            }
        }
        if (deepest != null) {
            throw deepest;
        }
        if (node == root) {
            throw new CommandSyntaxException("Unknown or incomplete command", afterSpace, true);
        }
        throw new CommandSyntaxException("Incorrect argument for command", afterSpace);
    }

    /** Suggestions for the last word of the input, as the chat field offers them. */
    public Suggestions getCompletionSuggestions(String input, S source) throws CommandSyntaxException {
        // Takes a raw string and returns Suggestions at once, while Brigadier takes ParseResults
        // and returns a CompletableFuture.
        int split = input.lastIndexOf(' ') + 1;
        String remaining = input.substring(split);
        Map<String, Object> arguments = new HashMap<>();
        CommandNode<S> node = root;
        if (split > 0) {
            StringReader reader = new StringReader(input.substring(0, split - 1));
            node = descend(root, reader, source, arguments);
        }
        List<String> list = new ArrayList<>();
        for (CommandNode<S> child : node.getChildren()) {
            if (!child.canUse(source)) {
                continue;
            }
            if (child instanceof LiteralCommandNode<S> literal && literal.getLiteral().startsWith(remaining)) {
                list.add(literal.getLiteral());
            } else if (child instanceof ArgumentCommandNode<S, ?> argument && argument.getCustomSuggestions() != null) {
                list.addAll(argument.getCustomSuggestions()
                        .getSuggestions(new CommandContext<>(source, arguments), new SuggestionsBuilder(remaining))
                        .join().getList());
            }
        }
        return new Suggestions(list);
    }
}
