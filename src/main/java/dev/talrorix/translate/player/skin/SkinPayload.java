package dev.talrorix.translate.player.skin;

import dev.talrorix.bridge.TalrorixPayload;

import java.util.UUID;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

import org.jspecify.annotations.Nullable;

/** A profile's skin from the server. A null skin clears any custom skin
 *  held for the profile. */
public record SkinPayload(
    UUID profileId,
    SkinDecoder.@Nullable DecodedSkin skin
) implements TalrorixPayload {
    /**
     * The handler for this payload type is attached in ClientSkins.register.
     */
    public static final Type<SkinPayload> TYPE = TalrorixPayload.type("player/skin");

    @Override
    public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
