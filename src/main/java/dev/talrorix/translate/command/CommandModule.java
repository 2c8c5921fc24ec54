/*
 * Bridges commands between a Java client and a Bedrock server for one session, keeping all shared
 * data in the session's CommandState. Bedrock packets for the command list, soft enums, the
 * commands-enabled flag and abilities update that state. Where the change matters, they call
 * sendTree, which rebuilds a Brigadier dispatcher and pushes it to the client. Java command lines
 * and suggestion requests then use the last built dispatcher. Local help nodes run in place,
 * suggestions come from the dispatcher, and other lines pass a permission check and a byte limit
 * before they go out as a CommandRequestPacket. Command output for the player's own commands comes
 * back as one system chat message.
 */
package dev.talrorix.translate.command;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.StringRange;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.tree.RootCommandNode;

import dev.talrorix.Talrorix;
import dev.talrorix.debug.DebugStats;
import dev.talrorix.session.TalrorixSession;
import dev.talrorix.translate.TranslatorModule;
import dev.talrorix.translate.TranslatorRegistry;
import dev.talrorix.translate.chat.BedrockText;
import dev.talrorix.translate.chat.BedrockTranslator;
import dev.talrorix.translate.chat.ChatState;
import dev.talrorix.translate.chat.ChatTranslator;
import dev.talrorix.translate.chat.RawText;
import dev.talrorix.translate.command.client.ClientCommands;
import dev.talrorix.translate.command.client.CommandTreePayload;
import dev.talrorix.translate.player.LocalPlayerState;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.network.protocol.game.ClientboundCommandSuggestionsPacket;
import net.minecraft.network.protocol.game.ClientboundSystemChatPacket;
import net.minecraft.network.protocol.game.ServerboundChatCommandPacket;
import net.minecraft.network.protocol.game.ServerboundChatCommandSignedPacket;
import net.minecraft.network.protocol.game.ServerboundCommandSuggestionPacket;

import org.cloudburstmc.protocol.bedrock.data.ChatRestrictionLevel;
import org.cloudburstmc.protocol.bedrock.data.PlayerPermission;
import org.cloudburstmc.protocol.bedrock.data.command.CommandData;
import org.cloudburstmc.protocol.bedrock.data.command.CommandOriginData;
import org.cloudburstmc.protocol.bedrock.data.command.CommandOriginType;
import org.cloudburstmc.protocol.bedrock.data.command.CommandOutputMessage;
import org.cloudburstmc.protocol.bedrock.packet.AvailableCommandsPacket;
import org.cloudburstmc.protocol.bedrock.packet.CommandOutputPacket;
import org.cloudburstmc.protocol.bedrock.packet.CommandRequestPacket;
import org.cloudburstmc.protocol.bedrock.packet.SetCommandsEnabledPacket;
import org.cloudburstmc.protocol.bedrock.packet.UpdateAbilitiesPacket;
import org.cloudburstmc.protocol.bedrock.packet.UpdateSoftEnumPacket;

/**
 * Commands both ways:
 * Bedrock commands from {@link AvailableCommandsPacket} are rebuilt into the Java command tree and
 * sent both as the vanilla tree and as the Talrorix custom payload with descriptions.
 * Java commands go to the Bedrock server as {@link CommandRequestPacket}, unless they run locally
 * or are refused with a cheats-disabled message.
 */
public final class CommandModule implements TranslatorModule {
    /** Command version written into outgoing command requests. */
    public static final int LATEST_COMMAND_VERSION = 48;
    /** Largest command line, in UTF-8 bytes, sent to the Bedrock server. */
    public static final int MAX_COMMAND_BYTES = 1000;

    @Override
    public void register(TranslatorRegistry r) {
        // Bedrock-side handlers update state and may rebuild the tree, while Java-side handlers
        // answer the client directly.
        r.onBedrock(AvailableCommandsPacket.class, CommandModule::onAvailableCommands);
        r.onBedrock(UpdateSoftEnumPacket.class, CommandModule::onUpdateSoftEnum);
        r.onBedrock(SetCommandsEnabledPacket.class, CommandModule::onSetCommandsEnabled);
        r.onBedrock(CommandOutputPacket.class, CommandModule::onCommandOutput);
        r.onBedrock(UpdateAbilitiesPacket.class, CommandModule::onAbilities);
        // Signed and unsigned chat command packets both pass only the command text, so
        // onJavaCommand treats them alike.
        r.onJava(ServerboundChatCommandPacket.class, (s, p) -> onJavaCommand(s, p.command()));
        r.onJava(ServerboundChatCommandSignedPacket.class, (s, p) -> onJavaCommand(s, p.command()));
        r.onJava(ServerboundCommandSuggestionPacket.class, CommandModule::onSuggestionRequest);
        ClientCommands.register();
    }

    @Override
    public void onSessionStart(TalrorixSession s) {
        var cs = s.state(CommandState.class);
        // With no start-game data the flag keeps its current value, which is true on a fresh
        // CommandState.
        if (s.startGame() != null) {
            cs.commandsEnabled = s.startGame().isCommandsEnabled();
        }
        // Start the client off with an empty tree until the server's commands arrive.
        s.sendJava(WireTree.packet(new RootCommandNode<>()));
    }

    private static void onAvailableCommands(TalrorixSession s, AvailableCommandsPacket p) {
        var cs = s.state(CommandState.class);
        // Seed soft enum values from the overloads that declare them, each name once per packet.
        cs.commands = List.copyOf(p.getCommands());
        // The first overload that declares a soft enum sets its values for this packet, and later
        // declarations of the same name are ignored. Enums not declared in this packet keep the
        // values they already had in softEnums.
        var declaredOnce = new HashSet<String>();
        for (var cmd : cs.commands) {
            // Commands or overloads with no parameter list are skipped instead of failing the
            // whole packet.
            if (cmd.getOverloads() == null) {
                continue;
            }
            for (var overload : cmd.getOverloads()) {
                if (overload.getOverloads() == null) {
                    continue;
                }
                for (var param : overload.getOverloads()) {
                    var e = param.getEnumData();
                    if (e != null && e.isSoft() && e.getName() != null && declaredOnce.add(e.getName())) {
                        var values = cs.softEnum(e.getName());
                        // Clearing replaces values left by an earlier packet instead of merging
                        // with them. A declaration with null values leaves the enum empty.
                        values.clear();
                        if (e.getValues() != null) {
                            values.addAll(e.getValues().keySet());
                        }
                    }
                }
            }
        }
        // The tree is rebuilt on every command list, even one identical to the last.
        DebugStats.inc("chat.availableCommands");
        sendTree(s);
    }

    private static void onUpdateSoftEnum(TalrorixSession s, UpdateSoftEnumPacket p) {
        var e = p.getSoftEnum();
        if (e == null || e.getName() == null || p.getType() == null) {
            return;
        }
        var values = s.state(CommandState.class).softEnum(e.getName());
        // A null value map counts as empty, so ADD and REMOVE change nothing and REPLACE just
        // clears the enum.
        var names = e.getValues() == null ? Set.<String>of() : e.getValues().keySet();
        // Only the stored values change here; no tree is rebuilt or sent by this handler.
        switch (p.getType()) {
            case ADD -> values.addAll(names);
            case REMOVE -> values.removeAll(names);
            case REPLACE -> {
                values.clear();
                values.addAll(names);
            }
            default -> {}
        }
        DebugStats.inc("chat.softEnumUpdates");
    }

    private static void onSetCommandsEnabled(TalrorixSession s, SetCommandsEnabledPacket p) {
        var cs = s.state(CommandState.class);
        // A repeated packet with the same flag returns early, so it does not resend the tree.
        if (cs.commandsEnabled == p.isCommandsEnabled()) {
            return;
        }
        cs.commandsEnabled = p.isCommandsEnabled();
        sendTree(s);
    }

    private static void onAbilities(TalrorixSession s, UpdateAbilitiesPacket p) {
        // Before the first build the dispatcher is null and nothing is sent, because that first
        // build reads the current permission itself.
        var cs = s.state(CommandState.class);
        // Only rebuild when the command permission changed since the last tree was built.
        if (cs.dispatcher != null && permission(s) != cs.builtPermission) {
            sendTree(s);
        }
    }

    private static int permission(TalrorixSession s) {
        // This is the permission the tree is built under and the value compared against
        // builtPermission.
        return s.state(LocalPlayerState.class).commandPermission;
    }

    /// Rebuilds the command tree and sends it both as the vanilla commands packet and as the
    /// CommandTreePayload carrying command descriptions.
    public static void sendTree(TalrorixSession s) {
        var cs = s.state(CommandState.class);
        int permission = permission(s);
        // The dispatcher is stored before LocalHelp.register, so the help nodes are added to the
        // same tree that runLocally and suggest later parse.
        var builder = new CommandTreeBuilder(cs, permission);
        CommandDispatcher<TalrorixSession> dispatcher = builder.build();
        cs.dispatcher = dispatcher;
        // Recording the permission lets onAbilities skip a rebuild when it has not changed.
        cs.builtPermission = permission;
        LocalHelp.register(dispatcher, cs);
        // The vanilla packet and the payload are both built from the root after local help is
        // registered, so both include it.
        s.sendJava(WireTree.packet(dispatcher.getRoot()));
        s.sendJava(new ClientboundCustomPayloadPacket(
                new CommandTreePayload(ClientTree.build(dispatcher.getRoot(),
                        descriptions(s, cs)))));
        DebugStats.inc("chat.commandTrees");
        // The debug note records how many root commands the built tree has.
        DebugStats.note("chat.commands",
                Integer.toString(dispatcher.getRoot().getChildren().size()));
        DebugStats.note("chat.chainedCommands", String.join(",", builder.chainedCommands()));
    }

    /// One description per command name; the first command to claim a name keeps it, and the
    /// local help only fills names no server command took.
    static Map<String, Component> descriptions(TalrorixSession s, CommandState cs) {
        var out = new HashMap<String, Component>();
        for (var cmd : cs.commands) {
            var description = description(s, cmd);
            if (description == null) {
                continue;
            }
            // A command reachable under several names gets the same Component under each of them.
            // If two commands share a name, putIfAbsent keeps the first one's description.
            for (var name : CommandTreeBuilder.names(cmd)) {
                out.putIfAbsent(name, description);
            }
        }
        // "help" and "?" get the local description only when local help nodes exist and no server
        // command already described those names.
        if (!cs.localHelp.isEmpty()) {
            var help = LocalHelp.description(s);
            out.putIfAbsent("help", help);
            out.putIfAbsent("?", help);
        }
        return out;
    }

    /// Translated command description, or null when it is blank or looks like a translation key
    /// that the language has no entry for.
    static Component description(TalrorixSession s, CommandData cmd) {
        String tr = cmd.getDescription();
        if (tr == null || tr.isBlank()) {
            return null;
        }
        // A string counts as a key when it has no space, no percent sign and a dot after its first
        // character. For example, "commands.give.description" qualifies, but "Give items" and
        // ".give" do not.
        boolean translationKey = tr.indexOf(' ') < 0 && tr.indexOf('%') < 0 && tr.indexOf('.') > 0;
        // An unknown key returns null, so it is dropped instead of being shown as raw text.
        if (translationKey && !BedrockText.has(s, tr)) {
            return null;
        }
        String line = BedrockText.translateString(s, tr, List.of(), BedrockTranslator.Option.IGNORE_STARTING_PERCENT);
        return BedrockText.component(s, line);
    }

    private static void onCommandOutput(TalrorixSession s, CommandOutputPacket p) {
        // Only output answering the player's own commands is shown in chat.
        var od = p.getCommandOriginData();
        // Output with no type, no origin data or a non-player origin is counted and dropped.
        if (p.getType() == null || od == null || od.getOrigin() != CommandOriginType.PLAYER) {
            DebugStats.inc("chat.commandOutputsIgnored");
            return;
        }
        // An empty message list shows nothing and is not counted as output.
        if (p.getMessages() == null || p.getMessages().isEmpty()) {
            return;
        }
        var text = new StringBuilder();
        // Messages are joined by newlines into one system message. Internal lines start with §r
        // and other lines with §c, so an internal line followed by a non-internal one becomes
        // "§r<first>\n§c<second>".
        for (int i = 0; i < p.getMessages().size(); i++) {
            var m = p.getMessages().get(i);
            if (i > 0) {
                text.append('\n');
            }
            text.append(m.isInternal() ? "§r" : "§c").append(outputLine(s, m));
        }
        DebugStats.inc("chat.commandOutputs");
        ChatTranslator.system(s, text.toString());
    }

    /// Renders rawtext when present and parsable, otherwise translates the message id with its
    /// parameters.
    private static String outputLine(TalrorixSession s, CommandOutputMessage m) {
        // Rawtext that throws while parsing is counted as dropped and falls through to the message
        // id path, so the line is still shown.
        if (m.getRawMessage() != null) {
            try {
                return RawText.toLegacy(m.getRawMessage(), BedrockText.lang(s));
            } catch (RuntimeException e) {
                DebugStats.inc("chat.dropped");
                Talrorix.LOG.debug("Command output rawtext did not parse: {}", m.getRawMessage(), e);
            }
        }
        // Null parameters become an empty array and a null id an empty string, so translateString
        // never gets null input.
        String[] params = m.getParameters() == null ? new String[0] : m.getParameters();
        return BedrockText.translateString(s, m.getMessageId() == null ? "" : m.getMessageId(), Arrays.asList(params));
    }

    /// Runs local commands, refuses disallowed or too long ones with a chat message, and sends
    /// the rest to the Bedrock server. Always reports the line as handled.
    static boolean onJavaCommand(TalrorixSession s, String command) {
        var cs = s.state(CommandState.class);
        // Order matters here. Local help runs first, even with commands disabled, then the
        // permission check, then the byte limit.
        if (runLocally(s, cs, command)) {
            return true;
        }
        if (!allowed(s, cs, command)) {
            DebugStats.inc("chat.commandsBlocked");
            s.sendJava(new ClientboundSystemChatPacket(ChatTranslator.notice(s,
                    "commands.generic.disabled", "talrorix.chat.commands_disabled",
                    "Cheats aren't enabled in this world."), false));
            return true;
        }
        // The command arrives here without its slash but is sent with one, so the limit counts
        // that slash. A 999-byte command becomes 1000 bytes and passes, while 1000 bytes becomes
        // 1001 and is refused. Multi-byte characters such as "é" count 2 bytes each.
        String wire = '/' + command;
        if (wire.getBytes(StandardCharsets.UTF_8).length > MAX_COMMAND_BYTES) {
            DebugStats.inc("chat.commandsTooLong");
            s.sendJava(new ClientboundSystemChatPacket(Component.translatableWithFallback(
                    "talrorix.chat.command_too_long",
                    "That command is too long to send: Bedrock servers take at most %s bytes.",
                            MAX_COMMAND_BYTES)
                    .withStyle(ChatFormatting.RED), false));
            return true;
        }
        var request = new CommandRequestPacket();
        request.setCommand(wire);
        // Each request gets a new random UUID, an empty request id and player id 0.
        // onCommandOutput does not compare the UUID and only checks for the PLAYER origin.
        request.setCommandOriginData(new CommandOriginData(CommandOriginType.PLAYER, UUID.randomUUID(), "", 0L));
        request.setInternal(false);
        request.setVersion(LATEST_COMMAND_VERSION);
        s.sendBedrock(request);
        DebugStats.inc("chat.commandsSent");
        return true;
    }

    private static boolean runLocally(TalrorixSession s, CommandState cs, String command) {
        // Without a built tree or any local help node, nothing can run locally and the line
        // continues.
        if (cs.dispatcher == null || cs.localHelp.isEmpty()) {
            return false;
        }
        var parse = cs.dispatcher.parse(command, s);
        var nodes = parse.getContext().getNodes();
        // Only the first parsed node decides. If it is one of the local help roots, the whole line
        // runs here; any other root, or a line that parses no node, returns false.
        if (nodes.isEmpty() || !cs.localHelp.contains(nodes.getFirst().getNode())) {
            return false;
        }
        // Syntax errors are shown in red and still count as handled, so a malformed local command
        // is not forwarded to the server.
        try {
            cs.dispatcher.execute(parse);
        } catch (CommandSyntaxException e) {
            s.sendJava(new ClientboundSystemChatPacket(Component.literal(e.getMessage())
                    .withStyle(ChatFormatting.RED), false));
        }
        return true;
    }

    /// With commands disabled only lines whose root literal is in the built tree pass. Otherwise
    /// the line passes unless chat is disabled and the player is no more than a member.
    static boolean allowed(TalrorixSession s, CommandState cs, String command) {
        if (!cs.commandsEnabled) {
            // With commands disabled, a line passes only if its first word matches a root literal
            // in the built tree. With no tree built yet, every line is refused.
            return cs.dispatcher != null && CommandTreeBuilder.rootLiteral(cs.dispatcher, command) != null;
        }
        var chat = s.state(ChatState.class);
        // With commands enabled, only the DISABLED chat restriction blocks a line. Even then it
        // blocks only players whose permission ordinal is at most MEMBER's.
        return chat.restriction != ChatRestrictionLevel.DISABLED
                || s.state(LocalPlayerState.class).playerPermission > PlayerPermission.MEMBER.ordinal();
    }

    private static boolean onSuggestionRequest(TalrorixSession s, ServerboundCommandSuggestionPacket p) {
        var cs = s.state(CommandState.class);
        var suggestions = suggest(cs.dispatcher, s, p.command());
        // The reply reuses the request id so the client can pair it with the request. Before any
        // tree exists it carries an empty list positioned at the end of the input.
        s.sendJava(new ClientboundCommandSuggestionsPacket(p.id(), suggestions));
        DebugStats.inc("chat.suggestions");
        return true;
    }

    static Suggestions suggest(CommandDispatcher<TalrorixSession> dispatcher,
            TalrorixSession s, String input) {
        // The fallback has no entries and a range at the end of the input; for "/gi" that is
        // offset 3.
        var fallback = new Suggestions(StringRange.at(input.length()), List.of());
        if (dispatcher == null) {
            return fallback;
        }
        try {
            // Skip a leading slash before parsing.
            var reader = new StringReader(input);
            // Skipping through the reader instead of cutting the string keeps suggestion ranges as
            // offsets into the full input, slash included.
            if (reader.canRead() && reader.peek() == '/') {
                reader.skip();
            }
            var parse = dispatcher.parse(reader, s);
            var task = dispatcher.getCompletionSuggestions(parse);
            // getNow(null) takes the result only if the future is already complete. A pending one
            // yields null and the fallback rather than blocking the handler.
            var complete = task.getNow(null);
            return complete == null ? fallback : complete;
        } catch (RuntimeException e) {
            Talrorix.LOG.debug("Command suggestions failed for {}", input, e);
            return fallback;
        }
    }
}
