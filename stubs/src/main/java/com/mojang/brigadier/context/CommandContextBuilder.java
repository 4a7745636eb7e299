// Stand-in for the host (Mojang's libraries shipped with Minecraft): a plain replacement written from the mod's calls, not the real code.
package com.mojang.brigadier.context;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.tree.CommandNode;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** The parse so far: nodes matched, arguments read and the command to run. */
public class CommandContextBuilder<S> {
    private final Map<String, ParsedArgument<S, ?>> arguments = new LinkedHashMap<>();
    private final CommandNode<S> rootNode;
    private final List<ParsedCommandNode<S>> nodes = new ArrayList<>();
    private final CommandDispatcher<S> dispatcher;
    private S source;
    private Command<S> command;
    private CommandContextBuilder<S> child;
    private int start;

    public CommandContextBuilder(CommandDispatcher<S> dispatcher, S source, CommandNode<S> rootNode, int start) {
        this.dispatcher = dispatcher;
        this.source = source;
        this.rootNode = rootNode;
        this.start = start;
    }

    public CommandContextBuilder<S> withSource(S source) {
        this.source = source;
        return this;
    }

    public S getSource() {
        return source;
    }

    public CommandNode<S> getRootNode() {
        return rootNode;
    }

    public CommandContextBuilder<S> withArgument(String name, ParsedArgument<S, ?> argument) {
        arguments.put(name, argument);
        return this;
    }

    public Map<String, ParsedArgument<S, ?>> getArguments() {
        return arguments;
    }

    public CommandContextBuilder<S> withCommand(Command<S> command) {
        this.command = command;
        return this;
    }

    public Command<S> getCommand() {
        return command;
    }

    /** The parse of the rest of the command line, after a redirecting node. */
    public CommandContextBuilder<S> withChild(CommandContextBuilder<S> child) {
        this.child = child;
        return this;
    }

    public CommandContextBuilder<S> getChild() {
        return child;
    }

    /**
     * Only the node and its span are recorded in this stub, while Brigadier's withNode also widens
     * the builder's range and takes on the node's redirect modifier and fork flag.
     */
    public CommandContextBuilder<S> withNode(CommandNode<S> node, int start, int end) {
        nodes.add(new ParsedCommandNode<>(node, start, end));
        return this;
    }

    public List<ParsedCommandNode<S>> getNodes() {
        return nodes;
    }

    public CommandDispatcher<S> getDispatcher() {
        return dispatcher;
    }

    public int getStart() {
        return start;
    }

    /** Where input read so far ends (the start when nothing was matched). */
    public int getEnd() {
        return nodes.isEmpty() ? start : nodes.get(nodes.size() - 1).end();
    }

    public CommandContextBuilder<S> copy() {
        CommandContextBuilder<S> copy = new CommandContextBuilder<>(dispatcher, source, rootNode, start);
        copy.command = command;
        copy.child = child;
        copy.arguments.putAll(arguments);
        copy.nodes.addAll(nodes);
        return copy;
    }

    public CommandContext<S> build(String input) {
        // The arguments go through Map.copyOf here, which gives an immutable map that no longer
        // keeps the LinkedHashMap's insertion order and throws if any parsed value is null.
        return new CommandContext<>(source, input, Map.copyOf(arguments), command, rootNode, List.copyOf(nodes),
                child == null ? null : child.build(input));
    }
}
