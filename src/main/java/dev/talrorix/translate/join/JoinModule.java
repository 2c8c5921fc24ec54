/*
 * Routes join-phase traffic to JoinController. Each Bedrock packet type the server may send while
 * joining, and each Java serverbound packet the client answers with, is bound by class to a static
 * JoinController handler. Session teardown is handed to JoinController.end. The module holds no
 * fields, so any state the handlers track lives behind the session they receive.
 */
package dev.talrorix.translate.join;

import dev.talrorix.bridge.TalrorixPayload;
import dev.talrorix.session.TalrorixSession;
import dev.talrorix.translate.TranslatorModule;
import dev.talrorix.translate.TranslatorRegistry;

import net.minecraft.network.protocol.common.ServerboundClientInformationPacket;
import net.minecraft.network.protocol.common.ServerboundCustomPayloadPacket;
import net.minecraft.network.protocol.common.ServerboundKeepAlivePacket;
import net.minecraft.network.protocol.common.ServerboundPongPacket;
import net.minecraft.network.protocol.game.ServerboundPlayerLoadedPacket;
import net.minecraft.network.protocol.ping.ServerboundPingRequestPacket;

import org.cloudburstmc.protocol.bedrock.packet.BiomeDefinitionListPacket;
import org.cloudburstmc.protocol.bedrock.packet.ChangeDimensionPacket;
import org.cloudburstmc.protocol.bedrock.packet.ChunkRadiusUpdatedPacket;
import org.cloudburstmc.protocol.bedrock.packet.DimensionDataPacket;
import org.cloudburstmc.protocol.bedrock.packet.DisconnectPacket;
import org.cloudburstmc.protocol.bedrock.packet.NetworkStackLatencyPacket;
import org.cloudburstmc.protocol.bedrock.packet.PlayStatusPacket;
import org.cloudburstmc.protocol.bedrock.packet.PlayerActionPacket;
import org.cloudburstmc.protocol.bedrock.packet.SetPlayerGameTypePacket;
import org.cloudburstmc.protocol.bedrock.packet.TransferPacket;
import org.cloudburstmc.protocol.bedrock.packet.UpdatePlayerGameTypePacket;

/**
 * Registers the {@link JoinController} handlers for the Bedrock and the Java packets of the join phase.
 */
public final class JoinModule implements TranslatorModule {

    /**
     * Each handler's boolean result is returned to the registry as-is. Keep-alives and
     * non-Talrorix custom payloads are answered only by that value, without touching the session.
     */
    @Override
    public void register(final TranslatorRegistry registry) {
        // Bedrock -> Java.
        registry.onBedrock(NetworkStackLatencyPacket.class, JoinController::networkStackLatency);
        // These handlers already take the session and the packet, so they bind as plain method
        // references with no adapter.
        registry.onBedrock(PlayStatusPacket.class, JoinController::playStatus);
        registry.onBedrock(ChunkRadiusUpdatedPacket.class, JoinController::chunkRadius);
        registry.onBedrock(DisconnectPacket.class, JoinController::disconnect);
        registry.onBedrock(TransferPacket.class, JoinController::transfer);
        registry.onBedrock(ChangeDimensionPacket.class, JoinController::changeDimension);
        registry.onBedrock(PlayerActionPacket.class, JoinController::playerAction);
        registry.onBedrock(SetPlayerGameTypePacket.class, JoinController::setGameType);
        registry.onBedrock(UpdatePlayerGameTypePacket.class, JoinController::updateGameType);
        registry.onBedrock(DimensionDataPacket.class, JoinController::lateDimensionData);
        registry.onBedrock(BiomeDefinitionListPacket.class, JoinController::biomeDefinitionsInPlay);
        // Java -> Bedrock.
        registry.onJava(ServerboundPongPacket.class, JoinController::pong);
        // JoinController.playerLoaded takes only the session, so this lambda drops the packet;
        // nothing in it is passed on.
        registry.onJava(ServerboundPlayerLoadedPacket.class, (session, packet) -> JoinController.playerLoaded(session));
        // The client's information packet is handed over whole, with the session, like the other
        // method-reference bindings.
        registry.onJava(ServerboundClientInformationPacket.class, JoinController::clientInformation);
        registry.onJava(ServerboundPingRequestPacket.class, JoinController::pingRequest);
        registry.onJava(ServerboundKeepAlivePacket.class, (session, packet) -> true);
        // Talrorix's own payloads are told apart from every other custom payload.
        registry.onJava(ServerboundCustomPayloadPacket.class, (session, packet) -> !(packet.payload() instanceof TalrorixPayload));
    }

    /**
     * Called once a session ends, after which none of the handlers above should see it again.
     */
    @Override
    public void onSessionEnd(final TalrorixSession session) {
        // All join cleanup is delegated here; outside packet handling, this is the only point
        // where this module acts on a session.
        JoinController.end(session);
    }
}
