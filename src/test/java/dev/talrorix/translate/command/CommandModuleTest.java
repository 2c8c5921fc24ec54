/*
 * Feeds a Bedrock AvailableCommandsPacket for /gamemode into a TestSession. It checks what the
 * module builds from that listing: the Java ClientboundCommandsPacket tree, the Brigadier
 * dispatcher kept in CommandState, and the CommandRequestPackets and suggestion answers that
 * follow. The tree and the dispatcher come from the same listing, so parsing and suggestions match
 * what the client sees. Refused commands get a system chat line on the Java side and send nothing
 * to Bedrock.
 */
package dev.talrorix.translate.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.brigadier.ParseResults;
import com.mojang.brigadier.suggestion.Suggestion;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.tree.ArgumentCommandNode;
import com.mojang.brigadier.tree.CommandNode;

import dev.talrorix.TestSession;
import dev.talrorix.session.TalrorixSession;

import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.network.protocol.game.ClientboundCommandSuggestionsPacket;
import net.minecraft.network.protocol.game.ClientboundCommandsPacket;
import net.minecraft.network.protocol.game.ServerboundChatCommandPacket;
import net.minecraft.network.protocol.game.ServerboundCommandSuggestionPacket;

import org.cloudburstmc.protocol.bedrock.data.command.CommandData;
import org.cloudburstmc.protocol.bedrock.data.command.CommandEnumConstraint;
import org.cloudburstmc.protocol.bedrock.data.command.CommandEnumData;
import org.cloudburstmc.protocol.bedrock.data.command.CommandOriginType;
import org.cloudburstmc.protocol.bedrock.data.command.CommandOverloadData;
import org.cloudburstmc.protocol.bedrock.data.command.CommandParam;
import org.cloudburstmc.protocol.bedrock.data.command.CommandParamData;
import org.cloudburstmc.protocol.bedrock.data.command.CommandParamType;
import org.cloudburstmc.protocol.bedrock.data.command.CommandPermission;
import org.cloudburstmc.protocol.bedrock.packet.AvailableCommandsPacket;
import org.cloudburstmc.protocol.bedrock.packet.CommandRequestPacket;
import org.junit.jupiter.api.Test;

class CommandModuleTest {

    /**
     * A LinkedHashMap keeps the values in the given order, each with no constraints. The false
     * flag gives the enum that the later test calls hard.
     */
    static CommandParamData enumParam(String name, String enumName, String... values) {
        Map<String, Set<CommandEnumConstraint>> map = new LinkedHashMap<>();
        for (String v : values) map.put(v, Set.of());
        CommandParamData p = new CommandParamData();
        p.setName(name);
        p.setEnumData(new CommandEnumData(enumName, map, false));
        return p;
    }

    /**
     * A parameter of plain argument type, with no enum.
     */
    static CommandParamData param(String name, CommandParamType type, boolean optional) {
        CommandParamData p = new CommandParamData();
        p.setName(name);
        p.setType(new CommandParam(type));
        p.setOptional(optional);
        return p;
    }

    /** {@code /gamemode <mode: survival|creative> [player: target]}, the way a Bedrock server lists it. */
    static AvailableCommandsPacket gamemode() {
        // A single overload, a required mode enum followed by an optional target, so the Java tree
        // is a straight chain.
        CommandData command = new CommandData("gamemode", "Sets a player's game mode.",
                EnumSet.noneOf(CommandData.Flag.class), CommandPermission.ANY, null, List.of(),
                new CommandOverloadData[] {new CommandOverloadData(false, new CommandParamData[] {
                        enumParam("mode", "GameMode", "survival", "creative"),
                        param("player", CommandParamType.TARGET, true)})});
        AvailableCommandsPacket packet = new AvailableCommandsPacket();
        packet.setCommands(List.of(command));
        return packet;
    }

    @Test
    @SuppressWarnings({"unchecked", "rawtypes"})
    void bedrockCommandListBecomesJavaTreeThatParsesSendsAndSuggests() {
        TestSession t = new TestSession();
        t.bedrock(gamemode());

        // The Java tree: /gamemode <mode> [player], the enum asking the server for suggestions.
        ClientboundCommandsPacket tree = t.sentJava(ClientboundCommandsPacket.class).getLast();
        CommandNode<?> gamemode = tree.root().getChild("gamemode");
        assertNotNull(gamemode);
        // With one child at each level, iterator().next() reaches mode and then player.
        CommandNode<?> mode = gamemode.getChildren().iterator().next();
        ClientboundCommandsPacket.NodeInspector inspector = tree.inspector();
        // The enum argument is marked to ask the server, so the client sends a suggestion request
        // such as the one in the last step.
        assertEquals(WireTree.ASK_SERVER, inspector.suggestionId((ArgumentCommandNode) mode));
        CommandNode<?> player = mode.getChildren().iterator().next();
        // mode can already run because player is optional; player is last and can always run.
        assertTrue(inspector.isExecutable(mode), "the player argument is optional");
        assertTrue(inspector.isExecutable(player));

        // A line parses on the mod's dispatcher.
        CommandState state = t.session.state(CommandState.class);
        // The dispatcher parses without a slash. The three nodes are the literal, mode and player,
        // with no errors and the whole input consumed.
        ParseResults<TalrorixSession> parse = state.dispatcher.parse("gamemode creative @a", t.session);
        assertTrue(parse.getExceptions().isEmpty());
        assertFalse(parse.getReader().canRead());
        assertEquals(3, parse.getContext().getNodes().size());

        // The command goes to the server as a command request.
        t.java(new ServerboundChatCommandPacket("gamemode creative @a"));
        CommandRequestPacket request = t.sentBedrock(CommandRequestPacket.class).getFirst();
        assertEquals("/gamemode creative @a", request.getCommand());
        assertEquals(CommandOriginType.PLAYER, request.getCommandOriginData().getOrigin());
        assertEquals(CommandModule.LATEST_COMMAND_VERSION, request.getVersion());

        // The client asks for suggestions at "/gamemode cr".
        t.java(new ServerboundCommandSuggestionPacket(7, "/gamemode cr"));
        ClientboundCommandSuggestionsPacket answer = t.sentJava(ClientboundCommandSuggestionsPacket.class).getFirst();
        assertEquals(7, answer.id());
        Suggestions suggestions = answer.suggestions();
        assertEquals(List.of("creative"), suggestions.getList().stream().map(Suggestion::getText).toList());
        assertEquals(10, suggestions.getRange().getStart());
        assertEquals(12, suggestions.getRange().getEnd());
    }

    @Test
    void badValuesFailToParseAndSuggestionsFollowTheCursor() {
        TestSession t = new TestSession();
        // With no command list received yet, the dispatcher is null and suggestions are empty.
        assertTrue(CommandModule.suggest(null, t.session, "/gamemode ").isEmpty(), "no tree yet: empty at the end");
        t.bedrock(gamemode());
        var dispatcher = t.session.state(CommandState.class).dispatcher;

        ParseResults<TalrorixSession> bad = dispatcher.parse("gamemode flying", t.session);
        // "flying" is not among the enum values, so parsing fails and the reader stops before it.
        assertFalse(bad.getExceptions().isEmpty(), "a value outside the hard enum is refused");
        assertTrue(bad.getReader().canRead());

        // After "/gamemode " both values are offered from position 10, "x" matches neither, and
        // "/game" completes the root literal.
        Suggestions both = CommandModule.suggest(dispatcher, t.session, "/gamemode ");
        assertEquals(Set.of("survival", "creative"),
                Set.copyOf(both.getList().stream().map(Suggestion::getText).toList()));
        assertEquals(10, both.getRange().getStart());
        assertTrue(CommandModule.suggest(dispatcher, t.session, "/gamemode x").isEmpty());
        assertEquals(List.of("gamemode"), CommandModule.suggest(dispatcher, t.session, "/game")
                .getList().stream().map(Suggestion::getText).toList());
    }

    @Test
    void refusedCommandsNeverReachTheServer() {
        TestSession t = new TestSession();
        t.bedrock(gamemode());
        // "say " adds 4 bytes, so the line exceeds MAX_COMMAND_BYTES and is refused while commands
        // are still enabled.
        t.java(new ServerboundChatCommandPacket("say " + "x".repeat(CommandModule.MAX_COMMAND_BYTES)));
        // Commands switched off: only roots in the built tree still pass.
        t.session.state(CommandState.class).commandsEnabled = false;
        // kill is not a root in the built tree, so once commands are off it is refused too; that
        // makes two system lines and no requests.
        t.java(new ServerboundChatCommandPacket("kill @e"));
        assertTrue(t.sentBedrock(CommandRequestPacket.class).isEmpty());
        assertEquals(2, t.sentJava(net.minecraft.network.protocol.game.ClientboundSystemChatPacket.class).size());
        // gamemode is a root in the tree, so it still passes with commands off.
        t.java(new ServerboundChatCommandPacket("gamemode survival"));
        assertEquals(1, t.sentBedrock(CommandRequestPacket.class).size());
    }
}
