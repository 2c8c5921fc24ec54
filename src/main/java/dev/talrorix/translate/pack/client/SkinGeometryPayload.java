package dev.talrorix.translate.pack.client;

import dev.talrorix.bridge.TalrorixPayload;
import dev.talrorix.translate.pack.model.Geometry;

import java.util.UUID;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

import org.jspecify.annotations.Nullable;

/**
 * Skin geometry for a player profile; a null {@code skin} clears it.
 */
public record SkinGeometryPayload(
    UUID profileId,
    @Nullable Skin skin
) implements TalrorixPayload {
    /**
     * One type carries every skin geometry message. A null skin on this same type clears the
     * profile's geometry rather than being a separate message.
     */
    public static final CustomPacketPayload.Type<SkinGeometryPayload> TYPE = TalrorixPayload.type("pack/skin_geometry");

    /**
     * {@code abgr} holds the {@code width} by {@code height} skin pixels.
     */
    public record Skin(
        Geometry geometry,
        String geometryKey,
        boolean slim,
        int width,
        int height,
        int[] abgr,
        String textureKey
    ) {
    }

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
