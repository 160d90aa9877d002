// Stand-in for Brigadier's CommandDispatcher (com.mojang:brigadier, which no registry here serves):
// written from what the mod and the example server call. It really parses a typed line against the
// registered literal and argument nodes, runs the command of the last node reached, and completes a
// partly typed line through the nodes' suggestions.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.ArgumentBuilder;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

public class CommandDispatcher<S> {
    private final List<ArgumentBuilder<S, ?>> roots = new ArrayList<>();

    public void register(LiteralArgumentBuilder<S> command) {
        roots.add(command);
    }

    /** Runs a whole line; an unknown or incomplete line throws IllegalArgumentException and runs nothing. */
    public int execute(String input, S source) {
        StringReader reader = new StringReader(input);
        Map<String, Object> arguments = new HashMap<>();
        ArgumentBuilder<S, ?> node = match(roots, reader, arguments);
        while (node != null && reader.canRead()) {
            reader.skip(); // the space between two parts
            node = match(node.getArguments(), reader, arguments);
        }
        if (node == null || node.getCommand() == null) {
            throw new IllegalArgumentException("Unknown or incomplete command: " + input);
        }
        return node.getCommand().run(new CommandContext<>(source, arguments));
    }

    /** The completions of the part of the line that is being typed, from every node that could stand there. */
    public CompletableFuture<Suggestions> getCompletionSuggestions(String input, S source) {
        StringReader reader = new StringReader(input);
        Map<String, Object> arguments = new HashMap<>();
        List<ArgumentBuilder<S, ?>> children = roots;
        while (true) {
            int start = reader.getCursor();
            ArgumentBuilder<S, ?> node = match(children, reader, arguments);
            if (node == null || !reader.canRead()) {
                SuggestionsBuilder builder = new SuggestionsBuilder(input, start);
                for (ArgumentBuilder<S, ?> child : children) {
                    child.listSuggestions(new CommandContext<>(source, arguments), builder);
                }
                return builder.buildFuture();
            }
            reader.skip();
            children = node.getArguments();
        }
    }

    /** The first node that reads a whole part of the line at the cursor, which it leaves after that part. */
    private ArgumentBuilder<S, ?> match(List<ArgumentBuilder<S, ?>> nodes, StringReader reader,
                                        Map<String, Object> arguments) {
        int start = reader.getCursor();
        for (ArgumentBuilder<S, ?> node : nodes) {
            reader.setCursor(start);
            if (node.parse(reader, arguments) && (!reader.canRead() || reader.peek() == ' ')) {
                return node;
            }
        }
        reader.setCursor(start);
        return null;
    }
}
