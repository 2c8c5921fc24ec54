/*
 * Tells the client one entity's resolved pack identity, sent under "pack/entity": its identifier,
 * variant numbers, skin id, flags, properties and scale. A null identifier means the entity's
 * entry is removed.
 */
package dev.talrorix.translate.pack.client;

import dev.talrorix.bridge.TalrorixPayload;

import java.util.Map;
import java.util.Set;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** One entity's resolved identity, or removal when [identifier] is absent. */
public record PackEntityPayload(
    int entityId,
    String identifier,
    int variant, int markVariant, int skinId,
    Set<String> flags,
    Map<String, Object> properties,
    float scale) implements TalrorixPayload {
    public static final CustomPacketPayload.Type<PackEntityPayload> TYPE = TalrorixPayload.type("pack/entity");

    /**
     * Fills the other fields with neutral values: zero variants and skin, empty flags and
     * properties, scale 1.
     */
    public static PackEntityPayload remove(final int entityId) {
        return new PackEntityPayload(entityId, null, 0, 0, 0, Set.of(), Map.of(), 1);
    }

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
