/*
 * Rebuilds a Brigadier command tree node by node, letting a Factory decide what each copied node
 * becomes. The public copy method first walks the whole tree to pick the arguments whose
 * suggestions must come from the server. It then copies depth first, passing each node's
 * executability, its already copied redirect target and, for arguments, that mark to the factory.
 * An identity map from original to copy, seeded with the root, is shared through the walk. As a
 * result, a node reached twice or through a redirect is copied once and reused.
 */
package dev.talrorix.translate.command;

import com.mojang.brigadier.tree.ArgumentCommandNode;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;
import com.mojang.brigadier.tree.RootCommandNode;

import dev.talrorix.translate.command.arg.BedrockArgument;
import dev.talrorix.translate.command.arg.EnumArgument;

import java.util.ArrayDeque;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Queue;
import java.util.Set;

/**
 * Copies a command tree through a {@link Factory}. Enum arguments with a single literal become
 * literals, and arguments whose suggestions must come from the server are marked.
 */
final class TreeMirror {
    private TreeMirror() {}

    /**
     * Creates a new root holding a copy of every node reachable from {@code root}, keeping
     * redirects and shared nodes shared in the copy.
     */
    static <S> RootCommandNode<S> copy(RootCommandNode<?> root, Factory<S> factory) {
        // The marks are computed on the original tree before copying, since the factory needs them
        // when each argument is created.
        Set<CommandNode<?>> askServer = askServer(root);
        Map<CommandNode<?>, CommandNode<S>> copies = new IdentityHashMap<>();
        RootCommandNode<S> copy = new RootCommandNode<>();
        copies.put(root, copy);
        for (CommandNode<?> child : root.getChildren()) {
            copy.addChild(copy(child, copies, factory, askServer));
        }
        return copy;
    }

    /**
     * Returns the enum's literal, or null for other types and for enums whose literal() is null; a
     * non-null result makes the copy a literal node.
     */
    static String literalOf(ArgumentCommandNode<?, ?> argument) {
        return argument.getType() instanceof EnumArgument enumArgument
                ? enumArgument.literal() : null;
    }

    /**
     * Whether the argument's Bedrock type suggests values on the client without asking the server.
     */
    static boolean clientSuggests(ArgumentCommandNode<?, ?> argument) {
        return argument.getType() instanceof BedrockArgument<?> type
                && type.clientSuggests();
    }

    /**
     * Breadth-first walk over children and redirect targets; the identity-based seen set stops
     * revisits and loops through redirects.
     */
    private static Set<CommandNode<?>> askServer(RootCommandNode<?> root) {
        Set<CommandNode<?>> asking = Collections.newSetFromMap(new IdentityHashMap<>());
        Set<CommandNode<?>> seen = Collections.newSetFromMap(new IdentityHashMap<>());
        Queue<CommandNode<?>> pending = new ArrayDeque<>();
        pending.add(root);
        while (!pending.isEmpty()) {
            CommandNode<?> node = pending.poll();
            if (!seen.add(node)) continue;
            // Only the first sibling argument that needs server suggestions is marked.
            for (CommandNode<?> child : node.getChildren()) {
                // Enum arguments that turn into literals, and arguments the client can suggest
                // itself, are passed over.
                if (child instanceof ArgumentCommandNode<?, ?> argument
                        && literalOf(argument) == null
                        && !clientSuggests(argument)) {
                    asking.add(child);
                    break;
                }
            }
            pending.addAll(node.getChildren());
            if (node.getRedirect() != null) pending.add(node.getRedirect());
        }
        return asking;
    }

    private static <S> CommandNode<S> copy(CommandNode<?> node,
                                           Map<CommandNode<?>, CommandNode<S>> copies,
                                           Factory<S> factory,
                                           Set<CommandNode<?>> askServer) {
        // Reuses an existing copy so shared nodes and redirect targets stay shared.
        CommandNode<S> done = copies.get(node);
        if (done != null) return done;
        // The redirect target is copied first because the factory needs it when creating this
        // node.
        CommandNode<S> redirect = node.getRedirect() == null ? null
                : copy(node.getRedirect(), copies, factory, askServer);
        // Copying the redirect target may already have copied this node.
        done = copies.get(node);
        if (done != null) return done;
        boolean executable = node.getCommand() != null;
        CommandNode<S> copy;
        if (node instanceof ArgumentCommandNode<?, ?> argument) {
            String literal = literalOf(argument);
            copy = literal != null
                    ? factory.literal(literal, executable, redirect, node)
                    : factory.argument(argument, executable, redirect,
                            askServer.contains(node));
        } else if (node instanceof LiteralCommandNode<?> literal) {
            copy = factory.literal(literal.getLiteral(), executable, redirect, node);
        } else {
            // Other node kinds, such as a second root reached through a redirect, are rejected,
            // since only the given root is mapped in advance.
            throw new IllegalArgumentException("Unexpected command node " + node);
        }
        // Mapped before the children are copied, so a descendant redirecting back to this node
        // gets this copy instead of recursing without end.
        copies.put(node, copy);
        for (CommandNode<?> child : node.getChildren()) {
            copy.addChild(copy(child, copies, factory, askServer));
        }
        return copy;
    }

    /**
     * Creates copied nodes: literal gets the new name and the original node, and argument gets the
     * original argument node and whether it was marked for server suggestions; redirect is the
     * copy of the original's target, or null.
     */
    interface Factory<S> {
        CommandNode<S> literal(String name, boolean executable,
                               CommandNode<S> redirect,
                               CommandNode<?> origin);

        CommandNode<S> argument(ArgumentCommandNode<?, ?> origin,
                                boolean executable,
                                CommandNode<S> redirect,
                                boolean askServer);
    }
}
