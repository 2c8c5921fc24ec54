/*
 * Adds a client-side help command to a session's command dispatcher when that dispatcher has no
 * root named help. The register method builds help and its alias ?. Their handlers read
 * state.dispatcher and state.commands when they run, so they list whatever tree the state holds at
 * that moment. The page method lists usage lines for every root that is not an alias, in pages of
 * PAGE_SIZE. The describe method prints one command's name, description and usages. Both send each
 * line as its own system chat message, and build translated lines through text, which prefers the
 * session's Bedrock translation.
 */
package dev.talrorix.translate.command;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;

import dev.talrorix.session.TalrorixSession;
import dev.talrorix.translate.chat.BedrockText;
import dev.talrorix.translate.command.arg.EnumArgument;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSystemChatPacket;

import org.cloudburstmc.protocol.bedrock.data.command.CommandData;

/**
 * Answers {@code /help} and {@code /?} locally from the session's command tree.
 *
 * <p>Each message uses the Bedrock translation when the session has the key, and otherwise a
 * translatable component with an English fallback.
 */
final class LocalHelp {
    /**
     * Usage lines per page; page uses it both to count the pages and to slice the sorted list of
     * lines.
     */
    static final int PAGE_SIZE = 7;
    /**
     * Argument names double as shown usage text, since Brigadier renders an argument as its name
     * in angle brackets, so a usage line reads like /help <page: int>.
     */
    private static final String COMMAND_ARGUMENT = "command: CommandName";
    private static final String PAGE_ARGUMENT = "page: int";

    private LocalHelp() {}

    static void register(CommandDispatcher<TalrorixSession> commands, CommandState state) {
        // Cleared before the early return, so a dispatcher that already has help leaves no local
        // nodes from an earlier call recorded in the state.
        state.localHelp.clear();
        // When the dispatcher already has a help root, that root is kept and nothing is added.
        if (commands.getRoot().getChild("help") != null) return;

        // Choices for the command-name argument: every current root plus help and ?, which are not
        // yet registered when this list is built.
        List<String> roots = new ArrayList<>();
        for (CommandNode<TalrorixSession> child : commands.getRoot().getChildren()) {
            roots.add(child.getName());
        }
        roots.add("help");
        roots.add("?");
        // Shared by help and ? when no argument follows: show the first page.
        Command<TalrorixSession> page =
                context -> page(context.getSource(), state, 1);

        // Both argument branches sit under help; the integer branch reads a page number and the
        // enum branch a root name, and each runs its own handler.
        LiteralArgumentBuilder<TalrorixSession> help = LiteralArgumentBuilder
                .<TalrorixSession>literal("help")
                .executes(page)
                .then(RequiredArgumentBuilder
                        .<TalrorixSession, Integer>argument(PAGE_ARGUMENT, IntegerArgumentType.integer())
                        .executes(context -> page(context.getSource(), state,
                                IntegerArgumentType.getInteger(context, PAGE_ARGUMENT))))
                .then(RequiredArgumentBuilder
                        .<TalrorixSession, String>argument(
                                COMMAND_ARGUMENT,
                                EnumArgument.hard("CommandName", roots, Set.of()))
                        .executes(context ->
                                describe(context.getSource(), state, command(context))));
        LiteralCommandNode<TalrorixSession> node = commands.register(help);
        // ? runs page 1 when used alone and redirects to help, so arguments after ? continue
        // parsing under help's argument nodes.
        LiteralCommandNode<TalrorixSession> alias = commands.register(
                LiteralArgumentBuilder.<TalrorixSession>literal("?")
                        .executes(page)
                        .redirect(node));
        // Both nodes are recorded in state.localHelp, which the next call to register clears.
        state.localHelp.add(node);
        state.localHelp.add(alias);
    }

    private static String command(CommandContext<TalrorixSession> context) {
        return context.getArgument(COMMAND_ARGUMENT, String.class);
    }

    /**
     * Returns 1 whatever page was asked for, because out-of-range requests are clamped instead of
     * failing.
     */
    private static int page(TalrorixSession session, CommandState state, int requested) {
        CommandDispatcher<TalrorixSession> commands = state.dispatcher;
        List<String> lines = new ArrayList<>();
        List<CommandNode<TalrorixSession>> roots = new ArrayList<>(commands.getRoot().getChildren());
        // Sorted ignoring case, so the listing order does not depend on registration order.
        roots.sort((left, right) -> left.getName().compareToIgnoreCase(right.getName()));
        for (CommandNode<TalrorixSession> root : roots) {
            // Skip aliases that redirect to another command.
            if (root.getRedirect() != null && root.getRedirect() != commands.getRoot())
                continue;
            // Roots with no redirect, and roots that redirect to the dispatcher root, contribute
            // their usages.
            lines.addAll(usages(commands, session, root));
        }

        // Ceiling division with a minimum of one: 15 lines give (15 + 6) / 7 = 3 pages, and no
        // lines still give one page, so the header and footer are sent.
        int pages = Math.max(1, (lines.size() + PAGE_SIZE - 1) / PAGE_SIZE);
        // Requests below 1 show page 1 and requests past the end show the last page; with 3 pages,
        // asking for 9 shows page 3.
        int page = Math.clamp(requested, 1, pages);
        send(session, text(session, "commands.help.header",
                List.of(Integer.toString(page), Integer.toString(pages)),
                "talrorix.chat.help.header",
                "--- Showing help page %s of %s (/help <page>) ---"));
        // With 15 lines, page 3 covers indices 14 up to min(15, 21), so only one line is sent.
        for (String line : lines.subList((page - 1) * PAGE_SIZE,
                Math.min(lines.size(), page * PAGE_SIZE))) {
            send(session, Component.literal(line));
        }
        send(session, text(session, "commands.help.footer", List.of(),
                "talrorix.chat.help.footer",
                "Tip: Use the <tab> key while typing a command to auto-complete "
                        + "the command or its arguments"));
        return 1;
    }

    /**
     * Returns 0 for an unknown name and 1 after describing a known one.
     */
    private static int describe(TalrorixSession session, CommandState state, String alias) {
        CommandDispatcher<TalrorixSession> commands = state.dispatcher;
        // Roots are looked up in lower case, while the unknown-command message echoes the name as
        // typed.
        CommandNode<TalrorixSession> root = commands.getRoot().getChild(alias.toLowerCase(Locale.ROOT));
        if (root == null) {
            send(session, text(session, "commands.generic.unknown", List.of(alias),
                    "talrorix.chat.help.unknown",
                    "Unknown command: %s. Please check that the command exists and that "
                            + "you have permission to use it.")
                    .copy().withStyle(ChatFormatting.RED));
            return 0;
        }

        // Follows redirects to the command an alias stands for, stopping at a redirect to the
        // dispatcher root, so such a node is described itself.
        CommandNode<TalrorixSession> surfaced = root;
        while (surfaced.getRedirect() != null
                && surfaced.getRedirect() != commands.getRoot()) {
            surfaced = surfaced.getRedirect();
        }

        // §e is the legacy formatting code for yellow, and the string goes through
        // BedrockText.component to become a component.
        send(session, BedrockText.component(session, "§e" + surfaced.getName() + ":"));
        Component description = description(session, state, surfaced.getName());
        // The description line is left out when no declared command matches and the name is not
        // help or ?.
        if (description != null) send(session, description);
        send(session, text(session, "commands.generic.usage.noparam", List.of(),
                "talrorix.chat.help.usage", "Usage:"));
        for (String usage : usages(commands, session, surfaced)) {
            send(session, Component.literal("- " + usage));
        }
        return 1;
    }

    /**
     * Produces the slash-prefixed lines for one root; page and describe both use it.
     */
    private static List<String> usages(CommandDispatcher<TalrorixSession> commands,
                                       TalrorixSession session,
                                       CommandNode<TalrorixSession> root) {
        List<String> lines = new ArrayList<>();
        // Passing true asks Brigadier to leave out branches whose requirement the session does not
        // meet.
        String[] usages = commands.getAllUsage(root, session, true);
        // A bare /name line is added when the root runs on its own or has no visible usages, so a
        // root with no usable branches still shows up.
        if (usages.length == 0 || root.getCommand() != null) lines.add("/" + root.getName());
        for (String usage : usages) {
            lines.add("/" + root.getName() + " " + usage);
        }
        return lines;
    }

    /**
     * Matches the declared commands by name or by any alias, ignoring case, and returns the
     * description of the first match.
     */
    private static Component description(TalrorixSession session, CommandState state, String command) {
        for (CommandData declared : state.commands) {
            boolean match = command.equalsIgnoreCase(declared.getName());
            if (!match && declared.getAliases() != null) {
                match = declared.getAliases().getValues().keySet().stream()
                        .anyMatch(command::equalsIgnoreCase);
            }
            if (match) return CommandModule.description(session, declared);
        }
        // help and ? get the local description only when no declared command matched, and only in
        // exact lower case.
        return command.equals("help") || command.equals("?")
                ? description(session) : null;
    }

    static Component description(TalrorixSession session) {
        return text(session, "commands.help.description", List.of(),
                "talrorix.chat.help.description", "Provides help/list of commands.");
    }

    /**
     * Bedrock keys win when the session has them; otherwise the Java client translates talrorixKey
     * itself and shows fallback if it lacks that key, with args filling the %s slots in order.
     */
    private static Component text(TalrorixSession session, String key, List<String> args,
                                  String talrorixKey, String fallback) {
        return BedrockText.has(session, key)
                ? BedrockText.translate(session, key, args)
                : Component.translatableWithFallback(talrorixKey, fallback, args.toArray());
    }

    /**
     * Each call sends one chat line; false puts it in chat rather than the action bar.
     */
    private static void send(TalrorixSession session, Component message) {
        session.sendJava(new ClientboundSystemChatPacket(message, false));
    }
}
