/*
 * Routes Bedrock world packets to two per-session state objects, both fetched by class through
 * session.state: WorldState for chunks, blocks, biomes and dimension, and WorldEnvironment for
 * time, game rules, weather, difficulty and spawn. Two serverbound Java packets are hooked as
 * well: the client's tick end drives per-tick upkeep, and a PlayerChunkPayload from the client mod
 * feeds the world state. loadData fills the shared translation tables before sessions run;
 * onSessionStart starts the world state and then the environment, and onSessionEnd resets static
 * client-side helpers. A dimension change moves the world state and then replays the environment
 * to the client.
 */
package dev.talrorix.translate.world;

import dev.talrorix.Talrorix;
import dev.talrorix.debug.DebugStats;
import dev.talrorix.session.TalrorixSession;
import dev.talrorix.translate.TranslatorModule;
import dev.talrorix.translate.TranslatorRegistry;
import dev.talrorix.translate.join.JoinState;
import dev.talrorix.translate.world.block.BlockData;
import dev.talrorix.translate.world.block.BlockStateUpgrader;
import dev.talrorix.translate.world.block.LegacyBlocks;
import dev.talrorix.translate.world.blockentity.BannerPatterns;
import dev.talrorix.translate.world.light.ClientLight;

import net.minecraft.network.protocol.common.ServerboundCustomPayloadPacket;
import net.minecraft.network.protocol.game.ServerboundClientTickEndPacket;

import org.cloudburstmc.protocol.bedrock.packet.BiomeDefinitionListPacket;
import org.cloudburstmc.protocol.bedrock.packet.BlockEntityDataPacket;
import org.cloudburstmc.protocol.bedrock.packet.BlockEventPacket;
import org.cloudburstmc.protocol.bedrock.packet.ChangeDimensionPacket;
import org.cloudburstmc.protocol.bedrock.packet.ChunkRadiusUpdatedPacket;
import org.cloudburstmc.protocol.bedrock.packet.ClientCacheMissResponsePacket;
import org.cloudburstmc.protocol.bedrock.packet.ClientboundMapItemDataPacket;
import org.cloudburstmc.protocol.bedrock.packet.CurrentStructureFeaturePacket;
import org.cloudburstmc.protocol.bedrock.packet.GameRulesChangedPacket;
import org.cloudburstmc.protocol.bedrock.packet.JigsawStructureDataPacket;
import org.cloudburstmc.protocol.bedrock.packet.LevelChunkPacket;
import org.cloudburstmc.protocol.bedrock.packet.LevelEventPacket;
import org.cloudburstmc.protocol.bedrock.packet.MovePlayerPacket;
import org.cloudburstmc.protocol.bedrock.packet.NetworkChunkPublisherUpdatePacket;
import org.cloudburstmc.protocol.bedrock.packet.PlayStatusPacket;
import org.cloudburstmc.protocol.bedrock.packet.SetDifficultyPacket;
import org.cloudburstmc.protocol.bedrock.packet.SetSpawnPositionPacket;
import org.cloudburstmc.protocol.bedrock.packet.SetTimePacket;
import org.cloudburstmc.protocol.bedrock.packet.SubChunkPacket;
import org.cloudburstmc.protocol.bedrock.packet.SyncWorldClocksPacket;
import org.cloudburstmc.protocol.bedrock.packet.UpdateBlockPacket;
import org.cloudburstmc.protocol.bedrock.packet.UpdateBlockSyncedPacket;
import org.cloudburstmc.protocol.bedrock.packet.UpdateSubChunkBlocksPacket;
import org.cloudburstmc.protocol.bedrock.packet.VoxelShapesPacket;

/**
 * Assembly point for the world translator.
 *
 * <p>Registers the Bedrock world packets and the session lifecycle, loads the
 * translation data, and wires the client-mod world packets. The load is
 * summarized in {@link DebugStats} and one log line.
 */
public final class WorldModule implements TranslatorModule {

    @Override
    public void register(TranslatorRegistry registry) {
        registry.onBedrock(LevelChunkPacket.class, (session, packet) -> world(session).onLevelChunk(packet));
        registry.onBedrock(SubChunkPacket.class, (session, packet) -> world(session).onSubChunk(packet));
        registry.onBedrock(UpdateBlockPacket.class, (session, packet) -> world(session).onUpdateBlock(packet));
        // Synced block updates go to the same handler as plain block updates, so both kinds take
        // one path into the world state.
        registry.onBedrock(UpdateBlockSyncedPacket.class, (session, packet) -> world(session).onUpdateBlock(packet));
        registry.onBedrock(UpdateSubChunkBlocksPacket.class, (session, packet) -> world(session).onUpdateSubChunkBlocks(packet));
        registry.onBedrock(BlockEntityDataPacket.class, (session, packet) -> world(session).onBlockEntityData(packet));
        registry.onBedrock(BlockEventPacket.class, (session, packet) -> world(session).onBlockEvent(packet));
        registry.onBedrock(NetworkChunkPublisherUpdatePacket.class, (session, packet) -> world(session).onPublisherUpdate(packet));
        // Only the radius value is passed on; the rest of the packet is not read.
        registry.onBedrock(ChunkRadiusUpdatedPacket.class, (session, packet) -> world(session).onChunkRadius(packet.getRadius()));
        registry.onBedrock(MovePlayerPacket.class, (session, packet) -> world(session).onServerMove(packet));
        registry.onBedrock(ClientCacheMissResponsePacket.class, (session, packet) -> world(session).blobCache().onMissResponse(packet));
        registry.onBedrock(ChangeDimensionPacket.class, WorldModule::changeDimension);
        // Only the PLAYER_SPAWN status acts here; every other play status is ignored by this
        // module.
        registry.onBedrock(PlayStatusPacket.class, (session, packet) -> {
            if (packet.getStatus() == PlayStatusPacket.Status.PLAYER_SPAWN) {
                world(session).onPlayerSpawned();
            }
        });
        // A packet with a null biome list is skipped, so addDefinitions never sees a null list.
        registry.onBedrock(BiomeDefinitionListPacket.class, (session, packet) -> {
            if (packet.getBiomes() != null) {
                world(session).biomes().addDefinitions(packet.getBiomes().getDefinitions());
            }
        });

        // Environment handlers also take the session because they send Java packets straight away.
        // For example, onSetTime re-anchors virtual time and sends a set_time packet.
        registry.onBedrock(SetTimePacket.class, (session, packet) -> environment(session).onSetTime(session, packet));
        registry.onBedrock(SyncWorldClocksPacket.class, (session, packet) -> environment(session).onSyncWorldClocks(session, packet));
        registry.onBedrock(GameRulesChangedPacket.class, (session, packet) -> environment(session).onGameRules(session, packet));
        registry.onBedrock(SetDifficultyPacket.class, (session, packet) -> environment(session).onDifficulty(session, packet));
        registry.onBedrock(SetSpawnPositionPacket.class, (session, packet) -> environment(session).onSpawnPosition(session, packet));
        registry.onBedrock(LevelEventPacket.class, (session, packet) -> environment(session).onLevelEvent(session, packet));

        // Map data goes to the static MapTranslator handler rather than to either per-session
        // state object.
        registry.onBedrock(ClientboundMapItemDataPacket.class, MapTranslator::handle);

        registry.onBedrock(VoxelShapesPacket.class, (session, packet) -> world(session).onVoxelShapes(packet));
        registry.onBedrock(CurrentStructureFeaturePacket.class, (session, packet) -> world(session).onCurrentStructureFeature(packet.getCurrentStructureFeature()));
        registry.onBedrock(JigsawStructureDataPacket.class, (session, packet) -> world(session).onJigsawStructureData(packet.getJigsawStructureDataTag()));

        // Per-tick state maintenance plus the client mod's player-chunk feed.
        registry.onJava(ServerboundClientTickEndPacket.class, (session, packet) -> {
            // World upkeep runs first, then weather easing. Weather moves at most 0.01 per tick,
            // so rain going from 0 to 1 takes 100 ticks, which is five seconds at 20 TPS.
            // Returning false lets the tick packet reach the server.
            world(session).onClientTick();
            environment(session).tickWeather(session);
            return false;   // forwarded unchanged
        });
        registry.onJava(ServerboundCustomPayloadPacket.class, (session, packet) -> {
            // Only this payload type is intercepted; any other custom payload falls through to the
            // false return and is forwarded.
            if (packet.payload() instanceof PlayerChunkPayload chunk) {
                // Integer.MIN_VALUE marks a payload without a section.
                if (chunk.sectionY() == PlayerChunkPayload.UNKNOWN_SECTION) {
                    // A payload without a section goes to the two-argument chunk overload; one
                    // with a section goes to the three-argument form.
                    world(session).onPlayerChunk(chunk.x(), chunk.z());
                } else {
                    world(session).onPlayerChunk(chunk.x(), chunk.sectionY(), chunk.z());
                }
                return true;   // consumed: never forward our own feed packet
            }
            return false;
        });
    }

    @Override
    public void loadData() throws Exception {
        long start = System.nanoTime();
        // The block data is kept in a local because its size and unmapped count feed the stats and
        // the log line below.
        BlockData data = BlockData.get();    // forces the block map load
        BlockStateUpgrader.get();
        LegacyBlocks.get();
        BiomeMapper.load();
        BannerPatterns.load();
        // load is synchronized and returns early once the defaults are set. WorldEnvironment.start
        // also calls it if the defaults are still null, so game rules can be seeded either way.
        WorldEnvironment.load();             // game-rule defaults
        MapTranslator.load();
        // These three register calls set up client-side helpers, and onSessionEnd resets the same
        // three helpers.
        ClientWorldInfo.register();
        BlockCollisions.register();
        ClientPistons.register();
        DebugStats.add("world.bedrockStates", data.size);
        DebugStats.add("world.unmappedStates", data.unmappedCount);
        // Elapsed nanoseconds are divided by 1,000,000 to give whole milliseconds, so 350,000,000
        // ns logs as 350 ms.
        Talrorix.LOG.info("World data: {} Bedrock block states ({} unmapped) in {} ms",
                data.size, data.unmappedCount, (System.nanoTime() - start) / 1_000_000);
    }

    @Override
    public void onSessionStart(TalrorixSession session) {
        // The environment is seeded from the session's start-game packet: defaults plus server
        // rules, start tick, rain, thunder and difficulty. Its start then sends the client a world
        // border and the full rules payload.
        world(session).start(session);
        environment(session).start(session, session.startGame());
    }

    @Override
    public void onSessionEnd(TalrorixSession session) {
        // Only static helpers are cleared here, and the light reset is deferred through
        // resetLater. The per-session state objects are not touched by this method.
        ClientWorldInfo.reset();
        BlockCollisions.reset();
        ClientLight.resetLater();
    }

    /**
     * The target dimension comes from JoinState, not from this packet. Only the packet's position
     * is read, and it is passed to afterRespawn once the dimension switch is done.
     */
    private static void changeDimension(TalrorixSession session, ChangeDimensionPacket packet) {
        WorldState world = world(session);
        world.changeDimension(session.state(JoinState.class).dimension());
        world.afterRespawn(packet.getPosition());
        // Replay the non-chunk world state to the client.
        environment(session).resend(session);
        // resend sends a fresh border, the time, the difficulty, the spawn if one is known, and
        // rain or thunder levels that are above zero.
        DebugStats.inc("world.dimensionChanges");
    }

    /**
     * Looks up the session's WorldState by class; every handler above shares this one instance per
     * session.
     */
    static WorldState world(TalrorixSession session) {
        return session.state(WorldState.class);
    }

    /**
     * Looks up the session's WorldEnvironment by class, so the packet handlers, the tick hook and
     * the dimension change all read and update the same time, weather and rules.
     */
    static WorldEnvironment environment(TalrorixSession session) {
        return session.state(WorldEnvironment.class);
    }
}
