/*
 * Feeds Bedrock sound and particle packets into a TestSession and checks the Java packets it
 * sends. A level sound event and a named PlaySound both become ClientboundSoundPacket, and a
 * Bedrock particle identifier becomes the matching registered Java particle. Each test builds its
 * own session, pushes packets in with bedrock(), and reads the results with sentJava(). The test
 * treats sentJava() as the list of Java packets of that class in send order, so getFirst and
 * getLast pick out packets by when they were sent.
 */
package dev.talrorix.translate.sound;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.talrorix.TestSession;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.protocol.game.ClientboundLevelParticlesPacket;
import net.minecraft.network.protocol.game.ClientboundSoundPacket;
import net.minecraft.sounds.SoundSource;

import org.cloudburstmc.math.vector.Vector3f;
import org.cloudburstmc.protocol.bedrock.data.SoundEvent;
import org.cloudburstmc.protocol.bedrock.packet.LevelSoundEventPacket;
import org.cloudburstmc.protocol.bedrock.packet.PlaySoundPacket;
import org.cloudburstmc.protocol.bedrock.packet.SpawnParticleEffectPacket;
import org.junit.jupiter.api.Test;

class SoundModuleTest {

    @Test
    void levelSoundEventAndPlaySoundBecomeJavaSounds() {
        TestSession t = new TestSession();
        LevelSoundEventPacket explode = new LevelSoundEventPacket();
        explode.setSound(SoundEvent.EXPLODE);
        explode.setPosition(Vector3f.from(10.5f, 64f, -3.5f));
        explode.setExtraData(-1);
        explode.setIdentifier("");
        explode.setEntityUniqueId(-1);
        t.bedrock(explode);

        ClientboundSoundPacket boom = t.sentJava(ClientboundSoundPacket.class).getFirst();
        assertEquals("minecraft:entity.generic.explode", boom.sound().value().location().toString());
        assertEquals(SoundSource.BLOCKS, boom.source());
        assertEquals(10.5, boom.x());
        assertEquals(64.0, boom.y());
        assertEquals(-3.5, boom.z());
        // The explosion must come out at volume 4 with a pitch anywhere in a band rather than one
        // fixed value: 0.7 × 0.8 = 0.56 up to 0.7 × 1.2 = 0.84.
        assertEquals(4.0f, boom.volume());
        assertTrue(boom.pitch() >= 0.56f && boom.pitch() <= 0.84f, "pitch " + boom.pitch());

        PlaySoundPacket orb = new PlaySoundPacket();
        orb.setSound("random.orb");
        orb.setPosition(Vector3f.from(1f, 2f, 3f));
        orb.setVolume(0.5f);
        orb.setPitch(1.25f);
        t.bedrock(orb);

        // getLast is the orb's packet because the explosion's packet went first; the size check at
        // the end proves no other sound packet was sent.
        ClientboundSoundPacket played = t.sentJava(ClientboundSoundPacket.class).getLast();
        assertEquals("minecraft:entity.experience_orb.pickup", played.sound().value().location().toString());
        assertEquals(SoundSource.PLAYERS, played.source());
        assertEquals(2.0, played.y());
        assertEquals(0.5f, played.volume());
        assertEquals(1.25f, played.pitch());
        assertEquals(2, t.sentJava(ClientboundSoundPacket.class).size());
    }

    @Test
    void theHeartParticleBecomesTheJavaHeart() {
        TestSession t = new TestSession();
        SpawnParticleEffectPacket heart = new SpawnParticleEffectPacket();
        heart.setIdentifier("minecraft:heart_particle");
        heart.setPosition(Vector3f.from(1f, 65f, 1f));
        heart.setUniqueEntityId(-1);
        t.bedrock(heart);
        ClientboundLevelParticlesPacket shown = t.sentJava(ClientboundLevelParticlesPacket.class).getLast();
        // assertSame demands the registered HEART instance itself, not merely an equal particle.
        assertSame(ParticleTypes.HEART, shown.particle());
        assertEquals(65.0, shown.y());
    }
}
