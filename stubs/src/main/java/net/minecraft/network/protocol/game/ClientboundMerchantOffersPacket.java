// Stand-in for the Minecraft 26.x client (not served here): only what the mod uses.
package net.minecraft.network.protocol.game;

import net.minecraft.network.PacketListener;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.item.trading.MerchantOffers;

public record ClientboundMerchantOffersPacket(
        int containerId, MerchantOffers offers, int villagerLevel, int villagerXp, boolean showProgress,
        boolean canRestock) implements Packet<PacketListener> {
}
