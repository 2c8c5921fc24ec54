package dev.talrorix.translate.interaction;

import dev.talrorix.TalrorixConfig;
import dev.talrorix.debug.DebugStats;
import dev.talrorix.session.TalrorixSession;
import dev.talrorix.translate.entity.EntityTracker;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.Holder;
import net.minecraft.network.protocol.game.ClientboundUpdateAttributesPacket;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;

/**
 * Attribute pinning: sets the local Java player's attack speed, reach and
 * mining attributes to fixed values. Sent only when
 * {@code TalrorixConfig.bedrockCombat} is on.
 */
public final class LocalAttributes {

    /** Pinned attack speed. */
    public static final double ATTACK_SPEED = 1024.0;

    /** Entity interaction range outside creative. */
    public static final double ENTITY_REACH = 2.85;

    /** Entity interaction range in creative. */
    public static final double ENTITY_REACH_CREATIVE = 5.0;

    /** Block interaction range. */
    public static final double BLOCK_REACH = 5.2;

    /** Mining speed while submerged. */
    public static final double SUBMERGED_MINING_SPEED = 0.2;

    private LocalAttributes() {
    }

    /** Sends the pinned attributes to the player's own entity. */
    public static void send(TalrorixSession session, boolean creative) {
        // When the setting is off, nothing is sent and the Java attributes keep their server
        // values.
        if (!TalrorixConfig.get().bedrockCombat) {
            return;
        }
        session.sendJava(packet(creative));
        DebugStats.inc("interaction.attributesPinned");
    }

    /** The attribute update for the local player's entity. */
    public static ClientboundUpdateAttributesPacket packet(boolean creative) {
        // The capacity 7 matches the seven attributes added below.
        List<AttributeInstance> instances = new ArrayList<>(7);
        instances.add(instance(Attributes.ATTACK_SPEED, ATTACK_SPEED));
        instances.add(instance(Attributes.ENTITY_INTERACTION_RANGE,
                creative ? ENTITY_REACH_CREATIVE : ENTITY_REACH));
        instances.add(instance(Attributes.BLOCK_INTERACTION_RANGE, BLOCK_REACH));
        // The break speed is fixed at 1.0 and mining efficiency at 0, so neither scales mining
        // Java-side.
        instances.add(instance(Attributes.BLOCK_BREAK_SPEED, 1.0));
        instances.add(instance(Attributes.MINING_EFFICIENCY, 0.0));
        instances.add(instance(Attributes.SUBMERGED_MINING_SPEED, SUBMERGED_MINING_SPEED));
        instances.add(instance(Attributes.SWEEPING_DAMAGE_RATIO, 0.0));
        // Entity id 1 is the same id ItemUse uses for the local player.
        return new ClientboundUpdateAttributesPacket(EntityTracker.LOCAL_PLAYER_JAVA_ID, instances);
    }

    private static AttributeInstance instance(Holder<Attribute> attribute, double value) {
        // The instance is not attached to an entity, so its change callback does nothing.
        AttributeInstance instance = new AttributeInstance(attribute, ignored -> { });
        instance.setBaseValue(value);
        return instance;
    }
}
