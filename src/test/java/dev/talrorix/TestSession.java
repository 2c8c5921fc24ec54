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

import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.server.Bootstrap;

import org.cloudburstmc.protocol.bedrock.codec.BedrockCodecHelper;
import org.cloudburstmc.protocol.bedrock.codec.v2259.Bedrock_v2259;
import org.cloudburstmc.protocol.bedrock.packet.BedrockPacket;

/**
 * A session as the mod runs it, wired to in-memory links on the calling thread: the Bedrock
 * packets and Java packets the session sends are kept in order.
 */
public final class TestSession implements BedrockLink, JavaLink {
    public final List<BedrockPacket> toBedrock = new ArrayList<>();
    public final List<Packet<?>> toJava = new ArrayList<>();
    public final TalrorixSession session;
    private final BedrockCodecHelper helper = new BedrockCodecHelper();
    private Component closed;

    public record TestAccount(String displayName, UUID uuid, String xuid, boolean isOffline) implements Account {}

    /** A started session for an offline player "Tester", with the game and the mod's data loaded. */
    public TestSession() {
        loadGame();
        session = new TalrorixSession(new ServerTarget("test", "localhost", 19132),
                new TestAccount("Tester", UUID.nameUUIDFromBytes("Tester".getBytes()), "", true));
        session.attachBedrock(this);
        session.attachJava(this);
        session.fireStart();
    }

    /** Fills the game's registries and loads the mod's bundled data, once. */
    public static void loadGame() {
        Bootstrap.bootStrap();
        DataLoader.init();
        try {
            DataLoader.awaitReady(30, TimeUnit.SECONDS);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public void bedrock(BedrockPacket packet) {
        session.dispatchBedrock(packet);
    }

    public void java(Packet<?> packet) {
        session.dispatchJava(packet);
    }

    /** The sent Java packets of a type, in order. */
    public <T> List<T> sentJava(Class<T> type) {
        return toJava.stream().filter(type::isInstance).map(type::cast).toList();
    }

    /** The sent Bedrock packets of a type, in order. */
    public <T> List<T> sentBedrock(Class<T> type) {
        return toBedrock.stream().filter(type::isInstance).map(type::cast).toList();
    }

    public Component closedWith() {
        return closed;
    }

    @Override public Executor executor() { return Runnable::run; }
    @Override public boolean inExecutor() { return true; }
    @Override public void send(BedrockPacket packet) { toBedrock.add(packet); }
    @Override public void sendImmediately(BedrockPacket packet) { toBedrock.add(packet); }
    @Override public int protocolVersion() { return Bedrock_v2259.CODEC.getProtocolVersion(); }
    @Override public BedrockCodecHelper codecHelper() { return helper; }
    @Override public boolean isConnected() { return closed == null; }
    @Override public void close(String reason) { closed = Component.literal(reason); }
    @Override public void send(Packet<?> packet) { toJava.add(packet); }
    @Override public RegistryAccess registryAccess() { return RegistryAccess.fromRegistryOfRegistries(BuiltInRegistries.REGISTRY); }
    @Override public void close(Component reason) { closed = reason; }
}
