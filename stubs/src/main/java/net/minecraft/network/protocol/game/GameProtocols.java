// Stand-in for the Minecraft 26.x client (not served here): only what the mod uses.
package net.minecraft.network.protocol.game;

import java.util.List;
import net.minecraft.network.ProtocolInfo;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.protocol.PacketType;
import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.network.protocol.common.ClientboundPingPacket;
import net.minecraft.network.protocol.common.ClientboundTransferPacket;
import net.minecraft.network.protocol.common.ClientboundUpdateTagsPacket;
import net.minecraft.network.protocol.ping.ClientboundPongResponsePacket;

/**
 * The template in this stub holds only packet types, built by PacketType.of from each class, with
 * no stream codecs. The game's play template registers each packet together with its codec, and
 * packet ids come from the order of registration. So a position in this list is not the game's
 * packet id for that packet, and nothing here can encode or decode a packet.
 */
public final class GameProtocols {
    /** The clientbound play packets, the bundle delimiter among them. */
    public static final ProtocolInfo.Unbound<ClientGamePacketListener, RegistryFriendlyByteBuf> CLIENTBOUND_TEMPLATE =
            new ProtocolInfo.Unbound<>(List.of(
                    GamePacketTypes.CLIENTBOUND_BUNDLE_DELIMITER,
                    PacketType.of(ClientboundAddEntityPacket.class),
                    PacketType.of(ClientboundAnimatePacket.class),
                    PacketType.of(ClientboundBlockChangedAckPacket.class),
                    PacketType.of(ClientboundBlockDestructionPacket.class),
                    PacketType.of(ClientboundBlockEntityDataPacket.class),
                    PacketType.of(ClientboundBlockEventPacket.class),
                    PacketType.of(ClientboundBlockUpdatePacket.class),
                    PacketType.of(ClientboundBossEventPacket.class),
                    PacketType.of(ClientboundChangeDifficultyPacket.class),
                    PacketType.of(ClientboundClearTitlesPacket.class),
                    PacketType.of(ClientboundCommandSuggestionsPacket.class),
                    PacketType.of(ClientboundCommandsPacket.class),
                    PacketType.of(ClientboundContainerClosePacket.class),
                    PacketType.of(ClientboundContainerSetContentPacket.class),
                    PacketType.of(ClientboundContainerSetDataPacket.class),
                    PacketType.of(ClientboundContainerSetSlotPacket.class),
                    PacketType.of(ClientboundCooldownPacket.class),
                    PacketType.of(ClientboundCustomChatCompletionsPacket.class),
                    PacketType.of(ClientboundDamageEventPacket.class),
                    PacketType.of(ClientboundEntityEventPacket.class),
                    PacketType.of(ClientboundEntityPositionSyncPacket.class),
                    PacketType.of(ClientboundExplodePacket.class),
                    PacketType.of(ClientboundForgetLevelChunkPacket.class),
                    PacketType.of(ClientboundGameEventPacket.class),
                    PacketType.of(ClientboundHurtAnimationPacket.class),
                    PacketType.of(ClientboundInitializeBorderPacket.class),
                    PacketType.of(ClientboundLevelChunkWithLightPacket.class),
                    PacketType.of(ClientboundLevelEventPacket.class),
                    PacketType.of(ClientboundLevelParticlesPacket.class),
                    PacketType.of(ClientboundLoginPacket.class),
                    PacketType.of(ClientboundMapItemDataPacket.class),
                    PacketType.of(ClientboundMerchantOffersPacket.class),
                    PacketType.of(ClientboundMountScreenOpenPacket.class),
                    PacketType.of(ClientboundMoveEntityPacket.class),
                    PacketType.of(ClientboundOpenBookPacket.class),
                    PacketType.of(ClientboundOpenScreenPacket.class),
                    PacketType.of(ClientboundOpenSignEditorPacket.class),
                    PacketType.of(ClientboundPlaceGhostRecipePacket.class),
                    PacketType.of(ClientboundPlayerAbilitiesPacket.class),
                    PacketType.of(ClientboundPlayerCombatKillPacket.class),
                    PacketType.of(ClientboundPlayerInfoRemovePacket.class),
                    PacketType.of(ClientboundPlayerInfoUpdatePacket.class),
                    PacketType.of(ClientboundPlayerPositionPacket.class),
                    PacketType.of(ClientboundRecipeBookAddPacket.class),
                    PacketType.of(ClientboundRecipeBookSettingsPacket.class),
                    PacketType.of(ClientboundRemoveEntitiesPacket.class),
                    PacketType.of(ClientboundRemoveMobEffectPacket.class),
                    PacketType.of(ClientboundResetScorePacket.class),
                    PacketType.of(ClientboundRespawnPacket.class),
                    PacketType.of(ClientboundRotateHeadPacket.class),
                    PacketType.of(ClientboundSectionBlocksUpdatePacket.class),
                    PacketType.of(ClientboundSetActionBarTextPacket.class),
                    PacketType.of(ClientboundSetChunkCacheCenterPacket.class),
                    PacketType.of(ClientboundSetChunkCacheRadiusPacket.class),
                    PacketType.of(ClientboundSetCursorItemPacket.class),
                    PacketType.of(ClientboundSetDefaultSpawnPositionPacket.class),
                    PacketType.of(ClientboundSetDisplayObjectivePacket.class),
                    PacketType.of(ClientboundSetEntityDataPacket.class),
                    PacketType.of(ClientboundSetEntityLinkPacket.class),
                    PacketType.of(ClientboundSetEntityMotionPacket.class),
                    PacketType.of(ClientboundSetEquipmentPacket.class),
                    PacketType.of(ClientboundSetExperiencePacket.class),
                    PacketType.of(ClientboundSetHealthPacket.class),
                    PacketType.of(ClientboundSetHeldSlotPacket.class),
                    PacketType.of(ClientboundSetObjectivePacket.class),
                    PacketType.of(ClientboundSetPassengersPacket.class),
                    PacketType.of(ClientboundSetScorePacket.class),
                    PacketType.of(ClientboundSetSubtitleTextPacket.class),
                    PacketType.of(ClientboundSetTimePacket.class),
                    PacketType.of(ClientboundSetTitleTextPacket.class),
                    PacketType.of(ClientboundSetTitlesAnimationPacket.class),
                    PacketType.of(ClientboundSoundEntityPacket.class),
                    PacketType.of(ClientboundSoundPacket.class),
                    PacketType.of(ClientboundStartConfigurationPacket.class),
                    PacketType.of(ClientboundStopSoundPacket.class),
                    PacketType.of(ClientboundSwingAnimationPacket.class),
                    PacketType.of(ClientboundSystemChatPacket.class),
                    PacketType.of(ClientboundTakeItemEntityPacket.class),
                    PacketType.of(ClientboundTrackedWaypointPacket.class),
                    PacketType.of(ClientboundUpdateAttributesPacket.class),
                    PacketType.of(ClientboundUpdateMobEffectPacket.class),
                    PacketType.of(ClientboundUpdateRecipesPacket.class),
                    PacketType.of(ClientboundCustomPayloadPacket.class),
                    PacketType.of(ClientboundPingPacket.class),
                    PacketType.of(ClientboundTransferPacket.class),
                    PacketType.of(ClientboundUpdateTagsPacket.class),
                    PacketType.of(ClientboundPongResponsePacket.class)));

    private GameProtocols() {
    }
}
