// Stand-in for the host (Mojang's libraries shipped with Minecraft): a plain replacement written from the mod's calls, not the real code.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.context.CommandContextBuilder;
import com.mojang.brigadier.context.ParsedCommandNode;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;
import com.mojang.brigadier.tree.RootCommandNode;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

/** The command tree: registers commands, parses command lines against it and runs them. */
public class CommandDispatcher<S> {
    private final RootCommandNode<S> root;

    public CommandDispatcher() {
        this(new RootCommandNode<>());
    }

    public CommandDispatcher(RootCommandNode<S> root) {
        this.root = root;
    }

    public RootCommandNode<S> getRoot() {
        return root;
    }

    /** Adds the command; one registered under the same name before is merged with it. */
    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        LiteralCommandNode<S> build = command.build();
        root.addChild(build);
        return build;
    }

    public int execute(String input, S source) throws CommandSyntaxException {
        return execute(new StringReader(input), source);
    }

    public int execute(StringReader input, S source) throws CommandSyntaxException {
        return execute(parse(input, source));
    }

    /** Runs a parsed command line and returns the command's result. */
    public int execute(ParseResults<S> parse) throws CommandSyntaxException {
        StringReader reader = parse.getReader();
        if (reader.canRead()) {
            if (parse.getExceptions().size() == 1) {
                throw parse.getExceptions().values().iterator().next();
            }
            String what = parse.getContext().getNodes().isEmpty() ? "Unknown command" : "Incorrect argument for command";
            throw new CommandSyntaxException(CommandSyntaxException.DISPATCHER, new LiteralMessage(what),
                    reader.getString(), reader.getCursor());
        }
        CommandContext<S> context = parse.getContext().build(reader.getString());
        CommandContext<S> last = context;
        while (last.getChild() != null) {
            last = last.getChild();
        }
        if (last.getCommand() == null) {
            throw new CommandSyntaxException(CommandSyntaxException.DISPATCHER,
                    new LiteralMessage("Unknown or incomplete command"), reader.getString(), reader.getCursor());
        }
        return run(context);
    }

    /**
     * Runs a context: its command, or, when it ends with a redirect, the rest of the line for each
     * source its modifier gives, adding up the results. A forked context skips the sources that fail.
     */
    private int run(CommandContext<S> context) throws CommandSyntaxException {
        CommandContext<S> child = context.getChild();
        if (child == null) {
            return context.getCommand().run(context);
        }
        RedirectModifier<S> modifier = context.getRedirectModifier();
        int result = 0;
        try {
            Collection<S> sources = modifier == null ? List.of(context.getSource()) : modifier.apply(context);
            for (S source : sources) {
                try {
                    result += run(child.copyFor(source));
                } catch (CommandSyntaxException e) {
                    if (!context.isForked()) {
                        throw e;
                    }
                }
            }
        } catch (CommandSyntaxException e) {
            if (!context.isForked()) {
                throw e;
            }
        }
        // Adds up the command results, forked or not; Brigadier instead returns, for a forked
        // chain, how many sources ran without error.
        return result;
    }

    public ParseResults<S> parse(String command, S source) {
        return parse(new StringReader(command), source);
    }

    public ParseResults<S> parse(StringReader command, S source) {
        CommandContextBuilder<S> context = new CommandContextBuilder<>(this, source, root, command.getCursor());
        return parseNodes(root, command, context);
    }

    private ParseResults<S> parseNodes(CommandNode<S> node, StringReader originalReader, CommandContextBuilder<S> contextSoFar) {
        S source = contextSoFar.getSource();
        Map<CommandNode<S>, CommandSyntaxException> errors = new LinkedHashMap<>();
        List<ParseResults<S>> potentials = new ArrayList<>();
        int cursor = originalReader.getCursor();
        for (CommandNode<S> child : node.getRelevantNodes(originalReader)) {
            if (!child.canUse(source)) {
                continue;
            }
            CommandContextBuilder<S> context = contextSoFar.copy();
            StringReader reader = new StringReader(originalReader);
            try {
                child.parse(reader, context);
                if (reader.canRead() && reader.peek() != ' ') {
                    throw new CommandSyntaxException(CommandSyntaxException.DISPATCHER,
                            new LiteralMessage("Expected whitespace to end one argument, but found trailing data"),
                            reader.getString(), reader.getCursor());
                }
            } catch (CommandSyntaxException ex) {
                errors.put(child, ex);
                reader.setCursor(cursor);
                continue;
            }
            context.withCommand(child.getCommand());
            // Needs a space and one more character after plain and redirect nodes alike; Brigadier
            // needs only one character after a redirect node, so a redirect followed by a lone
            // space is parsed against its target there but not here.
            if (reader.canRead(2)) {
                reader.skip();
                if (child.getRedirect() != null) {
                    CommandContextBuilder<S> rest = new CommandContextBuilder<>(this, source, child.getRedirect(),
                            reader.getCursor());
                    ParseResults<S> parse = parseNodes(child.getRedirect(), reader, rest);
                    context.withChild(parse.getContext());
                    // The redirect parse joins the candidates and later siblings are still tried,
                    // while Brigadier returns a redirect result at once.
                    potentials.add(new ParseResults<>(context, parse.getReader(), parse.getExceptions()));
                } else {
                    potentials.add(parseNodes(child, reader, context));
                }
            } else {
                potentials.add(new ParseResults<>(context, reader, Map.of()));
            }
        }
        if (!potentials.isEmpty()) {
            potentials.sort((a, b) -> Integer.compare(rank(a), rank(b)));
            return potentials.get(0);
        }
        return new ParseResults<>(contextSoFar, originalReader, errors);
    }

    /** Complete parses first, then ones without errors. */
    private static int rank(ParseResults<?> r) {
        if (!r.getReader().canRead()) {
            return r.getExceptions().isEmpty() ? 0 : 1;
        }
        return r.getExceptions().isEmpty() ? 2 : 3;
    }

    public CompletableFuture<Suggestions> getCompletionSuggestions(ParseResults<S> parse) {
        return getCompletionSuggestions(parse, parse.getReader().getTotalLength());
    }

    /** Completions at the cursor, from the children of the last node parsed before it. */
    public CompletableFuture<Suggestions> getCompletionSuggestions(ParseResults<S> parse, int cursor) {
        CommandContextBuilder<S> context = parse.getContext();
        List<ParsedCommandNode<S>> nodes = context.getNodes();
        CommandNode<S> parent = context.getRootNode();
        int start = context.getStart();
        for (ParsedCommandNode<S> parsed : nodes) {
            // Only the top context's nodes are searched, so nodes parsed after a redirect, which
            // sit in the child context, are never reached; Brigadier follows the child.
            if (parsed.start() <= cursor && cursor <= parsed.end()) {
                break;
            }
            parent = parsed.getNode();
            start = parsed.end() + 1;
        }
        start = Math.min(start, cursor);
        String fullInput = parse.getReader().getString();
        String truncated = fullInput.substring(0, cursor);
        String truncatedLower = truncated.toLowerCase(Locale.ROOT);
        CommandContext<S> built = context.build(truncated);
        List<Suggestions> all = new ArrayList<>();
        for (CommandNode<S> child : parent.getChildren()) {
            try {
                // Each child's suggestions are joined in turn, so the returned future is already
                // done; Brigadier waits on all children together and completes its future
                // afterward.
                all.add(child.listSuggestions(built, new SuggestionsBuilder(truncated, truncatedLower, start)).join());
            } catch (CommandSyntaxException ignored) {
                // a node that cannot suggest adds nothing
            }
        }
        return CompletableFuture.completedFuture(Suggestions.merge(fullInput, all));
    }

    /** The usage of each child of node that the source may use, by child. */
    public Map<CommandNode<S>, String> getSmartUsage(CommandNode<S> node, S source) {
        Map<CommandNode<S>, String> result = new LinkedHashMap<>();
        for (CommandNode<S> child : node.getChildren()) {
            if (child.canUse(source)) {
                result.put(child, usage(child, source));
            }
        }
        return result;
    }

    private String usage(CommandNode<S> node, S source) {
        List<CommandNode<S>> usable = node.getChildren().stream().filter(c -> c.canUse(source)).toList();
        // Redirect nodes get no suffix here, where Brigadier's smart usage appends -> and the
        // target's usage text, or ... for a redirect to the root.
        String self = node.getUsageText();
        if (usable.isEmpty()) {
            return self;
        }
        String inner = usable.size() == 1 ? usage(usable.get(0), source)
                : String.join("|", usable.stream().map(CommandNode::getUsageText).toList());
        boolean optional = node.getCommand() != null;
        String wrapped = usable.size() == 1 && !optional ? inner : (optional ? "[" + inner + "]" : "(" + inner + ")");
        return self + " " + wrapped;
    }
}
