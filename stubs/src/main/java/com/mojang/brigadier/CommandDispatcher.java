// Replacement for Brigadier (not served here): only what the mod uses.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.context.CommandContextBuilder;
import com.mojang.brigadier.context.SuggestionContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;
import com.mojang.brigadier.tree.RootCommandNode;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

/** Holds a command tree; parses lines against it, runs them, and completes them. */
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

    /** Adds a command to the root (merged into one of the same name) and returns the node now in the tree. */
    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        LiteralCommandNode<S> node = command.build();
        root.addChild(node);
        // Returns the node now under that name in the tree, so merging into an existing command
        // yields that command, whereas Brigadier returns the freshly built node.
        return root.getChild(node.getName()) instanceof LiteralCommandNode<S> added ? added : node;
    }

    public ParseResults<S> parse(String command, S source) {
        return parse(new StringReader(command), source);
    }

    public ParseResults<S> parse(StringReader command, S source) {
        return parseChildren(root, command, new CommandContextBuilder<>(this, source, root, command.getCursor()));
    }

    /**
     * Tries each relevant child of {@code node} at the reader's position. A child that parses continues
     * with its own children (or, if it redirects, with its target's children in a child context). The
     * best branch wins: one that read the whole line, then one without errors, then the first.
     */
    private ParseResults<S> parseChildren(CommandNode<S> node, StringReader input, CommandContextBuilder<S> context) {
        S source = context.getSource();
        Map<CommandNode<S>, CommandSyntaxException> errors = new LinkedHashMap<>();
        ParseResults<S> best = null;
        for (CommandNode<S> child : node.getRelevantNodes(input)) {
            if (!child.canUse(source)) continue;
            CommandContextBuilder<S> branch = context.copy();
            StringReader reader = new StringReader(input);
            try {
                // A RuntimeException from the child's parse escapes here, whereas Brigadier turns
                // it into a dispatcher parse error and goes on to the next child.
                child.parse(reader, branch);
                if (reader.canRead() && reader.peek() != ' ') {
                    throw CommandSyntaxException.BUILT_IN_EXCEPTIONS.dispatcherExpectedArgumentSeparator()
                            .createWithContext(reader);
                }
            } catch (CommandSyntaxException e) {
                errors.put(child, e);
                continue;
            }
            branch.withCommand(child.getCommand());
            CommandNode<S> redirect = child.getRedirect();
            ParseResults<S> result;
            if (!reader.canRead(redirect == null ? 2 : 1)) {
                result = new ParseResults<>(branch, reader, Map.of());
            } else {
                reader.skip();
                if (redirect != null) {
                    CommandContextBuilder<S> next = new CommandContextBuilder<>(this, source, redirect, reader.getCursor());
                    ParseResults<S> inner = parseChildren(redirect, reader, next);
                    branch.withChild(inner.getContext());
                    result = new ParseResults<>(branch, inner.getReader(), inner.getExceptions());
                } else {
                    result = parseChildren(child, reader, branch);
                }
            }
            if (best == null || better(result, best)) best = result;
        }
        return best != null ? best : new ParseResults<>(context, input, errors);
    }

    private static boolean better(ParseResults<?> a, ParseResults<?> b) {
        boolean aRead = !a.getReader().canRead();
        boolean bRead = !b.getReader().canRead();
        if (aRead != bRead) return aRead;
        return a.getExceptions().isEmpty() && !b.getExceptions().isEmpty();
    }

    public int execute(String input, S source) throws CommandSyntaxException {
        return execute(parse(input, source));
    }

    /**
     * Runs a parsed line: the command of the deepest context, after following redirects (with their
     * modifiers choosing the sources). Throws when the line was not fully read or leads to no command.
     */
    public int execute(ParseResults<S> parse) throws CommandSyntaxException {
        StringReader reader = parse.getReader();
        if (reader.canRead()) {
            if (parse.getExceptions().size() == 1) throw parse.getExceptions().values().iterator().next();
            throw (parse.getContext().getRange().isEmpty()
                    ? CommandSyntaxException.BUILT_IN_EXCEPTIONS.dispatcherUnknownCommand()
                    : CommandSyntaxException.BUILT_IN_EXCEPTIONS.dispatcherUnknownArgument()).createWithContext(reader);
        }
        List<CommandContext<S>> contexts = List.of(parse.getContext().build(reader.getString()));
        boolean found = false;
        int result = 0;
        // No result consumer is told of outcomes, and the sum of the commands' results is returned
        // even when forks ran, whereas Brigadier then returns the number of successful forks.
        while (!contexts.isEmpty()) {
            List<CommandContext<S>> next = new ArrayList<>();
            for (CommandContext<S> context : contexts) {
                CommandContext<S> child = context.getChild();
                try {
                    if (child != null && child.hasNodes()) {
                        RedirectModifier<S> modifier = context.getRedirectModifier();
                        if (modifier == null) {
                            next.add(child.copyFor(context.getSource()));
                        } else {
                            for (S source : modifier.apply(context)) next.add(child.copyFor(source));
                        }
                    } else if (context.getCommand() != null) {
                        found = true;
                        result += context.getCommand().run(context);
                    }
                } catch (CommandSyntaxException e) {
                    if (!context.isForked()) throw e;
                }
            }
            contexts = next;
        }
        if (!found) throw CommandSyntaxException.BUILT_IN_EXCEPTIONS.dispatcherUnknownCommand().createWithContext(reader);
        return result;
    }

    public CompletableFuture<Suggestions> getCompletionSuggestions(ParseResults<S> parse) {
        return getCompletionSuggestions(parse, parse.getReader().getTotalLength());
    }

    /** Completions at {@code cursor}: what every child of the node before the cursor's word offers for it. */
    public CompletableFuture<Suggestions> getCompletionSuggestions(ParseResults<S> parse, int cursor) {
        CommandContextBuilder<S> context = parse.getContext();
        SuggestionContext<S> at = context.findSuggestionContext(cursor);
        int start = Math.min(at.startPos, cursor);
        String full = parse.getReader().getString();
        String truncated = full.substring(0, cursor);
        String lower = truncated.toLowerCase(Locale.ROOT);
        CommandContext<S> built = context.build(truncated);
        List<CompletableFuture<Suggestions>> futures = new ArrayList<>();
        for (CommandNode<S> child : at.parent.getChildren()) {
            if (!child.canUse(context.getSource())) continue;
            try {
                futures.add(child.listSuggestions(built, new SuggestionsBuilder(truncated, lower, start)));
            } catch (CommandSyntaxException ignored) {
                // A child that cannot suggest here offers nothing.
            }
        }
        return CompletableFuture.allOf(futures.toArray(CompletableFuture[]::new)).handle((ignored, error) -> {
            List<Suggestions> done = new ArrayList<>();
            for (CompletableFuture<Suggestions> future : futures) {
                if (!future.isCompletedExceptionally()) done.add(future.join());
            }
            return Suggestions.merge(full, done);
        });
    }

    /**
     * Usage lines for what may follow {@code node} (its own name not included): one per executable
     * path, {@code ...} for a redirect to the root and {@code -> name} for another redirect.
     */
    public String[] getAllUsage(CommandNode<S> node, S source, boolean restricted) {
        List<String> lines = new ArrayList<>();
        collectUsage(node, source, restricted, "", lines);
        return lines.toArray(String[]::new);
    }

    private void collectUsage(CommandNode<S> node, S source, boolean restricted, String prefix, List<String> lines) {
        if (restricted && !node.canUse(source)) return;
        // A command on the starting node itself adds no line here, whereas Brigadier adds an empty
        // one.
        if (node.getCommand() != null && !prefix.isEmpty()) lines.add(prefix);
        CommandNode<S> redirect = node.getRedirect();
        if (redirect != null) {
            // With an empty prefix this line lacks the node's own usage text, which Brigadier puts
            // in front of the redirect marker.
            lines.add(join(prefix, redirect == root ? "..." : "-> " + redirect.getUsageText()));
            return;
        }
        for (CommandNode<S> child : node.getChildren()) {
            collectUsage(child, source, restricted, join(prefix, child.getUsageText()), lines);
        }
    }

    private static String join(String prefix, String next) {
        return prefix.isEmpty() ? next : prefix + " " + next;
    }
}
