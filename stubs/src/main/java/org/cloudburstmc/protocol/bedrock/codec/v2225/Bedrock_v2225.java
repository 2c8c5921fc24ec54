// Replacement for the CloudburstMC Protocol library (not served here): only what the mod uses.
package org.cloudburstmc.protocol.bedrock.codec.v2225;

import org.cloudburstmc.protocol.bedrock.codec.BedrockCodec;
import org.cloudburstmc.protocol.bedrock.codec.UnsupportedPacketSerializer;
import org.cloudburstmc.protocol.bedrock.codec.v2193.serializer.PlaySoundSerializer_v2193;
import org.cloudburstmc.protocol.bedrock.codec.v2225.serializer.ClientboundUpdateSoundDataSerializer_v2225;
import org.cloudburstmc.protocol.bedrock.codec.v2259.serializer.CommandOutputSerializer_v2259;
import org.cloudburstmc.protocol.bedrock.codec.v818.serializer.LoginSerializer_v818;
import org.cloudburstmc.protocol.bedrock.codec.v898.serializer.AvailableCommandsSerializer_v898;
import org.cloudburstmc.protocol.bedrock.codec.v975.Bedrock_v975;
import org.cloudburstmc.protocol.bedrock.packet.AddEntityPacket;
import org.cloudburstmc.protocol.bedrock.packet.AddItemEntityPacket;
import org.cloudburstmc.protocol.bedrock.packet.AddPaintingPacket;
import org.cloudburstmc.protocol.bedrock.packet.AddPlayerPacket;
import org.cloudburstmc.protocol.bedrock.packet.AnimatePacket;
import org.cloudburstmc.protocol.bedrock.packet.AnimateEntityPacket;
import org.cloudburstmc.protocol.bedrock.packet.AvailableCommandsPacket;
import org.cloudburstmc.protocol.bedrock.packet.AvailableEntityIdentifiersPacket;
import org.cloudburstmc.protocol.bedrock.packet.AwardAchievementPacket;
import org.cloudburstmc.protocol.bedrock.packet.BiomeDefinitionListPacket;
import org.cloudburstmc.protocol.bedrock.packet.BlockEntityDataPacket;
import org.cloudburstmc.protocol.bedrock.packet.BlockEventPacket;
import org.cloudburstmc.protocol.bedrock.packet.BlockPickRequestPacket;
import org.cloudburstmc.protocol.bedrock.packet.BookEditPacket;
import org.cloudburstmc.protocol.bedrock.packet.BossEventPacket;
import org.cloudburstmc.protocol.bedrock.packet.CameraAimAssistPacket;
import org.cloudburstmc.protocol.bedrock.packet.CameraAimAssistActorPriorityPacket;
import org.cloudburstmc.protocol.bedrock.packet.CameraAimAssistPresetsPacket;
import org.cloudburstmc.protocol.bedrock.packet.CameraInstructionPacket;
import org.cloudburstmc.protocol.bedrock.packet.CameraPresetsPacket;
import org.cloudburstmc.protocol.bedrock.packet.CameraShakePacket;
import org.cloudburstmc.protocol.bedrock.packet.CameraSplinePacket;
import org.cloudburstmc.protocol.bedrock.packet.ChangeDimensionPacket;
import org.cloudburstmc.protocol.bedrock.packet.ChatPacket;
import org.cloudburstmc.protocol.bedrock.packet.ChunkRadiusUpdatedPacket;
import org.cloudburstmc.protocol.bedrock.packet.ClientCacheBlobStatusPacket;
import org.cloudburstmc.protocol.bedrock.packet.ClientCacheMissResponsePacket;
import org.cloudburstmc.protocol.bedrock.packet.ClientCacheStatusPacket;
import org.cloudburstmc.protocol.bedrock.packet.ClientToServerHandshakePacket;
import org.cloudburstmc.protocol.bedrock.packet.ClientboundCloseFormPacket;
import org.cloudburstmc.protocol.bedrock.packet.ClientboundDataDrivenUICloseScreenPacket;
import org.cloudburstmc.protocol.bedrock.packet.ClientboundDataDrivenUIReloadPacket;
import org.cloudburstmc.protocol.bedrock.packet.ClientboundDataDrivenUIShowScreenPacket;
import org.cloudburstmc.protocol.bedrock.packet.ClientboundDataStorePacket;
import org.cloudburstmc.protocol.bedrock.packet.ClientboundDebugRendererPacket;
import org.cloudburstmc.protocol.bedrock.packet.ClientboundMapItemDataPacket;
import org.cloudburstmc.protocol.bedrock.packet.ClientboundMatchmakingStatePacket;
import org.cloudburstmc.protocol.bedrock.packet.ClientboundMusicPlaybackFailurePacket;
import org.cloudburstmc.protocol.bedrock.packet.ClientboundOnlineMusicPlaybackResponsePacket;
import org.cloudburstmc.protocol.bedrock.packet.ClientboundPlayAudioContentPacket;
import org.cloudburstmc.protocol.bedrock.packet.ClientboundStonecutterSetRecipePacket;
import org.cloudburstmc.protocol.bedrock.packet.ClientboundTextureShiftPacket;
import org.cloudburstmc.protocol.bedrock.packet.ClientboundUpdateSoundDataPacket;
import org.cloudburstmc.protocol.bedrock.packet.CommandBlockUpdatePacket;
import org.cloudburstmc.protocol.bedrock.packet.CommandOutputPacket;
import org.cloudburstmc.protocol.bedrock.packet.CommandRequestPacket;
import org.cloudburstmc.protocol.bedrock.packet.CompletedUsingItemPacket;
import org.cloudburstmc.protocol.bedrock.packet.ContainerClosePacket;
import org.cloudburstmc.protocol.bedrock.packet.ContainerOpenPacket;
import org.cloudburstmc.protocol.bedrock.packet.ContainerRegistryCleanupPacket;
import org.cloudburstmc.protocol.bedrock.packet.ContainerSetDataPacket;
import org.cloudburstmc.protocol.bedrock.packet.CorrectPlayerMovePredictionPacket;
import org.cloudburstmc.protocol.bedrock.packet.CraftingDataPacket;
import org.cloudburstmc.protocol.bedrock.packet.CreativeContentPacket;
import org.cloudburstmc.protocol.bedrock.packet.CurrentStructureFeaturePacket;
import org.cloudburstmc.protocol.bedrock.packet.DeathInfoPacket;
import org.cloudburstmc.protocol.bedrock.packet.DebugDrawerPacket;
import org.cloudburstmc.protocol.bedrock.packet.DimensionDataPacket;
import org.cloudburstmc.protocol.bedrock.packet.DisconnectPacket;
import org.cloudburstmc.protocol.bedrock.packet.EmotePacket;
import org.cloudburstmc.protocol.bedrock.packet.EmoteListPacket;
import org.cloudburstmc.protocol.bedrock.packet.EntityEventPacket;
import org.cloudburstmc.protocol.bedrock.packet.EntityPickRequestPacket;
import org.cloudburstmc.protocol.bedrock.packet.GameRulesChangedPacket;
import org.cloudburstmc.protocol.bedrock.packet.GraphicsParameterOverridePacket;
import org.cloudburstmc.protocol.bedrock.packet.HurtArmorPacket;
import org.cloudburstmc.protocol.bedrock.packet.InteractPacket;
import org.cloudburstmc.protocol.bedrock.packet.InventoryContentPacket;
import org.cloudburstmc.protocol.bedrock.packet.InventorySlotPacket;
import org.cloudburstmc.protocol.bedrock.packet.InventoryTransactionPacket;
import org.cloudburstmc.protocol.bedrock.packet.ItemComponentPacket;
import org.cloudburstmc.protocol.bedrock.packet.ItemStackRequestPacket;
import org.cloudburstmc.protocol.bedrock.packet.ItemStackResponsePacket;
import org.cloudburstmc.protocol.bedrock.packet.JigsawStructureDataPacket;
import org.cloudburstmc.protocol.bedrock.packet.LecternUpdatePacket;
import org.cloudburstmc.protocol.bedrock.packet.LevelChunkPacket;
import org.cloudburstmc.protocol.bedrock.packet.LevelEventPacket;
import org.cloudburstmc.protocol.bedrock.packet.LevelEventGenericPacket;
import org.cloudburstmc.protocol.bedrock.packet.LevelSoundEventPacket;
import org.cloudburstmc.protocol.bedrock.packet.LevelSoundEvent1Packet;
import org.cloudburstmc.protocol.bedrock.packet.LevelSoundEvent2Packet;
import org.cloudburstmc.protocol.bedrock.packet.LocatorBarPacket;
import org.cloudburstmc.protocol.bedrock.packet.LoginPacket;
import org.cloudburstmc.protocol.bedrock.packet.MapInfoRequestPacket;
import org.cloudburstmc.protocol.bedrock.packet.MobArmorEquipmentPacket;
import org.cloudburstmc.protocol.bedrock.packet.MobEffectPacket;
import org.cloudburstmc.protocol.bedrock.packet.MobEquipmentPacket;
import org.cloudburstmc.protocol.bedrock.packet.ModalFormRequestPacket;
import org.cloudburstmc.protocol.bedrock.packet.ModalFormResponsePacket;
import org.cloudburstmc.protocol.bedrock.packet.MotionPredictionHintsPacket;
import org.cloudburstmc.protocol.bedrock.packet.MoveEntityAbsolutePacket;
import org.cloudburstmc.protocol.bedrock.packet.MoveEntityDeltaPacket;
import org.cloudburstmc.protocol.bedrock.packet.MovePlayerPacket;
import org.cloudburstmc.protocol.bedrock.packet.MovementEffectPacket;
import org.cloudburstmc.protocol.bedrock.packet.NetworkChunkPublisherUpdatePacket;
import org.cloudburstmc.protocol.bedrock.packet.NetworkSettingsPacket;
import org.cloudburstmc.protocol.bedrock.packet.NetworkStackLatencyPacket;
import org.cloudburstmc.protocol.bedrock.packet.NpcDialoguePacket;
import org.cloudburstmc.protocol.bedrock.packet.NpcRequestPacket;
import org.cloudburstmc.protocol.bedrock.packet.OnScreenTextureAnimationPacket;
import org.cloudburstmc.protocol.bedrock.packet.OpenSignPacket;
import org.cloudburstmc.protocol.bedrock.packet.PacketViolationWarningPacket;
import org.cloudburstmc.protocol.bedrock.packet.PlaySoundPacket;
import org.cloudburstmc.protocol.bedrock.packet.PlayStatusPacket;
import org.cloudburstmc.protocol.bedrock.packet.PlayerActionPacket;
import org.cloudburstmc.protocol.bedrock.packet.PlayerArmorDamagePacket;
import org.cloudburstmc.protocol.bedrock.packet.PlayerAuthInputPacket;
import org.cloudburstmc.protocol.bedrock.packet.PlayerEnchantOptionsPacket;
import org.cloudburstmc.protocol.bedrock.packet.PlayerFogPacket;
import org.cloudburstmc.protocol.bedrock.packet.PlayerHotbarPacket;
import org.cloudburstmc.protocol.bedrock.packet.PlayerListPacket;
import org.cloudburstmc.protocol.bedrock.packet.PlayerLocationPacket;
import org.cloudburstmc.protocol.bedrock.packet.PlayerSkinPacket;
import org.cloudburstmc.protocol.bedrock.packet.PlayerStartItemCooldownPacket;
import org.cloudburstmc.protocol.bedrock.packet.PlayerUpdateEntityOverridesPacket;
import org.cloudburstmc.protocol.bedrock.packet.PlayerVideoCapturePacket;
import org.cloudburstmc.protocol.bedrock.packet.PositionTrackingDBClientRequestPacket;
import org.cloudburstmc.protocol.bedrock.packet.PositionTrackingDBServerBroadcastPacket;
import org.cloudburstmc.protocol.bedrock.packet.RecordStartedPacket;
import org.cloudburstmc.protocol.bedrock.packet.RemoveEntityPacket;
import org.cloudburstmc.protocol.bedrock.packet.RemoveObjectivePacket;
import org.cloudburstmc.protocol.bedrock.packet.RequestChunkRadiusPacket;
import org.cloudburstmc.protocol.bedrock.packet.RequestNetworkSettingsPacket;
import org.cloudburstmc.protocol.bedrock.packet.ResourcePackChunkDataPacket;
import org.cloudburstmc.protocol.bedrock.packet.ResourcePackChunkRequestPacket;
import org.cloudburstmc.protocol.bedrock.packet.ResourcePackClientResponsePacket;
import org.cloudburstmc.protocol.bedrock.packet.ResourcePackDataInfoPacket;
import org.cloudburstmc.protocol.bedrock.packet.ResourcePackStackPacket;
import org.cloudburstmc.protocol.bedrock.packet.ResourcePacksInfoPacket;
import org.cloudburstmc.protocol.bedrock.packet.RespawnPacket;
import org.cloudburstmc.protocol.bedrock.packet.ServerSettingsRequestPacket;
import org.cloudburstmc.protocol.bedrock.packet.ServerSettingsResponsePacket;
import org.cloudburstmc.protocol.bedrock.packet.ServerToClientHandshakePacket;
import org.cloudburstmc.protocol.bedrock.packet.ServerboundCursorItemDragPacket;
import org.cloudburstmc.protocol.bedrock.packet.ServerboundDataDrivenScreenClosedPacket;
import org.cloudburstmc.protocol.bedrock.packet.ServerboundLoadingScreenPacket;
import org.cloudburstmc.protocol.bedrock.packet.ServerboundStonecutterSetRecipePacket;
import org.cloudburstmc.protocol.bedrock.packet.SetCommandsEnabledPacket;
import org.cloudburstmc.protocol.bedrock.packet.SetDefaultGameTypePacket;
import org.cloudburstmc.protocol.bedrock.packet.SetDifficultyPacket;
import org.cloudburstmc.protocol.bedrock.packet.SetDisplayObjectivePacket;
import org.cloudburstmc.protocol.bedrock.packet.SetEntityDataPacket;
import org.cloudburstmc.protocol.bedrock.packet.SetEntityLinkPacket;
import org.cloudburstmc.protocol.bedrock.packet.SetEntityMotionPacket;
import org.cloudburstmc.protocol.bedrock.packet.SetHealthPacket;
import org.cloudburstmc.protocol.bedrock.packet.SetHudPacket;
import org.cloudburstmc.protocol.bedrock.packet.SetLastHurtByPacket;
import org.cloudburstmc.protocol.bedrock.packet.SetLocalPlayerAsInitializedPacket;
import org.cloudburstmc.protocol.bedrock.packet.SetPassengerOfBlockPacket;
import org.cloudburstmc.protocol.bedrock.packet.SetPlayerFurnaceOptionsPacket;
import org.cloudburstmc.protocol.bedrock.packet.SetPlayerGameTypePacket;
import org.cloudburstmc.protocol.bedrock.packet.SetPlayerInventoryOptionsPacket;
import org.cloudburstmc.protocol.bedrock.packet.SetScorePacket;
import org.cloudburstmc.protocol.bedrock.packet.SetScoreboardIdentityPacket;
import org.cloudburstmc.protocol.bedrock.packet.SetSpawnPositionPacket;
import org.cloudburstmc.protocol.bedrock.packet.SetTimePacket;
import org.cloudburstmc.protocol.bedrock.packet.SetTitlePacket;
import org.cloudburstmc.protocol.bedrock.packet.ShowCreditsPacket;
import org.cloudburstmc.protocol.bedrock.packet.ShowProfilePacket;
import org.cloudburstmc.protocol.bedrock.packet.ShowStoreOfferPacket;
import org.cloudburstmc.protocol.bedrock.packet.SpawnExperienceOrbPacket;
import org.cloudburstmc.protocol.bedrock.packet.SpawnParticleEffectPacket;
import org.cloudburstmc.protocol.bedrock.packet.StartGamePacket;
import org.cloudburstmc.protocol.bedrock.packet.StopSoundPacket;
import org.cloudburstmc.protocol.bedrock.packet.StructureBlockUpdatePacket;
import org.cloudburstmc.protocol.bedrock.packet.SubChunkPacket;
import org.cloudburstmc.protocol.bedrock.packet.SubChunkRequestPacket;
import org.cloudburstmc.protocol.bedrock.packet.SyncEntityPropertyPacket;
import org.cloudburstmc.protocol.bedrock.packet.SyncWorldClocksPacket;
import org.cloudburstmc.protocol.bedrock.packet.TakeItemEntityPacket;
import org.cloudburstmc.protocol.bedrock.packet.TextPacket;
import org.cloudburstmc.protocol.bedrock.packet.ToastRequestPacket;
import org.cloudburstmc.protocol.bedrock.packet.ToggleCrafterSlotRequestPacket;
import org.cloudburstmc.protocol.bedrock.packet.TransferPacket;
import org.cloudburstmc.protocol.bedrock.packet.TrimDataPacket;
import org.cloudburstmc.protocol.bedrock.packet.UnlockedRecipesPacket;
import org.cloudburstmc.protocol.bedrock.packet.UpdateAbilitiesPacket;
import org.cloudburstmc.protocol.bedrock.packet.UpdateAdventureSettingsPacket;
import org.cloudburstmc.protocol.bedrock.packet.UpdateAttributesPacket;
import org.cloudburstmc.protocol.bedrock.packet.UpdateBlockPacket;
import org.cloudburstmc.protocol.bedrock.packet.UpdateBlockSyncedPacket;
import org.cloudburstmc.protocol.bedrock.packet.UpdateClientInputLocksPacket;
import org.cloudburstmc.protocol.bedrock.packet.UpdatePlayerGameTypePacket;
import org.cloudburstmc.protocol.bedrock.packet.UpdateSoftEnumPacket;
import org.cloudburstmc.protocol.bedrock.packet.UpdateSubChunkBlocksPacket;
import org.cloudburstmc.protocol.bedrock.packet.UpdateTradePacket;
import org.cloudburstmc.protocol.bedrock.packet.VirtualContainerClosePacket;
import org.cloudburstmc.protocol.bedrock.packet.VirtualContainerOpenPacket;
import org.cloudburstmc.protocol.bedrock.packet.VoxelShapesPacket;

/**
 * Protocol 2225 (1.26.60). Packets without a working serializer here are registered with
 * {@link UnsupportedPacketSerializer}, so their ids and definitions are still known.
 */
public class Bedrock_v2225 extends Bedrock_v975 {
    public static final BedrockCodec CODEC = BedrockCodec.builder()
            .protocolVersion(2225)
            .raknetProtocolVersion(11)
            .minecraftVersion("1.26.60")
            .registerPacket(LoginPacket::new, LoginSerializer_v818.INSTANCE, 1)
            .registerPacket(PlayStatusPacket::new, new UnsupportedPacketSerializer<>(), 2)
            .registerPacket(ServerToClientHandshakePacket::new, new UnsupportedPacketSerializer<>(), 3)
            .registerPacket(ClientToServerHandshakePacket::new, new UnsupportedPacketSerializer<>(), 4)
            .registerPacket(DisconnectPacket::new, new UnsupportedPacketSerializer<>(), 5)
            .registerPacket(ResourcePacksInfoPacket::new, new UnsupportedPacketSerializer<>(), 6)
            .registerPacket(ResourcePackStackPacket::new, new UnsupportedPacketSerializer<>(), 7)
            .registerPacket(ResourcePackClientResponsePacket::new, new UnsupportedPacketSerializer<>(), 8)
            .registerPacket(TextPacket::new, new UnsupportedPacketSerializer<>(), 9)
            .registerPacket(SetTimePacket::new, new UnsupportedPacketSerializer<>(), 10)
            .registerPacket(StartGamePacket::new, new UnsupportedPacketSerializer<>(), 11)
            .registerPacket(AddPlayerPacket::new, new UnsupportedPacketSerializer<>(), 12)
            .registerPacket(AddEntityPacket::new, new UnsupportedPacketSerializer<>(), 13)
            .registerPacket(RemoveEntityPacket::new, new UnsupportedPacketSerializer<>(), 14)
            .registerPacket(AddItemEntityPacket::new, new UnsupportedPacketSerializer<>(), 15)
            .registerPacket(TakeItemEntityPacket::new, new UnsupportedPacketSerializer<>(), 17)
            .registerPacket(MoveEntityAbsolutePacket::new, new UnsupportedPacketSerializer<>(), 18)
            .registerPacket(MovePlayerPacket::new, new UnsupportedPacketSerializer<>(), 19)
            .registerPacket(UpdateBlockPacket::new, new UnsupportedPacketSerializer<>(), 21)
            .registerPacket(AddPaintingPacket::new, new UnsupportedPacketSerializer<>(), 22)
            .registerPacket(LevelSoundEvent1Packet::new, new UnsupportedPacketSerializer<>(), 24)
            .registerPacket(LevelEventPacket::new, new UnsupportedPacketSerializer<>(), 25)
            .registerPacket(BlockEventPacket::new, new UnsupportedPacketSerializer<>(), 26)
            .registerPacket(EntityEventPacket::new, new UnsupportedPacketSerializer<>(), 27)
            .registerPacket(MobEffectPacket::new, new UnsupportedPacketSerializer<>(), 28)
            .registerPacket(UpdateAttributesPacket::new, new UnsupportedPacketSerializer<>(), 29)
            .registerPacket(InventoryTransactionPacket::new, new UnsupportedPacketSerializer<>(), 30)
            .registerPacket(MobEquipmentPacket::new, new UnsupportedPacketSerializer<>(), 31)
            .registerPacket(MobArmorEquipmentPacket::new, new UnsupportedPacketSerializer<>(), 32)
            .registerPacket(InteractPacket::new, new UnsupportedPacketSerializer<>(), 33)
            .registerPacket(BlockPickRequestPacket::new, new UnsupportedPacketSerializer<>(), 34)
            .registerPacket(EntityPickRequestPacket::new, new UnsupportedPacketSerializer<>(), 35)
            .registerPacket(PlayerActionPacket::new, new UnsupportedPacketSerializer<>(), 36)
            .registerPacket(HurtArmorPacket::new, new UnsupportedPacketSerializer<>(), 38)
            .registerPacket(SetEntityDataPacket::new, new UnsupportedPacketSerializer<>(), 39)
            .registerPacket(SetEntityMotionPacket::new, new UnsupportedPacketSerializer<>(), 40)
            .registerPacket(SetEntityLinkPacket::new, new UnsupportedPacketSerializer<>(), 41)
            .registerPacket(SetHealthPacket::new, new UnsupportedPacketSerializer<>(), 42)
            .registerPacket(SetSpawnPositionPacket::new, new UnsupportedPacketSerializer<>(), 43)
            .registerPacket(AnimatePacket::new, new UnsupportedPacketSerializer<>(), 44)
            .registerPacket(RespawnPacket::new, new UnsupportedPacketSerializer<>(), 45)
            .registerPacket(ContainerOpenPacket::new, new UnsupportedPacketSerializer<>(), 46)
            .registerPacket(ContainerClosePacket::new, new UnsupportedPacketSerializer<>(), 47)
            .registerPacket(PlayerHotbarPacket::new, new UnsupportedPacketSerializer<>(), 48)
            .registerPacket(InventoryContentPacket::new, new UnsupportedPacketSerializer<>(), 49)
            .registerPacket(InventorySlotPacket::new, new UnsupportedPacketSerializer<>(), 50)
            .registerPacket(ContainerSetDataPacket::new, new UnsupportedPacketSerializer<>(), 51)
            .registerPacket(CraftingDataPacket::new, new UnsupportedPacketSerializer<>(), 52)
            .registerPacket(BlockEntityDataPacket::new, new UnsupportedPacketSerializer<>(), 56)
            .registerPacket(LevelChunkPacket::new, new UnsupportedPacketSerializer<>(), 58)
            .registerPacket(SetCommandsEnabledPacket::new, new UnsupportedPacketSerializer<>(), 59)
            .registerPacket(SetDifficultyPacket::new, new UnsupportedPacketSerializer<>(), 60)
            .registerPacket(ChangeDimensionPacket::new, new UnsupportedPacketSerializer<>(), 61)
            .registerPacket(SetPlayerGameTypePacket::new, new UnsupportedPacketSerializer<>(), 62)
            .registerPacket(PlayerListPacket::new, new UnsupportedPacketSerializer<>(), 63)
            .registerPacket(SpawnExperienceOrbPacket::new, new UnsupportedPacketSerializer<>(), 66)
            .registerPacket(ClientboundMapItemDataPacket::new, new UnsupportedPacketSerializer<>(), 67)
            .registerPacket(MapInfoRequestPacket::new, new UnsupportedPacketSerializer<>(), 68)
            .registerPacket(RequestChunkRadiusPacket::new, new UnsupportedPacketSerializer<>(), 69)
            .registerPacket(ChunkRadiusUpdatedPacket::new, new UnsupportedPacketSerializer<>(), 70)
            .registerPacket(GameRulesChangedPacket::new, new UnsupportedPacketSerializer<>(), 72)
            .registerPacket(BossEventPacket::new, new UnsupportedPacketSerializer<>(), 74)
            .registerPacket(ShowCreditsPacket::new, new UnsupportedPacketSerializer<>(), 75)
            .registerPacket(AvailableCommandsPacket::new, AvailableCommandsSerializer_v898.INSTANCE, 76)
            .registerPacket(CommandRequestPacket::new, new UnsupportedPacketSerializer<>(), 77)
            .registerPacket(CommandBlockUpdatePacket::new, new UnsupportedPacketSerializer<>(), 78)
            .registerPacket(CommandOutputPacket::new, CommandOutputSerializer_v2259.INSTANCE, 79)
            .registerPacket(UpdateTradePacket::new, new UnsupportedPacketSerializer<>(), 80)
            .registerPacket(ResourcePackDataInfoPacket::new, new UnsupportedPacketSerializer<>(), 82)
            .registerPacket(ResourcePackChunkDataPacket::new, new UnsupportedPacketSerializer<>(), 83)
            .registerPacket(ResourcePackChunkRequestPacket::new, new UnsupportedPacketSerializer<>(), 84)
            .registerPacket(TransferPacket::new, new UnsupportedPacketSerializer<>(), 85)
            .registerPacket(PlaySoundPacket::new, PlaySoundSerializer_v2193.INSTANCE, 86)
            .registerPacket(StopSoundPacket::new, new UnsupportedPacketSerializer<>(), 87)
            .registerPacket(SetTitlePacket::new, new UnsupportedPacketSerializer<>(), 88)
            .registerPacket(StructureBlockUpdatePacket::new, new UnsupportedPacketSerializer<>(), 90)
            .registerPacket(ShowStoreOfferPacket::new, new UnsupportedPacketSerializer<>(), 91)
            .registerPacket(PlayerSkinPacket::new, new UnsupportedPacketSerializer<>(), 93)
            .registerPacket(SetLastHurtByPacket::new, new UnsupportedPacketSerializer<>(), 96)
            .registerPacket(BookEditPacket::new, new UnsupportedPacketSerializer<>(), 97)
            .registerPacket(NpcRequestPacket::new, new UnsupportedPacketSerializer<>(), 98)
            .registerPacket(ModalFormRequestPacket::new, new UnsupportedPacketSerializer<>(), 100)
            .registerPacket(ModalFormResponsePacket::new, new UnsupportedPacketSerializer<>(), 101)
            .registerPacket(ServerSettingsRequestPacket::new, new UnsupportedPacketSerializer<>(), 102)
            .registerPacket(ServerSettingsResponsePacket::new, new UnsupportedPacketSerializer<>(), 103)
            .registerPacket(ShowProfilePacket::new, new UnsupportedPacketSerializer<>(), 104)
            .registerPacket(SetDefaultGameTypePacket::new, new UnsupportedPacketSerializer<>(), 105)
            .registerPacket(RemoveObjectivePacket::new, new UnsupportedPacketSerializer<>(), 106)
            .registerPacket(SetDisplayObjectivePacket::new, new UnsupportedPacketSerializer<>(), 107)
            .registerPacket(SetScorePacket::new, new UnsupportedPacketSerializer<>(), 108)
            .registerPacket(UpdateBlockSyncedPacket::new, new UnsupportedPacketSerializer<>(), 110)
            .registerPacket(MoveEntityDeltaPacket::new, new UnsupportedPacketSerializer<>(), 111)
            .registerPacket(SetScoreboardIdentityPacket::new, new UnsupportedPacketSerializer<>(), 112)
            .registerPacket(SetLocalPlayerAsInitializedPacket::new, new UnsupportedPacketSerializer<>(), 113)
            .registerPacket(UpdateSoftEnumPacket::new, new UnsupportedPacketSerializer<>(), 114)
            .registerPacket(NetworkStackLatencyPacket::new, new UnsupportedPacketSerializer<>(), 115)
            .registerPacket(SpawnParticleEffectPacket::new, new UnsupportedPacketSerializer<>(), 118)
            .registerPacket(AvailableEntityIdentifiersPacket::new, new UnsupportedPacketSerializer<>(), 119)
            .registerPacket(LevelSoundEvent2Packet::new, new UnsupportedPacketSerializer<>(), 120)
            .registerPacket(NetworkChunkPublisherUpdatePacket::new, new UnsupportedPacketSerializer<>(), 121)
            .registerPacket(BiomeDefinitionListPacket::new, new UnsupportedPacketSerializer<>(), 122)
            .registerPacket(LevelSoundEventPacket::new, new UnsupportedPacketSerializer<>(), 123)
            .registerPacket(LevelEventGenericPacket::new, new UnsupportedPacketSerializer<>(), 124)
            .registerPacket(LecternUpdatePacket::new, new UnsupportedPacketSerializer<>(), 125)
            .registerPacket(ClientCacheStatusPacket::new, new UnsupportedPacketSerializer<>(), 129)
            .registerPacket(OnScreenTextureAnimationPacket::new, new UnsupportedPacketSerializer<>(), 130)
            .registerPacket(ClientCacheBlobStatusPacket::new, new UnsupportedPacketSerializer<>(), 135)
            .registerPacket(ClientCacheMissResponsePacket::new, new UnsupportedPacketSerializer<>(), 136)
            .registerPacket(EmotePacket::new, new UnsupportedPacketSerializer<>(), 138)
            .registerPacket(CompletedUsingItemPacket::new, new UnsupportedPacketSerializer<>(), 142)
            .registerPacket(NetworkSettingsPacket::new, new UnsupportedPacketSerializer<>(), 143)
            .registerPacket(PlayerAuthInputPacket::new, new UnsupportedPacketSerializer<>(), 144)
            .registerPacket(CreativeContentPacket::new, new UnsupportedPacketSerializer<>(), 145)
            .registerPacket(PlayerEnchantOptionsPacket::new, new UnsupportedPacketSerializer<>(), 146)
            .registerPacket(ItemStackRequestPacket::new, new UnsupportedPacketSerializer<>(), 147)
            .registerPacket(ItemStackResponsePacket::new, new UnsupportedPacketSerializer<>(), 148)
            .registerPacket(PlayerArmorDamagePacket::new, new UnsupportedPacketSerializer<>(), 149)
            .registerPacket(UpdatePlayerGameTypePacket::new, new UnsupportedPacketSerializer<>(), 151)
            .registerPacket(EmoteListPacket::new, new UnsupportedPacketSerializer<>(), 152)
            .registerPacket(PositionTrackingDBServerBroadcastPacket::new, new UnsupportedPacketSerializer<>(), 153)
            .registerPacket(PositionTrackingDBClientRequestPacket::new, new UnsupportedPacketSerializer<>(), 154)
            .registerPacket(PacketViolationWarningPacket::new, new UnsupportedPacketSerializer<>(), 156)
            .registerPacket(MotionPredictionHintsPacket::new, new UnsupportedPacketSerializer<>(), 157)
            .registerPacket(AnimateEntityPacket::new, new UnsupportedPacketSerializer<>(), 158)
            .registerPacket(CameraShakePacket::new, new UnsupportedPacketSerializer<>(), 159)
            .registerPacket(PlayerFogPacket::new, new UnsupportedPacketSerializer<>(), 160)
            .registerPacket(CorrectPlayerMovePredictionPacket::new, new UnsupportedPacketSerializer<>(), 161)
            .registerPacket(ItemComponentPacket::new, new UnsupportedPacketSerializer<>(), 162)
            .registerPacket(ClientboundDebugRendererPacket::new, new UnsupportedPacketSerializer<>(), 164)
            .registerPacket(SyncEntityPropertyPacket::new, new UnsupportedPacketSerializer<>(), 165)
            .registerPacket(NpcDialoguePacket::new, new UnsupportedPacketSerializer<>(), 169)
            .registerPacket(UpdateSubChunkBlocksPacket::new, new UnsupportedPacketSerializer<>(), 172)
            .registerPacket(SubChunkPacket::new, new UnsupportedPacketSerializer<>(), 174)
            .registerPacket(SubChunkRequestPacket::new, new UnsupportedPacketSerializer<>(), 175)
            .registerPacket(PlayerStartItemCooldownPacket::new, new UnsupportedPacketSerializer<>(), 176)
            .registerPacket(DimensionDataPacket::new, new UnsupportedPacketSerializer<>(), 180)
            .registerPacket(ToastRequestPacket::new, new UnsupportedPacketSerializer<>(), 186)
            .registerPacket(UpdateAbilitiesPacket::new, new UnsupportedPacketSerializer<>(), 187)
            .registerPacket(UpdateAdventureSettingsPacket::new, new UnsupportedPacketSerializer<>(), 188)
            .registerPacket(DeathInfoPacket::new, new UnsupportedPacketSerializer<>(), 189)
            .registerPacket(RequestNetworkSettingsPacket::new, new UnsupportedPacketSerializer<>(), 193)
            .registerPacket(UpdateClientInputLocksPacket::new, new UnsupportedPacketSerializer<>(), 196)
            .registerPacket(CameraPresetsPacket::new, new UnsupportedPacketSerializer<>(), 198)
            .registerPacket(UnlockedRecipesPacket::new, new UnsupportedPacketSerializer<>(), 199)
            .registerPacket(CameraInstructionPacket::new, new UnsupportedPacketSerializer<>(), 300)
            .registerPacket(TrimDataPacket::new, new UnsupportedPacketSerializer<>(), 302)
            .registerPacket(OpenSignPacket::new, new UnsupportedPacketSerializer<>(), 303)
            .registerPacket(ToggleCrafterSlotRequestPacket::new, new UnsupportedPacketSerializer<>(), 306)
            .registerPacket(SetPlayerInventoryOptionsPacket::new, new UnsupportedPacketSerializer<>(), 307)
            .registerPacket(SetHudPacket::new, new UnsupportedPacketSerializer<>(), 308)
            .registerPacket(AwardAchievementPacket::new, new UnsupportedPacketSerializer<>(), 309)
            .registerPacket(ClientboundCloseFormPacket::new, new UnsupportedPacketSerializer<>(), 310)
            .registerPacket(ServerboundLoadingScreenPacket::new, new UnsupportedPacketSerializer<>(), 312)
            .registerPacket(JigsawStructureDataPacket::new, new UnsupportedPacketSerializer<>(), 313)
            .registerPacket(CurrentStructureFeaturePacket::new, new UnsupportedPacketSerializer<>(), 314)
            .registerPacket(CameraAimAssistPacket::new, new UnsupportedPacketSerializer<>(), 316)
            .registerPacket(ContainerRegistryCleanupPacket::new, new UnsupportedPacketSerializer<>(), 317)
            .registerPacket(MovementEffectPacket::new, new UnsupportedPacketSerializer<>(), 318)
            .registerPacket(CameraAimAssistPresetsPacket::new, new UnsupportedPacketSerializer<>(), 320)
            .registerPacket(PlayerVideoCapturePacket::new, new UnsupportedPacketSerializer<>(), 324)
            .registerPacket(PlayerUpdateEntityOverridesPacket::new, new UnsupportedPacketSerializer<>(), 325)
            .registerPacket(PlayerLocationPacket::new, new UnsupportedPacketSerializer<>(), 326)
            .registerPacket(DebugDrawerPacket::new, new UnsupportedPacketSerializer<>(), 328)
            .registerPacket(ClientboundDataStorePacket::new, new UnsupportedPacketSerializer<>(), 330)
            .registerPacket(GraphicsParameterOverridePacket::new, new UnsupportedPacketSerializer<>(), 331)
            .registerPacket(ClientboundDataDrivenUIShowScreenPacket::new, new UnsupportedPacketSerializer<>(), 333)
            .registerPacket(ClientboundDataDrivenUICloseScreenPacket::new, new UnsupportedPacketSerializer<>(), 334)
            .registerPacket(ClientboundDataDrivenUIReloadPacket::new, new UnsupportedPacketSerializer<>(), 335)
            .registerPacket(ClientboundTextureShiftPacket::new, new UnsupportedPacketSerializer<>(), 336)
            .registerPacket(VoxelShapesPacket::new, new UnsupportedPacketSerializer<>(), 337)
            .registerPacket(CameraSplinePacket::new, new UnsupportedPacketSerializer<>(), 338)
            .registerPacket(CameraAimAssistActorPriorityPacket::new, new UnsupportedPacketSerializer<>(), 339)
            .registerPacket(ChatPacket::new, new UnsupportedPacketSerializer<>(), 400)
            .registerPacket(ClientboundMatchmakingStatePacket::new, new UnsupportedPacketSerializer<>(), 401)
            .registerPacket(ClientboundMusicPlaybackFailurePacket::new, new UnsupportedPacketSerializer<>(), 402)
            .registerPacket(ClientboundOnlineMusicPlaybackResponsePacket::new, new UnsupportedPacketSerializer<>(), 403)
            .registerPacket(ClientboundPlayAudioContentPacket::new, new UnsupportedPacketSerializer<>(), 404)
            .registerPacket(ClientboundStonecutterSetRecipePacket::new, new UnsupportedPacketSerializer<>(), 405)
            .registerPacket(ClientboundUpdateSoundDataPacket::new, ClientboundUpdateSoundDataSerializer_v2225.INSTANCE, 406)
            .registerPacket(LocatorBarPacket::new, new UnsupportedPacketSerializer<>(), 407)
            .registerPacket(RecordStartedPacket::new, new UnsupportedPacketSerializer<>(), 408)
            .registerPacket(ServerboundCursorItemDragPacket::new, new UnsupportedPacketSerializer<>(), 409)
            .registerPacket(ServerboundDataDrivenScreenClosedPacket::new, new UnsupportedPacketSerializer<>(), 410)
            .registerPacket(ServerboundStonecutterSetRecipePacket::new, new UnsupportedPacketSerializer<>(), 411)
            .registerPacket(SetPassengerOfBlockPacket::new, new UnsupportedPacketSerializer<>(), 412)
            .registerPacket(SetPlayerFurnaceOptionsPacket::new, new UnsupportedPacketSerializer<>(), 413)
            .registerPacket(SyncWorldClocksPacket::new, new UnsupportedPacketSerializer<>(), 414)
            .registerPacket(VirtualContainerClosePacket::new, new UnsupportedPacketSerializer<>(), 415)
            .registerPacket(VirtualContainerOpenPacket::new, new UnsupportedPacketSerializer<>(), 416)
            .build();
}
