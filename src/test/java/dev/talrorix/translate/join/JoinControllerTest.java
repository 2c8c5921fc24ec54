/*
 * Drives the join sequence through JoinController with a TestSession and checks what reaches each
 * side. The first test lets TestSession.joined run the whole login and inspects the Java packets
 * in the order they left. The second steps the Java login by hand to show which Bedrock packets
 * are answered at once and which wait until play starts. The third covers a refused login, the
 * chunk radius limits and game-rule lookup.
 */
package dev.talrorix.translate.join;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.talrorix.TestSession;

import java.util.List;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.network.protocol.configuration.ClientboundFinishConfigurationPacket;
import net.minecraft.network.protocol.configuration.ClientboundRegistryDataPacket;
import net.minecraft.network.protocol.game.ClientboundGameEventPacket;
import net.minecraft.network.protocol.game.ClientboundLoginPacket;
import net.minecraft.network.protocol.game.ClientboundPlayerPositionPacket;
import net.minecraft.network.protocol.game.ClientboundSetTimePacket;
import net.minecraft.network.protocol.configuration.ServerboundFinishConfigurationPacket;
import net.minecraft.network.protocol.configuration.ServerboundSelectKnownPacks;
import net.minecraft.network.protocol.handshake.ClientIntentionPacket;
import net.minecraft.network.protocol.login.ServerboundHelloPacket;
import net.minecraft.network.protocol.login.ServerboundLoginAcknowledgedPacket;
import net.minecraft.network.protocol.login.ClientboundLoginFinishedPacket;
import net.minecraft.world.level.GameType;

import org.cloudburstmc.math.vector.Vector2f;
import org.cloudburstmc.math.vector.Vector3f;
import org.cloudburstmc.protocol.bedrock.packet.ChunkRadiusUpdatedPacket;
import org.cloudburstmc.protocol.bedrock.packet.PlayStatusPacket;
import org.cloudburstmc.protocol.bedrock.packet.SetLocalPlayerAsInitializedPacket;
import org.cloudburstmc.protocol.bedrock.packet.StartGamePacket;
import org.cloudburstmc.protocol.bedrock.data.GameRuleData;
import org.cloudburstmc.protocol.bedrock.packet.BiomeDefinitionListPacket;
import org.cloudburstmc.protocol.bedrock.packet.NetworkStackLatencyPacket;
import org.cloudburstmc.protocol.bedrock.packet.SetTimePacket;
import org.junit.jupiter.api.Test;

class JoinControllerTest {

    @Test
    void startGameAndLoginBurstBringTheJavaClientIntoPlay() {
        // Each value here shows up later: id 7 in the initialized reply, creative in the login
        // packet, the eye-level position and yaw in the position packet, and rain as a game event.
        StartGamePacket start = new StartGamePacket();
        start.setRuntimeEntityId(7);
        start.setPlayerGameType(org.cloudburstmc.protocol.bedrock.data.GameType.CREATIVE);
        start.setLevelGameType(org.cloudburstmc.protocol.bedrock.data.GameType.SURVIVAL);
        start.setPlayerPosition(Vector3f.from(10.5f, 65.62001f, -3.5f));
        start.setRotation(Vector2f.from(10f, 200f));
        start.setRainLevel(0.5f);
        start.setServerEngine("Test");
        TestSession t = TestSession.joined(start);

        // login, then configuration (brand, registry data, finish), then the play burst, in that order
        List<Class<?>> order = t.toJava.stream().<Class<?>>map(Object::getClass)
                .filter(c -> c == ClientboundLoginFinishedPacket.class || c == ClientboundCustomPayloadPacket.class
                        || c == ClientboundRegistryDataPacket.class || c == ClientboundFinishConfigurationPacket.class
                        || c == ClientboundLoginPacket.class || c == ClientboundPlayerPositionPacket.class)
                .distinct().toList();
        // Filtering to these six classes and keeping only first appearances gives the order in
        // which each kind first went out, so repeated payload or registry packets do not upset the
        // comparison.
        assertEquals(List.of(ClientboundLoginFinishedPacket.class, ClientboundCustomPayloadPacket.class,
                ClientboundRegistryDataPacket.class, ClientboundFinishConfigurationPacket.class,
                ClientboundLoginPacket.class, ClientboundPlayerPositionPacket.class), order);
        assertEquals("Tester", t.sentJava(ClientboundLoginFinishedPacket.class).getFirst().gameProfile().name());

        ClientboundLoginPacket login = t.sentJava(ClientboundLoginPacket.class).getFirst();
        // The player's own game type, creative, is used rather than the level's survival.
        assertEquals(GameType.CREATIVE, login.commonPlayerSpawnInfo().gameType());
        assertTrue(login.showDeathScreen());
        ClientboundPlayerPositionPacket position = t.sentJava(ClientboundPlayerPositionPacket.class).getFirst();
        // The Bedrock position is at eye height: 65.62001 minus the 1.62001 eye offset puts the
        // feet at y 64.
        assertEquals(64.0, position.change().position().y, 1e-4);
        // Yaw 200 is wrapped into the Java range: 200 minus 360 gives -160.
        assertEquals(-160f, position.change().yRot(), 1e-4);
        // A rain level of 0.5 becomes a start-raining game event.
        assertEquals(ClientboundGameEventPacket.START_RAINING, t.sentJava(ClientboundGameEventPacket.class).getFirst().event());

        // the server's spawn status and chunk radius end the loading screen on both sides
        assertTrue(t.sentBedrock(SetLocalPlayerAsInitializedPacket.class).isEmpty());
        PlayStatusPacket spawn = new PlayStatusPacket();
        spawn.setStatus(PlayStatusPacket.Status.PLAYER_SPAWN);
        ChunkRadiusUpdatedPacket radius = new ChunkRadiusUpdatedPacket();
        radius.setRadius(8);
        JoinController.onBedrock(t.session, radius);
        JoinController.onBedrock(t.session, spawn);
        // The reply carries runtime entity id 7, taken from the start packet.
        assertEquals(7, t.sentBedrock(SetLocalPlayerAsInitializedPacket.class).getFirst().getRuntimeEntityId());
        // A double negative: this passes only if at least one chunk-load-start game event was sent
        // to Java.
        assertFalse(t.sentJava(ClientboundGameEventPacket.class).stream()
                .noneMatch(e -> e.event() == ClientboundGameEventPacket.LEVEL_CHUNKS_LOAD_START));
    }

    @Test
    void beforePlayLatencyIsEchoedAtOnceAndOtherPacketsReplayAfterTheBurst() {
        // Needed before ServerboundSelectKnownPacks below names JavaRegistries.CORE.
        JavaRegistries.load(); // built at client start
        TestSession t = new TestSession();
        // The start packet lands between hello and the login acknowledgement, so the session is in
        // configuration, not play, when the time and latency packets arrive.
        t.javaJoin(new ClientIntentionPacket(0, "localhost", 25565));
        t.javaJoin(new ServerboundHelloPacket("Tester", java.util.UUID.randomUUID()));
        JoinController.onBedrock(t.session, new StartGamePacket());
        t.javaJoin(new ServerboundLoginAcknowledgedPacket());
        t.javaJoin(new ServerboundSelectKnownPacks(List.of(JavaRegistries.CORE)));

        SetTimePacket time = new SetTimePacket();
        time.setTime(1000);
        JoinController.onBedrock(t.session, time);
        NetworkStackLatencyPacket latency = new NetworkStackLatencyPacket();
        latency.setTimestamp(7);
        latency.setFromServer(true);
        JoinController.onBedrock(t.session, latency);
        // The server's latency probe is answered at once even before play; the echoed timestamp is
        // 7 scaled by 1,000,000.
        assertEquals(7_000_000L, t.sentBedrock(NetworkStackLatencyPacket.class).getLast().getTimestamp());
        assertTrue(t.sentJava(ClientboundSetTimePacket.class).isEmpty(), "held until play");

        BiomeDefinitionListPacket biomes = new BiomeDefinitionListPacket();
        biomes.setBiomes(new BiomeDefinitionListPacket.BiomeDefinitions(java.util.Map.of()));
        // With the biome list received and the client registries set, finishing configuration
        // releases the play burst.
        JoinController.onBedrock(t.session, biomes);
        t.registries = TestSession.clientRegistries();
        t.javaJoin(new ServerboundFinishConfigurationPacket());
        List<Packet<?>> sent = t.toJava;
        ClientboundSetTimePacket replayed = t.sentJava(ClientboundSetTimePacket.class).getLast();
        // The held time of 1000 ticks is sent only after the burst's first position packet, not
        // before it.
        assertEquals(1000L, replayed.clockUpdates().values().iterator().next().totalTicks());
        assertTrue(sent.indexOf(replayed) > sent.indexOf(t.sentJava(ClientboundPlayerPositionPacket.class).getFirst()));
    }

    @Test
    void aFailedLoginStatusDisconnectsAndRadiusAndGameRulesFollowTheirRules() {
        TestSession t = new TestSession();
        PlayStatusPacket full = new PlayStatusPacket();
        full.setStatus(PlayStatusPacket.Status.LOGIN_FAILED_SERVER_OLD);
        JoinController.onBedrock(t.session, full);
        assertTrue(t.session.isClosed());
        assertTrue(t.closedWith() != null);

        // Radii outside a range are pulled in: 32 comes down to 28, 1 goes up to 2, while 12
        // passes unchanged.
        assertEquals(28, JoinController.chunkRadius(32));
        assertEquals(2, JoinController.chunkRadius(1));
        assertEquals(12, JoinController.chunkRadius(12));

        StartGamePacket start = new StartGamePacket();
        // The first entry matches the name but holds an integer, so it is passed over; the second
        // differs only in case and holds true, and that is what the lookup returns.
        start.setGamerules(List.of(new GameRuleData<>("doImmediateRespawn", 1, false),
                new GameRuleData<>("DOIMMEDIATERESPAWN", true, false)));
        assertTrue(LoginPackets.gameRule(start, "doimmediaterespawn", false), "non-boolean skipped, case ignored");
        // A rule absent from the list returns the fallback given, here true.
        assertTrue(LoginPackets.gameRule(start, "dodaylightcycle", true), "fallback");
    }
}
