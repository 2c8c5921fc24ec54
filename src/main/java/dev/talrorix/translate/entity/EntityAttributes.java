/*
 * Translates Bedrock attribute updates for tracked living entities into Java attribute, health and
 * experience packets, and also sends scale and name-distance attributes on request. onUpdate looks
 * up the entity and hands the list to apply, which writes each known value into the TrackedEntity
 * (and into LocalPlayerState when the entity is the local player). It then sends only the
 * attributes that the entity's Java type supports, and ends with EntityUpdater.sync. The
 * sentScale, sentNameDistance, sentHealth, sentFood, sentLevel and similar fields record the last
 * values sent, so repeated calls with unchanged values send nothing.
 */
package dev.talrorix.translate.entity;

import dev.talrorix.debug.DebugStats;
import dev.talrorix.session.TalrorixSession;
import dev.talrorix.translate.player.DeathAndRespawn;
import dev.talrorix.translate.player.LocalPlayerState;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.core.Holder;
import net.minecraft.network.protocol.game.ClientboundSetExperiencePacket;
import net.minecraft.network.protocol.game.ClientboundSetHealthPacket;
import net.minecraft.network.protocol.game.ClientboundUpdateAttributesPacket;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;

import org.cloudburstmc.protocol.bedrock.data.AttributeData;
import org.cloudburstmc.protocol.bedrock.data.attribute.AttributeModifierData;
import org.cloudburstmc.protocol.bedrock.data.entity.EntityDataTypes;
import org.cloudburstmc.protocol.bedrock.packet.UpdateAttributesPacket;

public final class EntityAttributes {
    private static final String BEDROCK_SPRINT_MODIFIER = "d208fc00-42aa-4aad-9276-d5446530de43";
    private static final Identifier JAVA_SPRINT_MODIFIER = Identifier.withDefaultNamespace("sprinting");
    private static final float DEFAULT_NAME_TAG_DISTANCE = 64F;
    private static final float DEFAULT_BELOW_NAME_DISTANCE = 10F;

    private EntityAttributes() {
    }

    public static void onUpdate(final TalrorixSession session, final UpdateAttributesPacket packet) {
        // Updates for runtime ids the tracker does not know are dropped silently.
        final TrackedEntity entity = session.state(EntityTracker.class).byRuntimeId(packet.getRuntimeEntityId());
        if (entity == null) {
            return;
        }
        apply(session, entity, packet.getAttributes());
    }

    public static void apply(final TalrorixSession session, final TrackedEntity entity, final List<AttributeData> attributes) {
        // Non-living entities and empty lists return before the final EntityUpdater.sync, so
        // nothing is synced for them.
        if (!entity.living || attributes.isEmpty()) {
            return;
        }
        final List<AttributeInstance> javaAttributes = new ArrayList<>();
        // local is non-null exactly when the entity is the local player, so the vitals and
        // experience flags can only become true in that case, and the later sendHealth and
        // sendExperience calls get a non-null state.
        final LocalPlayerState local = entity.local ? session.state(LocalPlayerState.class) : null;
        boolean vitals = false;
        boolean experience = false;
        for (final AttributeData bedrock : attributes) {
            switch (bedrock.getName().toLowerCase(Locale.ROOT)) {
                case "minecraft:health" -> {
                    // Invulnerable remote entities ignore non-fatal health drops
                    if (entity.local || !entity.invulnerable || Float.isNaN(entity.health) || bedrock.getValue() >= entity.health || bedrock.getValue() <= 0F) {
                        entity.health = bedrock.getValue();
                        entity.maxHealth = bedrock.getMaximum();
                        // Java max health is floored at 1, so a Bedrock maximum of 0 is sent as 1
                        // while entity.maxHealth keeps the raw 0.
                        add(javaAttributes, entity, Attributes.MAX_HEALTH, Math.max(1F, bedrock.getMaximum()));
                        if (local != null) {
                            local.health = bedrock.getValue();
                            local.maxHealth = bedrock.getMaximum();
                            vitals = true;
                        }
                    }
                }
                case "minecraft:absorption" -> {
                    entity.absorption = bedrock.getValue();
                    add(javaAttributes, entity, Attributes.MAX_ABSORPTION, Math.max(0F, bedrock.getMaximum()));
                    if (local != null) {
                        local.absorption = bedrock.getValue();
                    }
                }
                case "minecraft:movement" -> javaAttributes.add(movement(entity, bedrock));
                case "minecraft:knockback_resistance" -> add(javaAttributes, entity, Attributes.KNOCKBACK_RESISTANCE, bedrock.getValue());
                case "minecraft:luck" -> add(javaAttributes, entity, Attributes.LUCK, bedrock.getValue());
                case "minecraft:horse.jump_strength" -> add(javaAttributes, entity, Attributes.JUMP_STRENGTH, bedrock.getValue());
                case "minecraft:player.hunger" -> {
                    if (local != null) {
                        // Hunger and level arrive as floats and are rounded to the nearest int, so
                        // 19.5 becomes 20.
                        local.food = Math.round(bedrock.getValue());
                        vitals = true;
                    }
                }
                case "minecraft:player.saturation" -> {
                    if (local != null) {
                        local.saturation = bedrock.getValue();
                        vitals = true;
                    }
                }
                case "minecraft:player.exhaustion" -> {
                    if (local != null) {
                        local.exhaustion = bedrock.getValue();
                    }
                }
                case "minecraft:player.level" -> {
                    if (local != null) {
                        local.level = Math.round(bedrock.getValue());
                        experience = true;
                    }
                }
                case "minecraft:player.experience" -> {
                    if (local != null) {
                        // Progress is clamped to 0..1 because sendExperience multiplies it by the
                        // points needed for the next level.
                        local.progress = Math.max(0F, Math.min(1F, bedrock.getValue()));
                        experience = true;
                    }
                }
                default -> DebugStats.inc("entity.attribute.ignored");
            }
        }
        // Drops attributes that the Java type's default attribute supplier lacks, since the Java
        // client would reject them, along with any null entries.
        javaAttributes.removeIf(instance -> instance == null || !has(entity.javaType, instance.getAttribute()));
        // Tracked values are updated even before spawn, but a packet is only sent for spawned
        // entities.
        if (!javaAttributes.isEmpty() && entity.spawned) {
            session.sendJava(new ClientboundUpdateAttributesPacket(entity.javaId, javaAttributes));
        }
        if (entity.local) {
            if (vitals) {
                sendHealth(session, local);
            }
            if (experience) {
                sendExperience(session, local);
            }
        }
        EntityUpdater.sync(session, entity);
    }

    private static void add(final List<AttributeInstance> out, final TrackedEntity entity, final Holder<Attribute> type, final double value) {
        // Each instance gets a no-op change callback and only a base value, which is all the
        // attribute packet carries.
        final AttributeInstance instance = new AttributeInstance(type, holder -> {
        });
        instance.setBaseValue(value);
        out.add(instance);
    }

    private static AttributeInstance movement(final TrackedEntity entity, final AttributeData bedrock) {
        final AttributeInstance instance = new AttributeInstance(Attributes.MOVEMENT_SPEED, holder -> {
        });
        double value = bedrock.getValue();
        boolean sprinting = false;
        // Only the local player's modifiers are inspected, so remote entities keep the raw speed
        // value with no modifier.
        if (entity.local && bedrock.getModifiers() != null) {
            for (final AttributeModifierData modifier : bedrock.getModifiers()) {
                if (BEDROCK_SPRINT_MODIFIER.equalsIgnoreCase(modifier.getId())) {
                    sprinting = true;
                }
            }
        }
        if (sprinting) {
            // Strip the sprint boost from the base value and express it as the Java sprint modifier
            value /= 1.3D;
            instance.addTransientModifier(new AttributeModifier(JAVA_SPRINT_MODIFIER, 0.30000001192092896, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
        }
        instance.setBaseValue(value);
        return instance;
    }

    private static boolean has(final EntityType<?> type, final Holder<Attribute> attribute) {
        // Types without a default supplier are treated as having no attributes at all.
        if (!DefaultAttributes.hasSupplier(type)) {
            return false;
        }
        final AttributeSupplier supplier = DefaultAttributes.getSupplier(type);
        return supplier.hasAttribute(attribute);
    }

    public static void sendScale(final TalrorixSession session, final TrackedEntity entity) {
        if (!entity.living || !entity.spawned) {
            return;
        }
        final float scale = EntityVisuals.javaScale(entity);
        // A NaN sentScale means nothing has been sent yet, so a scale of 1 (the Java default) is
        // only recorded, not sent.
        if (Float.compare(scale, entity.sentScale) == 0 || Float.isNaN(entity.sentScale) && scale == 1F) {
            entity.sentScale = scale;
            return;
        }
        // sentScale is updated before the type check, so types without SCALE are not rechecked on
        // every call.
        entity.sentScale = scale;
        final List<AttributeInstance> scaleAttributes = new ArrayList<>();
        add(scaleAttributes, entity, Attributes.SCALE, scale);
        if (has(entity.javaType, Attributes.SCALE)) {
            session.sendJava(new ClientboundUpdateAttributesPacket(entity.javaId, scaleAttributes));
        }
    }

    public static void sendNameDistances(final TalrorixSession session, final TrackedEntity entity) {
        if (!entity.living || !entity.spawned || entity.local) {
            return;
        }
        // A missing or non-positive render distance falls back to 64, and anything above 512 is
        // capped at 512.
        float nameTag = entity.getFloat(EntityDataTypes.NAMEPLATE_RENDER_DISTANCE_MAX, DEFAULT_NAME_TAG_DISTANCE);
        if (nameTag <= 0F) {
            nameTag = DEFAULT_NAME_TAG_DISTANCE;
        }
        nameTag = Math.min(512F, nameTag);
        final String score = entity.getString(EntityDataTypes.SCORE);
        // Below-name text gets the short default of 10 when there is no score string, otherwise it
        // uses the name-tag distance.
        final float belowName = score == null || score.isEmpty() ? DEFAULT_BELOW_NAME_DISTANCE : nameTag;
        if (nameTag == entity.sentNameDistance && belowName == entity.sentBelowNameDistance) {
            return;
        }
        entity.sentNameDistance = nameTag;
        entity.sentBelowNameDistance = belowName;
        final List<AttributeInstance> distances = new ArrayList<>();
        add(distances, entity, Attributes.NAME_TAG_DISTANCE, nameTag);
        add(distances, entity, Attributes.BELOW_NAME_DISTANCE, belowName);
        distances.removeIf(instance -> !has(entity.javaType, instance.getAttribute()));
        if (!distances.isEmpty()) {
            session.sendJava(new ClientboundUpdateAttributesPacket(entity.javaId, distances));
        }
    }

    public static void sendHealth(final TalrorixSession session, final LocalPlayerState local) {
        final float health = Math.max(0F, local.health);
        // While the local player is flagged dead, 0 is sent whatever health is stored.
        final float send = local.dead ? 0F : health;
        // Health, food and saturation are compared with the last sent values, so an unchanged
        // triple produces no packet.
        if (Float.compare(send, local.sentHealth) != 0
                || local.food != local.sentFood
                || Float.compare(local.saturation, local.sentSaturation) != 0) {
            local.sentHealth = send;
            local.sentFood = local.food;
            local.sentSaturation = local.saturation;
            session.sendJava(new ClientboundSetHealthPacket(send, local.food, local.saturation));
        }
        // The death check runs on every call with non-positive health, even when no packet was
        // sent.
        if (health <= 0F) {
            DeathAndRespawn.onLocalDeath(session);
        } else if (local.dead) {
            DebugStats.inc("player.health.whileDead");
        }
    }

    public static void sendExperience(final TalrorixSession session, final LocalPlayerState local) {
        if (local.level == local.sentLevel && Float.compare(local.progress, local.sentProgress) == 0) {
            return;
        }
        local.sentLevel = local.level;
        local.sentProgress = local.progress;
        final int level = Math.max(0, local.level);
        // Total points are the points for the whole levels plus the fraction of the next level,
        // e.g. level 5 at progress 0.5 gives 55 + round(0.5 × 17) = 64.
        final int total = totalExperience(level) + Math.round(local.progress * experienceForNextLevel(level));
        session.sendJava(new ClientboundSetExperiencePacket(local.progress, total, level));
    }

    static int experienceForNextLevel(final int level) {
        // Per-level cost grows in three bands: level 5 needs 17, level 20 needs 62, level 35 needs
        // 157.
        if (level >= 30) {
            return 112 + (level - 30) * 9;
        }
        return level >= 15 ? 37 + (level - 15) * 5 : 7 + level * 2;
    }

    static int totalExperience(final int level) {
        if (level <= 16) {
            return level * level + 6 * level;
        }
        if (level <= 31) {
            // The middle band is e.g. level 20: 2.5 × 400 − 810 + 360 = 550; the int cast
            // truncates any .5 from odd levels.
            return (int) (2.5D * level * level - 40.5D * level + 360D);
        }
        return (int) (4.5D * level * level - 162.5D * level + 2220D);
    }
}
