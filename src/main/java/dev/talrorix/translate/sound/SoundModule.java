/*
 * Sets up the sound translator. register installs the client sound engine, then binds each Bedrock
 * sound, music, jukebox, level-event and particle packet to a static handler. It binds entity,
 * pickup and spawn packets, plus two Java serverbound packets, to Dedupe. loadData parses the
 * sound and particle tables ahead of use, so a bad data file fails while loading. A session's
 * start sends a Reset payload to the client, and its end schedules a client-side reset, but only
 * when ClientSounds reports state to clear.
 */
package dev.talrorix.translate.sound;

import dev.talrorix.session.TalrorixSession;
import dev.talrorix.translate.TranslatorModule;
import dev.talrorix.translate.TranslatorRegistry;
import dev.talrorix.translate.sound.client.ClientSounds;

import net.minecraft.client.Minecraft;
import net.minecraft.network.protocol.common.ServerboundCustomPayloadPacket;
import net.minecraft.network.protocol.game.ServerboundPlayerActionPacket;

import org.cloudburstmc.protocol.bedrock.packet.AddEntityPacket;
import org.cloudburstmc.protocol.bedrock.packet.ClientboundMusicPlaybackFailurePacket;
import org.cloudburstmc.protocol.bedrock.packet.ClientboundOnlineMusicPlaybackResponsePacket;
import org.cloudburstmc.protocol.bedrock.packet.ClientboundPlayAudioContentPacket;
import org.cloudburstmc.protocol.bedrock.packet.ClientboundUpdateSoundDataPacket;
import org.cloudburstmc.protocol.bedrock.packet.EntityEventPacket;
import org.cloudburstmc.protocol.bedrock.packet.LevelEventGenericPacket;
import org.cloudburstmc.protocol.bedrock.packet.LevelEventPacket;
import org.cloudburstmc.protocol.bedrock.packet.LevelSoundEvent1Packet;
import org.cloudburstmc.protocol.bedrock.packet.LevelSoundEvent2Packet;
import org.cloudburstmc.protocol.bedrock.packet.LevelSoundEventPacket;
import org.cloudburstmc.protocol.bedrock.packet.PlaySoundPacket;
import org.cloudburstmc.protocol.bedrock.packet.RecordStartedPacket;
import org.cloudburstmc.protocol.bedrock.packet.SpawnParticleEffectPacket;
import org.cloudburstmc.protocol.bedrock.packet.StopSoundPacket;
import org.cloudburstmc.protocol.bedrock.packet.TakeItemEntityPacket;

/**
 * Sound and particles. The {@link ClientSounds} engine is registered before the packet handlers.
 */
public final class SoundModule implements TranslatorModule {
    @Override
    public void register(TranslatorRegistry registry) {
        ClientSounds.register();

        // Three versions of the level-sound packet share LevelSounds, each through its own entry
        // point.
        registry.onBedrock(LevelSoundEventPacket.class, LevelSounds::onLevelSound);
        registry.onBedrock(LevelSoundEvent1Packet.class, LevelSounds::onLevelSound1);
        registry.onBedrock(LevelSoundEvent2Packet.class, LevelSounds::onLevelSound2);

        registry.onBedrock(PlaySoundPacket.class, PlaySounds::onPlaySound);
        registry.onBedrock(StopSoundPacket.class, PlaySounds::onStopSound);
        registry.onBedrock(ClientboundUpdateSoundDataPacket.class, PlaySounds::onUpdateSoundData);
        registry.onBedrock(ClientboundPlayAudioContentPacket.class, PlaySounds::onPlayAudioContent);
        registry.onBedrock(ClientboundOnlineMusicPlaybackResponsePacket.class, PlaySounds::onOnlineMusicResponse);
        registry.onBedrock(ClientboundMusicPlaybackFailurePacket.class, PlaySounds::onMusicFailure);

        registry.onBedrock(RecordStartedPacket.class, Jukeboxes::onRecordStarted);

        registry.onBedrock(LevelEventPacket.class, LevelEvents::onLevelEvent);
        registry.onBedrock(LevelEventGenericPacket.class, LevelEventGenerics::onGeneric);
        registry.onBedrock(SpawnParticleEffectPacket.class, Particles::onSpawnParticleEffect);

        // Entity events, item pickups and entity spawns all feed Dedupe, which also receives the
        // two Java-side packets registered below.
        registry.onBedrock(EntityEventPacket.class, Dedupe::onEntityEvent);
        registry.onBedrock(TakeItemEntityPacket.class, Dedupe::onTakeItem);
        registry.onBedrock(AddEntityPacket.class, Dedupe::onAddEntity);

        // These register with onJava rather than onBedrock, so Dedupe also sees the player-action
        // and custom-payload packets the Java client sends.
        registry.onJava(ServerboundPlayerActionPacket.class, Dedupe::onPlayerAction);
        registry.onJava(ServerboundCustomPayloadPacket.class, Dedupe::onPayload);
    }

    @Override
    public void loadData() throws Exception {
        // Sound data loads first; if it throws, particle data is never parsed and the exception
        // leaves loadData.
        SoundData.loadNow();
        ParticleData.loadNow();
    }

    @Override
    public void onSessionStart(TalrorixSession session) {
        // Clears the client's sound state as the session starts.
        SoundPackets.payload(session, new SoundPayloads.Reset());
    }

    @Override
    public void onSessionEnd(TalrorixSession session) {
        // When ClientSounds holds nothing, no task is queued on the client.
        if (!ClientSounds.hasState()) {
            return;
        }
        // The reset runs on the client thread.
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft != null) {
            // ClientSounds.reset is queued with execute so it runs on the client thread rather
            // than the thread ending the session.
            minecraft.execute(ClientSounds::reset);
        }
    }
}
