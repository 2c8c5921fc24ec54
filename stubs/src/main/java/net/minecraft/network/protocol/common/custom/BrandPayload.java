// Stand-in for the Minecraft 26.x client (not served here): only what the mod uses.
package net.minecraft.network.protocol.common.custom;

import net.minecraft.resources.Identifier;

public record BrandPayload(String brand) implements CustomPacketPayload {
    public static final Type<BrandPayload> TYPE = new Type<>(Identifier.withDefaultNamespace("brand"));

    @Override
    public Type<BrandPayload> type() {
        return TYPE;
    }
}
