package dev.talrorix.translate.command;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.arguments.FloatArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.ArgumentBuilder;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;
import com.mojang.brigadier.tree.RootCommandNode;

import dev.talrorix.Talrorix;
import dev.talrorix.debug.DebugStats;
import dev.talrorix.session.TalrorixSession;
import dev.talrorix.translate.command.arg.BracketedArgument;
import dev.talrorix.translate.command.arg.ChainedArgument;
import dev.talrorix.translate.command.arg.EnumArgument;
import dev.talrorix.translate.command.arg.PositionArgument;
import dev.talrorix.translate.command.arg.TargetArgument;
import dev.talrorix.translate.command.arg.TokenArgument;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

import org.cloudburstmc.protocol.bedrock.data.command.ChainedSubCommandData;
import org.cloudburstmc.protocol.bedrock.data.command.CommandData;
import org.cloudburstmc.protocol.bedrock.data.command.CommandEnumConstraint;
import org.cloudburstmc.protocol.bedrock.data.command.CommandEnumData;
import org.cloudburstmc.protocol.bedrock.data.command.CommandOverloadData;
import org.cloudburstmc.protocol.bedrock.data.command.CommandParamData;
import org.cloudburstmc.protocol.bedrock.data.command.CommandParamOption;
import org.cloudburstmc.protocol.bedrock.data.command.CommandParamType;
import org.cloudburstmc.protocol.bedrock.data.command.CommandPermission;

/**
 * Lowers Bedrock command overloads into a Brigadier tree.
 */
public final class CommandTreeBuilder {
    /** Placeholder handler that marks a node as executable. */
    static final Command<TalrorixSession> SERVER = context -> 1;

    /** Maximum chain builds per root literal. */
    static final int MAX_CHAINS_PER_COMMAND = 16;

    /** Maximum overloads retained in one chain. */
    static final int MAX_CHAIN_CONTINUATIONS = 512;

    /** Keys of diagnostics already logged, bounded by {@link #MAX_REPORTED}. */
    private static final Set<String> REPORTED = ConcurrentHashMap.newKeySet();
    private static final int MAX_REPORTED = 2_000;

    private final CommandState state;
    private final int permission;
    private final CommandDispatcher<TalrorixSession> dispatcher = new CommandDispatcher<>();

    /** Built chains keyed by root and subcommands. */
    private final Map<String, LiteralCommandNode<TalrorixSession>> chains = new HashMap<>();

    /** Built chains per root, capped by {@link #MAX_CHAINS_PER_COMMAND}. */
    private final Map<String, Integer> chainCounts = new HashMap<>();

    public CommandTreeBuilder(CommandState state, int commandPermission) {
        this.state = state;
        this.permission = commandPermission;
    }

    public CommandDispatcher<TalrorixSession> build() {
        for (CommandData command : state.commands) {
            try {
                add(command);
            } catch (RuntimeException e) {
                DebugStats.inc("chat.commandsSkipped");
                report("command:" + command.getName(), "Skipped Bedrock command /" + command.getName() + " that did not convert", e);
            }
        }
        return dispatcher;
    }

    /** Roots with at least one distinct chained subcommand set. */
    public Set<String> chainedCommands() {
        Set<String> names = new TreeSet<>();
        for (LiteralCommandNode<TalrorixSession> chain : this.chains.values()) {
            if (chain != null) {
                names.add(chain.getLiteral());
            }
        }
        return names;
    }

    /**
     * A command drops only when its permission, visibility flags, or the
     * cheats-gate hide it.
     */
    boolean visible(CommandData command) {
        CommandPermission required = command.getPermission() == null ? CommandPermission.ANY : command.getPermission();
        if (this.permission < required.ordinal()) {
            return false;
        }
        Set<CommandData.Flag> flags = command.getFlags();
        if (flags.contains(CommandData.Flag.HIDDEN_FROM_COMMAND_BLOCK)
                && flags.contains(CommandData.Flag.HIDDEN_FROM_PLAYER)
                && flags.contains(CommandData.Flag.HIDDEN_FROM_AUTOMATION)) {
            return false;
        }
        return this.state.commandsEnabled || flags.contains(CommandData.Flag.NOT_CHEAT);
    }

    private void add(CommandData command) {
        if (!visible(command)) {
            return;
        }
        Set<String> names = names(command);
        if (names.isEmpty()) {
            return;
        }

        String name = names.iterator().next();
        RootCommandNode<TalrorixSession> root = this.dispatcher.getRoot();
        LiteralArgumentBuilder<TalrorixSession> literal = LiteralArgumentBuilder.literal(name);
        CommandOverloadData[] overloads = overloads(command);
        if (overloads.length == 0) {
            literal.executes(SERVER);
        }
        for (CommandOverloadData overload : overloads) {
            attach(literal, build(command, name, params(overload)));
        }
        root.addChild(literal.build());
        CommandNode<TalrorixSession> node = root.getChild(name);

        // Every other name redirects to the primary literal.
        for (String alias : names) {
            if (!alias.equals(name) && root.getChild(alias) == null) {
                LiteralArgumentBuilder<TalrorixSession> redirect = LiteralArgumentBuilder.<TalrorixSession>literal(alias).redirect(node);
                if (node.getCommand() != null) {
                    redirect.executes(node.getCommand());
                }
                root.addChild(redirect.build());
            }
        }
    }

    private static CommandOverloadData[] overloads(CommandData command) {
        return command.getOverloads() == null ? new CommandOverloadData[0] : command.getOverloads();
    }

    private static CommandParamData[] params(CommandOverloadData overload) {
        return overload.getOverloads() == null ? new CommandParamData[0] : overload.getOverloads();
    }

    /** Lowercased aliases followed by the lowercased full name. */
    static Set<String> names(CommandData command) {
        Set<String> names = new LinkedHashSet<>();
        CommandEnumData aliases = command.getAliases();
        if (aliases != null && aliases.getValues() != null) {
            for (String alias : aliases.getValues().keySet()) {
                if (alias != null && !alias.isBlank()) {
                    names.add(alias.toLowerCase(Locale.ROOT));
                }
            }
        }
        if (command.getName() != null && !command.getName().isBlank()) {
            names.add(command.getName().toLowerCase(Locale.ROOT));
        }
        return names;
    }

    // -- overloads ---------------------------------------------------------

    /** A built overload: an argument chain, or a redirect taken by itself. */
    private record Overload(ArgumentBuilder<TalrorixSession, ?> first, boolean optionalStart, CommandNode<TalrorixSession> redirect) {
    }

    /**
     * Parameters are added from last to first, each attaching to the next.
     * A command or chained-subcommand parameter ends the overload as a
     * redirect; parameters after it are ignored. An argument followed by an
     * optional parameter is executable on its own.
     */
    private Overload build(CommandData command, String name, CommandParamData[] params) {
        ArgumentBuilder<TalrorixSession, ?> last = null;
        CommandNode<TalrorixSession> pending = null;
        boolean pendingOptional = false;
        for (int i = params.length - 1; i >= 0; i--) {
            CommandParamData param = params[i];
            CommandNode<TalrorixSession> target = redirectTarget(command, name, param);
            if (target != null) {
                if (i < params.length - 1) {
                    report("redirectNotLast", "Bedrock parameters after a command or chained-subcommand parameter are ignored", null);
                }
                pending = target;
                pendingOptional = param.isOptional();
                last = null;
                continue;
            }
            ArgumentBuilder<TalrorixSession, ?> argument = argument(command, param);
            if (pending != null) {
                argument.redirect(pending);
                if (pendingOptional) {
                    argument.executes(SERVER);
                }
                pending = null;
            } else if (last != null) {
                argument.then(last);
                if (params[i + 1].isOptional()) {
                    argument.executes(SERVER);
                }
            } else {
                argument.executes(SERVER);
            }
            last = argument;
        }
        if (pending != null) {
            return new Overload(null, pendingOptional, pending);
        }
        if (last == null) {
            return new Overload(null, true, null);
        }
        return new Overload(last, params[0].isOptional(), null);
    }

    private void attach(LiteralArgumentBuilder<TalrorixSession> literal, Overload overload) {
        if (overload.redirect() != null) {
            // A redirect taken by itself is only possible while the literal
            // has no children and no other redirect; otherwise it is skipped.
            if (literal.getArguments().isEmpty() && literal.getRedirect() == null) {
                literal.redirect(overload.redirect());
                if (overload.optionalStart()) {
                    literal.executes(SERVER);
                }
            } else {
                report("slashRedirect", "A Bedrock overload made only of a command parameter was skipped: its command has other overloads", null);
            }
            return;
        }
        if (overload.first() == null) {
            literal.executes(SERVER);
            return;
        }
        if (literal.getRedirect() != null) {
            report("slashRedirect", "A Bedrock overload made only of a command parameter was skipped: its command has other overloads", null);
            return;
        }
        literal.then(overload.first());
        if (overload.optionalStart()) {
            literal.executes(SERVER);
        }
    }

    /** The node a subcommand parameter redirects to, or {@code null} for a normal parameter. */
    private CommandNode<TalrorixSession> redirectTarget(CommandData command, String name, CommandParamData param) {
        if (isSlashCommand(param)) {
            return this.dispatcher.getRoot();
        }
        Set<String> subcommands = chainedSubcommands(command, param);
        return subcommands == null ? null : chain(command, name, subcommands);
    }

    /**
     * The lowercased subcommands a parameter chains to, or {@code null} for a
     * normal one: the values of an enum marked as chained command, or every
     * subcommand name for a chained-command parameter.
     */
    static Set<String> chainedSubcommands(CommandData command, CommandParamData param) {
        CommandEnumData data = param.getEnumData();
        if (data != null) {
            if (param.getOptions().contains(CommandParamOption.ENUM_AS_CHAINED_COMMAND) && data.getValues() != null) {
                Set<String> names = new LinkedHashSet<>();
                for (String value : data.getValues().keySet()) {
                    if (value != null && !value.isBlank()) {
                        names.add(value.toLowerCase(Locale.ROOT));
                    }
                }
                return names;
            }
            return null;
        }
        if (param.getPostfix() == null
                && param.getType() != null
                && param.getType().getParamType() == CommandParamType.CHAINED_COMMAND) {
            Set<String> names = new LinkedHashSet<>();
            for (String subcommand : subcommandNames(command)) {
                names.add(subcommand.toLowerCase(Locale.ROOT));
            }
            return names;
        }
        return null;
    }

    /**
     * The shared chained-subcommand node for a root and one subcommand set. It
     * continues with the overloads whose first parameter admits one of the
     * subcommands, else with the chaining overloads when the set is empty,
     * else with every overload.
     */
    private LiteralCommandNode<TalrorixSession> chain(CommandData command, String name, Set<String> subcommands) {
        String key = name + "\u0000" + String.join("\u0000", new TreeSet<>(subcommands));
        LiteralCommandNode<TalrorixSession> existing = this.chains.get(key);
        if (existing != null) {
            return existing;
        }

        List<CommandParamData[]> matching = new ArrayList<>();
        List<CommandParamData[]> chaining = new ArrayList<>();
        List<CommandParamData[]> all = new ArrayList<>();
        for (CommandOverloadData overload : overloads(command)) {
            CommandParamData[] params = params(overload);
            if (params.length == 0 || isSlashCommand(params[0]) || chainedSubcommands(command, params[0]) != null) {
                continue;
            }
            all.add(params);
            if (overload.isChaining()) {
                chaining.add(params);
            }
            if (startsWithAny(params[0], subcommands)) {
                matching.add(params);
            }
        }
        List<CommandParamData[]> continuations = !matching.isEmpty()
                ? matching
                : (subcommands.isEmpty() && !chaining.isEmpty()) ? chaining : all;
        if (continuations.isEmpty()) {
            return null;
        }

        int count = this.chainCounts.getOrDefault(name, 0);
        if (count >= MAX_CHAINS_PER_COMMAND) {
            DebugStats.inc("chat.commandChainsCapped");
            report("chainCap:" + name, "/" + name + " chains to more distinct subcommand sets than Talrorix builds; the rest are plain parameters", null);
            return null;
        }
        this.chainCounts.put(name, count + 1);

        if (continuations.size() > MAX_CHAIN_CONTINUATIONS) {
            DebugStats.inc("chat.commandChainsTrimmed");
            report("chainTrim:" + name, "/" + name + " has more chained overloads than Talrorix builds; the first ones are kept", null);
            continuations = continuations.subList(0, MAX_CHAIN_CONTINUATIONS);
        }
        if (matching.isEmpty()) {
            report("chainFallback:" + name, "Bedrock chained subcommands of /" + name + " continue with all of its overloads", null);
        }

        // Registered before its overloads are built so that recursive chains reuse it.
        LiteralCommandNode<TalrorixSession> chain = new LiteralCommandNode<>(name, null, s -> true, null, null, false);
        this.chains.put(key, chain);
        for (CommandParamData[] params : continuations) {
            Overload overload = build(command, name, params);
            if (overload.first() != null) {
                chain.addChild(overload.first().build());
            }
        }
        return chain;
    }

    /**
     * Whether a hard enum first parameter admits one of the given subcommands.
     */
    private static boolean startsWithAny(CommandParamData first, Set<String> subcommands) {
        CommandEnumData data = first.getEnumData();
        if (data == null || data.isSoft() || data.getValues() == null) {
            return false;
        }
        for (String value : data.getValues().keySet()) {
            if (value != null && subcommands.contains(value.toLowerCase(Locale.ROOT))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Whether a parameter runs another command; such a parameter is mapped
     * to a redirect to the root.
     */
    private static boolean isSlashCommand(CommandParamData param) {
        if (param.getEnumData() != null || param.getPostfix() != null || param.getType() == null) {
            return false;
        }
        CommandParamType type = param.getType().getParamType();
        return type == CommandParamType.SLASH_COMMAND || type == CommandParamType.COMMAND;
    }

    // -- parameters --------------------------------------------------------

    /**
     * A parameter's argument. Postfixed values, enums and each parameter type
     * get their own parser; anything unknown becomes free text.
     */
    private ArgumentBuilder<TalrorixSession, ?> argument(CommandData command, CommandParamData param) {
        String name = param.getName() == null || param.getName().isEmpty() ? "value" : param.getName();

        if (param.getPostfix() != null) {
            return argument(name + ": int" + param.getPostfix(), TokenArgument.postfix(param.getPostfix()));
        }
        CommandEnumData enumData = param.getEnumData();
        if (enumData != null) {
            return enumArgument(command, name, param, enumData);
        }
        if (param.getType() == null || param.getType().getParamType() == null) {
            report("type:null", "A Bedrock command parameter without a type became free text", null);
            return argument(name + ": unknown", StringArgumentType.greedyString());
        }
        CommandParamType type = param.getType().getParamType();
        return switch (type) {
            case STRING, ID -> argument(name + ": string", TokenArgument.id());
            case INT -> argument(name + ": int", IntegerArgumentType.integer());
            case FLOAT, VALUE -> argument(name + ": float", FloatArgumentType.floatArg());
            case R_VALUE -> argument(name + ": value", TokenArgument.relativeValue());
            case WILDCARD_INT -> argument(name + ": wildcard int", TokenArgument.wildcardInt());
            case OPERATOR -> argument(name + ": operator", TokenArgument.operator());
            case COMPARE_OPERATOR -> argument(name + ": compare operator", TokenArgument.compareOperator());
            case TARGET, STANDALONE_TARGET, NON_ID_TARGET -> argument(name + ": target", new TargetArgument(false));
            case WILDCARD_TARGET -> argument(name + ": target", new TargetArgument(true));
            case BLOCK_POSITION -> argument(name + ": x y z", new PositionArgument(true));
            case POSITION -> argument(name + ": x y z", new PositionArgument(false));
            case MESSAGE, MESSAGE_ROOT -> argument(name + ": message", StringArgumentType.greedyString());
            case TEXT -> argument(name + ": text", StringArgumentType.greedyString());
            case JSON -> argument(name + ": json", BracketedArgument.json());
            case BLOCK_STATES -> argument(name + ": block states", BracketedArgument.blockStates());
            case FILE_PATH -> argument(name + ": filepath", TokenArgument.id());
            case INT_RANGE, INT_RANGE_FULL -> argument(name + ": integer range", TokenArgument.intRange());
            case EQUIPMENT_SLOTS -> argument(name + ": equipment slots", TokenArgument.equipmentSlot());
            case CLOCK_TIME_MARKER_NAME -> argument(name + ": time marker", TokenArgument.anyToken());
            case CHAINED_COMMAND -> {
                report("chained:" + command.getName(),
                        "/" + command.getName() + " has a chained-subcommand parameter with nothing to chain to; it became free text", null);
                yield argument(name + ": chained command", new ChainedArgument(subcommandNames(command)));
            }
            default -> {
                report("type:" + type, "Bedrock command parameter type " + type + " became free text", null);
                yield argument(name + ": unknown", StringArgumentType.greedyString());
            }
        };
    }

    private ArgumentBuilder<TalrorixSession, ?> enumArgument(
            CommandData command,
            String name,
            CommandParamData param,
            CommandEnumData enumData
    ) {
        String enumName = enumData.getName() == null ? "enum" : enumData.getName();
        if (enumData.isSoft()) {
            // Soft enum values are supplied from the state's set.
            Set<String> live = this.state.softEnum(enumName);
            return argument(name + ": " + enumName, EnumArgument.soft(enumName, () -> live));
        }

        boolean constrained = param.getOptions().contains(CommandParamOption.HAS_SEMANTIC_CONSTRAINT);
        List<String> values = new ArrayList<>();
        Set<String> hidden = new HashSet<>();
        Map<String, Set<CommandEnumConstraint>> entries = enumData.getValues() == null ? Map.of() : enumData.getValues();
        for (Map.Entry<String, Set<CommandEnumConstraint>> entry : entries.entrySet()) {
            Set<CommandEnumConstraint> constraints = entry.getValue() == null ? Set.of() : entry.getValue();
            if (constrained) {
                if (constraints.contains(CommandEnumConstraint.CHEATS_ENABLED) && !this.state.commandsEnabled) {
                    continue;
                }
                if (constraints.contains(CommandEnumConstraint.OPERATOR_PERMISSIONS)
                        && this.permission < CommandPermission.GAME_DIRECTORS.ordinal()) {
                    continue;
                }
                if (constraints.contains(CommandEnumConstraint.HOST_PERMISSIONS)
                        && this.permission < CommandPermission.HOST.ordinal()) {
                    continue;
                }
                if (constraints.contains(CommandEnumConstraint.ALLOW_ALIASES)) {
                    hidden.add(entry.getKey());
                }
            }
            values.add(entry.getKey());
        }

        if (param.getOptions().contains(CommandParamOption.ENUM_AS_CHAINED_COMMAND)) {
            // A chained-command enum reaching here had no overloads to chain to,
            // so it is taken as a plain enum.
            report("enumChained:" + command.getName(),
                    "/" + command.getName() + " chains to subcommands it has no overloads for; the chain became a plain enum", null);
        }

        EnumArgument type = EnumArgument.hard(enumName, values, hidden);
        String literal = type.literal();
        return argument(literal != null ? literal : (name + ": " + enumName), type);
    }

    private static List<String> subcommandNames(CommandData command) {
        Set<String> names = new LinkedHashSet<>();
        if (command.getSubcommands() != null) {
            for (ChainedSubCommandData subcommand : command.getSubcommands()) {
                for (ChainedSubCommandData.Value value : subcommand.getValues()) {
                    if (value.getFirst() != null && !value.getFirst().isBlank()) {
                        names.add(value.getFirst());
                    }
                }
            }
        }
        return List.copyOf(names);
    }

    /** A required argument with the session as its source. */
    private static <T> RequiredArgumentBuilder<TalrorixSession, T> argument(String name, ArgumentType<T> type) {
        return RequiredArgumentBuilder.argument(name, type);
    }

    private static void report(String key, String message, Throwable error) {
        if (REPORTED.size() < MAX_REPORTED && REPORTED.add(key)) {
            if (error == null) {
                Talrorix.LOG.debug(message);
            } else {
                Talrorix.LOG.debug(message, error);
            }
        }
    }

    /** The root literal matching {@code command}'s first word. */
    static LiteralCommandNode<TalrorixSession> rootLiteral(
            CommandDispatcher<TalrorixSession> dispatcher,
            String command
    ) {
        int space = command.indexOf(' ');
        String first = (space < 0 ? command : command.substring(0, space)).toLowerCase(Locale.ROOT);
        return dispatcher.getRoot().getChild(first) instanceof LiteralCommandNode<TalrorixSession> literal ? literal : null;
    }
}
