/*
 * A test double that plays both the Bedrock link and the Java link of one TalrorixSession, so
 * tests can feed packets in and read what the session sent back. Every call runs on the calling
 * thread, because the executor runs tasks inline and always reports being in that executor; once a
 * call returns, the sent lists are complete. Instances come from the constructor (started at
 * once), joined() (carried through the Java client's login and configuration alongside the Bedrock
 * start) or spawned() (joined, then given the Bedrock spawn). All of them load the game and the
 * mod's data first.
 */
package dev.talrorix;

import dev.talrorix.account.Account;
import dev.talrorix.data.DataLoader;
import dev.talrorix.session.BedrockLink;
import dev.talrorix.session.JavaLink;
import dev.talrorix.session.ServerTarget;
import dev.talrorix.session.TalrorixSession;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.server.Bootstrap;

import org.cloudburstmc.protocol.bedrock.codec.BedrockCodecHelper;
import org.cloudburstmc.protocol.bedrock.codec.v2259.Bedrock_v2259;
import org.cloudburstmc.protocol.bedrock.packet.BedrockPacket;
import org.cloudburstmc.protocol.bedrock.packet.BiomeDefinitionListPacket;
import org.cloudburstmc.protocol.bedrock.packet.StartGamePacket;

/**
 * A session as the mod runs it, wired to in-memory links on the calling thread: the Bedrock
 * packets and Java packets the session sends are kept in order.
 */
public final class TestSession implements BedrockLink, JavaLink {
    /**
     * Every packet given to send() or sendImmediately(), in order; the two calls are not told
     * apart.
     */
    public final List<BedrockPacket> toBedrock = new ArrayList<>();
    public final List<Packet<?>> toJava = new ArrayList<>();
    /**
     * Built in the constructor after loadGame(), and attached to both links before any start.
     */
    public final TalrorixSession session;
    private final BedrockCodecHelper helper = new BedrockCodecHelper();
    /**
     * Null while connected; either close() overload sets it, which makes isConnected() false.
     */
    private Component closed;
    /** The Java client's registries: the built-in ones, and the synced ones once {@link #joined} configured it. */
    public RegistryAccess registries = RegistryAccess.fromRegistryOfRegistries(BuiltInRegistries.REGISTRY);

    /**
     * Minimal account value for tests; the session's "Tester" is offline with an empty xuid.
     */
    public record TestAccount(String displayName, UUID uuid, String xuid, boolean isOffline) implements Account {}

    /** A started session for an offline player "Tester", with the game and the mod's data loaded. */
    public TestSession() {
        this(true);
    }

    /**
     * With start false the session is attached but never fired, which is what joined() builds on
     * before sending its own join packets.
     */
    private TestSession(boolean start) {
        // Runs first, so the game's registries and the mod's data are ready before any session
        // exists.
        loadGame();
        // nameUUIDFromBytes gives the same UUID for "Tester" on every run, and joined() sends that
        // UUID in the login hello.
        session = new TalrorixSession(new ServerTarget("test", "localhost", 19132),
                new TestAccount("Tester", UUID.nameUUIDFromBytes("Tester".getBytes()), "", true));
        // Both links are attached before fireStart(), so anything the start sends has a link to go
        // to.
        session.attachBedrock(this);
        session.attachJava(this);
        if (start) {
            session.fireStart();
        }
    }

    /**
     * A session the Java client joined as it does (login, configuration with the registry data,
     * finish) after the server's {@code start}: in play, with the client's synced registries.
     */
    public static TestSession joined(StartGamePacket start) {
        dev.talrorix.translate.join.JavaRegistries.load(); // built at client start (BridgeInit)
        TestSession t = new TestSession(false);
        // The Java side follows the client's order: intention and hello, then, after the Bedrock
        // StartGame, the login acknowledgement, the known packs and finally the end of
        // configuration.
        t.javaJoin(new net.minecraft.network.protocol.handshake.ClientIntentionPacket(0, "localhost", 25565));
        t.javaJoin(new net.minecraft.network.protocol.login.ServerboundHelloPacket("Tester", t.session.account().uuid()));
        dev.talrorix.translate.join.JoinController.onBedrock(t.session, start);
        t.javaJoin(new net.minecraft.network.protocol.login.ServerboundLoginAcknowledgedPacket());
        t.javaJoin(new net.minecraft.network.protocol.configuration.ServerboundSelectKnownPacks(
                List.of(dev.talrorix.translate.join.JavaRegistries.CORE)));
        // An empty biome definition list is given; the plains biome the client needs is added by
        // clientRegistries() instead.
        BiomeDefinitionListPacket biomes = new BiomeDefinitionListPacket();
        biomes.setBiomes(new BiomeDefinitionListPacket.BiomeDefinitions(java.util.Map.of()));
        dev.talrorix.translate.join.JoinController.onBedrock(t.session, biomes);
        // Swapped in before the finish packet, so from then on registryAccess() answers with the
        // client's synced set rather than the built-in one.
        t.registries = clientRegistries();
        t.javaJoin(new net.minecraft.network.protocol.configuration.ServerboundFinishConfigurationPacket());
        return t;
    }

    /**
     * {@link #joined}, then spawned as the server ends the loading screen (its chunk radius and spawn
     * status): the player is initialized, so the per-tick input goes out.
     */
    public static TestSession spawned(StartGamePacket start) {
        TestSession t = joined(start);
        org.cloudburstmc.protocol.bedrock.packet.ChunkRadiusUpdatedPacket radius =
                new org.cloudburstmc.protocol.bedrock.packet.ChunkRadiusUpdatedPacket();
        radius.setRadius(8);
        org.cloudburstmc.protocol.bedrock.packet.PlayStatusPacket spawn =
                new org.cloudburstmc.protocol.bedrock.packet.PlayStatusPacket();
        spawn.setStatus(org.cloudburstmc.protocol.bedrock.packet.PlayStatusPacket.Status.PLAYER_SPAWN);
        dev.talrorix.translate.join.JoinController.onBedrock(t.session, radius);
        dev.talrorix.translate.join.JoinController.onBedrock(t.session, spawn);
        return t;
    }

    /**
     * The registries the Java client holds after configuration: the built-in ones, the synced ones,
     * and the vanilla dimension types, overworld clock and plains biome the client knows from its own data.
     */
    public static RegistryAccess clientRegistries() {
        // Loaded first so that JavaRegistries.get() below has registries to return.
        dev.talrorix.translate.join.JavaRegistries.load();
        net.minecraft.core.Registry<net.minecraft.world.level.dimension.DimensionType> types =
                new net.minecraft.core.Registry<>(net.minecraft.core.registries.Registries.DIMENSION_TYPE);
        types.register(net.minecraft.resources.Identifier.withDefaultNamespace("overworld"),
                new net.minecraft.world.level.dimension.DimensionType(true, -64, 384));
        types.register(net.minecraft.resources.Identifier.withDefaultNamespace("the_nether"),
                new net.minecraft.world.level.dimension.DimensionType(false, 0, 256));
        types.register(net.minecraft.resources.Identifier.withDefaultNamespace("the_end"),
                new net.minecraft.world.level.dimension.DimensionType(false, 0, 256));
        net.minecraft.core.Registry<net.minecraft.world.clock.WorldClock> clocks =
                new net.minecraft.core.Registry<>(net.minecraft.core.registries.Registries.WORLD_CLOCK);
        clocks.register(net.minecraft.resources.Identifier.withDefaultNamespace("overworld"),
                new net.minecraft.world.clock.WorldClock());
        net.minecraft.core.Registry<net.minecraft.world.level.biome.Biome> biomes =
                new net.minecraft.core.Registry<>(net.minecraft.core.registries.Registries.BIOME);
        biomes.register(net.minecraft.resources.Identifier.withDefaultNamespace("plains"),
                new net.minecraft.world.level.biome.Biome());
        // Keys of the three registries built here: synced registries with these keys are dropped,
        // and the hand-built ones are added in their place.
        List<Object> own = List.of(types.key(), clocks.key(), biomes.key());
        Stream<RegistryAccess.RegistryEntry<?>> synced = dev.talrorix.translate.join.JavaRegistries.get().dynamic()
                .registries().filter(e -> !own.contains(e.key()));
        // The result joins, in this order, the built-in registries, the filtered synced ones and
        // the three built here, then freezes the whole.
        return new RegistryAccess.ImmutableRegistryAccess(Stream.concat(Stream.concat(
                RegistryAccess.fromRegistryOfRegistries(BuiltInRegistries.REGISTRY).registries(), synced),
                Stream.of(new RegistryAccess.RegistryEntry<>(types.key(), types),
                        new RegistryAccess.RegistryEntry<>(clocks.key(), clocks),
                        new RegistryAccess.RegistryEntry<>(biomes.key(), biomes)))).freeze();
    }

    /** A Java packet as the client's connection hands it to the join (any phase). */
    public void javaJoin(Packet<?> packet) {
        // Goes straight to JoinController, not through dispatchJava() as java() does.
        dev.talrorix.translate.join.JoinController.onJava(session, packet);
    }

    /** Fills the game's registries and loads the mod's bundled data, once. */
    public static void loadGame() {
        Bootstrap.bootStrap();
        DataLoader.init();
        try {
            // Waits up to 30 s for the data; any failure of the wait is rethrown unchecked, so the
            // constructors need no throws clause.
            DataLoader.awaitReady(30, TimeUnit.SECONDS);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Hands a packet to the session as if it had arrived over the Bedrock link.
     */
    public void bedrock(BedrockPacket packet) {
        session.dispatchBedrock(packet);
    }

    /**
     * Does the same for a packet arriving over the Java link.
     */
    public void java(Packet<?> packet) {
        session.dispatchJava(packet);
    }

    /** The sent Java packets of a type, in order. */
    public <T> List<T> sentJava(Class<T> type) {
        // Keeps instances of subtypes too, and returns an unmodifiable snapshot that later sends
        // do not change.
        return toJava.stream().filter(type::isInstance).map(type::cast).toList();
    }

    /** The sent Bedrock packets of a type, in order. */
    public <T> List<T> sentBedrock(Class<T> type) {
        return toBedrock.stream().filter(type::isInstance).map(type::cast).toList();
    }

    /**
     * The reason given to the last close, or null while the links are open.
     */
    public Component closedWith() {
        return closed;
    }

    /**
     * Tasks run inline and inExecutor() always answers true, so the session never has to hop
     * threads here.
     */
    @Override public Executor executor() { return Runnable::run; }
    @Override public boolean inExecutor() { return true; }
    @Override public void send(BedrockPacket packet) { toBedrock.add(packet); }
    @Override public void sendImmediately(BedrockPacket packet) { toBedrock.add(packet); }
    @Override public int protocolVersion() { return Bedrock_v2259.CODEC.getProtocolVersion(); }
    @Override public BedrockCodecHelper codecHelper() { return helper; }
    /**
     * One closed field serves both links, so closing through either interface makes both report
     * disconnected.
     */
    @Override public boolean isConnected() { return closed == null; }
    @Override public void close(String reason) { closed = Component.literal(reason); }
    @Override public void send(Packet<?> packet) { toJava.add(packet); }
    @Override public RegistryAccess registryAccess() { return registries; }
    @Override public void close(Component reason) { closed = reason; }
}
