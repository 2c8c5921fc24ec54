package dev.talrorix.translate.entity;

import dev.talrorix.session.TalrorixSession;
import dev.talrorix.translate.chat.BedrockText;
import dev.talrorix.translate.entity.client.EntityVisualPayload;
import dev.talrorix.translate.player.PlayerRegistry;

import java.util.Objects;

import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.animal.dolphin.Dolphin;
import net.minecraft.world.entity.animal.turtle.Turtle;
import net.minecraft.world.entity.monster.Phantom;
import net.minecraft.world.entity.monster.cubemob.AbstractCubeMob;

import org.cloudburstmc.protocol.bedrock.data.entity.EntityDataTypes;
import org.cloudburstmc.protocol.bedrock.data.entity.EntityFlag;

/**
 * Works out what the Java client needs to show for a tracked entity: a name override, a score tag,
 * a Bedrock-sized hitbox, and sends it as an {@link EntityVisualPayload}.
 */
public final class EntityVisuals {
    /** Largest size difference still treated as matching Java's box. */
    private static final float HITBOX_TOLERANCE = 0.01f;

    private EntityVisuals() {
    }

    /** Sends the visual for {@code e} when it differs from the last one sent. */
    public static void update(TalrorixSession session, TrackedEntity e) {
        // The local player is never restyled.
        if (e.local) {
            return;
        }
        boolean overrideName = false;
        Component nameTag = null;
        if (e.isPlayer()) {
            String name = e.getString(EntityDataTypes.NAME);
            if (name != null) {
                // With no registry entry the profile name is null, so any non-empty name counts as
                // a custom one.
                PlayerRegistry.Entry entry = session.state(PlayerRegistry.class).byJavaUuid(e.uuid);
                String profileName = entry == null ? null : entry.profileName;
                if (name.isEmpty()) {
                    // An empty name overrides with no name tag.
                    overrideName = true;
                } else if (!name.equals(profileName)) {
                    // Only a name that differs from the profile name is a custom one.
                    overrideName = true;
                    nameTag = BedrockText.format(session, name);
                }
            }
        }

        String score = e.getString(EntityDataTypes.SCORE);
        // An empty score is treated the same as no score.
        Component scoreTag = score == null || score.isEmpty() ? null : BedrockText.format(session, score);

        // NaN width and height mean no override, so the client keeps Java's own box.
        float width = Float.NaN;
        float height = Float.NaN;
        EntityDimensions box = bedrockBox(e);
        if (box != null) {
            width = box.width();
            height = box.height();
        }

        EntityVisualPayload payload = new EntityVisualPayload(
                e.javaId, overrideName, nameTag, scoreTag, width, height,
                e.custom ? e.identifier : null
        );
        EntityVisualPayload last = e.sentVisual;
        // Nothing sent yet and nothing to send, or nothing changed: no packet.
        if (last == null ? payload.isEmpty() : same(last, payload)) {
            return;
        }
        // The payload is recorded before sending so the next update compares against it.
        e.sentVisual = payload;
        session.sendJava(new ClientboundCustomPayloadPacket(payload));
    }

    /**
     * Float.compare treats NaN as equal to NaN, so two payloads without a box still match; with ==
     * they never would, and every update would resend.
     */
    private static boolean same(EntityVisualPayload a, EntityVisualPayload b) {
        return a.overrideName() == b.overrideName()
                && Objects.equals(a.nameTag(), b.nameTag())
                && Objects.equals(a.scoreTag(), b.scoreTag())
                && Float.compare(a.width(), b.width()) == 0
                && Float.compare(a.height(), b.height()) == 0
                && Objects.equals(a.customIdentifier(), b.customIdentifier());
    }

    /** Clears what was sent for {@code e} by sending an empty payload, if anything was sent. */
    public static void forget(TalrorixSession session, TrackedEntity e) {
        if (e.sentVisual == null) {
            return;
        }
        // Clearing it means a later update starts from scratch and sends only a payload that is
        // not empty.
        e.sentVisual = null;
        session.sendJava(new ClientboundCustomPayloadPacket(new EntityVisualPayload(e.javaId, false, null,
                null, Float.NaN, Float.NaN, null)));
    }

    /** The Bedrock hitbox for {@code e} when it differs from Java's, {@code null} when Java's stands. */
    static EntityDimensions bedrockBox(TrackedEntity e) {
        // A NaN size means Bedrock has sent no bounds; players and interaction entities always
        // keep Java's box.
        if (Float.isNaN(e.width) || Float.isNaN(e.height) || e.isPlayer() || e.javaType == EntityTypes.INTERACTION) {
            return null;
        }
        // Cube mobs and phantoms keep Java's box.
        if (AbstractCubeMob.class.isAssignableFrom(e.javaClass) || Phantom.class.isAssignableFrom(e.javaClass)) {
            return null;
        }

        // For example, a Bedrock width of 0.6 at scale 2 gives 1.2.
        float w = e.width * e.scale;
        float h = e.height * e.scale;
        EntityDimensions java = e.javaType.getDimensions();
        // Compare against Java's box at the scale a living body would show it.
        float sc = e.living ? javaScale(e) * ageScale(e) : 1f;
        // For example, a Java box 0.6 wide on a baby at scale 0.5 shows as 0.3; a Bedrock width of
        // 0.305 is within tolerance, so no override is sent.
        if (Math.abs(java.width() * sc - w) <= HITBOX_TOLERANCE
                && Math.abs(java.height() * sc - h) <= HITBOX_TOLERANCE) {
            return null;
        }
        return EntityDimensions.fixed(w, h);
    }

    /** The size factor for a baby: half for most, 0.3 for a turtle and 0.65 for a dolphin; 1 for adults. */
    static float ageScale(TrackedEntity e) {
        if (!e.flag(EntityFlag.BABY)) {
            return 1f;
        }
        Class<?> cls = e.javaClass;
        if (Turtle.class.isAssignableFrom(cls)) {
            return 0.3f;
        }
        if (Dolphin.class.isAssignableFrom(cls)) {
            return 0.65f;
        }
        return 0.5f;
    }

    /**
     * The Java scale for {@code e} taken from Bedrock's {@code SCALE}, clamped to 0.0625–16;
     * 1 when there is none or for cube mobs and phantoms.
     */
    static float javaScale(TrackedEntity e) {
        if (AbstractCubeMob.class.isAssignableFrom(e.javaClass) || Phantom.class.isAssignableFrom(e.javaClass)) {
            return 1f;
        }
        if (!e.data.containsKey(EntityDataTypes.SCALE)) {
            return 1f;
        }
        // The age factor already applies to Java's box, so divide it out or it would count twice.
        float value = e.scale / ageScale(e);
        // For example, scale 0.5 on a baby with age factor 0.5 gives 1, and scale 32 is clamped to
        // 16.
        return Math.max(0.0625f, Math.min(16f, value));
    }
}
