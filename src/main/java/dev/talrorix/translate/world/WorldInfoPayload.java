package dev.talrorix.translate.world;

import dev.talrorix.bridge.TalrorixPayload;

import java.util.Map;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * The full set of current Bedrock <em>game rules</em>, pushed to the client
 * mod. Sent at session start and again whenever {@code GameRulesChangedPacket}
 * reports a change; each snapshot replaces the previous one wholesale.
 */
public record WorldInfoPayload(Map<String, Object> gameRules) implements TalrorixPayload {
    /**
     * Shared payload type for "world_info". type() always returns this one instance.
     */
    public static final CustomPacketPayload.Type<WorldInfoPayload> TYPE = TalrorixPayload.type("world_info");

    @Override
    public CustomPacketPayload.Type<WorldInfoPayload> type() {
        return TYPE;
    }
}
